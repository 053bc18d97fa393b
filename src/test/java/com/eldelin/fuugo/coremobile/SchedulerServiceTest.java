/*
 * Tests the timers of SchedulerService: the app hands the service tasks as started-service
 * intents, deliver feeds each one to a single service instance, and after advances the clock so
 * due tasks run. Calls to the sign-in stub, counted from a baseline index, show when a user update
 * ran, and interrupt broadcasts show what the programme monitor decided.
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.core.SchedulerService;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.player.model.UrlBuilder;
import com.eldelin.fuugo.player.model.VideoItem;
import com.eldelin.fuugo.video.VideoFactory;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.Csm;

/** SchedulerService: the user update and the programme monitor on their timers, and their cancelling. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchedulerServiceTest {
	private MobileApplication app;
	/**
	 * Built on the first delivery and reused afterwards, so one instance keeps its scheduled
	 * timers across tasks.
	 */
	private ServiceController<SchedulerService> service;
	/**
	 * Grows with each delivery, so the start ids rise as Android's do.
	 */
	private int startId;

	/** Hands the service the next task the app gave it */
	private void deliver() {
		Intent task = shadowOf(app).getNextStartedService();
		assertEquals(SchedulerService.class.getName(), task.getComponent().getClassName());
		// Later tasks reach the same service through withIntent, so a cancel finds the timer an
		// earlier task set.
		service = service == null ? Robolectric.buildService(SchedulerService.class, task).create() : service.withIntent(task);
		service.startCommand(0, ++startId);
	}

	/** Lets the time pass, the service's thread run its due tasks and the app take their broadcasts */
	private void after(Duration time) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(time);
		// Idling the main looper does not run the service's own thread, so real time is given for
		// it before the broadcasts it sends are idled through.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long reauthentications(int from) {
		// Counts only "user_info" calls at or after the index from, so calls made before the
		// baseline are left out.
		return Csm.calls.subList(from, Csm.calls.size()).stream().filter("user_info"::equals).count();
	}

	@Test
	public void userUpdateComesOnTheAccountsIntervalUntilCancelled() throws Exception {
		BaseActivity page = AuthorizationTest.startSignedIn("anna");
		app = (MobileApplication) page.getApplication();
		Item item = page.findMediaItem(AuthorizationTest.find(page, "Premium premiere"));
		// The item is wrapped as a single-element Vector and turned into a video with the app's
		// provider as UrlBuilder; the first result is the video.
		VideoItem video = (VideoItem) VideoFactory.createVideos(new Vector<>(Collections.singletonList(item)), new HashSet<>(), (UrlBuilder) app.authConfig.provider).get(0);
		app.scheduleUserUpdate(video);
		deliver();
		// Lets the start of the task settle before the baseline is taken.
		after(Duration.ZERO);
		int before = Csm.calls.size();
		// No call after 59 minutes, then exactly one once the clock reaches 60: the interval is
		// one hour.
		after(Duration.ofMinutes(59));
		assertEquals(0, reauthentications(before));
		after(Duration.ofMinutes(1));
		AppRun.runUntil(() -> reauthentications(before) == 1);

		app.scheduleUserUpdate(video);
		deliver();
		// A cancel is itself a task for the service, so it is delivered like a schedule.
		app.cancelUpdateTask();
		deliver();
		int cancelled = Csm.calls.size();
		// Two hours, twice the interval, pass with no further call.
		after(Duration.ofHours(2));
		assertEquals(0, reauthentications(cancelled));
	}

	@Test
	public void programmeMonitorRechecksTheAge() throws Exception {
		BaseActivity page = AuthorizationTest.startSignedIn("ben");
		app = (MobileApplication) page.getApplication();
		Item item = page.findMediaItem(AuthorizationTest.find(page, "The long night"));
		app.scheduleProgramMonitor(item);
		deliver();
		// a minute later the age is checked again: it passes and the monitor goes on
		after(Duration.ofSeconds(60));
		// A check that passes makes the app start the service again, and deliver asserts that
		// intent is for SchedulerService.
		deliver();
		// three wrong PINs later the next check interrupts playback
		for (int i = 0; i < 3; i++) {
			app.sessionHandler.verifyPin(item, "9999", 0);
		}
		after(Duration.ofSeconds(60));
		// Takes the first broadcast with the interrupt action, or null when none was sent.
		Intent interrupt = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.eldelin.fuugo.core.event.interrupt.playback".equals(i.getAction())).findFirst().orElse(null);
		assertNotNull(interrupt);
		assertEquals(item.getId(), interrupt.getIntExtra("com.eldelin.fuugo.core.video.id", -1));
		// The status extra names the age-verification block as the reason.
		assertEquals(AuthorizationResult.AGE_VERIFICATION_BLOCKED, interrupt.getSerializableExtra("com.eldelin.fuugo.core.video.status"));
	}
}
