package com.netease.http.socket;

import com.netease.socket.AlarmListener;

final class SocketTimeoutAction
  implements AlarmListener
{
  private HttpSocket connection;
  private int timeout;
  
  public SocketTimeoutAction(HttpSocket socket, int timeout)
  {
    this.connection = socket;
    // A negative timeout means the socket's timeoutMillis is used instead.
    if (timeout < 0) {
      this.timeout = socket.timeoutMillis;
    } else {
      this.timeout = timeout;
    }
  }
  
  @Override
  public final void onAlarm()
  {
    if (this.connection.reader != null)
    {
      if (this.connection.debug) {
        HttpLog.error("HttpSocket", "socket timeout expires!");
      }
      // Holds the reader buffer's monitor so threads waiting on it see onTimeout's effects when woken
      // by notifyAll.
      synchronized (this.connection.reader.buffer)
      {
        this.connection.onTimeout();
        this.connection.reader.buffer.notifyAll();
      }
    }
  }
}
