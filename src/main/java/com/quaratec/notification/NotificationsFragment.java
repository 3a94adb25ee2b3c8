package com.quaratec.notification;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.ForumThreadActivity;
import com.quaratec.cloud.ForumResponse;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.MediaComments;
import com.quaratec.cloud.Notifications;
import com.quaratec.cloud.User;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.UserUtils;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.GlideCircleTransform;
import com.quaratec.widget.AppBarPullRefreshLayout;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NotificationsFragment extends Fragment {
	
	public static final int NOTIFICATION_TYPE_SOCIAL = 0;
	public static final int NOTIFICATION_TYPE_FORUM = 1;
	
	private boolean mFirstLoadingDone = false;
	private boolean mIsRefreshing = false;
	private boolean mNoMoreContent = false;
	
	private RelativeLayout mRlOverlay;
	private AppBarPullRefreshLayout mPullRefreshLayout;
	private RecyclerView mRecyclerView;
	private View mPbLoadingIndicator;
    private AppBarLayout mAppBar;
    
    private boolean mUndoAction;
    
    /**
     * -1 matches neither type, so no request is made until a type is set.
     */
    private int mNotificationType = -1;

    /**
     * Returns this for chaining. It must be called before onCreateView because the first load
     * reads the type there.
     */
    public NotificationsFragment setNotificationType(int showType) {
        this.mNotificationType = showType;
        return this;
    }
   
    public int getNotificationType() {
        return mNotificationType;
    }
    
    // Inflate main layout
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_explore_swipe_data_tab, container, false);
        
        // Initialize members
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.explore_swipe_data_tab_rv);
        mPullRefreshLayout = (AppBarPullRefreshLayout) rootView.findViewById(R.id.explore_swipe_data_tab_abprl);
        mRlOverlay = (RelativeLayout) rootView.findViewById(R.id.explore_swipe_data_tab_rl_screen_dimmer);
        mPbLoadingIndicator = rootView.findViewById(R.id.explore_swipe_data_tab_pb_screen_dimmer_pb);
       
        mRecyclerView.setHasFixedSize(true);

        // Load notification data
        getNotificationData(true);
        // Check to see if the pass app bar function has been called
        if (mAppBar != null){
        	// If it has call pass app bar now that the pull refresh layout has been initialized
        	mPullRefreshLayout.passAppBarForChangeListener(mAppBar);
        	// Clear the stored app bar reference since it is no longer needed
        	mAppBar = null;
        }
        
        // Set the listener for pull to refresh
        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Get new content. Set is refreshing to true so we know we are getting new content and not continuing a previous call
            	mIsRefreshing = true;
                getNotificationData(true);
            }
        });
        
        // Return the inflated layout
        return rootView;
    }
    
    // Loads new data to display in the feed. 
    // forceRefresh is passed in because no more data could have been fetched but new data could be added in at anytime
    private void getNotificationData(boolean forceRefresh){
    	// Make sure there is more content to load
    	if(!mNoMoreContent || forceRefresh){
    		HashMap<String, Object> parameters = new HashMap<>();
    		// Check to make sure the current user is not a guest
        	if(!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())){
        		if(mNotificationType == NOTIFICATION_TYPE_SOCIAL){
        			ParseCloud.callFunctionInBackground("getNotifications", parameters, new FunctionCallback<List<Notifications>>() {
                        public void done(List<Notifications> notificationList, ParseException e) {
                            if (getActivity() == null) return;
                            if(e == null){
                            	// A null list with no error leaves the previous adapter in place.
                            	// The overlay is still hidden below.
                            	if(notificationList!= null){
                                    try {
                                        // Replacing the layout manager and adapter on every load
                                        // resets the scroll position to the top.
                                        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                                        mRecyclerView.setAdapter(new NotificationAdapter(notificationList, null));
                                    } catch (ClassCastException castError){
                                        castError.printStackTrace();
                                        Toast.makeText(getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }else{
                                if (BuildConfig.DEBUG_MODE)
                                    e.printStackTrace();
                                Toast.makeText(getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
                            }

                            // Hide the loading overlay and stop the refresh animation
                            mRlOverlay.setVisibility(View.GONE);
                            mPullRefreshLayout.setRefreshing(false);
                        }
                    });
        		}else if(mNotificationType == NOTIFICATION_TYPE_FORUM){
        			ParseCloud.callFunctionInBackground("getForumNotifications", parameters, new FunctionCallback<Object>() {
                        public void done(Object object, ParseException e) {
                            if (getActivity() == null) return;
                            if(e == null){
                                // Any result that is not an ArrayList is ignored. The cast to List
                                // is unchecked, so element types are only tested when rows are
                                // bound.
                                if(object instanceof ArrayList){
                                    try {
                                        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                                        mRecyclerView.setAdapter(new NotificationAdapter(null, (List)object));

                                    } catch (ClassCastException castError){
                                        if (BuildConfig.DEBUG_MODE)
                                            castError.printStackTrace();
                                        Toast.makeText(getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }else{
                                if (BuildConfig.DEBUG_MODE)
                                    e.printStackTrace();
                                Toast.makeText(getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
                            }

                            // Hide the loading overlay and stop the refresh animation
                            mRlOverlay.setVisibility(View.GONE);
                            mPullRefreshLayout.setRefreshing(false);
                        }
                    });
        		}else{
        			mRlOverlay.setVisibility(View.GONE);
        			mPullRefreshLayout.setRefreshing(false);
        		}
        	}else{
        		mRlOverlay.setVisibility(View.GONE);
        		mPullRefreshLayout.setRefreshing(false);
        	}
    	}
    }
    
    // Displays an undo Snackbar. The callback parameter is where the data is called after the call is finished.
    // If the callback calls with no parameters it means the Snackbar timed out and its safe to do the change
    // If the callback calls with an error it means that the user hit undo and we cancel the change.
    private void createSnackbar(final FunctionCallback<Object> callback){
        Snackbar.make(mRecyclerView, "", Snackbar.LENGTH_SHORT).setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // Check to see if the user hit the undo button
                if (callback != null){
                    // The action click sets mUndoAction before the snackbar dismisses itself, so
                    // the flag is already true when this runs after an undo. The error code 0 is
                    // only a marker that callers test for non-null.
                    if (!mUndoAction)
                        callback.done(null, null);
                    else
                        callback.done(null, new ParseException(0, "User pushed Undo"));
                }
            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
                // Undo action resets to false when the snackbar is shown
                mUndoAction = false;
            }
        }).setAction(R.string.undo_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets undoAction to true so we know it has been clicked.
                mUndoAction = true;
            }
        }).show();
    }
    
    // Passes the app bar to the pull refresh layout, or stores it until the layout exists
    public NotificationsFragment passAppBarForChangeListener(AppBarLayout appBar){
        if (mPullRefreshLayout != null)
            mPullRefreshLayout.passAppBarForChangeListener(appBar);
        else
            mAppBar = appBar;
        return this;
    }
   
    // When fragment is destroyed remove the appbar and recyclerview references
    @Override
    public void onDestroy() {
        if (mPullRefreshLayout != null){
            mPullRefreshLayout.passAppBarForChangeListener(null);
        }

        if (mRecyclerView!=null){
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }
    
    /**
     * The fragment's mNotificationType decides which list is used, not which list is non-null. The
     * other list is always null. A null or empty list shows a single empty card.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
    	
    	private List<Notifications> mSocialNotificationList;
    	private List<ForumResponse> mForumNotificationList;
    	
    	// Store references to the dataset
    	public NotificationAdapter(List<Notifications> socialNotificationList, List<ForumResponse> forumNotificationList){
    		this.mSocialNotificationList = socialNotificationList;
    		this.mForumNotificationList = forumNotificationList;
    	}
    	
        @Override
        public NotificationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        	// viewType 1 is the empty card and 0 the notification card, as given by
        	// getItemViewType.
        	View view = null;
        	// Check to see if the collection is empty
        	if(viewType == 1 && mNotificationType == NOTIFICATION_TYPE_SOCIAL){
        		// Empty View
        		view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_card_empty, parent, false);
        		// The message is set only when the empty layout has this view.
        		TextView tvNoNotifications = (TextView)view.findViewById(R.id.notification_card_empty_tv_message);
				if(tvNoNotifications!=null){
					tvNoNotifications.setText(R.string.notification_empty_social);
				}
        	}else if(viewType == 1 && mNotificationType == NOTIFICATION_TYPE_FORUM){
        		// Empty View
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_card_empty, parent, false);
				TextView tvNoNotifications = (TextView)view.findViewById(R.id.notification_card_empty_tv_message);
				if(tvNoNotifications!=null){
					tvNoNotifications.setText(R.string.notification_empty_forum);
				}
        	}
        	// If there is a full data set, inflate the notification card
        	if(view == null){
        		// A list with data always uses the inform card, whatever the notification type.
        		view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_card_inform, parent, false);
        	}
        	
        	return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NotificationAdapter.ViewHolder holder, int position) {
        	
        	// Make sure the data is intitialized
        	if((mNotificationType == NOTIFICATION_TYPE_SOCIAL && (mSocialNotificationList == null || mSocialNotificationList.size() == 0)) ||
        			(mNotificationType == NOTIFICATION_TYPE_FORUM && (mForumNotificationList == null || mForumNotificationList.size() == 0))){
        		return;
        	}
        	
        	ViewHolder vh = (ViewHolder)holder;
        	// Reset the view holder
        	vh.resetCard();
        	
        	if(mNotificationType == NOTIFICATION_TYPE_SOCIAL && mSocialNotificationList != null){
        		// Load up the notification information and load it into the view
        		Notifications notification = mSocialNotificationList.get(position);
        		// The timestamp is stored before the fetches start, so it is ready whenever
        		// removePlaceholders finally fills the card.
        		vh.setNotificationDate(notification.getCreatedAt());
        		// Follow and request cards never call setMedia. Their placeholders clear only in
        		// this user callback, where removePlaceholders marks media fetched because mType
        		// is one of those two by then.
        		vh.setUser(notification.getUser());
        		// A null or unrecognised type means setMedia is never called. mIsMediaFetched then
        		// stays false and the card keeps its grey placeholders.
        		if(notification.getType()!=null){
        			// The cases fall through; setType only keeps the first type set,
        			// so every case from "mention" to "tag" ends up loading the media
        			switch(notification.getType()){
            			case "mention":
            				vh.setType(vh.TYPE_SOCIAL_MENTION);
            			case "comment":
            				vh.setType(vh.TYPE_SOCIAL_COMMENT);
            				if(notification.getComment() != null){
            					vh.setLikeDislike(notification.getComment().isLikedByCurrentUser());
            					vh.setComment(notification.getComment());	
            				}else{
            					vh.setLikeDislike(false);
            				}
            			case "like":
            				vh.setType(vh.TYPE_SOCIAL_LIKE);
            			case "thumbsUp":
            				vh.setType(vh.TYPE_SOCIAL_THUMBS_UP);
            			case "tag":
            				vh.setType(vh.TYPE_SOCIAL_TAG);
            				vh.setMedia(notification.getMedia());
            				break;
            			case "follow":
            				vh.setType(vh.TYPE_SOCIAL_FOLLOW);
            				break;
            			case "request":
            				// Request buttons are wired before the user fetch ends. Their
            				// listeners read mUser only when clicked.
            				vh.setType(vh.TYPE_SOCIAL_INVITE);
        					// Show the "left" button and the button container
                		    vh.setActionButtonRequestedAccept(vh.mBtnFollowRight);
                		    vh.setActionButtonRequestedDecline(vh.mBtnFollowLeft);
                		    vh.mBtnFollowLeft.setVisibility(View.VISIBLE);
                		    vh.mLlButtonContainer.setVisibility(View.VISIBLE);
            				break;
            			default:
            				break;
        			}
        		}
        		
        	}else if(mNotificationType == NOTIFICATION_TYPE_FORUM && mForumNotificationList != null){
        		// Load the forum response and load it into the view
        		ForumResponse response = mForumNotificationList.get(position);
        		vh.setNotificationDate(response.getCreatedAt());
        		vh.setUser(response.getCreator());
        		
        		if(response.getString("type")!=null){
        			String type = response.getString("type");
        			switch(type){
	        			// Response was rated
	        			case "rating":
	        				vh.setType(vh.TYPE_FORUM_RATING);
                            // The state string goes into a string switch, and a null there would
                            // throw, so a missing state becomes "none".
                            if(response.getString("state") != null){
                                // Set the like/dislike. none, dislike or like
                                vh.setLikeDislike(response.getString("state"));
                            }else{
                                vh.setLikeDislike("none");
                            }
                            // "data" is expected to be a map with a "caption" entry. Any other
                            // shape throws ClassCastException, which is caught, and the comment
                            // stays unset.
                            try{
                                // Check to see if the data exist
                                if(response.get("data") != null && !TextUtils.isEmpty((CharSequence) ((HashMap)response.get("data")).get("caption")))
                                    // Set the comment
                                    vh.setComment((String) ((HashMap) response.get("data")).get("caption"));
                            }catch(ClassCastException castError){
                                castError.printStackTrace();
                            }
	        				break;
	        			// Response was posted
	        			case "post":
	        				vh.setType(vh.TYPE_FORUM_POST);
	        				// Set the response comment
	        				vh.setComment(response.getString("text"));
	        				break;
	        			// Forum thread was voted on
	        			case "threadVote":
	        				vh.setType(vh.TYPE_FORUM_THREAD_VOTE);
	        				break;
        			}
        		}
        		// Set the thread related to the responce
        		if(response.get("thread")!=null){
        			vh.setForumThread((ForumThread)response.get("thread"));
        		}
        	}
            
        }

        @Override
        public int getItemViewType(int position) {
        	// 1 marks the empty card, 0 a notification card.
        	if((mNotificationType == NOTIFICATION_TYPE_SOCIAL && (mSocialNotificationList == null || mSocialNotificationList.size() == 0)) ||
        			(mNotificationType == NOTIFICATION_TYPE_FORUM && (mForumNotificationList == null || mForumNotificationList.size() == 0))){
        		return 1;
        	}
        	return 0;
        }

        /**
         * Uses the fragment's type, so an unknown type with data still shows one empty row.
         */
        @Override
        public int getItemCount() {
        	// An empty or null list still reports one row so the empty card appears. For example,
        	// 0 notifications give 1 row and 5 give 5.
        	int itemCount = 1;
        	
        	if(mNotificationType == NOTIFICATION_TYPE_SOCIAL && mSocialNotificationList != null && mSocialNotificationList.size() > 0){
        		itemCount = mSocialNotificationList.size();
        	}else if(mNotificationType == NOTIFICATION_TYPE_FORUM && mForumNotificationList != null && mForumNotificationList.size() > 0){
        		itemCount = mForumNotificationList.size();
        	}
        		
            return itemCount;
        }
        
        // View holder for a notification card
        public class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * -1 means no type has been set yet. setPlaceholders and removePlaceholders both
             * branch on it.
             */
            private int mType = -1;
            
            // Media Related Data
            public Media mMedia;
            private MediaComments mMediaComment;
            private Media mBoundMedia;

            // User Data related variables
            public User mUser;
            private boolean mIsUserFetched;
            private ParseUser mBoundUser;

            // Forum Data Variables
            private ForumThread mForumThread;
            private boolean mCurrentUserLikes;
            private String mForumThreadVideoThumbnailUrl;
            
            // Comment String
            private String mComment;

            // Time stamp string
            private String mTimeStamp;
            // Whether media has been loaded or not
            private boolean mIsMediaFetched;
            
            // Social notification types
            public final int TYPE_SOCIAL_LIKE = 0;
            public final int TYPE_SOCIAL_COMMENT = 1;
            public final int TYPE_SOCIAL_FOLLOW = 2;
            public final int TYPE_SOCIAL_INVITE = 3;
            public final int TYPE_SOCIAL_TAG = 4;
            public final int TYPE_SOCIAL_MENTION = 5;
            public final int TYPE_SOCIAL_THUMBS_UP = 6;
            
            // Forum notification types
            public final int TYPE_FORUM_THREAD_VOTE = 7;
            public final int TYPE_FORUM_POST = 8;
            public final int TYPE_FORUM_RATING = 9;

            private CardView mCvCardContainer;
        	public ImageView mIvUserImage;
        	public TextView mTvUserName;
        	public TextView mTvTimeStamp;
        	public TextView mTvNotificationMessage;
        	public ImageView mIvNotificationImage;
        	public TextView mTvComment;
        	public View mTvCommentPlaceholder;
        	public View mLlButtonContainer;
        	public ImageView mIvLikeIcon;
        	public ImageView mIvDislikeIcon;
        	public ImageView mIvCommentIcon;
        	public Button mBtnFollowRight;
            public Button mBtnFollowLeft;
            
            /**
             * Views missing from the inflated layout are left null here.
             */
            public ViewHolder(View notificationView) {
            	 super(notificationView);
                 mCvCardContainer = (CardView) notificationView.findViewById(R.id.notification_card_inform_cv_container);
            	 mIvUserImage = (ImageView) notificationView.findViewById(R.id.notification_card_inform_iv_user_profile_image);
            	 mTvUserName = (TextView) notificationView.findViewById(R.id.notification_card_inform_tv_user_name);
            	 mTvTimeStamp = (TextView) notificationView.findViewById(R.id.notification_card_inform_tv_user_action_date);
            	 mTvNotificationMessage = (TextView) notificationView.findViewById(R.id.notification_card_inform_tv_action_message);
            	 mIvNotificationImage = (ImageView) notificationView.findViewById(R.id.notification_card_inform_iv_notification_image);
            	 mTvComment = (TextView) notificationView.findViewById(R.id.notification_card_inform_iv_comment);
            	 mTvCommentPlaceholder = notificationView.findViewById(R.id.notification_card_inform_iv_comment_placeholder);
            	 mLlButtonContainer = notificationView.findViewById(R.id.notification_card_inform_ll_button_container);
            	 mIvLikeIcon = (ImageView) notificationView.findViewById(R.id.notification_card_inform_iv_like_icon);
            	 mIvDislikeIcon = (ImageView) notificationView.findViewById(R.id.notification_card_inform_iv_dislike_icon);
            	 mIvCommentIcon = (ImageView) notificationView.findViewById(R.id.notification_card_inform_iv_comment_icon);
            	 mBtnFollowRight = (Button) notificationView.findViewById(R.id.notification_card_inform_btn_follow_right);
            	 mBtnFollowLeft = (Button) notificationView.findViewById(R.id.notification_card_inform_btn_follow_left);
            }
            
            /**
             * Ends with setPlaceholders while mType is -1, so a recycled card shows grey
             * placeholders until its loads finish.
             */
            public void resetCard(){
            	mType = -1;
            	mMedia = null;
            	mBoundMedia = null;
            	mUser = null;
            	mForumThread = null;
            	mMediaComment = null;
            	mComment = null;
            	mIsMediaFetched = false;
            	mIsUserFetched = false;
            	mForumThreadVideoThumbnailUrl = null;
            	
            	mIvNotificationImage.setVisibility(View.GONE);
            	mTvComment.setVisibility(View.GONE);
            	mTvCommentPlaceholder.setVisibility(View.GONE);
            	
            	mLlButtonContainer.setVisibility(View.GONE);
            	
            	mIvLikeIcon.setVisibility(View.GONE);
            	mIvDislikeIcon.setVisibility(View.GONE);
            	mIvCommentIcon.setVisibility(View.GONE);
            	mBtnFollowRight.setVisibility(View.GONE);
            	mBtnFollowLeft.setVisibility(View.GONE);
            	
            	mCvCardContainer.setOnClickListener(null);
            	mIvUserImage.setOnClickListener(null);
            	mIvLikeIcon.setOnClickListener(null);
            	mIvDislikeIcon.setOnClickListener(null);
            	mIvCommentIcon.setOnClickListener(null);
            	mBtnFollowRight.setOnClickListener(null);
            	mBtnFollowLeft.setOnClickListener(null);
            	
            	setPlaceholders();
            }
            
            /**
             * A missing date gives an empty timestamp instead of a null one.
             */
            public void setNotificationDate(Date date){
            	if(date!=null){
            		// Format the date into a time stamp
            		mTimeStamp = Utils.formatDate(date);
            	}else{
            		mTimeStamp = "";
            	}
            }
            
            public void setComment(String comment){
            	this.mComment = comment;
            }
            
            public void setComment(MediaComments comment){
            	this.mMediaComment = comment;
            }
            
            /**
             * Only the first type set after resetCard is kept, and later calls are ignored. For a
             * "mention" the bind calls setType with 5, then 1, 0, 6 and 4; mType stays 5. This
             * makes the fall-through switch in onBindViewHolder work, so resetCard must run before
             * any setType.
             */
            public void setType(int type){
            	// Make sure the type refernce hasn't already been set
            	if(mType == -1){
            		// Store the new type reference
            		this.mType = type;
            		// Set the placeholders
            		setPlaceholders();
            	}
            }
            
            /**
             * The callback marks the user fetched even when the result is not a ParseUser. A
             * failed fetch still ends with the unknown username instead of a card stuck on
             * placeholders.
             */
            public void setUser(ParseUser user){
            	mBoundUser = user;
            	if(user!=null){
            		final ParseUser requestedUser = user;
            		user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject object, ParseException e) {
                        	
                        	// Check to see if the activity is still valid and the card still shows this user
                            if (NotificationsFragment.this.getActivity() != null && !NotificationsFragment.this.getActivity().isFinishing() && mBoundUser == requestedUser){
                            	// Check to make sure the object is a ParseUser
                                if (object instanceof ParseUser){
                                	// Save reference
                                    mUser = (User)object;
                                    // When the user icon is clicked open the profile in view only mode
                                    mIvUserImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            CoPhotoApplication.startViewProfileActivity(NotificationsFragment.this.getActivity(), mUser.getObjectId());
                                        }
                                    });
                                }
                                // Set is user fetched to true
                                mIsUserFetched = true;
                                // Remove the placeholders because th user has loaded
                                removePlaceholders();
                            }
                        }
                    });
            	}else{
            		// Set is user fetched to true because there is no user to fetch
            		mIsUserFetched = true;
            		// Remove the placeholders because there is no user to load
            		removePlaceholders();
            	}
            	
            }
            
            
            /**
             * With mType -1 this resets text, images and grey backgrounds. With a type set it only
             * reveals that type's placeholder views. Each bind runs it twice, once from resetCard
             * and once from setType.
             */
            private void setPlaceholders(){
            	// Check to make sure the activity is still valid
                if (!NotificationsFragment.this.getActivity().isFinishing()){
                	// Check to see if the type has been set
                    if (mType == -1){
                    	// Load the placeholders 
                        // Prevent the holder from flickering on refresh
                        Glide.with(NotificationsFragment.this.getActivity().getApplicationContext())
                                .load("")
                                .placeholder(R.drawable.add_image_thread)
                                .into(mIvNotificationImage);
                        Glide.with(NotificationsFragment.this.getActivity().getApplicationContext())
                                .load("")
                                .placeholder(R.drawable.default_profile_pic_small)
                                .into(mIvUserImage);
                        mTvUserName.setText("");
                        mTvTimeStamp.setText("");
                        mTvNotificationMessage.setText("");
                        //Add the gray background to placeholder text
                        mTvUserName.setBackgroundColor(ContextCompat.getColor(NotificationsFragment.this.getActivity(), R.color.light_gray));
                        mTvTimeStamp.setBackgroundColor(ContextCompat.getColor(NotificationsFragment.this.getActivity(), R.color.light_gray));
                        mTvNotificationMessage.setBackgroundColor(ContextCompat.getColor(NotificationsFragment.this.getActivity(), R.color.light_gray));
                        // Set initial placeholders for the buttons
                        mIvLikeIcon.setImageResource(R.drawable.ic_vector_vote_up);
                        mIvDislikeIcon.setImageResource(R.drawable.ic_vector_vote_down);
                    }else{
                    	// Set up the placeholders for the different types of tasks
                    	switch(mType){
	                    case TYPE_SOCIAL_LIKE:
	                    case TYPE_SOCIAL_TAG:
	                    case TYPE_SOCIAL_THUMBS_UP:
	                    case TYPE_FORUM_THREAD_VOTE:
	                    case TYPE_FORUM_RATING:
	                    	// Show placeholder notification image
	                        mIvNotificationImage.setVisibility(View.VISIBLE);
	                        break;
	                    case TYPE_SOCIAL_COMMENT:
	                    case TYPE_SOCIAL_MENTION:
	                        // Show placeholder comment
	                        mTvCommentPlaceholder.setVisibility(View.VISIBLE);
	                        // Show the placeholder notification image
	                        mIvNotificationImage.setVisibility(View.VISIBLE);
	                        // Continue with the button placeholders
	                    case TYPE_SOCIAL_INVITE:
	                    	// Set place holder button text
	                    	setPlaceholderButton(mBtnFollowRight);
                            // Show the "left" button
                            mBtnFollowLeft.setVisibility(View.VISIBLE);
	                    case TYPE_SOCIAL_FOLLOW:
	                        // Set place holder button text
	                        setPlaceholderButton(mBtnFollowRight);
                            // Show the "right" button and the button container
                            mBtnFollowRight.setVisibility(View.VISIBLE);
                            mLlButtonContainer.setVisibility(View.VISIBLE);
	                        break;
	                    case TYPE_FORUM_POST:
	                    	// Show placeholder comment
                            mTvCommentPlaceholder.setVisibility(View.VISIBLE);
	                    	
	                    	// Set place holder button text
	                    	setPlaceholderButton(mBtnFollowRight);
	                    	setPlaceholderButton(mBtnFollowRight);
                            break;
	                    default:
	                    	break;
                    	}
                    }
                }
            }
            
            /**
             * Called from the user callback and from the media or thread callback, in either
             * order. Only the call that finds both flags true fills the card. For example, if the
             * user arrives first, this returns without change, and the later media callback does
             * the fill.
             */
            private void removePlaceholders(){
            	// Make sure the activity is valid
                if (NotificationsFragment.this.getActivity() != null && !NotificationsFragment.this.getActivity().isFinishing()){
                	// Follow notifications have no media, so treat the media as fetched
                    if (mType == TYPE_SOCIAL_FOLLOW || mType == TYPE_SOCIAL_INVITE)
                        mIsMediaFetched = true;
                    
                    // Check to see if the user has been fetched and media has been fetched
                    if (mIsUserFetched && mIsMediaFetched){
                    	
                    	// Set the notification message
                        setNotificationMessage();
                        
                        // Check if the user is null
                        if (mUser != null){
                        	// Set the user data then
                            if (mUser.getUsername() != null && !TextUtils.isEmpty(mUser.getUsername()))
                                mTvUserName.setText(mUser.getUsername());
                            else
                                mTvUserName.setText(R.string.unknown_username);

                            if (mUser.getPicture() != null && mUser.getPicture().getUrl()!=null)
                                Glide.with(NotificationsFragment.this.getActivity().getApplicationContext())
                                        .load(mUser.getPicture().getUrl())
                                        .placeholder(R.drawable.default_profile_pic_small)
                                        .transform(new GlideCircleTransform(NotificationsFragment.this.getActivity()))
                                        .into(mIvUserImage);
                        }else{
                        	// Set default user name
                        	mTvUserName.setText(R.string.unknown_username);
                        }
                        
                        // Set the media thumbnail
                        if(mMedia!=null && mMedia.getThumbnail()!=null && mMedia.getThumbnail().getUrl()!=null){
                        	Glide.with(NotificationsFragment.this.getActivity().getApplicationContext())
                                .load(mMedia.getThumbnail().getUrl())
                                .into(mIvNotificationImage);
                        }
                        // Set the time stamp
                        mTvTimeStamp.setText(mTimeStamp);
                        
                        // Remove background color from placeholder text
                        mTvUserName.setBackgroundColor(ContextCompat.getColor(NotificationsFragment.this.getActivity(), R.color.no_background));
                        mTvTimeStamp.setBackgroundColor(ContextCompat.getColor(NotificationsFragment.this.getActivity(), R.color.no_background));
                        mTvNotificationMessage.setBackgroundColor(ContextCompat.getColor(NotificationsFragment.this.getActivity(), R.color.no_background));
                        
                        // Check if the media type has been set
                        if (mType!= -1){
                        	// Show different icons based on media type
                            switch (mType){
	                            case TYPE_SOCIAL_COMMENT:
	                            case TYPE_SOCIAL_MENTION:
	                            	// Set the comment text
	                            	mTvComment.setText(mMediaComment != null ? mMediaComment.getComment() : "");
	                            	
	                            	// Set the click listeners for the buttons
	                                mIvLikeIcon.setOnClickListener(likeCommentListener);
	                                mIvCommentIcon.setOnClickListener(makeCommentListener);
	                               
	                                // Hide the buttons because they are not in use
	                                mBtnFollowLeft.setVisibility(View.GONE);
	                                mBtnFollowRight.setVisibility(View.GONE);
	                                // Hide placeholder comment
		                        	mTvCommentPlaceholder.setVisibility(View.GONE);

                                    // Show the like icon
	                                mIvLikeIcon.setVisibility(View.VISIBLE);
                                    // Show the comment icon
	                                mIvCommentIcon.setVisibility(View.VISIBLE);
                                    // Show comment text
		                        	mTvComment.setVisibility(View.VISIBLE);
	                                break;
	                            case TYPE_SOCIAL_FOLLOW:
	                            	if(mUser!=null && mUser.getObjectId()!=null){
	                            		// Determine the follow status for the current user
	                            		int followStatus = UserUtils.getFollowStatusForUser(mUser.getObjectId());
	                            		
	                            		// Any follow status other than 1 or 3 shows the requested
	                            		// state.
	                            		if(followStatus == UserUtils.FOLLOW_STATUS_FOLLOWING){
	                            			// Set up the action buttion in follow mode
	                            			setActionButtonFollowing(mBtnFollowRight);
	                            		}else if(followStatus == UserUtils.FOLLOW_STATUS_NOT_FOLLOWING){
	                            			// Set the up the action button in default mode
	                            			setActionButtonUnfollow(mBtnFollowRight);
	                            		}else{
	                            			// Set up the action button in requested mode
	                            			setActionButtonRequested(mBtnFollowRight);
	                            		}
	                            	}
	                            	break;
	                            case TYPE_SOCIAL_INVITE:
	                            	// Update the buttons value
	                        		setActionButtonRequestedDecline(mBtnFollowLeft);
	                        		setActionButtonRequestedAccept(mBtnFollowRight);
	                            	break;
	                            case TYPE_SOCIAL_TAG:
	                            	break;
	                            case TYPE_SOCIAL_THUMBS_UP:
	                            	break;
	                            case TYPE_FORUM_POST:
	                            	// Set on click for the like button with forum actions
	                            	mIvLikeIcon.setOnClickListener(setUserResponseLikeOnClick);
	                                mIvDislikeIcon.setOnClickListener(setUserResponseDislikeOnClick);
	                                mIvCommentIcon.setOnClickListener(makeResponseListener);

                                    // Set the comment
	                                mTvComment.setText(mComment);
	                                // Hide placeholder comment
		                        	mTvCommentPlaceholder.setVisibility(View.GONE);
                                    // Show the like buttons
		                        	mLlButtonContainer.setVisibility(View.VISIBLE);
		                        	mIvLikeIcon.setVisibility(View.VISIBLE);
		                        	mIvDislikeIcon.setVisibility(View.VISIBLE);
		                        	mIvCommentIcon.setVisibility(View.VISIBLE);
		                        	// Show comment text
		                        	mTvComment.setVisibility(View.VISIBLE);
		                        	// Continue to load the forum thread image
	                            case TYPE_FORUM_RATING:
	                         	case TYPE_FORUM_THREAD_VOTE:
			                      // Check to see if there is a forum thread image
	                              if (mForumThreadVideoThumbnailUrl != null){
	                                  // Show the image in the notification image view
	                                  Glide.with(NotificationsFragment.this.getActivity().getApplicationContext())
	                                          .load(mForumThreadVideoThumbnailUrl)
	                                          .into(mIvNotificationImage);
	                              }
	                              break;
	                            default:
	                            	break;
	                        }
                        }
                    }
                }
            }
            
            /**
             * Any fetch outcome for the media the card still shows marks media fetched so the card
             * can finish. The card click to comments is wired only when a Media object came back.
             */
            public void setMedia(Media media){
            	mBoundMedia = media;
            	if(media!=null){
            		final Media requestedMedia = media;
            		media.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject object, ParseException e) {
	                        // Nothing is touched once the card shows other media
	                        if (mBoundMedia != requestedMedia) return;
	                        // Check for errors
	                        if (object instanceof Media && NotificationsFragment.this.getActivity() != null && !NotificationsFragment.this.getActivity().isFinishing()){
	                            // Cast the object to a Media and save its reference
	                            mMedia = (Media) object;
	
	                            mCvCardContainer.setOnClickListener(new View.OnClickListener() {
	                                @Override
	                                public void onClick(View view) {
	                                    Intent intent = new Intent(NotificationsFragment.this.getActivity().getApplicationContext(), CommentActivity.class);
	                                    intent.putExtra("sharedStateKey", SharedState.put(mMedia));
	                                    NotificationsFragment.this.getActivity().startActivity(intent);
	                                }
	                            });
	                        }  
	                        mIsMediaFetched = true;
	                        // Remove media placeholders
	                        removePlaceholders();
                        }
                    });
            	}else{
            		mIsMediaFetched = true;
                    // Remove media placeholders
                    removePlaceholders();
            	}
            }
            
            /**
             * The thumbnail URL is taken only when the thread has at least one attachment whose
             * first entry is non-null. On a failed fetch the card still finishes, with no click
             * target and no thumbnail.
             */
            public void setForumThread(ForumThread thread){
            	if(thread != null){
            		thread.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject object, ParseException e) {
                            if (object != null) {
                                // Cast the object to a Forum Threead and save its reference
                                mForumThread = (ForumThread) object;

                                mCvCardContainer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(NotificationsFragment.this.getActivity().getApplicationContext(), ForumThreadActivity.class);
                                        intent.putExtra("sharedStateKey", SharedState.put(mForumThread));
                                        NotificationsFragment.this.getActivity().startActivity(intent);
                                    }
                                });
                                // Check to see if there is a video to show and show thumbnail image if it exsist
                                List<ParseFile> attatchments = (List)mForumThread.getList("attachments");
                                if (attatchments != null && !attatchments.isEmpty()) {

                                    ParseFile mediaFile = attatchments.get(0);
                                    if (mediaFile != null) {
                                        try {
                                            ParseFile videoThumbnail = (ParseFile) mForumThread.get("videoThumbnail");
                                            if (videoThumbnail != null && videoThumbnail.getUrl() != null)
                                                mForumThreadVideoThumbnailUrl = videoThumbnail.getUrl();

                                        } catch (OutOfMemoryError | Exception error) {
                                            if (BuildConfig.DEBUG_MODE)
                                                error.printStackTrace();
                                        }
                                    }
                                }
                            }else {
                                if (BuildConfig.DEBUG_MODE)
                                    e.printStackTrace();
                            }
                            
                            mIsMediaFetched = true;
                            // Remove media placeholders
                            removePlaceholders();
                        }
                    });
            	}else{
            		mIsMediaFetched = true;
                    // Remove media placeholders
                    removePlaceholders();
            	}
            }
            
            /**
             * The button is emptied and greyed until removePlaceholders or an action setter gives
             * it its real state.
             */
            private void setPlaceholderButton(Button button){
            	// Clear any text on the button
            	button.setText("");
            	// Set the button background color
            	button.setBackground(setDrawableColor(button.getBackground(), R.color.light_gray));
            }
            
            /**
             * The button switches to the unfollow look before the server answers. On failure the
             * row is reset to "follow" and rebound, so the button state is worked out again from
             * the follow status.
             */
            public void setActionButtonFollowing(Button button){
                // Show the button in following mode with a primary color background
            	button.setText(NotificationsFragment.this.getString(R.string.user_following));
            	button.setBackground(setDrawableColor(button.getBackground(), R.color.primary));
            	button.setTextColor(ContextCompat.getColor(NotificationsFragment.this.getActivity(), R.color.white));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	// Captured at click time because the server callback uses it after the
                    	// reply.
                    	int position = getAdapterPosition();
                        // Run the unfollow the user on the server
                        UserUtils.unfollowUser(mUser, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                // Check if there was an error.
                                if(e != null){
                                    if (BuildConfig.DEBUG_MODE)
                                        e.printStackTrace();
                                    // Error message on failure
                                    mSocialNotificationList.get(position).setType("follow");
                                    notifyItemChanged(position);
	                            	Toast.makeText(NotificationsFragment.this.getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
	                            }
                            }
                        });
                        // Change the button back to default appearance
                        setActionButtonUnfollow(button);
                    }
                });
            }

            public void setActionButtonUnfollow(Button button){
                // Show the button in default mode with a white background
            	button.setText(NotificationsFragment.this.getString(R.string.user_not_following));
            	button.setBackground(setDrawableColor(button.getBackground(), R.color.white));
            	button.setTextColor(ContextCompat.getColor(NotificationsFragment.this.getActivity(), R.color.primary));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	int position = getAdapterPosition();
                    	// Run the follow user on the server
                        UserUtils.followUser(mUser, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                // Check if there was an error.
                                if(e != null){
                                    if (BuildConfig.DEBUG_MODE)
                                        e.printStackTrace();
                                    // Error message on failure
                                    mSocialNotificationList.get(position).setType("follow");
                                    notifyItemChanged(position);
	                            	Toast.makeText(NotificationsFragment.this.getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
	                            }
                            }
                        });
                        // The new look is chosen locally right after the request is sent: a
                        // private user gets the requested state, a public one gets following.
                        if (mUser.isPrivate()){
                            // User is private so we set the button to request mode
                            setActionButtonRequested(button);
                        }else{
                            // User is public so we set it to the follow button
                            setActionButtonFollowing(button);
                        }
                    }
                });
            }

            /**
             * A click cancels the pending request with the same unfollow call and shows the
             * default look straight away.
             */
            public void setActionButtonRequested(Button button){
            	button.setText(NotificationsFragment.this.getString(R.string.view_profile_status_requested));
            	button.setBackground(setDrawableColor(button.getBackground(), R.color.button_disabled));
            	button.setTextColor(ContextCompat.getColor(NotificationsFragment.this.getActivity(), R.color.white));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	int position = getAdapterPosition();
                    	// Run the unfollow the user on the server
                        UserUtils.unfollowUser(mUser, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                // Check if there was an error.
                                if(e != null){
                                    if (BuildConfig.DEBUG_MODE)
                                        e.printStackTrace();
                                    // Error message on failure
                                    mSocialNotificationList.get(position).setType("follow");
                                    notifyItemChanged(position);
	                            	Toast.makeText(NotificationsFragment.this.getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
	                            }
                            }
                        });
                        // Change the button back to default appearance
                        setActionButtonUnfollow(button);
                    }
                });
            }
            
            /**
             * Accept is applied to the list at once, and the server call waits until the snackbar
             * is dismissed without undo. Undo or a server failure sets the type back to "request"
             * and rebinds the row.
             */
            public void setActionButtonRequestedAccept(Button button){
            	button.setText(NotificationsFragment.this.getString(R.string.fragment_notification_follow_request_accept));
            	button.setBackground(setDrawableColor(button.getBackground(), R.color.primary));
            	button.setTextColor(ContextCompat.getColor(NotificationsFragment.this.getActivity(), R.color.white));
            	button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	// Pull up the relavant notificaton from the array
                    	final int position = getAdapterPosition();
                        final Notifications notification = mSocialNotificationList.get(position);
                        // Show the notification as a follow while the request is processed
                        mSocialNotificationList.get(position).setType("follow");
                        // Create the snack bar for the user to hit undo
                        createSnackbar(new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if (e == null){
                                    // Approve the follow request on the server
                                    UserUtils.setApproveFollowRequest(notification.getUser().getObjectId(), true, new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object object, ParseException e) {
                                            if (e != null){
                                                if (BuildConfig.DEBUG_MODE)
                                                    e.printStackTrace();
                                                // Error message on failure
                                                mSocialNotificationList.get(position).setType("request");
                                            	notifyItemChanged(position);
                            	                Toast.makeText(NotificationsFragment.this.getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }else {
                                    if (BuildConfig.DEBUG_MODE)
                                        e.printStackTrace();
                                    // Error message on failure
                                    mSocialNotificationList.get(position).setType("request");
                                    notifyItemChanged(position);
                            	    Toast.makeText(NotificationsFragment.this.getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // Refresh the item to show it as a follow
                        notifyItemChanged(position);
                    }
                });
            }

            /**
             * Decline removes the row at once and keeps the removed object. On undo or a server
             * failure it goes back in at the same index.
             */
            public void setActionButtonRequestedDecline(Button button){
            	button.setText(NotificationsFragment.this.getString(R.string.fragment_notification_follow_request_deny));
            	button.setBackground(setDrawableColor(button.getBackground(), R.color.button_disabled));
            	button.setTextColor(ContextCompat.getColor(NotificationsFragment.this.getActivity(), R.color.white));
            	button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	// Store position for later processes in case technological difficulties arise
                        final int position = getAdapterPosition();
                        // Store notification to later be inserted back into the displayed set if nessesary
                        final Notifications notification = mSocialNotificationList.get(position);
                        // Create the snack bar for the user to hit undo
                        createSnackbar(new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if (e == null){
                                    // Decline the follow request on the server
                                    UserUtils.setApproveFollowRequest(notification.getUser().getObjectId(), false, new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object object, ParseException e) {
                                            if (e != null){
                                                if (BuildConfig.DEBUG_MODE)
                                                    e.printStackTrace();
                                                // Reinsert the notification into the set
                                                mSocialNotificationList.add(position, notification);
                                                // A list that was empty showed the empty card in this row.
                                                if (mSocialNotificationList.size() == 1) notifyItemChanged(position); else notifyItemInserted(position);
                                                Toast.makeText(NotificationsFragment.this.getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }else {
                                    if (BuildConfig.DEBUG_MODE)
                                        e.printStackTrace();
                                    // Reinsert the notification into the set
                                    mSocialNotificationList.add(position, notification);
                                    if (mSocialNotificationList.size() == 1) notifyItemChanged(position); else notifyItemInserted(position);
                                    Toast.makeText(NotificationsFragment.this.getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // Temporariliy remove the entry from the list until the post returns. Reinserting later if deleted.
                        mSocialNotificationList.remove(position);
                        // The last entry gives way to the empty card in the same row.
                        if (mSocialNotificationList.isEmpty()) notifyItemChanged(position); else notifyItemRemoved(position);
                    }
                });
            }
            
            /**
             * Only shape, gradient and color drawables are recoloured, in place. Any other
             * background is returned unchanged.
             */
            private Drawable setDrawableColor(Drawable drawable, int colorId){
            	if (drawable != null) drawable = drawable.mutate();
            	// Determine the type of drawable
            	if(drawable instanceof ShapeDrawable){
            		((ShapeDrawable)drawable).getPaint().setColor(ContextCompat.getColor(NotificationsFragment.this.getActivity(), colorId));
            	}else if(drawable instanceof GradientDrawable){
            		((GradientDrawable)drawable).setColor(ContextCompat.getColor(NotificationsFragment.this.getActivity(), colorId));
            	}else if(drawable instanceof ColorDrawable){
            		((ColorDrawable)drawable).setColor(ContextCompat.getColor(NotificationsFragment.this.getActivity(), colorId));
            	}
            	
            	return drawable;
            }
            
            // Sets the text of the message based on the notification type
            private void setNotificationMessage(){
            	// -1 means no message. Comment and like cards on media with no type keep it, so
            	// their message text is empty.
            	int notificationMessageId = -1;
            	
            	// Determine the notification message
            	switch(mType){
            	case TYPE_SOCIAL_COMMENT:
            		if(mMedia!=null && mMedia.getType() != null){
            			if(mMedia.getType().equals("video")){
            				notificationMessageId = R.string.notification_comment_video;
            			}else{
            				notificationMessageId = R.string.notification_comment_photo;
            			}
            		}
            		break;
            	case TYPE_SOCIAL_FOLLOW:
            		notificationMessageId = R.string.notification_follow_accepted;
            		break;
            	case TYPE_SOCIAL_INVITE:
            		notificationMessageId = R.string.notification_follow_requested;
            		break;
            	case TYPE_SOCIAL_LIKE:
            		if(mMedia!=null && mMedia.getType() != null){
            			if(mMedia.getType().equals("video")){
            				notificationMessageId = R.string.notification_like_video;
            			}else{
            				notificationMessageId = R.string.notification_like_photo;
            			}
            		}
            		break;
            	case TYPE_SOCIAL_MENTION:
            		notificationMessageId = R.string.notification_mention;
            		break;
            	case TYPE_SOCIAL_TAG:
            		notificationMessageId = R.string.notification_tag;
            		break;
            	case TYPE_SOCIAL_THUMBS_UP:
            		notificationMessageId = R.string.notification_like_comment;
            		break;
            	case TYPE_FORUM_POST:
            		notificationMessageId = R.string.notification_response_to_thread;
            		break;
            	case TYPE_FORUM_RATING:
            		notificationMessageId = R.string.notification_like_response;
            		break;
            	case TYPE_FORUM_THREAD_VOTE:
            		notificationMessageId = R.string.notification_like_thread;
            		break;
            	}
            	// Set the notification message
            	if(notificationMessageId != -1){
            		mTvNotificationMessage.setText(notificationMessageId);
            	// Set empty message
            	}else{
            		mTvNotificationMessage.setText("");
            	}
            }
            
            /**
             * The stored state is read by likeCommentListener to flip the like and to revert a
             * failed toggle.
             */
            private void setLikeDislike(boolean like) {
                // Store the like state and update the like icon
            	mCurrentUserLikes = like;
                if(like){
                	mIvLikeIcon.setImageResource(R.drawable.ic_vector_vote_up_selected);
                }else{
                	mIvLikeIcon.setImageResource(R.drawable.ic_vector_vote_up);
                }
            }
            
            /**
             * Only "like", "dislike" and "none" change the icons, and other strings leave them as
             * they are. A null argument would throw in the string switch, which is why callers
             * pass "none" instead.
             */
            private void setLikeDislike(String rating) {
                // Show the rating on the like and dislike icons
                switch(rating){
                case "like":
                	mIvLikeIcon.setImageResource(R.drawable.ic_vector_vote_up_selected);
                    mIvDislikeIcon.setImageResource(R.drawable.ic_vector_vote_down);
                	break;
                case "dislike":
                	mIvLikeIcon.setImageResource(R.drawable.ic_vector_vote_up);
                    mIvDislikeIcon.setImageResource(R.drawable.ic_vector_vote_down_selected);
                	break;
                case "none":
                	mIvLikeIcon.setImageResource(R.drawable.ic_vector_vote_up);
                    mIvDislikeIcon.setImageResource(R.drawable.ic_vector_vote_down);
                	break;
                }
            }

            /**
             * The icon flips before the server call and flips back if the call fails. Guests only
             * get the sign-up prompt.
             */
            View.OnClickListener likeCommentListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Check to see if the current user is not a guest
                    if(!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())){
                        // Set the like to the opposite of the like it once was
                    	setLikeDislike(!mCurrentUserLikes);
                        // Make sure there is comment available for the current held notification position
                        if(mMediaComment != null){
                            // Use the google analytics utilities to get report stats on comment likes
                            if(mMedia != null){
                                // Check to see what type of media the comment is attached to
                                if("video".equals(mMedia.getType())){
                                    // Video comments
                                    GoogleAnalyticsUtils.trackThisEvent("Comments", "Like", "Video");
                                }else{
                                    // Photo comments
                                    GoogleAnalyticsUtils.trackThisEvent("Comments", "Like", "Photo");
                                }
                            }
                            // Make a server call to change the comment like
                            mMediaComment.toggleCommentLike(new FunctionCallback<Object>() {
                                @Override
                                public void done(Object object, ParseException e) {
                                    if (e != null) {
                                        if(BuildConfig.DEBUG_MODE)
                                            e.printStackTrace();

                                        //error change image back
                                        setLikeDislike(!mCurrentUserLikes);
                                        // Error message on failure
                                        Toast.makeText(NotificationsFragment.this.getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }else{
                        // Because the user is a guest prompt them to sign up
                        Utils.promptGuestForSignUp(NotificationsFragment.this.getActivity(), "Like Button");
                    }
                }
            };
            // Listeners for rating forum responses
            private View.OnClickListener setUserResponseLikeOnClick = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Set the like dislike to "like"
					setLikeDislike("like");
					// Set the click listener to the undo method
					mIvLikeIcon.setOnClickListener(setUserResponseUndoLikeOnClick);
					mIvDislikeIcon.setOnClickListener(setUserResponseDislikeOnClick);
					// Rate comment as liked
					mForumNotificationList.get(getAdapterPosition()).rateComment("like", new FunctionCallback<Object>() {
						public void done(Object object, ParseException e) {
							// Error message on failure
							if(e!=null){
								// Set the like dislike back to "none"
								setLikeDislike("none");
								// Set the click listener back to the like method
								mIvLikeIcon.setOnClickListener(setUserResponseLikeOnClick);
								// Set the click listener back to the dislike method
								mIvDislikeIcon.setOnClickListener(setUserResponseDislikeOnClick);
								// Show error method
								if (BuildConfig.DEBUG_MODE)
										e.printStackTrace();
								Toast.makeText(NotificationsFragment.this.getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
	        };
	        
	        private View.OnClickListener setUserResponseUndoLikeOnClick = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Set the like dislike to "none"
					setLikeDislike("none");
					// Set the click listener to the like method
					mIvLikeIcon.setOnClickListener(setUserResponseLikeOnClick);
					// Set the click listener to the dislike method
					mIvDislikeIcon.setOnClickListener(setUserResponseDislikeOnClick);
					// Rate comment as none
					mForumNotificationList.get(getAdapterPosition()).rateComment("none", new FunctionCallback<Object>() {
						public void done(Object object, ParseException e) {
							// Error message on failure
							if(e!=null){
								// Set the like dislike back to "like"
								setLikeDislike("like");
								// Set the click listener back to the undo like method
								mIvLikeIcon.setOnClickListener(setUserResponseUndoLikeOnClick);
								// Set the click listener back to the dislike method
								mIvDislikeIcon.setOnClickListener(setUserResponseDislikeOnClick);
								// Show error method
								if (BuildConfig.DEBUG_MODE)
										e.printStackTrace();
								Toast.makeText(NotificationsFragment.this.getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
							}
						}
					});  
				}
			};
			
			private View.OnClickListener setUserResponseDislikeOnClick = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Set the like dislike to "dislike"
					setLikeDislike("dislike");
					// Set the click listener to the like method
					mIvLikeIcon.setOnClickListener(setUserResponseLikeOnClick);
					// Set the click listener to the undo dislike method
					mIvDislikeIcon.setOnClickListener(setUserResponseUndoDislikeOnClick);
					// Rate the comment as disliked
					mForumNotificationList.get(getAdapterPosition()).rateComment("dislike", new FunctionCallback<Object>() {
						public void done(Object object, ParseException e) {
							// Check to see if the call was successful
							if(e!=null){
								// Set the like dislike back to "none"
								setLikeDislike("none");
								// Set the click listener to the like method
								mIvLikeIcon.setOnClickListener(setUserResponseLikeOnClick);
								// Set the click listener to the dislike method
								mIvDislikeIcon.setOnClickListener(setUserResponseDislikeOnClick);
								// Show error method
								if (BuildConfig.DEBUG_MODE)
									e.printStackTrace();
								Toast.makeText(NotificationsFragment.this.getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
							}
						}
					});   
				}
	        };
	        
	        private View.OnClickListener setUserResponseUndoDislikeOnClick = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Set the like dislike to "none"
					setLikeDislike("none");
					// Set the click listener to the like method
					mIvLikeIcon.setOnClickListener(setUserResponseLikeOnClick);
					// Set the click listener to the dislike method
					mIvDislikeIcon.setOnClickListener(setUserResponseDislikeOnClick);
					// Rate the comment as none
					mForumNotificationList.get(getAdapterPosition()).rateComment("none", new FunctionCallback<Object>() {
						public void done(Object object, ParseException e) {
							// Check to see if the call was successful
							if(e!=null){
								// Set the like dislike back to "dislike"
								setLikeDislike("dislike");
								// Set the click listener to the like method
								mIvLikeIcon.setOnClickListener(setUserResponseLikeOnClick);
								// Set the click listener to the undo dislike method
								mIvDislikeIcon.setOnClickListener(setUserResponseUndoDislikeOnClick);
								// Show error method
								if (BuildConfig.DEBUG_MODE)
									e.printStackTrace();
								Toast.makeText(NotificationsFragment.this.getActivity(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
							}
						}
					});  
				}
	        };
	        
	        /**
	         * Nothing opens until the media has loaded. Without a comment the comments screen
	         * opens with no comment id.
	         */
	        View.OnClickListener makeCommentListener = new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	if (mMedia!= null){
	                    if(mMediaComment!=null){
	                        CoPhotoApplication.gotoMediaComments(NotificationsFragment.this.getActivity(), mMedia, mMediaComment.getObjectId(), -1);
	                    }else{
	                        CoPhotoApplication.gotoMediaComments(NotificationsFragment.this.getActivity(), mMedia, null, -1);
	                    }
	                }
	            }
	        };
	        
	        /**
	         * The response's own id is passed when the row still has one, so the thread screen can
	         * point at it.
	         */
	        View.OnClickListener makeResponseListener = new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	if(mForumThread!=null){
	            		if(mForumNotificationList.get(getAdapterPosition())!=null)
	            			CoPhotoApplication.goToForumThread(NotificationsFragment.this.getActivity(), null, mForumThread , -1, mForumNotificationList.get(getAdapterPosition()).getObjectId());
	            		else
	            			CoPhotoApplication.goToForumThread(NotificationsFragment.this.getActivity(), null, mForumThread , -1);
	            	}
	            		
	            }
	        };

        }
    }
    
}
