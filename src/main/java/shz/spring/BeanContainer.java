/*
 * Keeps the current Spring context in static fields: initialize records it and subscribes this
 * listener, a refresh of that context marks it ready and runs queued callbacks, and closing it
 * clears the reference. set defers callbacks until the refresh; get reads the context without
 * locking.
 */
package shz.spring;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * 应用上下文的持有者,由META-INF/spring.factories注册为ApplicationContextInitializer
 */
public final class BeanContainer implements ApplicationContextInitializer<ConfigurableApplicationContext>, ApplicationListener<ApplicationContextEvent> {
    private static ApplicationContext context;
    private static boolean refreshed;
    private static final List<Consumer<ApplicationContext>> callbacks = new ArrayList<>();

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // The callbacks list also serves as the lock for context and refreshed.
        synchronized (callbacks) {
            context = applicationContext;
            refreshed = false;
        }
        applicationContext.addApplicationListener(this);
    }

    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        List<Consumer<ApplicationContext>> ready;
        synchronized (callbacks) {
            // Events from any context other than the recorded one are ignored.
            if (event.getApplicationContext() != context) {
                return;
            }
            if (event instanceof ContextClosedEvent) {
                // Queued callbacks are kept, and get returns null from here on.
                context = null;
                refreshed = false;
                return;
            }
            if (!(event instanceof ContextRefreshedEvent)) {
                return;
            }
            refreshed = true;
            // Copy and clear under the lock, then run outside it, so callbacks may call set or
            // get; set then runs a new callback at once because refreshed is already true.
            ready = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        ready.forEach(callback -> callback.accept(event.getApplicationContext()));
    }

    /**
     * 获取bean,没有上下文或没有该bean时返回null
     */
    public static <T> T get(Class<T> cls) {
        ApplicationContext applicationContext = context;
        return applicationContext == null ? null : applicationContext.getBeanProvider(cls).getIfAvailable();
    }

    /**
     * 获取bean,没有时返回supplier提供的值
     */
    public static <T> T get(Class<? extends T> cls, Supplier<? extends T> supplier) {
        T bean = get(cls);
        // supplier is called only when the lookup yields null, once per such call.
        return bean == null ? supplier.get() : bean;
    }

    /**
     * 上下文刷新后执行回调,已刷新则立即执行
     */
    public static void set(Consumer<ApplicationContext> callback) {
        ApplicationContext applicationContext;
        synchronized (callbacks) {
            if (!refreshed) {
                callbacks.add(callback);
                return;
            }
            applicationContext = context;
        }
        // Runs outside the lock with the context captured while refreshed was true.
        callback.accept(applicationContext);
    }
}
