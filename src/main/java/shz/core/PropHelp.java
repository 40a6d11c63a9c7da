/*
 * Loads a Properties object from a stream the caller hands over. The stream is closed whether
 * loading succeeds or fails, and load errors surface as PRException.
 */
package shz.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class PropHelp {
    private PropHelp() {
        throw new IllegalStateException();
    }

    /**
     * 读取属性并关闭流
     */
    public static Properties getProp(InputStream is) {
        Properties props = new Properties();
        try (InputStream in = is) {
            // Properties.load reads the stream as ISO 8859-1, so other characters need unicode
            // escapes.
            props.load(in);
        } catch (IOException e) {
            throw PRException.of(e);
        }
        return props;
    }
}
