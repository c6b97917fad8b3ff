package com.netease.http.socket;

import android.app.PendingIntent;

import com.netease.socket.AlarmListener;

/**
 * Record for one scheduled alarm; AlarmReceiver keeps a repeating one when it fires.
 */
final class PendingAlarm
{
  public AlarmListener listener;
  public PendingIntent pendingIntent;
  public boolean repeating;
}
