/*
 * Buffers bytes bound for an HttpSocket in a 32768-byte array and sends them with the socket's
 * writeAction when the buffer fills or on flush. Each send is reconciled with the socket's shared
 * writeSeq: the position writeAction returns, or the writeBytes count infoAction reports after a
 * timeout, decides how far the buffer offset advances or moves back for a resend. Writing and
 * flushing require a connected socket and an open stream.
 */
package com.netease.http.socket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

final class HttpSocketOutputStream
  extends OutputStream
{
  /**
   * Pending bytes occupy buffer[0, count); count is reset to 0 after each send.
   */
  private byte[] buffer = new byte[32768];
  private int count = 0;
  private boolean closed = false;
  private HttpSocket connection;
  
  HttpSocketOutputStream(HttpSocket socket)
  {
    this.connection = socket;
  }
  
  /**
   * Sends buffer[0, count) starting at offset; since the buffer holds 32768 bytes, each chunk is
   * the whole remainder. A chunk gets up to three attempts while the position is -1, and only the
   * three timeout exception types are retried.
   */
  private void writeBuffer()
    throws IOException
  {
    if (this.connection.debug) {
      HttpLog.debug("HttpSocket", "writeData() with write-len ==  " + this.count);
    }
    int offset = 0;
    while (offset < this.count)
    {
      int length = Math.min(this.count - offset, 32768);
      int attempts = 0;
      long position;
      do
      {
        attempts++;
        try
        {
          position = this.connection.writeAction(this.buffer, offset, length, this.connection.writeSeq);
        }
        catch (IllegalArgumentException argumentException)
        {
          if (this.connection.debug) {
            HttpLog.error("HttpSocket", "IllegalArgumentException caught when calling writeAction");
          }
          throw new IOException(argumentException.getMessage());
        }
        catch (IOException ioException)
        {
          if (!(ioException instanceof NoHttpResponseException) && !(ioException instanceof ConnectTimeoutException) && !(ioException instanceof SocketTimeoutException)) {
            throw ioException;
          }
          // on a timeout, ask the server how many bytes it has received
          position = queryWriteCount();
        }
      } while ((-1L == position) && (attempts < 3));
      if (-1L == position) {
        throw new IOException("can't send data to sohp and try 3 times failed.");
      }
      // move the offset by the difference between the reported and the last known position
      if (position > this.connection.writeSeq)
      {
        // Example: writeSeq 1000, count 500, reported 1200: offset becomes 200 and the next pass
        // resends the last 300 bytes; reported 1500 ends the loop.
        offset = (int)(offset + (position - this.connection.writeSeq));
      }
      else
      {
        offset -= (int)(this.connection.writeSeq - position);
        // Bytes before the buffer start were dropped at the previous reset, so a position that
        // would need them cannot be resent.
        if (offset < 0) {
          throw new IOException("can't move back");
        }
      }
      this.connection.writeSeq = position;
    }
  }
  
  /**
   * Returns the writeBytes entry that infoAction leaves in infoValues, or -1 when it is missing so
   * writeBuffer tries the write again. Timeouts sleep 300000 ms (five minutes) before retrying, up
   * to five calls in all, then throw; other IOExceptions propagate at once.
   */
  private long queryWriteCount()
    throws IOException
  {
    int attempts = 0;
    for (;;)
    {
      attempts++;
      boolean answered;
      try
      {
        this.connection.infoAction();
        answered = true;
      }
      catch (IOException ioException)
      {
        if (!(ioException instanceof NoHttpResponseException) && !(ioException instanceof ConnectTimeoutException) && !(ioException instanceof SocketTimeoutException)) {
          throw ioException;
        }
        try
        {
          Thread.sleep(300000L);
        }
        catch (InterruptedException interruptedException)
        {
          // An interrupt cuts this and the later sleeps short; the retry count still advances.
          if (this.connection.debug) {
            HttpLog.warn("HttpSocket", "callInfoMethod: thread was interrupted when sleeping");
          }
          Thread.currentThread().interrupt();
        }
        if (attempts < 5) {
          continue;
        }
        answered = false;
      }
      if (!answered) {
        throw new IOException("infoAction: re-try 5 times every 5 minutes but still can't response");
      }
      if (this.connection.infoValues.containsKey("writeBytes")) {
        return ((Long)this.connection.infoValues.get("writeBytes")).longValue();
      }
      return -1L;
    }
  }
  
  @Override
  public final void close()
  {
    // Only marks the stream closed; buffered bytes are not sent, and later write or flush calls
    // throw.
    this.closed = true;
  }
  
  @Override
  public final void flush()
    throws IOException
  {
    if (!this.connection.connected) {
      throw new IOException("output stream flush: not connected.");
    }
    if (this.closed) {
      throw new IOException("http output stream is Closed.");
    }
    if (this.connection.debug) {
      HttpLog.debug("HttpSocket", "outputstream flush() called");
    }
    if (this.count != 0)
    {
      writeBuffer();
      this.count = 0;
    }
  }
  
  @Override
  public final void write(int value)
    throws IOException
  {
    if (!this.connection.connected) {
      throw new IOException("output stream write: not connected.");
    }
    if (this.closed) {
      throw new IOException("http output stream is Closed.");
    }
    // The byte filling the last slot sends the buffer at once, so count stays below buffer.length
    // between calls.
    if (this.count + 1 == this.buffer.length)
    {
      this.buffer[this.count] = ((byte)value);
      this.count += 1;
      writeBuffer();
      this.count = 0;
    }
    else if (this.count + 1 < this.buffer.length)
    {
      this.buffer[this.count] = ((byte)value);
      this.count += 1;
    }
    else if (this.connection.debug)
    {
      HttpLog.error("HttpSocket", "should not see this error information");
    }
  }
  
  @Override
  public final void write(byte[] data, int offset, int length)
    throws IOException
  {
    if (!this.connection.connected) {
      throw new IOException("output stream write: not connected.");
    }
    if (this.closed) {
      throw new IOException("http output stream is Closed.");
    }
    if (data == null) {
      throw new NullPointerException();
    }
    if ((offset < 0) || (offset > data.length) || (length < 0) || (offset + length > data.length) || (offset + length < 0)) {
      throw new IndexOutOfBoundsException();
    }
    if (length == 0) {
      return;
    }
    if (this.connection.debug) {
      HttpLog.debug("HttpSocket", "write(b, " + offset + ", " + length + " )");
    }
    while (length > 0)
    {
      // Copies what fits; a full buffer is sent and the loop continues with the rest, otherwise
      // chunk equals the remaining length and the loop ends, which is why offset only advances in
      // the full-buffer branch.
      int chunk = Math.min(this.buffer.length - this.count, length);
      System.arraycopy(data, offset, this.buffer, this.count, chunk);
      if (this.buffer.length == this.count + chunk)
      {
        this.count += chunk;
        writeBuffer();
        this.count = 0;
        offset += chunk;
        length -= chunk;
      }
      else
      {
        this.count += chunk;
        length -= chunk;
      }
    }
  }
}
