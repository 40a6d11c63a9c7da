/*
 * Base for annotation processors that rewrite source trees. init pulls javac's internal tree
 * utilities out of the processing environment and keeps them in fields for subclasses, including a
 * MethodHelp built on the same TreeMaker and Names.
 */
package shz.ast;

import com.sun.tools.javac.api.JavacTrees;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Names;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.SourceVersion;

/**
 * 修改语法树的注解处理器基类(需javac的com.sun.tools.javac)
 */
public abstract class BaseAnnotationProcessor extends AbstractProcessor {
    protected Messager messager;
    protected JavacTrees javacTrees;
    protected TreeMaker treeMaker;
    protected MethodHelp methodHelp;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        messager = processingEnv.getMessager();
        javacTrees = JavacTrees.instance(processingEnv);
        // The cast only succeeds under javac's own processing environment; under another
        // compiler's environment init fails with ClassCastException.
        Context context = ((JavacProcessingEnvironment) processingEnv).getContext();
        treeMaker = TreeMaker.instance(context);
        methodHelp = new MethodHelp(treeMaker, Names.instance(context));
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }
}
