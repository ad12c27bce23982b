/*
 * Process-wide single-thread scheduler that runs SchedulerRunnable tasks one at a time and
 * remembers the latest as currentTask. execute replaces currentTask and queues the task; a task
 * whose shutdown flag is set before its turn comes is skipped. shutdown stops the executor and
 * flags the current task, so the next execute builds a new executor. The complete flag is only
 * read here: tasks have to call setComplete themselves for isRunning to turn false.
 */
package com.pb.kopilka.app;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public enum SchedulerSingleton {
    INSTANCE;

    private ScheduledExecutorService executor;

    public void shutdown() {
        if (currentTask != null) {
            executor.shutdown();
            currentTask.shutdown();
        }
    }

    public static abstract class SchedulerRunnable {
        /**
         * These are volatile so that a flag set on another thread is seen by the executor thread.
         */
        private volatile boolean shutdownFlag = false, completeFlag = false;

        public abstract void run();

        public boolean isShutdown() {
            return shutdownFlag;
        }

        public void shutdown() {
            shutdownFlag = true;
        }

        public boolean isComplete() {
            return completeFlag;
        }

        public void setComplete(boolean b) {
            completeFlag = b;
        }
    }

    private SchedulerRunnable currentTask;

    SchedulerSingleton() {
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    public boolean isRunning() {
        return currentTask != null && !currentTask.isComplete();
    }

    public void execute(final SchedulerRunnable task) {
        if (currentTask != null && currentTask.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        currentTask = task;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!task.isShutdown()) {
                    task.run();
                }
            }
        });
    }

}
