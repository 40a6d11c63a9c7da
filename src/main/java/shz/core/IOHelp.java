/*
 * Opens a buffered stream over a file, turning a missing or unreadable file into an unchecked
 * PRException; the caller must close the stream.
 */
package shz.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class IOHelp {
    private IOHelp() {
        throw new IllegalStateException();
    }

    public static BufferedInputStream getBis(File file) {
        try {
            return new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw PRException.of(e);
        }
    }
}
