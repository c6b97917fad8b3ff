/*
 * Buffers an HTTP response body in a fixed ring so other threads can read it through the
 * InputStream methods. fillFrom takes the first byte and then hands over to fillBuffer, which
 * copies until end of stream, or to fillBufferBlock, which copies an exact byte count. Writers and
 * readers both lock the buffer array and use wait/notify: writers wait while the ring is full and
 * readers wait while it is empty. One slot is kept unused, so readPos == writePos means empty and
 * (writePos + 1) % size == readPos means full. Readers arm the connection's timeout before waiting
 * and stop it once data is present.
 */
package com.netease.http.socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/*
 * In reality, we use a ring byte buffer to buffer the bytes read.
 */
final class HttpInputStream extends InputStream{
	/**
	 * With one slot always left free, the ring holds at most 8191 bytes.
	 */
	private static final int BUFFER_SIZE = 8192;
	
	HttpSocket connection;
	byte[] buffer;
	/**
	 * Volatile because available() reads both positions without taking the buffer lock.
	 */
	private volatile int readPos, writePos;
	/**
	 * Set by close() or by a default timeout in read; writers check it while waiting for room, so
	 * a closed stream ends their wait with IOException.
	 */
	private boolean closed;

	HttpInputStream(final HttpSocket conn){
		super();
		buffer = new byte[BUFFER_SIZE];
		readPos = writePos = 0;
		closed = false;
		connection = conn;
	}
	
	/* moves response data into the ring buffer; a positive length limits the bytes taken */
	static void fillFrom(final HttpInputStream stream, final InputStream inputStream, final int length) throws IOException, InterruptedException{
		// The first byte is read outside the buffer lock, so the wait for response data holds no
		// lock. postponeTimeout is then called with the read timeout unless timeoutPaused is set.
		if(inputStream == null){
			if(stream.connection.debug)
				HttpLog.error("HttpSocket", "invalid input for HttpInputStream.fillFrom(InputStream, int)");
		}else{
			int data = inputStream.read();
			if(!stream.connection.timeoutPaused)
				stream.connection.postponeTimeout(stream.connection.timeoutMillis);
			// Zero or a negative length means copy to end of stream; a positive length means copy
			// exactly that many bytes.
			if(length <= 0){
				stream.fillBuffer(inputStream, data);
			}else if(length > 0){
				stream.fillBufferBlock(inputStream, length, data);
			}
		}
	}
	
	/**
	 * Stores b and then the rest of inputStream until end of stream, waiting whenever the ring is
	 * full; once the stream is closed that wait throws IOException. Bytes still counted in
	 * connection.skipBytes are discarded, and readSeq counts only stored bytes.
	 */
	final void fillBuffer(final InputStream inputStream, int b) throws IOException, InterruptedException{
		if(inputStream == null || -1 == b)
			return;
		synchronized (buffer) {
			// Free slots are (readPos - writePos - 1) mod size: readPos 0 and writePos 0 give (-1
			// + 8192) % 8192 = 8191, while readPos 5 and writePos 4 give 0, a full ring.
			int spaces = readPos - writePos - 1;
			spaces = (spaces + BUFFER_SIZE) % BUFFER_SIZE;
			if(spaces > 0){
				// A skipped byte takes no slot, so spaces stays the same.
				if(connection.skipBytes > 0){
					--connection.skipBytes;
				}else{
					buffer[writePos] = (byte) b;
					writePos = (writePos + 1) % BUFFER_SIZE;
					--spaces;
					++connection.readSeq;
				}
				while(spaces > 0){
					b = inputStream.read();
					if(b < 0)
						break;
					if(connection.skipBytes > 0){
						--connection.skipBytes;
						continue;
					}
					buffer[writePos] = (byte) b;
					writePos = (writePos + 1) % BUFFER_SIZE;
					--spaces;
					++connection.readSeq;
				}
				// The ring is full, so one byte is read ahead: end of stream then ends the fill
				// without waiting, and any other byte waits for room and is stored by the
				// recursive call.
				if(spaces <= 0){
					// Wakes a reader blocked on an empty ring.
					buffer.notify();
					b = inputStream.read();
					if(-1 != b){
						while(((writePos + 1) % BUFFER_SIZE) == readPos){
							if(closed)
								throw new IOException("HttpInputStream is closed.");
							buffer.wait();
						}
						// Each refill after a full ring adds one more call level.
						fillBuffer(inputStream, b);
					}
				}else{
					buffer.notify();
				}
			}else{
				// No room on entry: wake the reader, wait until a slot frees, then retry with the
				// same byte.
				buffer.notify();
				while(((writePos + 1) % BUFFER_SIZE) == readPos){
					if(closed)
						throw new IOException("HttpInputStream is closed.");
					buffer.wait();
				}
				fillBuffer(inputStream, b);
			}
		}
	}
	
	/**
	 * Stores exactly sz bytes, starting with data; end of stream before the count is reached
	 * throws IOException.
	 */
	final void fillBufferBlock(final InputStream inputStream, int sz,
			int data) throws IOException, InterruptedException{
		if(inputStream == null || sz <= 0 || (-1 == data))
			return;
		synchronized(buffer){
			int spaces = readPos - writePos - 1;
			spaces = (spaces + BUFFER_SIZE) % BUFFER_SIZE;
			if(spaces <= 0){
				buffer.notify();
				while(((writePos + 1) % BUFFER_SIZE) == readPos){
					if(closed)
						throw new IOException("HttpInputStream is closed.");
					buffer.wait();
				}
				fillBufferBlock(inputStream, sz, data);
				return;
			}
			if(connection.skipBytes > 0){
				--connection.skipBytes;
			}else{
				buffer[writePos] = (byte) data;
				writePos = (writePos + 1) % BUFFER_SIZE;
				--spaces;
				++connection.readSeq;
			}
			// sz also counts skipped bytes, so bytes dropped through skipBytes still count toward
			// the requested length.
			--sz;
			while(spaces > 0 && sz > 0){
				data = inputStream.read();
				if(-1 == data){
					throw new IOException("in getData(InputStream, int), error occurs when reading data");
				}
				if(connection.skipBytes > 0){
					--connection.skipBytes;
				}else{
					buffer[writePos] = (byte) data;
					writePos = (writePos + 1) % BUFFER_SIZE;
					--spaces;
					++connection.readSeq;
				}
				--sz;
			}
			if(sz <= 0){
				buffer.notify();
			}else if(spaces <= 0 && sz > 0){
				buffer.notify();
				while(((writePos + 1) % BUFFER_SIZE) == readPos){
					if(closed)
						throw new IOException("HttpInputStream is closed.");
					buffer.wait();
				}
				data = inputStream.read();
				if(-1 == data){
					throw new IOException("in getData(InputStream, int), error occurs when reading data");
				}
				fillBufferBlock(inputStream, sz, data);
			}
		}
	}
	
	@Override
	public final int available() throws IOException {
		if(closed){
			throw new IOException("HttpInputStream is closed.");
		}
		// Buffered byte count: writePos 2 and readPos 8190 give (2 - 8190 + 8192) % 8192 = 4.
		final int ret = (writePos - readPos + BUFFER_SIZE) % BUFFER_SIZE;
		if(connection.debug)
			HttpLog.info("HttpSocket", "HttpInputStream.available == " + ret);
		return ret;
	}
	
	@Override
	public final void close(){
		// Setting the flag before notifyAll means every woken writer or reader sees the stream as
		// closed.
		closed = true;
		synchronized(buffer){
			buffer.notifyAll();
		}
	}
	
	@Override
	public final boolean markSupported(){
		return false;
	}
	
	@Override
	public final int read() throws IOException{
		if(!connection.connected)
			throw new IOException("in HttpInputStream read(), not connected");
		if(closed)
			throw new IOException("HttpInputStream is closed.");
		if(connection.debug)
			HttpLog.info("HttpSocket", "HttpInputStream.read() called");
		int ret = -1;
		try{
			synchronized(buffer){
				while(true){
					if(readPos != writePos){
						connection.stopTimeoutControl();
						// Masking with 0xff maps the signed byte to 0–255, so -1 stays reserved
						// for end of stream.
						ret = (buffer[readPos]) & 0xff;
						readPos = (readPos + 1) % BUFFER_SIZE;
						// Frees one slot, so a writer waiting on a full ring may continue.
						buffer.notify();
						break;
					}
					
					// Empty ring: startTimeoutControl arms the read timeout before waiting. After each
					// wake-up the connection state and isTimedOut are checked, and if neither ends
					// the read the loop tries again.
					connection.startTimeoutControl(connection.timeoutMillis);
					buffer.wait();
					
					// close() and a dropped connection both wake this wait, and either one ends
					// the read with IOException.
					if((!connection.connected) || closed){
						if(connection.debug)
							HttpLog.warn("HttpSocket", "in HttpInputStream read(), about to throw IOException");
						throw new IOException("not connected or http input stream is closed.");
					}
					
					// Once timed out, a paused timeout raises SocketTimeoutException. Otherwise
					// the stream closes itself and returns -1 as end of stream.
					if(connection.isTimedOut()){
						if(connection.timeoutPaused){
							if(connection.debug)
								HttpLog.error("HttpSocket", "HttpInputStream.Read() outer-set time-out");
							throw new SocketTimeoutException("read() timeout");
						}else{
							closed = true;
							if(connection.debug)
								HttpLog.error("HttpSocket", "HttpInputStream.Read() default time-out");
							ret = -1;
							break;
						}
					}
				}
			}
		}catch(InterruptedException e){
			if(connection.debug)
				HttpLog.info("HttpSocket", "HttpInputStream: read() exits as catch InterrupttedException!");
			ret = -1;
		}
			
		return ret;
	}
	
	@Override
	public final int read(final byte[] b, final int off, final int len) throws IOException{
		if(!connection.connected)
			throw new IOException("in HttpInputStream read(byte b[], int off, int len), not connected");
		if(closed)
			throw new IOException("HttpInputStream is closed.");
		// Argument checks follow the InputStream.read(byte[], int, int) contract, and a zero
		// length returns before the lock is taken.
		if(b == null){
            throw new NullPointerException();
		}else if ((off < 0) || (len < 0) || (len > b.length - off)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
		if(connection.debug)
			HttpLog.info("HttpSocket", "HttpInputStream.read(b, " + off + ", " + len + ")");
		int read = -1, i;
		try{
			synchronized(buffer){
				while(true){
					if(readPos != writePos){
						connection.stopTimeoutControl();
						int avail = (writePos - readPos + BUFFER_SIZE) % BUFFER_SIZE;
						read = 0;
						// Copies min(avail, len) bytes: with 100 buffered and len 40 it returns 40
						// and leaves 60 in the ring.
						for(i = 0; avail > 0 && i < len; ++i, --avail, ++read){
							b[off + i] = buffer[readPos];
							readPos = (readPos + 1) % BUFFER_SIZE;
						}
						// Room was freed, so a writer blocked on a full ring may go on.
						buffer.notify();
						break;
					}
					
					connection.startTimeoutControl(connection.timeoutMillis);
					
					buffer.wait();
					if((!connection.connected) || closed){
						if(connection.debug)
							HttpLog.warn("HttpSocket", "in HttpInputStream read(byte[], int, int), about to throw IOException");
						throw new IOException("not connected or http input stream is closed.");
					}
					
					if(connection.isTimedOut()){
						if(connection.timeoutPaused){
							if(connection.debug)
								HttpLog.error("HttpSocket", "HttpInputStream.Read(byte[], int, int) outer-set time-out");
							throw new SocketTimeoutException("read(byte[], int, int) timeout");
						}else{
							// After a default timeout the stream is marked closed, so later reads
							// throw IOException instead of waiting.
							closed = true;
							if(connection.debug)
								HttpLog.error("HttpSocket", "HttpInputStream.Read(byte[], int, int) default time-out");
							return -1;
						}
					}
				}
			}
		}catch(InterruptedException e){
			if(connection.debug){
				HttpLog.info("HttpSocket", "HttpInputStream: read(byte b[], int off, int len) exits as catch InterrupttedException!");
			}
			return -1;
		}
		if(connection.debug)
				HttpLog.info("HttpSocket", "read(byte[], int, int) return " + read);
		return read;
	}
}
