/*
 * Runs a live wallpaper whose engine draws a background stretched to the screen and two piece
 * bitmaps that bounce around inside it. When the surface changes size, the engine derives a scale
 * factor, reloads and rescales all bitmaps, places both pieces at random and draws once. After
 * that, drawFrame posts itself again through the shared handler every 10 ms for as long as
 * mVisible is true. Going invisible, losing the surface or destroying the engine removes the
 * pending frame, which stops the loop.
 */
package com.elremex.chess;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.Random;

public class CubeWallpaper1 extends WallpaperService {
	/**
	 * All engine redraws are posted through this one handler; each engine removes only its own
	 * frames.
	 */
	private final Handler mHandler = new Handler();
	
	@Override
	public void onCreate() {	
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new CubeEngine();
	}

	Bitmap bitmap = null;
	
	public int mDisplayMode;
	
	public final int DISPLAY_HDPI = 1;
	
	public final int DISPLAY_MDPI = 2;
	
	public final int DISPLAY_HHDPI = 3;
	
	
	/**
	 * Each piece keeps one horizontal and one vertical direction; drawFrame flips them when the
	 * piece reaches an edge.
	 */
	private enum HorizontalDirection {LEFT, RIGHT};
	private enum VerticalDirection {UP, DOWN};
	
	class CubeEngine extends Engine {
		/**
		 * Fields ending in 1 track blackRook and fields ending in 2 track yellowPawn.
		 */
		private HorizontalDirection xdirection1;
		private HorizontalDirection xdirection2;
		private VerticalDirection ydirection1;
		private VerticalDirection ydirection2;
		private Point point1;
		private Point point2;

		private final Paint mPaint = new Paint();
		private float scale;
		private int width;
		private int height;
		int width1;
		int height1;
		int width2;
		int height2;
		private Bitmap background;							// 背景图
		private Bitmap blackRook;
		private Bitmap yellowPawn;
		private Random random;

		private static final int BACKGROUND_WIDTH = 480;	// 背景宽度
		private static final int BACKGROUND_HEIGHT = 800;	// 背景高度
		
		int nextX1;										// 下一次刷新时的横坐标
		int nextY1;										// 下一次刷新时的纵坐标
		int nextX2;										// 下一次刷新时的横坐标
		int nextY2;										// 下一次刷新时的纵坐标

		CubeEngine() {
			final Paint paint = mPaint;
			paint.setColor(0xffffffff);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.STROKE);

			xdirection1 = HorizontalDirection.RIGHT;
			ydirection1 = VerticalDirection.DOWN;
			
			xdirection2 = HorizontalDirection.RIGHT;
			ydirection2 = VerticalDirection.DOWN;
			random = new Random(System.currentTimeMillis());
		    point1 = new Point();
			point2 = new Point();
		}

		private boolean mVisible;
		
		private final Runnable mDrawCube = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawCube);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// The flag is stored before drawFrame runs because drawFrame reads it to decide
			// whether to schedule the next frame.
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawCube);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.width = width;
			this.height = height;
			// Both quotients use integer division, so a tie sends the choice to the width ratio;
			// for example, on 1080x1920 both give 2, so scale becomes 1080/480 = 2.25.
			if (width / BACKGROUND_WIDTH > height / BACKGROUND_HEIGHT) {
				scale = height * 1.0f / BACKGROUND_HEIGHT;
			} else {
				scale = width * 1.0f / BACKGROUND_WIDTH;
			}

			// The bricks must be loaded before initPoint, because initPoint and the bounce bounds
			// read width1, height1, width2 and height2 from the scaled bitmaps.
			loadBackground(width, height);
			loadBricks(scale);
			
	         // 初始化图片位置
			initPoint();
			drawFrame();
		}

		private void initPoint() {
			// Random.nextInt needs a positive bound, so this expects a non-empty surface.
			// Subtracting the bitmap size allows x to range from -width1 up to width-1-width1, so
			// a piece can start partly off screen; drawFrame then steers it back in from the 0
			// edge.
			point1.set(random.nextInt(width) - width1, random.nextInt(height) - height1);
			point2.set(random.nextInt(width) - width2, random.nextInt(height) - height2);
		}

		private void loadBackground(int width, int height) {
			if(background != null && background.isRecycled() == false) {
				background.recycle();
			}
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither = true;
			opts.inScaled = true;
			// inScaled lets the decoder apply density scaling here, whereas loadBricks turns it
			// off and applies its own scale factor.
			Bitmap tmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg, opts);
			int bwidth = tmp.getWidth();
			int bheight = tmp.getHeight();
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			background = Bitmap.createBitmap(tmp, 0, 0, bwidth, bheight, matrix, true);
			// The background is stretched to exactly the surface size, without keeping its aspect
			// ratio.
			background = Bitmap.createScaledBitmap(tmp, width, height, true);
			// createScaledBitmap can return its source when no resize is needed, so the temporary
			// bitmap is recycled only when it is a different object.
			if (background != tmp) tmp.recycle();
		}
		
		private void loadBricks(float scale) {
			Resources r = getResources();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither = true;
			opts.inScaled = false;

			// Called on every surface change, so the previous scaled bitmaps are released before
			// replacing them.
			if (blackRook != null && !blackRook.isRecycled()) {
				blackRook.recycle();
				blackRook = null;
			}	
			if (yellowPawn != null && !yellowPawn.isRecycled()) {
				yellowPawn.recycle();
				yellowPawn = null;
			}
			
			Bitmap tmp = BitmapFactory.decodeResource(r, R.drawable.black1, opts);
			// The scaled size is truncated by the int cast; for example, a 100-pixel-wide bitmap
			// at scale 1.5 becomes 150 pixels wide.
			blackRook = Bitmap.createScaledBitmap(tmp, (int) (tmp.getWidth() * scale),
					(int) (tmp.getHeight() * scale), true);
			width1 = blackRook.getWidth();
			height1 = blackRook.getHeight();
			if (blackRook != tmp) tmp.recycle();
			
			tmp = BitmapFactory.decodeResource(r, R.drawable.yellow1, opts);
			yellowPawn = Bitmap.createScaledBitmap(tmp, (int) (tmp.getWidth() * scale),
					(int) (tmp.getHeight() * scale), true);
			width2 = yellowPawn.getWidth();
			height2 = yellowPawn.getHeight();
			if (yellowPawn != tmp) tmp.recycle();
			
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mDrawCube);
		}

		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					// The right and bottom limits subtract the bitmap size so the whole bitmap
					// stays on screen. Steps are uneven: piece 1 moves +2/-1 horizontally and
					// +4/-3 vertically. With width 720 and width1 150, it turns left once x
					// reaches 570. A step can overshoot an edge by a few pixels before the next
					// frame reverses it.
					if(point1.x >= width - width1) {
						xdirection1 = HorizontalDirection.LEFT;
					} else if(point1.x <= 0) {
						xdirection1 = HorizontalDirection.RIGHT;
					}
					if(point1.y >= height - height1) {
						ydirection1 = VerticalDirection.UP;
					} else if(point1.y <= 0) {
						ydirection1 = VerticalDirection.DOWN;
					}
					if(xdirection1 == HorizontalDirection.LEFT) {
						point1.x--;
					} else if(xdirection1 == HorizontalDirection.RIGHT) {
						point1.x += 2;
					}
					if(ydirection1 == VerticalDirection.UP) {
						point1.y -= 3;
					} else if(ydirection1 == VerticalDirection.DOWN){
						point1.y += 4;
					}

					
					
					
					if(point2.x >= width - width2) {
						xdirection2 = HorizontalDirection.LEFT;
					} else if(point2.x <= 0) {
						xdirection2 = HorizontalDirection.RIGHT;
					}
					if(point2.y >= height - height2) {
						ydirection2 = VerticalDirection.UP;
					} else if(point2.y <= 0) {
						ydirection2 = VerticalDirection.DOWN;
					}
					if(xdirection2 == HorizontalDirection.LEFT) {
						point2.x -= 4;
					} else if(xdirection2 == HorizontalDirection.RIGHT) {
						point2.x += 3;
					}
					if(ydirection2 == VerticalDirection.UP) {
						point2.y -= 2;
					} else if(ydirection2 == VerticalDirection.DOWN){
						point2.y += 1;
					}

					// Drawing the full background first erases the previous frame's pieces.
					c.drawBitmap(background, 0.0f, 0.0f, null);
					c.drawBitmap(blackRook, point1.x, point1.y, null);
					c.drawBitmap(yellowPawn, point2.x, point2.y, null);
				}
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}	
			

			// Removing before posting keeps at most one pending frame, even though drawFrame is
			// also called directly from onVisibilityChanged and onSurfaceChanged.
			mHandler.removeCallbacks(mDrawCube);
			if (mVisible) {
				mHandler.postDelayed(mDrawCube, 10);
			}
		}

	}

}
