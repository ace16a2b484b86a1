/*
 * Runs background jobs on one ThreadPoolExecutor that every caller shares, built the first time
 * getInstance is called. execute only hands the task to that pool, and its threads are made by
 * JobThreadFactory.
 */
package com.garmerex.common.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared thread pool for background jobs such as uploads and downloads.
 */
public class JobExecutor implements Executor {
    private static final int CORE_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 5;
    private static final int KEEP_ALIVE_TIME = 10;

    private final ThreadPoolExecutor threadPoolExecutor;

    private JobExecutor() {
        // The LinkedBlockingQueue has no size limit. Once the three core threads are busy, new
        // tasks wait in the queue and no more threads are started.
        threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new JobThreadFactory());
    }

    /**
     * The holder class is first set up when getInstance reads INSTANCE, and the JVM runs that
     * setup once, so every call sees the same pool.
     */
    private static class JobExecutorInstance {
        static JobExecutor INSTANCE = new JobExecutor();
    }

    public static JobExecutor getInstance() {
        return JobExecutorInstance.INSTANCE;
    }

    @Override
    public void execute(Runnable runnable) {
        threadPoolExecutor.execute(runnable);
    }

    private static class JobThreadFactory implements ThreadFactory {
        private final AtomicInteger counter = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are named job_executor_0, job_executor_1 and so on. The counter is atomic
            // because the pool may ask for threads from more than one thread at once.
            return new Thread(runnable, "job_executor_" + counter.getAndIncrement());
        }
    }
}
