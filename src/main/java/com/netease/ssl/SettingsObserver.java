/*
 * Content observer that forwards every change, its own included, to a ChangeNotifier; its Handler
 * binds to the constructing thread's looper.
 */
package com.netease.ssl;

import android.database.ContentObserver;
import android.os.Handler;

final class SettingsObserver
  extends ContentObserver
{
  private ChangeNotifier listener;
  
  public SettingsObserver(ChangeNotifier notifier)
  {
    super(new Handler());
    this.listener = notifier;
  }
  
  @Override
  public final boolean deliverSelfNotifications()
  {
    return true;
  }
  
  @Override
  public final void onChange(boolean selfChange)
  {
    this.listener.notifyChanged();
  }
}
