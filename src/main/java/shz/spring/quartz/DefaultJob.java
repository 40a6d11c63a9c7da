/*
 * Runs a scheduled call as a Quartz job. It reads a serialized Request from the merged job data
 * under JOB_REQUEST, which DefaultQuartzHandler writes when it adds the job. It invokes the
 * Request with bean() to resolve target objects, and brackets the call with overridable before and
 * after hooks.
 */
package shz.spring.quartz;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

import shz.core.BeanHelp;
import shz.core.Serializer;
import shz.core.id.IdPayload;
import shz.core.model.Request;
import shz.core.model.Response;
import shz.core.model.RpcPayload;
import shz.spring.BeanContainer;

public class DefaultJob implements Job {
    @Override
    public final void execute(JobExecutionContext context) {
        Request<String, RpcPayload<?>> request = null;

        // The hooks sit in finally, so a deserialization failure still reaches them after the
        // catch's return, with a null request and a null response.
        try {
            request = Serializer.fromString(context.getMergedJobDataMap().getString(DefaultQuartzHandler.JOB_REQUEST));
        } catch (Exception e) {
            return;
        } finally {
            // 执行之前
            before(context, request);
            // 执行
            after(context, request, request == null ? null : request.invoke(this::bean));
        }
    }

    /**
     * 执行之前
     *
     * @param context
     * @param request
     */
    protected void before(JobExecutionContext context, Request<String, RpcPayload<?>> request) {
    }

    /**
     * 执行之后
     *
     * @param context
     * @param request
     * @param response
     */
    protected void after(JobExecutionContext context, Request<String, RpcPayload<?>> request, Response<IdPayload<String, Object>> response) {
    }

    /**
     * 获取运行的bean
     *
     * @param cls
     * @return
     */
    protected Object bean(Class<?> cls) {
        // Looks up the bean in BeanContainer, supplying a BeanHelp-built instance as the fallback.
        return BeanContainer.get(cls, () -> BeanHelp.of(cls));
    }
}
