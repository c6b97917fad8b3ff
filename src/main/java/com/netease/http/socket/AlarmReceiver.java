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
    
    PendingAlarm alarm = (PendingAlarm)this.owner.pendingAlarms.get(alarmId);
    if (alarm != null)
    {
      alarm.listener.onAlarm();
      // The listener runs first; an alarm marked cancelled is not removed again here.
      if (!alarm.cancelled) {
        this.owner.removeAlarm(alarm);
      }
    }
  }
}
