/*
 * Supplies the storage key and submitted code that AbstractVerifyManager compares.
 */
package shz.core.verify;

public interface Verifiable {
    /**
     * 验证码的归属
     */
    String key();

    /**
     * 提交的验证码
     */
    String code();
}
