/*
 * An annotation processor that rewrites javac syntax trees of elements annotated with
 * GetLocalCache or DelLocalCache. Each method declaration in such an element gets a new body: it
 * fetches LocalCacheManager.getInstance(), builds a CacheParam, and sets the operation, timing
 * values and key from the annotation. The original body then runs as a lambda passed to execute,
 * so the manager decides whether and when that body runs.
 */
package shz.spring.cache;

import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import shz.ast.BaseAnnotationProcessor;
import shz.ast.KeyHelp;
import shz.core.NullHelp;
import shz.core.ToSet;

public final class LocalCacheAnnotationProcessor extends BaseAnnotationProcessor {

    // implement ==========================================================================================================

    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        if (roundEnv.errorRaised()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "LocalCacheAnnotationProcessor:errorRaised");
        } else if (roundEnv.processingOver()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "LocalCacheAnnotationProcessor:processingOver");
        } else {
            for (Element element : roundEnv.getElementsAnnotatedWith(GetLocalCache.class)) {
                final GetLocalCache getCache = element.getAnnotation(GetLocalCache.class);
                javacTrees.getTree(element).accept(new TreeTranslator() {
                    @Override
                    public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
                        // The body is rewritten before super visits, so the traversal continues
                        // into the new block.
                        visitMethodDef0(jcMethodDecl, statements -> setCacheParam(getCache, statements, jcMethodDecl));
                        super.visitMethodDef(jcMethodDecl);
                    }
                });
            }

            for (Element element : roundEnv.getElementsAnnotatedWith(DelLocalCache.class)) {
                final DelLocalCache delCache = element.getAnnotation(DelLocalCache.class);
                javacTrees.getTree(element).accept(new TreeTranslator() {
                    @Override
                    public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
                        visitMethodDef0(jcMethodDecl, statements -> setCacheParam(delCache, statements, jcMethodDecl));
                        super.visitMethodDef(jcMethodDecl);
                    }
                });
            }
        }

        return false;
    }

    /**
     * Setting treeMaker.pos makes the generated nodes carry the method's source position.
     * Statement order matters: the two variable definitions must come before the setters that use
     * them, and the execute call comes last.
     */
    private void visitMethodDef0(JCTree.JCMethodDecl jcMethodDecl, Consumer<ListBuffer<JCTree.JCStatement>> setCacheParam) {
        treeMaker.pos = jcMethodDecl.pos;

        ListBuffer<JCTree.JCStatement> statements = new ListBuffer<>();

        statements.append(methodHelp.varDef(Flags.PARAMETER, "localCacheManager$_",
                "shz.spring.cache.LocalCacheManager",
                methodHelp.apply("shz.spring.cache.LocalCacheManager.getInstance")));

        statements.append(methodHelp.varDef(Flags.PARAMETER, "cacheParam$_",
                "shz.core.cache.CacheParam",
                methodHelp.newClass("shz.core.cache.CacheParam", List.nil())));
        setCacheParam.accept(statements);

        // The return type is compared by its printed name, so only a literal void return type
        // takes the statement branch.
        if ("void".equals(jcMethodDecl.restype.type.toString())) {
            // localCacheManager$_.execute(cacheParam$_, unused$_ -> {
            //          old body...
            // });
            statements.append(treeMaker.Exec(methodHelp.apply("localCacheManager$_.execute",
                    List.of(methodHelp.ident("cacheParam$_"),
                            treeMaker.Lambda(List.of(methodHelp.varDef(Flags.LAMBDA_METHOD, "unused$_", "Void", null)), jcMethodDecl.body)))));
        } else {
            // return localCacheManager$_.execute(cacheParam$_, () -> {
            //          old body...
            // });
            statements.append(treeMaker.Return(methodHelp.apply("localCacheManager$_.execute",
                    List.of(methodHelp.ident("cacheParam$_"),
                            treeMaker.Lambda(List.nil(), jcMethodDecl.body)))));
        }
        // The new block keeps the flags of the original body. The original body now lives only
        // inside the lambda, so its return statements leave the lambda, not the method.
        jcMethodDecl.body = treeMaker.Block(jcMethodDecl.body.flags, statements.toList());

    }

    /**
     * A setter is emitted only for values outside the skipped ones: time above 0, unit other than
     * MILLISECONDS, timeoutMillis above 0 and not 2000, nullKeySeconds above 0 and not 120,
     * ttlRefreshMillis above 0. Example: timeoutMillis 2000 emits nothing, while 5000 emits
     * setTimeoutMillis(5000L).
     */
    private void setCacheParam(GetLocalCache getCache, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        //          cacheParam$_.setOperate(shz.spring.cache.LocalCacheOperate.GET);
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setOperate",
                "shz.spring.cache.LocalCacheOperate.GET")));

        if (getCache.time() > 0) {
            //          cacheParam$_.setTime(time);
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTime",
                    List.of(treeMaker.Literal(TypeTag.LONG, getCache.time())))));
        }
        if (getCache.unit() != TimeUnit.MILLISECONDS) {
            //          cacheParam$_.setUnit(java.util.concurrent.TimeUnit.${unit});
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setUnit",
                    "java.util.concurrent.TimeUnit." + getCache.unit().name())));
        }
        if (getCache.timeoutMillis() > 0L && getCache.timeoutMillis() != 2000L) {
            //          cacheParam$_.setTimeoutMillis(timeoutMillis);
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTimeoutMillis",
                    List.of(treeMaker.Literal(TypeTag.LONG, getCache.timeoutMillis())))));
        }
        if (getCache.nullKeySeconds() > 0 && getCache.nullKeySeconds() != 120) {
            //          cacheParam$_.setNullKeySeconds(nullKeySeconds);
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setNullKeySeconds",
                    List.of(treeMaker.Literal(TypeTag.INT, getCache.nullKeySeconds())))));
        }
        if (getCache.ttlRefreshMillis() > 0) {
            //          cacheParam$_.setTtlRefreshMillis(ttlRefreshMillis);
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTtlRefreshMillis",
                    List.of(treeMaker.Literal(TypeTag.LONG, getCache.ttlRefreshMillis())))));
        }
        setKey(getCache.key(), statements, jcMethodDecl);
    }

    /**
     * The key literal seeds a buffer. KeyHelp.keys is applied to the method parameters first with
     * the CacheKey type name and then with the HashKey type name, and joinKey combines the result
     * into the single argument of setKey.
     */
    private void setKey(String key, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        //          cacheParam$_.setKey(key joined with the CacheKey and HashKey parameters);
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setKey",
                List.of(KeyHelp.joinKey(methodHelp, KeyHelp.keys(methodHelp, jcMethodDecl.params,
                        KeyHelp.keys(methodHelp, jcMethodDecl.params, ListBuffer.of(treeMaker.Literal(key)), "shz.core.cache.CacheKey", "keys"), "shz.core.cache.HashKey", "keys"))))));
    }

    /**
     * Emits setKeys with a new String array of the annotation's literals only when keys is
     * non-empty, then sets the key the same way as for reads.
     */
    private void setCacheParam(DelLocalCache delCache, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        //          cacheParam$_.setOperate(shz.spring.cache.LocalCacheOperate.DEL);
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setOperate", "shz.spring.cache.LocalCacheOperate.DEL")));

        if (NullHelp.nonEmpty(delCache.keys())) {
            //          cacheParam$_.setKeys(keys);
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setKeys", List.of(treeMaker.NewArray(methodHelp.ident("String"), List.nil(), java.util.Arrays.stream(delCache.keys()).<JCTree.JCExpression>map(treeMaker::Literal).collect(List.collector()))))));
        }
        setKey(delCache.key(), statements, jcMethodDecl);
    }

    /**
     * Canonical names of both annotations, matching the two loops in process.
     */
    public Set<String> getSupportedAnnotationTypes() {
        return ToSet.asSet(
                GetLocalCache.class.getCanonicalName(),
                DelLocalCache.class.getCanonicalName()
        );
    }
}
