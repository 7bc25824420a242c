/*
 * A SurfaceView that draws decoded video bitmaps straight onto its surface. The surface callbacks
 * track whether the surface exists and has been sized; setImage draws only when both are true,
 * clearing to black and then drawing either centred or through mMatrix. mMatrix comes from init on
 * SDK below 8, from surfaceChanged for rotation or scaling, or from rotationView. onMeasure fits
 * the view to an aspect ratio or to explicit dimensions, and the registered listener is told when
 * the first frame is drawn on each new surface.
 */
package com.dalvato.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalvato.app.AppConfig;

public class VideoSurfaceView extends SurfaceView {
	private final static String TAG = "VideoSurfaceView - ";	

	/**
	 * A ratio of 0 means no aspect ratio, and onMeasure then defers to super.
	 */
	public static float DONT_CARE = (float) 0.0;
	private float mAspectRatio;
	private int mWidth;
	private int mHeight;
	private Matrix mMatrix;
	private boolean surfaceCreated = false;
	private boolean surfaceChanged = false;
	private boolean isPlaying = false;
	private SurfaceHolder holder;
	private Canvas c;
	/**
	 * -1 means unset; the dimensions are used only when both are greater than 0.
	 */
	private int mWidthDimension = -1;
	private int mHeightDimension = -1;
	// Interface for notification the wiew state
	private IVideoSurfaceViewEvent mIVideoSurfaceViewEvent = null;

	public VideoSurfaceView(Context context) {
		super(context);
		init();
	}

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	// Use to registering an event listener to be notify of the view state.
	// a_IVideoSurfaceViewEvent an instance of IVideoSurfaceViewEvent
	public void registerEventListener(IVideoSurfaceViewEvent a_IVideoSurfaceViewEvent) {
		mIVideoSurfaceViewEvent = a_IVideoSurfaceViewEvent;
	}

	public interface IVideoSurfaceViewEvent {
		void notifyPlayingMode();
	}

	/**
	 * Does not request layout, so the values take effect on the next measure and surfaceChanged.
	 */
	public void setDimension(int width, int height) {
		mWidthDimension = width;
		mHeightDimension = height;
	}

	public void setAspectRatio(int width, int height) {
		// The float cast avoids integer division: 176 / 144 gives about 1.222 rather than 1.
		setAspectRatio((float) width / height);
	}

	public void setAspectRatio(float aspectRatio) {
		if (mAspectRatio != aspectRatio) {
			mAspectRatio = aspectRatio;
			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: with a spec of 480x800 and a ratio of 1.222, the spec ratio 0.6 is below 1.222,
		// so the height becomes 480 / 1.222 = 392 and the result is 480x392. If either spec size
		// is 0, the code falls through to super.onMeasure without updating mWidth or mHeight.
		if (mAspectRatio != DONT_CARE) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			if (width > 0 && height > 0) {
				
				// Explicit dimensions replace the spec sizes outright, even when they are larger.
				if ((mWidthDimension > 0) && (mHeightDimension > 0)){
					mWidth = mWidthDimension;
					mHeight = mHeightDimension;
				}
				else {
				
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "onMeasure avant ratio mWidth " + mWidth  + "mHeight " + mHeight);
					}
	
					float ratio = (float) width / (float) height;
					if (ratio < mAspectRatio) {
						height = (int) (width / mAspectRatio);
					} else if (ratio > mAspectRatio) {
						width = (int) (height * mAspectRatio);
					}
					mWidth = width;
					mHeight = height;
				}
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "onMeasure ratio mWidth " + mWidth  + "mHeight " + mHeight);
				}	
				setMeasuredDimension(mWidth,mHeight);
				return;
			}
		} else {
			// Recorded so that surfaceChanged can compare the measured height against the real
			// surface height.
			mWidth = MeasureSpec.getSize(widthMeasureSpec);
			mHeight = MeasureSpec.getSize(heightMeasureSpec);
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "super.onMeasure mWidth " + mWidth  + "mHeight " + mHeight);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// Use to set the bitmap image to display on screen
	// a_Image an instance of Bitmap
	public void setImage(Bitmap a_Image) {
		
		// Frames that arrive before the surface is created and sized are dropped.
		if (this.surfaceCreated && this.surfaceChanged) {
			this.c = null;
			try {
				synchronized (this.holder) {

					this.c = this.holder.lockCanvas();
				}
			} finally {
				// lockCanvas can return null, for example while the surface is unavailable; the
				// frame is then skipped.
				if (this.c != null) {
					// The listener fires once per surface, because surfaceCreated and
					// surfaceDestroyed reset isPlaying.
					if (mIVideoSurfaceViewEvent != null && !this.isPlaying) {
						mIVideoSurfaceViewEvent.notifyPlayingMode();
						this.isPlaying = true;
					}
					this.c.drawARGB(255, 0, 0, 0);
					if (mMatrix == null) {
						// Centred horizontally using integer division: a 176-wide bitmap on a
						// 480-wide canvas is drawn at x = 152, y = 0.
						this.c.drawBitmap(a_Image, (c.getWidth() - a_Image
								.getWidth()) / 2, 0, null);
					} else {
						this.c.drawBitmap(a_Image, mMatrix, null);
					}
					this.holder.unlockCanvasAndPost(this.c);
				}
			}
		}
	}
	
	// The callback that is called when the surface state changes.
	SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
		
		public void surfaceChanged(SurfaceHolder _holder, int format, int w, int h) {
	

			VideoSurfaceView.this.surfaceChanged = true;
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "surfaceChanged format " + format + "width " + w + " height " + h);
              // A view shorter than the measured height is rotated, otherwise the QCIF frame is scaled to the set dimensions
              
             if ((w > Config.VIDEO_QCIF_WIDTH) && (h > Config.VIDEO_QCIF_HEIGHT))  
             { 
                 if (mHeight > h) 
                 { 
                     if (AppConfig.DEBUG) 
                      	Log.e("PHONEBOOK", TAG + "surfaceChanged rotation because mHeight " + mHeight  + " h " + h); 
                        rotationView(90); 
                    
                 } 
                 else if ((mWidthDimension > Config.VIDEO_QCIF_WIDTH) && (mHeightDimension > Config.VIDEO_QCIF_HEIGHT)) 
                 { 
                 	mMatrix = new Matrix();
                  	if (AppConfig.DEBUG) 
                  		Log.e("PHONEBOOK", TAG + "surfaceChanged scale width " + mWidthDimension / Config.VIDEO_QCIF_WIDTH + " height " + mHeightDimension / Config.VIDEO_QCIF_HEIGHT); 
                    
                  	// The scale uses float division, while the log line above uses integer
                  	// division and so truncates.
                  	mMatrix.postScale(mWidthDimension / (float) Config.VIDEO_QCIF_WIDTH, mHeightDimension / (float) Config.VIDEO_QCIF_HEIGHT);
                
                 }
             }
		}

		public void surfaceCreated(SurfaceHolder _holder) {
			VideoSurfaceView.this.surfaceCreated = true;
			// Reset so that the first frame on the new surface notifies the listener again.
			VideoSurfaceView.this.isPlaying = false;
		}

		public void surfaceDestroyed(SurfaceHolder _holder) {
			VideoSurfaceView.this.surfaceCreated = false;
			VideoSurfaceView.this.isPlaying = false;
		}
	};

	private void init() {

		holder = getHolder();
		holder.addCallback(mCallback);
		mAspectRatio = DONT_CARE;

        // The display width stands in for mWidth until the first measure and is used by the
        // old-SDK matrix below.
        mWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;  

		// On SDK below 8 the frame is shifted down by 144 / 9 = 16, rotated 90 degrees about (88,
		// 88), then moved right by (mWidth - 176) / 2; for example, a 320-pixel-wide display
		// shifts it right by 72.
		if (Integer.parseInt(Build.VERSION.SDK) < 8) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG
						+ "init android.os.Build.VERSION.SDK) < 8 create Matrix");
			}
			mMatrix = new Matrix();
			mMatrix.preTranslate(0, Config.VIDEO_QCIF_HEIGHT / 9);
			mMatrix.postRotate(90, Config.VIDEO_QCIF_WIDTH / 2,
			                   Config.VIDEO_QCIF_WIDTH / 2);
			mMatrix.postTranslate((mWidth - Config.VIDEO_QCIF_WIDTH) / 2, 0);
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "init no matrix");
			}
			mMatrix = null;
		}
	}
	
	/**
	 * Replaces any earlier matrix. It rotates about the QCIF frame centre (88, 72), then, when
	 * dimensions are set, scales by the set dimensions over the QCIF size.
	 */
	public boolean rotationView(int a_iDegres)
	{
       if (AppConfig.DEBUG) 
       {
              Log.d("PHONEBOOK", TAG + "rotationView rotation  a_iDegres" + a_iDegres); 
       }
       mMatrix = new Matrix();
       mMatrix.postRotate(a_iDegres, Config.VIDEO_QCIF_WIDTH / 2,
                                     Config.VIDEO_QCIF_HEIGHT / 2);
       // Without dimensions, the result is only rotated and true is returned; otherwise the result
       // of postScale is returned.
       if ((mWidthDimension <= 0) || (mHeightDimension <= 0))
           return true;
       return mMatrix.postScale(mWidthDimension / (float) Config.VIDEO_QCIF_WIDTH, mHeightDimension / (float) Config.VIDEO_QCIF_HEIGHT);

	}
}
