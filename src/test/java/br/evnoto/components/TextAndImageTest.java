/*
 * Tests the text tool and image placement on the drawing screen. Before each test, a
 * ContentProvider registered under MediaStore.AUTHORITY plays the media store. It serves files
 * from a fresh temporary directory that picture() fills with red JPEGs carrying an EXIF
 * orientation. The returned uris end in the file name, which is all the provider reads.
 */
package br.evnoto.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class TextAndImageTest extends AppTest {

	private static File pictures;

	/**
	 * Plays the system's media store: each picture's DATA path is a file the test made, except a
	 * cloud picture's, which has none.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and order are ignored. The cursor holds one row with one DATA
			// column: the path of the file named by the uri's last segment, or null for names
			// starting with "cloud".
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			File file = new File(pictures, uri.getLastPathSegment());
			cursor.addRow(new Object[] { file.getName().startsWith("cloud") ? null : file.getPath() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the file of the same name read-only; a file that is not there throws
			// FileNotFoundException.
			return ParcelFileDescriptor.open(new File(pictures, uri.getLastPathSegment()),
					ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Insert, delete and update change nothing here, since the tests only read.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void mediaStore() throws Exception {
		// createTempFile followed by delete and mkdirs turns a unique temporary name into an empty
		// directory.
		pictures = File.createTempFile("pictures", "");
		pictures.delete();
		pictures.mkdirs();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** A red JPEG in the media store, with the given EXIF orientation. */
	private static Uri picture(String name, int width, int height, int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = new File(pictures, name);
		FileOutputStream out = new FileOutputStream(file);
		// Quality 100 keeps the red close after JPEG; the orientation tag is then written into the
		// same file.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		// The name becomes the last path segment, which the provider maps back to the file.
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name);
	}

	private int inked(Bitmap bitmap) {
		int count = 0;
		// Samples every second column and row, a quarter of the pixels, and counts any with alpha
		// above 0 as a rough measure of how much text is drawn.
		for (int x = 0; x < bitmap.getWidth(); x += 2) {
			for (int y = 0; y < bitmap.getHeight(); y += 2) {
				count += Color.alpha(bitmap.getPixel(x, y)) > 0 ? 1 : 0;
			}
		}
		return count;
	}

	private int black(Bitmap bitmap, int left, int top, int right, int bottom) {
		int count = 0;
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				// Only red under 100 counts, so white canvas and red pictures add nothing while
				// dark text does.
				count += Color.red(bitmap.getPixel(x, y)) < 100 ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void textIsTypedSizedDraggedAndStamped() {
		start();
		click(R.id.ivText);
		TextEntryView text = activity.findViewById(R.id.textEntryView1);
		EditText typing = activity.findViewById(R.id.etText);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlTextControls).getVisibility());
		// The text starts as the default text, and "HI" inks fewer pixels than that.
		assertEquals(activity.getString(R.string.default_meme_text), typing.getText().toString());
		Bitmap first = shown(text);
		int shownDefault = inked(first);
		typing.setText("HI");
		idle();
		int shownHi = inked(shown(text));
		assertTrue(shownHi < shownDefault);

		Spinner sizes = activity.findViewById(R.id.spinner1);
		assertEquals(5, sizes.getCount());
		int previous = 0;
		for (int i = 0; i < 5; i++) {
			// Each of the 5 sizes, from index 0 up, must ink more than the one before.
			sizes.setSelection(i);
			idle();
			int size = inked(shown(text));
			assertTrue(size > previous);
			previous = size;
		}

		// A touch at (160, 250) drags the text there, so stamped ink lands around that point and
		// none in the top 150 rows.
		touch(text, MotionEvent.ACTION_DOWN, 160, 250);
		touch(text, MotionEvent.ACTION_MOVE, 160, 250);
		touch(text, MotionEvent.ACTION_UP, 160, 250);
		click(R.id.ivTextConfirm);
		assertEquals(View.GONE, text.getVisibility());
		Bitmap canvas = marker.getImage();
		assertTrue(black(canvas, 60, 180, 260, 320) > 100);
		assertEquals(0, black(canvas, 0, 0, canvas.getWidth(), 150));
		click(R.id.ivUndo);
		assertEquals(0, black(marker.getImage(), 60, 180, 260, 320));

		click(R.id.ivText);
		// Placing the huge text reset the view: it opens again as it first did.
		assertTrue(first.sameAs(shown(text)));
		// Cancelling hides the text without stamping, so the canvas has no dark pixel at all.
		click(R.id.ivTextCancel);
		assertEquals(View.GONE, text.getVisibility());
		assertEquals(0, black(marker.getImage(), 0, 0, canvas.getWidth(), canvas.getHeight()));
	}

	@Test
	public void galleryImageIsRotatedMovedZoomedAndPlaced() throws Exception {
		start();
		click(R.id.ivGallery);
		Intent pick = next(activity);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery is asked for images through ACTION_PICK on external media.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(picture("photo.jpg", 60, 40, ExifInterface.ORIENTATION_ROTATE_90)));
		idle();
		TouchImageView image = activity.findViewById(R.id.touchImageView);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvActionDescription).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlHelpImage).getVisibility());
		click(R.id.btnHelpImageGotit);
		// A 60 x 40 picture tagged with a 90 degree turn is shown 40 wide and 60 high.
		assertEquals(40, image.getDrawable().getIntrinsicWidth());
		assertEquals(60, image.getDrawable().getIntrinsicHeight());

		// A new image starts untranslated, so dragging from (20, 20) to (120, 220) moves it by
		// (100, 200), within 1 pixel.
		stroke(image, 20, 20, 120, 220);
		float[] moved = new float[9];
		image.getImageMatrix().getValues(moved);
		assertEquals(100, moved[Matrix.MTRANS_X], 1);
		assertEquals(200, moved[Matrix.MTRANS_Y], 1);
		pinch(image);
		float[] zoomed = new float[9];
		image.getImageMatrix().getValues(zoomed);
		// Spreading the fingers from 100 to 300 apart must scale the image by more than 1.5.
		assertTrue(zoomed[Matrix.MSCALE_X] > 1.5f);

		click(R.id.ivPlaceImage);
		assertEquals(View.GONE, image.getVisibility());
		// Mapping the image's (1, 1) pixel through the view's matrix gives where it went on the
		// canvas, which must now be red. The top left corner, which the image left, stays white.
		float[] corner = { 1, 1 };
		image.getImageMatrix().mapPoints(corner);
		assertEquals(Color.RED, marker.getImage().getPixel(Math.round(corner[0]), Math.round(corner[1])), 0x030303);
		assertEquals(Color.WHITE, marker.getImage().getPixel(10, 10));

		// A picture with no DATA path still loads; its normal orientation keeps it 60 wide.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(picture("cloud.jpg", 60, 40, ExifInterface.ORIENTATION_NORMAL)));
		idle();
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(60, image.getDrawable().getIntrinsicWidth());
		click(R.id.ivCancelPlaceImage);
		assertEquals(View.GONE, image.getVisibility());
		assertEquals(Color.WHITE, marker.getImage().getPixel(2, 2));

		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://nowhere/missing.jpg")));
		idle();
		// A uri that no provider serves loads nothing, so the image view stays hidden and the
		// general controls are back.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlGeneralControls).getVisibility());
		assertEquals(View.GONE, image.getVisibility());
	}

	/** Two fingers spread from 100 to 300 pixels apart. */
	private static void pinch(View view) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[1].id = 1;
		// The first finger goes down at x 110, and at step 0 the second joins at 210 with
		// POINTER_DOWN for index 1. Each later step moves them 10 further apart each, ending at 10
		// and 310.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 110, 150, 0));
		for (int step = 0; step <= 10; step++) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = 110 - 10 * step;
			at[1].x = 210 + 10 * step;
			at[0].y = at[1].y = 150;
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			// Two pointers with ids 0 and 1, sent 20 ms apart.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	@Test
	public void imageHandedInAtStartShowsNoLargerThanCanvas() throws Exception {
		// The image is handed in through the IN_URI_IMAGE_PARAM extra of the starting intent.
		start(new Intent(Intent.ACTION_MAIN).putExtra(MainDrawActivity.IN_URI_IMAGE_PARAM,
				picture("big.jpg", 1000, 800, ExifInterface.ORIENTATION_ROTATE_90)));
		TouchImageView image = activity.findViewById(R.id.touchImageView);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llImageControls).getVisibility());
		int larger = Math.max(marker.getWidth(), marker.getHeight());
		// A 1000 x 800 picture turned by 90 degrees is taller than wide. Its height must come down
		// to the canvas's larger side or less, without the width reaching 0.
		assertTrue(image.getDrawable().getIntrinsicHeight() <= larger);
		assertTrue(image.getDrawable().getIntrinsicHeight() > image.getDrawable().getIntrinsicWidth());
		assertNotEquals(0, image.getDrawable().getIntrinsicWidth());
	}
}
