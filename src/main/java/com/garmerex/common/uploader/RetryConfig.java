package com.garmerex.common.uploader;

import java.util.ArrayList;
import java.util.List;

/**
 * Retry rules for an upload: how many times, how many seconds apart, and the error codes that
 * stop retrying at once.
 */
public class RetryConfig {
    private int retryCount;
    private int retryInterval;
    private List<Integer> ignoreCodes;

    public RetryConfig(int retryCount, int retryInterval, List<Integer> ignoreCodes) {
        this.retryCount = retryCount;
        this.retryInterval = retryInterval;
        this.ignoreCodes = ignoreCodes != null ? ignoreCodes : new ArrayList<Integer>();
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public List<Integer> getIgnoreCodes() {
        return ignoreCodes;
    }
}
