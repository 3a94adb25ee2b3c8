/*
 * Shows one level of a forum category tree as a scrolling list, either the root categories or the
 * sub-categories of a parent forum handed over through SharedState under the "sharedStateKey"
 * intent extra. onCreate reads that key and sets up the toolbar, drawer and list, then asks
 * ForumManager for the forums. The asynchronous callback swaps mForums and notifies the inner
 * adapter. The adapter lays fixed rows (an optional banner, headings, "Popular" and "Recent")
 * ahead of the forum rows. Row taps come back to setClickListener, which maps the adapter position
 * to a thread list, a deeper ForumListActivity or nothing, and passes the chosen forum on through
 * a new SharedState key.
 */
package com.quaratec.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import com.quaratec.utility.ConnectionUtils;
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
import com.parse.ParseAnonymousUtils;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ForumListActivity extends BaseActivity implements ObservableScrollViewCallbacks {

    private static final String TAG = ForumListActivity.class.getName();
    private ActionBar mActionBar;
    /**
     * Set only by loadForumList, so it stays true when no load was started (offline), even on a
     * sub-category screen.
     */
    private boolean mIsForumRoot = true;
    
    /**
     * The adapter reads mForums, forumKey, mIsForumRoot and mParentForum from the activity, so
     * those must be set before it binds rows.
     */
    final ForumAdapter mAdapter = new ForumAdapter();
    /**
     * Replaced as a whole by each load callback rather than changed in place; the adapter treats
     * it as read-only.
     */
    private List<Forum> mForums = new ArrayList<Forum>();
    private final boolean mFeaturedForumsEnabled = true;
    private Forum mParentForum;
    /**
     * Remembers whether the toolbar is on screen, so a run of same-direction gestures animates it
     * only once.
     */
    private boolean mToolbarIsShowing = true;
    private boolean mIsSubCategories = false;

    private ObservableRecyclerView mForumList;

	/**
	 * Intent extra copied in onCreate; non-null means this screen lists the sub-categories of a
	 * parent forum, and most layout branches in the adapter test it.
	 */
	String forumKey;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_list);

        forumKey = getIntent().getStringExtra("sharedStateKey");

        if (forumKey != null) {
        	mIsSubCategories = true;
        }
                
        ParseSwitches parseSwitches = ParseSwitches.getInstance();

        // A server-side switch can force a logout; the user is only logged out once the
        // confirmation dialog closes.
        if (parseSwitches.shouldLogout()) {
            MaterialDialog dialog = Utils.showMsgConfirmationDialog(this, "Logout",
                    parseSwitches.getLogOutMessage(), "OK");
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    CoPhotoApplication.logout(ForumListActivity.this);
                }
            });
        }

        mForumList = (ObservableRecyclerView) findViewById(R.id.forum_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mForumList.setLayoutManager(linearLayoutManager);
        // Row sizes do not change the RecyclerView's own size, so it can skip re-measuring itself
        // when the data changes.
        mForumList.setHasFixedSize(true);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();

        // Sub-category screen: the list sits under a transparent toolbar so the banner row can
        // show behind it, and the drawer is locked shut.
        if (mActionBar != null && forumKey != null) {
        	mActionBar.setDisplayHomeAsUpEnabled(true);
        	if (getString(R.string.flavor_settings_use_color_alt).equals("true")) {
        		toolbar.setTitleTextColor(Color.WHITE);
        		mActionBar.setHomeAsUpIndicator(R.drawable.ic_vector_back_arrow_alt);
        	} else {
                mActionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
        	}
            
            // Scroll callbacks are registered only in this branch, so the toolbar hides and shows
            // on scroll only on sub-category screens.
            mForumList.setScrollViewCallbacks(this);
            // Stays transparent only while a banner image exists; onBindViewHolder switches to a
            // solid background when the parent forum has none.
            mActionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.transparent_action_bar));
            
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            if (mActionBar != null) {
            	mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
                mActionBar.setTitle("Forums");
            
                // Root screen: the list is moved below the toolbar instead of under it, because no
                // banner row is drawn at the top.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mForumList.getLayoutParams();
                lp.addRule(RelativeLayout.BELOW, R.id.toolbar);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                mForumList.setLayoutParams(lp);
            }

        	setupDrawer(toolbar);
        }
        
        // Offline, nothing is loaded, so mForums stays empty and getItemCount returns 0 until the
        // activity is opened again.
        if (ConnectionUtils.isConnectedToInternet(getApplicationContext())) {
            loadForumList();
        } else {
            Utils.showNoInternetDialog(this);
        }

        // The adapter is attached after the load is requested; the callback's notifyDataSetChanged
        // redraws the list whenever the data arrives.
        mForumList.setAdapter(mAdapter);
        setupCreateThreadAction();
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        if (mIsSubCategories) {
        	GoogleAnalyticsUtils.trackThisScreen("Forum_All_Sub_Categories");
        } else {
        	GoogleAnalyticsUtils.trackThisScreen("Forum_All_Categories");
        }
    }
    
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Do nothing here
    }

    @Override
    public void onDownMotionEvent() {
        // Do nothing here
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // UP slides the toolbar out and DOWN brings it back; the flag check skips the animation
        // when it is already in that state.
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

    private void hideToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Animates the toolbar's Y from 0 to minus its height, so it moves fully above the screen;
        // showToolbar runs the reverse.
        Animator toolbarAnimator = ObjectAnimator.ofFloat(toolbar, "Y", 0, -toolbar.getHeight());
        toolbarAnimator.start();
    }

    private void showToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Animator toolbarAnimator = ObjectAnimator.ofFloat(toolbar, "Y", -toolbar.getHeight(), 0);
        toolbarAnimator.start();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child screen can ask to go home by returning RESULT_FORUM_HOME; this screen then
        // behaves as if Back was pressed.
        if (resultCode == ForumManager.RESULT_FORUM_HOME) {
            onBackPressed();
        }
    }
    
    private void setupCreateThreadAction() {
        View floatActionButton = findViewById(R.id.fab);
        floatActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Users logged in through the anonymous provider are asked to sign up instead of
                // opening the new-thread screen.
                if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    Utils.trackThisEventWithGA(ForumListActivity.this,
                    		getString(R.string.ga_category_forums),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_fab));
                	Intent intent = new Intent(ForumListActivity.this, PostNewThreadActivity.class);
                    // Both branches start the same activity; on versions before Lollipop a custom
                    // pop-up transition is also applied.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    	startActivity(intent);
                    } else {
                    	startActivity(intent);
                        overridePendingTransition(R.anim.play_popup_selector_open, R.anim.no_op);
                    }
                } else {
                    Utils.promptGuestForSignUp(ForumListActivity.this, "FAB - Create Thread");
                }
            }
        });
    }

    private void loadForumList() {
        // Re-read from the intent rather than taken from forumKey; either way null selects the
        // root forums.
        String sharedStateKey = getIntent().getStringExtra("sharedStateKey");

    	if (sharedStateKey == null) {
    		mIsForumRoot = true;
            ForumManager.getRootForums(new ForumManager.ForumsLoadedListener() {
                @Override
                public void onForumsLoaded(List<Forum> forums) {
                	mForums = forums;
                	mAdapter.notifyDataSetChanged();
                }
            });
    	} else {
    		mIsForumRoot = false;

    		// The parent forum is looked up by key; it may be null if nothing is stored under that
    		// key, which gives the "Forum" fallback title.
    		mParentForum = (Forum) SharedState.get(sharedStateKey);

            if (getSupportActionBar() != null) {
            	if (mParentForum != null) { 
            		getSupportActionBar().setTitle(mParentForum.getTitle());
            		
            	} else {
            		getSupportActionBar().setTitle("Forum");
            	}
            }

            // Fetches the children of the parent forum asynchronously; the adapter only fills up
            // once the callback replaces mForums.
            ForumManager.getSubCategoriesForForum(mParentForum, new ForumManager.ForumsLoadedListener() {
                @Override
                public void onForumsLoaded(List<Forum> forums) {
                	mForums = forums;
                	mAdapter.notifyDataSetChanged();
                }
            });

            // The entry is dropped once the parent has been read; mParentForum keeps the reference
            // for the rest of this screen's life.
            SharedState.remove(sharedStateKey);
    	}
    }

    /**
     * Handles a tap on any adapter row. The analytics event is sent for every tap, including
     * heading rows that then do nothing.
     */
    public void setClickListener(final View view, final int position) {
		Utils.trackThisEventWithGA(ForumListActivity.this,
				getString(R.string.ga_category_forums),
				getString(R.string.ga_action_click),
                getString(R.string.ga_label_list_item));

    	// On a sub-category screen position 0 is the banner; subtracting 1 elsewhere lines up both
    	// modes, e.g. adapter position 2 gives offset 1 in both.
    	boolean isBannerRow = position == 0 && !mIsForumRoot;
    	
    	if (!isBannerRow) {
        	final int offsetPosition;
        	
	    	if (mIsForumRoot) { 
	    		offsetPosition = position;
	    	} else {
	    		offsetPosition = position - 1;
	    	}

	    	// Offset positions 1 and 2 are the "Popular" and "Recent" rows
	    	if (offsetPosition == 1 || offsetPosition == 2) {
	    		// Opens the thread list in popular or recent mode, scoped to the parent forum when
	    		// there is one, else to all forums.
	    		Intent intent = new Intent(ForumListActivity.this, ForumThreadListActivity.class);

				if (offsetPosition == 1) {
		    		intent.putExtra("mode", ForumThreadListActivity.MODE_POPULAR);
				} else {
					intent.putExtra("mode", ForumThreadListActivity.MODE_RECENT);
				}

				if (mParentForum != null) {
		            // A fresh SharedState key is made for each launch, because the key this screen
		            // received was removed after loading.
		            intent.putExtra("sharedStateKey", SharedState.put(mParentForum));
		        }
				
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            	// On Lollipop and later the tapped row becomes a shared element named "hello"
	            	// in the scene transition into the next screen.
	            	Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(ForumListActivity.this, view, "hello").toBundle();
	            	startActivityForResult(intent, 1, options);
	            } else {
		        	startActivityForResult(intent, 1);
		            overridePendingTransition(R.anim.play_popup_selector_open, R.anim.no_op);
	            }
	    	} else {
		    	// getItem returns null for offsets 0 to 3, so heading rows (offsets 0 and 3) fall
		    	// through and nothing opens; offset 4 maps to mForums.get(0).
		    	final Forum tappedForum = (Forum) mAdapter.getItem(offsetPosition);

		    	if (tappedForum != null) {
		            ForumManager.getSubCategoriesForForum(tappedForum, new ForumManager.ForumsLoadedListener() {
		                @Override
		                public void onForumsLoaded(List<Forum> forums) {
		                	Intent intent;

		                	// A forum with no sub-categories opens its thread list; otherwise
		                	// another ForumListActivity shows the next level down.
		                	if (forums.size() == 0) {
				            	intent = new Intent(ForumListActivity.this, ForumThreadListActivity.class);
		                	} else {
		                		intent = new Intent(ForumListActivity.this, ForumListActivity.class);
		                	}

				            // The next screen gets the forum through SharedState, and a
				            // ForumListActivity there reads it back in loadForumList.
				            String sharedStateKey = SharedState.put(tappedForum);
				            intent.putExtra("sharedStateKey", sharedStateKey);

				            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				            	Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(ForumListActivity.this, view, "hello").toBundle();
				            	startActivityForResult(intent, 1, options);
				            } else {
					        	startActivityForResult(intent, 1);
					            overridePendingTransition(R.anim.play_popup_selector_open, R.anim.no_op);
				            }	            
		                }
		            });
		    	}
	    	}
    	}
    }
    
    @Override
    public void onBackPressed() {
        // A key means this screen was opened from another forum list or thread, so Back simply
        // finishes with a closing animation.
        String sharedStateKey = getIntent().getStringExtra("sharedStateKey");

        if (sharedStateKey != null) {
            Utils.trackThisEventWithGA(ForumListActivity.this,
            		getString(R.string.ga_category_forum_thread_list),
                    getString(R.string.ga_action_click),
                    getString(R.string.ga_label_back));
            super.onBackPressed();
            overridePendingTransition(R.anim.no_op, R.anim.play_popup_selector_close);

        } else {
            // The root list goes to HomeMainActivity with CLEAR_TOP, which finishes any activities
            // above an existing instance of it in the task.
            Intent intent = new Intent(ForumListActivity.this, HomeMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
    
    /**
     * Row layout on the root screen: 0 "Today" heading, 1 Popular, 2 Recent, 3 "All Categories"
     * heading, 4 and up forums. A sub-category screen adds a banner at 0 and shifts the rest down
     * by one, so forums start at 5.
     */
    private class ForumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_FORUM = 0;
        private static final int VIEW_TYPE_HEADING = 1;
        private static final int VIEW_TYPE_FORUM_THREAD_HEADER = 2;

        /**
         * Last placeholder colour number used, 1 to 5; -1 means none yet, so the first pick is
         * unrestricted.
         */
        private int mPreviousColor = -1;

        /**
         * Holds a section heading row; the shim view is shown only under "All Categories".
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitle;
            public View mShim;
            public View view;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                mTitle = (TextView) itemView.findViewById(R.id.forum_list_heading_label);
                mShim = itemView.findViewById(R.id.forum_list_heading_shim);
                view = itemView;
            }
        }

        /**
         * Holds the parent forum's banner image at the top of a sub-category screen.
         */
        public class ForumThreadHeader extends RecyclerView.ViewHolder {
            SocialMediaView headerImage;
            
            public ForumThreadHeader(View itemView) {
                super(itemView);
                headerImage = (SocialMediaView) itemView.findViewById(R.id.forum_list_header_smv_image);
            }
        }

	      /**
	       * Holds a forum row: thumbnail, title and last-updated text.
	       */
	      public class ViewHolder extends RecyclerView.ViewHolder {
	          public ImageView mImage;
	          public TextView mTitle;
	          public TextView mUpdated;
	          public View view;
	
	          public ViewHolder(View itemView) {
	              super(itemView);
	              mImage = (ImageView) itemView.findViewById(R.id.forum_list_item_image);
	              mTitle = (TextView) itemView.findViewById(R.id.forum_list_item_title);
	              mUpdated = (TextView) itemView.findViewById(R.id.forum_list_item_updated);
	              view = itemView;
	          }
	      }

        @Override
        public int getItemCount() {
        	// Fixed rows are added only when there are forums, so an empty or unloaded list shows
        	// no headings at all, e.g. 3 sub-categories give 8 rows and 3 root forums give 7.
        	int rtnCount;
        	if (forumKey != null) {
        		int count = mForums.size();
                count += (! (forumKey == null || mForums.size() == 0)) ? 5 : 0;                
                rtnCount = count;
        	} else {
        		int count = mForums.size();
        		count += (mForums.size() > 0) ? 4 : 0;        		
                rtnCount = count;
        	}
        	return rtnCount;
        }
        
        public Object getItem(int position) {
        	// Uses the root offset of 4 fixed rows, which is why setClickListener passes
        	// sub-category positions minus one, e.g. adapter position 5 becomes 4 and maps to
        	// mForums.get(0).
        	if (position > 3) {
                return mForums.get(position - 4);
        	} else {
        		return null;
        	}
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; stable ids are never turned on, so RecyclerView does not
            // rely on these values.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
        	int temp = 0;
        	// Sub-category: 0 banner, 1 and 4 headings, all others forum rows. Root: 0 and 3
        	// headings, all others forum rows, including the Popular and Recent rows.
        	if (forumKey != null) {
	        	if (position == 0) {
	        		temp = VIEW_TYPE_FORUM_THREAD_HEADER;
	        	} else if (position == 1 || position == 4) {
	        		temp = VIEW_TYPE_HEADING;
	        	} else {
	        		temp = VIEW_TYPE_FORUM;
	        	}
        	} else {
        		if (position == 0 || position == 3) {
        			temp = VIEW_TYPE_HEADING;
        		} else {
        			temp = VIEW_TYPE_FORUM;
        		}
        	}
        	return temp;
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        	RecyclerView.ViewHolder rtnHolder;

        	if (viewType == VIEW_TYPE_FORUM) {
        		View view;
	            view = FontUtil.inflate(getLayoutInflater(),
	                    R.layout.forum_list_item, null);
	            rtnHolder = new ViewHolder(view);
        	} else if (viewType == VIEW_TYPE_FORUM_THREAD_HEADER) {
        		View view;
	            view = FontUtil.inflate(getLayoutInflater(),
	                    R.layout.forum_list_header, null);
	            rtnHolder = new ForumThreadHeader(view);
        	} else {
        		View view;
	            view = FontUtil.inflate(getLayoutInflater(),
		                    R.layout.forum_list_heading, null);
	            rtnHolder = new HeaderViewHolder(view);
        	}
        	return rtnHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            int viewType = getItemViewType(position);

        	if (viewType == VIEW_TYPE_FORUM) {
        		final Forum currentForum;

        		// The Popular row is position 1 on the root and 2 on a sub-category screen;
        		// position 1 is never a forum row there, so the shared check is safe.
        		if (position == 1 || (forumKey != null && position == 2)) {
        			if (mIsForumRoot) {
        				currentForum = ForumManager.getMostPopularForum();
        			} else {
        				// Scoped by the parent's object id; mIsForumRoot decides which overload is
        				// used.
        				currentForum = ForumManager.getMostPopularForum(mParentForum.getObjectId());
        			}

	        		((ViewHolder) holder).mTitle.setText("Popular"); 
	        		
	                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((ViewHolder) holder).mTitle.getLayoutParams();
	                // Title centring is set here and cleared for ordinary rows, because recycled
	                // holders move between the two kinds of row.
	                lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	                ((ViewHolder) holder).mTitle.setLayoutParams(lp);

	                ((ViewHolder) holder).mUpdated.setVisibility(View.GONE);

        		} else if (position == 2 || (forumKey != null && position == 3)) {
        			if (mIsForumRoot) {
        				currentForum = ForumManager.getMostRecentForum();
        			} else {
        				currentForum = ForumManager.getMostRecentForum(mParentForum.getObjectId());
        			}
	        		
	        		((ViewHolder) holder).mTitle.setText("Recent");
	        		
	                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((ViewHolder) holder).mTitle.getLayoutParams();
	                lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	                ((ViewHolder) holder).mTitle.setLayoutParams(lp);

	        		((ViewHolder) holder).mUpdated.setVisibility(View.GONE);
        		} else {
        			if (forumKey != null) {
	        			// Sub-category forum rows start after 5 fixed rows, e.g. position 5 shows
	        			// mForums.get(0); the root uses an offset of 4.
	        			currentForum = (Forum) mForums.get(position - ((forumKey != null) ? 5 : 0));
        			} else {
        				currentForum = (Forum) mForums.get(position - 4);
        			}
	        		((ViewHolder) holder).mTitle.setText(currentForum.getString("title"));

	                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((ViewHolder) holder).mTitle.getLayoutParams();
	                // A value of 0 removes the centring rule a recycled Popular or Recent holder
	                // may still carry, and the updated line is shown again.
	                lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
	                ((ViewHolder) holder).mTitle.setLayoutParams(lp);

	                ((ViewHolder) holder).mUpdated.setVisibility(View.VISIBLE);
        		}
        		
                // Forums with a picture get a circular image through Glide; the others get a
                // coloured placeholder chosen so it differs from the last one drawn.
                final ParseFile pictureFile = currentForum.getParseFile("picture");
                if (pictureFile != null) {
                    CloudManager.setCircularImageWithGlide(ForumListActivity.this,
                            pictureFile.getUrl(), 0, ((ViewHolder) holder).mImage);
                } else {
                    mPreviousColor = showRandomColorPlaceholder(ForumListActivity.this,
    		    			mPreviousColor, ((ViewHolder) holder).mImage);                    
                }
                                
                // Popular and Recent rows also set this text, but their updated line is hidden.
                String label = (forumKey != null) ? "Last Post: " : "Latest Thread: ";

                final Date updatedDate = currentForum.getUpdatedAt();
                TextView labelTextView = ((ViewHolder) holder).mUpdated;

                // An unsaved forum has no update time, so the text is cleared rather than left
                // over from a recycled row.
                if (updatedDate == null) {
                    labelTextView.setText("");
                } else {
                    labelTextView.setText(label + Utils.formatDate(updatedDate) + " ago");
                }

    	        ((ViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
    	        	@Override
    		        public void onClick(View view) {	        		
    		        	// The position is captured when the row is bound and passed to
    		        	// setClickListener, which maps it to an action.
    		        	setClickListener(view, position);
    		        }
    	        });
        	} else if (viewType == VIEW_TYPE_FORUM_THREAD_HEADER) {
        		// Without a parent forum or banner file, the banner row is hidden and the screen
        		// falls back to the root-style layout.
        		ParseFile file = null;
        		
        		if (mParentForum != null) {
        			file = mParentForum.getParseFile("banner");
        		}

                if (file != null) {
                	((ForumThreadHeader) holder).headerImage.setAspectRatio(4, 3);
                	((ForumThreadHeader) holder).headerImage.setImagePath(file.getUrl());
    				
    			} else {
                    // With no banner to show through, the transparent toolbar set in onCreate is
                    // replaced by a solid one and the list is moved below it.
                    if (mActionBar != null) {
                        mActionBar.setBackgroundDrawable(ContextCompat.getDrawable(ForumListActivity.this, R.drawable.primary_solid));
                    }

                    if (mForumList != null) {
		                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mForumList.getLayoutParams();
		                lp.addRule(RelativeLayout.BELOW, R.id.toolbar);
		                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		                mForumList.setLayoutParams(lp);
                    }

				     ((ForumThreadHeader) holder).headerImage.setVisibility(View.GONE);
                }
        	} else {
	            // "Today" heads the Popular and Recent rows; "All Categories" heads the forum rows
	            // and shows its shim.
	            if ((position == 0) || (forumKey != null && position == 1)) {
	                ((HeaderViewHolder) holder).mTitle.setText("Today");
	                ((HeaderViewHolder) holder).mShim.setVisibility(View.GONE);
	
	            } else {
	                ((HeaderViewHolder) holder).mTitle.setText("All Categories");
	                ((HeaderViewHolder) holder).mShim.setVisibility(View.VISIBLE);
	            }
                
                ((HeaderViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setClickListener(view, position);
                    }
                });
        	}
        }

        /**
         * Returns the colour number drawn, 1 to 5, for the caller to pass back next time; it
         * returns -1 without drawing when the activity or view is null, which places no limit on
         * the next pick.
         */
        private int showRandomColorPlaceholder(Activity activity, int previousColorChoice, ImageView imageView) {
        	int rtnInt, colorChoice;
        	

        	if (activity != null && imageView != null) {
	            Random random = new Random();
	
	            // Redraws until the number differs from the previous one, e.g. previous 3 means 3
	            // is rejected and a number among 1, 2, 4 and 5 is kept.
	            do {
	                colorChoice = random.nextInt(5) + 1;
	            } while (colorChoice == previousColorChoice);
	
	            rtnInt = colorChoice;
	            
	            // Starts from the plain placeholder drawable; the switch then replaces it with the
	            // thumbnail background for the drawn number.
	            Drawable newColor = ContextCompat.getDrawable(activity, R.drawable.category_placeholder);
	            
	            switch (colorChoice) {
	            case 1:
	                newColor = ContextCompat.getDrawable(activity, R.drawable.bg_forum_thumbnail_1);
	                break;
	            case 2:
	                newColor = ContextCompat.getDrawable(activity, R.drawable.bg_forum_thumbnail_2);
	                break;
	            case 3:
	                newColor = ContextCompat.getDrawable(activity, R.drawable.bg_forum_thumbnail_3);
	                break;
	            case 4:
	                newColor = ContextCompat.getDrawable(activity, R.drawable.bg_forum_thumbnail_4);
	                break;
	            case 5:
	                newColor = ContextCompat.getDrawable(activity, R.drawable.bg_forum_thumbnail_5);
	                break;
	            case 6:
	                newColor = ContextCompat.getDrawable(activity, R.drawable.bg_forum_thumbnail_6);
	                break;
	            }
	
	            imageView.setImageDrawable(newColor);
        	} else {
        		rtnInt = -1;
        	}
            return rtnInt;
        }

    }

}
