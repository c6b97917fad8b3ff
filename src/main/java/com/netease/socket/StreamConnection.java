/*
 * Connect, stream access and close contract that both PlainSocketConnection and HttpSocket fulfil.
 */
package com.netease.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamConnection {
	
	public void connect(String host, int port) throws IOException;
	
	public InputStream getInputStream() throws IOException;
	
	public OutputStream getOutputStream() throws IOException;
	
	public void close();
}
