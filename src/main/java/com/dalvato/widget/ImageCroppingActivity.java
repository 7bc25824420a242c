/*
 * Lets the user pick a square region of a picture, framed either as a square or a circle, and
 * writes that region as a JPEG file. onCreate decodes the picture from the intent data URI into
 * the ImageView and binds the crop zone and handle views. The first window-focus callback then
 * measures the view, computes how the bitmap is scaled and letterboxed within it, and sizes and
 * centers the crop zone. The two touch listeners drag and resize the zone through moveCropZone and
 * resizeCropZone, which also reposition the handle. The OK button maps the zone back to bitmap
 * pixels, optionally rescales it, and saves it to EXTRA_OUTPUT.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.tools.ImageTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCroppingActivity extends Activity {

    private static final String TAG = ImageCroppingActivity.class.getSimpleName() + " - ";

    /**
     * Required extra: a file-scheme Uri that receives the JPEG; onCreate throws if it is missing
     * or has another scheme.
     */
    public static final String EXTRA_OUTPUT = "EXTRA_OUTPUT";
    /**
     * Optional extra giving the target pixel width of the saved image; when absent, -1 is stored
     * and the crop is saved at bitmap resolution.
     */
    public static final String EXTRA_RESIZE_WIDTH = "EXTRA_RESIZE_WIDTH";
    /**
     * Optional extra: when true, the circular crop zone view is used and the handle sits at 80% of
     * the zone's size instead of on its corner.
     */
    public static final String EXTRA_CIRCLE = "EXTRA_CIRCLE";

    /**
     * Result code set when extracting the cropped bitmap runs out of memory on both attempts.
     */
    public static final int RESULT_MEMORY_ISSUE = 2;

    /**
     * Border thickness of the crop zone in dp; it is multiplied by density and used to inset the
     * extracted rectangle so the border is left out.
     */
    public static final int STROKE_WIDTH = 3;

    private FrameLayout.LayoutParams mCropZoneLayoutParams;
    private View mCropZone;
    private boolean mCircle;
    private ViewGroup mParent;

    private FrameLayout.LayoutParams mHandleLayoutParams;
    private ImageView mHandle;
    private int mHandleWidth;

    private Uri mOutputUri;
    private ImageView mImage;
    private int mImageWidth;
    private int mImageHeight;

    private int mBitmapWidth;
    private int mBitmapHeight;

    private double mDrawableRatio;
    private double mImageRatio;
    /**
     * Size in view pixels of the empty band above and to the left of the scaled picture;
     * initImageValues sets one of the two to zero.
     */
    private int mTopMargin;
    private int mLeftMargin;
    /**
     * View pixels per bitmap pixel, set in initImageValues and used to map the zone back to the
     * bitmap.
     */
    private double mScaleFactor;

    private float mDensity;
    /**
     * True until the first window-focus callback has measured the view and placed the zone.
     */
    private boolean mFirstTime;

    private int mResizeWidth;

    /**
     * On ACTION_DOWN this records the finger's offset from the zone's top-left margins, so each
     * ACTION_MOVE keeps the zone under the same grab point; returning true consumes the events.
     */
    private final View.OnTouchListener mCropZoneOnTouchListener = new View.OnTouchListener() {

	private int _xDelta;
	private int _yDelta;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    final int eventaction = event.getAction();
	    switch (eventaction) {

	    case MotionEvent.ACTION_DOWN:
		_xDelta = (int) event.getRawX() - mCropZoneLayoutParams.leftMargin;
		_yDelta = (int) event.getRawY() - mCropZoneLayoutParams.topMargin;
		break;

	    case MotionEvent.ACTION_MOVE:
		final int x = (int) event.getRawX() - _xDelta;
		final int y = (int) event.getRawY() - _yDelta;
		moveCropZone(x, y);
		break;

	    }
	    return true;
	}
    };

    /**
     * The down offset also subtracts half the handle width, so the computed x and y stand for the
     * handle's center, which in square mode is the zone's bottom-right corner.
     */
    private final View.OnTouchListener mHandleOnTouchListener = new View.OnTouchListener() {

	private int _xDeltaHandle;
	private int _yDeltaHandle;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    final int eventaction = event.getAction();
	    switch (eventaction) {

	    case MotionEvent.ACTION_DOWN:
		_xDeltaHandle = (int) event.getRawX() - mHandleLayoutParams.leftMargin - mHandleWidth / 2;
		_yDeltaHandle = (int) event.getRawY() - mHandleLayoutParams.topMargin - mHandleWidth / 2;
		break;

	    case MotionEvent.ACTION_MOVE:
		int x = (int) event.getRawX() - _xDeltaHandle;
		int y = (int) event.getRawY() - _yDeltaHandle;
		if (mCircle) {
		    // In circle mode the handle sits at 80% of the zone's size, so dividing the distance
		    // from the zone's corner by 0.8 recovers the full size; e.g. left 100 and handle
		    // center 180 gives 100 + 80 / 0.8 = 200, a width of 100.
		    x = mCropZoneLayoutParams.leftMargin + (int) ((x - mCropZoneLayoutParams.leftMargin) / 0.8);
		    y = mCropZoneLayoutParams.topMargin + (int) ((y - mCropZoneLayoutParams.topMargin) / 0.8);
		}

		// Keep the crop zone square: follow the dominant axis of the drag
		final double diff = (x - mCropZoneLayoutParams.leftMargin) / (double) (y - mCropZoneLayoutParams.topMargin);
		// For example, extents of 120 by 80 give diff 1.5, and y moves so the zone becomes 120 by
		// 120; a zero vertical extent with a positive horizontal one divides to infinity and also
		// takes this branch.
		if (diff > 1d) {
		    y = x - mCropZoneLayoutParams.leftMargin + mCropZoneLayoutParams.topMargin;
		} else {
		    x = y - mCropZoneLayoutParams.topMargin + mCropZoneLayoutParams.leftMargin;
		}

		// Resizes only when both sides would exceed 15 pixels, so smaller drags leave the zone
		// unchanged.
		if (x > mCropZoneLayoutParams.leftMargin + 15 && y > mCropZoneLayoutParams.topMargin + 15) {
		    resizeCropZone(x - mCropZoneLayoutParams.leftMargin, y - mCropZoneLayoutParams.topMargin);
		}
		break;

	    }
	    return true;
	}
    };

    private final View.OnClickListener mButtonOkOnClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {

	    Bitmap original = ((BitmapDrawable) mImage.getDrawable()).getBitmap();

	    if (AppConfig.DEBUG)
		Log.d("PHONEBOOK", TAG + "bitmapWidth=" + original.getWidth());

	    if (AppConfig.DEBUG)
		Log.d("PHONEBOOK", TAG + "bitmapHeight=" + original.getHeight());

	    // Converts view coordinates to bitmap pixels: subtract the letterbox band, add two
	    // density-scaled strokes to step inside the border, then divide by the scale factor; with
	    // density 2, no band, scale 0.5 and zone left 112, x = (112 + 12) / 0.5 = 248.
	    int xposition = (int) ((mCropZoneLayoutParams.leftMargin - mLeftMargin + STROKE_WIDTH * mDensity * 2) / mScaleFactor);
	    int yposition = (int) ((mCropZoneLayoutParams.topMargin - mTopMargin + STROKE_WIDTH * mDensity * 2) / mScaleFactor);
	    // Width and height drop four strokes, the border on both sides; a 224-pixel zone under the
	    // same numbers gives (224 - 24) / 0.5 = 400 bitmap pixels.
	    int nwidth = (int) ((mCropZoneLayoutParams.width - STROKE_WIDTH * mDensity * 4) / mScaleFactor);
	    int nheight = (int) ((mCropZoneLayoutParams.height - STROKE_WIDTH * mDensity * 4) / mScaleFactor);

	    if (AppConfig.DEBUG)
		Log.d("PHONEBOOK", TAG + "extractX=" + xposition);

	    if (AppConfig.DEBUG)
		Log.d("PHONEBOOK", TAG + "extractY=" + yposition);

	    if (AppConfig.DEBUG)
		Log.d("PHONEBOOK", TAG + "extractWidth=" + nwidth);

	    if (AppConfig.DEBUG)
		Log.d("PHONEBOOK", TAG + "extractHeight=" + nheight);

	    Matrix matrix = null;

	    if (AppConfig.DEBUG)
		Log.d("PHONEBOOK", TAG + "mResizeWidth=" + mResizeWidth);

	    // Otherwise the matrix scales the extract uniformly so its width becomes mResizeWidth;
	    // e.g. 200 / 400 = 0.5 turns a 400 by 400 extract into 200 by 200.
	    if (mResizeWidth != -1) {
		matrix = new Matrix();
		final float resizeFactor = mResizeWidth / (float) nwidth;

		if (AppConfig.DEBUG)
		    Log.d("PHONEBOOK", TAG + "resizeFactor=" + resizeFactor);

		matrix.preScale(resizeFactor, resizeFactor);
	    }

	    Bitmap cropped = null;
	    try {
		cropped = Bitmap.createBitmap(original, xposition, yposition, nwidth, nheight, matrix, false);
	    } catch (OutOfMemoryError e) {
		Log.w("PHONEBOOK", TAG + "Couldn't extract bitmap: retrying once", e);
		System.gc();
		try {
		    cropped = Bitmap.createBitmap(original, xposition, yposition, nwidth, nheight, matrix, false);
		} catch (OutOfMemoryError e2) {
		    Log.w("PHONEBOOK", TAG + "Couldn't extract bitmap after trying twice: giving up", e2);
		    setResult(RESULT_MEMORY_ISSUE);
		    finish();
		    return;
		}
	    }

	    FileOutputStream outputStream = null;
	    try {
		File file = new File(mOutputUri.getPath());
		// Missing parent directories are created first so the stream can be opened; if opening
		// still fails the activity ends with RESULT_CANCELED.
		file.getParentFile().mkdirs();
		outputStream = new FileOutputStream(file);
		cropped.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
	    } catch (FileNotFoundException e) {
		Log.e("PHONEBOOK", TAG + "Cannot create FileOutputStream", e);
		setResult(RESULT_CANCELED);
		finish();
		return;
	    } finally {
		if (outputStream != null) {
		    try {
			outputStream.close();
		    } catch (IOException e) {
			Log.w("PHONEBOOK", TAG + "close", e);
		    }
		}
	    }

	    setResult(RESULT_OK);
	    finish();

	}
    };

    private final View.OnClickListener mButtonCancelOnClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
	    setResult(RESULT_CANCELED);
	    finish();
	}

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	requestWindowFeature(Window.FEATURE_NO_TITLE);

	setContentView(R.layout.image_cropping);

	mFirstTime = true;

	// The parent's size bounds the limits checked in moveCropZone and resizeCropZone.
	mParent = (ViewGroup) findViewById(R.id.parent);

	mDensity = getResources().getDisplayMetrics().density;

	final Intent intent = getIntent();

	final Uri uri = intent.getData();
	// A missing input, or an output that is absent or not a file URI, throws before anything is
	// shown.
	if (uri == null) {
	    throw new IllegalArgumentException("data must be set");
	}

	mOutputUri = intent.getParcelableExtra(EXTRA_OUTPUT);
	if (mOutputUri == null) {
	    throw new IllegalArgumentException("EXTRA_OUTPUT must be set");
	}

	if (!"file".equals(mOutputUri.getScheme())) {
	    throw new IllegalArgumentException("EXTRA_OUTPUT must be a file:// uri");
	}

	mImage = (ImageView) findViewById(R.id.image);

	Bitmap bitmap = null;
	try {
	    bitmap = ImageTools.retryDecodeUri(getContentResolver(), uri);

	} catch (FileNotFoundException e) {
	    Log.e("PHONEBOOK", TAG + "Cannot open file", e);
	    // An unopenable input is reported as an IllegalArgumentException, like the other bad-input
	    // cases above.
	    throw new IllegalArgumentException("data");
	}

	// A null bitmap finishes without calling setResult, so the caller receives the default
	// RESULT_CANCELED.
	if (bitmap == null) {
	    // The file doesn't contain a photo
	    Log.d("PHONEBOOK", TAG + "File doesn't contain photo");
	    finish();

	} else {
	    mBitmapWidth = bitmap.getWidth();
	    mBitmapHeight = bitmap.getHeight();

	    if (AppConfig.DEBUG)
		Log.d("PHONEBOOK", TAG + "mBitmapWidth=" + mBitmapWidth);

	    if (AppConfig.DEBUG)
		Log.d("PHONEBOOK", TAG + "mBitmapHeight=" + mBitmapHeight);

	    mImage.setImageBitmap(bitmap);

	    mResizeWidth = intent.getIntExtra(EXTRA_RESIZE_WIDTH, -1);
	    mCircle = intent.getBooleanExtra(EXTRA_CIRCLE, false);

	    // Runs after mCircle is read, since that flag decides which zone view is bound.
	    initCropZoneAndHandle();

	    final Button buttonOk = (Button) findViewById(R.id.buttonOk);
	    buttonOk.setOnClickListener(mButtonOkOnClickListener);

	    final Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
	    buttonCancel.setOnClickListener(mButtonCancelOnClickListener);
	}

    }

    /**
     * View sizes are not known yet in onCreate, so measuring waits for the first focus gain;
     * mFirstTime keeps later focus changes from resetting the user's crop zone.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

	super.onWindowFocusChanged(hasFocus);

	if (mFirstTime) {
	    initImageValues();
	    final int initWidth = (int) (100 * mDensity);
	    // Resizing before moving lets moveCropZone clamp with the new 100 dp size; the zone then
	    // starts centered in the image view.
	    resizeCropZone(initWidth, initWidth);
	    moveCropZone((mImageWidth - initWidth) / 2, (mImageHeight - initWidth) / 2);

	    mFirstTime = false;
	}

    }

    /**
     * Picks the square or circle zone view, hides the other, and keeps the layout params objects
     * that later moves and resizes mutate in place.
     */
    private void initCropZoneAndHandle() {

	if (mCircle) {
	    mCropZone = findViewById(R.id.cropZoneCircle);
	    findViewById(R.id.cropZoneSquare).setVisibility(View.GONE);
	} else {
	    mCropZone = findViewById(R.id.cropZoneSquare);
	    findViewById(R.id.cropZoneCircle).setVisibility(View.GONE);
	}

	mCropZoneLayoutParams = (FrameLayout.LayoutParams) mCropZone.getLayoutParams();
	mCropZone.setOnTouchListener(mCropZoneOnTouchListener);

	mHandle = (ImageView) findViewById(R.id.handle);
	mHandleLayoutParams = (FrameLayout.LayoutParams) mHandle.getLayoutParams();
	mHandleWidth = mHandle.getDrawable().getIntrinsicWidth();
	mHandle.setOnTouchListener(mHandleOnTouchListener);

    }

    /**
     * Computes how the bitmap fits the view: the axis whose ratio limits the fit fills the view
     * and the other axis gets a centered empty band.
     */
    private void initImageValues() {
	mImageWidth = mImage.getWidth();
	mImageHeight = mImage.getHeight();

	if (AppConfig.DEBUG)
	    Log.d("PHONEBOOK", TAG + "mImageWidth=" + mImageWidth);

	if (AppConfig.DEBUG)
	    Log.d("PHONEBOOK", TAG + "mImageHeight=" + mImageHeight);

	mDrawableRatio = (double) mBitmapWidth / mBitmapHeight;
	mImageRatio = (double) mImageWidth / mImageHeight;

	if (AppConfig.DEBUG)
	    Log.d("PHONEBOOK", TAG + "drawableRatio=" + mDrawableRatio);

	if (AppConfig.DEBUG)
	    Log.d("PHONEBOOK", TAG + "imageRatio=" + mImageRatio);

	// A bitmap proportionally narrower than the view fills the height; e.g. a 1000 by 2000 bitmap
	// (0.5) in a 600 by 800 view (0.75) gives scale 0.4, drawn width 400 and left margin (600 -
	// 400) / 2 = 100.
	if (mDrawableRatio < mImageRatio) {
	    mScaleFactor = (double) mImageHeight / mBitmapHeight;
	    mTopMargin = 0;
	    mLeftMargin = (int) ((mImageWidth - mScaleFactor * mBitmapWidth) / 2);
	} else {
	    mScaleFactor = (double) mImageWidth / mBitmapWidth;
	    mLeftMargin = 0;
	    mTopMargin = (int) ((mImageHeight - mScaleFactor * mBitmapHeight) / 2);
	}

	if (AppConfig.DEBUG)
	    Log.d("PHONEBOOK", TAG + "mScaleFactor=" + mScaleFactor);

	if (AppConfig.DEBUG)
	    Log.d("PHONEBOOK", TAG + "mTopMargin=" + mTopMargin);

	if (AppConfig.DEBUG)
	    Log.d("PHONEBOOK", TAG + "mLeftMargin=" + mLeftMargin);

    }

    /**
     * Places the zone's top-left corner at x, y, clamped to stay past the top and left bands and
     * to end one pixel before the parent's right and bottom edges less those bands. The right and
     * bottom checks test the requested x and y, so they override the left and top clamps when both
     * apply.
     */
    void moveCropZone(int x, int y) {
	int left = x;
	int top = y;
	if (left < mLeftMargin) {
	    left = mLeftMargin;
	}
	if (top < mTopMargin) {
	    top = mTopMargin;
	}
	if (x >= mParent.getWidth() - mLeftMargin - mCropZoneLayoutParams.width) {
	    left = mParent.getWidth() - mLeftMargin - mCropZoneLayoutParams.width - 1;
	}
	if (y >= mParent.getHeight() - mTopMargin - mCropZoneLayoutParams.height) {
	    top = mParent.getHeight() - mTopMargin - mCropZoneLayoutParams.height - 1;
	}
	mCropZoneLayoutParams.leftMargin = left;
	mCropZoneLayoutParams.topMargin = top;
	mCropZone.setLayoutParams(mCropZoneLayoutParams);
	updateHandlePosition();
    }

    /**
     * Applies a new size only if the zone would still end inside the parent less the band; an
     * oversized request is ignored entirely rather than clamped, and the position stays as it was.
     */
    void resizeCropZone(int width, int height) {
	if (mCropZoneLayoutParams.leftMargin + width < mParent.getWidth() - mLeftMargin) {
	    if (mCropZoneLayoutParams.topMargin + height < mParent.getHeight() - mTopMargin) {
		mCropZoneLayoutParams.width = width;
		mCropZoneLayoutParams.height = height;
		mCropZone.setLayoutParams(mCropZoneLayoutParams);
		updateHandlePosition();
	    }
	}
    }

    /**
     * In square mode the handle is centered on the zone's bottom-right corner; in circle mode it
     * is centered at 80% of the width and height from the top-left, which the handle listener's
     * division by 0.8 undoes.
     */
    private void updateHandlePosition() {

	if (mCircle) {
	    mHandleLayoutParams.leftMargin = (int) (mCropZoneLayoutParams.leftMargin + mCropZoneLayoutParams.width * 0.8 - mHandleWidth / 2);
	    mHandleLayoutParams.topMargin = (int) (mCropZoneLayoutParams.topMargin + mCropZoneLayoutParams.height * 0.8 - mHandleWidth / 2);
	} else {
	    mHandleLayoutParams.leftMargin = mCropZoneLayoutParams.leftMargin + mCropZoneLayoutParams.width - mHandleWidth / 2;
	    mHandleLayoutParams.topMargin = mCropZoneLayoutParams.topMargin + mCropZoneLayoutParams.height - mHandleWidth / 2;
	}
	mHandle.setLayoutParams(mHandleLayoutParams);

    }

}
