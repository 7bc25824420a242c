/*
 * Lets the user edit or create their own profile in the User content provider and pushes the
 * values to the RCS social network account. onCreate queries User.CONTENT_URI: if a row exists,
 * its Uri is kept and the activity enters STATE_EDIT, otherwise STATE_INSERT, and the entry
 * builders fill the views from the cursor or show the default avatar. The photo button opens
 * AddPhotoActivity, whose result sets mPhoto and mPhotoChanged, and a long click offers to reset
 * the photo. The save button calls doSaveAction, which picks save() or create() by mState; both
 * build ContentValues through fillValues. mState, mUri, the text fields and the photo survive
 * recreation through the instance-state bundle.
 */
package com.dalvato.phonebook.profile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.provider.User;
import com.dalvato.provider.UserTools;
import com.dalvato.service.rcs.RcsReceiver;
import com.dalvato.service.rcs.RcsSocialNetWorkClient;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider.AccountColumns;
import com.dalvato.widget.AddPhotoActivity;
import com.dalvato.widget_ex.ActivityTracker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Used to edit the user's own profile, based on the user's data in the User provider.
 */
public class EditMyProfileActivity extends ActivityTracker implements
        View.OnClickListener, View.OnLongClickListener {
    
    public static final int MENU_ITEM_SAVE = 1;
    public static final int MENU_ITEM_DONT_SAVE = 2;
    public static final int MENU_ITEM_ADD = 5;
    
    public static final int MENU_ITEM_PHOTO = 6;
    
    /**
     * Sent with the AddPhotoActivity request and matched again in onActivityResult to tell its
     * result from any other.
     */
    public static final int REQUEST_CODE_SELECT_PHOTO = 11;
    
    private static final String TAG = "EditMyProfileActivity";
    /**
     * Dialog ids for showDialog; onCreateDialog builds RESET_PHOTO_DIALOG itself and hands any
     * other id to the superclass.
     */
    private static final int LABEL_PICKER_ALL_TYPES_DIALOG = 1;
    private static final int DELETE_CONFIRMATION_DIALOG = 2;
    private static final int RESET_PHOTO_DIALOG = 3;
    
    /**
     * Values of mState; if onCreate leaves STATE_UNKNOWN, the activity finishes at once, and
     * doSaveAction uses the value to choose between update and insert.
     */
    protected static final int STATE_UNKNOWN = 0;
    protected static final int STATE_EDIT = 1;
    protected static final int STATE_INSERT = 2;
    
    protected EditText mDisplayNameView;
    protected EditText mWebUrlView;
    
    protected Button mPhotoButton;
    
    /**
     * A null value means no photo; together with mPhotoChanged it decides whether fillValues
     * writes PNG bytes, a null _photo, or leaves _photo out.
     */
    protected BitmapDrawable mPhoto;
    
    protected Context mContext;
    
    /**
     * Set only when a profile row exists or after a successful insert; save() parses its last path
     * segment as the row id.
     */
    private Uri mUri = null;
    private Cursor mCursor;
    /**
     * True only after the insert branch of onCreate; it is carried through the saved state with
     * the other fields.
     */
    private boolean mInsert;
    
    // The current state of the activity.
    protected int mState;
    
    // whether the photo was modified
    private boolean mPhotoChanged = false;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mContext = this;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.edit_myprofile);
        mDisplayNameView = (EditText) findViewById(R.id.displayname);
        mWebUrlView = (EditText) findViewById(R.id.weburl);
        
        mPhotoButton = (Button) findViewById(R.id.photoImage);
        mPhotoButton.setOnLongClickListener(this);
        mPhotoButton.setOnClickListener(this);
        
        Button saveButton = (Button) findViewById(R.id.yes_button);
        saveButton.setText(R.string.button_save);
        saveButton.setOnClickListener(this);
        Button resetButton = (Button) findViewById(R.id.no_button);
        resetButton.setText(R.string.button_cancel);
        resetButton.setOnClickListener(this);
        
        mState = STATE_UNKNOWN;
        
        final Intent intent = getIntent();
        // The action starts as insert and becomes edit only when the query below returns at least
        // one row.
        String action = Intent.ACTION_INSERT;
        
        // Edit if a profile already exists, insert otherwise
        mCursor = mContext.getContentResolver().query(User.CONTENT_URI,
                                                      UserTools.USER_PROFILEINFO_PROJECTION,
                                                      null,
                                                      null,
                                                      "");
        if (null != mCursor) {
            
            // Only the first row is used, so with several profile rows the first one is edited;
            // moveToFirst also leaves the cursor positioned for buildEntriesForEdit.
            if (mCursor.moveToFirst()) {
                // The id column is read as an int and appended as text, so a row with id 7 gives
                // the provider Uri followed by "/7".
                mUri = Uri.withAppendedPath(User.CONTENT_URI, Long.toString(mCursor.getInt(UserTools.ID_COLUMN_INDEX)));
                action = Intent.ACTION_EDIT;
            }
            // Hands the cursor's lifecycle to the activity, so it stays open for
            // buildEntriesForEdit and is not closed here.
            startManagingCursor(mCursor);
        }
        
        if (action.equals(Intent.ACTION_EDIT) && mUri != null) {
            // On recreation icicle is non-null and the views are filled by onRestoreInstanceState
            // instead, so the cursor values do not overwrite what the user typed.
            if (icicle == null) {
                buildEntriesForEdit(getIntent().getExtras());
                buildViews();
            }
            
            mState = STATE_EDIT;
        } else if (action.equals(Intent.ACTION_INSERT)) {
            if (icicle == null) {
                buildEntriesForInsert(getIntent().getExtras());
                buildViews();
            }
            
            mState = STATE_INSERT;
            mInsert = true;
        }
        
        if (mState == STATE_UNKNOWN) {
            Log.e(TAG, "Cannot resolve intent: " + intent);
            finish();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones read in onRestoreInstanceState.
        outState.putInt("state", mState);
        outState.putBoolean("insert", mInsert);
        outState.putParcelable("uri", mUri);
        outState.putString("displayname", mDisplayNameView.getText().toString());
        outState.putString("weburl", mWebUrlView.getText().toString());
        
        if (mPhoto != null) {
            // The bitmap is stored directly; an explicit null makes the restore path fall back to
            // the default avatar and the add-picture label.
            outState.putParcelable("photo", mPhoto.getBitmap());
        } else {
            outState.putParcelable("photo", null);
        }
        outState.putBoolean("photoChanged", mPhotoChanged);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // This runs after onCreate, so the saved state replaces the state onCreate derived from
        // the query.
        mState = inState.getInt("state");
        mInsert = inState.getBoolean("insert");
        mUri = (Uri) inState.getParcelable("uri");
        
        mDisplayNameView.setText(inState.getString("displayname"));
        mWebUrlView.setText(inState.getString("weburl"));
        
        // Rebuilds the photo button exactly as buildEntriesForEdit and the reset listener do, so
        // all three paths show the same views for the same photo.
        Bitmap photo = (Bitmap) inState.getParcelable("photo");
        
        if (photo != null) {
            mPhoto = new BitmapDrawable(photo);
            mPhotoButton.setBackgroundDrawable(mPhoto);
            mPhotoButton.setText("");
        } else {
            mPhotoButton.setBackgroundResource(R.drawable.avatar_default_man_60);
            mPhotoButton.setText(R.string.add_picture);
        }
        
        // Restored so a photo picked or reset before recreation is still written on save.
        mPhotoChanged = inState.getBoolean("photoChanged");
        
        buildViews();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_SELECT_PHOTO:
            // AddPhotoActivity's result code tells which extra carries the photo: an avatar
            // resource id or a bitmap.
            if (resultCode == AddPhotoActivity.SELECT_PHOTO_AVATAR) {
                // an avatar was picked
                int avatarId = data.getIntExtra("EXTRA_AVATAR_ID", -1);
                // The avatar extra is a drawable resource id that is decoded into a bitmap here.
                mPhoto = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), avatarId));
                mPhotoChanged = true;
                mPhotoButton.setBackgroundDrawable(mPhoto);
                mPhotoButton.setText("");
            } else if (resultCode == AddPhotoActivity.SELECT_PHOTO_LOCAL) {
                // a photo was picked
                Bitmap bmp = data.getParcelableExtra("EXTRA_BITMAP");
                // A locally picked photo arrives as a Bitmap parcelable in the result intent.
                mPhoto = new BitmapDrawable(bmp);
                mPhotoChanged = true;
                mPhotoButton.setBackgroundDrawable(mPhoto);
                mPhotoButton.setText("");
            }
            break;
        default:
            // Request codes other than the photo picker are passed on unchanged.
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
    
    /**
     * Called after the entries are filled and after a restore; it has no body here, so a subclass
     * can add view setup.
     */
    protected void buildViews() {
    
    }
    
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
        
        case R.id.photoImage:
            // Returning true consumes the long click, so the photo picker that a plain click opens
            // is not also started.
            showDialog(RESET_PHOTO_DIALOG);
            return true;
        
        }
        
        return false;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
        case R.id.photoImage:
        
            // choose the photo from system besides the pics of rcs
            Intent intent = new Intent(this, AddPhotoActivity.class);
            // Tells AddPhotoActivity whether to offer avatars besides local pictures; its choice
            // returns through onActivityResult.
            intent.putExtra("EXTRA_WITH_AVATAR", AppConfig.ENABLE_PHOTO_WITH_AVATAR);
            startActivityForResult(intent, REQUEST_CODE_SELECT_PHOTO);
            break;
        
        case R.id.addMore:
            doAddAction();
            break;
        case R.id.yes_button:
            doSaveAction();
            break;
        case R.id.no_button:
            doRevertAction();
            break;
        default:
            break;
        }
    }
    
    private void doAddAction() {
        // Removing first makes showDialog call onCreateDialog again instead of reusing a cached
        // dialog.
        removeDialog(LABEL_PICKER_ALL_TYPES_DIALOG);
        showDialog(LABEL_PICKER_ALL_TYPES_DIALOG);
    }
    
    protected void doRevertAction() {
        finish();
    }
    
    /**
     * Sets mPhotoChanged as well as clearing mPhoto, so fillValues puts a null _photo and save()
     * sends a null photo to RCS.
     */
    private final DialogInterface.OnClickListener mResetPhotoDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int whichButton) {
            mPhoto = null;
            mPhotoChanged = true;
            mPhotoButton.setBackgroundResource(R.drawable.avatar_default_man_60);
            mPhotoButton.setText(R.string.add_picture);
        }
    };
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case RESET_PHOTO_DIALOG:
            // The negative button has no listener and only dismisses; setCancelable(false) means
            // the back key cannot dismiss the dialog.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.resetPhotoConfirmation_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.resetPhotoConfirmation)
                    .setNegativeButton(R.string.button_no, null)
                    .setPositiveButton(R.string.button_yes, mResetPhotoDialogListener).setCancelable(false)
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * Handles the state and prepares the appropriate action
     */
    protected void doSaveAction() {
        // finish() runs in every case, including an unknown state; the result is set to RESULT_OK
        // only inside save() or create() when they store data.
        switch (mState) {
        case STATE_EDIT:
            save();
            break;
        case STATE_INSERT:
            create();
            break;
        default:
            Log.e(TAG, "Unknown state in doSaveOrCreate: " + mState);
            break;
        }
        finish();
    }
    
    /**
     * Saves the edited profile values and pushes them to the RCS account.
     */
    private void save() {
        // Get values from UI
        ContentValues coreValues = new ContentValues();
        
        // First elements
        fillValues(coreValues);
        
        // Update if something changed
        if (coreValues.size() > 0) {
            // mUri is non-null here because STATE_EDIT is only set when onCreate found a row.
            long id = Long.parseLong(mUri.getLastPathSegment());
            UserTools.updateData(this, coreValues, id);
            
            // Keys missing from coreValues read as null, so a blank name or an unchanged photo
            // reaches updateUser as null.
            SocialNetworkAccess snAccess = SocialNetworkAccess.create(this);
            snAccess.updateUser(SocialNetworkType.RCS,
                                (String) coreValues.get("_displayname"),
                                (byte[]) coreValues.get("_photo"));
            
            // -1 marks that no RCS account was found; only the first account of that type is used.
            long snAccountId = -1;
            Cursor cur = snAccess.getAccountsByType(SocialNetworkType.RCS);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    snAccountId = cur.getLong(AccountColumns.INDEX_ID);
                }
                cur.close();
            }
            if (snAccountId == -1) {
                Log.w("PHONEBOOK", "EditMyProfileActivitySn account for RCS doesn't exist");
            } else {
                
                SocialNetworkService snsService = SocialNetworkService.getInstance(this);
                // The client is cast to the RCS type because the account was looked up by
                // SocialNetworkType.RCS.
                RcsSocialNetWorkClient rcsSnClient = (RcsSocialNetWorkClient) snsService.getSocialNetworkClient(snAccountId);
                String displayName = mDisplayNameView.getText().toString();
                // Uses the same non-blank test as fillValues, so a whitespace-only field is never
                // pushed.
                if (displayName != null && TextUtils.isGraphic(displayName)) {
                    rcsSnClient.setUserDisplayName(displayName);
                }
                String websiteName = mWebUrlView.getText().toString();
                if (websiteName != null && TextUtils.isGraphic(websiteName)) {
                    rcsSnClient.setUserWebsite(websiteName);
                }
                
                // Mirrors the photo rule in fillValues: PNG bytes when a photo is set, null to
                // clear, nothing when the photo is unchanged.
                if (mPhotoChanged) {
                    if (mPhoto != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        mPhoto.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
                        rcsSnClient.setUserPhoto(stream.toByteArray());
                    } else {
                        rcsSnClient.setUserPhoto(null);
                    }
                }
            }
            
            // Reached only when at least one value was filled; for example, with both fields blank
            // and the photo unchanged, nothing is written, no toast appears, and the activity just
            // finishes.
            setResult(RESULT_OK);
            Toast.makeText(this, R.string.profileSavedToast, Toast.LENGTH_SHORT).show();
            
            // Carries the row id and whether the photo changed.
            RcsReceiver.sendUserInfoUpdated(mContext, id, mPhotoChanged);
        }
        
    }
    
    /**
     * Creates the user profile from the entered values.
     */
    private void create() {
        ContentValues coreValues = new ContentValues();
        // First elements
        fillValues(coreValues);
        
        // perform the actual insertion
        mUri = mContext.getContentResolver().insert(User.CONTENT_URI, coreValues);
        
        // A null Uri from insert skips the rest, so no result or toast is set, though doSaveAction
        // still finishes the activity.
        if (mUri != null) {
            
            long id = Long.parseLong(mUri.getLastPathSegment());
            SocialNetworkAccess snAccess = SocialNetworkAccess.create(this);
            snAccess.updateUser(SocialNetworkType.RCS,
                                (String) coreValues.get("_displayname"),
                                (byte[]) coreValues.get("_photo"));
            
            setResult(RESULT_OK);
            Toast.makeText(this, R.string.contactCreatedToast, Toast.LENGTH_SHORT).show();
            // For a new profile, the photo-changed flag is always passed as true.
            RcsReceiver.sendUserInfoUpdated(mContext, id, true);
        }
    }
    
    /**
     * TextUtils.isGraphic is false for empty or whitespace-only text, so a field such as "  " adds
     * no key to coreValues.
     */
    private void fillValues(ContentValues coreValues) {
        String displayName = mDisplayNameView.getText().toString();
        if (displayName != null && TextUtils.isGraphic(displayName)) {
            coreValues.put("_displayname", displayName);
        }
        
        String websiteName = mWebUrlView.getText().toString();
        if (websiteName != null && TextUtils.isGraphic(websiteName)) {
            coreValues.put("_weburl", websiteName);
        }
        
        // _photo is included only when the photo changed: PNG bytes for a set photo, an explicit
        // null after a reset.
        if (mPhotoChanged) {
            if (mPhoto != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                mPhoto.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
                coreValues.put("_photo", stream.toByteArray());
            } else {
                coreValues.putNull("_photo");
            }
        }
    }
    
    /**
     * Populate the views with the values from the profile cursor
     */
    private void buildEntriesForEdit(final Bundle bundle) {
        // Relies on onCreate having moved the cursor to the first row; the column indexes match
        // USER_PROFILEINFO_PROJECTION.
        if (null != mCursor) {
            mDisplayNameView.setText(mCursor.getString(UserTools.DISPLAYNAME_COLUMN_INDEX));
            mWebUrlView.setText(mCursor.getString(UserTools.WEBURL_COLUMN_INDEX));
            byte[] oPhoto = mCursor.getBlob(UserTools.PHOTO_COLUMN_INDEX);
            // A null blob leaves mPhoto as it was, so the default avatar and the add-picture label
            // are shown.
            if (oPhoto != null) {
                InputStream is = new ByteArrayInputStream(oPhoto);
                mPhoto = new BitmapDrawable(BitmapFactory.decodeStream(is));
            }
            if (mPhoto == null) {
                mPhotoButton.setBackgroundResource(R.drawable.avatar_default_man_60);
                mPhotoButton.setText(R.string.add_picture);
            } else {
                mPhotoButton.setBackgroundDrawable(mPhoto);
                mPhotoButton.setText("");
            }
        }
    }
    
    /**
     * Only sets the default avatar and label; the text fields keep whatever the layout gives them.
     */
    private void buildEntriesForInsert(final Bundle bundle) {
        
        mPhotoButton.setBackgroundResource(R.drawable.avatar_default_man_60);
        mPhotoButton.setText(R.string.add_picture);
    }
}
