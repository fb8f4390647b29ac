/*
 * Holds at most one NanoHTTPD server, made from its class through a no-argument constructor; run
 * and stopInstance share that static field under the class lock.
 */
package com.garralix.webserver;

import fi.iki.elonen.NanoHTTPD;

/**
 * Keeps one web server running in the background, started from a click and stopped with the
 * screen that started it.
 */
public class ServerRunner {

	private static NanoHTTPD instance;

	public static synchronized void run(Class<? extends NanoHTTPD> serverClass) {
		// A running server already holds the port, so it keeps serving.
		if (instance != null)
			return;
		try {
			instance = serverClass.getDeclaredConstructor().newInstance();
			// NanoHTTPD's start binds the port and serves from its own thread.
			instance.start();
		} catch (Exception e) {
			instance = null;
			e.printStackTrace();
		}
	}

	/**
	 * Clearing the field lets a later run start a fresh server.
	 */
	public static synchronized void stopInstance() {
		if (instance != null) {
			instance.stop();
			instance = null;
		}
	}
}
