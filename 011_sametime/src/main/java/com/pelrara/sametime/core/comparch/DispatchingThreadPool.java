package com.pelrara.sametime.core.comparch;

import java.util.Vector;

/**
 * A fixed set of daemon threads shared by the dispatchers of many sessions, so that each session
 * needs no thread of its own. A priority below 1 leaves the threads at the default priority.
 */
public class DispatchingThreadPool {

    private Vector tasks = new Vector();
    /**
     * Used only to number the thread names.
     */
    private static int poolCount = 0;

    public DispatchingThreadPool(int threadCount, int priority)
    {
        int poolNumber = ++poolCount;
        for (int i = 0; i < threadCount; i++) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    work();
                }
            }, "Dispatching thread pool " + poolNumber + " thread " + (i + 1));
            // Daemon threads do not keep the VM running once only they remain.
            thread.setDaemon(true);
            if (priority > 0)
                thread.setPriority(priority);
            thread.start();
        }
    }

    synchronized void execute(Runnable task)
    {
        tasks.addElement(task);
        // Wakes one waiting thread per queued task.
        notify();
    }

    private void work()
    {
        while (true) {
            Runnable task;
            synchronized (this) {
                while (tasks.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends this thread for good, and the pool has one thread
                        // fewer.
                        return;
                    }
                }
                // Tasks are taken first in, first out, and each runs outside the lock so that
                // other tasks can be queued meanwhile.
                task = (Runnable)tasks.firstElement();
                tasks.removeElementAt(0);
            }
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
