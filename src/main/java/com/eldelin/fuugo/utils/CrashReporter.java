/*
 * Records an uncaught exception in a text file, then passes it on to the handler it replaced. One
 * shared instance comes from getInstance(). Callers set reportDir, enabled, activity and
 * defaultHandler on it. It acts only once it is installed as a thread's uncaught-exception
 * handler.
 */
package com.eldelin.fuugo.utils;

import android.app.Activity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes a report of an uncaught exception into reportDir, then hands it to the handler it
 * replaced.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {

	private static final CrashReporter instance = new CrashReporter();

	public Activity activity;
	public boolean enabled = false;
	public Thread.UncaughtExceptionHandler defaultHandler;
	public String reportDir;

	public static CrashReporter getInstance() {
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// A report file needs both enabled and a non-null reportDir. Without them the exception
		// still goes on to defaultHandler below.
		if (enabled && reportDir != null) {
			// Each report is named after the crash time in epoch milliseconds, as
			// crash-<millis>.txt, inside reportDir.
			File file = new File(reportDir, "crash-" + System.currentTimeMillis() + ".txt");
			// A failed write is swallowed, so the hand-off to defaultHandler below still runs.
			try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
				out.println("activity: " + activity);
				throwable.printStackTrace(out);
			} catch (IOException ignored) {
			}
		}
		// Handing on to the replaced handler keeps the platform's usual crash handling. With none
		// set, the exception ends here.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, throwable);
		}
	}
}
