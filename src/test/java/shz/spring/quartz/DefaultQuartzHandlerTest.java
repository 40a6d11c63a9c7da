package shz.spring.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import shz.core.model.Request;
import shz.core.model.RpcPayload;

class DefaultQuartzHandlerTest {
    static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    public static class Task {
        public void run(String message) {
            calls.add(message);
        }
    }

    @Test
    void withoutSpring() throws InterruptedException {
        DefaultQuartzHandler handler = new DefaultQuartzHandler();
        handler.add(DefaultJob.class, JobConfig.of(Request.of("1",
                RpcPayload.of(Task.class, "run", new Class<?>[]{String.class}, "plain")), "plain-job", "* * * * * ?"));
        handler.start();
        try {
            assertEquals("plain", calls.poll(5, TimeUnit.SECONDS));
        } finally {
            handler.shutdown();
        }
    }
}
