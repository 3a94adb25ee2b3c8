/*
 * Shows a list of forum threads fetched with a Parse query, in one of three modes chosen by the
 * "mode" intent extra: the threads of one forum under a banner header row, popular threads, or
 * recent threads, the last two optionally limited to the child forums of a parent forum.
 * loadForumThreadList builds the query once and refresh runs it in the background behind a loading
 * dialog, storing the result in mForumThreads, which the inner adapter reads to bind rows. Refresh
 * runs after the initial load, on an "UPDATE_THREAD_LIST" local broadcast, on return from an
 * opened thread, and in onStart when onStop cut off a running load. The toolbar slides away on
 * upward scrolls and back on downward ones, and a floating button opens the new-thread screen for
 * users who are not anonymous.
 */
package com.quaratec.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumThread;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.ForumManager;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.widget.SocialMediaView;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ForumThreadListActivity extends BaseActivity implements ObservableScrollViewCallbacks {
    public static final String CLASS_NAME = ForumThreadListActivity.class.getSimpleName();
    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = false || DEBUG_CLASS;

    /**
     * Values returned by getItemViewType; the header type only occurs at position 0 in
     * MODE_DEFAULT.
     */
    public static final int VIEW_TYPE_FORUM_HEADER = 0;
    public static final int VIEW_TYPE_FORUM = 1;

    /**
     * Read from the "mode" intent extra in onCreate; any value other than POPULAR or RECENT is
     * handled like MODE_DEFAULT by the non-adapter code, which only tests for equality.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_POPULAR = 1;
    public static final int MODE_RECENT = 2;
    private int mMode;

    /**
     * Title of the selected forum, set only in MODE_DEFAULT when the forum is found; it is also
     * passed as the "Category" extra to the new-thread screen.
     */
    private String mForumThreadHeader;
    /**
     * Replaced wholesale by each successful query result; starts empty, so in MODE_DEFAULT the
     * adapter shows the header row alone before the first result arrives.
     */
    private List<ForumThread> mForumThreads = new ArrayList<>();
    private final ForumThreadListAdapter mAdapter = new ForumThreadListAdapter();
    private ObservableRecyclerView mForumThreadList;
    /**
     * Built once by loadForumThreadList and re-run by every refresh; while it is null (no
     * connection at startup) refresh does nothing.
     */
    private ParseQuery<ForumThread> mQuery;
    private MaterialDialog mLoadingDialog;
    /**
     * True from the start of a background find until its callback runs; onStop uses it to decide
     * whether to reload on the next onStart.
     */
    private boolean mLoadInFlight = false;
    private boolean mReloadOnStart = false;
    private ActionBar mActionBar;

    /**
     * Tracks the toolbar's target state so repeated scroll events of the same direction start only
     * one animation, and so the hide animation's end listener can tell whether a show was
     * requested meanwhile.
     */
    private boolean mToolbarIsShowing = true;
    /**
     * Set when a non-default mode is given a parent forum key; only used to choose the analytics
     * screen name in onStart.
     */
    private boolean mIsSubCategories = false;

    /**
     * Registered for "UPDATE_THREAD_LIST" in onCreate and unregistered in onDestroy; each
     * broadcast re-runs the current query.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("message");

            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forum_thread_list);

        ParseSwitches parseSwitches = ParseSwitches.getInstance();
        // The logout notice does not block setup: the rest of onCreate continues, and logout
        // happens only once the dialog is dismissed.
        if (parseSwitches.shouldLogout()) {
            MaterialDialog dialog = Utils.showMsgConfirmationDialog(this, "Logout", parseSwitches.getLogOutMessage(), "OK");

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    CoPhotoApplication.logout(ForumThreadListActivity.this);
                }
            });
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Gives the root content view a transition name so it can take part in shared element
        // transitions.
        ViewCompat.setTransitionName(findViewById(android.R.id.content), "transitionView");

        mMode = getIntent().getIntExtra("mode", MODE_DEFAULT);
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);

            // Check to see if we flip to the alternate color for our theme depending on the mode
            if (getString(R.string.flavor_settings_use_color_alt).equals("true") && mMode == MODE_DEFAULT && toolbar != null) {
                // Override the title and icon color
                toolbar.setTitleTextColor(Color.WHITE);
                mActionBar.setHomeAsUpIndicator(R.drawable.ic_vector_back_arrow_alt);
            } else {
                // Default
                mActionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
            }
        }

        mForumThreadList = (ObservableRecyclerView) findViewById(R.id.forum_thread_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mForumThreadList.setLayoutManager(linearLayoutManager);
        // The layout manager must be set before the adapter is attached further down; the list
        // size does not depend on its content.
        mForumThreadList.setHasFixedSize(true);

        // In MODE_DEFAULT the list starts at the top of the parent, under a transparent action
        // bar, so the banner header shows through it; the other modes have no header and put the
        // list below the toolbar instead.
        if (mMode == MODE_DEFAULT) {
            if (mActionBar != null) {
                mActionBar.setBackgroundDrawable(ContextCompat.getDrawable(ForumThreadListActivity.this, R.drawable.transparent_action_bar));
            }
        } else {
            // Place the list below the toolbar
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mForumThreadList.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.toolbar);
        }
        mForumThreadList.setScrollViewCallbacks(this);

        // Without a connection no query is built, so mQuery stays null and later refresh calls,
        // including those from broadcasts and onStart, do nothing.
        if (ConnectionUtils.isConnectedToInternet(getApplicationContext())) {
            loadForumThreadList();
        } else {
            Utils.showNoInternetDialog(ForumThreadListActivity.this);
        }

        // Setting the adapter after starting the load is fine because the query result arrives
        // asynchronously and triggers notifyDataSetChanged.
        mForumThreadList.setAdapter(mAdapter);

        setupCreateThreadAction();

        // Refresh the list when an update of the thread list is broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("UPDATE_THREAD_LIST"));
    }

    /**
     * In the scroll library, ScrollState.UP means the content moved up (the user scrolled toward
     * later items), which hides the toolbar; DOWN shows it again; STOP and null change nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mToolbarIsShowing) {
                mToolbarIsShowing = false;
                hideToolbar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mToolbarIsShowing) {
                mToolbarIsShowing = true;
                showToolbar();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Slides the toolbar from Y 0 to minus its height, then makes it GONE only if no show was
     * requested before the animation ended.
     */
    private void hideToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Animator toolbarAnimator = ObjectAnimator.ofFloat(toolbar, "Y", 0,  -toolbar.getHeight());
        toolbarAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mToolbarIsShowing) {
                    toolbar.setVisibility(View.GONE);
                }
            }
        });
        toolbarAnimator.start();
    }

    /**
     * Makes the toolbar visible first because hideToolbar may have set it GONE, then slides it
     * from minus its height back to Y 0.
     */
    private void showToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        Animator toolbarAnimator = ObjectAnimator.ofFloat(toolbar, "Y", -toolbar.getHeight(), 0);
        toolbarAnimator.start();
    }

    /**
     * Builds the query for the current mode and then runs it once through refresh. In MODE_DEFAULT
     * the forum is read from SharedState and left in place, because the header binding reads the
     * same key again; in the other modes the parent forum key is removed once read.
     */
    private void loadForumThreadList() {
        mQuery = ParseQuery.getQuery(ForumThread.class);

        String sharedStateKey = getIntent().getStringExtra("sharedStateKey");
        if (mMode == MODE_DEFAULT) {
            Forum selectedForum = (Forum) SharedState.get(sharedStateKey);

            if (mActionBar != null && selectedForum != null) {
                mForumThreadHeader = selectedForum.getTitle();
                mActionBar.setTitle(mForumThreadHeader);
            }

            // Restricts the query to the threads of the selected forum.
            mQuery.whereEqualTo("forum", selectedForum);
        } else {
            // Without a parent forum key, popular and recent modes query threads from every forum.
            if (sharedStateKey != null) {
                mIsSubCategories = true;
                Forum parentForum = (Forum) SharedState.get(sharedStateKey);
                SharedState.remove(sharedStateKey);

                // If the child forums cannot be loaded, the error is logged and the query runs
                // without any forum filter, so threads from every forum are listed.
                try {
                    List<Forum> forumList = ForumManager.getChildForums(parentForum);
                    mQuery.whereContainedIn("forum", forumList);
                } catch (Exception e) {
                    Dlog.e(CLASS_NAME + ".loadForumThreadList()", "Exception: " + e.getMessage(), false);
                }
            }

            if (mMode == MODE_POPULAR) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle("Popular");
                }

                // Popular mode orders by the "popularity" field and recent mode by "lastPostAt",
                // both highest first; MODE_DEFAULT sets no explicit order.
                mQuery.orderByDescending("popularity");
            } else if (mMode == MODE_RECENT) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle("Recent");
                }

                mQuery.orderByDescending("lastPostAt");
            }
        }
        // Fetches the related creator, top post and forum objects together with each thread.
        mQuery.include("creator");
        mQuery.include("topPost");
        mQuery.include("forum");
        mQuery.whereNotEqualTo("state", "deleted");     // Make sure to filter out deleted threads

        refresh();
    }

    /**
     * Wires the floating button. Users linked as anonymous are asked to sign up instead; others
     * open the new-thread screen, with a scene transition from the button on Lollipop and later
     * and a popup animation before that.
     */
    private void setupCreateThreadAction() {
        View button = findViewById(R.id.fab);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    Utils.trackThisEventWithGA(
                            ForumThreadListActivity.this,
                            getString(R.string.ga_category_forum_thread_list),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_fab)
                    );

                    Intent intent = new Intent(ForumThreadListActivity.this, PostNewThreadActivity.class);
                    // The category is only known in MODE_DEFAULT with a found forum; in the other
                    // modes the extra is left out.
                    if (mForumThreadHeader != null) {
                        intent.putExtra("Category", mForumThreadHeader);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Bundle options = ActivityOptions.makeSceneTransitionAnimation(
                                ForumThreadListActivity.this, view, "test").toBundle();

                        startActivity(intent, options);
                    } else {
                        startActivity(intent);
                        overridePendingTransition(R.anim.play_popup_selector_open, R.anim.no_op);
                    }
                } else {
                    Utils.promptGuestForSignUp(ForumThreadListActivity.this, "FAB - Create Thread");
                }
            }
        });
    }

    /**
     * 1002 is the request code used when a thread is opened from the list, so returning from any
     * thread re-runs the query whatever its result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1002) {
            refresh();
        }
    }

    /**
     * Cancels any running find and its dialog before starting a new one, so only one load and one
     * loading dialog are active at a time. The callback closes the dialog it created and, on
     * success, replaces the whole list; on failure the previous list stays on screen.
     */
    private void refresh() {
        if (mQuery != null) {
            mQuery.cancel();
            if (mLoadingDialog != null) {
                mLoadingDialog.cancel();
            }
            // A refresh now covers any load that onStop interrupted, so the pending reload is
            // cleared.
            mReloadOnStart = false;

            // Kept in a final local so the callback closes the dialog of its own load, not one
            // created by a later refresh.
            final MaterialDialog dialog = Utils.showLoadingDialog(this);
            mLoadingDialog = dialog;
            mLoadInFlight = true;

            mQuery.findInBackground(new FindCallback<ForumThread>() {
                @Override
                public void done(List<ForumThread> forumThreads, ParseException e) {
                    mLoadInFlight = false;
                    if (dialog != null) {
                        dialog.cancel();
                    }

                    if (e == null) {
                        mForumThreads = forumThreads;

                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Below Jelly Bean threads are opened with the popup open animation, so leaving the screen
        // plays the matching close animation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.no_op, R.anim.play_popup_selector_close);
        }
    }

    /**
     * The reload flag is false on the first onStart after onCreate, so the initial load is not run
     * twice; it is only true after onStop interrupted a load.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (mReloadOnStart) {
            refresh();
        }

        // Screen names depend on the mode and on whether a parent forum was given; any mode other
        // than popular or recent is reported as a single forum's thread list.
        if (mMode == MODE_POPULAR) {
            if (mIsSubCategories) {
                GoogleAnalyticsUtils.trackThisScreen("Forum_All_Sub_Categories_Popular");
            } else {
                GoogleAnalyticsUtils.trackThisScreen("Forum_All_Categories_Popular");
            }
        } else if (mMode == MODE_RECENT) {
            if (mIsSubCategories) {
                GoogleAnalyticsUtils.trackThisScreen("Forum_All_Sub_Categories_Recent");
            } else {
                GoogleAnalyticsUtils.trackThisScreen("Forum_All_Categories_Recent");
            }
        } else {
            GoogleAnalyticsUtils.trackThisScreen("Forum_Sub_Category_All_Threads");
        }
    }

    /**
     * A load cut off here is remembered so onStart can run it again; a finished load needs no
     * reload.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mQuery != null) {
            if (mLoadInFlight) {
                mReloadOnStart = true;
            }
            mQuery.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    /**
     * In MODE_DEFAULT adapter positions are shifted by one for the header row at position 0; for
     * example with 3 threads the count is 4 and position 2 shows thread index 1. In the other
     * modes positions map directly to thread indexes.
     */
    private class ForumThreadListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Index of the last random placeholder color, passed back into showRandomColorPlaceholder
         * so two successive placeholders differ; -1 means none was shown yet.
         */
        private int mPreviousColor = -1;

        @Override
        public int getItemCount() {
            int originalCount = 0;

            // A null list gives 0 in both modes, so the header row appears only while a list is
            // present.
            if (mMode == MODE_DEFAULT) {
                if (mForumThreads != null) {
                    originalCount = mForumThreads.size() + 1;   // one extra for the Header
                }
            } else {
                if (mForumThreads != null) {
                    originalCount = mForumThreads.size();
                }
            }

            return originalCount;
        }

        /**
         * Takes an index into mForumThreads, not an adapter position; callers in MODE_DEFAULT
         * subtract one for the header first.
         */
        public Object getItem(int position) {
            return mForumThreads.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = VIEW_TYPE_FORUM;

            if (mMode == MODE_DEFAULT && position == 0) {
                viewType = VIEW_TYPE_FORUM_HEADER;
            }

            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == VIEW_TYPE_FORUM_HEADER) {
                // Both layouts go through FontUtil.inflate with a null parent.
                View view = FontUtil.inflate(getLayoutInflater(), R.layout.forum_list_header, null);
                viewHolder = new ForumHeader(view);
            } else {
                // Thread list item, the most common
                View view = FontUtil.inflate(getLayoutInflater(), R.layout.thread_list_item, null);
                viewHolder = new ViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The header reads the forum from SharedState again using the same intent key kept by
            // loadForumThreadList.
            if (holder.getItemViewType() == VIEW_TYPE_FORUM_HEADER) {
                String sharedStateKey = getIntent().getStringExtra("sharedStateKey");
                Forum selectedForum = (Forum) SharedState.get(sharedStateKey);

                ParseFile banner = selectedForum == null ? null : selectedForum.getParseFile("banner");

                // With a banner, the header shows it at a 4:3 ratio, set before the path so the
                // image is sized correctly.
                if (banner != null) {
                    // Set the correct dimensions before setting the image path
                    ((ForumHeader) holder).headerImage.setAspectRatio(4, 3);
                    ((ForumHeader) holder).headerImage.setImagePath(banner.getUrl());
                } else {
                    ((ForumHeader) holder).headerImage.setVisibility(View.GONE);

                    // Without a banner the transparent action bar would leave nothing behind it,
                    // so it becomes solid and the default back arrow replaces the alternate one
                    // chosen in onCreate.
                    if (mActionBar != null) {
                        mActionBar.setBackgroundDrawable(ContextCompat.getDrawable(ForumThreadListActivity.this, R.drawable.primary_solid));
                        if (getString(R.string.flavor_settings_use_color_alt).equals("true")) {
                            // Default
                            mActionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
                        }
                    }

                    if (mForumThreadList != null) {
                        // Need to fix the list layout when the header image is not there.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mForumThreadList.getLayoutParams();

                        // Place the list below the toolbar instead of at the top of the parent
                        params.addRule(RelativeLayout.BELOW, R.id.toolbar);
                        // Passing 0 removes the ALIGN_PARENT_TOP rule so that only the BELOW rule
                        // positions the list; setLayoutParams applies the change.
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

                        mForumThreadList.setLayoutParams(params);
                    }
                }
            } else {
                // Thumbnail choice: the video thumbnail if present, else the first attachment,
                // else a random color placeholder. Each branch sets the frame's visibility because
                // recycled holders keep the state of their previous thread.
                final ForumThread forumThread;
                if (mMode == MODE_DEFAULT) {
                    forumThread = mForumThreads.get(position-1);    // fix for the Header
                } else {
                    forumThread = mForumThreads.get(position);
                }

                ParseFile videoThumbnail = forumThread.getParseFile("videoThumbnail");
                if (videoThumbnail != null) {
                    ((ViewHolder)holder).mImageFrame.setVisibility(View.VISIBLE);

                    CloudManager.setCircularImageWithGlide(
                            ForumThreadListActivity.this,
                            videoThumbnail.getUrl(),
                            R.drawable.category_placeholder,
                            ((ViewHolder)holder).mImage
                    );
                } else {
                    // Pull the first image to show in the list
                    List<ParseFile> attachments = forumThread.getList("attachments");

                    if (attachments != null && attachments.size() > 0) {
                        ParseFile parseFile = attachments.get(0);

                        // A null first attachment hides the image but keeps its space, so row text
                        // stays aligned with rows that show images.
                        if (parseFile != null) {
                            ((ViewHolder)holder).mImageFrame.setVisibility(View.VISIBLE);

                            // Now load the image
                            CloudManager.setCircularImageWithGlide(
                                    ForumThreadListActivity.this,
                                    parseFile.getUrl(),
                                    R.drawable.category_placeholder,
                                    ((ViewHolder)holder).mImage
                            );
                        } else {
                            ((ViewHolder)holder).mImageFrame.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        ((ViewHolder)holder).mImageFrame.setVisibility(View.VISIBLE);

                        // The returned index is stored so the next placeholder bound picks a
                        // different color.
                        mPreviousColor = showRandomColorPlaceholder(
                                ForumThreadListActivity.this,
                                mPreviousColor,
                                ((ViewHolder)holder).mImage
                        );
                    }
                }

                // Only the exact state "closed" shows the closed marker; any other or missing
                // state hides it.
                String threadState = forumThread.getString("state");

                // Show or hide if the thread is closed
                if (TextUtils.equals(threadState, "closed")) {
                    ((ViewHolder)holder).mClosed.setVisibility(View.VISIBLE);
                } else {
                    ((ViewHolder)holder).mClosed.setVisibility(View.GONE);
                }

                ((ViewHolder) holder).mTitle.setText(forumThread.getString("title"));

                // format number of replies
                int totalPosts = forumThread.getInt("totalPosts");
                ((ViewHolder) holder).mReplies.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).mReplies.setText(String.format("%d replies", totalPosts));

                // Format latest date
                if (forumThread.getTotalPosts() != 0) {
                    ((ViewHolder) holder).mLatestPostDate.setText(" | Latest: " + Utils.formatDate(forumThread.getUpdatedAt()) + " ago");
                } else {
                    ((ViewHolder) holder).mLatestPostDate.setText("");
                }

                ((ViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Utils.trackThisEventWithGA(
                                ForumThreadListActivity.this,
                                getString(R.string.ga_category_forum_thread_list),
                                getString(R.string.ga_action_click),
                                getString(R.string.ga_label_list_item)
                        );

                        // Header rows never get this listener, so this check only matters if a
                        // MODE_DEFAULT thread row were bound at position 0.
                        if (position == 0 && mMode == MODE_DEFAULT) {
                            return;     // Protection for the header
                        }

                        int adjustedPosition = position;

                        // Need to adjust the Thread if we have a header view
                        if (mMode == MODE_DEFAULT) {
                            adjustedPosition = position-1;
                        }
                        final ForumThread forumThread = ((ForumThread) mAdapter.getItem(adjustedPosition));
                        if (forumThread != null) {
                            Intent intent = new Intent(ForumThreadListActivity.this, ForumThreadActivity.class);
                            // SharedState.put returns the key under which the thread is stored;
                            // the thread screen receives only that key.
                            String id = SharedState.put(forumThread);
                            intent.putExtra("sharedStateKey", id);

                            // From Jelly Bean on, the thread screen scales up from this row's
                            // bounds; before that the popup animation is used, matched by
                            // onBackPressed. Both paths use request code 1002 so returning
                            // triggers a refresh.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                Bundle options = ActivityOptions.makeScaleUpAnimation(view,
                                        0,
                                        0,
                                        view.getWidth(),
                                        view.getHeight()).toBundle();
                                startActivityForResult(intent, 1002, options);
                            } else {
                                startActivityForResult(intent, 1002);
                                overridePendingTransition(R.anim.play_popup_selector_open, R.anim.no_op);
                            }
                        }


                    }
                });
            }
        }

        /**
         * Shows a drawable with a random color using the resource files.
         * @return Returns the index of the color that was chosen.
         */
        private int showRandomColorPlaceholder(Activity activity, int previousColor, ImageView imageView) {
            // Returns -1 when the activity or image view is null, and the adapter stores that
            // value, so the next call accepts any color.
            int index = -1;     // Default when nothing could be shown
            Drawable drawable;

            if (activity != null && imageView != null) {
                // Make sure that we get a new color each time
                Random rand = new Random();
                // Draws from 1 to 5 until the result differs from previousColor; for example with
                // previous 3, draws of 3 then 5 return 5. A previousColor of -1 is accepted on the
                // first draw.
                do {
                    index = rand.nextInt(5) + 1;
                } while (index == previousColor);


                // Fallback drawable for an index with no matching case.
                drawable = ContextCompat.getDrawable(activity, R.drawable.category_placeholder);

                switch (index) {
                    case 1:
                        drawable = ContextCompat.getDrawable(activity, R.drawable.bg_forum_thumbnail_1);
                        break;
                    case 2:
                        drawable = ContextCompat.getDrawable(activity, R.drawable.bg_forum_thumbnail_2);
                        break;
                    case 3:
                        drawable = ContextCompat.getDrawable(activity, R.drawable.bg_forum_thumbnail_3);
                        break;
                    case 4:
                        drawable = ContextCompat.getDrawable(activity, R.drawable.bg_forum_thumbnail_4);
                        break;
                    case 5:
                        drawable = ContextCompat.getDrawable(activity, R.drawable.bg_forum_thumbnail_5);
                        break;
                    case 6:
                        drawable = ContextCompat.getDrawable(activity, R.drawable.bg_forum_thumbnail_6);
                        break;
                }

                imageView.setImageDrawable(drawable);
            }

            return index;
        }

        /**
         * Holds the thread row's views, looked up once per created row; the root view is kept to
         * attach the click listener in onBindViewHolder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public View mImageFrame;
            public ImageView mImage;
            public TextView mTitle;
            public View mClosed;
            public TextView mReplies;
            public TextView mLatestPostDate;
            public View view;

            public ViewHolder(View view) {
                super(view);

                mImageFrame = view.findViewById(R.id.thread_list_item_image_frame);
                mImage = (ImageView) view.findViewById(R.id.thread_list_item_image);
                mTitle = (TextView) view.findViewById(R.id.thread_list_item_title);
                mClosed = view.findViewById(R.id.thread_list_item_closed);
                mReplies = (TextView) view.findViewById(R.id.thread_list_item_replies);
                mLatestPostDate = (TextView) view.findViewById(R.id.thread_list_item_latest_post);

                this.view = view;
            }

        }

        /**
         * Holds the banner view of the MODE_DEFAULT header row.
         */
        public class ForumHeader extends RecyclerView.ViewHolder {
            SocialMediaView headerImage;

            public ForumHeader(View v) {
                super(v);

                headerImage = (SocialMediaView) v.findViewById(R.id.forum_list_header_smv_image);
            }
        }
    }
}
