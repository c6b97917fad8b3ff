/*
 * Mutable holder of an APN, proxy host and port, and a name, tied to a ChangeNotifier.
 */
package com.netease.ssl;

public final class ServerInfo
{
  private ChangeNotifier owner;
  public String apn;
  public String proxyHost;
  public String name;
  public int proxyPort;
  
  public ServerInfo(ChangeNotifier notifier)
  {
    this.owner = notifier;
  }
}
