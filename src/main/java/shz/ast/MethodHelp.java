/*
 * Wraps javac's TreeMaker and Names so processors can build identifiers, qualified references,
 * variable declarations, method calls and object creations from plain dotted strings. Every
 * builder resolves names through select, which splits on '.' and chains Select nodes onto a
 * leading Ident.
 */
package shz.ast;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Names;

/**
 * 生成语法树节点,名称可带包名或字段(a.b.C.GET, a.b.C.class)
 */
public final class MethodHelp {
    /**
     * Package-private so KeyHelp.joinKey can build binary nodes with the same TreeMaker.
     */
    final TreeMaker treeMaker;
    private final Names names;

    public MethodHelp(TreeMaker treeMaker, Names names) {
        this.treeMaker = treeMaker;
        this.names = names;
    }

    public JCTree.JCIdent ident(String name) {
        return treeMaker.Ident(names.fromString(name));
    }

    /**
     * 点分隔的名称转为Ident/Select链
     */
    public JCTree.JCExpression select(String dotted) {
        // Example: java.lang.String.valueOf becomes Select(Select(Select(Ident(java), lang),
        // String), valueOf); a name without dots yields just an Ident.
        String[] parts = dotted.split("\\.");
        JCTree.JCExpression expr = ident(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            expr = treeMaker.Select(expr, names.fromString(parts[i]));
        }
        return expr;
    }

    /**
     * flags are javac modifier flags; the type string goes through select, so a qualified type
     * such as java.lang.String works.
     */
    public JCTree.JCVariableDecl varDef(long flags, String name, String type, JCTree.JCExpression init) {
        return treeMaker.VarDef(treeMaker.Modifiers(flags), names.fromString(name), select(type), init);
    }

    public JCTree.JCMethodInvocation apply(String method) {
        return apply(method, List.nil());
    }

    /**
     * Each string argument becomes a name reference through select, not a string literal, so
     * passing "id" refers to the variable id.
     */
    public JCTree.JCMethodInvocation apply(String method, String... args) {
        ListBuffer<JCTree.JCExpression> list = new ListBuffer<>();
        for (String arg : args) {
            list.append(select(arg));
        }
        return apply(method, list.toList());
    }

    public JCTree.JCMethodInvocation apply(String method, List<JCTree.JCExpression> args) {
        return treeMaker.Apply(List.nil(), select(method), args);
    }

    public JCTree.JCNewClass newClass(String type, List<JCTree.JCExpression> args) {
        // No enclosing instance, type arguments or anonymous class body are generated.
        return treeMaker.NewClass(null, List.nil(), select(type), args, null);
    }
}
