package org.alvenex.android;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception's stack trace to a file in StoragePaths.logDir, then hands the
 * exception on to the handler that was set before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private Thread.UncaughtExceptionHandler previous;

	public CrashHandler(Context context)
	{
		previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof CrashHandler)
			previous = ((CrashHandler) previous).previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e)
	{
		try
		{
			new File(StoragePaths.logDir).mkdirs();
			PrintWriter out = new PrintWriter(new FileWriter(StoragePaths.logDir
					+ "crash_" + System.currentTimeMillis() + ".txt"));
			e.printStackTrace(out);
			out.close();
		} catch (Exception ignored)
		{
		}
		if (previous != null)
			previous.uncaughtException(thread, e);
	}
}
