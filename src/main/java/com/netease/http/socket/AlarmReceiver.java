package com.netease.http.socket;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;

final class AlarmReceiver
  extends BroadcastReceiver
{
  private AlarmScheduler owner;
  
  AlarmReceiver(AlarmScheduler scheduler)
  {
    this.owner = scheduler;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    // The trailing id of the intent's data URI is the key into the owner's pendingAlarms.
    int alarmId = (int)ContentUris.parseId(intent.getData());
    
    PendingAlarm alarm;
    synchronized (this.owner) {
      alarm = (PendingAlarm)this.owner.pendingAlarms.get(alarmId);
    }
    if (alarm != null)
    {
      // A one-shot alarm is removed before its listener runs, so the listener may schedule again;
      // a repeating one stays.
      if (!alarm.repeating) {
        this.owner.removeAlarm(alarm);
      }
      alarm.listener.onAlarm();
    }
  }
}
