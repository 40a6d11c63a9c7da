/*
 * Tests RedisAcceptor, which takes items offered into a Redis list and passes them to execute.
 * With a batch size of 1 it passes single items, otherwise lists. Each test clears both Redis
 * lists first. It then checks delivery order and that stop hands over items already moved to the
 * buffer.
 */
package shz.spring.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import shz.spring.TestApplication;

@SpringBootTest(classes = TestApplication.class)
class RedisAcceptorTest {
    static class OrderAcceptor extends RedisAcceptor<String> {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        final int batchSize;

        OrderAcceptor(int batchSize) {
            this.batchSize = batchSize;
            // Clears the main and buffer lists so that items left by earlier runs do not reach
            // received.
            template.delete(List.of(redisKey, redisBufKey));
        }

        @Override
        protected int batchSize() {
            return batchSize;
        }

        @Override
        protected void execute(String s) {
            received.add(s);
        }

        @Override
        protected void execute(List<String> ts) {
            received.add(ts);
        }
    }

    @Test
    void oneByOne() throws InterruptedException {
        OrderAcceptor acceptor = new OrderAcceptor(1);
        acceptor.start();
        acceptor.offer("a");
        // With batch size one, a list offer still arrives item by item, in order.
        acceptor.offer(List.of("b", "c"));
        for (String expected : new String[]{"a", "b", "c"}) {
            assertEquals(expected, acceptor.received.poll(5, TimeUnit.SECONDS));
        }
        acceptor.stop();
    }

    @Test
    void inBatches() throws InterruptedException {
        OrderAcceptor acceptor = new OrderAcceptor(3);
        assertEquals("LIST:ORDER_ACCEPTOR", acceptor.redisKey);
        acceptor.start();
        acceptor.offer(List.of("a", "b", "c", "d"));
        // All four items arrive in one call, even though the batch size is three.
        assertEquals(List.of("a", "b", "c", "d"), acceptor.received.poll(5, TimeUnit.SECONDS));
        acceptor.offer("e");
        // wait until "e" has moved to the buffer, which stop() hands over
        for (int i = 0; i < 100 && acceptor.template.opsForList().size(acceptor.redisKey) > 0; i++) {
            Thread.sleep(20);
        }
        acceptor.stop();
        assertEquals(List.of("e"), acceptor.received.poll(5, TimeUnit.SECONDS));
    }
}
