/*
 * Tests RedisVerifyManager with a one-second expiry. generate stores a six-digit code under the
 * Verifiable's key. verify accepts the right code once and rejects a wrong code, a reused code and
 * an expired one.
 */
package shz.spring.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import shz.core.verify.Verifiable;
import shz.spring.TestApplication;

@SpringBootTest(classes = TestApplication.class)
class RedisVerifyManagerTest {
    /**
     * key is the Redis key; code is null when generating and the guess when verifying.
     */
    record Code(String key, String code) implements Verifiable {
    }

    static class SmsVerifyManager extends RedisVerifyManager<Code> {
        @Override
        protected int expireSeconds() {
            return 1;
        }
    }

    @Test
    void codes() throws InterruptedException {
        SmsVerifyManager manager = new SmsVerifyManager();
        String code = manager.generate(new Code("sms:13800000000", null));
        assertTrue(code.matches("\\d{6}"));
        assertEquals(code, manager.template.opsForValue().get("sms:13800000000"));
        assertTrue(manager.template.getExpire("sms:13800000000") <= 1);

        assertFalse(manager.verify(new Code("sms:13800000000", "x" + code)));
        assertTrue(manager.verify(new Code("sms:13800000000", code)));
        // A matched code is used up, so the same code fails the second time.
        assertFalse(manager.verify(new Code("sms:13800000000", code)));

        code = manager.generate(new Code("sms:13800000000", null));
        // Past the one-second expiry, so the new code no longer verifies.
        Thread.sleep(1100);
        assertFalse(manager.verify(new Code("sms:13800000000", code)));
    }
}
