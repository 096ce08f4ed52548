package com.dalderio.gatekeeper;

import rss.scbase.ScStatus;

/**
 * Reports the status of the current server connection.
 */
public interface ScStatusProvider {

    /** @return the status of the current connection */
    ScStatus getScStatus();
}
