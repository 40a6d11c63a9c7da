/*
 * Replaces every regex match with text computed from that match.
 */
package shz.core;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexHelp {
    private RegexHelp() {
        throw new IllegalStateException();
    }

    /**
     * 以func的结果(字面值)替换每个匹配
     */
    public static String replace(String input, String regex, Function<Matcher, String> func) {
        Matcher matcher = Pattern.compile(regex).matcher(input);
        StringBuilder sb = new StringBuilder(input.length());
        while (matcher.find()) {
            // quoteReplacement keeps any $ or \ in the computed text literal. For example,
            // replace("a1b22", "\\d+", m -> "<" + m.group() + ">") gives a<1>b<22>.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(func.apply(matcher)));
        }
        return matcher.appendTail(sb).toString();
    }
}
