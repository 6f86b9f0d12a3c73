/*
 * Lets the user choose an opaque colour by touch, keeping it both as hue, saturation and value in
 * hsv and as a packed colour in color. onSizeChanged lays out the band in the bottom eighth and
 * the wheel above it, and builds the wheel's shaders, so it has to run before onDraw. onDraw
 * paints everything from hsv, and onTouchEvent writes hsv, recomputes color and asks for a redraw.
 */
package com.calleza.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel: the angle around the centre chooses the hue and the distance from it the
 * saturation; the band below the wheel chooses the brightness, from black on the left to the full
 * colour on the right, so that black and white can both be reached.
 */
public class ColorPicker extends View {

	/**
	 * Red sits at both ends so the sweep closes at 360 degrees. With no positions given, the seven
	 * colours are spaced 60 degrees apart, which matches HSV hue.
	 */
	private static final int[] HUES = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
			Color.BLUE, Color.MAGENTA, Color.RED };

	private float[] hsv = new float[3];
	private int color;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF band = new RectF();
	private Shader hues;
	private Shader whiteCentre;
	private float centerX;
	private float centerY;
	private float radius;

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(3);
		markerPaint.setColor(Color.GRAY);
		setColor(Color.WHITE);
	}

	public void setColor(int color) {
		this.color = color;
		Color.colorToHSV(color, hsv);
	}

	public int getColor() {
		return color;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float bandHeight = h / 8f;
		band.set(0, h - bandHeight, w, h);
		// For w 320 and h 400: the band is 50 high from y 350, the radius is min(320, 300) / 2 =
		// 150 and the centre is (160, 150). The wheel touches the top and leaves a gap one band
		// high above the band.
		radius = Math.min(w, h - 2 * bandHeight) / 2f;
		centerX = w / 2f;
		centerY = radius;
		hues = new SweepGradient(centerX, centerY, HUES, null);
		// Opaque white at the centre fading to clear white at the rim makes saturation grow
		// linearly with distance, the mapping the touch code inverts.
		whiteCentre = new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF,
				Shader.TileMode.CLAMP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Hues around the wheel, white towards the centre, darkened to the chosen brightness.
		paint.setShader(hues);
		canvas.drawCircle(centerX, centerY, radius, paint);
		paint.setShader(whiteCentre);
		canvas.drawCircle(centerX, centerY, radius, paint);
		// Value 1 gives a clear shade and value 0.5 gives alpha 128, darkening the wheel as
		// brightness falls.
		shadePaint.setColor(Color.argb(Math.round(255 * (1 - hsv[2])), 0, 0, 0));
		canvas.drawCircle(centerX, centerY, radius, shadePaint);

		float[] full = { hsv[0], hsv[1], 1 };
		paint.setShader(new LinearGradient(band.left, 0, band.right, 0, Color.BLACK,
				Color.HSVToColor(full), Shader.TileMode.CLAMP));
		canvas.drawRect(band, paint);

		double angle = Math.toRadians(hsv[0]);
		canvas.drawCircle(centerX + (float) Math.cos(angle) * hsv[1] * radius,
				centerY + (float) Math.sin(angle) * hsv[1] * radius, 8, markerPaint);
		float x = band.left + hsv[2] * band.width();
		canvas.drawLine(x, band.top, x, band.bottom, markerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (y >= band.top) {
			hsv[2] = Math.max(0, Math.min(1, (x - band.left) / band.width()));
		} else {
			float dx = x - centerX;
			float dy = y - centerY;
			// atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps that into
			// 0 to 360, so straight above the centre (-90) becomes hue 270.
			hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
			hsv[1] = Math.min(1, (float) Math.hypot(dx, dy) / radius);
		}
		color = Color.HSVToColor(hsv);
		invalidate();
		return true;
	}
}
