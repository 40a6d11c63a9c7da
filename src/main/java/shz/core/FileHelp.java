/*
 * File-path helpers: jointPath joins URL-style segments with single slashes, and fromCls returns a
 * resource located relative to a class as a File, but only when it lives on the file system.
 */
package shz.core;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public final class FileHelp {
    private FileHelp() {
        throw new IllegalStateException();
    }

    /**
     * 以单个'/'连接路径，忽略空白部分: "/users","/{id}" -> "/users/{id}"
     */
    public static String jointPath(String... parts) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String part : parts) {
            if (NullHelp.isBlank(part)) {
                continue;
            }
            // A leading slash survives only if the first non-blank part has one: "users","{id}"
            // gives users/{id}.
            if (first && part.charAt(0) == '/') {
                sb.append('/');
            }
            first = false;
            int start = 0, end = part.length();
            while (start < end && part.charAt(start) == '/') {
                start++;
            }
            while (end > start && part.charAt(end - 1) == '/') {
                end--;
            }
            if (start < end) {
                // Because each part's own slashes are trimmed and one separator is added only when
                // needed, no slashes are doubled. For example, "/users/","/{id}/" still gives
                // /users/{id}, and trailing slashes are dropped.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') {
                    sb.append('/');
                }
                sb.append(part, start, end);
            }
        }
        return sb.toString();
    }

    /**
     * 类所在目录下的文件，不存在时为null
     */
    public static File fromCls(Class<?> cls, String name) {
        URL url = cls.getResource(name);
        // Resources inside a jar have no File, so they return null just like missing ones.
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        try {
            File file = new File(url.toURI());
            return file.exists() ? file : null;
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }
}
