/*
 * String helpers: converting camel case to upper snake case, and a toString that returns null for
 * null.
 */
package shz.core;

public final class Help {
    private Help() {
        throw new IllegalStateException();
    }

    /**
     * 驼峰转大写下划线: OrderAcceptor -> ORDER_ACCEPTOR
     */
    public static String humpToUnderlineUpperCase(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // An underscore goes before an uppercase letter that follows a non-uppercase one or
            // ends an acronym, unless an underscore is already there. For example, HTTPServer
            // gives HTTP_SERVER and userId gives USER_ID.
            if (i > 0 && Character.isUpperCase(c) && (!Character.isUpperCase(s.charAt(i - 1))
                    || i + 1 < s.length() && Character.isLowerCase(s.charAt(i + 1))) && s.charAt(i - 1) != '_') {
                sb.append('_');
            }
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    public static String toString(Object obj) {
        return obj == null ? null : obj.toString();
    }
}
