package com.quaratec.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.MediaComments;
import com.quaratec.cloud.MediaCommentsStream;
import com.quaratec.cloud.User;
import com.quaratec.feed.ActivityActionPicker;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FeedActionPicker;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.ReportDialogBuilder;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.GlideCircleTransform;
import com.quaratec.widget.MediaViewHolder;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

/**
 * Activity that shows the content of a comment view. It displays the listing of comments and
 * has capability to like, remove likes, and post a comment linked to existing media.
 *
 */
public class CommentActivity extends AppCompatActivity implements Media.Listener {
    public static final String CLASS_NAME = CommentActivity.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;

    public static final String PARAM_ID = "id";
    public static final String EXTRA_POSITION_IN_LIST = "position_in_list";
    public static final int RESULT_DELETE_MEDIA = 1337;
    public static final String EXTRA_COMMENT_VIEW_POSITION = "CLICKED_ON_COMMENT";
    /**
     * These values are read from EXTRA_COMMENT_VIEW_POSITION to choose the initial scroll target.
     */
    public static final int POSITION_TOP = 0;
    public static final int POSITION_FIRST_COMMENT = 1;
    public static final int POSITION_LAST_COMMENT = 2;

    // Represents the result code that will be returned when returning from comment activity to
    // any previous activity.
    public static final int RESULT_CODE_COMMENT_CREATED = 996;
    public static final String SHOW_COMMENT_ID = "showCommentId";

    private Media mMedia;
    private MediaCommentsStream mCommentStream;
    private CommentStreamAdapter mCommentStreamAdapter;
    private MediaViewHolder mMediaViewHolder;
    private FeedActionPicker mFeedActionPicker;
    private int mMediaPositionInList;

    private RecyclerView mRvCommentList;
    private EditText mEtUserComment;
    private FrameLayout mFlCreateCommentContainer;
    private ImageButton mIbCreateCommentProfileImage;
    private ImageButton mIbSubmitComment;

    // Added to check if user has not started the comment process
    private boolean hasNotStartedCommentingProcess = true;

    // Needed for activity action pick for long pressed actions
    private ActivityActionPicker mActivityActionPicker;

    public static final int REQUEST_TRACKING = 1338;

    private boolean mRequestLimitMatched = false;
    /**
     * COMMENT_HEADER doubles as the header's position. LIST_ITEM is the view type of every comment
     * row.
     */
    private int COMMENT_HEADER = 0;
    private int LIST_ITEM = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Dlog.d(CLASS_NAME + " .onCreate()", "onCreate", DEBUG_THIS);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comments);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        Utils.initActionBar(this, true, "Comments", false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final ParseSwitches parseSwitches = ParseSwitches.getInstance();
        // A server-side switch can force a logout. The logout runs when the message dialog is
        // dismissed, however that happens.
        if (parseSwitches.shouldLogout()) {
            MaterialDialog dialog =
                    Utils.showMsgConfirmationDialog(this, "Logout", parseSwitches.getLogOutMessage(),
                            "OK");

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    CoPhotoApplication.logout(CommentActivity.this);
                }
            });
        }

        mActivityActionPicker = new ActivityActionPicker(this, mActivityActionProvider);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRvCommentList = ((RecyclerView) findViewById(R.id.comments_rv_comments_list));
        assert mRvCommentList != null;
        mRvCommentList.setLayoutManager(mLayoutManager);
        mRvCommentList.setHasFixedSize(true);

        // container whose window token is used to show the keyboard
        mFlCreateCommentContainer =
                ((FrameLayout) findViewById(R.id.comments_view_fl_post_reply_container));
        // edit text is needed as it controls how the text on screen is created thru keyboard
        // actions.
        mEtUserComment = (EditText) findViewById(R.id.comments_view_et_reply_box);
        // image button is needed to show what user is currently logged on
        mIbCreateCommentProfileImage =
                ((ImageButton) findViewById(R.id.comments_view_iv_post_reply_image));
        // image button is needed to submit the comment
        mIbSubmitComment = ((ImageButton) findViewById(R.id.comments_view_iv_post_reply_submit));

        assert mIbSubmitComment != null;
        mIbSubmitComment.setOnClickListener(mCommentOnClickListener);
        // Submit stays disabled until the first page of comments has loaded.
        mIbSubmitComment.setEnabled(false);
        User currentUser = ((User) ParseUser.getCurrentUser());
        if (!(currentUser == null || currentUser.getPicture() == null)) {
            Glide.with(this).load(currentUser.getPicture().getUrl())
                    .placeholder(R.drawable.default_profile_pic_small)
                    .into(mIbCreateCommentProfileImage);
        }

        mEtUserComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Guests are prompted to sign up as soon as the input gains focus.
                if (hasFocus && ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    Utils.promptGuestForSignUp(CommentActivity.this, "EditText Comment");
                }
            }
        });

        mEtUserComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The profile picture and the submit button share one slot. Empty input shows the
                // picture and any text shows submit.
                if (s.length() > 0) {
                    mIbCreateCommentProfileImage.setVisibility(View.GONE);
                    mIbSubmitComment.setVisibility(View.VISIBLE);
                } else {
                    mIbCreateCommentProfileImage.setVisibility(View.VISIBLE);
                    mIbSubmitComment.setVisibility(View.GONE);
                }

            }
        });

        mFeedActionPicker = new FeedActionPicker(this, mMediaActionProvider);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fetchMedia(bundle);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // [Analytics:SCREEN] Tracking when user views a single Post
        GoogleAnalyticsUtils.trackThisScreen("Single_Post");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // [Analytics:EVENT] User clicked back button
                Utils.trackThisEventWithGA(this,
                        getString(R.string.ga_category_comments),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_back));
                // onBackPressed() sets the result and finishes before super handles the item.
                onBackPressed();

                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The header re-reads the media in case it changed while another screen was on top. It is
        // null until the header is first bound.
        if (mMediaViewHolder != null) {
            mMediaViewHolder.sync();
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fetchMedia(bundle);
        }
    }

    private void fetchMedia(Bundle bundle) {
        // fetchMedia() runs from both onCreate and onResume. This guard stops a media that is
        // already loaded from being fetched again.
        if (mMedia == null) {
            Dlog.d(CLASS_NAME + " .fetchMedia()", "fetchMedia", DEBUG_THIS);

            // This stays 0 when the extra is missing. It is returned with the delete result so the
            // caller can find the row.
            if (bundle.containsKey(EXTRA_POSITION_IN_LIST)) {
                mMediaPositionInList = bundle.getInt(EXTRA_POSITION_IN_LIST, -1);
            }

            // A media handed over in memory through SharedState takes precedence over the id. The
            // id path fetches from the server.
            if (bundle.containsKey("sharedStateKey")) {
                Media media = ((Media) SharedState.get(bundle.getString("sharedStateKey")));
                if (media != null) {
                    setMedia(media);
                }
            } else if (bundle.containsKey(PARAM_ID)) {
                this.setProgressBarIndeterminateVisibility(true);
                Media.getById(bundle.getString(PARAM_ID), new GetCallback<Media>() {
                    @Override
                    public void done(Media media, ParseException exception) {
                        CommentActivity.this.setProgressBarIndeterminateVisibility(false);
                        if (exception == null && media != null) {
                            setMedia(media);
                        } else {
                            // A failed lookup and a null media both end in the not-found dialog.
                            handleException(exception);
                        }
                    }
                });
            }
        }
    }

    private void setMedia(Media media) {
        Dlog.d(CLASS_NAME + " .setMedia()", "setMedia: " + media, DEBUG_THIS);

        // Only the first non-null media is accepted. Later calls, from onResume or a late
        // getById(), are ignored, so the stream and adapter are built once.
        if (media != null && mMedia == null) {
            mMedia = media;
            mMedia.setListener(this);

            mCommentStream = new MediaCommentsStream(mMedia, new FunctionCallback<List<MediaComments>>() {
                @Override
                public void done(List<MediaComments> mediaCommentsObject, ParseException e) {
                    if (e == null) {
                        // set Adapter with specified commentList
                        mCommentStreamAdapter = new CommentStreamAdapter(mCommentStream);
                        mRvCommentList.setAdapter(mCommentStreamAdapter);
                        // Submit stays disabled until the comment stream and adapter exist,
                        // because the click handler uses both.
                        mIbSubmitComment.setEnabled(true);
                        update(false, true);
                    } else {
                        e.printStackTrace();
                        Toast.makeText(CommentActivity.this,
                                R.string.comment_activity_action_not_available,
                                Toast.LENGTH_SHORT).show();
                    }

                }

            });
        }
    }

    private void update(boolean syncStream, boolean scroll) {
        mCommentStreamAdapter.notifyDataSetChanged();

        if (scroll) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Scrolling happens only when the caller asked for it through
                // EXTRA_COMMENT_VIEW_POSITION.
                if (bundle.containsKey(EXTRA_COMMENT_VIEW_POSITION)) {
                    int gotToPosition =
                            bundle.getInt(EXTRA_COMMENT_VIEW_POSITION, POSITION_TOP);

                    // POSITION_LAST_COMMENT scrolls to adapter position size() (the last comment),
                    // POSITION_FIRST_COMMENT to 1, and any other value to the header.
                    if (gotToPosition == POSITION_LAST_COMMENT) {
                        // go to last comment
                        mRvCommentList.smoothScrollToPosition(mCommentStream.size());
                    } else if (gotToPosition == POSITION_FIRST_COMMENT) {
                        mRvCommentList.smoothScrollToPosition(1);
                    } else {
                        mRvCommentList.scrollToPosition(POSITION_TOP);
                    }
                }
            }
        }

        // When the caller passes a comment id, the first comment whose object id equals it is
        // scrolled into view and the keyboard opens for a reply.
        if (getIntent().getStringExtra(SHOW_COMMENT_ID) != null) {
            String id = getIntent().getStringExtra(SHOW_COMMENT_ID);

            for (int i = 0; i < mCommentStream.size(); i++) {
                // The flag clears on the first match, so the keyboard is opened at most once for
                // this screen.
                if (mCommentStream.get(i).getObjectId().equals(id) && hasNotStartedCommentingProcess) {
                    // starts commenting process
                    hasNotStartedCommentingProcess = false;
                    // show keyboard
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the keyboard on the container's window token, and then
                    // focus moves to the input.
                    inputMethodManager.toggleSoftInputFromWindow(
                            mFlCreateCommentContainer.getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                    // set focus on the edit text
                    mEtUserComment.requestFocus();

                    // scroll to specified position (offset by the header)
                    goToPosition(i + 1);

                    return;
                }
            }
        }
    }

    /**
     * Takes a delay and scrolls to the specified position in the list.
     *
     * @param position The position to be scrolled to.
     */
    private void goToPosition(final int position) {
        // The first scroll waits 250 ms so the newly set adapter can lay out its rows.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goToPosition(position, 5/*times*/);
            }
        }, 250);
    }

    /**
     * Takes delay in mills and recursive calls on itself a specified number of times
     * in order to go to the bottom of the list.
     *
     * @param position  A position in the list to go to by default the last position.
     * @param iteration The number of times to check for the latest position in the list and
     *                  tries to go the bottom.
     */
    private void goToPosition(final int position, final int iteration) {
        // The scroll is repeated every 200 ms, at most 5 more times, until the target is the last
        // completely visible item. That makes up to 6 attempts over about 250 + 5 × 200 = 1250 ms.
        mRvCommentList.smoothScrollToPosition(position);
        if (position != ((LinearLayoutManager) mRvCommentList
                .getLayoutManager()).findLastCompletelyVisibleItemPosition()) {
            mRvCommentList.smoothScrollToPosition(position);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (iteration > 0) {
                        goToPosition(position, iteration - 1);
                    }
                }
            }, 200);
        }
    }

    private void setInProgress(boolean inProgress) {
        setProgressBarIndeterminateVisibility(inProgress);
    }

    @Override
    public void onActionCompleted(Media media, int action, Exception exception) {
    }

    private void handleException(Exception exception) {
        String errorMessage = (exception != null) ? exception.getMessage() : "null";
        Dlog.d(CLASS_NAME + " .handleException()", "handleException: " + errorMessage, DEBUG_THIS);

        // No dialog is shown once the activity is finishing.
        if (!isFinishing()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.comment_activity_title_not_found);
            alertDialog.setMessage(R.string.comment_activity_post_not_found);
            // The dialog is not cancelable, so only OK closes it, and OK always finishes the
            // activity.
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alertDialog.create().show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mMedia != null) {
            // The media listener is detached while the activity is not in the foreground.
            mMedia.setListener(null);
        }
    }

    /**
     * Provides actions available for activity or comments. This class on uses onLongPress
     */
    private ActivityActionPicker.ActivityActionProvider mActivityActionProvider =
            new ActivityActionPicker.ActivityActionProvider() {

                /**
                 * Deletes comment using long pressed method
                 * @param mediaComments
                 */
                @Override
                public void delete(MediaComments mediaComments) {
                    // The index is read before deleteComment(), because it is needed for the
                    // adapter notification below.
                    int position = mCommentStream.indexOf(mediaComments);

                    mCommentStream.deleteComment(position, mediaComments, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object whatType, ParseException e) {
                            if (e != null) {
                                // Only OTHER_CAUSE gets a toast, but every failure re-syncs the
                                // count and the list.
                                if (e.getCode() == ParseException.OTHER_CAUSE) {
                                    Toast.makeText(CommentActivity.this,
                                            R.string.action_not_available_yet, Toast.LENGTH_SHORT).show();
                                }

                                e.printStackTrace();
                                mMediaViewHolder.setCommentCount(mCommentStream.getCommentCount());
                                mCommentStreamAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    // The row is removed at once, at stream index + 1 because of the header. On
                    // failure the callback resets the count and redraws the whole list.
                    mCommentStreamAdapter.notifyItemRemoved(position + 1/* with header*/);
                    mMediaViewHolder.setCommentCount(mCommentStream.getCommentCount());
                }

                /**
                 * Reports comment using long pressed method
                 * @param mediaComment
                 */
                @Override
                public void report(MediaComments mediaComment) {
                    ReportDialogBuilder reportDialogBuilder =
                            new ReportDialogBuilder(CommentActivity.this, mediaComment);

                    //[Analytics:EVENT] Reporting a mediaComment using Long Press method
                    if (mMedia.getType().equals("video")) {
                        // The report's analytics label depends on whether the media is a video or
                        // a photo.
                        reportDialogBuilder.setGoogleAnalytics("Comments", "Video");
                    } else {
                        reportDialogBuilder.setGoogleAnalytics("Comments", "Photo");
                    }
                    reportDialogBuilder.useUndoSnackbar(findViewById(android.R.id.content))
                            .startReportOptionDialog();
                }
            };

    /**
     * Listens to action such as clicks done in this activity
     */
    private View.OnClickListener mCommentOnClickListener = new View.OnClickListener() {
        /**
         * Called when a user clicks submit comment button. It promps the guest user to signup
         * if clicked and return will not do anything or will start registration process.
         * @param v
         */
        @Override
        public void onClick(View v) {
            ParseUser currentPfUser = ParseUser.getCurrentUser();
            // Anonymous (guest) users never post; they are prompted to sign up instead.
            if (!ParseAnonymousUtils.isLinked(currentPfUser)) {
                // [Analytics:EVENT] Track Saving EditText as a comment
                Utils.trackThisEventWithGA(CommentActivity.this,
                        getString(R.string.ga_category_comments),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_comment));

                // Hide the soft keyboard and validate edit text if there is a text
                mEtUserComment.onEditorAction(EditorInfo.IME_ACTION_DONE);

                String comment = mEtUserComment.getText().toString().trim();
                final String commentName = CLASS_NAME + " .mCommentOnClickListener()";
                Dlog.d(commentName, "mCommentOnClickListener.onClick: '" + comment + "'", DEBUG_THIS);

                // Text that is only whitespace trims to empty, so nothing is sent.
                if (!comment.equals("")) {
                    setInProgress(true);
                    // The input is cleared before the request. On failure the text is not put
                    // back; only a toast is shown.
                    mEtUserComment.getText().clear();

                    mCommentStream.commentOnMedia(comment, mMedia, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object commentObj, ParseException e) {
                            // On failure the count and the whole list are redrawn from the stream.
                            if (e != null) {
                                e.printStackTrace();
                                mMediaViewHolder.setCommentCount(mCommentStream.getCommentCount());
                                mCommentStreamAdapter.notifyDataSetChanged();
                                Toast.makeText(CommentActivity.this,
                                        R.string.comment_activity_action_not_available,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    /**
                     * Updating Comment count, notify that a new item has been inserted to the adapter
                     * for smooth scrolling.
                     */
                    mMediaViewHolder.setCommentCount(mCommentStream.getCommentCount());
                    // With the header at 0, the last comment's adapter position equals the stream
                    // size. For example, 4 comments end at position 4.
                    mCommentStreamAdapter.notifyItemInserted(mCommentStream.size());
                    mRvCommentList.smoothScrollToPosition(mCommentStream.size());

                }
            } else {
                Utils.promptGuestForSignUp(CommentActivity.this, "Submit Comment");
            }

        }
    };

    @Override
    public void onBackPressed() {
        // Close the keyboard, and go back to main screen feed
        closeKeyboard();
        Intent commented = new Intent();
        // This always returns RESULT_CODE_COMMENT_CREATED with the media in SharedState, even when
        // no comment was posted, so the caller can refresh its copy.
        commented.putExtra("sharedStateKey", SharedState.put(mMedia));
        setResult(RESULT_CODE_COMMENT_CREATED, commented);
        finish();
    }

    /**
     * Closes the soft keyboard.
     */
    private void closeKeyboard() {
        // closeKeyboard() does nothing before the input has been looked up.
        if (mEtUserComment != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEtUserComment.getWindowToken(), 0);
        }
    }


    private class CommentStreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // declaration of constants that are used for changing like text color on like and dislike
        // events.
        private final int COLOR_DEFAULT = Color.parseColor("#a7a9ac");
        private final int COLOR_PRIMARY = ContextCompat.getColor(CommentActivity.this, R.color.primary);
        private final MediaCommentsStream mMediaCommentList;

        // flag to keep track of set loading more.
        private boolean mIsLoadingMore = false;

        /**
         * Constructor of the class, sets the comments list with passed
         * commentList.
         *
         * @param mediaCommentsStream instance of {@link com.quaratec.cloud.MediaCommentsStream}
         *                            that we need to set for this adapter.
         */
        public CommentStreamAdapter(MediaCommentsStream mediaCommentsStream) {
            this.mMediaCommentList = mediaCommentsStream;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            // define the types of inflanted layouts based on the viewType
            if (viewType == COMMENT_HEADER) {
                // The header holder is kept in the activity field. That field stays null until
                // position 0 is first bound, and onResume, posting and deleting all use it
                // afterwards.
                mMediaViewHolder = new MediaViewHolder(CommentActivity.this);
                viewHolder = new CommentHeader(mMediaViewHolder);

            } else {
                View view = FontUtil.inflate(LayoutInflater.from(CommentActivity.this),
                        R.layout.comment_row_item, parent, false);
                viewHolder = new CommentViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Adapter position 0 is always the media header, and comment i of the stream sits at
            // position i + 1. Every row that looks up its comment subtracts one from its adapter
            // position.
            if(position == COMMENT_HEADER) {
                if (mMediaCommentList.size() == 0) {
                    // Hide the bottom divider line if there are no comments
                    mMediaViewHolder.mViewBottomDivider.setVisibility(View.GONE);
                } else {
                    // show the bottom divider line if there are comments
                    mMediaViewHolder.mViewBottomDivider.setVisibility(View.VISIBLE);
                }
            } else {
                ((CommentViewHolder) viewHolder).init();
            }

            if (mMediaCommentList.isRequestLimitMatched()) {
                // load more comments when the user nears the end of the list
                if (!mIsLoadingMore && position >= mMediaCommentList.size() - 3/*decrementing by 3 positions so that it will trigger the end of list method by default*/) {
                    mIsLoadingMore = true;
                    addContent();
                }
            }
        }

        private void addContent() {
            // This is captured before the fetch. With 10 comments, the header and rows fill
            // positions 0 to 10, so new rows start at adapter position 11.
            final int lastPosition = mMediaCommentList.size() + 1;
            // retrieve comments and add them to the feed
            mMediaCommentList.getMediaComments(new FunctionCallback<List<MediaComments>>() {
                @Override
                public void done(List<MediaComments> mediaCommentsObject, ParseException e) {
                    if (e == null) {
                        // Wait to complete the layout
                        if (!mRvCommentList.isComputingLayout()) {

                            // RecyclerView throws if the adapter is notified while it is computing
                            // a layout. In that case the insert is posted again every 100 ms until
                            // the layout pass ends.
                            notifyItemRangeInserted(lastPosition, mMediaCommentList.size() - lastPosition + 1);
                            // The loading flag is cleared only after the insert has been notified,
                            // so no further page is requested in between.
                            mIsLoadingMore = false;
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    addContent(lastPosition);
                                }
                            }, 100);
                        }
                    } else {
                        e.printStackTrace();
                        mIsLoadingMore = false;
                    }
                }
            });
        }

        // Wait for the layout to complete
        private void addContent(final int lastPosition) {
            // Wait to complete the layout
            if (!mRvCommentList.isComputingLayout()) {
                // This is the retry path for addContent(). It reposts itself every 100 ms while a
                // layout is in progress and reuses the position captured before the fetch.
                notifyItemRangeInserted(lastPosition, mMediaCommentList.size() - lastPosition + 1);
                mIsLoadingMore = false;
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addContent(lastPosition);
                    }
                }, 100);
            }
        }

        /**
         * Returns the number of comments plus one for the header.
         *
         * @return The amount of elements in this list.
         */
        @Override
        public int getItemCount() {
            // The count is the comments plus one for the header. It is zero when there is no
            // stream, so not even the header is shown.
            return mMediaCommentList != null ? mMediaCommentList.size() + 1 : 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // COMMENT_HEADER (0) is both the header's view type and its position. Every other
            // position is a comment row of type LIST_ITEM.
            return (position == COMMENT_HEADER) ? COMMENT_HEADER : LIST_ITEM;
        }

        /**
         * ViewHolder to hold media view.
         *
         */
        public class CommentHeader extends RecyclerView.ViewHolder implements MediaViewHolder.Listener {

            /**
             * Constructor of the class, sets the view to the mediaViewHolder where we set the information
             * of specified media.
             *
             * @param mediaViewHolder instance of {@link MediaViewHolder}
             *                        that we need to set for this adapter.
             */
            public CommentHeader(MediaViewHolder mediaViewHolder) {
                super(mediaViewHolder);
                mediaViewHolder.reset();

                mediaViewHolder.setMedia(mMedia, true);
                // The header reports its clicks for view comments, comment count and more options
                // back to this holder.
                mediaViewHolder.setListener(this);
            }

            @Override
            public void onClickViewComments() {
                Utils.trackThisEventWithGA(CommentActivity.this,
                        getString(R.string.ga_category_comments),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_comment));

                // When the stream reports more comments on the server, all of them are loaded
                // before scrolling to adapter position size(), the last comment. Otherwise it
                // scrolls at once.
                if (mMediaCommentList.isRequestLimitMatched()) {
                    mMediaCommentList.getAllMediaComments(new FunctionCallback<List<MediaComments>>() {
                        @Override
                        public void done(List<MediaComments> mediaCommentsObject, ParseException e) {
                            if (e == null) {
                                if (mRvCommentList != null) {
                                    mRvCommentList.scrollToPosition(
                                            mMediaCommentList.size());
                                }
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (mRvCommentList != null) {
                    mRvCommentList.scrollToPosition(
                            mMediaCommentList.size());
                }
            }

            @Override
            public void onClickCommentCount() {
                Utils.trackThisEventWithGA(CommentActivity.this,
                        getString(R.string.ga_category_comments),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_comment_count));

                // Nothing happens when there are no comments. POSITION_FIRST_COMMENT (1) is also
                // the adapter position of the first comment.
                if (mRvCommentList != null && mMediaCommentList.size() > 0) {
                    mRvCommentList.scrollToPosition(POSITION_FIRST_COMMENT);
                    return;
                }
            }

            /**
             * Called when a more option icon is clicked, this event opens actions for
             * particular media such as Edit Caption, Delete Media, Report Media.
             */
            @Override
            public void onClickMoreOptions() {
                Dlog.d(CLASS_NAME + " .onClickMoreOptions()", "onClickMoreOptions", DEBUG_THIS);

                mFeedActionPicker.launchMediaAction(mMedia, null);
            }
        }

        public class CommentViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout mCommentRowContainer;
            private ImageView mIvUserProfileImage;
            private ImageButton mIbLikeIcon;
            private TextView mUserNameTextView;
            private TextView mTvUserComment;
            private TextView mDateTextView;
            private TextView mTvLikeCount;

            private int mLikeCount;
            private boolean mCurrentUserLikes = false;
            private ParseUser mBoundUser;

            public CommentViewHolder(View view) {
                super(view);
                mCommentRowContainer =
                        ((RelativeLayout)
                                view.findViewById(R.id.comment_row_item_rr_comment_row_container));
                mIvUserProfileImage =
                        ((ImageView) view.findViewById(R.id.comment_row_item_iv_user_avatar));
                mIbLikeIcon =
                        ((ImageButton) view.findViewById(R.id.comment_row_item_ib_like_comment_icon));
                mUserNameTextView =
                        ((TextView) view.findViewById(R.id.comment_row_item_tv_user_name));
                mTvUserComment =
                        ((TextView) view.findViewById(R.id.comment_row_item_tv_user_comment));
                mDateTextView =
                        ((TextView) view.findViewById(R.id.comment_row_item_tv_comment_time_stamp));
                mTvLikeCount =
                        ((TextView) view.findViewById(R.id.comment_row_item_tv_comment_like_count));
            }

            /**
             * Initialize this view holder and within it sets the user some basic needed information
             * for a user to interact with the view.
             */
            public void init() {
                // The adapter position minus the header gives the stream index. For example, the
                // row at adapter position 3 shows comment 2.
                MediaComments mediaComment = mMediaCommentList.get(getAdapterPosition() - 1);
                setupUser(mMediaCommentList.getUser(getAdapterPosition() - 1));

                // update the comments content to be dynamic based on media if there is
                // content such as comments, count comments, etc.
                if (mediaComment != null) {
                    setLikeDislike(mediaComment.isLikedByCurrentUser(), mediaComment.getLikeCount());

                    mTvUserComment.setText(Utils.highlightTags(mediaComment.getComment(), CommentActivity.this));
                    mDateTextView.setText(Utils.formatDate(mediaComment.getCreatedAt()));
                }

                View.OnLongClickListener openExtraActionsOnLongClick;
                View.OnLongClickListener openExtraActionsOnLongClickWithLinkHandling;

                // onLongClick listen to a comment row item, it provides the user with
                // delete or report actions.
                openExtraActionsOnLongClick = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Guests get no action menu. Returning false leaves the long press
                        // unconsumed.
                        boolean itemClicked = false;
                        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            // [Analytics:EVENT] Track long clicking the comment row item
                            Utils.trackThisEventWithGA(CommentActivity.this,
                                    getString(R.string.ga_category_comments),
                                    getString(R.string.ga_action_long_click),
                                    getString(R.string.ga_label_list_item));
                            mActivityActionPicker.launchActivityAction(mMedia,
                                    mMediaCommentList.get(getAdapterPosition() - 1));
                            itemClicked = true;
                        }

                        return itemClicked;
                    }
                };

                // onLongClick listen to a comment row item, it provides the user with
                // delete or report actions.
                openExtraActionsOnLongClickWithLinkHandling = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // LinkMovementMethod puts a selection on a link while it is being pressed.
                        // A selection of -1 at both ends means the press is not on a link.
                        // Otherwise false is returned and the link keeps the touch.
                        boolean itemClicked = false;
                        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())
                                && mTvUserComment.getSelectionStart() == -1 /*Checks if user has selected linked text*/
                                && mTvUserComment.getSelectionEnd() == -1 /*Checks if user has selected linked text*/) {
                            // [Analytics:EVENT] Track long clicking the comment row item
                            Utils.trackThisEventWithGA(CommentActivity.this,
                                    getString(R.string.ga_category_comments),
                                    getString(R.string.ga_action_long_click),
                                    getString(R.string.ga_label_list_item));
                            mActivityActionPicker.launchActivityAction(mMedia,
                                    mMediaCommentList.get(getAdapterPosition() - 1));
                            itemClicked = true;
                        }

                        return itemClicked;
                    }
                };

                // like icon listener that listens whether this comment has been liked by
                // the current logged on user
                if (mCurrentUserLikes) {
                    // This relies on setLikeDislike() above having set mCurrentUserLikes for this
                    // comment. Each tap swaps the listener, so a row always holds the one that
                    // matches its current state.
                    mIbLikeIcon.setOnClickListener(unlikeCommentListener);
                    mTvLikeCount.setOnClickListener(unlikeCommentListener);
                } else {
                    mIbLikeIcon.setOnClickListener(likeCommentListener);
                    mTvLikeCount.setOnClickListener(likeCommentListener);
                }

                // Long presses on the row or the comment text open the comment actions
                mCommentRowContainer.setOnLongClickListener(openExtraActionsOnLongClick);
                // This makes the spans from highlightTags() clickable, which is why the comment
                // text needs its own long-click handler separate from the row's.
                mTvUserComment.setMovementMethod(LinkMovementMethod.getInstance());
                mTvUserComment.setOnLongClickListener(openExtraActionsOnLongClickWithLinkHandling);
            }

            /**
             * Gets the user data that will render the user name, and the profile image of a user.
             *
             * @param parseUser User object fetched from the backend, it can be a guest user, 3rd party
             *                  login, or email/password login.
             */
            private void setupUser(ParseUser parseUser) {
                /** Display default avatar and id while loading user */
                if (!isFinishing()) {
                    // Rows are recycled, so the default avatar and cleared click listeners go in
                    // first. Otherwise a row would keep the previous user's picture and profile
                    // link until the fetch completes.
                    Glide.with(CommentActivity.this)
                            .load(R.drawable.default_profile_pic_small)
                            .transform(new BitmapTransformation[]{new GlideCircleTransform(CommentActivity.this)})
                            .into(mIvUserProfileImage);
                    // Set to null as different users may post a photo or video in a list and this may appear messed up and odd
                    mIvUserProfileImage.setOnClickListener(null);
                    mUserNameTextView.setOnClickListener(null);

                    mBoundUser = parseUser;
                    if (parseUser != null) {
                        final ParseUser requestedUser = parseUser;
                        // The name is blank on a gray background while the user is fetched, and
                        // reset to no background once the fetch returns.
                        mUserNameTextView.setText("");
                        mUserNameTextView
                                .setBackgroundColor(ContextCompat.getColor(CommentActivity.this,
                                        R.color.light_gray));
                        // The user is fetched from the server only when its data is not already
                        // present.
                        parseUser.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                            public void done(final ParseObject parseUser, ParseException e) {
                                // The fetch completes later, so nothing is touched once the
                                // activity is finishing or the row now shows another user.
                                if (!isFinishing() && mBoundUser == requestedUser) {
                                    if (parseUser != null) {
                                        User user = ((User) parseUser);
                                        if (user.getParseFile("picture") != null
                                                && user.getParseFile("picture").getUrl() != null) {
                                            Glide.with(CommentActivity.this)
                                                    .load(user.getParseFile("picture").getUrl())
                                                    .transform(new BitmapTransformation[]{new GlideCircleTransform(CommentActivity.this)})
                                                    .into(mIvUserProfileImage);

                                        }

                                        mUserNameTextView
                                                .setBackgroundColor(ContextCompat.getColor(CommentActivity.this,
                                                        R.color.no_background));

                                        if (user.getUsername() != null) {
                                            mUserNameTextView.setText(user.getUsername());

                                        } else {
                                            mUserNameTextView.setText(R.string.unknown_username);
                                        }

                                        mIvUserProfileImage.setOnClickListener(goToUserProfile);
                                        mUserNameTextView.setOnClickListener(goToUserProfile);
                                    } else {
                                        mUserNameTextView
                                                .setBackgroundColor(ContextCompat.getColor(CommentActivity.this,
                                                        R.color.no_background));
                                        mUserNameTextView.setText(R.string.unknown_username);
                                    }
                                }

                            }
                        });
                    } else {
                        // handle no user provided
                        mUserNameTextView.setText(R.string.unknown_username);
                    }
                }
            }

            /**
             * View.OnClickListener that listens to the user clicking like button on a particular comment.
             * This listener is responsible for toggling the like on the comment.
             * If the call is made without the user logged in into our app or has a guest login
             * it prompts the user for signup if still a guest and has clicked like icon.
             */
            View.OnClickListener likeCommentListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ParseUser currentPfUser = ParseUser.getCurrentUser();
                    if (!ParseAnonymousUtils.isLinked(currentPfUser)) {

                        // [Analytics:EVENT] Track clicking on heart icon to like
                        Utils.trackThisEventWithGA(CommentActivity.this,
                                getString(R.string.ga_category_comments),
                                getString(R.string.ga_action_click),
                                getString(R.string.ga_label_like_icon));

                        // This is an optimistic update. The row flips to liked, with one more
                        // like, before the server answers. The callback below restores the
                        // listeners and the count on failure.
                        mIbLikeIcon.setOnClickListener(unlikeCommentListener);
                        mTvLikeCount.setOnClickListener(unlikeCommentListener);
                        setLikeDislike(!mCurrentUserLikes, mLikeCount + 1);

                        if (mMedia.getType().equals("video")) {
                            GoogleAnalyticsUtils.trackThisEvent("Comments", "Like", "Video");
                        } else {
                            GoogleAnalyticsUtils.trackThisEvent("Comments", "Like", "Photo");
                        }

                        // The comment is looked up again at tap time, because the row may have
                        // been rebound since init().
                        if (mMediaCommentList.get(getAdapterPosition() - 1) != null) {
                            mMediaCommentList.get(getAdapterPosition() - 1).
                                    toggleCommentLike(new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object whatType, ParseException e) {
                                            if (e != null) {
                                                if (BuildConfig.DEBUG_MODE) {
                                                    e.printStackTrace();
                                                }

                                                // This undoes the optimistic like: the state flips
                                                // back and the added one is taken away, so 5 shown
                                                // as 6 returns to 5.
                                                setLikeDislike(!mCurrentUserLikes, mLikeCount - 1);
                                                mIbLikeIcon.setOnClickListener(likeCommentListener);
                                                mTvLikeCount.setOnClickListener(likeCommentListener);

                                                Toast.makeText(CommentActivity.this,
                                                        R.string.comment_activity_action_not_available,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        }

                    } else {
                        Utils.promptGuestForSignUp(CommentActivity.this, "Like Button");
                    }
                }
            };

            View.OnClickListener unlikeCommentListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Utils.trackThisEventWithGA(CommentActivity.this,
                            getString(R.string.ga_category_comments),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_like_icon));

                    // This mirrors liking. The row shows unliked with one fewer like before the
                    // server replies, and the callback restores it on failure.
                    mIbLikeIcon.setOnClickListener(likeCommentListener);
                    mTvLikeCount.setOnClickListener(likeCommentListener);
                    setLikeDislike(!mCurrentUserLikes, mLikeCount - 1);

                    mMediaCommentList.get(getAdapterPosition() - 1).toggleCommentLike(new FunctionCallback<Object>() {
                        @Override
                        public void done(Object whatType, ParseException e) {
                            if (e != null) {
                                if (BuildConfig.DEBUG_MODE) {
                                    e.printStackTrace();
                                }

                                setLikeDislike(!mCurrentUserLikes, mLikeCount + 1);
                                mIbLikeIcon.setOnClickListener(unlikeCommentListener);
                                mTvLikeCount.setOnClickListener(unlikeCommentListener);

                                Toast.makeText(CommentActivity.this,
                                        R.string.comment_activity_action_not_available,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            };


            View.OnClickListener goToUserProfile = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // User owning post is clicked, do something
                    Utils.trackThisEventWithGA(CommentActivity.this,
                            getString(R.string.ga_category_comments),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_username_profile_icon));
                    CoPhotoApplication.startViewProfileActivity(CommentActivity.this,
                            mMediaCommentList.getUser(getAdapterPosition() - 1), false);
                }
            };

            /**
             * Sets the like for comments, it also changes the color to reflect if it has been
             * liked or not.
             *
             * @param currentUserLikes A flag to reflect whether the like has been liked or not
             *                         by the current user.
             * @param likeCount        The number of likes by the current user.
             */
            private void setLikeDislike(boolean currentUserLikes, int likeCount) {
                // These two fields are the row state that the like and unlike listeners toggle and
                // count from.
                mCurrentUserLikes = currentUserLikes;
                mLikeCount = likeCount;
                int likeTextColor;

                // A liked comment shows the selected icon and the primary color; otherwise the
                // plain icon and gray.
                if (currentUserLikes) {
                    mIbLikeIcon.setImageResource(R.drawable.ic_vector_vote_up_selected);
                    likeTextColor = COLOR_PRIMARY;
                } else {
                    mIbLikeIcon.setImageResource(R.drawable.ic_vector_vote_up);
                    likeTextColor = COLOR_DEFAULT;
                }
                mTvLikeCount.setText(String.valueOf(likeCount));
                mTvLikeCount.setTextColor(likeTextColor);
            }
        }

    }

    // Handles the more-options actions (edit caption, delete, report) for the shown media.
    private FeedActionPicker.MediaActionProvider mMediaActionProvider =
            new FeedActionPicker.MediaActionProvider() {

                @Override
                public void editMediaCaption(Media media, RecyclerView.ViewHolder viewHolder) {
                    Dlog.d(CLASS_NAME + " .editMediaCaptionStart()", "MediaActionProvider.editCaption: " + media, DEBUG_THIS);
                    // [Analytics:EVENT] Edit Caption button is clicked
                    Utils.trackThisEventWithGA(CommentActivity.this,
                            getString(R.string.ga_category_comments),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_edit_btn));

                    // The caption editor opens only for a non-null media.
                    if (media != null) {
                        CoPhotoApplication.goToEditPostTextActivity(CommentActivity.this,
                                null, media,
                                1001);
                    }
                }

                @Override
                public void delete(Media media) {
                    Dlog.d(CLASS_NAME + " .delete()", "MediaActionProvider.delete: " + media, DEBUG_THIS);

                    // [Analytics:EVENT] Delete from a single Post
                    Utils.trackThisEventWithGA(CommentActivity.this,
                            getString(R.string.ga_category_comments),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_delete_post));

                    // The delete runs in the background and the activity finishes without waiting.
                    // The result carries the media and its list position so the caller can remove
                    // the row.
                    media.deleteInBackground();
                    Intent data = new Intent()
                            .putExtra("sharedStateKey", SharedState.put(media))
                            .putExtra(EXTRA_POSITION_IN_LIST, mMediaPositionInList);
                    setResult(RESULT_DELETE_MEDIA, data);
                    finish();
                }

                @Override
                public void delete(ForumThread thread) {

                }

                @Override
                public void report(Media media) {
                    // [Analytics:EVENT] Report from a single Post
                    Dlog.d(CLASS_NAME + " .reportDialogBuilder()", "MediaActionProvider.reportDialogBuilder: " + media, DEBUG_THIS);
                    Utils.trackThisEventWithGA(CommentActivity.this,
                            getString(R.string.ga_category_comments),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_report));

                    ReportDialogBuilder reportDialogBuilder = new ReportDialogBuilder(CommentActivity.this, media);

                    //[Analytics:EVENT] Reporting a post using more options method
                    if (mMedia.getType().equals("video")) {
                        reportDialogBuilder.setGoogleAnalytics("More", "Video");
                    } else {
                        reportDialogBuilder.setGoogleAnalytics("More", "Photo");
                    }
                    reportDialogBuilder.useUndoSnackbar(findViewById(android.R.id.content))
                            .startReportOptionDialog();
                }

                @Override
                public void editThread(ForumThread thread, RecyclerView.ViewHolder viewHolder) {

                }

                @Override
                public void report(ForumThread thread) {

                }
            };
}
