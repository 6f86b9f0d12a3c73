package br.evnoto.components;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads pictures for the drawing screen, sampled down to about the size they are shown at.
 */
public class ImageUtil {

	/**
	 * Decodes the image file at path, halved while it still covers width x height.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= Math.max(width, 1)
				&& options.outHeight / (sample * 2) >= Math.max(height, 1)) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Reads the image behind uri, halved until its larger side is no more than maxSize.
	 */
	public static Bitmap getThumbnail(Uri uri, Context context, int maxSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream input = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(input, null, options);
		input.close();
		int larger = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		while (larger / sample > maxSize) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		input = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
		input.close();
		return bitmap;
	}

	/**
	 * The file path in MediaStore's DATA column, or null where the uri has none.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		String path = null;
		int columnIndex = cursor.getColumnIndex(projection[0]);
		if (columnIndex >= 0 && cursor.moveToFirst()) {
			path = cursor.getString(columnIndex);
		}
		cursor.close();
		return path;
	}
}
