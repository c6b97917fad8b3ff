/*
 * Provides a direct TCP StreamConnection and a factory that picks between it and HttpSocket.
 * create returns this class unless the shared server info has a non-empty proxy host. connect
 * stores the target, closes any earlier socket, opens a new one and caches its streams. close
 * releases the streams and then the socket, nulling each, so connect can run again.
 */
package com.netease.http.socket;

import com.netease.mail.app.MailApp;
import com.netease.socket.StreamConnection;
import com.netease.ssl.ChangeNotifier;
import com.netease.ssl.ServerInfo;
import com.netease.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class PlainSocketConnection implements StreamConnection {

	private Socket socket;
	private String host;
	private int port;
	private InputStream inputStream;
	private OutputStream outputStream;

	private PlainSocketConnection() {
	}

	/**
	 * A plain socket is returned when no server info is set or its proxy host is empty. Otherwise
	 * an HttpSocket is returned instead.
	 */
	public static StreamConnection create(){
		ServerInfo serverInfo=ChangeNotifier.getInstance(MailApp.getInstance()).getServerInfo();
		if(serverInfo==null || StringUtil.isEmpty(serverInfo.proxyHost)){
			return new PlainSocketConnection();
		}
		return new HttpSocket();
		
	}

	public final void connect(String host, int port) throws IOException {
		this.host = host;
		this.port = port;
		// Reconnecting on the same object first closes the earlier socket and streams.
		if (this.socket != null) {
			HttpLog.info("TAG", "close previous socket");
			this.close();
		}
		this.socket = new Socket();
		InetSocketAddress socketAddress = new InetSocketAddress(this.host,
				this.port);
		// The 10,000 ms limit covers only connection setup; no read timeout is set here, so reads
		// use the socket default.
		socket.connect(socketAddress, 10 * 1000);//different form the setSoTimeout. net connection is established till returning of func connect
		inputStream=this.socket.getInputStream();
		outputStream=this.socket.getOutputStream();
	}

	public final InputStream getInputStream() {
		return this.inputStream;
	}

	public final OutputStream getOutputStream() {
		return this.outputStream;
	}

	public final void close() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Nulled so a second close, or a later connect, skips streams that are already closed.
			inputStream = null;
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			outputStream = null;
		}
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
	}
}
