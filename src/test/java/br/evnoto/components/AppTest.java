/*
 * Base for the Robolectric tests of the drawing screen. start builds MainDrawActivity through
 * setup and keeps it and its ScreenMarker in fields. The other helpers click, touch, answer
 * dialogs and read started intents on that activity, so start has to come first in each test.
 */
package br.evnoto.components;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Starts the drawing screen as the launcher does and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected MainDrawActivity activity;
	protected ScreenMarker marker;

	protected MainDrawActivity start(Intent intent) {
		activity = Robolectric.buildActivity(MainDrawActivity.class, intent).setup().get();
		marker = activity.findViewById(R.id.screenMarker1);
		idle();
		return activity;
	}

	protected MainDrawActivity start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	/** Lets animations and queued work run. */
	protected static void idle() {
		// Advances the main looper by one second, running the work queued within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	protected static void stroke(View view, float x1, float y1, float x2, float y2) {
		touch(view, MotionEvent.ACTION_DOWN, x1, y1);
		// A stroke from x 40 to 280 moves through 100, 160, 220 and 280 before lifting.
		for (int i = 1; i <= 4; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
		}
		touch(view, MotionEvent.ACTION_UP, x2, y2);
		idle();
	}

	/** Presses a button of the dialog on top. */
	protected static void answer(int which) {
		// which is one of DialogInterface's BUTTON constants.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		idle();
	}

	protected static Intent next(Activity from) {
		// Null when no started activity is waiting to be read.
		return shadowOf(from).getNextStartedActivity();
	}

	/** What the view shows, drawn into a bitmap. */
	protected static Bitmap shown(View view) {
		// The view has to be laid out first, because a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
