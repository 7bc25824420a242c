/*
 * Lets the user choose a contact picture from the gallery, the camera or, optionally, an avatar
 * picker, and hands it back to the calling activity. Tapping a list row starts another activity
 * with a request code, and onActivityResult routes each reply by that code. Gallery and camera
 * images can first go through ImageCroppingActivity, which writes into a private temp file; that
 * file is shared between the camera and crop steps and is recreated before each use. A local
 * picture returns as a bitmap under EXTRA_BITMAP with result code SELECT_PHOTO_LOCAL, an avatar
 * returns its picker's data with SELECT_PHOTO_AVATAR, and a cancel at any step ends with
 * RESULT_CANCELED.
 */
package com.dalvato.contact;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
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
import com.dalvato.phonebook2.R;
import com.dalvato.tools.ImageTools;
import com.dalvato.widget.ImageCroppingActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AddPhotoActivity extends ListActivity {

  private static final String TAG = AddPhotoActivity.class.getSimpleName()
      + " - ";

  /**
   * Built from the full class name plus ".PICK_AVATAR"; doPickAvatar starts whatever activity
   * handles this action.
   */
  public static final String ACTION_PICK_AVATAR = AddPhotoActivity.class
      .getName()
      + ".PICK_AVATAR";

  // Maximum size in pixels of the returned picture :
  private static final int RESIZE_HEIGHT = 160;
  /**
   * Both bounds are checked separately, so a 200x100 image is scaled because its width exceeds
   * 160.
   */
  private static final int RESIZE_WIDTH = 160;

  // Input parameters :

  /**
   * Allow to put the option "Pick an avatar" to select one avatar to use for
   * the contact photo. (default: false)
   */
  public static final String EXTRA_WITH_AVATAR = "EXTRA_WITH_AVATAR";

  /**
   * Allow to crop the picture taken or picked. (default: true)
   */
  public static final String EXTRA_CROP = "EXTRA_CROP";

  // Result parameters :

  // Ouput parameter for when a bitmap is result :
  public static final String EXTRA_BITMAP = "EXTRA_BITMAP";

  // Output parameter for when an avatar is result :
  public static final String EXTRA_AVATAR_ID = "EXTRA_AVATAR_ID";

  /**
   * These result codes replace RESULT_OK and differ from RESULT_OK (-1) and RESULT_CANCELED (0),
   * so the caller can tell from resultCode alone whether the result is an avatar or a bitmap.
   */
  public static final int SELECT_PHOTO_AVATAR = 1;
  public static final int SELECT_PHOTO_LOCAL = 2;

  // Request code for start activity for result :
  private final static int REQUEST_PICK_PHOTO = 0;
  private final static int REQUEST_TAKE_PICTURE = 1;
  private final static int REQUEST_CROP_IMAGE = 2;
  private final static int REQUEST_PICK_AVATAR = 3;

  /* Constant for reuse of temporary files between requests */
  private final static String TEMP_FILE_NAME = "temp_picture.jpg";

  /**
   * Makes getCount return 3 instead of 2, which adds the avatar row.
   */
  private boolean mWithAvatar;
  private boolean mCrop;

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // Must come before setContentView; Android rejects window features requested after the content
    // is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.add_photo);

    // Extract the needed EXTRA
    mWithAvatar = getIntent().getBooleanExtra(EXTRA_WITH_AVATAR, false);
    mCrop = getIntent().getBooleanExtra(EXTRA_CROP, true);

    setListAdapter(new BSelectModeAdapter());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Same private file that doTakePicture hands to the camera and doCropImage names as the crop
    // output.
    final File tempFile = getFileStreamPath(TEMP_FILE_NAME);

    switch (requestCode) {
    case REQUEST_PICK_PHOTO: {
      if (resultCode != RESULT_OK) {
        setResult(RESULT_CANCELED);
        finish();
        break;
      }

      final Uri imageUri = data.getData();

      // When cropping, nothing is decoded here; the cropper writes into the temp file and its
      // reply arrives as REQUEST_CROP_IMAGE.
      if (mCrop) {
        // Delete temp file just to be sure that there are not
        // old stuff
        deleteFile(TEMP_FILE_NAME);

        try {
          // Create temp file to crop to
          openFileOutput(TEMP_FILE_NAME, MODE_WORLD_WRITEABLE).close();
        } catch (IOException e) {
          throw new AssertionError(e);
        }

        doCropImage(imageUri, tempFile);
      } else {
        Bitmap bitmap;

        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decodes at half width and height; after decoding, outWidth and outHeight hold the
        // sampled size, so a 1280x960 image gives 640x480, which still exceeds 160 and is scaled
        // down below.
        opts.inSampleSize = 2;
        try {

          final InputStream in = getContentResolver().openInputStream(imageUri);
          try {
            bitmap = BitmapFactory.decodeStream(in, null, opts);
          } finally {
            try {
              in.close();
            } catch (IOException e) {
              Log.e("PHONEBOOK", TAG + "onActivityResult", e);
            }
          }
          if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "image dimensions: width="
                + opts.outWidth + " height=" + opts.outHeight); //$NON-NLS-1$
          }
          if (opts.outWidth > RESIZE_WIDTH || opts.outHeight > RESIZE_HEIGHT) {
            final Bitmap scaledBitmap = ImageTools.scaleDown(bitmap,
                RESIZE_WIDTH, RESIZE_HEIGHT);
            // The full-size bitmap is recycled to free its pixels and the variable now holds the
            // scaled copy.
            bitmap.recycle();
            bitmap = scaledBitmap;
          }

          final Intent result = new Intent();
          result.putExtra(EXTRA_BITMAP, bitmap);
          setResult(SELECT_PHOTO_LOCAL, result);

          finish();
        } catch (FileNotFoundException e) {
          Log.e("PHONEBOOK", TAG + "onActivityResult", e);
          setResult(RESULT_CANCELED);
          finish();
        }
      }
      break;
    }
    case REQUEST_TAKE_PICTURE: {
      if (resultCode != RESULT_OK) {
        setResult(RESULT_CANCELED);
        finish();
        break;
      }

      if (AppConfig.DEBUG)
        Log.d("PHONEBOOK", TAG + "data=" + data);

      if (data != null) {
        if (AppConfig.DEBUG)
          Log.d("PHONEBOOK", TAG + "data.getData()=" + data.getData());
      }

      Bitmap bitmap;
      Uri imageToCropUri;

      // With EXTRA_OUTPUT set, the camera can reply with no data or no URI; the picture is then
      // read from the temp file passed in doTakePicture, otherwise from the returned URI.
      if (data == null || data.getData() == null) {
        bitmap = ImageTools.retryDecodeFile(tempFile.getAbsolutePath());
        imageToCropUri = Uri.fromFile(tempFile);
      } else {
        try {
          bitmap = ImageTools.retryDecodeUri(getContentResolver(), data
              .getData());
        } catch (FileNotFoundException e) {
          Log.e("PHONEBOOK", TAG + "onActivityResult", e);
          setResult(RESULT_CANCELED);
          finish();
          break;
        }
        imageToCropUri = data.getData();
      }

      // A bitmap larger than 160 on either side is scaled down whether or not cropping follows.
      if (bitmap.getWidth() > RESIZE_WIDTH
          || bitmap.getHeight() > RESIZE_HEIGHT) {
        final Bitmap scaledBitmap = ImageTools.scaleDown(bitmap, RESIZE_WIDTH,
            RESIZE_HEIGHT);
        bitmap.recycle();
        bitmap = scaledBitmap;
      }

      if (mCrop) {
        if (AppConfig.DEBUG)
          Log.d("PHONEBOOK", TAG + "imageUriStr=" + imageToCropUri); //$NON-NLS-1$
        // The crop reads from imageToCropUri, not from the scaled bitmap, and writes its output
        // over the temp file.
        doCropImage(imageToCropUri, tempFile);
      } else {
        final Intent result = new Intent();
        result.putExtra(EXTRA_BITMAP, bitmap);
        setResult(SELECT_PHOTO_LOCAL, result);

        finish();
      }

      break;
    }
    case REQUEST_CROP_IMAGE: {
      if (resultCode != RESULT_OK) {
        setResult(RESULT_CANCELED);
        finish();
        break;
      }
      
      if (AppConfig.DEBUG)
        Log.d("PHONEBOOK", TAG //$NON-NLS-1$
            + "tempFile.getAbsolutePath()=" + tempFile.getAbsolutePath()); //$NON-NLS-1$

      // The cropped picture is read back from the temp file rather than from the reply intent; no
      // size check is done here, the width limit having been passed to the cropper in doCropImage.
      final Bitmap resultBitmap = ImageTools.retryDecodeFile(tempFile
          .getAbsolutePath());

      if (AppConfig.DEBUG)
        Log.d("PHONEBOOK", TAG + "resultBitmap=" + resultBitmap); //$NON-NLS-1$
      
      if (AppConfig.DEBUG)
      {      
        Log.d("PHONEBOOK", TAG + "cropped image dimensions: width=" //$NON-NLS-1$
            + resultBitmap.getWidth() + " height=" + resultBitmap.getHeight());//$NON-NLS-1$
      }

      final Intent result = new Intent();
      result.putExtra(EXTRA_BITMAP, resultBitmap);
      setResult(SELECT_PHOTO_LOCAL, result);

      finish();
      break;
    }
    case REQUEST_PICK_AVATAR: {
      if (resultCode != RESULT_OK) {
        setResult(RESULT_CANCELED);
        finish();
        break;
      }

      // The avatar picker's result data is passed back unchanged
      setResult(SELECT_PHOTO_AVATAR, data);
      finish();
      break;
    }
    }
  }

  /**
   * The extra keys are plain strings, so they must match the names ImageCroppingActivity reads;
   * its reply comes back under REQUEST_CROP_IMAGE.
   */
  private void doCropImage(Uri photoUri, File outputFile) throws AssertionError {
    final Intent intent = new Intent(this, ImageCroppingActivity.class);
    intent.setData(photoUri);
    intent.putExtra("EXTRA_OUTPUT", Uri
        .fromFile(outputFile));
    intent.putExtra("EXTRA_RESIZE_WIDTH", RESIZE_WIDTH);
    startActivityForResult(intent, REQUEST_CROP_IMAGE);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int a_Position, long id) {

    // Positions follow the row order built in getView; position 2 exists only when mWithAvatar is
    // true.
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
    }
  }

  /**
   * Intent used to select the photo from the phone.
   */
  private void doPickPhotoAction() {
    // ACTION_GET_CONTENT with an image MIME type lets any content source supply a picture; the
    // chosen URI is handled under REQUEST_PICK_PHOTO.
    final Intent mediaPickerIntent = new Intent(Intent.ACTION_GET_CONTENT,
        null);
    mediaPickerIntent.setType("image/*");

    startActivityForResult(mediaPickerIntent, REQUEST_PICK_PHOTO);
  }

  private void doTakePicture() {
    // Delete temp file just to be sure that there are not
    // old stuff
    deleteFile(TEMP_FILE_NAME);

    // The file is emptied and recreated world-writable so the camera app, running in another
    // process, can write to it through the file URI; an IOException here is turned into an
    // AssertionError.
    try {
      // Create temp file to crop to
      openFileOutput(TEMP_FILE_NAME, MODE_WORLD_WRITEABLE).close();
    } catch (IOException e) {
      throw new AssertionError(e);
    }

    final File tempFile = getFileStreamPath(TEMP_FILE_NAME);
    final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

    startActivityForResult(intent, REQUEST_TAKE_PICTURE);
  }

  /**
   * Intent used to select an avatar.
   */
  private void doPickAvatar() {
    Intent mediaPickerIntent = new Intent(ACTION_PICK_AVATAR);
    startActivityForResult(mediaPickerIntent, REQUEST_PICK_AVATAR);
  }

  /**
   * Rows are built in code; getView ignores the convert view and creates a new row on every call.
   */
  public class BSelectModeAdapter extends BaseAdapter {

    public boolean areAllItemsSelectable() {
      return true;
    }

    public int getCount() {
      return mWithAvatar ? 3 : 2;
    }

    public Object getItem(int position) {
      return position;
    }

    public long getItemId(int a_Position) {
      return a_Position;
    }

    public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
      View view = null;

      // getCount never exceeds 3, so a position outside 0 to 2 never reaches this switch and the
      // null view is not returned.
      switch (a_Position) {
      case 0:
        view = getIconView(R.drawable.icon_medium_photo_album,
            R.string.add_photo_camera_album);
        break;
      case 1:
        view = getIconView(R.drawable.icon_medium_photo_take,
            R.string.add_photo_camera);
        break;
      case 2:
        view = getIconView(R.drawable.icon_medium_photo_avatar,
            R.string.add_photo_avatar);
        break;
      }

      return view;
    }

    /**
     * Builds a LinearLayout, horizontal by default, holding the icon and then its label; the
     * margins are in pixels, while the text size of 22 is in scaled pixels.
     */
    public View getIconView(int a_IconId, int a_TextId) {

      TextView name = new TextView(AddPhotoActivity.this);
      name.setTextColor(getResources().getColor(R.color.list_item_text));

      ImageView icon = new ImageView(AddPhotoActivity.this);
      icon.setImageResource(a_IconId);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      params.topMargin = params.bottomMargin = 5;
      params.leftMargin = 12;
      icon.setLayoutParams(params);

      name.setText(a_TextId);
      name.setTextSize(22);
      // The label fills the row height so that CENTER_VERTICAL centres the text beside the icon.
      params = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.FILL_PARENT);
      params.leftMargin = 10;
      name.setLayoutParams(params);
      name.setGravity(Gravity.CENTER_VERTICAL);

      LinearLayout ll = new LinearLayout(AddPhotoActivity.this);
      ll.addView(icon);
      ll.addView(name);

      return ll;
    }
  }
}
