package com.dalderio.gatekeeper;

import org.springframework.stereotype.Service;

/**
 * Back-off for upgrade downloads, growing with each failure.
 */
@Service
public class DownloadThrottler {

    static final long BACK_OFF_STEP_MS = 15000;

    private int failCount;
    private long backOffUntil;

    /**
     * @param now current epoch milliseconds
     * @return true while no download should be tried
     */
    public synchronized boolean isOnDownloadBackOff(long now) {
        return now < backOffUntil;
    }

    /**
     * Count a failed download and back off longer.
     *
     * @return the number of failures since the last restart
     */
    public synchronized int failDownloadAndAddBackOff() {
        failCount++;
        backOffUntil = System.currentTimeMillis() + failCount * BACK_OFF_STEP_MS;
        return failCount;
    }

    /** Forget the failures and the back-off. */
    public synchronized void restartThrottler() {
        failCount = 0;
        backOffUntil = 0;
    }

    @Override
    public synchronized String toString() {
        return "failures=" + failCount + ", backOffUntil=" + new java.util.Date(backOffUntil);
    }
}
