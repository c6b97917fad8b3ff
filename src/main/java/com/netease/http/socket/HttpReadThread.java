/*
 * Long-polls the server for downstream data on behalf of its HttpSocket until owner.readIdle is
 * set. Each pass sends a keep-alive GET carrying the owner's connection id and readSeq, the count
 * of bytes HttpInputStream has stored so far. Only a 200 response is passed to
 * owner.handleResponse. Timeout-type failures are retried, other IOExceptions count toward
 * rebuilding the read client, and each IOException is followed by a 5-second pause.
 */
package com.netease.http.socket;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

final class HttpReadThread extends Thread {
	private HttpSocket owner;
	HttpReadThread(HttpSocket owner, String name){
		super(name);
		this.owner = owner;
	}
	
	@Override
	public final void run(){
    	// One request object serves every poll; only its URI changes.
    	final HttpGet readRequest = new HttpGet();
    	readRequest.addHeader("Connection", "Keep-Alive");
    	// Counts IOExceptions that are not timeouts since the last client rebuild.
    	int readFailCount = 0;
    	int respCode;
    	while(!owner.readIdle){
    		// Rebuilt each pass because readSeq grows as response bytes are stored.
    		readRequest.setURI(URI.create(owner.serverUrl + "/sohp?action=read&id=" + owner.connectionId + "&seq=" + owner.readSeq));
    		HttpResponse resp = null;
    		try {
    			resp = owner.executeRequest(readRequest, owner.readClient);
    			if(resp != null){
    	            final StatusLine respStatus = resp.getStatusLine();
    	            respCode = respStatus.getStatusCode();
    	            switch(respCode){
    	            case HttpStatus.SC_OK:
    	            	owner.handleResponse(resp);
    	            	break;
    	            	
    	            default:
    	            	if(owner.debug){
    						HttpLog.error("HttpSocket", "in ReadThread, response code is: " + respCode);
    					}
    	            	break;
    	            }
    	        }
    		}catch(InterruptedException e){
    			if(owner.debug){
					HttpLog.warn("HttpSocket", "Interrupted when waitting for interruptible IO.");
				}
    		}catch(ClientProtocolException e){
    			if(owner.debug){
    				HttpLog.error("HttpSocket", "ClientProtocolException thrown!");
    			}
    		}catch (final IOException e) {
				// No response, a connect timeout and a socket timeout are treated as empty polls:
				// they are logged and add no failure.
				if(e instanceof NoHttpResponseException || e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
					if(owner.debug){
						HttpLog.error("HttpSocket", "time-out exception is thrown when read");
					}
				} else {
					if(owner.debug){
						HttpLog.error("HttpSocket", "IOException thrown when read");
					}
					++readFailCount;
					// After the third other IOException the read client is rebuilt and the count
					// resets: failures 1, 2, 3 trigger a rebuild and the count returns to 0.
					if(readFailCount >= 3){
						owner.rebuildReadClient();
						if(owner.debug){
							HttpLog.info("HttpSocket", "re-build http down connection");
						}
						readFailCount = 0;
					}
					
				}
				try {
					// Runs after every IOException, timeouts included, before the next poll.
					Thread.sleep(5000);
				} catch (final InterruptedException ex) {
					if(owner.debug){
						HttpLog.warn("HttpSocket", "thread sleeping is interrupted");
					}
				}
			}catch(final Exception e){
				if(owner.debug){
					HttpLog.error("HttpSocket", "read thread: Exception thrown! " + e.toString());
				}
				e.printStackTrace(System.out);
			} finally {
				// Consuming the entity on every path lets the client reuse the connection for the
				// next poll.
				if(resp != null && resp.getEntity() != null){
					try {
						resp.getEntity().consumeContent();
					} catch (IOException ex) {
						if(owner.debug){
							HttpLog.error("HttpSocket", "IOException thrown when consume http response content");
						}
					}
				}
			}
    	}
    	if(owner.debug)
			HttpLog.info("HttpSocket", "socket ReadThread exits!");
	}		
};
