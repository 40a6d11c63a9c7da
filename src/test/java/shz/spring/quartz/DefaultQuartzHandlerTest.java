/*
 * Runs DefaultQuartzHandler without Spring, using a DefaultJob subclass that records each job's
 * response. A job whose RpcPayload names Task.run must invoke it and report an ok response
 * carrying the request id and the return value. One naming Task.fail must report a failed response
 * whose message is the exception's message.
 */
package shz.spring.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;

import shz.core.id.IdPayload;
import shz.core.model.Request;
import shz.core.model.Response;
import shz.core.model.RpcPayload;

class DefaultQuartzHandlerTest {
    /**
     * Static, because Quartz creates the job instances itself; results reach the test only through
     * these queues.
     */
    static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    static final BlockingQueue<Response<IdPayload<String, Object>>> responses = new LinkedBlockingQueue<>();

    public static class Task {
        public String run(String message) {
            calls.add(message);
            return message + "!";
        }

        public void fail(String message) {
            throw new IllegalStateException(message);
        }
    }

    public static class RecordingJob extends DefaultJob {
        @Override
        protected void after(JobExecutionContext context, Request<String, RpcPayload<?>> request, Response<IdPayload<String, Object>> response) {
            responses.add(response);
        }
    }

    @Test
    void withoutSpring() throws InterruptedException {
        DefaultQuartzHandler handler = new DefaultQuartzHandler();
        // Added before start; the first firing comes after the scheduler starts.
        handler.add(RecordingJob.class, JobConfig.of(Request.of("1",
                RpcPayload.of(Task.class, "run", new Class<?>[]{String.class}, "plain")), "plain-job", "* * * * * ?"));
        handler.start();
        try {
            assertEquals("plain", calls.poll(5, TimeUnit.SECONDS));
            Response<IdPayload<String, Object>> response = responses.poll(5, TimeUnit.SECONDS);
            assertTrue(response.isOk());
            assertEquals("1", response.getData().getId());
            assertEquals("plain!", response.getData().getPayload());

            // Removes the first job so its per-second firings stop, then clears any response it
            // already queued.
            handler.remove("plain-job", null);
            responses.clear();
            // a failing method gives a failed response, not an exception
            handler.add(RecordingJob.class, JobConfig.of(Request.of("2",
                    RpcPayload.of(Task.class, "fail", new Class<?>[]{String.class}, "boom")), "fail-job", "* * * * * ?"));
            response = responses.poll(5, TimeUnit.SECONDS);
            assertFalse(response.isOk());
            assertEquals("boom", response.getMsg());
        } finally {
            // In finally, so the scheduler threads stop even when an assertion fails.
            handler.shutdown();
        }
    }
}
