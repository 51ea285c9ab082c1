/*
 * Stand-in for the crash-report library com.nullwire.trace (not on Maven Central), compiled
 * with the app. It installs an uncaught-exception handler that keeps each trace in a file in the
 * app's files dir and then hands the exception on to the handler it replaced. It sends nothing:
 * the report URL is only kept.
 */
package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ExceptionHandler {
	static String reportUrl;
	static File traceDir;

	public static boolean register(Context context, String url) {
		reportUrl = url;
		traceDir = context.getFilesDir();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof TraceHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new TraceHandler(current));
		}
		return true;
	}

	static class TraceHandler implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler previous;

		TraceHandler(Thread.UncaughtExceptionHandler previous) {
			this.previous = previous;
		}

		public void uncaughtException(Thread thread, Throwable e) {
			File traceFile = new File(traceDir, System.currentTimeMillis() + ".stacktrace");
			try (PrintWriter writer = new PrintWriter(new FileWriter(traceFile))) {
				e.printStackTrace(writer);
			} catch (IOException ignored) {
			}
			if (previous != null) {
				previous.uncaughtException(thread, e);
			}
		}
	}
}
