/*
 * Lets the user place people tags on a photo shown in a SocialMediaView. The photo comes either as
 * a picked MediaItem with earlier tag specs or as an existing Media fetched from SharedState. A
 * tap on the photo (onSpot) stores the point in mTagPoint and opens a search field. A submitted
 * query runs a background Parse username search whose results fill the list through
 * PeopleSearchAdapter, and picking a user tags that point, replacing any tag with the same label.
 * Done either syncs existing media or returns the tags to the caller as MediaTagSpec extras.
 * Closing the search always clears the stored point.
 */
package com.quaratec.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.objects.MediaTagSpec;
import com.quaratec.utility.Configuration;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.views.DividerItemDecoration;
import com.quaratec.widget.SocialMediaView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TagPeopleActivity extends BaseActivity implements SocialMediaView.TaggingListener, android.support.v7.widget.SearchView.OnQueryTextListener {

	public static final boolean DEBUG_METHOD_CALLS = true;
	public static final boolean DEBUG_THIS = DEBUG_METHOD_CALLS ? true:false;
	public static final String CLASS_NAME = TagPeopleActivity.class.getSimpleName();

	/**
	 * Components
	 */
	private RecyclerView mRvUserList;

	/**
	 * Objects
	 */
	private Point mTagPoint;
	private SocialMediaView mSmvMediaView = null;
	/**
	 * SearchView
	 */
	private SearchView mSearchView;
	/**
	 * Both search fields are set only in onCreateOptionsMenu; enableSearch uses them, so it needs
	 * the menu to have been created.
	 */
	private MenuItem mSearchMenuItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Dlog.d(CLASS_NAME + " .onCreate()", "onCreate", DEBUG_METHOD_CALLS);

		super.onCreate(savedInstanceState);

		Utils.trackThisActivityWithGA(TagPeopleActivity.this);

		Bundle extras = getIntent().getExtras();

		mTagPoint = null;
		
		setContentView(R.layout.activity_tag_people);

		/**
		 * toolbar
		 */
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
			actionBar.setTitle("Tag");
		}

		/**
		 * initialization
		 */
		mRvUserList = (RecyclerView) findViewById(R.id.activity_tag_people_rv_user_list);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRvUserList.setLayoutManager(mLayoutManager);
		mRvUserList.setHasFixedSize(true);
		RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST);
		mRvUserList.addItemDecoration(itemDecoration);
		// Hidden until a tap on the photo opens the search.
		mRvUserList.setVisibility(View.GONE);

		mSmvMediaView = (SocialMediaView) findViewById(R.id.activity_tag_people_smv_media_view);

		mSmvMediaView.setListener(this);
		mSmvMediaView.setTagEditing(true);

		// Two launch forms: a picked MediaItem with earlier tag specs under "MediaTags", or a
		// SharedState key naming an existing Media. With neither key the activity throws; a lookup
		// that returns null leaves the view without media.
		if (extras != null && extras.containsKey("extra_media_selected")) {

			MediaItem mediaItem = (MediaItem) extras.get("extra_media_selected");
			List<MediaTagSpec> lstMediaTags = getIntent().getExtras().getParcelableArrayList("MediaTags");
			setMedia(mediaItem, lstMediaTags);
		} else if (extras != null && extras.containsKey("sharedStateKey")) {
			Media media = (Media) SharedState.get(extras.getString("sharedStateKey"));
			if (media != null) {
				setMedia(media);
			}
		} else {
			throw new RuntimeException("No media.");
		}

		/**
		 * Show the loaded tags once the media view has been laid out
		 */
		mSmvMediaView.post(new Runnable() {
			@Override
			public void run() {
				if (mSmvMediaView != null) {
					mSmvMediaView.setTagsVisible(true);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		getMenuInflater().inflate(R.menu.menu_tag_people, optionsMenu);
		/**
		 * Set up the SearchView from the search menu item
		 */
		mSearchMenuItem = optionsMenu.findItem(R.id.search);
		mSearchView = (SearchView) mSearchMenuItem.getActionView();
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnCloseListener(new android.support.v7.widget.SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Closing the search hides it and clears the tap point, so a later pick cannot
				// reuse a stale spot; returning false keeps the SearchView's default close
				// handling.
				enableSearch(false);
				return false;
			}
		});
		// Search starts hidden and opens only after a tap on the photo.
		enableSearch(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Stays true for the two items handled here; the back arrow goes through onBackPressed.
		boolean result = true;
		
		int itemID = item.getItemId();
		
		if (itemID == android.R.id.home) {
			
			Utils.trackThisEventWithGA(TagPeopleActivity.this,
					getString(R.string.ga_category_tag_people_activity),
					getString(R.string.ga_action_click),
					getString(R.string.ga_label_back));
			
			onBackPressed();
		} else if (itemID == R.id.menuDone) {

			Utils.trackThisEventWithGA(TagPeopleActivity.this,
					getString(R.string.ga_category_tag_people_activity),
					getString(R.string.ga_action_click),
					getString(R.string.ga_label_done));
			
			// Existing media is synced. If sync() throws, the user is told and the activity stays
			// open; a failed background save is only logged.
			if(null != mSmvMediaView.getMedia()) {
				try {
					mSmvMediaView.sync();
				}  catch (Exception e) {
					Dlog.e(CLASS_NAME + ".onOptionsItemSelected()", "Exception: " + e.getMessage(), DEBUG_THIS);
					Toast.makeText(TagPeopleActivity.this, "Could not save tags.", Toast.LENGTH_SHORT).show();
					return result;
				}
			} else {
			
				// New media has no server object, so the tags go back to the caller instead. One
				// spec is added per tag in order, so get(idx) is the spec just added. With two
				// tags, one holding a ParseUser, both specs carry label and position and only that
				// one gets a userId. No tags still returns an empty list with RESULT_OK.
				List<SocialMediaView.Tag> lstTags = mSmvMediaView.getTags();
				ArrayList<MediaTagSpec> lstMediaTags = new ArrayList<>();
				if (0 < lstTags.size()) {
					for (int idx = 0; idx < lstTags.size(); idx ++) {
						SocialMediaView.Tag tag = lstTags.get(idx);
						lstMediaTags.add(new MediaTagSpec(tag.getLabel(), tag.getPosition()));
						if (tag.getTag() instanceof ParseUser) {
							lstMediaTags.get(idx).userId = ((ParseUser) tag.getTag()).getObjectId();
						}
					}
				}
				
				Intent intent = new Intent();
				// Same key that onCreate reads incoming specs from.
				intent.putParcelableArrayListExtra("MediaTags", lstMediaTags);
				
				setResult(RESULT_OK, intent);
			}
			// finish
			finish();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	private void setMedia(Media media) {
		Dlog.d(CLASS_NAME + " .setMedia()", "setMedia: " + media, DEBUG_THIS);

		mSmvMediaView.setMedia(media, true);
	}

	private void setMedia(MediaItem mediaItem, List<MediaTagSpec> mediaTagSpecs) {
		if (null != mediaItem) {
			Uri mediaUri;
			// A cropped version, when present, is used over the original, and the image is
			// requested at the high-res photo size. A null item sets nothing, not even tags.
			if (mediaItem.getUriCropped() != null) {
				mediaUri = mediaItem.getUriCropped();
			} else {
				mediaUri = mediaItem.getUriOrigin();
			}
			Dlog.d(CLASS_NAME + " .setMedia()", "setUri: " + mediaUri.toString() + ", tags = " + (mediaTagSpecs != null ? mediaTagSpecs.size() : "null"), DEBUG_THIS);
			mSmvMediaView.setImageUri(mediaUri, Media.PHOTO_SIZE_HIGHRES.x, Media.PHOTO_SIZE_HIGHRES.y);
			showTags(mediaTagSpecs);
		}
	}

	private void showTags(List<MediaTagSpec> mediaTagSpecs) {
		Dlog.d(CLASS_NAME + " .showTags()", "showTags: " + (mediaTagSpecs != null ? mediaTagSpecs.size() : "null"), DEBUG_THIS);
		ParseUser user;
		MediaTagSpec mediaTagSpec;
		if (mediaTagSpecs != null) {
			for (int i = 0; i < mediaTagSpecs.size(); i++) {
				try {
					mediaTagSpec = mediaTagSpecs.get(i);
					// Specs lacking a user id or a username are skipped. createWithoutData makes a
					// ParseUser holding only the id, without a fetch, and the username is put on
					// it locally. The try sits inside the loop, so a JSONException drops only that
					// one spec.
					if (!TextUtils.isEmpty(mediaTagSpec.userId) && !TextUtils.isEmpty(mediaTagSpec.username)) {
						user = (ParseUser) ParseObject.createWithoutData(ParseUser.class, mediaTagSpec.userId);
						user.put("username", mediaTagSpec.username);
						// A spec is drawn unless both coordinates are zero, so (0, 120) is drawn.
						if (mediaTagSpec.left != 0 || mediaTagSpec.top != 0) {
							mSmvMediaView.tag(mSmvMediaView.newTag(user, new Point(mediaTagSpec.left, mediaTagSpec.top)));
						}
					}
				} catch (JSONException e) {
					Dlog.e(CLASS_NAME + ".showTags()", "Exception: " + e.getMessage(), DEBUG_THIS);
				}
			}
		}
	}
	/**
	 * Show or hide search bar
	 * 
	 * @param enable
	 */
	private void enableSearch(boolean enable) {
		if (enable) {
			mSearchMenuItem.setVisible(true);
			mSearchView.setIconified(false);
			// A fresh empty adapter clears the previous results each time search opens.
			PeopleSearchAdapter adapter = new PeopleSearchAdapter(TagPeopleActivity.this, new ArrayList<>());
			mRvUserList.setAdapter(adapter);
			mRvUserList.setVisibility(View.VISIBLE);
		} else {
			mRvUserList.setVisibility(View.GONE);
			// Hiding collapses the field, hides the menu item and forgets mTagPoint.
			mSearchView.onActionViewCollapsed();
			mSearchMenuItem.setVisible(false);
			mTagPoint = null;
		}
	}
	
	@Override
	public void onSpot(Point point) {

		Utils.trackThisEventWithGA(TagPeopleActivity.this,
				getString(R.string.ga_category_tag_people_activity),
				getString(R.string.ga_action_on_touch),
				getString(R.string.ga_label_post));

		int nTotalPeopleTags = mSmvMediaView.getTags().size();

		Dlog.d(CLASS_NAME + " .onSpot()", "onSpot: tags = " + nTotalPeopleTags, DEBUG_THIS);

		// Taps are ignored once the count reaches the maximum. With a maximum of 10 and 10
		// tags already placed, no 11th tag can be added.
		if (nTotalPeopleTags >= Configuration.getMaxPeopleTags())
			;
		else {
			// enableSearch(true) leaves mTagPoint alone; the point is kept for the adapter's click
			// handler, which places the new tag there.
			enableSearch(true);
			mTagPoint = point;
		}
	}

	@Override
	public void onUntag(SocialMediaView.Tag tag) {
	}

	// ---------------------------------------------------------------------------
	/**
	 * SearchView implementation
	 */
	
	@Override // SearchView
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves default handling to the SearchView; results update only on
		// submit.
		return false;
	}
	@Override // SearchView
	public boolean onQueryTextSubmit(String query) {

		// The query runs in the background; enableSearch(true) then installs an empty adapter,
		// which the query callback replaces once results arrive.
		searchUsers(query);
		enableSearch(true);

		return false;
	}
	
	private void searchUsers(String query) {

		Dlog.d(CLASS_NAME + " .searchUsers()", "searchUsers: " + query, DEBUG_THIS);

		ParseQuery<ParseUser> usersQuery = ParseUser.getQuery();
		// Matches usernames that contain the query as a substring.
		usersQuery.whereContains("username", query);
		usersQuery.findInBackground(new FindCallback<ParseUser>() {

			@Override
			public void done(List<ParseUser> itemList, ParseException exception) {
				// If the query fails the list may be null; the adapter then reports zero rows.
				PeopleSearchAdapter adapter = new PeopleSearchAdapter(TagPeopleActivity.this, itemList);
				// show the search results
				if (mRvUserList != null && adapter != null) {
					mRvUserList.setAdapter(adapter);
				}
			}
		});
	}

	/**
	 * User friendly people search adapter.
	 */
	public class PeopleSearchAdapter extends RecyclerView.Adapter<PeopleSearchAdapter.ViewHolder> {
		/**
		 * May be null; getItemCount treats that as empty.
		 */
		List<ParseUser> peopleList;

		private Context context;

		// RecyclerView.ViewHolder
		public class ViewHolder extends RecyclerView.ViewHolder {
			public View view;
			public TextView text;

			public ViewHolder(View view) {
				super(view);
				this.view = view;
				// text1 is the TextView id inside the platform simple_list_item_1 layout inflated
				// below.
				text = (TextView) view.findViewById(android.R.id.text1);
			}
		}

		// constructor
		public PeopleSearchAdapter(Context context, List<ParseUser> itemList) {
			this.peopleList = itemList;
			this.context = context;
		}


		@Override
		public int getItemCount() {
			return (this.peopleList != null) ? peopleList.size() : 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			LayoutInflater inflater = LayoutInflater.from(context);
			View view  = inflater.inflate(android.R.layout.simple_list_item_1, null);
			ViewHolder holder = new ViewHolder(view);

			return holder;
		}



		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {

			 // Each row shows the user's username field; position is final so the click handler
			 // can read the same user.
			 holder.text.setText(peopleList.get(position).getString("username"));
			 holder.view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Utils.trackThisEventWithGA(TagPeopleActivity.this,
								getString(R.string.ga_category_tag_people_activity),
								getString(R.string.ga_action_click),
								getString(R.string.ga_label_list_item));

						// tag people
						try {
							ParseUser user = peopleList.get(position);
							// Uses the point stored by the last onSpot; this must run before
							// enableSearch(false) below, which resets it.
							SocialMediaView.Tag tag = mSmvMediaView.newTag(user, mTagPoint);
							// remove existing tags with the same label
							List<SocialMediaView.Tag> lstTags = mSmvMediaView.getTags();
							if (lstTags != null && 0 < lstTags.size()) {
								for (int idx = 0; idx < lstTags.size(); idx ++) {
									SocialMediaView.Tag oldTag = lstTags.get(idx);
									if (oldTag.getLabel().equals(tag.getLabel())) {
										mSmvMediaView.onDeleteClicked(oldTag);
									}									
								}
							}
							// Added only after the removal pass, so the new tag is never matched
							// against itself.
							mSmvMediaView.tag(tag);	
						} catch (JSONException e) {
							Dlog.e(CLASS_NAME + ".PeopleSearchAdapter()", "Exception: " + e.getMessage(), DEBUG_THIS);
						}
						// Closes the search whether tagging succeeded or threw.
						enableSearch(false);
					}
				});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mSmvMediaView != null) {
			// The field is nulled after destroy so null checks, such as the one in the runnable
			// posted in onCreate, skip the view.
			mSmvMediaView.destroy(true);
			mSmvMediaView = null;
		}
	}
}
