/*
 * Runs one-shot jobs after a delay on a background handler thread and announces each one with a
 * broadcast. Each start intent carries a task id. A user-update request posts a job after the
 * interval given in the intent, and a program-monitor request posts one after a fixed delay. A
 * cancel request clears all queued jobs and stops the service. At most one job of each kind is
 * held, and a new request unschedules the one it replaces. The start handler and the running jobs
 * share the two task fields and lastStartId under the service's own lock, and a job that finds
 * nothing left pending stops the service.
 */
package com.eldelin.fuugo.core;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.eldelin.fuugo.utils.TimeFormat;

import java.util.Calendar;

public class SchedulerService extends Service {

	private ProgramMonitorTask programMonitorTask;
	private UserUpdateTask userUpdateTask;

	/**
	 * Delay before a program-monitor task runs: 60 * 1000 ms, one minute.
	 */
	private static int monitorInterval = 60 * 1000;

	private Looper looper;
	private Handler handler;
	/**
	 * Start id of the newest onStartCommand call. stopSelf(int) stops the service only when given
	 * the newest id, so jobs pass this value when no work is left.
	 */
	private int lastStartId;

	/**
	 * Builds a filter that matches both broadcast actions the tasks send, so one receiver can
	 * register for either.
	 */
	public static IntentFilter createActionFilter() {
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.eldelin.fuugo.core.update.user.now");
		filter.addAction("com.eldelin.fuugo.core.verify.age.now");

		return filter;
	}

	public SchedulerService() {
	}

	@Override
	public void onCreate() {
		// Tasks run on this thread's looper instead of the main thread, at background priority.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		looper = thread.getLooper();
		handler = new Handler(looper);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		// A null intent, or one without the task id extra, schedules nothing but still updates
		// lastStartId.
		if (intent != null && intent.hasExtra("com.eldelin.fuugo.core.task.id")) {
			String taskId = intent.getStringExtra("com.eldelin.fuugo.core.task.id");
			if (taskId.equals("com.eldelin.fuugo.core.task.update.user")) {
				int videoId = intent.getIntExtra("com.eldelin.fuugo.core.video.id", -1);
				// A missing interval defaults to -1; Handler clamps a negative delay to zero, so
				// the task then runs as soon as possible.
				int interval = intent.getIntExtra("com.eldelin.fuugo.core.next.update.interval", -1);

				// For example, an interval of 3600000 gives the wall-clock time one hour from now;
				// this string is used only by toString.
				long nextUpdate = System.currentTimeMillis() + interval;
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(nextUpdate);
				String date = calendar.getTime().toString();

				// The old runnable is removed from the queue and its start id released, so only
				// the newest user-update request stays pending.
				if (userUpdateTask != null) cancelTask(userUpdateTask);

				userUpdateTask = new UserUpdateTask(startId, interval, date, videoId);
				handler.postDelayed(userUpdateTask, interval);
			} else if (taskId.equals("com.eldelin.fuugo.core.task.program.monitor")) {
				int videoId = intent.getIntExtra("com.eldelin.fuugo.core.video.id", -1);
				if (programMonitorTask != null) cancelTask(programMonitorTask);

				programMonitorTask = new ProgramMonitorTask(startId, videoId);
				handler.postDelayed(programMonitorTask, monitorInterval);
			} else if (taskId.equals("com.eldelin.fuugo.core.task.cancel")) {
				// A null token removes every queued runnable and message, so neither task can fire
				// after a cancel.
				handler.removeCallbacksAndMessages(null);

				if (userUpdateTask != null) {
					stopSelf(userUpdateTask.startId);
					userUpdateTask = null;
				}
				if (programMonitorTask != null) {
					stopSelf(programMonitorTask.startId);
					programMonitorTask = null;
				}
				// Stops with the cancel request's own id, which is the newest one, so the service
				// stops even when no task was pending.
				stopSelf(startId);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		looper.quit();
		super.onDestroy();
	}

	/**
	 * Removes a task that has not yet run and calls stopSelf with its start id; that call has no
	 * effect once a newer start has arrived.
	 */
	private void cancelTask(ScheduledTask task) {
		if (task != null) {
			handler.removeCallbacks(task);
			stopSelf(task.startId);
		}
	}

	/**
	 * Base runnable that keeps the start id that scheduled it and the video id to report; its own
	 * run does nothing.
	 */
	private class ScheduledTask implements Runnable {
		protected final int startId;
		protected final int videoId;

		private ScheduledTask(int startId, int videoId) {
			this.startId = startId;
			this.videoId = videoId;
		}

		@Override
		public void run() {
		}
	}

	private final class UserUpdateTask extends ScheduledTask {
		private final int interval;
		private final String nextUpdate;

		private UserUpdateTask(int startId, int interval, String nextUpdate, int videoId) {
			super(startId, videoId);

			this.interval = interval;
			this.nextUpdate = nextUpdate;
		}

		@Override
		public String toString() {
			if (nextUpdate != null) {
				return "UserUpdater@nextUpdate=" + nextUpdate + ", interval: " + TimeFormat.format(interval);
			}
			return "UserUpdater@nextUpdate=not scheduled";
		}

		@Override
		public void run() {
			// Only the most recently scheduled task broadcasts
			boolean latest;
			int idleStartId = -1;
			// The identity check drops the broadcast from a task that was replaced after it had
			// been dequeued; only the current holder clears the field.
			synchronized (SchedulerService.this) {
				latest = this == userUpdateTask;
				if (latest) userUpdateTask = null;
				// Uses lastStartId rather than this.startId, so the stop succeeds only when no
				// newer start request has arrived.
				if (userUpdateTask == null && programMonitorTask == null) idleStartId = lastStartId;
			}
			if (latest) {
				Intent intent = new Intent("com.eldelin.fuugo.core.update.user.now");
				intent.putExtra("com.eldelin.fuugo.core.video.id", videoId);

				// The broadcast and stopSelf happen outside the lock, so onStartCommand is not
				// held up by them.
				sendBroadcast(intent);
			}
			if (idleStartId != -1) stopSelf(idleStartId);
		}
	}

	private final class ProgramMonitorTask extends ScheduledTask {

		private ProgramMonitorTask(int startId, int videoId) {
			super(startId, videoId);
		}

		@Override
		public String toString() {
			return "ProgramMonitor@videoId=" + videoId;
		}

		@Override
		public void run() {
			// Only the most recently scheduled task broadcasts
			boolean latest;
			int idleStartId = -1;
			synchronized (SchedulerService.this) {
				// Same hand-off as the user-update task, but it sends the age-verification action.
				latest = this == programMonitorTask;
				if (latest) programMonitorTask = null;
				if (userUpdateTask == null && programMonitorTask == null) idleStartId = lastStartId;
			}
			if (latest) {
				Intent intent = new Intent("com.eldelin.fuugo.core.verify.age.now");
				intent.putExtra("com.eldelin.fuugo.core.video.id", videoId);

				sendBroadcast(intent);
			}
			if (idleStartId != -1) stopSelf(idleStartId);
		}
	}
}
