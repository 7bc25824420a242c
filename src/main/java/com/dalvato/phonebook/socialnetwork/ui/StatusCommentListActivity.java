/*
 * Shows one stored status as a list header with its comments below, and lets the user post a
 * comment or repost the status through the social network service. onCreate reads the status and
 * the account's user row from SocialNetworkAccess, hides controls the account's network does not
 * support, builds the header and the adapter, and starts QueryAsyncTask to fetch the comments.
 * Three AsyncTasks do network work off the UI thread and update views in onPostExecute. While the
 * activity is paused they queue that update in mPendingResults, which onResume replays. mComments
 * is the same list the adapter displays, so tasks change it and then notify the adapter.
 */
package com.dalvato.phonebook.socialnetwork.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.client.Comment;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.ImageTools;
import org.apache.commons.lang3.StringUtils;
import com.dalvato.tools.Utils;
import com.dalvato.tools_ex.LayoutTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity presenting the list of comments of a status.
 */
public class StatusCommentListActivity extends ListActivity {
    /**
     * Prefix added to every log message from this class, so entries read as the class name
     * followed by " - ".
     */
    private static final String TAG = StatusCommentListActivity.class.getSimpleName() + " - ";
    
    /**
     * Ids passed to showDialog and handled in onCreateDialog; the retrieve problem closes the
     * activity, while the post problem only informs the user.
     */
    private static final int DIALOG_PROBLEM_RETRIEVE = 0;
    private static final int DIALOG_PROBLEM_CANNOT_POST = 1;
    
    /**
     * Intent extra key; when the caller sets this boolean to true, the repost button is hidden
     * even if the account supports reposting. An absent extra counts as false.
     */
    public static final String EXTRA_NO_RETWEET = "EXTRA_NO_REPOST";
    
    private SocialNetworkAccess mSocialNetworkAccess;
    private SocialNetworkService mSocialNetworkService;
    /**
     * Last toast shown, kept so showToast can cancel it before showing the next one.
     */
    private Toast mToast;
    /**
     * True between onPause and onResume; each task's onPostExecute checks it to decide whether to
     * touch views now or queue the update for onResume.
     */
    private boolean mPaused;
    private Uri mStatusUri;
    private View mProgressBar;
    private SocialNetworkType mSocialNetworkType;
    private int mAccountId;
    /**
     * The adapter's backing list itself, not a copy: ArrayAdapter keeps the list it is given, so
     * adding or clearing here and then calling notifyDataSetChanged changes what is shown.
     */
    private ArrayList<Comment> mComments;
    private String mStatusFriendSnId;
    /**
     * Decoded photo of the status author, set by getHeader only when the friend row has photo
     * data. It must be set before the adapter is built, because the adapter keeps the reference it
     * receives.
     */
    private Bitmap mStatusFriendPhoto;
    private String mStatusFriendDisplayName;
    private Bitmap mUserPhoto;
    private String mUserDisplayName;
    private EditText mCommentTextView;
    /**
     * Network id of the account's own user; comments whose friendId matches it show mUserPhoto
     * rather than a downloaded thumbnail.
     */
    private String mUserSnId;
    /**
     * Link opened by any list click; null when the status row has no permalink, in which case
     * clicks do nothing.
     */
    private Uri mStatusPermalink;
    private Button mButtonPost;
    private Button mButtonRepost;
    /**
     * Task results that arrived while paused, applied on resume.
     */
    private final List<Runnable> mPendingResults = new ArrayList<Runnable>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.status_comment_list);

        // Get objects
        mProgressBar = findViewById(R.id.progressBar);
        mSocialNetworkAccess = SocialNetworkAccess.create(this);
        mSocialNetworkService = SocialNetworkService.getInstance(this);

        // Get status uri
        mStatusUri = getIntent().getData();

        // Get information about status
        Cursor statusCursor = mSocialNetworkAccess.getStatus(mStatusUri);
        // An empty cursor means the status uri matched nothing; the activity finishes before any
        // other field or view is set up, so the rest of onCreate never runs.
        if (!statusCursor.moveToFirst()) {
            Log.e("PHONEBOOK", TAG + "onCreate could not find status with uri " + mStatusUri + " this should never happen");
            statusCursor.close();
            finish();
            return;
        }

        int socialNetworkTypeId = statusCursor.getInt(SocialNetworkContentProvider.StatusColumns.INDEX_ACCOUNT_TYPE);
        mStatusPermalink = null;
        // The permalink column may be null; Uri.parse is only called on a present value.
        if (statusCursor.getString(SocialNetworkContentProvider.StatusColumns.INDEX_PERMALINK) != null) {
            mStatusPermalink = Uri.parse(statusCursor.getString(SocialNetworkContentProvider.StatusColumns.INDEX_PERMALINK));
        }
        mSocialNetworkType = SocialNetworkType.fromId(socialNetworkTypeId);
        mAccountId = statusCursor.getInt(SocialNetworkContentProvider.StatusColumns.INDEX_ACCOUNT_ID);
        mStatusFriendSnId = statusCursor.getString(SocialNetworkContentProvider.StatusColumns.INDEX_SN_FRIEND_ID);
        // The header is added before setListAdapter, which older ListView versions require.
        // getHeader also sets mStatusFriendPhoto and mStatusFriendDisplayName from the status
        // cursor, so it must run before the adapter is created.
        getListView().addHeaderView(getHeader(statusCursor));
        // Read before the cursor is closed; a status that carries a picture thumbnail needs
        // picture comment support for posting to be allowed.
        boolean pictureIsNull = statusCursor.isNull(SocialNetworkContentProvider.StatusColumns.INDEX_PICTURE_THUMBNAIL);
        statusCursor.close();

        // Get information about account
        Cursor userCursor = mSocialNetworkAccess.getUser(mAccountId);
        userCursor.moveToFirst();
        
        // Hide elements not supported by channel
        if (!mSocialNetworkService.isCommentsSupported(mAccountId)) {
            // Without comment support for the account, the whole edit area is hidden.
            findViewById(R.id.edit_layout).setVisibility(View.GONE);
        }
        // For example, a status with a thumbnail on an account without picture comment support
        // also loses the edit area, even when plain comments are supported.
        if (!pictureIsNull && !mSocialNetworkService.isPictureCommentsPostingSupported(mAccountId)) {
            findViewById(R.id.edit_layout).setVisibility(View.GONE);
        }
        mButtonRepost = (Button)findViewById(R.id.button_repost);
        // The button is hidden when the account cannot repost, or when the caller passed
        // EXTRA_NO_RETWEET as true.
        if (!mSocialNetworkService.isRepostStatusSupported(mAccountId) || getIntent().getBooleanExtra(EXTRA_NO_RETWEET, false)) {
            mButtonRepost.setVisibility(View.GONE);
        }
        // The header text is chosen from repost support alone, independent of the extra checked
        // above.
        if (mSocialNetworkService.isRepostStatusSupported(mAccountId)) {
            ((TextView)findViewById(R.id.header_textview)).setText(R.string.status_comment_list_repost);
        }
        
        // Retrieve account picture
        byte[] photoData = userCursor.getBlob(SocialNetworkContentProvider.FriendColumns.INDEX_PHOTO);
        // A null blob leaves mUserPhoto null, which the adapter treats as no user photo, showing
        // the default avatar for the user's own comments.
        if (photoData == null) {
            mUserPhoto = null;
        } else {
            mUserPhoto = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, null);
        }
        
        // Retrieve account name
        mUserDisplayName = userCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_DISPLAY_NAME);
        mUserSnId = userCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_SN_FRIEND_ID);
        userCursor.close();
        
        // Prepare adapter
        mComments = new ArrayList<Comment>(5);
        // Capacity 5 only sizes the array; the list starts empty until QueryAsyncTask fills it.
        StatusCommentListAdapter adapter = new StatusCommentListAdapter(this, mComments, mSocialNetworkType, mStatusFriendPhoto, mStatusFriendSnId, mUserPhoto, mUserSnId);
        setListAdapter(adapter);
        getListView().setOnCreateContextMenuListener(this);
        
        // TextWatcher
        mCommentTextView = (EditText)findViewById(R.id.edit_comment);
        // The watcher field is initialized with the instance, before onCreate runs, so it is
        // already non-null here.
        mCommentTextView.addTextChangedListener(mCommentTextWatcher);

        // Setup button
        mButtonPost = (Button)findViewById(R.id.button_post);
        mButtonPost.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new task is created per click because an AsyncTask instance can be executed
                // only once.
                new PostAsyncTask().execute();
            }
        });
        
        mButtonRepost.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new RepostAsyncTask().execute();
            }
        });

        // Get comments
        new QueryAsyncTask().execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Any row, the header included, opens the permalink in whatever activity handles
        // ACTION_VIEW for it.
        if (mStatusPermalink != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, mStatusPermalink));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared once the activity is visible again, and the results that arrived
        // while paused are applied.
        mPaused = false;
        // Each queued runnable calls its task's onPostExecute again. With mPaused now false it
        // takes the view-updating branch instead of queueing once more, so clearing the list after
        // the loop loses nothing.
        for (Runnable pendingResult : mPendingResults) {
            pendingResult.run();
        }
        mPendingResults.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // The flag is set before super.onPause so tasks finishing from now on keep their UI
        // updates for onResume.
        mPaused = true;
        super.onPause();
    }

    /**
     * Builds the header view showing the status.
     * 
     * @param cursor status cursor
     * @return a list item view
     */
    private View getHeader(Cursor cursor) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with the list view as parent but attachToRoot false gives the root correct
        // layout params without adding it; addHeaderView adds it later.
        View view = inflater.inflate(R.layout.status_list_item, getListView(), false);
        
        // Get views
        ImageView friendPhoto = (ImageView)view.findViewById(R.id.friendPhoto);
        LinearLayout socialNetworkIconList = (LinearLayout)view.findViewById(R.id.socialNetworkIconList);
        ImageView statusPicture = (ImageView)view.findViewById(R.id.statusPicture);
        TextView statusText = (TextView)view.findViewById(R.id.statusText);
        TextView name = (TextView)view.findViewById(R.id.name);
        TextView date = (TextView)view.findViewById(R.id.date);
        TextView commentCount = (TextView)view.findViewById(R.id.commentCount);
        TextView postedOn = (TextView)view.findViewById(R.id.postedOn);
        // Customize views
        commentCount.setBackgroundDrawable(null);
        commentCount.setText(null);
        postedOn.setVisibility(View.GONE);
        statusText.setMaxLines(Integer.MAX_VALUE);
        statusText.setEllipsize(null);
        // Set text
        statusText.setText(cursor.getString(SocialNetworkContentProvider.StatusColumns.INDEX_TEXT));
        // Build status picture
        byte[] statusPictureData = cursor.getBlob(SocialNetworkContentProvider.StatusColumns.INDEX_PICTURE_THUMBNAIL);
        if (statusPictureData == null) {
            statusPicture.setImageBitmap(null);
        } else {
            statusPicture.setImageBitmap(ImageTools.retryDecodeByteArray(statusPictureData, 0, statusPictureData.length));
        }
        // Set date
        long postedDate = cursor.getLong(SocialNetworkContentProvider.StatusColumns.INDEX_DATE);
        // StringUtils.capitalize uppercases only the first character of the formatted date text.
        date.setText(StringUtils.capitalize(DateTools.formatTodayYesterdayDateTime(this, postedDate)));
        // Get friend cursor
        long friendId = cursor.getLong(SocialNetworkContentProvider.StatusColumns.INDEX_FRIEND_ID);
        // The status stores a local friend id; the linked friend row supplies the author's display
        // name and photo.
        Cursor friendCursor = mSocialNetworkAccess.getLinkedFriend(friendId);
        friendCursor.moveToFirst();
        // Set friend name
        mStatusFriendDisplayName = friendCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_DISPLAY_NAME);
        name.setText(mStatusFriendDisplayName);
        // Fill social network images
        SocialNetworkType[] socialNetworkTypes = mSocialNetworkAccess.getSocialNetworkTypesForStatus(cursor);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(socialNetworkTypes[0].getResource().mDrawableResourceIdSmall);
        socialNetworkIconList.addView(imageView, params);
        int fiveDipInPx = LayoutTools.dipToPx(this, 5);
        date.setPadding(0, 0, 0, fiveDipInPx);
        // Retrieve friend picture
        byte[] photoData = friendCursor.getBlob(SocialNetworkContentProvider.FriendColumns.INDEX_PHOTO);
        // Without photo data, the default avatar of the account's network is shown and
        // mStatusFriendPhoto stays null.
        if (photoData == null) {
            friendPhoto.setImageResource(mSocialNetworkType.getResource().mDrawableResourceIdAvatar);
        } else {
            mStatusFriendPhoto = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, null);
            friendPhoto.setImageBitmap(mStatusFriendPhoto);
        }
        friendCursor.close();
        // Return the view
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework calls this once per id and reuses the dialog on later showDialog calls; an
        // unknown id yields an empty alert.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_PROBLEM_RETRIEVE:
                builder.setTitle(R.string.status_comment_list_dialog_problem_title);
                builder.setMessage(R.string.status_comment_list_dialog_problem_retrieve_message);
                builder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing the retrieve error ends the activity with RESULT_CANCELED.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                break;
            case DIALOG_PROBLEM_CANNOT_POST:
                builder.setTitle(R.string.status_comment_list_dialog_problem_title);
                builder.setMessage(R.string.status_comment_list_dialog_problem_post_message);
                // A null listener just dismisses the dialog, leaving the comment text in place for
                // another try.
                builder.setNeutralButton(R.string.button_ok, null);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                break;
            default:
                // Do nothing
                break;
        }
        return builder.create();
    }

    /**
     * Shows or hides the progress bar
     * @param progress <code>true</code> to show, <code>false</code> to hide
     */
    private void setProgress(boolean progress) {
        LayoutTools.setVisibility(mProgressBar, progress ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows a toast, canceling a previous toast.
     * 
     * @param resId id of the string to display
     */
    private void showToast(int resId) {
        // Cancelling the previous toast lets, for example, the success toast replace the
        // in-progress toast at once instead of waiting behind it.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * Adapter for list of comments.
     */
    private static class StatusCommentListAdapter extends ArrayAdapter<Comment> {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ThumbnailHelper mThumbnailHelper;
        private final TextAppearanceSpan mNameAppearanceSpan;
        private final SocialNetworkType mSocialNetworkType;
        private final Bitmap mStatusFriendPhoto;
        private final String mStatusFriendSnId;
        private final Bitmap mUserPhoto;
        private final String mUserSnId;
        
        public StatusCommentListAdapter(Context context, List<Comment> items, SocialNetworkType socialNetworkType, Bitmap statusFriendPhoto, String statusFriendSnId, Bitmap userPhoto, String userSnId) {
            // Resource id 0 is passed because getView inflates each row itself and never uses
            // ArrayAdapter's default view.
            super(context, 0, items);
            mContext = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Created once and applied to the name prefix of each row's text.
            mNameAppearanceSpan = new TextAppearanceSpan(context, R.style.status_comment_name);
            mThumbnailHelper = new ThumbnailHelper();
            mSocialNetworkType = socialNetworkType;
            mStatusFriendPhoto = statusFriendPhoto;
            mStatusFriendSnId = statusFriendSnId;
            mUserPhoto = userPhoto;
            mUserSnId = userSnId;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Holder holder;
            // Rows are recycled: a fresh view gets a Holder stored in its tag, and a reused one
            // reads it back, avoiding repeated findViewById calls.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.status_comment_list_item, parent, false);
                holder = new Holder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (Holder)view.getTag();
            }

            Comment comment = getItem(position);

            holder.date.setText(StringUtils.capitalize(DateTools.formatTodayYesterdayDateTime(mContext, comment.date)));

            // For example, the display name Alice gives "Alice: " of length 7, so the span styles
            // characters 0 to 6 and the comment text follows unstyled. A null name is replaced by
            // the unknown-name string.
            String displayName = (comment.friendDisplayName == null ? mContext.getString(R.string.unknown_name) : comment.friendDisplayName) + ": ";
            SpannableString spannableString = new SpannableString(displayName + comment.text);
            spannableString.setSpan(mNameAppearanceSpan, 0, displayName.length(), 0);
            holder.statusText.setText(spannableString);
            // The default avatar is set on every call because a recycled row may arrive with
            // either image view visible.
            holder.friendPhotoDefault.setImageResource(mSocialNetworkType.getResource().mDrawableResourceIdAvatar);
            // Photos are chosen in this order. The status author uses the photo from the header.
            // The account user gets mUserPhoto, or the default if that is null. Others get the
            // default when they have no URL; otherwise the thumbnail helper is handed the URL. The
            // author check comes first, so if both ids match, the author branch wins.
            // comment.friendId must be non-null.
            if (comment.friendId.equals(mStatusFriendSnId)) {
                holder.friendPhotoDefault.setVisibility(View.INVISIBLE);
                holder.friendPhoto.setVisibility(View.VISIBLE);
                holder.friendPhoto.setImageBitmap(mStatusFriendPhoto);
            } else if (comment.friendId.equals(mUserSnId)) {
                if (mUserPhoto == null) {
                    holder.friendPhotoDefault.setVisibility(View.VISIBLE);
                    holder.friendPhoto.setVisibility(View.INVISIBLE);
                } else {
                    holder.friendPhotoDefault.setVisibility(View.INVISIBLE);
                    holder.friendPhoto.setVisibility(View.VISIBLE);
                    holder.friendPhoto.setImageBitmap(mUserPhoto);
                }
            } else if (comment.friendPhotoUrl == null) {
                holder.friendPhotoDefault.setVisibility(View.VISIBLE);
                holder.friendPhoto.setVisibility(View.INVISIBLE);
            } else {
                mThumbnailHelper.getImage(holder.friendPhoto, comment.friendPhotoUrl, holder.friendPhotoDefault);
            }
            // Backgrounds alternate by adapter position, which does not count the header: position
            // 0 gets list_bck_odd, and position 1 gets list_bck_even.
            view.setBackgroundResource(position % 2 == 0 ? R.drawable.list_bck_odd : R.drawable.list_bck_even);

            return view;
        }
        
        /**
         * ViewHolder helper.
         */
        private static class Holder {
            public final ImageView friendPhotoDefault;
            public final ImageView friendPhoto;
            public final TextView statusText;
            public final TextView date;

            public Holder(View view) {
                friendPhotoDefault = (ImageView)view.findViewById(R.id.friendPhotoDefault);
                friendPhoto = (ImageView)view.findViewById(R.id.friendPhoto);
                statusText = (TextView)view.findViewById(R.id.statusText);
                date = (TextView)view.findViewById(R.id.date);
            }
        }
    }
    
    /**
     * Retrieves the list of comments.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            setProgress(true);
            // The comment box and post button stay disabled until retrieval succeeds; on failure
            // they remain disabled and the error dialog closes the activity.
            mCommentTextView.setEnabled(false);
            mButtonPost.setEnabled(false);
        }
        
        /** Read in the background, handed to the list on the UI thread. */
        private List<Comment> mRetrieved = new ArrayList<Comment>();

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // Runs off the UI thread; the result is only stored here and copied into mComments
                // in onPostExecute.
                mRetrieved = mSocialNetworkService.retrieveComments(mStatusUri);
                return true;
            } catch (SocialNetworkException e) {
                Log.e("PHONEBOOK", TAG + "Cannot retrieve comments for status " + mStatusUri, e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // While paused, the result is kept and applied on resume.
            if (!mPaused) {
                // The list is replaced here (the adapter's data changes on the UI thread only), so
                // after a failed retrieval it is empty.
                mComments.clear();
                mComments.addAll(mRetrieved);
                setProgress(false);
                if (result.booleanValue()) {
                    ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
                    mCommentTextView.setEnabled(true);
                    // After loading, the post button is enabled only if the box already holds
                    // text.
                    if (TextUtils.isEmpty(mCommentTextView.getText())) {
                        mButtonPost.setEnabled(false);
                    } else {
                        mButtonPost.setEnabled(true);
                    }
                } else {
                    showDialog(DIALOG_PROBLEM_RETRIEVE);
                }
            } else {
                mPendingResults.add(new Runnable() {
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }
    }
    
    /**
     * Reposts the status named by mStatusUri and reports the outcome with toasts, following the
     * same paused-queue rule as the other tasks.
     */
    private class RepostAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            setProgress(true);
            mButtonRepost.setEnabled(false);
            showToast(R.string.eventList_retweet_pre);
        }
        
        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // parseId reads the status id from the last path segment of the uri; for example,
                // a uri ending in /42 gives 42.
                mSocialNetworkService.repostStatus(ContentUris.parseId(mStatusUri));
                return true;
            } catch (SocialNetworkException e) {
                Log.e("PHONEBOOK", TAG + "Cannot repost", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // While paused, the result is kept and applied on resume.
            if (!mPaused) {
                setProgress(false);
                // The repost button is re-enabled on both success and failure, and the toast tells
                // which one happened.
                mButtonRepost.setEnabled(true);
                showToast(result.booleanValue() ? R.string.eventList_retweet_success : R.string.eventList_retweet_failure);
            } else {
                mPendingResults.add(new Runnable() {
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }
    }
    
    /**
     * Posts a comment on the status.
     */
    private class PostAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            setProgress(true);
            mCommentTextView.setEnabled(false);
            // The keyboard is hidden and input is disabled, so the text cannot be edited while the
            // post runs.
            Utils.hideKeyBoard(StatusCommentListActivity.this, mCommentTextView);
            mButtonPost.setEnabled(false);
            showToast(R.string.status_comment_list_toast_post_in_progress);
        }
        
        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // The trimmed text is sent; the TextWatcher enables posting only when the trimmed
                // text is non-empty.
                mSocialNetworkService.postComment(mAccountId, mStatusUri, mCommentTextView.getText().toString().trim());
                return true;
            } catch (SocialNetworkException e) {
                Log.e("PHONEBOOK", TAG + "Cannot post comment on status " + mStatusUri, e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // While paused, the result is kept and applied on resume.
            if (!mPaused) {
                setProgress(false);
                mCommentTextView.setEnabled(true);
                mButtonPost.setEnabled(true);
                if (!result.booleanValue()) {
                    showDialog(DIALOG_PROBLEM_CANNOT_POST);
                } else {
                    showToast(R.string.status_comment_list_toast_post_success);
                    // On success the comment is appended locally with id "-1", the user's id and
                    // name, and no photo URL, so getView shows mUserPhoto for it. The text is read
                    // again here, before it is cleared below.
                    mComments.add(new Comment("-1", mUserSnId, mUserDisplayName, null, mCommentTextView.getText()
                            .toString().trim(), System.currentTimeMillis()));
                    ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
                    mCommentTextView.setText(null);
                }
            } else {
                mPendingResults.add(new Runnable() {
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }
    }
    
    /**
     * Keeps the post button in step with the text: "  " trims to length 0 and disables the button,
     * while " a " enables it.
     */
    private final TextWatcher mCommentTextWatcher = new TextWatcher() {
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mButtonPost.setEnabled(s.toString().trim().length() > 0);
        }
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Not used
        }
        
        public void afterTextChanged(Editable s) {
            // Not used
        }
    };

}
