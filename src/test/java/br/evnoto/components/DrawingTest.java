/*
 * Drives the drawing screen end to end, each test from a fresh start(). It covers the tutorial
 * offer and help overlays, brush width, eraser and pencil, bucket fill with undo and redo, and the
 * options menu. It also covers the send and cancel confirmations with their results, and a
 * ScreenMarker saved to a file on its own.
 */
package br.evnoto.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.elveren.tutorial.TutorialActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class DrawingTest extends AppTest {

	/**
	 * Tool buttons have a GradientDrawable background, and a white fill marks a tool that is not
	 * selected.
	 */
	private int fill(int id) {
		return ((GradientDrawable) activity.findViewById(id).getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void startShowsWhiteCanvasMenuAdAndTutorialOffer() {
		start();
		assertEquals(Color.WHITE, marker.getImage().getPixel(160, 180));
		assertNotNull(activity.findViewById(R.id.llMenu));
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Declining closes the offer and starts nothing.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(next(activity));

		start();
		// Accepting on a second start opens the tutorial and shows a toast.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(TutorialActivity.class.getName(), next(activity).getComponent().getClassName());
		assertEquals(activity.getString(R.string.text_tutorial_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpOverlaysStayDismissedAfterRestart() {
		start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlHelpDraw).getVisibility());
		click(R.id.btnHelpDrawGotit);
		assertEquals(View.GONE, activity.findViewById(R.id.rlHelpDraw).getVisibility());
		click(R.id.ivText);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlHelpText).getVisibility());
		click(R.id.btnHelpTextGotit);
		assertEquals(View.GONE, activity.findViewById(R.id.rlHelpText).getVisibility());

		// The reset clears the recorded dialogs, so a null latest dialog means the second start
		// offered none; the overlays dismissed before stay hidden.
		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.GONE, activity.findViewById(R.id.rlHelpDraw).getVisibility());
		click(R.id.ivText);
		assertEquals(View.GONE, activity.findViewById(R.id.rlHelpText).getVisibility());
	}

	@Test
	public void strokeDrawsInBrushColourAndWidth() {
		start();
		stroke(marker, 40, 100, 280, 100);
		assertEquals(Color.BLACK, marker.getImage().getPixel(160, 100));
		// The starting width of 20 reaches 10 pixels either side of the line, so 20 pixels below
		// it is still white.
		assertEquals(Color.WHITE, marker.getImage().getPixel(160, 100 + StrokeSizeView.INITIAL_STROKE_SIZE));

		((SeekBar) activity.findViewById(R.id.seekBarStroke)).setProgress(44);
		stroke(marker, 40, 200, 280, 200);
		// Progress 44 makes the line reach 20 pixels from its centre, and the preview circle does
		// too. At progress 10 that point of the preview is clear, giving 0.
		assertEquals(Color.BLACK, marker.getImage().getPixel(160, 220));
		StrokeSizeView preview = activity.findViewById(R.id.strokeSizeView);
		Bitmap circle = shown(preview);
		int cx = circle.getWidth() / 2;
		int cy = circle.getHeight() / 2;
		assertEquals(Color.BLACK, circle.getPixel(cx, cy + 20));
		((SeekBar) activity.findViewById(R.id.seekBarStroke)).setProgress(10);
		assertEquals(0, shown(preview).getPixel(cx, cy + 20));
	}

	@Test
	public void eraserPaintsWhiteAndPencilPaintsAgain() {
		start();
		stroke(marker, 40, 100, 280, 100);
		click(R.id.ivEraser);
		assertEquals(fill(R.id.ivPencil), Color.WHITE);
		assertTrue(fill(R.id.ivEraser) != Color.WHITE);
		// A vertical eraser stroke crosses the black line around x 160, while the line stays black
		// at x 60.
		stroke(marker, 160, 60, 160, 140);
		assertEquals(Color.WHITE, marker.getImage().getPixel(160, 100));
		assertEquals(Color.BLACK, marker.getImage().getPixel(60, 100));

		click(R.id.ivPencil);
		assertEquals(fill(R.id.ivEraser), Color.WHITE);
		stroke(marker, 160, 60, 160, 140);
		assertEquals(Color.BLACK, marker.getImage().getPixel(160, 100));
	}

	@Test
	public void bucketFillsCanvasAndUndoRedoStepThroughSnapshots() {
		start();
		click(R.id.ivBackground);
		Bitmap filled = marker.getImage();
		// The bucket fills the whole canvas, corner to corner, with the brush colour, which is
		// black at first.
		assertEquals(Color.BLACK, filled.getPixel(0, 0));
		assertEquals(Color.BLACK, filled.getPixel(filled.getWidth() - 1, filled.getHeight() - 1));

		click(R.id.ivUndo);
		assertEquals(Color.WHITE, marker.getImage().getPixel(0, 0));
		click(R.id.ivRedo);
		assertEquals(Color.BLACK, marker.getImage().getPixel(0, 0));
		// Redo past the newest snapshot changes nothing.
		click(R.id.ivRedo);
		assertEquals(Color.BLACK, marker.getImage().getPixel(0, 0));

		// Six more steps: the blank canvas and the fill fall out of the kept snapshots.
		click(R.id.ivEraser);
		for (int i = 0; i < ScreenMarker.MAX_ACTIONS_COUNT; i++) {
			stroke(marker, 20 + 40 * i, 300, 20 + 40 * i, 340);
		}
		// Ten undos are more than the kept snapshots, so undo stops at the oldest one: the fill
		// with the first eraser stroke, white at x 20 and still black at x 60.
		for (int i = 0; i < 10; i++) {
			click(R.id.ivUndo);
		}
		assertEquals(Color.WHITE, marker.getImage().getPixel(20, 320));
		assertEquals(Color.BLACK, marker.getImage().getPixel(60, 320));

		// A step taken after undoing drops the undone snapshots: undo goes back to before it.
		stroke(marker, 260, 300, 260, 340);
		click(R.id.ivUndo);
		// After the new stroke, undo returns to that oldest state, not to the states undone before
		// it.
		assertEquals(Color.BLACK, marker.getImage().getPixel(60, 320));
	}

	@Test
	public void optionsMenuTogglesToolsAndOpensAboutAndHelp() {
		start();
		View menu = activity.findViewById(R.id.llMenu);
		assertEquals(View.GONE, menu.getVisibility());
		// The same menu item both shows and hides the tool menu.
		shadowOf(activity).clickMenuItem(R.id.action_menu);
		idle();
		assertEquals(View.VISIBLE, menu.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.action_menu);
		idle();
		assertEquals(View.GONE, menu.getVisibility());

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertEquals(AboutActivity.class.getName(), next(activity).getComponent().getClassName());
		// Help opens the tutorial with the same toast as accepting the start offer.
		shadowOf(activity).clickMenuItem(R.id.menu_help);
		assertEquals(TutorialActivity.class.getName(), next(activity).getComponent().getClassName());
		assertEquals(activity.getString(R.string.text_tutorial_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendAsksThenReturnsDrawingAsJpeg() {
		start();
		stroke(marker, 40, 100, 280, 100);
		click(R.id.ivConfirm);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		click(R.id.ivConfirm);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The drawing comes back as JPEG bytes under IMG_RETURN_PARAM, at the marker's size.
		byte[] jpeg = shadowOf(activity).getResultIntent().getByteArrayExtra(MainDrawActivity.IMG_RETURN_PARAM);
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(marker.getWidth(), sent.getWidth());
		assertEquals(marker.getHeight(), sent.getHeight());
		// Loose bounds allow for JPEG artefacts: the stroke stays dark, and the blank canvas at y
		// 200 stays light.
		assertTrue(Color.red(sent.getPixel(160, 100)) < 60);
		assertTrue(Color.red(sent.getPixel(160, 200)) > 200);
	}

	@Test
	public void cancelButtonAndBackAskBeforeLeaving() {
		start();
		click(R.id.ivCancel);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		// Back asks the same question as the cancel button, and confirming ends with
		// RESULT_CANCELED.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void saveToFileWritesDrawingAsPng() throws Exception {
		// A marker used on its own, with the brush width it starts with.
		ScreenMarker plain = new ScreenMarker(RuntimeEnvironment.getApplication());
		// Laying the marker out by hand gives it a 320 x 240 size without any activity.
		plain.layout(0, 0, 320, 240);
		stroke(plain, 40, 100, 280, 100);
		File file = File.createTempFile("drawing", ".png");
		// The path is set before saveToFile, which writes the drawing there so it can be decoded
		// back.
		plain.setPathToFile(file.getPath());
		plain.saveToFile();
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		assertEquals(Color.BLACK, saved.getPixel(160, 110));
		assertEquals(Color.WHITE, saved.getPixel(160, 200));
	}
}
