/*
 * Issues random six-digit codes stored under the caller's key, passing expireSeconds to put, and
 * accepts a code only if it equals the stored one; storage is left to subclasses.
 */
package shz.core.verify;

import java.security.SecureRandom;

/**
 * 6位验证码的生成及校验
 */
public abstract class AbstractVerifyManager<T extends Verifiable> {
    private static final SecureRandom RANDOM = new SecureRandom();

    protected abstract void put(String key, String value, int expire);

    protected abstract String get(String key);

    protected abstract void delete(String key);

    /**
     * 有效秒数
     */
    protected int expireSeconds() {
        return 300;
    }

    public String generate(T t) {
        // nextInt(1000000) yields 0 to 999999, zero-padded; 4217 becomes 004217.
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        put(t.key(), code, expireSeconds());
        return code;
    }

    /**
     * 校验成功后删除
     */
    public boolean verify(T t) {
        String code = get(t.key());
        if (code == null || !code.equals(t.code())) {
            return false;
        }
        // A matched code cannot then be verified a second time.
        delete(t.key());
        return true;
    }
}
