/*
 * Fluent settings for one scheduled job, read straight from package-private fields by
 * DefaultQuartzHandler. of() takes the required Request, name and cron; each setter changes one
 * option and returns this for chaining.
 */
package shz.spring.quartz;

import java.util.Date;

import org.quartz.CronTrigger;

import shz.core.model.Request;
import shz.core.model.RpcPayload;

public final class JobConfig {
    Request<String, RpcPayload<?>> request;

    String name;

    String cron;

    /**
     * Default smart policy falls through getTrigger's switch, leaving Quartz's default misfire
     * handling.
     */
    int misfireInstruction = CronTrigger.MISFIRE_INSTRUCTION_SMART_POLICY;

    // 没有必填
    String group;

    String description;

    /**
     * Durable and recoverable by default, so the job stays stored without a trigger and re-runs
     * after a scheduler crash.
     */
    boolean durability = true;

    boolean shouldRecover = true;

    /**
     * Quartz breaks ties between triggers firing at the same time by this priority; 5 matches its
     * default.
     */
    int priority = 5;

    /**
     * startTime is the moment this config was created; a null endTime means the trigger never
     * ends.
     */
    Date startTime = new Date(), endTime;


    private JobConfig(Request<String, RpcPayload<?>> request, String name, String cron) {
        this.request = request;
        this.name = name;
        this.cron = cron;
    }

    public static JobConfig of(Request<String, RpcPayload<?>> request, String name, String cron) {
        return new JobConfig(request, name, cron);
    }

    public JobConfig misfireInstruction(int misfireInstruction) {
        this.misfireInstruction = misfireInstruction;
        return this;
    }

    public JobConfig group(String group) {
        this.group = group;
        return this;
    }

    public JobConfig description(String description) {
        this.description = description;
        return this;
    }

    public JobConfig durability(boolean durability) {
        this.durability = durability;
        return this;
    }

    public JobConfig shouldRecover(boolean shouldRecover) {
        this.shouldRecover = shouldRecover;
        return this;
    }

    public JobConfig priority(int priority) {
        this.priority = priority;
        return this;
    }

    public JobConfig startTime(Date startTime) {
        this.startTime = startTime;
        return this;
    }

    public JobConfig endTime(Date endTime) {
        this.endTime = endTime;
        return this;
    }
}
