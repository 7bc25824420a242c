/*
 * Shows a list of photo sources, launches the matching gallery picker, camera or avatar activity
 * with a request code, and in onActivityResult turns whatever comes back into a Bitmap returned to
 * the caller under EXTRA_BITMAP. The caller's EXTRA_WITH_AVATAR decides whether a third row
 * appears. EXTRA_CROP decides whether a picked or shot image first goes through
 * ImageCroppingActivity, which writes into a private temp file that the crop branch then decodes.
 * Uncropped bitmaps larger than 160x160 are scaled down before being returned. Each branch ends
 * with setResult and finish, using RESULT_CANCELED when the launched activity did not return
 * RESULT_OK.
 */
package com.dalvato.widget;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.phonebook2.R;
import com.dalvato.tools.ImageTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Activity which displays a dialog list allowing to select a picture.<br>
 * 2 sources are available: the local gallery and the camera.<br>
 * If EXTRA_WITH_AVATAR is set to true, a third option allows to select a photo from an avatar provider.
 * If EXTRA_CROP is true (the default), the shot is first displayed in an activity which allows to crop the photo.
 * The resulting bitmap is returned to the calling activity.
 *  
 * Attempts to create an instance of this activity should be done with startActivityForResult()
 */
public class AddPhotoActivity extends ListActivity {

    public static final String EXTRA_BITMAP = "EXTRA_BITMAP";
    /**
     * Result codes handed back to the caller. The values 1 to 3 stay clear of the platform's
     * RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell apart a gallery or camera
     * bitmap, an avatar selection, an error and a cancel.
     */
    public static final int SELECT_PHOTO_LOCAL = 2;
    public static final int SELECT_PHOTO_AVATAR = 1;
    public static final int SELECT_PHOTO_ERROR = 3;
    public static final String EXTRA_CROP = "EXTRA_CROP";
    public static final String EXTRA_WITH_AVATAR = "EXTRA_WITH_AVATAR";
    public static final String EXTRA_AVATAR_ID = "EXTRA_AVATAR_ID";
    /**
     * Log lines go under the tag "PHONEBOOK" and are prefixed with this string so that this
     * class's messages can be told apart.
     */
    private static final String TAG = AddPhotoActivity.class.getSimpleName() + " - ";

    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them to know
     * which launched activity is answering, so each must stay distinct.
     */
    private static final int REQUEST_PICK_PHOTO = 0;
    private static final int REQUEST_TAKE_PICTURE = 1;
    private static final int REQUEST_CROP_IMAGE = 2;
    private static final int REQUEST_PICK_AVATAR = 3;
    /**
     * File in the app's private files directory that both the camera and the cropper write into.
     * getFileStreamPath resolves it to the same path in doTakePicture and in onActivityResult.
     */
    private static final String TEMP_FILE_NAME = "temp_picture.jpg";

    /**
     * Implicit action used to find the avatar provider. It is built from the class name, so it
     * reads "com.dalvato.widget.AddPhotoActivity.PICK_AVATAR".
     */
    public static final String ACTION_PICK_AVATAR = AddPhotoActivity.class.getName() + ".PICK_AVATAR";

    /**
     * Bounding box in pixels for returned photos. An uncropped image exceeding it on either side
     * is passed to ImageTools.scaleDown, and the width is also handed to the cropper as
     * EXTRA_RESIZE_WIDTH.
     */
    private static final int RESIZE_WIDTH = 160;
    private static final int RESIZE_HEIGHT = 160;

    /**
     * Both are read once from the launching intent in onCreate. mWithAvatar sets the adapter's row
     * count, and mCrop decides, for each result, whether to launch the cropper.
     */
    private boolean mWithAvatar;
    private boolean mCrop;

    /**
     * Provides the font used to display the entries.
     */
    public interface IGetFont {
    	public IGetFont getManageNewGetFont();
        public String getFont();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The no-title feature has to be requested before setContentView, since window features
        // can no longer be requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.add_photo);

        mWithAvatar = getIntent().getBooleanExtra(EXTRA_WITH_AVATAR, false);
        // Cropping defaults to on when the caller passes no EXTRA_CROP, while the avatar row
        // defaults to hidden.
        mCrop = getIntent().getBooleanExtra(EXTRA_CROP, true);

        setListAdapter(new BSelectModeAdapter());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Resolved before the switch because the pick, camera and crop branches all work on this
        // same temp file path.
        final File tempFile = getFileStreamPath(TEMP_FILE_NAME);

        switch (requestCode) {
            case REQUEST_PICK_PHOTO: {
                // A cancelled gallery pick also ends this activity, so the caller receives
                // RESULT_CANCELED rather than seeing the source list again.
                if (resultCode != RESULT_OK) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    final Uri imageUri = data.getData();
                    if (mCrop) {
                        // Deleting and recreating the temp file empty gives the cropper a fresh
                        // output target, so the crop branch later decodes only what the cropper
                        // wrote. An IOException here is rethrown as an AssertionError, which
                        // nothing in this class catches.
                        deleteFile(TEMP_FILE_NAME);
                        try {
                            openFileOutput(TEMP_FILE_NAME, Context.MODE_PRIVATE).close();
                        }
                        catch (IOException ex) {
                            throw new AssertionError(ex);
                        }
                        doCropImage(imageUri, tempFile);
                    } else {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // try to decrease the bitmap size if the selected image is too big. 
                        options.inSampleSize  = 2; 

                        try {
                            // openInputStream may throw FileNotFoundException, which is caught
                            // below and turned into SELECT_PHOTO_ERROR. The finally block closes
                            // the stream even if decoding throws, and a failure to close is only
                            // logged.
                            final InputStream in = getContentResolver().openInputStream(imageUri);
                            Bitmap bmpPhoto;
                            try {
                                bmpPhoto = BitmapFactory.decodeStream(in, null, options);
                            } finally {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    Log.e("PHONEBOOK", TAG + "onActivityResult", e);
                                }
                            }
                            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "image dimensions: width=" + options.outWidth + " height=" + options.outHeight);
                            // With inSampleSize 2 the decoder keeps every second pixel, so a
                            // 1200x800 image decodes to about 600x400. outWidth and outHeight hold
                            // that decoded size, which exceeds 160 and triggers scaleDown. The
                            // larger bitmap is recycled once the smaller copy exists, to release
                            // its pixel memory.
                            if (options.outWidth > RESIZE_WIDTH || options.outHeight > RESIZE_HEIGHT) {
                                final Bitmap resizedBitmap = ImageTools.scaleDown(bmpPhoto, RESIZE_WIDTH, RESIZE_HEIGHT);
                                bmpPhoto.recycle();
                                bmpPhoto = resizedBitmap;
                            }
                            Intent result = new Intent();
                            // The bitmap travels to the caller as a Parcelable extra inside the
                            // result intent.
                            result.putExtra(EXTRA_BITMAP, bmpPhoto);
                            setResult(SELECT_PHOTO_LOCAL, result);
                            finish();
                        } catch (FileNotFoundException e) {
                            Log.e("PHONEBOOK", TAG + "onActivityResult", e);
                            setResult(SELECT_PHOTO_ERROR);
                            finish();
                        }
                    }
                }
                break;
            }

            case REQUEST_TAKE_PICTURE: {
                if (resultCode != RESULT_OK) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "data=" + data);
                    if (data != null) {
                        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "data.getData()=" + data.getData());
                    }
                    // When the result intent carries a URI, the photo is decoded from it.
                    // Otherwise the temp file that doTakePicture passed as EXTRA_OUTPUT is
                    // decoded, and its file URI becomes the crop source.
                    Uri imageUri = null;
                    Bitmap bmpPhoto = null;
                    if (data != null && data.getData() != null) {
                        try {
                            bmpPhoto = ImageTools.retryDecodeUri(getContentResolver(), data.getData());
                        } catch (FileNotFoundException e) {
                            Log.e("PHONEBOOK", TAG + "onActivityResult", e);
                            setResult(SELECT_PHOTO_ERROR);
                            finish();
                            // This break leaves the switch case, skipping the crop and result
                            // steps below, because the error result is already set.
                            break;
                        }
                        imageUri = data.getData();
                    } else {
                        bmpPhoto = ImageTools.retryDecodeFile(tempFile.getAbsolutePath());
                        imageUri = Uri.fromFile(tempFile);
                    }
                    // When neither decode produced a bitmap, the Bitmap carried in the intent's
                    // "data" extra is used instead. imageUri is cleared so that this bitmap is
                    // returned directly rather than cropped.
                    if (bmpPhoto == null && data != null && data.getParcelableExtra("data") != null) {
                        // retrieve the picture thumbnail
                        final Parcelable object = data.getParcelableExtra("data");
                        if (object != null && object instanceof Bitmap) {
                            bmpPhoto = (Bitmap) object;
                            imageUri = null;
                        }
                    }
                    // Cropping needs a source URI, so a result holding only the "data" bitmap
                    // skips the cropper even when mCrop is true. In the temp-file case, the
                    // cropper reads from and writes to the same file.
                    if (mCrop && imageUri != null) {
                        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "imageUriStr=" + imageUri);
                        doCropImage(imageUri, tempFile);
                    } else {
                        // The same 160x160 bound as on the gallery path, here checked on the
                        // decoded bitmap itself. A null bitmap skips the resize and yields
                        // SELECT_PHOTO_ERROR below.
                        if (bmpPhoto != null && (bmpPhoto.getWidth() > RESIZE_WIDTH || bmpPhoto.getHeight() > RESIZE_HEIGHT)) {
                            final Bitmap resizedBitmap = ImageTools.scaleDown(bmpPhoto, RESIZE_WIDTH, RESIZE_HEIGHT);
                            bmpPhoto.recycle();
                            bmpPhoto = resizedBitmap;
                        }
                        final Intent result = new Intent();
                        if (bmpPhoto != null) {
                            result.putExtra(EXTRA_BITMAP, bmpPhoto);
                            setResult(SELECT_PHOTO_LOCAL, result);
                        } else {
                            setResult(SELECT_PHOTO_ERROR, result);
                        }
                        finish();
                    }
                }
                break;
            }

            case REQUEST_CROP_IMAGE: {
                if (resultCode != RESULT_OK) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "tempFile.getAbsolutePath()=" + tempFile.getAbsolutePath());

                    // The cropper was told to write its output into the temp file through
                    // EXTRA_OUTPUT, so that file is decoded here. The cropped bitmap is returned
                    // without the 160x160 check; its size is left to the EXTRA_RESIZE_WIDTH given
                    // to the cropper.
                    final Bitmap resultBitmap = ImageTools.retryDecodeFile(tempFile.getAbsolutePath());
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "resultBitmap=" + resultBitmap);
                    if (AppConfig.DEBUG && resultBitmap != null) Log.d("PHONEBOOK", TAG + "cropped image dimensions: width=" + resultBitmap.getWidth() + " height=" + resultBitmap.getHeight());

                    final Intent result = new Intent();
                    if (resultBitmap != null) {
                        result.putExtra(EXTRA_BITMAP, resultBitmap);
                        setResult(SELECT_PHOTO_LOCAL, result);
                    } else {
                        setResult(SELECT_PHOTO_ERROR, result);
                    }
                    finish();
                }
                break;
            }

            case REQUEST_PICK_AVATAR: {
                if (resultCode != RESULT_OK) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    // The avatar provider's result intent is passed through unchanged, so whatever
                    // extras it set reach the caller under SELECT_PHOTO_AVATAR.
                    setResult(SELECT_PHOTO_AVATAR, data);
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Do crop image thanks to our internal cropping activity
     */
    private void doCropImage(Uri imageUri, File output) throws AssertionError {
        // The cropper reads the image from the intent data and receives the output file URI, the
        // target width and a circle flag copied from this activity's own launch intent (false when
        // absent). Its answer arrives in onActivityResult under REQUEST_CROP_IMAGE.
        final Intent intent = new Intent(this, ImageCroppingActivity.class);
        intent.setData(imageUri);
        intent.putExtra("EXTRA_OUTPUT", Uri.fromFile(output));
        intent.putExtra("EXTRA_RESIZE_WIDTH", RESIZE_WIDTH);
        intent.putExtra("EXTRA_CIRCLE", getIntent().getBooleanExtra("EXTRA_CIRCLE", false));
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int a_Position, long id) {
        // Positions match the rows built by BSelectModeAdapter.getView: 0 is the gallery, 1 the
        // camera and 2 the avatar. Row 2 exists only when mWithAvatar is true.
        switch (a_Position) {
            case 0:
                doPickPhotoAction();
                break;

            case 1:
                doTakePicture();
                break;

            case 2:
                doPickAvatar();
                break;

            default:
                break;
        }
    }

    /**
     * Lets the user pick an image from the available content providers.
     */
    private void doPickPhotoAction() {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * Allows to take a picture with the embedded camera application.
     */
    private void doTakePicture() {
        // The temp file is deleted and recreated empty before each shot. MODE_WORLD_WRITEABLE lets
        // processes outside this app write to it, which the camera activity does through the
        // EXTRA_OUTPUT file URI.
        deleteFile(TEMP_FILE_NAME);
        try {
            openFileOutput(TEMP_FILE_NAME, Context.MODE_WORLD_WRITEABLE).close();
        } catch (IOException ex) {
            throw new AssertionError(ex);
        }
        final File tempFile = getFileStreamPath(TEMP_FILE_NAME);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        // request low quality
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, REQUEST_TAKE_PICTURE);
    }

    private void doPickAvatar() {
        // The avatar provider is found only through ACTION_PICK_AVATAR, and its result is
        // forwarded as-is in onActivityResult.
        startActivityForResult(new Intent(ACTION_PICK_AVATAR), REQUEST_PICK_AVATAR);
    }

    /**
     * Both accessors return null here, so getIconView never looks up a custom font and the rows
     * keep the default typeface.
     */
    public IGetFont getManageNewGetFont() {
        return null;
    }

    public String getFont() {
        return null;
    }


    /**
     * Builds the source rows in code rather than from a layout, each one an icon followed by a
     * label. convertView is not reused, so every getView call creates a new row.
     */
    public class BSelectModeAdapter extends BaseAdapter {

        /**
         * Entries available:<br>
         * - local gallery<br>
         * - camera<br>
         * - avatar (only with EXTRA_WITH_AVATAR)
         */
        public int getCount() {
            return mWithAvatar ? 3:2;
        }

        public Object getItem(int a_Position) {
            return a_Position;
        }

        public long getItemId(int a_Position) {
            return a_Position;
        }

        /**
         * Any position other than 0 to 2 returns null, which getCount's limit of at most 3 rows
         * keeps from being requested.
         */
        public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
            View res = null;
            // presented elements depend on the position
            switch (a_Position) {
                // local
                case 0:
                    res = getIconView(R.drawable.icon_medium_photo_album, R.string.add_photo_camera_album);
                    break;

                // camera
                case 1:
                    res = getIconView(R.drawable.icon_medium_photo_take, R.string.add_photo_camera);
                    break;

                // avatar
                case 2:
                    res = getIconView(R.drawable.icon_medium_photo_avatar, R.string.add_photo_avatar);
                    break;
            }
            return res;
        }

        /**
         * Create the icon view associated with a select picture mode
         * @param a_IconId
         *            id of the icon image view
         * @param a_TextId
         *            id of the associated text
         * @return the icon view
         */
        public View getIconView(int a_IconId, int a_TextId) {
            final TextView text = new TextView(AddPhotoActivity.this);
            text.setTextColor(getResources().getColor(R.color.solid_grey_dark));
            
            final ImageView image = new ImageView(AddPhotoActivity.this);
            image.setImageResource(a_IconId);
            // Margins here are raw pixel values and are not scaled for screen density.
            final LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageLayoutParams.bottomMargin = 5;
            imageLayoutParams.topMargin = 5;
            imageLayoutParams.leftMargin = 12;
            image.setLayoutParams(imageLayoutParams);

            text.setText(a_TextId);
            // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
            // scaling it a second time.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_add_photo));
            if (getManageNewGetFont() != null && getFont() != null) {
                final Typeface font = AppResProxy.getFont(AddPhotoActivity.this, getFont());
                if (font != null) {
                    text.setTypeface(font);
                }
            }
            // The label fills the row height, so CENTER_VERTICAL centres it beside the icon.
            final LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
            textLayoutParams.leftMargin = 10;
            text.setLayoutParams(textLayoutParams);
            text.setGravity(Gravity.CENTER_VERTICAL);

            // A LinearLayout is horizontal by default, so the icon sits to the left of its label.
            final LinearLayout item = new LinearLayout(AddPhotoActivity.this);
            item.addView(image);
            item.addView(text);
            return item;
        }

		public boolean areAllItemsSelectable() {
			return true;
		}
    }
}
