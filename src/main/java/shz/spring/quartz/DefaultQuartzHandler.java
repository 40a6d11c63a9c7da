/*
 * Wraps a Quartz Scheduler to add, remove, pause, resume and inspect cron jobs. add() turns a
 * JobConfig into a JobDetail whose data carries the serialized Request, plus a cron Trigger. Both
 * use the same name and group, so later calls derive both keys from that one pair. Each Quartz or
 * runtime exception is rethrown through PRException.of.
 */
package shz.spring.quartz;

import java.io.File;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import shz.core.FileHelp;
import shz.core.IOHelp;
import shz.core.PRException;
import shz.core.PropHelp;
import shz.core.Serializer;
import shz.core.ToMap;
import shz.core.ToSet;
import shz.core.model.Request;
import shz.core.model.RpcPayload;

public class DefaultQuartzHandler implements QuartzHandler {
    protected final Scheduler scheduler;

    /**
     * Job data key shared with DefaultJob, which reads the serialized Request back under it.
     */
    protected static final String JOB_REQUEST = "JOB_REQUEST";

    public DefaultQuartzHandler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public DefaultQuartzHandler(Properties props) {
        try {
            SchedulerFactory schedulerFactory = new StdSchedulerFactory(props);
            this.scheduler = schedulerFactory.getScheduler();
        } catch (SchedulerException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Loads default-quartz.properties located relative to this class; when FileHelp finds no file,
     * Quartz's own default factory configuration is used.
     */
    public DefaultQuartzHandler() {
        File file = FileHelp.fromCls(DefaultQuartzHandler.class, "default-quartz.properties");

        try {
            SchedulerFactory schedulerFactory = file == null ? new StdSchedulerFactory() : new StdSchedulerFactory(PropHelp.getProp(IOHelp.getBis(file)));
            this.scheduler = schedulerFactory.getScheduler();
        } catch (SchedulerException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Stores the Request as a string, so the job data holds only one String entry.
     */
    protected JobDataMap getJobDataMap(Request<String, RpcPayload<?>> request) {
        return new JobDataMap(ToMap.get(1)
                .put(JOB_REQUEST, Serializer.toString(request))
                .build());
    }

    protected JobDetail geJobDetail(Class<? extends DefaultJob> cls, JobConfig config) {
        return JobBuilder.newJob(cls)
                .withIdentity(JobKey.jobKey(config.name, config.group))
                .withDescription(config.description)
                .storeDurably(config.durability)
                .requestRecovery(config.shouldRecover)
                .setJobData(getJobDataMap(config.request))
                .build();
    }

    /**
     * Maps three cron misfire constants to builder calls; any other value, including JobConfig's
     * default smart policy, leaves the builder's default handling.
     */
    protected Trigger getTrigger(JobConfig config) {
        CronScheduleBuilder cronScheduleBuilder = CronScheduleBuilder.cronSchedule(config.cron);

        switch (config.misfireInstruction) {
            case CronTrigger.MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY:
                cronScheduleBuilder = cronScheduleBuilder.withMisfireHandlingInstructionIgnoreMisfires();
                break;

            case CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW:
                cronScheduleBuilder = cronScheduleBuilder.withMisfireHandlingInstructionFireAndProceed();
                break;

            case CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING:
                cronScheduleBuilder = cronScheduleBuilder.withMisfireHandlingInstructionDoNothing();
                break;

            default:
                break;
        }

        // A null endTime leaves the trigger without an end; startTime defaults to when the
        // JobConfig was created.
        return TriggerBuilder.newTrigger()
                .withIdentity(TriggerKey.triggerKey(config.name, config.group))
                .withDescription(config.description)
                .withSchedule(cronScheduleBuilder)
                .withPriority(config.priority)
                .startAt(config.startTime)
                .endAt(config.endTime)
                .build();
    }

    @Override
    public final Set<TriggerKey> getAll() {
        try {
            // Lists trigger group names, fetches the keys in each group and flattens them into one
            // set.
            return ToSet.collect(scheduler.getTriggerGroupNames().stream()
                            .map(t -> {
                                try {
                                    // Lambdas cannot throw checked exceptions, so
                                    // SchedulerException is wrapped here and again by the outer
                                    // catch.
                                    return scheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals(t));
                                } catch (SchedulerException e) {
                                    throw PRException.of(e);
                                }
                            })
                            .flatMap(Collection::stream));

        } catch (Exception e) {
            throw PRException.of(e);
        }
    }

    @Override
    public final Trigger.TriggerState getTriggerState(String name, String group) {
        try {
            TriggerKey triggerKey = TriggerKey.triggerKey(name, group);
            return scheduler.getTriggerState(triggerKey);
        } catch (Exception e) {
            throw PRException.of(e);
        }
    }

    @Override
    public final void add(Class<? extends DefaultJob> cls, JobConfig jobConfig) {
        try {
            // 设置定时任务
            JobDetail job = geJobDetail(cls, jobConfig);
            // 设置规则
            Trigger trigger = getTrigger(jobConfig);
            scheduler.scheduleJob(job, trigger);
        } catch (Exception e) {
            throw PRException.of(e);
        }
    }

    @Override
    public final void remove(String name, String group) {
        try {
            TriggerKey triggerKey = TriggerKey.triggerKey(name, group);

            // A missing trigger makes removal a no-op instead of an error.
            if (scheduler.getTrigger(triggerKey) == null) {
                // trigger不存在
                return;
            }

            // 停止触发器
            scheduler.pauseTrigger(triggerKey);
            // 移除触发器
            scheduler.unscheduleJob(triggerKey);
            // Deletes the job under the trigger's name and group, matching the identity add() gave
            // both.
            scheduler.deleteJob(JobKey.jobKey(name, group));
        } catch (Exception e) {
            throw PRException.of(e);
        }
    }

    @Override
    public final void start() {
        try {
            // 是否开启了定时任务
            if (!scheduler.isStarted()) {
                scheduler.start();
            }
        } catch (Exception e) {
            throw PRException.of(e);
        }
    }

    @Override
    public final void pause(String name, String group) {
        try {
            scheduler.pauseJob(JobKey.jobKey(name, group));
        } catch (Exception e) {
            throw PRException.of(e);
        }
    }

    @Override
    public final void resume(String name, String group) {
        try {
            scheduler.resumeJob(JobKey.jobKey(name, group));
        } catch (Exception e) {
            throw PRException.of(e);
        }
    }

    @Override
    public final void shutdown() {
        try {
            // Skips shutdown when already shut down, so calling it twice is harmless.
            if (!scheduler.isShutdown()) {
                scheduler.shutdown();
            }
        } catch (Exception e) {
            throw PRException.of(e);
        }
    }
}
