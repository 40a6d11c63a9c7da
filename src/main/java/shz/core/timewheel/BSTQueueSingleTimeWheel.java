/*
 * Delay queue served by one daemon worker started on the first push: push stamps each item with a
 * nanoTime deadline and a sequence number, and the worker sleeps until the earliest deadline,
 * collects every due item and passes them to execute outside the lock. This object's monitor
 * guards queue, seq and thread.
 */
package shz.core.timewheel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

/**
 * 单线程延时轮: 到期的元素按到期顺序交给execute
 */
public abstract class BSTQueueSingleTimeWheel<T> {
    /**
     * Ties on deadline fall back to seq, preserving push order.
     */
    private final PriorityQueue<Node<T>> queue = new PriorityQueue<>(
            Comparator.<Node<T>>comparingLong(n -> n.due).thenComparingLong(n -> n.seq));
    private long seq;
    private Thread thread;

    private record Node<T>(long due, long seq, T item) {
    }

    public BSTQueueSingleTimeWheel() {
    }

    /**
     * 处理到期的元素
     */
    protected abstract void execute(Iterator<T> due);

    /**
     * @param delaySeconds 延迟秒数，<= 0 时立即到期
     */
    public synchronized void push(int delaySeconds, T item) {
        // Delay 3 adds 3,000,000,000 ns to the current nanoTime; negative delays become zero.
        queue.add(new Node<>(System.nanoTime() + TimeUnit.SECONDS.toNanos(Math.max(0, delaySeconds)), seq++, item));
        if (thread == null) {
            thread = new Thread(this::run, getClass().getSimpleName());
            thread.setDaemon(true);
            thread.start();
        }
        // Wakes the worker so it re-reads the head, which may now be earlier than its current
        // wait.
        notifyAll();
    }

    private void run() {
        List<T> due = new ArrayList<>();
        while (true) {
            synchronized (this) {
                try {
                    // Every wake-up re-checks the head, so spurious wake-ups just loop again.
                    while (due.isEmpty()) {
                        Node<T> head = queue.peek();
                        long wait = head == null ? 0 : head.due - System.nanoTime();
                        if (head == null) {
                            wait();
                        } else if (wait > 0) {
                            TimeUnit.NANOSECONDS.timedWait(this, wait);
                        } else {
                            long now = System.nanoTime();
                            while (queue.peek() != null && queue.peek().due <= now) {
                                due.add(queue.poll().item);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
            try {
                // Runs without the lock so push is not blocked meanwhile; any Throwable is printed
                // and the worker continues.
                execute(due.iterator());
            } catch (Throwable t) {
                t.printStackTrace();
            }
            due.clear();
        }
    }
}
