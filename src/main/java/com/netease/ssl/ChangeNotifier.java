package com.netease.ssl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Keeps a ServerInfo for the phone's preferred APN (its name, apn, proxy host and proxy port)
 * and renews it when SettingsObserver reports a change. Without an APN there is no ServerInfo.
 */
public final class ChangeNotifier
{
  private static final Uri PREFERRED_APN = Uri.parse("content://telephony/carriers/preferapn");
  private static ChangeNotifier instance;
  private final Context context;
  private volatile ServerInfo serverInfo;
  
  private ChangeNotifier(Context context)
  {
    this.context = context;
    context.getContentResolver().registerContentObserver(PREFERRED_APN, true, new SettingsObserver(this));
    notifyChanged();
  }
  
  /**
   * Must first run on a thread with a Looper, which SettingsObserver binds to.
   */
  public static synchronized void init(Context context)
  {
    if (instance == null) {
      instance = new ChangeNotifier(context);
    }
  }
  
  public static ChangeNotifier getInstance(Context context)
  {
    init(context);
    return instance;
  }
  
  public final ServerInfo getServerInfo()
  {
    return this.serverInfo;
  }
  
  final void notifyChanged()
  {
    ServerInfo info = null;
    Cursor cursor = null;
    try
    {
      cursor = this.context.getContentResolver().query(PREFERRED_APN, new String[] { "name", "apn", "proxy", "port" }, null, null, null);
      if ((cursor != null) && (cursor.moveToFirst()))
      {
        info = new ServerInfo(this);
        info.name = cursor.getString(0);
        info.apn = cursor.getString(1);
        info.proxyHost = cursor.getString(2);
        String port = cursor.getString(3);
        info.proxyPort = TextUtils.isEmpty(port) ? 80 : Integer.parseInt(port.trim());
      }
    }
    catch (SecurityException securityException)
    {
      // the platform may keep its APN table from this app
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
    this.serverInfo = info;
  }
}
