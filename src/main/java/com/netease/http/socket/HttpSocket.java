/*
 * Carries a socket-style byte stream over plain HTTP requests to a relay at serverUrl: an open
 * action asks the relay to connect to host:port and returns a connection id, write actions POST
 * numbered chunks, an info action fetches byte counters as XML, and a close action releases the
 * id. Writes and info go through writeClient, while open and close use readClient, which
 * handleResponse rebuilds when a WML page arrives. connect must come first; it opens the
 * connection and starts a read thread, and handleResponse and handleContent process read responses
 * into the HttpInputStream returned by getInputStream. A timeout action scheduled through
 * AlarmScheduler is postponed as read data arrives, with its flags guarded by the
 * timeoutController monitor. close shuts the write side first, then closeRead stops the thread,
 * sends the close action and shuts the read client.
 */
package com.netease.http.socket;

import android.text.TextUtils;
import android.util.Log;

import com.netease.socket.StreamConnection;
import com.netease.mail.app.MailApp;
import com.netease.ssl.ChangeNotifier;
import com.netease.ssl.ServerInfo;
import com.netease.util.StringUtil;
import com.netease.xml.model.XmlDocument;
import com.netease.xml.model.XmlElement;
import com.netease.xml.model.XmlException;
import com.netease.xml.model.XmlParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.xml.sax.SAXException;

/**
 * Implements StreamConnection so callers see plain input and output streams while the transport
 * underneath is a series of HTTP requests tied together by connectionId.
 */
public final class HttpSocket implements StreamConnection {

	// controls all HttpLog lines: true while testing or developing, false in release builds.
	public boolean debug;
	
	 /**
	  * Base of every request URL; each action appends "/sohp?action=..." plus its query parameters
	  * to it.
	  */
	 String serverUrl;
	 /**
	  * Target sent to the relay as host=host:port in the open action; openConnection rejects an
	  * empty host or a negative port.
	  */
	 private String host;
	 private int port;
	 
	 /**
	  * Used for write and info requests only; keeping it apart from readClient lets closeRead shut
	  * the read side without touching writes.
	  */
	 private HttpClient writeClient;
	 /**
	  * Used for the open and close actions; connectSocket sets its timeouts, shutdownReadClient
	  * sets it to null and rebuildReadClient replaces it.
	  */
	 HttpClient readClient;
	 
	 /**
	  * Created lazily by the first parseInfo call and reused for later info responses.
	  */
	 private XmlParser xmlParser;
	 
	 /**
	  * Set to true only in openConnection after a usable id arrives, and false only in close;
	  * getInputStream, getOutputStream, writeAction and infoAction read it without taking a lock,
	  * hence volatile.
	  */
	 volatile boolean connected;
	 
	 /**
	  * True while no read thread is running; startReadThread clears it and closeRead sets it, so
	  * each of them acts at most once per cycle.
	  */
	 boolean readIdle;
	 
	 /**
	  * Response body of the open action, sent as id= on write, info and close; closeConnection
	  * sets it to null once the relay confirms the close.
	  */
	 String connectionId;
	
	 private HttpSocketOutputStream writeStream;
	 
	 /**
	  * Buffer that handleContent fills from read responses; closeRead closes it and sets it to
	  * null.
	  */
	 HttpInputStream reader;
	 private Thread readThread;
	 /**
	  * writeSeq and readSeq are set to 0 on a successful open; closeRead sets readSeq to -1 and
	  * close sets writeSeq to -1.
	  */
	 long writeSeq;
	 long readSeq;
	 /**
	  * Set to 0 on open; on a 553 read response whose range ends below readSeq it becomes readSeq
	  * minus the range maximum.
	  */
	 long skipBytes;
	 
	 /**
	  * Filled by infoAction with Long values under the keys writeBytes, readBytesFrom and
	  * readBytesTo.
	  */
	 HashMap infoValues;
	 
	 /**
	  * Read and written only inside the timeoutController monitor, so scheduling and the flag
	  * change together.
	  */
	 boolean timeoutScheduled;
	 /**
	  * Besides being the scheduled action, this object is the lock for timedOut and
	  * timeoutScheduled.
	  */
	 SocketTimeoutAction timeoutController;
	
	 /**
	  * Set to true by onTimeout; nothing in this class sets it back to false.
	  */
	 boolean timedOut;
	 
	 /**
	  * the timeout postponed flag
	  */
	 boolean timeoutPaused;
	 /**
	  * Delay handed to postponeTimeout whenever read data arrives and timeoutPaused is false.
	  */
	 int timeoutMillis;
	
	/**
	 * Builds both HTTP clients, the stream wrappers and the timeout action; no network request is
	 * made until connect.
	 */
	public HttpSocket() {
		
		debug = false;
		
		serverUrl = "http://relay.example:9091";
		
		timeoutMillis = -1;
		
		writeClient = createHttpClient();
		readClient = createHttpClient();
		connected = false;
		
		readIdle = true;
		
		reader = new HttpInputStream(this);
		writeStream = new HttpSocketOutputStream(this);
		
		timeoutPaused = false;
		
		timedOut = false;
		
		// 130 * 1000 gives 130000 ms, the delay used when scheduling the timeout action.
		timeoutMillis = 130 * 1000;
		
		// The action receives timeoutMillis as it is at this point, so this line must stay after
		// the assignment above.
		timeoutController = new SocketTimeoutAction(this, timeoutMillis);
		
		timeoutScheduled = false;
		
	}

	/**
	 * Each call builds a new client with its own thread-safe connection manager; the shutdown
	 * methods later shut that manager, so a client is not reused after shutdown.
	 */
	private static HttpClient createHttpClient() {
        final HttpParams params = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		final int timeoutConnection = 28*1000;
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		final int timeoutSocket = 28*1000;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);

        final int socketBufferSize = 8192;
        HttpConnectionParams.setSocketBufferSize(params, socketBufferSize);

        HttpProtocolParams.setContentCharset(params, "utf-8");
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // With expect-continue, a POST announces its body with an Expect: 100-continue header
        // before sending it.
        HttpProtocolParams.setUseExpectContinue(params, true);
        // Redirects are turned off so a 3xx status reaches the caller's switch; in writeAction it
        // goes to handleWriteError, whose default case yields -1.
        HttpClientParams.setRedirecting(params, false);

        // Register the default port for the "http" protocol.
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the http scheme is registered, so serverUrl has to be a plain http URL for requests
        // to be routed.
        schemeRegistry.register(new Scheme("http", 
            PlainSocketFactory.getSocketFactory(), 
            80));

        final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
            params, schemeRegistry);

        HttpClient httpClient = new DefaultHttpClient(manager, params);
        
        // Proxy settings are read when the client is built, so rebuilding a client picks up the
        // current ServerInfo.
        ChangeNotifier changer = ChangeNotifier.getInstance(MailApp.getInstance());
        ServerInfo info = changer.getServerInfo();
        if ( info!=null) {
            String proxyHost = info.proxyHost;
            if ( !StringUtil.isEmpty(proxyHost) ) {
                HttpHost proxy = new HttpHost(proxyHost, info.proxyPort);
                // Sets the default proxy.
                httpClient.getParams().setParameter(
                        ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }

        // Use the best-match cookie policy.
        httpClient.getParams().setParameter("http.protocol.cookie-policy",
                CookiePolicy.BEST_MATCH);

        return httpClient;

    }
	
	/**
	 * Maps a code taken from the rescode header or the HTTP status to a write result: 553 yields
	 * the sequence parsed from the body, 554, 557, 559 and 599 throw IOException, any other code
	 * gives -1, as does a negative code or a null response.
	 */
	private long handleWriteError(int errorCode, HttpResponse httpResponse)
		throws IOException{
		
		long seq = -1;
		
		if ( errorCode<0 || httpResponse==null ) {
			if ( debug ) {
				HttpLog.error("HttpSocket", "invalid input for handleWriteError");
			}
			seq = -1;
		}else {
			
			switch (errorCode) {
				
				case 553:
					// get returned seq from write response and return it.
					// all error cases are treated as returning -1.
					seq = getWriteSeq(httpResponse);
					break;
					
				case 554:
					throw new IOException("connection not exist.");
				
				case 559:
					throw new IOException("exception occurs with error code : " + errorCode);
					
				case 557:
					throw new IOException("socket closed");
					
				case 599:
					throw new IOException("exception occurs with error code : " + errorCode);
					
				default:
					if ( debug ) {
						HttpLog.error("HttpSocket", "[ERROR] error code for write: " + errorCode);
					}
					seq = -1;
					break;
				
			}
			
		}
		
		return seq;
		
	}
	
	/**
	 * Reads the whole response body and parses it as a decimal long; for a body "4096" the result
	 * is 4096, and a body such as "abc" gives -1. An IllegalStateException from getContent also
	 * yields -1, while an IOException is rethrown to writeAction.
	 */
	private long getWriteSeq(HttpResponse httpResponse) throws IOException {
		
		long rtn = -1;
		
		if ( httpResponse!= null ) {
			
			int size = 128;
			InputStream in = null;
			
			try {
				in = httpResponse.getEntity().getContent();
			}catch( IllegalStateException e ) {
				if ( debug ) {
					HttpLog.error("HttpSocket", "IllegalStateException thrown when create inputstream from write response");
				}
				in = null;
				rtn = -1;
				return rtn;
			}catch ( IOException e ) {
				if ( debug ) {
					HttpLog.error("HttpSocket", "IOException thrown when create inputstream from write response");
				}
				in = null;
				throw e;
			}
			
			// it should be ensured that, the data is short enough to be able to exists
			// in a 128 bytes buffer and is readable in one read.
			byte[] buf = new byte[size];
			int count = 0;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The loop runs until read returns 0 or -1, so bodies longer than 128 bytes are still
			// collected; 128 is only the chunk size.
			while ( (count=in.read(buf, 0, size))>0 ) {
				baos.write(buf, 0, count);
			}
			
			// The body is decoded with the platform default charset.
			String valueStr = baos.toString();
			try {
				// Long.valueOf does not trim, so a body "42\n" fails to parse and the method
				// returns -1.
				rtn = Long.valueOf(valueStr);
			}catch ( NumberFormatException e ) {
				if ( debug ) {
					HttpLog.error("HttpSocket", "NumberFormatException thrown when try to get long value from: " + valueStr);
				}
				rtn = -1;
				return rtn;
			}
			
			if ( debug ) {
				HttpLog.info("HttpSocket", "writeAction, returned seq == " + rtn);
			}
			
		}else {
			if ( debug ) {
				HttpLog.error("HttpSocket", "invalid input for getReturnSeq");
			}
			rtn = -1;
		}
		
		return rtn;
		
	}
	
	/**
	 * Returns null when the parser cannot be created or parsing throws XmlException or
	 * IllegalStateException; an IOException from the stream reaches infoAction, which treats a
	 * null document as nothing to record.
	 */
	private XmlDocument parseInfo(InputStream in) throws IOException{
		
		XmlDocument doc = null;
		
        if (xmlParser == null) {
			try {
				xmlParser = new XmlParser();
			} catch (SAXException e) {
				if ( debug ) {
					HttpLog.error("HttpSocket", "failed to create xml parser");
				}
				return doc;
			}
		}
        
        try {
        	doc = xmlParser.parse(in);
        }catch (IllegalStateException e) {
        	if ( debug ) {
				HttpLog.error("HttpSocket", "IllegalStateException thrown when parsing info http response inputstream");
				return doc;
			}
        }catch (XmlException e) {
        	if ( debug ) {
				HttpLog.error("HttpSocket", "ParserException thrown when parsing info http response inputstream");
			}
        }
        
        return doc;
		
	}
	
	/**
	 * Depth-first search that checks an element before its children and visits children in list
	 * order, stopping at the first non-null text. For
	 * <info><a><writeBytes>10</writeBytes></a><writeBytes>20</writeBytes></info> and nodeName
	 * writeBytes the result is "10". A matching element's children are not searched.
	 */
	private String findNodeValue(XmlElement element, String nodeName) {
		
		String value = null;
		
		if ( element!=null && !TextUtils.isEmpty(nodeName) ) {
			if ( element.getTagName().equals(nodeName) ){
				value = element.getText();
			} else {
				if ( element.getChildCount() > 0 ) {
					List children = element.getChildren();
					Iterator iter = children.iterator();
					while ( iter.hasNext() ) {
						XmlElement child = (XmlElement)iter.next();
						value = findNodeValue(child, nodeName);
						if ( value != null ) {
							break;
						}
					}
				}
			}
		}
		
		return value;
		
	}
	
	/**
	 * find the value of specific node from the given node name. return <code>null</code>
	 * if given node doesn't exist in the doc.
	 * 
	 * @param document  xml document
	 * @param nodeName node name
	 * @return the node value, or <code>null</code> if not found
	 */
	private String findValue(XmlDocument document, String nodeName) {
		
		XmlElement root = null;
		String value = null;
		
		if ( document!=null && !TextUtils.isEmpty(nodeName) ) {
			root = document.getRoot();
			// The root itself is compared first, so a root tag equal to nodeName returns the
			// root's text.
			value = findNodeValue(root, nodeName);
		}
		
		return value;
		
	}
	
	/**
	 * Returns null when either argument is null or execute throws NullPointerException; an
	 * IOException propagates. Callers treat null as failure: writeAction returns -1, infoAction
	 * throws, and openConnection and closeConnection change nothing.
	 */
	final HttpResponse executeRequest(HttpUriRequest httpMethod, HttpClient httpClient) throws IOException {
		
		HttpResponse httpResponse = null;
		
		if ( httpMethod!=null && httpClient!=null ) {
			try {
				httpResponse = httpClient.execute(httpMethod);
			} catch (NullPointerException e) {
				if ( debug ) {
					HttpLog.error("HttpSocket", "[execMethod] NullPointerException");
				}
				httpResponse = null;
			}
		}else {
			if ( debug ) {
				HttpLog.error("HttpSocket", "httpMethod or httpClient is null");
			}
			httpResponse = null;
		}
		
		return httpResponse;
		
	}
	
	/**
	 * Reschedules only when a schedule is active, so data arriving after stopTimeoutControl, or
	 * before startTimeoutControl, starts no timeout; a negative millis is ignored.
	 */
	final void postponeTimeout(int millis) {
		if ( millis>=0 ) {
			synchronized (timeoutController) {
				if ( timeoutScheduled ) {
					if ( debug ) {
						HttpLog.error("HttpSocket", "postpone timeout controller, threadName == " + Thread.currentThread().getName() 
								+ ", thread.toString: " + Thread.currentThread().toString());
					}
					AlarmScheduler.getInstance().schedule(timeoutController, millis);
				}
			}
		}
	}
	
	/**
	 * The first call schedules the action and sets the flag; later calls do nothing until
	 * stopTimeoutControl clears it.
	 */
	final void startTimeoutControl(int millis) {
		if ( timeoutController != null && millis>=0 ) {
			synchronized (timeoutController) {
				if ( !timeoutScheduled ) {
					if ( debug ) {
						HttpLog.info("HttpSocket", "start timeout control");
					}
					AlarmScheduler.getInstance().schedule(timeoutController, millis);
					timeoutScheduled = true;
				}
			}
		}
	}
	
	/**
	 * Checks run in a fixed order: a WML content type rebuilds readClient and drops the response,
	 * a mode header containing "fake" is a heartbeat that is read and discarded, a missing rescode
	 * or rescode 200 goes to handleContent, and other rescodes are handled only while readSeq is
	 * not negative. A null response is ignored.
	 */
	final void handleResponse(HttpResponse httpResponse) throws IOException, InterruptedException {
		
		if ( httpResponse == null ) {
			return;
		}
		
		Header typeHead = httpResponse.getFirstHeader("Content-Type");
		if ( typeHead != null && typeHead.getValue().trim().contains("vnd.wap.wml") ) {
			if ( debug ) {
				HttpLog.error("HttpSocket", "vnd.wap.wml page received");
			}
			rebuildReadClient();
			return;
		}
		
		Header modeHead = httpResponse.getFirstHeader("mode");
		if ( modeHead != null && modeHead.getValue().trim().contains("fake") ) {
			if ( debug ) {
				HttpLog.error("HttpSocket", "heart beat response received");
			}
			// consume the heart-beat response
			if ( httpResponse == null ) {
				if ( debug ) {
					HttpLog.error("HttpSocket", "invalid input for consumeHeartBeatResponse");
				}
			}else {
				Header lenHead = httpResponse.getFirstHeader("Content-Length");
				if ( lenHead == null ) {
					if ( debug ) {
						HttpLog.error("HttpSocket", "invalid heartBeat response, no content length header");
					}
				}else {
					InputStream in = getResponseStream(httpResponse);
					if ( in == null ) {
						if ( debug ) {
							HttpLog.error("HttpSocket", "in consumeHeartBeatResponse, failed to get inputstream from response");
						}
					}else {
						// A Content-Length value that is not a number makes Integer.valueOf throw
						// NumberFormatException out of this method.
						int length = Integer.valueOf(lenHead.getValue());
						int count = 0;
						try {
							// Reading one byte at a time lets each byte postpone the timeout. With
							// Content-Length 3 the method returns right after the third byte; with
							// 0 it returns after the first byte read, or leaves the loop if the
							// stream is already at its end.
							while ( in.read() >= 0 ) {
								count++;
								if ( !timeoutPaused ) {
									postponeTimeout(timeoutMillis);
								}
								if ( count >= length ) {
									return;
								}
								if ( debug ) {
									HttpLog.verbose("HttpSocket", "received heart beat data from sohp");
								}
							}
						}catch ( IOException e ) {
							if ( debug ) {
								HttpLog.warn("HttpSocket", "IOException thrown when reading from heart-beat response");
							}
						}
					}
				}
			}
			return;
		}
		
		Header header = httpResponse.getFirstHeader("rescode");
		if ( header == null ) {
			if ( debug ) {
				HttpLog.info("HttpSocket", "rescode header is null");
			}
			handleContent(httpResponse);
			return;
		}
		
		// A rescode that is not a number makes Integer.valueOf throw NumberFormatException out of
		// this method.
		int errorCode = Integer.valueOf(header.getValue());
		if ( HttpURLConnection.HTTP_OK == errorCode ) {
			handleContent(httpResponse);
			return;
		}
		
		// readSeq is copied once, so the range checks below compare against a single value.
		long curSeq = readSeq;
		// After closeRead sets readSeq to -1, error codes on later responses are ignored here.
		if ( HttpURLConnection.HTTP_OK != errorCode && httpResponse != null && curSeq >= 0 ) {
			switch ( errorCode ) {
				case 553:
					// A 553 response still counts as activity, so it pushes the timeout back like
					// data does.
					if ( !timeoutPaused ) {
						postponeTimeout(timeoutMillis);
					}
					if ( debug ) {
						HttpLog.error("HttpSocket", "error: invalid seq.");
					}
					if ( httpResponse != null && curSeq >= 0 ) {
						InputStream in = null;
						try {
							in = httpResponse.getEntity().getContent();
						}catch ( IllegalStateException e ) {
							e.printStackTrace();
						}catch ( IOException e ) {
							e.printStackTrace();
						}
						if ( in == null ) {
							if ( debug ) {
								HttpLog.error("HttpSocket", "input-stream is null when get content from http-response");
							}
							break;
						}
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buf = new byte[128];
						int count = 0;
						try {
							while ( (count=in.read(buf, 0, 128))>0 ) {
								baos.write(buf, 0, count);
							}
						}catch ( IOException e ) {
							e.printStackTrace();
							break;
						}
						
						// the server answers with the valid range as "minSeq~maxSeq"
						String seqRange = baos.toString();
						if ( debug ) {
							HttpLog.info("HttpSocket", "server returned seq: " + seqRange);
						}
						// For a body "100~200", minStr is "100" and maxStr is "200" after
						// trimming.
						int tildePos = seqRange.indexOf("~");
						if ( -1 == tildePos ) {
							if ( debug ) {
								HttpLog.error("HttpSocket", "string got from http response doesn't contain character: ~");
							}
							break;
						}
						String minStr = seqRange.substring(0, tildePos).trim();
						tildePos++;
						String maxStr = seqRange.substring(tildePos, seqRange.length()).trim();
						if ( !TextUtils.isEmpty(minStr) && !TextUtils.isEmpty(maxStr) ) {
							// Values that are not numbers make Long.valueOf throw
							// NumberFormatException out of this method.
							long minSeq = Long.valueOf(minStr);
							long maxSeq = Long.valueOf(maxStr);
							if ( curSeq >= 0 && minSeq >= 0 && maxSeq >= 0 && minSeq <= maxSeq ) {
								if ( debug ) {
									HttpLog.info("HttpSocket", "curSeq == " + curSeq + ", minSeq == " + minSeq
											+ ", maxSeq == " + maxSeq);
								}
								// With range 100~200: readSeq 50 closes the read side; readSeq 250
								// sets skipBytes to 50 and readSeq to 200; readSeq 150 is only
								// logged.
								if ( curSeq < minSeq ) {
									closeRead();
									break;
								}
								if ( curSeq > maxSeq ) {
									skipBytes = curSeq - maxSeq;
									if ( debug ) {
										HttpLog.info("HttpSocket", "byte to skip is: " + skipBytes);
									}
									if ( maxSeq >= 0 ) {
										readSeq = maxSeq;
									}
									break;
								}
								if ( debug ) {
									HttpLog.warn("HttpSocket", "handleInvalidReadSeq: minSeq <= curSeq && curSeq <= maxSeq");
								}
							}
							break;
						}
						if ( debug ) {
							HttpLog.warn("HttpSocket", "http response contain invalid seq range for read.");
						}
					}
					break;
				case 554:
					if ( debug ) {
						HttpLog.error("HttpSocket", "error: connection id not exist.");
					}
					// close() tears down the write side and then calls closeRead.
					close();
					break;
				default:
					if ( debug ) {
						HttpLog.error("HttpSocket", "error code returned from read action, code: " + errorCode);
					}
					break;
			}
		}
		
	}
	
	/**
	 * Validates the target, refuses a second connect while connected, stores host and port, then
	 * opens the relay connection and starts the read thread. A failure to start the thread is only
	 * logged, so connect still returns normally; an open that leaves connected false throws
	 * IOException.
	 */
	private synchronized void connectSocket(String host, int port) throws IOException {
		
		int connectTimeout = 28*1000;
		int readTimeout = 28*1000;
		
		if ( TextUtils.isEmpty(host) || port<0 ) {
			throw new IllegalArgumentException("host address is empty or port is negativenegative");
		}
		
		if ( connected ) {
			throw new IOException("socket already connected");
		}
		
		this.host = host;
		this.port = port;
		
		// These params belong to readClient itself, so changes here apply to every later request
		// it sends.
		HttpParams params = readClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		HttpConnectionParams.setSoTimeout(params, readTimeout);
		
		openConnection();
		
		if ( debug ) {
			HttpLog.info("HttpSocket", "mIsConnected == " + connected);
		}
		
		
		if ( connected ) {
			
			HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
			HttpConnectionParams.setSoTimeout(params, readTimeout);
			
			try {
				startReadThread();
			}catch (IOException e) {
				if ( debug ) {
					HttpLog.error("HttpSocket", "IOException thrown from read action, message: " + e.getMessage());
				}
			}
			
		}else {
			throw new IOException("failed to connect to sohp server: " + host + ":" + port);
		}
		
	}
	
	/**
	 * A chunked body is copied with length -1, and any other body needs a Content-Length or it is
	 * discarded. Of the I/O failures, only SocketTimeoutException and InterruptedException leave
	 * this method; other IOExceptions are logged and dropped. The response stream is closed in the
	 * finally block on every path.
	 */
	final void handleContent(HttpResponse httpResponse) throws IOException, InterruptedException {
		
		if ( httpResponse != null ) {
			
			InputStream in = this.getResponseStream(httpResponse);
			if ( in != null ) {
				
				boolean isChunk = httpResponse.getEntity().isChunked();
				Header lenHead = httpResponse.getFirstHeader("Content-Length");
				
				if ( reader == null ) {
					if ( debug ) {
						HttpLog.error("HttpSocket", "in handleNormal, httpInputStream is null");
					}
				}else {
					try {
						if ( isChunk ) {
							if ( in != null ) {
								try {
									// An IOException rethrown here reaches the outer catch blocks,
									// so only a SocketTimeoutException goes on to the caller.
									HttpInputStream.fillFrom(reader, in, -1);
								}catch ( IOException e ) {
									e.printStackTrace();
									throw e;
								}
							}else {
								if ( debug ) {
									HttpLog.error("HttpSocket", "inputstream is null when getting data from chunk");
								}
							}
						}else {
							if ( lenHead == null ) {
								if ( debug ) {
									HttpLog.error("HttpSocket", "not-chunk http response doesn't contain Content-Length header. Discard!");
								}
							}else {
								String rStr = lenHead.getValue();
								int readLen = Integer.valueOf(rStr);
								HttpInputStream.fillFrom(reader, in, readLen);
							}
						}
					}catch ( SocketTimeoutException e ) {
						if ( debug ) {
							HttpLog.info("HttpSocket", "in handleContent, SocketTimeoutException thrown.");
						}
						throw e;
					}catch ( InterruptedException e ) {
						if ( debug ) {
							HttpLog.info("HttpSocket", "in handleContent, InterruptedException thrown.");
						}
						throw e;
					}catch ( IOException e ) {
						if ( debug ) {
							HttpLog.error("HttpSocket", "IOException thrown when reading bytes from InputStream. HttpResponse missing.");
						}
					}finally {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
				
				
			}
		}
		
	}
	
	/**
	 * Returns the entity's content stream, or null when the response is null or getContent throws.
	 */
	final InputStream getResponseStream(HttpResponse httpResponse) {
		
		InputStream in = null;
		
		if ( httpResponse == null ) {
			if ( debug ) {
				HttpLog.error("HttpSocket", "invalid input for getResponseInputStream");
			}
			in = null;
		}else {
			try {
				in = httpResponse.getEntity().getContent();
			}catch (IllegalStateException e) {
				if ( debug ) {
					HttpLog.error("HttpSocket", "in handleNormal, IllegalStateException thrown when getting inputstream from response. HttpResponse missing.");
				}
				in = null;
				return in;
			}catch (IOException e) {
				if ( debug ) {
					HttpLog.error("HttpSocket", "in handleNormal, IOException thrown when getting inputstream from response. HttpResponse missing.");
				}
				in = null;
			}
		}
		
		return in;
		
	}
	
	/**
	 * Cancels the scheduled action only when one is active and clears the flag so
	 * startTimeoutControl can schedule again.
	 */
	final void stopTimeoutControl( ) {
		if ( timeoutController != null ) {
			synchronized(timeoutController) {
				if ( timeoutScheduled ) {
					if ( debug ) {
						HttpLog.info("HttpSocket", "stop timeout control");
					}
					AlarmScheduler.getInstance().cancel(timeoutController);
					timeoutScheduled = false;
				}
			}
		}
	}
	
	/**
	 * A Thread object can be started only once; closeRead sets readThread to null, so a later
	 * start here creates a fresh HttpReadThread.
	 */
	private synchronized void startReadThread() throws IOException{
		
		if ( !connected ) {
			throw new IOException("not connect");
		}
		
		if ( readIdle ) {
			if ( readThread == null ) {
				readThread = new HttpReadThread(this, "socket read thread");
			}
			readIdle = false;
			readThread.start();
			if ( debug ) {
				HttpLog.info("HttpSocket", "[HttpSocket] read thread start");
			}
		}
		
	}
	
	/**
	 * Sends the close action on readClient; connectionId is cleared on HTTP 200 with rescode 200
	 * or no rescode at all, and kept on any other outcome, including a null response.
	 */
	private synchronized void closeConnection() throws IOException {
		
		if ( connectionId != null ) {
			
			StringBuilder urlStr = new StringBuilder(serverUrl);
			urlStr.append("/sohp").append("?").append("action=close").append("&").append("id=")
			.append(connectionId);
			String targetUrl = urlStr.toString();
			
			HttpGet httpGet = new HttpGet(targetUrl);
			
			HttpResponse httpResponse = this.executeRequest(httpGet, readClient);
			
			if ( httpResponse != null ) {
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				switch ( statusCode ) {
					case HttpStatus.SC_OK:
						Header header = httpResponse.getFirstHeader("rescode");
						if ( header != null ) {
							String errorCodeStr = header.getValue();
							int errorCode = Integer.valueOf(errorCodeStr);
							if ( HttpURLConnection.HTTP_OK == errorCode ) {
								if ( debug ) {
									HttpLog.info("HttpSocket", "close connection SUCESS : " + connectionId);
								}
								connectionId = null;
							}else {
								if ( debug ) {
									HttpLog.info("HttpSocket", "close connection FAILED, error code: " + errorCode);
								}
							}
						}else {
							if ( debug ) {
								HttpLog.info("HttpSocket", "close connection SUCESS :" + connectionId);
							}
							connectionId = null;
						}
						break;
					default:
						if ( debug ) {
							HttpLog.info("HttpSocket", "close connection FAILED, error code: " + statusCode);
						}
						break;
				}
			}
		}
		
	}
	
	/**
	 * Steps run in this order: mark idle, interrupt the thread, stop the timeout, close the
	 * buffer, send the close action, then shut readClient. closeConnection needs readClient, so it
	 * must run before shutdownReadClient; readSeq ends at -1.
	 */
	final synchronized void closeRead(){
		
		if ( debug ) {
			HttpLog.info("HttpSocket", "close Read");
		}
		
		if ( !readIdle ) {
			
			readIdle = true;
			
			if ( readThread != null ) {
				readThread.interrupt();
				readThread = null;
			}
			
			stopTimeoutControl();
			
			if ( reader != null ) {
				reader.close();
				reader = null;
			}
			
			try {
				closeConnection();
			}catch (IOException e) {
				
			}
			
			shutdownReadClient();
			
			readSeq = -1;
			
		}
		
	}
	
	/**
	 * Sends the open action with host:port on readClient; on HTTP 200 the whole body, read as
	 * ASCII, becomes connectionId and the sequence counters are reset. Any other status leaves
	 * connected false, which connectSocket turns into an IOException.
	 */
	private synchronized void openConnection() throws IOException {
		
		if ( TextUtils.isEmpty(host) || port<0 ) {
			throw new IllegalArgumentException("host address is empty or port is negativenegative");
		}
		
		StringBuilder urlStr = new StringBuilder(serverUrl);
		urlStr.append("/sohp").append("?").append("action=open").append("&").append("host=")
		.append(host).append(":").append(port);
		String targetUrl = urlStr.toString();
		
		
		HttpGet httpGet = new HttpGet(targetUrl);
		httpGet.addHeader("Connection", "Keep-Alive");
		
		HttpResponse httpResponse = executeRequest(httpGet, readClient);
		
		if ( httpResponse != null ) {
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			switch ( statusCode ) {
				case HttpStatus.SC_OK:
					InputStream in;
					boolean isChunk = httpResponse.getEntity().isChunked();
					if ( debug ) {
						HttpLog.info("HttpSocket", "in openAction, is chunked: " + isChunk);
					}
					int size = 128;
					byte[] buf = new byte[size];
					int count = 0;
					try {
						in = httpResponse.getEntity().getContent();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						while ( (count=in.read(buf, 0, size))>0 ) {
							baos.write(buf, 0, count);
						}
						// convert buf to connection id
						try {
							connectionId = baos.toString(HTTP.US_ASCII);
							Log.d(this.getClass().getName(), "mConnectionId: " + connectionId);
							//some http 5xx error in sohp-server response contains { "\d\d\d xxxx"} in the response body.
							int firstSpacePos = connectionId.indexOf(" ");
							if( -1 != firstSpacePos)
							{
									// Only the text before the first space is tested: "503 Service
									// Unavailable" throws IOException, while "abc123" has no space
									// and is taken as the id.
									if(connectionId.substring(0,firstSpacePos).trim().matches("5\\d\\d"))
									{
										if(debug)
										{
											HttpLog.error("HttpSocket", "error occurs when connect to server, error: " + 
													connectionId + ", server: " + host + ":" + port);
										} 
										throw new IOException("Failed connect to server: " + host + ":" + port);
									}
							}
							// The only place that sets connected to true.
							connected = true;
							writeSeq = 0;
							readSeq = 0;
							skipBytes = 0;
							if ( debug ) {
								HttpLog.info("HttpSocket", "connect SUCCESS, connection id == " + connectionId);
							}
						}catch ( UnsupportedEncodingException e ) {
							if ( debug ) {
								HttpLog.error("HttpSocket", "failed to encode as ascii");
							}
						}
						
					}catch ( IOException e ) {
						throw e;
					}
					break;
				default:
					if ( debug ) {
						HttpLog.info("HttpSocket", "failed to connect to sohp server. open response code is: " + statusCode);
					}
					break;
			}
		}
		
	}
	
	/**
	 * Shutting the connection manager closes the client's pooled connections; the field is then
	 * null, so a second call does nothing.
	 */
	private synchronized void shutdownReadClient() {
		
		if ( readClient != null ) {
			readClient.getConnectionManager().shutdown();
			readClient = null;
		}
		
	}
	
	/**
	 * The new client reads the current proxy settings from ServerInfo.
	 */
	final synchronized void rebuildReadClient() {
		
		shutdownReadClient();
		
		readClient = createHttpClient();
		
	}
	
	/**
	 * Called when a write response carries a WML page; the replacement client reads the current
	 * proxy settings.
	 */
	private synchronized void rebuildWriteClient() {
		
		if ( debug ) {
			HttpLog.warn("HttpSocket", "re-build up-httpLink");
		}
		
		shutdownWriteClient();
		
		writeClient = createHttpClient();
		
	}
	
	private synchronized void shutdownWriteClient() {
		
		if ( writeClient != null ) {
			writeClient.getConnectionManager().shutdown();
			writeClient = null;
		}
		
	}
	
	/**
	 * whether the read timeout has expired.
	 * 
	 * @return true once onTimeout has been called
	 */
	final boolean isTimedOut() {
		// Reads the flag under the same monitor that onTimeout uses to set it.
		synchronized (this.timeoutController) {
			return timedOut;
		}
	}
	
	final void onTimeout() {
		synchronized (this.timeoutController) {
			timedOut = true;
		}
	}
	
	/**
	 * Posts a copy of b[off, off+len) to the write action with the given seq and returns the
	 * sequence the relay reports, or -1. A null response gives -1; HTTP 200 with a WML page
	 * rebuilds writeClient and returns writeSeq; rescode 200 or no rescode parses the body; other
	 * rescodes and non-200 statuses go to handleWriteError.
	 */
	protected final long writeAction(byte[] b, int off, int len, long seq) throws IOException {
		
		long rtn;
		
		// Example: off 2, len 3 with b.length 4 gives 5 > 4 and is rejected.
		if ( b == null || off<0 || len<0 || off+len > b.length || seq<0 ) {
			throw new IllegalArgumentException("writeAction: input argument invalid.");
		}
		
		if ( !connected ) {
			throw new IOException("not connect");
		}
		
		StringBuilder urlStr = new StringBuilder(serverUrl);
		urlStr.append("/sohp").append("?").append("action=write").append("&").append("id=")
		.append(connectionId).append("&").append("seq=").append(seq);
		String targetUrl = urlStr.toString();
		
		HttpPost httpPost = new HttpPost(targetUrl);
		// The copy makes the entity hold exactly len bytes, whatever the array's length.
		byte[] toSend = new byte[len];
		System.arraycopy(b, off, toSend, 0, len);
		ByteArrayEntity bEntity = new ByteArrayEntity(toSend);
		
		HttpResponse httpResponse;
		httpPost.setEntity(bEntity);
		
		try {
			httpResponse = executeRequest(httpPost, writeClient);
		}catch ( IOException e ) {
			e.printStackTrace(System.out);
			throw e;
		}
		
		bEntity.consumeContent();
		
		if ( httpResponse == null ) {
			return -1;
		}
		
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		
		try {
			switch ( statusCode ) {
				case HttpStatus.SC_OK:
					if ( httpResponse != null ) {
						rtn = -1;
						
						Header header = httpResponse.getFirstHeader("content-type");
						if (header != null && header.getValue().trim().contains("vnd.wap.wml")) {
							if (debug) {
								HttpLog.error("HttpSocket", "vnd.wap.wal page received");
							}
							rebuildWriteClient();
							// Returns the current writeSeq field rather than a value from the
							// response.
							rtn = writeSeq;
						} else {
						
							header = httpResponse.getFirstHeader("rescode");
							if ( header != null ) {
								int errorCode = Integer.valueOf(header.getValue());
								if ( HttpURLConnection.HTTP_OK == errorCode ) {
									rtn = getWriteSeq(httpResponse);
								}else {
									rtn = handleWriteError(errorCode, httpResponse);
								}
							}else {
								rtn = getWriteSeq(httpResponse);
							}
						}
					} else {
						if ( debug ) {
							HttpLog.error("HttpSocket", "invalid input for handleWriteResponse");
						}
						rtn = -1;
					}
					break;
				default:
					
					rtn = handleWriteError(statusCode, httpResponse);
					
					break;
					
			}
		}finally {
			try {
				// Consuming the entity in finally releases the connection back to the client's
				// manager on every path, including the exceptions thrown by handleWriteError.
				httpResponse.getEntity().consumeContent();
			}catch ( IOException e ) {
				if ( debug ) {
					HttpLog.error("HttpSocket", "IOException thrown when consume write http response content");
				}
			}
		}
		
		return rtn;
		
	}
	
	/**
	 * Fetches byte counters through writeClient and stores writeBytes, readBytesFrom and
	 * readBytesTo as Long values. A non-200 body is consumed before the switch; 554, 557, 559 and
	 * 599 throw IOException and other codes are only logged. A node value that is not a number
	 * makes Long.valueOf throw NumberFormatException.
	 */
	protected final void infoAction() throws IOException {
		
		if ( !connected ) {
			throw new IOException("infoAction: not connected");
		}
		
		StringBuilder urlStr = new StringBuilder(serverUrl);
		urlStr.append("/sohp").append("?").append("action=info").append("&").append("id=")
		.append(connectionId);
		String targetUrl = urlStr.toString();
		
		HttpGet httpGet = new HttpGet(targetUrl);
		HttpResponse httpResponse = executeRequest(httpGet, writeClient);
		
		if ( httpResponse == null ) {
			throw new IOException("infoAction: no response");
		}
		
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		
		if ( statusCode != HttpStatus.SC_OK && httpResponse.getEntity() != null ) {
			httpResponse.getEntity().consumeContent();
		}
		
		switch (statusCode) {
			case HttpStatus.SC_OK:
				XmlDocument doc = parseInfo(httpResponse.getEntity().getContent());
				if ( doc != null ) {
					// The map is created once and kept, so a counter missing from a later response
					// keeps its earlier value.
					if ( infoValues == null ) infoValues = new HashMap(3);
					String value = findValue(doc, "writeBytes");
					if ( !TextUtils.isEmpty(value) ) {
						infoValues.put("writeBytes", Long.valueOf(value));
					}
					value = findValue(doc, "readBytesFrom");
					if ( !TextUtils.isEmpty(value) ) {
						infoValues.put("readBytesFrom", Long.valueOf(value));
					}
					value = findValue(doc, "readBytesTo");
					if ( !TextUtils.isEmpty(value) ) {
						infoValues.put("readBytesTo", Long.valueOf(value));
					}
				}
				break;
			case 554:
				throw new IOException("connection not exists.");
			case 557:
				throw new IOException("socket closed");
			case 559:
			case 599:
				throw new IOException("exception occurs with error code: " + statusCode);
			default:
				if (debug) {
					HttpLog.error("HttpSocket", "infoAction: error occurs with error code: " + statusCode);
				}
				break;
		}
		
	}
	
	@Override
	public final void connect(String host, int port) throws IOException {
		connectSocket(host, port);
	}
	
	@Override
	public final InputStream getInputStream() throws IOException {
		if ( !connected ) {
			throw new IOException("not connect");
		}else {
			// This is the buffer that handleContent fills from read responses.
			return reader;
		}	
	}

	@Override
	public final OutputStream getOutputStream() throws IOException {
		if ( !connected ) {
			throw new IOException("not connect");
		}else {
			return writeStream;
		}
	}

	/**
	 * The connected guard makes a repeated close a no-op. Clearing the flag first makes
	 * getInputStream, getOutputStream and writeAction reject calls while teardown runs. The write
	 * stream and write client are not recreated here.
	 */
	@Override
	public final synchronized void close() {
		
		if ( connected ) {
			
			connected = false;
			
			if ( writeStream != null ) {
				writeStream.close();
        		writeStream = null;
			}
			
			shutdownWriteClient();
			
			writeSeq = -1;
			
			closeRead();
			
		}
		
	}
	
}
