/*
 * Checks the colour round trip between the drawing screen and the picker screen. It covers the
 * colour and opacity percent handed to the picker; the wheel, band, presets and opacity bar there;
 * the results returned on OK, cancel, back and eyedropper; and how the drawing screen applies them
 * to strokes, its swatch and its preview. Picker results are fed back with receiveResult on the
 * intent the swatch click started, so they match that request.
 */
package br.evnoto.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.calleza.colorpicker.ColorPicker;
import com.calleza.colorpicker.demo.ColorPickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ColourTest extends AppTest {

	/** Opens the picker from the swatch; returns the intent it was started with. */
	private Intent openPicker() {
		click(R.id.rlColor);
		Intent intent = next(activity);
		assertEquals(ColorPickerActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Plays a picker that returns OK with the eyedropper off, a colour and an opacity in percent.
	 */
	private void pickerAnswers(int color, int alphaPercent) {
		Intent result = new Intent().putExtra(ColorPickerActivity.PARAM_PICK_COLOR, false)
				.putExtra(ColorPickerActivity.PARAM_COLOR, color)
				.putExtra(ColorPickerActivity.PARAM_COLOR_ALPHA, alphaPercent);
		shadowOf(activity).receiveResult(openPicker(), Activity.RESULT_OK, result);
		idle();
	}

	private ColorPickerActivity picker(Intent intent) {
		return Robolectric.buildActivity(ColorPickerActivity.class, intent).setup().get();
	}

	@Test
	public void pickerChoosesColourAndOpacityOrCanvasPick() {
		start();
		Intent intent = openPicker();
		// A fresh screen hands over opaque black, with full opacity given as 100.
		assertEquals(Color.BLACK, intent.getIntExtra(ColorPickerActivity.PARAM_COLOR, 0));
		assertEquals(100, intent.getIntExtra(ColorPickerActivity.PARAM_COLOR_ALPHA, 0));

		ColorPickerActivity screen = picker(intent);
		ColorPicker wheel = screen.findViewById(com.calleza.colorpicker.R.id.colorPicker);
		assertEquals(Color.BLACK, wheel.getColor());
		assertEquals(100, ((SeekBar) screen.findViewById(com.calleza.colorpicker.R.id.sbTransparency)).getProgress());
		screen.findViewById(com.calleza.colorpicker.R.id.rlColorRed).performClick();
		assertEquals(Color.RED, wheel.getColor());
		// Right of the centre is red, below it (120 degrees on) green; the centre is white.
		float radius = Math.min(wheel.getWidth(), wheel.getHeight() * 3 / 4f) / 2;
		float cx = wheel.getWidth() / 2f;
		double angle = Math.toRadians(120);
		// The wheel's centre y equals its radius, so this point is on the rim 120 degrees round.
		// Hue 120, saturation 1 and the preset's value 1 give pure green.
		touch(wheel, MotionEvent.ACTION_DOWN, cx + (float) Math.cos(angle) * radius, radius + (float) Math.sin(angle) * radius);
		assertEquals(Color.GREEN, wheel.getColor());
		float x = cx + (float) Math.cos(angle) * radius / 2;
		float y = radius + (float) Math.sin(angle) * radius / 2;
		touch(wheel, MotionEvent.ACTION_DOWN, x, y);
		// Halfway out gives saturation 0.5; channels are compared with a tolerance for rounding.
		assertNear(Color.HSVToColor(new float[] { 120, 0.5f, 1 }), wheel.getColor());
		// The wheel as drawn must show, at that point, the colour the touch chose.
		assertNear(wheel.getColor(), shown(wheel).getPixel(Math.round(x), Math.round(y)));
		touch(wheel, MotionEvent.ACTION_DOWN, cx, radius);
		assertEquals(Color.WHITE, wheel.getColor());
		// A move without a down is still read, and the left end of the band gives value 0, which
		// is black.
		touch(wheel, MotionEvent.ACTION_MOVE, 0, wheel.getHeight() - 1);
		assertEquals(Color.BLACK, wheel.getColor());
		touch(wheel, MotionEvent.ACTION_MOVE, wheel.getWidth() / 2f, wheel.getHeight() - 1);
		assertEquals(0.5f, hsvValue(wheel.getColor()), 0.01f);
		// Saturation is 0 after the centre touch, so the band runs from black to white. The sample
		// sits 3 pixels left of the marker line drawn at the middle.
		assertNear(wheel.getColor(), shown(wheel).getPixel(wheel.getWidth() / 2 - 3, wheel.getHeight() - 2));

		((SeekBar) screen.findViewById(com.calleza.colorpicker.R.id.sbTransparency)).setProgress(40);
		screen.findViewById(com.calleza.colorpicker.R.id.button).performClick();
		assertTrue(screen.isFinishing());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(wheel.getColor(), result.getIntExtra(ColorPickerActivity.PARAM_COLOR, 0));
		assertEquals(40, result.getIntExtra(ColorPickerActivity.PARAM_COLOR_ALPHA, 0));
		assertFalse(result.getBooleanExtra(ColorPickerActivity.PARAM_PICK_COLOR, true));

		screen = picker(intent);
		screen.findViewById(com.calleza.colorpicker.R.id.buttonCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		screen = picker(intent);
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		screen = picker(intent);
		// The eyedropper returns OK with the pick flag set instead of a colour.
		screen.findViewById(com.calleza.colorpicker.R.id.ivEyedropper).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(ColorPickerActivity.PARAM_PICK_COLOR, false));
	}

	/**
	 * Compares blue, green, red and alpha, each masked to 8 bits after shifting by 0, 8, 16 and
	 * 24, and allows a difference of 6.
	 */
	private static void assertNear(int expected, int actual) {
		for (int shift = 0; shift <= 24; shift += 8) {
			assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 6);
		}
	}

	private static float hsvValue(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return hsv[2];
	}

	@Test
	public void pickedColourAndOpacityDrawAndShow() {
		start();
		pickerAnswers(Color.RED, 50);
		stroke(marker, 40, 100, 280, 100);
		int drawn = marker.getImage().getPixel(160, 100);
		assertEquals(255, Color.red(drawn));
		// Red at 50% opacity over white keeps red at 255 and brings green to about 255 / 2 = 128.
		assertEquals(128, Color.green(drawn), 2);
		// The swatch and the preview show the colour without its opacity.
		assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(R.id.rlColor).getBackground()).getColor());
		StrokeSizeView preview = activity.findViewById(R.id.strokeSizeView);
		assertEquals(Color.RED, shown(preview).getPixel(preview.getWidth() / 2, preview.getHeight() / 2));

		Intent again = openPicker();
		assertEquals(Color.RED, again.getIntExtra(ColorPickerActivity.PARAM_COLOR, 0));
		assertEquals(50, again.getIntExtra(ColorPickerActivity.PARAM_COLOR_ALPHA, 0));
		// A cancelled picker leaves the brush as it was, so the next stroke matches the first.
		shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, new Intent());
		idle();
		stroke(marker, 40, 200, 280, 200);
		assertEquals(drawn, marker.getImage().getPixel(160, 200));
	}

	@Test
	public void eyedropperTakesColourFromCanvas() {
		start();
		// Blue brush, then the bucket fills the canvas blue, then the brush turns green.
		pickerAnswers(Color.BLUE, 100);
		click(R.id.ivBackground);
		pickerAnswers(Color.GREEN, 100);

		Intent request = openPicker();
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra(ColorPickerActivity.PARAM_PICK_COLOR, true));
		idle();
		// With the pick flag set, the screen shows a hint and the next touch takes the colour
		// under it. The stroke leaves no green, and the picker reopens with blue.
		assertEquals(activity.getString(R.string.pick_color_text), ShadowToast.getTextOfLatestToast());
		stroke(marker, 40, 100, 280, 100);
		assertEquals(Color.BLUE, marker.getImage().getPixel(160, 100));
		Intent reopened = next(activity);
		assertEquals(ColorPickerActivity.class.getName(), reopened.getComponent().getClassName());
		assertEquals(Color.BLUE, reopened.getIntExtra(ColorPickerActivity.PARAM_COLOR, 0));
	}
}
