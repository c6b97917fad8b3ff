package com.netease.http.socket;

import android.app.PendingIntent;

import com.netease.socket.AlarmListener;

/**
 * Record for one scheduled alarm; AlarmReceiver skips removal once cancelled is set.
 */
final class PendingAlarm
{
  public AlarmListener listener;
  public PendingIntent pendingIntent;
  public boolean cancelled;
}
