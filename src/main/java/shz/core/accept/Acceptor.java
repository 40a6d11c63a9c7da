/*
 * Runs a polling worker on a daemon thread. The loop asks the subclass whether work is available
 * and executes it, parking briefly when there is none or when a step threw. start and stop toggle
 * the shared volatile running flag under the object's lock. stop then waits for the worker to
 * finish its current step before calling finishCallback.
 */
package shz.core.accept;

import java.util.concurrent.locks.LockSupport;

/**
 * 在守护线程中循环: 可接受时执行，否则短暂休眠
 */
public abstract class Acceptor<T> {
    private final String threadName;
    /**
     * Written under the lock but read by the worker without it, hence volatile.
     */
    private volatile boolean running;
    private Thread thread;

    protected Acceptor(String threadName) {
        this.threadName = threadName;
    }

    protected Acceptor() {
        this.threadName = getClass().getSimpleName();
    }

    /**
     * 是否有可执行的内容
     */
    protected abstract boolean acceptable();

    protected abstract void execute();

    protected void log(Throwable ex) {
        ex.printStackTrace();
    }

    /**
     * 停止后回调
     */
    protected void finishCallback() {
    }

    public synchronized void start() {
        // A second start while running is ignored; after stop, a fresh thread can be started.
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::loop, threadName);
        // Daemon, so a worker left running does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void loop() {
        while (running) {
            boolean idle;
            try {
                idle = !acceptable();
                if (!idle) {
                    execute();
                }
            } catch (Throwable t) {
                // A step that throws is logged and treated as idle, so a persistent failure
                // retries every 50 ms instead of spinning.
                idle = true;
                log(t);
            }
            if (idle && running) {
                // 50,000,000 ns is a 50 ms pause.
                LockSupport.parkNanos(50_000_000L);
            }
        }
    }

    /**
     * 停止循环，等待当前步骤结束后回调finishCallback
     */
    public void stop() {
        Thread t;
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            t = thread;
            thread = null;
        }
        // The join happens outside the lock and is skipped when stop is called from the worker
        // itself, since a thread joining itself would never return.
        if (t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        finishCallback();
    }
}
