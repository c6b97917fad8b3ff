package com.netease;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts a stand-in from stubs/ as its own process ("java stubs/Name.java"), once per test run,
 * and stops it. Its pid is kept in a system property, which every Robolectric sandbox shares.
 */
public final class Stubs {
	private Stubs() {
	}

	public static boolean listening(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static synchronized void start(String name, int port) throws Exception {
		if (listening(port)) {
			return;
		}
		String java = System.getProperty("java.home") + "/bin/java";
		Process process = new ProcessBuilder(java, "-Djdk.net.hosts.file=stubs/hosts", "stubs/" + name + ".java")
				.redirectErrorStream(true).redirectOutput(new File("target/" + name + ".log")).start();
		System.setProperty("stub." + name, String.valueOf(process.pid()));
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 300 && process.isAlive() && !listening(port); i++) {
			Thread.sleep(100);
		}
	}

	public static synchronized void stop(String name, int port) throws Exception {
		String pid = System.getProperty("stub." + name);
		if (pid != null) {
			ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroy);
			System.clearProperty("stub." + name);
		}
		for (int i = 0; i < 100 && listening(port); i++) {
			Thread.sleep(100);
		}
	}
}
