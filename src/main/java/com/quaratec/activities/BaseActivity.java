/*
 * Builds the shared navigation drawer, its profile header and the guest/signed-in state for
 * activities that extend this base. A subclass sets its layout, then calls setupDrawer with its
 * toolbar. setupDrawer reads the current user and records whether it is anonymous; for a
 * non-anonymous session it syncs the user, or sends the app to landing when there is none. It then
 * ties a drawer toggle to the toolbar and fills a list of NavDrawerMenuItem rows, each holding a
 * Runnable that closes the drawer and opens another screen, beneath a header showing the user's
 * images and names. The anonymous flag recorded there drives isNotGuestUser, and onDestroy
 * detaches the drawer listener and header click and clears the cover image load.
 */
package com.quaratec.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.User;
import com.quaratec.notification.NotificationsActivity;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses get drawer setup, up-button handling and guest detection; drawer fields stay null
 * until setupDrawer finds a drawer in the current layout.
 */
public class BaseActivity extends AppCompatActivity {

	// Static properties
	public static final boolean DEBUG_CLASS = true;
	public static final boolean DEBUG_METHOD_CALLS = true;
	public static final String CLASS_NAME = BaseActivity.class.getSimpleName();

	// Instance properties
	private DrawerLayout mDrawerLayout;
	/**
	 * Inflated once and reused on later setupDrawer calls, so it is added as a list header only on
	 * the first call.
	 */
	private View mDrawerHeader;
	private ImageView ivCoverImage;
	private ImageView ivProfileImage;
	private TextView mTvName;
	private TextView mTvUsername;
	/**
	 * Written only by setupDrawer; its default of false makes isNotGuestUser return true before
	 * setupDrawer has run.
	 */
	private boolean mAnonymousUser;
	private ParseSwitches mParseSwitches;
	/**
	 * Kept so a repeated setupDrawer call can detach the previous toggle before attaching a new
	 * one, leaving one toggle listening on the drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	protected void setupDrawer(Toolbar toolbar){
		final User user = (User) User.getCurrentUser();
		mParseSwitches = ParseSwitches.getInstance();

		//check to see if the user is anonymous
		if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())){
			mAnonymousUser = false;
			if (user != null) {
				user.sync();
			} else {
				//there is no current user, send them back to the landing screen
				CoPhotoApplication.goToLanding(this);
			}
		} else {
			mAnonymousUser = true;
		}

		//attach our drawer
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The user check above runs even for layouts without a drawer, so a missing user still
		// triggers the landing redirect before this early return.
		if (mDrawerLayout == null) {
			// No drawer in this layout, nothing to set up.
			return;
		}

		if (toolbar != null) {
			final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
					mDrawerLayout,
					toolbar, 0, 0);
			if (mDrawerToggle != null) {
				mDrawerLayout.removeDrawerListener(mDrawerToggle);
			}
			mDrawerToggle = drawerToggle;
			mDrawerLayout.addDrawerListener(drawerToggle);

			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
				// Replaces the default up arrow with the hamburger icon. Home presses still reach
				// onOptionsItemSelected below.
				actionBar.setHomeAsUpIndicator(R.drawable.hamburger);
			}
		}

		//build the drawer menu items
        final List<NavDrawerMenuItem> menuItems = new ArrayList<>();
		// The order of the adds is the order of the rows in the drawer. CLEAR_TOP brings back an
		// existing HomeMainActivity by clearing the activities stacked above it.
		menuItems.add(new NavDrawerMenuItem(R.drawable.nav_home, R.string.nav_home, new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.closeDrawers();
				// Each item checks the current activity's type, so choosing the screen already
				// shown only closes the drawer and does not stack a duplicate.
				if (!(BaseActivity.this instanceof HomeMainActivity)) {
					Intent intent = new Intent(BaseActivity.this, HomeMainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		}));

		menuItems.add(new NavDrawerMenuItem(R.drawable.nav_explore, R.string.nav_explore, new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.closeDrawers();
				if (!(BaseActivity.this instanceof ExploreActivity)) {
					startActivity(new Intent(BaseActivity.this, ExploreActivity.class));
				}
			}
		}));

		menuItems.add(new NavDrawerMenuItem(R.drawable.nav_notifications, R.string.nav_notifications, new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.closeDrawers();
				if (!(BaseActivity.this instanceof NotificationsActivity)) {
					startActivity(new Intent(BaseActivity.this, NotificationsActivity.class));
				}
			}
		}));


		// Store-style items take one of two paths, chosen by useCustomChromeTabsForStores: a
		// Chrome custom tab, or BrowserActivity with "title" and "url" extras and CLEAR_TOP.
		if (TextUtils.equals("revvFlavor", "truckzNationFlavor") && mParseSwitches.isStoreEnabled()) {
					menuItems.add(new NavDrawerMenuItem(
							getDrawableId("nav_store"), "Store", new Runnable() {
						@Override
						public void run() {
							mDrawerLayout.closeDrawers();
							if (mParseSwitches.useCustomChromeTabsForStores()) {
								CoPhotoApplication.startChromeCustomTabView(BaseActivity.this, "http://www.store-one.example");
							} else {
								Intent intent = new Intent(BaseActivity.this, BrowserActivity.class);
								intent.putExtra("title", "Store");
								intent.putExtra("url", "http://www.store-one.example");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}
			}));
					menuItems.add(new NavDrawerMenuItem(
							getDrawableId("nav_trucktraderz"), "Marketplace", new Runnable() {
						@Override
						public void run() {
							mDrawerLayout.closeDrawers();
							if (mParseSwitches.useCustomChromeTabsForStores()) {
								CoPhotoApplication.startChromeCustomTabView(BaseActivity.this, "http://www.market-two.example");
							} else {
								Intent intent = new Intent(BaseActivity.this, BrowserActivity.class);
								intent.putExtra("title", "Marketplace");
								intent.putExtra("url", "http://www.market-two.example");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}
					}));
		}
		if (TextUtils.equals("revvFlavor", "bladeNationFlavor") && mParseSwitches.isStoreEnabled()) {
					menuItems.add(new NavDrawerMenuItem(
							getDrawableId("nav_store"), "Store", new Runnable() {
						@Override
						public void run() {
							mDrawerLayout.closeDrawers();
							if (mParseSwitches.useCustomChromeTabsForStores()) {
								CoPhotoApplication.startChromeCustomTabView(BaseActivity.this, "http://www.store-three.example/?Click=104211");
							} else {
								Intent intent = new Intent(BaseActivity.this, BrowserActivity.class);
								intent.putExtra("title", "Store");
								intent.putExtra("url", "http://www.store-three.example/?Click=104211");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}
					}));
		}
		if (TextUtils.equals("revvFlavor", "idealFitFlavor") && mParseSwitches.isStoreEnabled()) {
			menuItems.add(new NavDrawerMenuItem(
					getDrawableId("nav_store"), "Store", new Runnable() {
				@Override
				public void run() {
					mDrawerLayout.closeDrawers();
					final String storeUrl = mParseSwitches.getIdealFitStoreUrl();
					// TextUtils.isEmpty treats both null and "" as empty, so either one falls back
					// to the built-in store address.
					final String url = (TextUtils.isEmpty(storeUrl)) ? "https://store-four.example/shop" : storeUrl;
					if (mParseSwitches.useCustomChromeTabsForStores()) {
						CoPhotoApplication.startChromeCustomTabView(BaseActivity.this, url);
					} else {
						Intent intent = new Intent(BaseActivity.this, BrowserActivity.class);
						intent.putExtra("title", "Store");
						intent.putExtra("url", url);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			}));
		}
		if (TextUtils.equals("revvFlavor", "idealFitFlavor") && mParseSwitches.isIdealFitChallengesNavigationEnabled()) {
			menuItems.add(new NavDrawerMenuItem(
					getDrawableId("nav_challenges"), "Challenges", new Runnable() {
				@Override
				public void run() {
					mDrawerLayout.closeDrawers();
					final String challengesUrl = mParseSwitches.getIdealFitChallengesUrl();
					// Uses the same fallback rule as the store item: a null or empty switch value
					// selects the built-in challenges address.
					final String url = (TextUtils.isEmpty(challengesUrl)) ? "http://app.store-four.example/challenges" : challengesUrl;
					if (mParseSwitches.useCustomChromeTabsForStores()) {
						CoPhotoApplication.startChromeCustomTabView(BaseActivity.this, url);
					} else {
						Intent intent = new Intent(BaseActivity.this, BrowserActivity.class);
						intent.putExtra("title", "Challenges");
						intent.putExtra("url", url);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			}));
		}

		menuItems.add(new NavDrawerMenuItem(R.drawable.nav_profile, R.string.nav_profile, new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.closeDrawers();
				// Opens the current user's profile unless this activity is a ViewProfileActivity
				// already showing that user. A ViewProfileActivity showing someone else still
				// launches.
				if (!(BaseActivity.this instanceof ViewProfileActivity)
						|| !((ViewProfileActivity) BaseActivity.this).isCurrentUserProfileView())
				{
					CoPhotoApplication.startViewProfileActivity(BaseActivity.this, ParseUser.getCurrentUser(), true);
				}
			}
		}));
		menuItems.add(new NavDrawerMenuItem(R.drawable.nav_forum, R.string.nav_forum, new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.closeDrawers();
				if (!(BaseActivity.this instanceof ForumListActivity)) {
					Intent intent = new Intent(BaseActivity.this, ForumListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		}, true));

		menuItems.add(new NavDrawerMenuItem(R.drawable.ic_vector_nav_settings, R.string.nav_settings, new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.closeDrawers();
				if (!(BaseActivity.this instanceof SettingsActivity)) {
					startActivity(new Intent(BaseActivity.this, SettingsActivity.class));
				}
			}
		}));
		menuItems.add(new NavDrawerMenuItem(R.drawable.ic_vector_nav_support, R.string.nav_support, new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.closeDrawers();
				// The analytics call sits inside the try, so the event is recorded before
				// startActivity can fail. When no app handles the support intent,
				// ActivityNotFoundException is caught and an error dialog is shown.
				try {
					Utils.trackThisEventWithGA(BaseActivity.this,
							getString(R.string.ga_category_support),
							getString(R.string.ga_action_click),
							getString(R.string.ga_label_support));
					startActivity(Utils.getContactSupportIntent(getApplicationContext()));
				} catch (ActivityNotFoundException exc) {
					Utils.showErrorMsgDialog(BaseActivity.this, "There are no email apps installed! Get on that!");
				}
			}
		}));

		ListView menuList = (ListView) findViewById(R.id.drawer);
		boolean addHeader = false;

		// addHeader records whether the header was inflated in this call, so addHeaderView runs
		// only on the first call.
		if (mDrawerHeader == null) {
			mDrawerHeader = FontUtil.inflate(getLayoutInflater(), R.layout.drawer_header, null);
			addHeader = true;
		}

		ivCoverImage = (ImageView) mDrawerHeader.findViewById(R.id.drawer_header_image);
		ivProfileImage = (ImageView) mDrawerHeader.findViewById(R.id.drawer_header_profile_image);
		mTvName = (TextView) mDrawerHeader.findViewById(R.id.drawer_header_name);
		mTvUsername = (TextView) mDrawerHeader.findViewById(R.id.drawer_header_id);
		mDrawerHeader.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						mDrawerLayout.closeDrawers();
						if (!(BaseActivity.this instanceof ViewProfileActivity)) {
							CoPhotoApplication.startViewProfileActivity(BaseActivity.this, ParseUser.getCurrentUser(), true);
						} else if (!((ViewProfileActivity) BaseActivity.this).isCurrentUserProfileView()) {
							CoPhotoApplication.startViewProfileActivity(BaseActivity.this, ParseUser.getCurrentUser(), true);
						}
					}
				}
		);

		// Must run after the header views are looked up above, because it loads into ivCoverImage
		// and ivProfileImage.
		loadUserImages(user);

		// The guest strings appear for an anonymous session, and also when there is no current
		// user.
		if (isNotGuestUser() && user != null) {
			mTvName.setText(user.getName());
			String username = "@" + user.getUsername();
			mTvUsername.setText(username);
		} else {
			mTvName.setText(getString(R.string.guest_user_full_name));
			mTvUsername.setText(getString(R.string.guest_user_username));
		}

		if (menuList != null) {
			if (addHeader) {
				// The header is added before setAdapter. Rows handle taps with their own click
				// listeners, so the header's shift of list positions does not affect the menu
				// indexes.
				menuList.addHeaderView(mDrawerHeader);
			}
			menuList.setAdapter(new BaseAdapter() {
				public int getCount() {
					return menuItems.size();
				}
				// Nothing reads items or ids from this adapter; each row's view holds its click
				// listener, built from menuItems at the same index.
				public Object getItem(int index) {
					return null;
				}
				public long getItemId(int index) {
					return 0;
				}
				public View getView(int index, View view, ViewGroup parent) {
					// A new row sets its icon with setImageResource. A recycled row loads it
					// through setCircularImageWithGlide with a null URL and the resource id. Both
					// branches rebind the title, click and divider, because a recycled view may
					// still show another item.
					if (view == null) {
						final NavDrawerMenuItem menuItem = (NavDrawerMenuItem) menuItems.get(index);
						view = FontUtil.inflate(getLayoutInflater(), R.layout.list_item_drawer, null);
						((ImageView) view.findViewById(R.id.drawer_item_image)).setImageResource(menuItem.getImageResourceId());
						((TextView) view.findViewById(R.id.drawer_item_text)).setText(menuItem.getTitle());
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								menuItem.getOnClicked().run();
							}
						});
						View dividerView = view.findViewById(R.id.drawer_item_divider);
						// INVISIBLE, not GONE, hides the divider but keeps its space, so every row
						// has the same height.
						dividerView.setVisibility(menuItem.showDivider() ? View.VISIBLE : View.INVISIBLE);
					} else {
						final NavDrawerMenuItem menuItem = (NavDrawerMenuItem) menuItems.get(index);
						CloudManager.setCircularImageWithGlide(getApplicationContext(), null, menuItem.getImageResourceId(),
								(ImageView) view.findViewById(R.id.drawer_item_image));
						((TextView) view.findViewById(R.id.drawer_item_text)).setText(menuItem.getTitle());
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								menuItem.getOnClicked().run();
							}
						});
						View dividerView = view.findViewById(R.id.drawer_item_divider);
						dividerView.setVisibility(menuItem.showDivider() ? View.VISIBLE : View.INVISIBLE);
					}
					return view;
				}
			});
		}
	}

	/**
	 * Does nothing for a null user. The cover comes from the user's file URL, or the default cover
	 * when there is no file. The profile picture is drawn circular, with the small default picture
	 * used when there is no URL.
	 */
	public void loadUserImages(User  user) {
		if (user != null) {
			ParseFile coverFile = user.getCover();
			if (coverFile != null) {
				Glide.with(this).load(coverFile.getUrl()).into(ivCoverImage);
			} else {
				Glide.with(this).load(R.drawable.default_cover)
						.into(ivCoverImage);
			}

			ParseFile pictureFile = user.getPicture();
			if (pictureFile != null) {
				CloudManager.setCircularImageWithGlide(this, pictureFile.getUrl(), R.drawable.default_profile_pic_small,
						ivProfileImage);
			} else {
				CloudManager.setCircularImageWithGlide(this, null, R.drawable.default_profile_pic_small,
						ivProfileImage);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A home/up press, which includes the hamburger icon, goes back and plays the popup close
		// animation. Every other item goes to the superclass.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			overridePendingTransition(R.anim.no_op, R.anim.play_popup_selector_close);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Resolves a drawable by name in this app's package; getIdentifier returns 0 when no drawable
	 * has that name.
	 */
	public int getDrawableId(String drawableName) {
		return getResources().getIdentifier(drawableName, "drawable", getPackageName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null checks cover activities whose layout had no drawer, or that never called
		// setupDrawer.
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerListener(null);
			mDrawerLayout = null;
		}
		if (mDrawerHeader != null) {
			mDrawerHeader.setOnClickListener(null);
		    mDrawerHeader = null;
		}
		if (ivCoverImage != null) {
			// Glide.clear cancels any pending cover load into the view before it is destroyed.
			Glide.clear(ivCoverImage);
		}
	}

	public boolean isNotGuestUser() {
		return !mAnonymousUser;
	}

	/**
	 * Not static, because the constructors that take a string resource id resolve it through
	 * BaseActivity.this. All constructors chain into the four-argument one, and the three-argument
	 * forms set showDivider to false.
	 */
	private class NavDrawerMenuItem {
		private String mTitle;
		private int mImageResourceId;
		private Runnable mOnClicked;
		private boolean mShowDivider;
		public NavDrawerMenuItem(final int imageResourceId,
								 final int titleResourceId,
								 final Runnable onClicked) {
			this(
					imageResourceId,
					BaseActivity.this.getResources().getString(titleResourceId),
					onClicked,
					false // showDivider
			);
		}
		public NavDrawerMenuItem(final int imageResourceId,
								 final String title,
								 final Runnable onClicked) {
			this(
					imageResourceId,
					title,
					onClicked,
					false // showDivider
			);
		}
		public NavDrawerMenuItem(final int imageResourceId,
								 final int titleResourceId,
								 final Runnable onClicked,
								 final boolean showDivider) {
			this(
					imageResourceId,
					BaseActivity.this.getResources().getString(titleResourceId),
					onClicked,
					showDivider
			);
		}
		public NavDrawerMenuItem(final int imageResourceId,
								 final String title,
								 final Runnable onClicked,
								 final boolean showDivider) {
			mImageResourceId = imageResourceId;
			mTitle = title;
			mOnClicked = onClicked;
			mShowDivider = showDivider;
		}
		final int getImageResourceId() { return mImageResourceId; }
		final String getTitle() { return mTitle; }
		final Runnable getOnClicked() { return mOnClicked; }
		final boolean showDivider() { return mShowDivider; }
	}

}
