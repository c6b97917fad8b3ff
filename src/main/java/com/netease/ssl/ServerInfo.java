package com.netease.ssl;

/**
 * Plain holder with public mutable fields; nothing here validates them.
 */
public final class ServerInfo
{
  private ChangeNotifier owner;
  public String address;
  public String description;
  public String label;
  public int priority;
  
  public ServerInfo(ChangeNotifier notifier)
  {
    this.owner = notifier;
  }
}
