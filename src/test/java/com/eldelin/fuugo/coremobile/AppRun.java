package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

/**
 * Test harness for the app's start as a phone runs it: the backend stand-in up, the launcher
 * SplashActivity created, the main looper run (its clock advanced) while background HTTP threads
 * work, and the activities the app starts built in turn.
 */
public final class AppRun {

	private static final long TIMEOUT_MS = 20000;

	/** The activity AppRun built last; when the next one opens it is paused and stopped (destroyed if finishing), as on a phone. */
	private static ActivityController<? extends Activity> front;

	private AppRun() {
	}

	/** Backend up, SplashActivity launched, run until the first page opened; returns that page. */
	public static Activity start() {
		try {
			Backend.start();
		} catch (IOException e) {
			throw new AssertionError("backend stand-in did not start", e);
		}
		launch();
		return next(Activity.class);
	}

	/** The launcher opened on a phone with Play services, as Android opens it, without running further. */
	static SplashActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		// the system's sticky report of the connection state, as a phone sends it
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, SplashActivity.class.getName());
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
		front = splash;
		return splash.get();
	}

	/** Runs the main looper, advancing its clock, and waits for background threads until done or ~20 s. */
	public static void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("the app did not get there within " + TIMEOUT_MS / 1000 + " s");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the app (main looper and background threads) for that many milliseconds of real time */
	public static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		runUntil(() -> System.currentTimeMillis() > end);
	}

	/** The next activity the app started (from any context), built, created and resumed. */
	public static <T extends Activity> T next(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] started = new Intent[1];
		runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		Intent intent = started[0];
		Class<? extends Activity> target;
		try {
			assertNotNull("started " + intent + ", not one of the app's activities", intent.getComponent());
			target = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError("no such activity: " + intent, e);
		}
		assertTrue("started " + target.getName() + ", expected a " + type.getName(), type.isAssignableFrom(target));
		ActivityController<? extends Activity> behind = front != null && front.get().getApplication() == app && !front.get().isDestroyed() ? front : null;
		if (behind != null) {
			behind.pause();
		}
		landscapeIfFixed(app, intent);
		front = Robolectric.buildActivity(target, intent).setup();
		if (behind != null) {
			behind.stop();
			if (behind.get().isFinishing()) {
				behind.destroy();
			}
		}
		return type.cast(measured(front.get()));
	}

	/** The screen turned to landscape as the phone turns it for an activity its manifest fixes to landscape */
	private static void landscapeIfFixed(Application app, Intent intent) {
		try {
			if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
					&& app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				RuntimeEnvironment.setQualifiers("+land");
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The activity after a second measuring of its window, as a phone measures a new window again once the
	 * window manager has told it its insets (Robolectric measures once): sections that fill their adapters
	 * while measured (the pager) create their views then.
	 */
	private static Activity measured(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		forceLayout(decor);
		decor.requestLayout();
		runUntil(() -> !decor.isLayoutRequested());
		return activity;
	}

	private static void forceLayout(View view) {
		view.forceLayout();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			forceLayout(((ViewGroup) view).getChildAt(i));
		}
	}

	/** Saves a PNG of the activity's decor view, with the dialogs it shows on top, as <screens.dir>/<name>.png. */
	public static void screenshot(Activity activity, String name) {
		shadowOf(Looper.getMainLooper()).idle();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// a drawing starts the fade-ins (of layouts too): they are ended, as on a phone a moment later, and the screen drawn again
		for (int round = 0; drawScreen(activity, canvas, width, height) && round < 5; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			bitmap.eraseColor(0);
		}
		File file = new File(System.getProperty("screens.dir", "target/screens"), name + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new AssertionError("cannot write " + file, e);
		}
	}

	/** Draws the activity's window and the dialogs it shows; true if animations were running, which are ended. */
	private static boolean drawScreen(Activity activity, Canvas canvas, int width, int height) {
		draw(activity.getWindow(), canvas, width, height);
		boolean animated = endAnimations(activity.getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && owner(dialog) == activity) {
				canvas.drawColor(0x99000000);
				draw(dialog.getWindow(), canvas, width, height);
				animated |= endAnimations(dialog.getWindow().getDecorView());
			}
		}
		return animated;
	}

	private static boolean endAnimations(View view) {
		boolean animated = view.getAnimation() != null;
		view.clearAnimation();
		Drawable image = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
		if (image != null && image.getClass().getSimpleName().equals("PicassoDrawable")) {
			// Picasso's fade from the placeholder, at its end: the image alone
			((ImageView) view).setImageDrawable(new BitmapDrawable(view.getResources(), ((BitmapDrawable) image).getBitmap()));
			animated = true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			animated |= endAnimations(((ViewGroup) view).getChildAt(i));
		}
		return animated;
	}

	private static Activity owner(Dialog dialog) {
		Context context = dialog.getContext();
		while (dialog.getOwnerActivity() == null && context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return dialog.getOwnerActivity() != null ? dialog.getOwnerActivity() : context instanceof Activity ? (Activity) context : null;
	}

	/** Lays the window's decor out as its layout params ask (centred when smaller than the screen) and draws it. */
	private static void draw(Window window, Canvas canvas, int width, int height) {
		View decor = window.getDecorView();
		WindowManager.LayoutParams params = window.getAttributes();
		decor.measure(spec(params.width, width), spec(params.height, height));
		decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
		int save = canvas.save();
		canvas.translate((width - decor.getWidth()) / 2f, (height - decor.getHeight()) / 2f);
		decor.draw(canvas);
		canvas.restoreToCount(save);
	}

	/** A window is as large as it asks, within the screen. */
	private static int spec(int param, int size) {
		return param == ViewGroup.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(param > 0 ? Math.min(param, size) : size, View.MeasureSpec.EXACTLY);
	}
}
