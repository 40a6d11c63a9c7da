/*
 * Rewrites, at compile time, the bodies of methods marked with GetRedisCache or DelRedisCache so
 * they run through RedisCacheManager.execute. For each annotated element, a TreeTranslator reaches
 * its method declarations, and visitMethodDef0 builds the new body in four steps: a local holding
 * the RedisCacheManager bean, a fresh RedisCacheParam, the setter calls from the matching
 * setCacheParam overload (each ending with setKey), and finally the execute call with the original
 * body wrapped in a lambda. The generated statements refer to redisCacheManager$_ and cacheParam$_
 * by name, so those two declarations must come first.
 */
package shz.spring.redis;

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

public final class RedisCacheAnnotationProcessor extends BaseAnnotationProcessor {

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Nothing is rewritten in a round that already raised errors or in the final round; only a
        // note is printed.
        if (roundEnv.errorRaised()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "LocalCacheAnnotationProcessor:errorRaised");
        } else if (roundEnv.processingOver()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "LocalCacheAnnotationProcessor:processingOver");
        } else {
            for (Element element : roundEnv.getElementsAnnotatedWith(GetRedisCache.class)) {
                GetRedisCache getCache = element.getAnnotation(GetRedisCache.class);
                javacTrees.getTree(element).accept(new TreeTranslator() {

                    @Override
                    public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
                        // Every method declaration reached in this element's tree is rewritten
                        // with the values of this element's annotation.
                        visitMethodDef0(jcMethodDecl, statements -> setCacheParam(getCache, statements, jcMethodDecl));
                        super.visitMethodDef(jcMethodDecl);
                    }
                });
            }
            for (Element element : roundEnv.getElementsAnnotatedWith(DelRedisCache.class)) {
                DelRedisCache delCache = element.getAnnotation(DelRedisCache.class);
                javacTrees.getTree(element).accept(new TreeTranslator() {

                    @Override
                    public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
                        visitMethodDef0(jcMethodDecl, statements -> setCacheParam(delCache, statements, jcMethodDecl));
                        super.visitMethodDef(jcMethodDecl);
                    }
                });
            }
        }
        // Returning false leaves the annotations unclaimed, so other processors may still see
        // them.
        return false;
    }

    private void visitMethodDef0(JCTree.JCMethodDecl jcMethodDecl, Consumer<ListBuffer<JCTree.JCStatement>> setCacheParam) {
        // Generated nodes take the method's position, so diagnostics about them point at the
        // annotated method.
        treeMaker.pos = jcMethodDecl.pos;

        ListBuffer<JCTree.JCStatement> statements = new ListBuffer<>();

        // redisCacheManager$_ = shz.spring.BeanContainer.get(RedisCacheManager.class);
        statements.append(methodHelp.varDef(
                Flags.PARAMETER,
                "redisCacheManager$_",
                "shz.spring.redis.RedisCacheManager",
                methodHelp.apply("shz.spring.BeanContainer.get", "shz.spring.redis.RedisCacheManager.class")
        ));

        // cacheParam$_ = new shz.spring.redis.RedisCacheParam();
        statements.append(methodHelp.varDef(
                Flags.PARAMETER,
                "cacheParam$_",
                "shz.spring.redis.RedisCacheParam",
                methodHelp.newClass("shz.spring.redis.RedisCacheParam", List.nil())
        ));

        // This runs after the two declarations because the setter calls it appends refer to
        // cacheParam$_.
        setCacheParam.accept(statements);

        // A void method has no value to return, so its body becomes a lambda taking an unused Void
        // argument and the call is a plain statement. Otherwise the body becomes a no-argument
        // lambda and the call's result is returned. In both cases, return statements in the
        // original body now return from the lambda.
        if ("void".equals(jcMethodDecl.restype.type.toString())) {
            //redisCacheManager$_.execute(cacheParam$_, unused$_ -> { statements... });
            statements.append(
                    treeMaker.Exec(methodHelp.apply("redisCacheManager$_.execute", List.of(
                            methodHelp.ident("cacheParam$_"),
                            treeMaker.Lambda(
                                    List.of(methodHelp.varDef(Flags.LAMBDA_METHOD, "unused$_", "Void", null)),
                                    jcMethodDecl.body)
                    ))));
        } else {
            //return redisCacheManager$_.execute(cacheParam$_, () -> { statements... });
            statements.append(
                    treeMaker.Return(methodHelp.apply("redisCacheManager$_.execute", List.of(
                            methodHelp.ident("cacheParam$_"),
                            treeMaker.Lambda(List.nil(), jcMethodDecl.body)
                    ))));
        }

        // The new block keeps the original body's flags and replaces that body; the original
        // statements survive only inside the lambda.
        jcMethodDecl.body = treeMaker.Block(jcMethodDecl.body.flags, statements.toList());
    }

    private void setCacheParam(GetRedisCache getCache, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        // cacheParam$_.setOperate(GetJco.<getCache.operate()>);
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setOperate", "shz.spring.redis.GetJco." + getCache.operate().name())));

        // Each setter below is emitted only when its value passes the check, leaving the other
        // fields as RedisCacheParam already holds them; a time of 0 or less emits nothing.
        if (getCache.time() > 0)
            // cacheParam$_.setTime(getCache.time());
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTime",
                    List.of(treeMaker.Literal(TypeTag.LONG, getCache.time()))
            )));

        if (getCache.unit() != TimeUnit.MILLISECONDS)
            // cacheParam$_.setUnit(getCache.unit());
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setUnit", "java.util.concurrent.TimeUnit." + getCache.unit().name())));

        // A timeout of 2000 is skipped just like a non-positive one, as is a nullKeySeconds of 120
        // below.
        if (getCache.timeoutMillis() > 0 && getCache.timeoutMillis() != 2000)
            // cacheParam$_.setTimeoutMillis(getCache.timeoutMillis());
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTimeoutMillis",
                    List.of(treeMaker.Literal(TypeTag.LONG, getCache.timeoutMillis()))
            )));

        if (getCache.nullKeySeconds() > 0 && getCache.nullKeySeconds() != 120)
            // cacheParam$_.setNullKeySeconds(getCache.nullKeySeconds());
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setNullKeySeconds",
                    List.of(treeMaker.Literal(TypeTag.INT, getCache.nullKeySeconds()))
            )));

        if (getCache.ttlRefreshMillis() > 0)
            // cacheParam$_.setTtlRefreshMillis(getCache.ttlRefreshMillis());
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTtlRefreshMillis",
                    List.of(treeMaker.Literal(TypeTag.LONG, getCache.ttlRefreshMillis()))
            )));

        // A db of -1 or lower emits no setDb call, so the parameter object's own db stays in
        // effect.
        if (getCache.db() > -1)
            // cacheParam$_.setDb(getCache.db());
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setDb",
                    List.of(treeMaker.Literal(TypeTag.INT, getCache.db()))
            )));

        setKey(getCache.key(), statements, jcMethodDecl);
    }

    /**
     * Emits setKey for every rewritten method, and setHashKey only when some parameter supplies a
     * hash key. The key list is seeded with the annotation's literal key, and KeyHelp.keys adds
     * what it gathers from parameters tied to shz.core.cache.CacheKey before KeyHelp.joinKey
     * merges the list into one argument.
     */
    private void setKey(String key, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        // cacheParam$_.setKey(<key joined with the CacheKey parameter keys>);
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setKey", List.of(KeyHelp.joinKey(methodHelp, KeyHelp.keys(methodHelp, jcMethodDecl.params, ListBuffer.of(treeMaker.Literal(key)), "shz.core.cache.CacheKey", "keys")))
        )));

        // cacheParam$_.setHashKey(<joined HashKey parameter keys>), only when there are any
        ListBuffer<JCTree.JCExpression> keys = new ListBuffer<>();
        // The hash-key list starts empty, so a method with no parameters tied to
        // shz.core.cache.HashKey gets no setHashKey call.
        KeyHelp.keys(methodHelp, jcMethodDecl.params, keys, "shz.core.cache.HashKey", "keys");
        if (keys.size() > 0)
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setHashKey", List.of(KeyHelp.joinKey(methodHelp, keys)))));

    }

    private void setCacheParam(DelRedisCache delCache, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        // cacheParam$_.setOperate(DelJco.<delCache.operate()>);
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setOperate", "shz.spring.redis.DelJco." + delCache.operate().name())));

        // The keys become a String array literal: keys a and b yield setKeys(new String[]{"a",
        // "b"}), and an empty array emits no call.
        if (NullHelp.nonEmpty(delCache.keys()))
            // cacheParam$_.setKeys(delCache.keys());
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setKeys",
                    List.of(treeMaker.NewArray(methodHelp.ident("String"), List.nil(), java.util.Arrays.stream(delCache.keys()).<JCTree.JCExpression>map(treeMaker::Literal).collect(List.collector())))
            )));

        if (delCache.db() > -1)
            // cacheParam$_.setDb(delCache.db());
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setDb",
                    List.of(treeMaker.Literal(TypeTag.INT, delCache.db()))
            )));

        // setKey is called last here as in the GetRedisCache overload, so setKey and setHashKey
        // follow the other setters.
        setKey(delCache.key(), statements, jcMethodDecl);
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        return ToSet.asSet(GetRedisCache.class.getCanonicalName(), DelRedisCache.class.getCanonicalName());
    }

}
