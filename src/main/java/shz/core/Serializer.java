/*
 * Converts objects to and from Base64 text using standard Java serialization. Write failures such
 * as NotSerializableException, and read failures, become PRException.
 */
package shz.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Java序列化为Base64文本
 */
public final class Serializer {
    private Serializer() {
        throw new IllegalStateException();
    }

    public static String toString(Object obj) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(obj);
        } catch (IOException e) {
            throw PRException.of(e);
        }
        // The object stream is closed before the bytes are taken, so everything it buffered has
        // been flushed into baos.
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromString(String s) {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return (T) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw PRException.of(e);
        }
    }
}
