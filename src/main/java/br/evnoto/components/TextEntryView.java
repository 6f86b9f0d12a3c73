/*
 * A draggable text overlay that draws its text twice in a bold face built from an asset font,
 * white fill first and then a black outline over it. Dragging moves the text so the center of its
 * bounds follows the finger. Changing the text or its size shifts the origin so that center stays
 * put. drawCanvas rebuilds a bitmap holding only the text on every draw and on finger lift, and
 * getBitmap returns a bitmap made from it. reset runs on the first size change and again only
 * after canReset() re-arms it.
 */
package br.evnoto.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class TextEntryView extends ImageView{
	
	/**
	 * Sizes in dp, converted to pixels by setTextSize. The STROKE_ values feed setStrokeSize.
	 */
	public static final int SMALL_SIZE = 25;
	public static final int INTERMEDIATE_SIZE = 35;
	public static final int MEDIUM_SIZE = 45;
	public static final int BIG_SIZE = 55;
	public static final int HUGE_SIZE = 70;
	public static final int STROKE_SMALL_SIZE = 1;
	public static final int STROKE_INTERMEDIATE_SIZE = 1;
	public static final int STROKE_MEDIUM_SIZE = 2;
	public static final int STROKE_BIG_SIZE = 2;
	public static final int STROKE_HUGE_SIZE = 2;
	
	/**
	 * onSizeChanged calls reset every time, but reset does its work only while this is set.
	 */
	private boolean canReset;
	
	private Bitmap mBitmap;
	private Canvas mCanvas;
	
	private String text = "";
	private int fontSize;
	private int strokeSize;
	private Paint fillPaint;
	private Paint strokePaint;
	/**
	 * Left baseline origin passed to drawText, in view pixels.
	 */
	private float x;
	private float y;
	/**
	 * Bounds of the current text at the current size, relative to the origin. Their center drives
	 * positioning.
	 */
	private Rect bounds;
	private Resources resources;
	private Context context;
	
	public TextEntryView(Context context) {
		super(context);
		sharedConstructing(context);
	}
	
	public TextEntryView(Context context, AttributeSet attrs){
		super(context, attrs);
		sharedConstructing(context);
	}
	
	public Bitmap getBitmap(){
		return Bitmap.createBitmap(mBitmap);
	}
	
	public void canReset(){
		canReset = true;
	}	
	
	private void sharedConstructing(Context context){
		super.setClickable(true);
		resources = getResources();
		canReset = true;
		this.context = context;
		text = context.getString(R.string.default_meme_text);
		// At density 2, MEDIUM_SIZE 45 dp becomes 90 px and the 2 dp stroke becomes 4 px.
		fontSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MEDIUM_SIZE, resources.getDisplayMetrics()));
		strokeSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_MEDIUM_SIZE, resources.getDisplayMetrics()));
		
		Typeface plain = Typeface.createFromAsset(getContext().getAssets(), "fonts/impact.ttf");
		Typeface bold = Typeface.create(plain, Typeface.BOLD);		
		
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setTextSize(fontSize);
		fillPaint.setTypeface(bold);
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Style.FILL);		
		
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);		
		strokePaint.setTypeface(bold);
		strokePaint.setTextSize(fontSize);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeWidth(strokeSize);		
		
		bounds = new Rect();		
		fillPaint.getTextBounds(text, 0, text.length(), bounds);
		x = 0;
		// Putting the baseline at the text height places the glyph tops near the view's top edge
		// instead of above it.
		y = bounds.height();		
		
		// Returning true keeps move and up events coming. Down falls through to default, which
		// does nothing more.
		setOnTouchListener(new OnTouchListener() {						
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {					
				case MotionEvent.ACTION_UP:
					drawCanvas();
					break;
				case MotionEvent.ACTION_MOVE:
					calculatePosition(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_DOWN:
					calculatePosition(event.getX(), event.getY());
				default:
					break;
				}
				
				invalidate();
				return true;
			}
		});
	}
	
	/**
	 * With a bounds center of (100,-30) and a touch at (200,150), the origin becomes (100,180),
	 * which centers the text on the finger.
	 */
	private void calculatePosition(float tx, float ty){
		x = tx - bounds.centerX();
		y = ty - bounds.centerY();
		invalidate();
	}	

	public void setTextSize(int textSize){
		// The old center minus the new center is added to the origin. If the center moves from
		// (100,-30) to (120,-36), x drops by 20 and y rises by 6.
		float ax = bounds.centerX(), ay = bounds.centerY();
		
		fontSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, resources.getDisplayMetrics()));
		
		fillPaint.setTextSize(fontSize);		
		strokePaint.setTextSize(fontSize);	
		
		fillPaint.getTextBounds(text, 0, text.length(), bounds);
		
		ax -= bounds.centerX();
		ay -= bounds.centerY();
			
		x += ax;
		y += ay;
		
		invalidate();
	}
	
	public void setStrokeSize(int strokeSize){
		// The dp value is rounded to whole pixels before it is applied to the outline paint.
		float newPixelSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeSize, resources.getDisplayMetrics()));		
		strokePaint.setStrokeWidth(newPixelSize);
		invalidate();
	}
	
	public void setText(String text){		
		// Uses the same center-keeping shift as setTextSize.
		float ax = bounds.centerX(), ay = bounds.centerY();
		
		this.text = text;
		
		fillPaint.getTextBounds(text, 0, text.length(), bounds);
		
		ax -= bounds.centerX();
		ay -= bounds.centerY();
			
		x += ax;
		y += ay;
		
		invalidate();
	}
	
	public void reset(){
		if (canReset){
			Log.d("Reset Tev","Reset",null);
			text = context.getString(R.string.default_meme_text);
			// setTextSize's centering shift is overwritten just below, when the origin goes back
			// to the top-left.
			setTextSize(MEDIUM_SIZE);
			setStrokeSize(STROKE_MEDIUM_SIZE);
			fillPaint.getTextBounds(text, 0, text.length(), bounds);
			x = 0;
			y = bounds.height();		
			// Needs a nonzero view size, so this is only reached from onSizeChanged.
			this.mBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Config.ARGB_8888);
			mCanvas = new Canvas(this.mBitmap);		
			invalidate();
			canReset = false;
		}		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		reset();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		// The outline is drawn after the fill so it sits over the glyph edges.
		canvas.drawText(text, x, y, fillPaint);
		canvas.drawText(text, x, y, strokePaint);
		
		drawCanvas();
		
		// Called after the text, so any drawable the ImageView holds is painted over it.
		super.onDraw(canvas);
	}
	
	private void drawCanvas(){
		// A fresh transparent bitmap of the view's size receives only the text, at the current
		// origin and paints.
		mBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Config.ARGB_8888);
		mCanvas = new Canvas(this.mBitmap);		
		mCanvas.drawText(text, x, y, fillPaint);
		mCanvas.drawText(text, x, y, strokePaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {			
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
