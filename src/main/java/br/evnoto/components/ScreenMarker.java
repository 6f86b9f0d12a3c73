/*
 * A drawing view that turns finger strokes into paint on an offscreen bitmap and keeps a short
 * history of bitmap snapshots for undo and redo. onTouchEvent feeds touch_start, touch_move and
 * touch_up, which build the path of the PaintStructure chosen by currentPaint. onDraw shows the
 * committed bitmap, then that live path, then a circle at the finger. On lift the path is drawn
 * into mBitmap through mCanvas, and saveAction pushes a copy into actions, newest at index 0. The
 * first onSizeChanged must run before anything else, because it creates mBitmap and mCanvas, which
 * the touch, gallery, image and undo methods draw on.
 */
package br.evnoto.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ScreenMarker extends View{
	/**
	 * Caps the snapshot list, so at most five undo steps back from the newest state are possible.
	 */
	public static final int MAX_ACTIONS_COUNT = 6;
	/**
	 * Last accepted touch point, used as the curve control point by touch_move and as the end
	 * point by touch_up.
	 */
	private float mX;
	private float mY;
	private Paint circlePaint;
	private Path circlePath;
	private Paint mBitmapPaint;	
	/**
	 * Moves under 2 px on both axes are ignored, so jitter does not add curve segments.
	 */
	private static final float TOUCH_TOLERANCE = 2; 
	private boolean canDraw;
	private Canvas mCanvas;
	private int width,height;
	private Bitmap mBitmap;
	private ArrayList<Bitmap> actions;
	/**
	 * Index into actions of the snapshot on screen. Indexes below it are undone states, which
	 * saveAction discards.
	 */
	private int currentAction;
	private int currentColor;	
	/**
	 * Index 0 is a white stroke paint, which setEraser selects, and index 1 is the user's brush.
	 * addColor appends further entries.
	 */
	private ArrayList<PaintStructure> paths;
	private int currentPaint;
	private String filePath;
	
	/**
	 * Stays 0 until setStrokeWidth is called, so the finger circle has no size before then.
	 */
	private int circleRadius;
	/**
	 * Starts true and is only ever cleared, so the bitmap is built on the first size change alone.
	 */
	private boolean canReset = true;	
	
	private final int squaredImageSize = 18;
	private final int imageAlpha = 95;// 37.25%
	private final int logoMargin = 5;
    private boolean processTouch;

	/**
	 * Pairs a Paint with the path being drawn with it; originalStrokeSize starts at the paint's
	 * width.
	 */
	public class PaintStructure{
		public Paint mPaint;	    	
	    public Path mPath = new Path();
	    public float originalStrokeSize;
	    /**
	     * With isEraser set, the CLEAR transfer mode wipes pixels to transparent, and color and
	     * alpha are ignored. Both branches start at width 25.
	     */
	    public PaintStructure(int color, int alpha, boolean isEraser){
	    	if (!isEraser){	    		
	    		 mPaint = new Paint();
	    		    mPaint.setAntiAlias(true);
	    		    mPaint.setDither(true);
	    		    mPaint.setColor(color);
	    		    mPaint.setStyle(Paint.Style.STROKE);
	    		    mPaint.setStrokeJoin(Paint.Join.ROUND);
	    		    mPaint.setStrokeCap(Paint.Cap.ROUND);
	    		    mPaint.setStrokeWidth(25);
	    		    mPaint.setAlpha(alpha);	    		     	    	
	    		    originalStrokeSize = 25;
	    	}else{
	    		 mPaint = new Paint();
	    		    mPaint.setAntiAlias(true);
	    		    mPaint.setDither(true);
	    		    mPaint.setStyle(Paint.Style.STROKE);
	    		    mPaint.setStrokeJoin(Paint.Join.ROUND);
	    		    mPaint.setStrokeCap(Paint.Cap.ROUND);
	    		    mPaint.setStrokeWidth(25);
	    		    mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	    		    originalStrokeSize = 25;
	    	}
	    	
	    }
	}
	public ScreenMarker(Context context) {
	    super(context);
	    init(context);
	}
	public ScreenMarker(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init(context);
	}
	public ScreenMarker(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init(context);
	}
	
	/**
	 * Only the brush keeps originalStrokeSize, because ACTION_UP restores index 1 from it. The
	 * finger circle is 5 px wider than the stroke, so width 20 gives radius 25.
	 */
	public void setStrokeWidth(int width){
		paths.get(1).mPaint.setStrokeWidth(width);
		paths.get(1).originalStrokeSize = width;
		paths.get(0).mPaint.setStrokeWidth(width);
		circleRadius = width + 5;
	}
	
	public void setBrush(){
		currentPaint = 1;
	}
	
	/**
	 * Paint.setColor also sets the alpha from the color's own alpha channel, so an alpha set
	 * earlier through setCurrentAlpha is replaced.
	 */
	public void setCurrentPaint(int color){
		currentColor = color;
		currentPaint = 1;
		paths.get(currentPaint).mPaint.setColor(color);
	}
	
	public void setCurrentAlpha(int alpha){
		paths.get(1).mPaint.setAlpha(alpha);
	}
	
	public int getCurrentAlpha(){
		return paths.get(1).mPaint.getAlpha();		
	}
	
	public int getCurrentColor(){
		return currentColor;
	}
	
	public void setEraser(){
		currentPaint = 0;
	}
	
	public int getCurrentPaint(){
		return currentPaint;
	}
	
	public void setProcessTouch(boolean canTouch){
		this.processTouch = canTouch;
	}
	
	/**
	 * Draws onto the committed bitmap and then snapshots it, so the placed image is one undo step.
	 */
	public void setGalleryImage(Bitmap image, Matrix matrix){
		mCanvas.drawBitmap(image, matrix, mBitmapPaint);		
		saveAction();
	}
	
	/**
	 * When false, touches are still consumed and ACTION_UP still reports a color, but no stroke is
	 * drawn.
	 */
	public void setDraw(boolean doDraw){
		canDraw = doDraw;
	}

	/**
	 * The order of the paths entries fixes the meaning of indexes 0 and 1 used across the class.
	 */
	private void init(Context context){
		canDraw = true;
		currentAction = 0;
		actions = new ArrayList<Bitmap>();
		currentPaint = 1;
		processTouch = true;
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);				
		circlePaint = new Paint();
		circlePath = new Path();
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.BLUE);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeJoin(Paint.Join.MITER);
		circlePaint.setStrokeWidth(4f);		
		paths = new ArrayList<PaintStructure>();
		paths.add(new PaintStructure(Color.WHITE, 255, false));
		paths.add(new PaintStructure(Color.BLACK, 255, false));		
		currentColor = Color.BLACK;
		filePath = "sdcard/tmp/temp.png";
	}		
	
	public void addColor(int color, int alpha){
		paths.add(new PaintStructure(color, alpha, false));
	}
	
	public void setPathToFile(String path){
		this.filePath = path;
	}	
	
	/**
	 * Repaints the current snapshot over mBitmap first, then returns Bitmap.createBitmap of the
	 * result.
	 */
	public Bitmap getImage(){
		mCanvas.drawBitmap(actions.get(currentAction), 0, 0, mBitmapPaint);
		return Bitmap.createBitmap(mBitmap);
	}
	
	/**
	 * getPixel throws for coordinates outside the bitmap, so the result falls back to white, for
	 * example at x = -3.
	 */
	public int getColorAtPosition(float x, float y){
		int ret = Color.WHITE;
		try{
			ret = mBitmap.getPixel(Math.round(x), Math.round(y));			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ret;		
	}
	
	/**
	 * Scales by display density, so at density 2, 10 dp becomes 20 px. Both values are logged.
	 */
	public static float dipToPixels(Context context, float dipValue) {
		Log.d("ScreenMarker","dipToPixels (DP): " + String.valueOf(dipValue), null);
		
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

	    float ret = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	    
	    Log.d("ScreenMarker","dipToPixels (PX): " + String.valueOf(ret), null);
	    
	    return ret;
	}
	
	private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
	    if (maxHeight > 0 && maxWidth > 0) {
	        int width = image.getWidth();
	        int height = image.getHeight();
	        float ratioBitmap = (float) width / height;
	        float ratioMax = (float) maxWidth / maxHeight;

	        int finalWidth = maxWidth;
	        int finalHeight = maxHeight;
	        if (ratioMax > 1) {
	            finalWidth = (int) (maxHeight * ratioBitmap);
	        } else {
	            finalHeight = (int) (maxWidth / ratioBitmap);
	        }
	        image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
	        return image;
	    } else {
	        return image;
	    }
	}
	
	/**
	 * Writes the committed bitmap only, so a stroke still in progress is left out. Any failure is
	 * printed and otherwise ignored.
	 */
	public void saveToFile(){
		try{
			File filename = new File(filePath);
			FileOutputStream out = new FileOutputStream(filename);			
			mBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);			
			out.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the width and height stored by onSizeChanged, which must both be positive for
	 * createBitmap. The filled bitmap is pushed as the newest snapshot, so undo can return to the
	 * drawing from before the reset.
	 */
	public void reset(int color){
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mCanvas.drawColor(color);
		
		invalidate();
		
		saveAction();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {		
	   // Later size changes skip the superclass call and keep the first bitmap and dimensions.
	   if (canReset){
		   super.onSizeChanged(w, h, oldw, oldh);		   
		   width = w;
		   height = h;
		   reset(Color.WHITE);
		   canReset = false;
	   }
	}
	
	/**
	 * The draw order puts the stroke in progress over the committed bitmap and the circle cursor
	 * over both.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);	    
	    canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);
	    canvas.drawPath( paths.get(currentPaint).mPath,  paths.get(currentPaint).mPaint);
	    canvas.drawPath( circlePath,  circlePaint);	    
	}
	
	private void touch_start(float x, float y) {
	    // Clears any leftover path, so only the new stroke is drawn live.
	    paths.get(currentPaint).mPath.reset();
	    paths.get(currentPaint).mPath.moveTo(x, y);
	    mX = x;
	    mY = y;	    
	}
	private void touch_move(float x, float y) {
	    float dx = Math.abs(x - mX);
	    float dy = Math.abs(y - mY);
	    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	        // The previous point is the control point and the midpoint is the end point, which
	        // smooths the line. From (10,10) to (14,10), dx = 4, so the curve ends at (12,10). A
	        // move to (11,11) is ignored, and mX and mY stay put.
	        paths.get(currentPaint).mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
	        mX = x;
	        mY = y;

	        circlePath.reset();
	        circlePath.addCircle(mX, mY, circleRadius, Path.Direction.CW);
	    }
	}
	
	private void touch_up() {
	    // Ends at the last accepted point, not the lift point, so sub-tolerance movement at the
	    // end is dropped.
	    paths.get(currentPaint).mPath.lineTo(mX, mY);
	    // commit the path to our offscreen
	    circlePath.reset();
	    
	    mCanvas.drawPath(paths.get(currentPaint).mPath,  paths.get(currentPaint).mPaint);	    
	    // kill this so we don't double draw
	    paths.get(currentPaint).mPath.reset();
	    
	}
	
	private void draw_parcial_path(float x, float y) {
	    paths.get(currentPaint).mPath.lineTo(mX, mY);
	    // commit the path to our offscreen
	    circlePath.reset();	    
	    mCanvas.drawPath(paths.get(currentPaint).mPath,  paths.get(currentPaint).mPaint);
	    // kill this so we don't double draw
	    paths.get(currentPaint).mPath.reset();
	    paths.get(currentPaint).mPath.moveTo(x, y);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Returns false when processTouch is off, so the event is not consumed here.
	    float x = event.getX();
	    float y = event.getY();
	    boolean ret = false;
	    
	    if (processTouch){
		    switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        if (canDraw){
		        	if (listener != null){
		        		// The listener hears of the touch before the stroke begins.
		        		listener.onScreenMarkerTouched();
		        	}
		            touch_start(x, y);
		            invalidate();
		        }
		            break;
		        case MotionEvent.ACTION_MOVE:
		        	 if (canDraw){
		        		 touch_move(x, y);
		        		 invalidate();
		        	 }              
		            break;
		        case MotionEvent.ACTION_UP:
		        if (canDraw){
		        	// Puts the brush back to the width last set through setStrokeWidth before the
		        	// stroke is committed.
		        	paths.get(1).mPaint.setStrokeWidth(paths.get(1).originalStrokeSize);
		        	touch_up();	            
		        	// Each finished stroke becomes a single undo step.
		        	saveAction();
		        }
		        // Runs even when drawing is off, and reads the bitmap after the new stroke is
		        // committed.
		        if (listener != null){
	        		listener.onScreenMarkerColorTouched(getColorAtPosition(x, y));
	        	}
		        invalidate();
		            break;
		        default:
		        	break;
		    }
		    ret = true;
	    }
	    
	    return ret;
	}
	
	/**
	 * Moves to an older snapshot, a higher index. With a reset plus three strokes, size is 4, and
	 * currentAction goes 0→1→2→3, then stays at 3 and redraws the same state.
	 */
	public void undo(){
		if (currentAction < MAX_ACTIONS_COUNT-1 && currentAction < actions.size()-1){
			currentAction++;
		}		
		mCanvas.drawBitmap(actions.get(currentAction), 0, 0, mBitmapPaint);
		invalidate();
	}
	
	/**
	 * Moves toward index 0, the newest snapshot, and stops there.
	 */
	public void redo(){
		if (currentAction > 0){
			currentAction--;
		}
		mCanvas.drawBitmap(actions.get(currentAction), 0, 0, mBitmapPaint);
		invalidate();
	}
	
	/**
	 * A new snapshot goes in front and makes it current; the undone snapshots in front of the
	 * current one are dropped first. When the list grows past MAX_ACTIONS_COUNT, the oldest
	 * snapshot is dropped.
	 */
	private void saveAction(){
		// For example, with currentAction 2, indexes 0 and 1 are removed and the snapshot at index
		// 2 moves to index 0. The new one then goes in front of it.
		actions.subList(0, currentAction).clear();
		currentAction = 0;		
		actions.add(0, Bitmap.createBitmap(mBitmap));
		if (actions.size() > MAX_ACTIONS_COUNT){
			actions.remove(actions.size()-1);
		}
	}
	
	/**
	 * When this is null, no callbacks fire.
	 */
	public ScreenMarkerEventListener listener;
	
	/**
	 * onScreenMarkerTouched fires on ACTION_DOWN while drawing is enabled.
	 * onScreenMarkerColorTouched fires on every ACTION_UP with the pixel color under the finger.
	 */
	public interface ScreenMarkerEventListener {        
		public void onScreenMarkerTouched();
		public void onScreenMarkerColorTouched(int color);
    }
}
