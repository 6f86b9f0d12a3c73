/*
 * Checks the two screens the drawing screen opens: the tutorial pager and the about screen. The
 * tutorial is swiped page by page and closed from its last page, and the about screen is checked
 * for its two texts. Each screen is built from the very intent the drawing screen started.
 */
package br.evnoto.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveren.tutorial.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {

	/** The pager's page showing the given page number. */
	private static View page(ViewPager pager, String number) {
		// Pages are found by their label rather than by child order, since the pager holds several
		// pages as children at once.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (((TextView) page.findViewById(com.elveren.tutorial.R.id.tvPage)).getText().toString().equals(number)) {
				return page;
			}
		}
		throw new AssertionError("no page " + number);
	}

	private static int picture(View page) {
		ImageView picture = page.findViewById(com.elveren.tutorial.R.id.ivTutorial);
		// Reads one pixel of the page's picture; the drawable has to be a BitmapDrawable.
		return ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(48, 48);
	}

	@Test
	public void tutorialPagesSwipeAndClose() {
		start();
		answer(DialogInterface.BUTTON_POSITIVE);
		Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, next(activity)).setup().get();
		ViewPager pager = tutorial.findViewById(com.elveren.tutorial.R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		// The first page shows the first picture; the expected colour is the one that picture has
		// at (48, 48).
		assertEquals(Color.rgb(0xC6, 0x28, 0x28), picture(page(pager, "1/3")));

		for (int expected = 1; expected <= 2; expected++) {
			// Each pass drags from x 280 to 40 in steps of 20, which turns one page forward; two
			// passes reach the last page, index 2.
			touch(pager, MotionEvent.ACTION_DOWN, 280, 200);
			for (int x = 260; x >= 40; x -= 20) {
				touch(pager, MotionEvent.ACTION_MOVE, x, 200);
			}
			touch(pager, MotionEvent.ACTION_UP, 40, 200);
			idle();
			assertEquals(expected, pager.getCurrentItem());
		}
		assertEquals(Color.rgb(0x2E, 0x7D, 0x32), picture(page(pager, "2/3")));
		View last = page(pager, "3/3");
		assertEquals(Color.rgb(0xEF, 0x6C, 0x00), picture(last));

		last.findViewById(com.elveren.tutorial.R.id.ivClose).performClick();
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void aboutSaysWhatTheAppIs() {
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		Activity about = Robolectric.buildActivity(AboutActivity.class, next(activity)).setup().get();
		// The layout's root is the first child of the content frame, and its first two children
		// are the name and the about text.
		ViewGroup content = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.app_name), ((TextView) content.getChildAt(0)).getText().toString());
		assertEquals(about.getString(R.string.about_text), ((TextView) content.getChildAt(1)).getText().toString());
	}
}
