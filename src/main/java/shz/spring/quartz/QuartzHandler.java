package shz.spring.quartz;

import java.util.Set;

import org.quartz.Trigger;
import org.quartz.TriggerKey;

/**
 * Name and group identify both the job and its trigger; a null group means the Quartz default
 * group.
 */
public interface QuartzHandler {
    /**
     * 获取所有的定时任务
     *
     * @return
     */
    Set<TriggerKey> getAll();

    /**
     * 获取trigger的状态
     *
     * @param name
     * @param group
     * @return
     */
    Trigger.TriggerState getTriggerState(String name, String group);

    /**
     * 添加任务
     *
     * @param cls
     * @param config
     */
    void add(Class<? extends DefaultJob> cls, JobConfig config);

    /**
     * 删除任务
     *
     * @param name
     * @param group
     */
    void remove(String name, String group);

    /**
     * 开启定时任务
     */
    void start();

    /**
     * 暂停定时任务
     *
     * @param name
     * @param group
     */
    void pause(String name, String group);

    /**
     * 恢复定时任务
     *
     * @param name
     * @param group
     */
    void resume(String name, String group);

    /**
     * 停止定时任务
     */
    void shutdown();
}
