/*
 * Builds, at compile time, the syntax-tree expression for a cache key from a method's annotated
 * parameters. keys appends one String.valueOf(...) expression per selected parameter or property
 * to a buffer the caller supplies, reading attribute values through values. joinKey then folds the
 * collected parts into a single string concatenation separated by ':'.
 */
package shz.ast;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

/**
 * 由带注解的参数生成缓存key
 */
public final class KeyHelp {
    private KeyHelp() {
        throw new IllegalStateException();
    }

    /**
     * 追加带annotation注解的参数:String.valueOf(参数),注解设置attribute时为各String.valueOf(参数.getXxx())
     */
    public static ListBuffer<JCTree.JCExpression> keys(MethodHelp methodHelp, List<JCTree.JCVariableDecl> params, ListBuffer<JCTree.JCExpression> parts, String annotation, String attribute) {
        // Matching compares the annotation type as written in source, so both the fully qualified
        // name and the bare simple name count, e.g. @CacheKey as used on a parameter.
        String simpleName = annotation.substring(annotation.lastIndexOf('.') + 1);
        for (JCTree.JCVariableDecl param : params) {
            for (JCTree.JCAnnotation jcAnnotation : param.mods.annotations) {
                String type = jcAnnotation.annotationType.toString();
                if (type.equals(annotation) || type.equals(simpleName)) {
                    List<JCTree.JCExpression> keys = values(jcAnnotation, attribute);
                    // With the attribute unset, the whole parameter is the key part; for @CacheKey
                    // long id this appends String.valueOf(id).
                    if (keys.isEmpty()) {
                        parts.append(methodHelp.apply("java.lang.String.valueOf", List.of(methodHelp.ident(param.name.toString()))));
                    }
                    for (JCTree.JCExpression e : keys) {
                        // Each attribute value must be a string literal. Value "name" on parameter
                        // user becomes String.valueOf(user.getName()), so listing two properties
                        // yields two parts in the listed order.
                        String key = (String) ((JCTree.JCLiteral) e).getValue();
                        parts.append(methodHelp.apply("java.lang.String.valueOf", List.of(methodHelp.apply(
                                param.name + ".get" + Character.toUpperCase(key.charAt(0)) + key.substring(1)))));
                    }
                }
            }
        }
        return parts;
    }

    /**
     * 注解属性的值(未设置时为空)
     */
    private static List<JCTree.JCExpression> values(JCTree.JCAnnotation jcAnnotation, String attribute) {
        for (JCTree.JCExpression arg : jcAnnotation.args) {
            // Only name=value arguments are inspected; an array initializer contributes its
            // elements, and a single value yields a one-element list.
            if (arg instanceof JCTree.JCAssign && ((JCTree.JCAssign) arg).lhs.toString().equals(attribute)) {
                JCTree.JCExpression rhs = ((JCTree.JCAssign) arg).rhs;
                return rhs instanceof JCTree.JCNewArray ? ((JCTree.JCNewArray) rhs).elems : List.of(rhs);
            }
        }
        return List.nil();
    }

    /**
     * 以":"连接各部分
     */
    public static JCTree.JCExpression joinKey(MethodHelp methodHelp, ListBuffer<JCTree.JCExpression> parts) {
        TreeMaker treeMaker = methodHelp.treeMaker;
        // Needs at least one part; a single part is returned unchanged.
        JCTree.JCExpression key = parts.first();
        for (JCTree.JCExpression part : parts.toList().tail) {
            // Builds a left-nested chain: parts a, b, c become (((a + ":") + b) + ":") + c, which
            // evaluates to the string a:b:c at runtime.
            key = treeMaker.Binary(JCTree.Tag.PLUS, treeMaker.Binary(JCTree.Tag.PLUS, key, treeMaker.Literal(":")), part);
        }
        return key;
    }
}
