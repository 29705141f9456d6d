/*
 * Runs a background thread with its own message loop and lets other threads queue work onto it.
 * The constructor starts the thread at once. post and postDelayed wait on a latch until run has
 * created the handler, so a caller that arrives early blocks instead of finding the handler null.
 */
package org.alvenex.android.talk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

public class LooperThread extends Thread {
	private volatile Handler handler = null;
	private CountDownLatch ready = new CountDownLatch(1);

	public LooperThread(String threadName) {
		setName(threadName);
		start();
	}

	public void onMessage(Message msg) {
	}

	public void post(Runnable r) {
		postDelayed(r, 0);
	}

	public void postDelayed(Runnable r, long delay) {
		try {
			ready.await();
			if (delay <= 0)
				handler.post(r);
			else
				handler.postDelayed(r, delay);
		} catch (Exception ex) {
		}
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onMessage(msg);
			}
		};

		ready.countDown();
		Looper.loop();
	}
}
