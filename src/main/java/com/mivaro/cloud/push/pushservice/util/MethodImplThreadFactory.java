/*
 * Wraps another ThreadFactory, by default Executors.defaultThreadFactory(), and renames each
 * thread it creates as prefix-N, where N counts up from 0. The number comes from an AtomicInteger,
 * so concurrent calls never share a number: with prefix "push", the first two threads are push-0
 * and push-1.
 */
package com.mivaro.cloud.push.pushservice.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class MethodImplThreadFactory implements ThreadFactory {
    private final AtomicInteger mThreadNumber = new AtomicInteger(0);
    private final String mNamePrefix;

    private final ThreadFactory mThreadFactory;

    public MethodImplThreadFactory(String namePrefix) {
        this(namePrefix, Executors.defaultThreadFactory());
    }

    public MethodImplThreadFactory(String namePrefix, ThreadFactory threadFactory) {
        mNamePrefix = namePrefix;
        mThreadFactory = threadFactory;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The wrapped factory still decides all other thread properties; only the name is
        // replaced.
        Thread thread = mThreadFactory.newThread(r);
        thread.setName(format(mThreadNumber.getAndIncrement()));

        return thread;
    }

    private String format(int threadNumber) {
        return String.format("%s-%d", mNamePrefix, threadNumber);
    }
}
