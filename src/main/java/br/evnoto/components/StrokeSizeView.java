package br.evnoto.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the brush: a filled circle as wide as the stroke, in the brush colour.
 */
public class StrokeSizeView extends View {

	/**
	 * Starting width of the brush, the eraser and the seek bar.
	 */
	public static final int INITIAL_STROKE_SIZE = 20;

	private Paint paint;
	private int strokeWidth = INITIAL_STROKE_SIZE;

	public StrokeSizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
	}

	public void setStrokeWidth(int width) {
		strokeWidth = width;
		invalidate();
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, strokeWidth / 2f, paint);
	}
}
