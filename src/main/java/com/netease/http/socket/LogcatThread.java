/*
 * Runs "logcat -v time" as a child process and copies each output line into HttpLog under the tag
 * "SysLog". It stops when the stopped flag is set or logcat's output ends, then closes the reader,
 * destroys the process and clears HttpLog.logcatThread.
 */
package com.netease.http.socket;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

final class LogcatThread extends Thread{
	private Process process;
	private HttpLog owner;
	private boolean stopped=false;
	
	LogcatThread(HttpLog owner){
		this.owner=owner;
	}

	@Override
	public final void run() {
		try {
			HttpLog.info("PaintLogThread:","start");
			ArrayList<String> commandLine = new ArrayList<String>();
			commandLine.add("logcat");
			commandLine.add("-v");
			commandLine.add("time");

			process=Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
			BufferedReader reader=new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line=null;
			while(!stopped){
				line=reader.readLine();
				// Lines read while HttpLog.instance is null are dropped, and reading goes on.
				if(line!=null && HttpLog.instance!=null){
					HttpLog.writeLog("SysLog", line);
				}else if(line==null){
					Log.i("PaintLogThread:", "readLine==null");
					break;
				}
			}
			reader.close();
			if(process!=null){
				process.destroy();
			}
			process=null;
			HttpLog.logcatThread=null;
			Log.i("PaintLogThread:","end PaintLogThread:");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("NeteaseLog",
					"logcatToFile Exception:" + e.toString());
		}
	}
}
