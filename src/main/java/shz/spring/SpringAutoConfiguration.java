/*
 * Registers optional beans, each guarded by conditions on properties or on beans already present:
 * an annotation-driven method interceptor and its advisor, a Redis chain from cache manager to
 * service to template, a Redisson config and client, and a Quartz handler. Because
 * proxyBeanMethods is false, bean methods are not intercepted, so each dependency arrives as a
 * method parameter instead of through a call between bean methods.
 */
package shz.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.quartz.Scheduler;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.msg.ServerFailureMsg;
import shz.spring.quartz.DefaultQuartzHandler;
import shz.spring.quartz.QuartzHandler;
import shz.spring.redis.RedisCacheManager;
import shz.spring.redis.RedisService;

@Configuration(proxyBeanMethods = false)
class SpringAutoConfiguration {
    @Bean("aspectAnnotationAdvice")
    @ConditionalOnProperty(name = "handler.aspect", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean(AspectAnnotationHandler.class)
    Advice aspectAnnotationAdvice(AspectAnnotationHandler aspectAnnotationHandler) {
        // Reads the handler's interceptor list on every invocation and passes its emptiness to
        // ServerFailureMsg.requireNon before building any chain.
        return (MethodInterceptor) invocation -> {
            List<AspectAnnotationHandler.InterceptorInfo<?>> interceptorInfoList = aspectAnnotationHandler.interceptorInfoList();
            ServerFailureMsg.requireNon(NullHelp.isEmpty(interceptorInfoList), "注解切面列表为空");

            Method method = invocation.getMethod();
            Object[] args = invocation.getArguments();
            // The base of the chain runs the real method. Throwable from proceed is converted
            // through PRException.of so the call can sit inside a Supplier.
            AtomicReference<Supplier<Object>> supplier = new AtomicReference<>(() -> {
                try {
                    return invocation.proceed();
                } catch (Throwable t) {
                    throw PRException.of(t);
                }
            });

            // Only interceptors whose annotation is on the invoked method join the chain, and
            // later entries wrap earlier ones. Example: with a list [A, B] and both present, B
            // runs first and receives a next that calls A, which in turn receives proceed.
            for (AspectAnnotationHandler.InterceptorInfo<?> interceptorInfo : interceptorInfoList) {
                Annotation annotation = method.getAnnotation(interceptorInfo.cls);
                if (annotation == null) {
                    continue;
                }
                // each interceptor wraps the supplier chain built so far
                Supplier<Object> next = supplier.get();
                supplier.set(() -> interceptorInfo.invoke(method, args, next));
            }
            // The chain is built fully first and then run once; the outermost interceptor's result
            // is the method's result.
            return supplier.get().get();
        };
    }

    @Bean("aspectAnnotationAdvisor")
    @ConditionalOnBean(name = "aspectAnnotationAdvice")
    Advisor aspectAnnotationAdvisor(AspectAnnotationHandler aspectAnnotationHandler
            , @Qualifier("aspectAnnotationAdvice") Advice aspectAnnotationAdvice) {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        String expression = aspectAnnotationHandler.interceptorInfoList().stream()
                .map(interceptorInfo -> "@annotation(" + interceptorInfo.cls.getTypeName() + ")")
                .collect(Collectors.joining(" || "));
        pointcut.setExpression(expression);

        return new DefaultPointcutAdvisor(pointcut, aspectAnnotationAdvice);
    }

    /**
     * Each link of the Redis chain is created only when its input bean exists and the user has not
     * defined that bean, so defining any link replaces the default from there on.
     */
    @Bean
    @ConditionalOnBean(RedisProperties.class)
    @ConditionalOnMissingBean(RedisCacheManager.class)
    RedisCacheManager redisCacheManager(RedisProperties properties) {
        return new RedisCacheManager(properties);
    }

    @Bean
    @ConditionalOnBean(RedisCacheManager.class)
    @ConditionalOnMissingBean(RedisService.class)
    RedisService redisService(RedisCacheManager redisCacheManager) {
        return redisCacheManager.service();
    }

    @Bean
    @ConditionalOnBean(RedisService.class)
    @ConditionalOnMissingBean(RedisTemplate.class)
    RedisTemplate<String, Object> redisTemplate(RedisService redisService) {
        return redisService.template();
    }

    /**
     * Fields are bound from properties under spring.redis.redisson.config, and the bean exists
     * only when spring.redis.redisson.enabled is true.
     */
    @Bean
    @ConditionalOnProperty(name = "spring.redis.redisson.enabled", havingValue = "true")
    @ConfigurationProperties(prefix = "spring.redis.redisson.config")
    @ConditionalOnMissingBean(Config.class)
    Config config() {
        return new Config();
    }

    /**
     * destroyMethod lets Spring call shutdown on the client when the context closes.
     */
    @Bean(destroyMethod = "shutdown")
    @ConditionalOnProperty(name = "spring.redis.redisson.enabled", havingValue = "true")
    @ConditionalOnBean(Config.class)
    @ConditionalOnMissingBean(RedissonClient.class)
    RedissonClient redissonClient(Config config) {
        return Redisson.create(config);
    }

    /**
     * Wraps the Scheduler in DefaultQuartzHandler unless a QuartzHandler bean is already defined.
     */
    @Bean
    @ConditionalOnBean(Scheduler.class)
    @ConditionalOnMissingBean(QuartzHandler.class)
    QuartzHandler quartzHandler(Scheduler scheduler) {
        return new DefaultQuartzHandler(scheduler);
    }
}
