package com.netease.socket;

/**
 * Listener used by AlarmScheduler to receive
 * setting alarm events.
 */
public interface AlarmListener {
	
    /**
     * Called by the scheduler when an alarm set for this listener goes off.
     */
    public void onAlarm();
}
