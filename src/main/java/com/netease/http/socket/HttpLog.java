package com.netease.http.socket;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The project's log. Messages go to Android's log; while a log is open (instance set), lines
 * written with writeLog also go to its file, and LogcatThread copies the system log into it.
 */
public final class HttpLog {
	static HttpLog instance;
	static LogcatThread logcatThread;
	private final PrintWriter file;

	/**
	 * Opens the log file for appending and starts copying the system log into it.
	 */
	public HttpLog(File path) throws IOException {
		file = new PrintWriter(new FileWriter(path, true), true);
		instance = this;
		logcatThread = new LogcatThread(this);
		logcatThread.start();
	}

	public static void log(String tag, String message) {
		Log.i(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void verbose(String tag, String message) {
		Log.v(tag, message);
	}

	static void writeLog(String tag, String line) {
		HttpLog log = instance;
		if (log != null) {
			synchronized (log) {
				log.file.println(tag + ": " + line);
			}
		}
	}
}
