package com.netease.mail.protocol;

/**
 * Told by LinkSocket when its link ends: 0 when the gateway closed it, 2 on a read or write error.
 */
public interface ConnectionListener {
    void onConnectionError(int code);
}
