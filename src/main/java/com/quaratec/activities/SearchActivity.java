/*
 * Shows search results for one query in two tabs, users first and hashtags second. A query arrives
 * either as the SearchManager.QUERY extra of the launching or a later intent, or from a submit in
 * the toolbar SearchView. Both paths store it in the static searchText and call search, which
 * builds fresh fragments and puts a new adapter on the ViewPager and TabLayout. Each fragment
 * reads its keyword through getKeyword, wraps a search provider in a BaseAdapter and queries on
 * resume while the provider is empty. The provider reports back through onResults, which swaps the
 * progress bar for either the list or the no-results message.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.HashtagSearchProvider;
import com.quaratec.cloud.User;
import com.quaratec.cloud.UserSearchProvider;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.GlideCircleTransform;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for showing search results, includes 2 fragments
 */
public class SearchActivity extends AppCompatActivity implements MenuItemCompat.OnActionExpandListener{

    /** Global debug variable. */
    public static final boolean DEBUG_THIS = false;
    /**
     * Passed as the flag argument of every Dlog call in this class.
     */
    public static final boolean DEBUG_METHOD_CALLS = false;
    /** Default Log tag for this class.  Use this for static class methods. */
    public static final String CLASS_NAME = SearchActivity.class.getSimpleName();

    /**
     * Found in onCreate and handed to setupViewPager by search, so both must be set before any
     * search runs.
     */
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Static and shared by every fragment below through getKeyword(), so all tabs search for the
     * last query set here; once onStop has cleared it, they use the keyword in their arguments.
     */
    private static String searchText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String debugTag = "onCreate";
        Dlog.d(CLASS_NAME + " ." + debugTag + "()", debugTag, DEBUG_METHOD_CALLS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Utils.trackThisActivityWithGA(this);

        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        // The action bar is only set up when the layout has a toolbar; the fragments check
        // getSupportActionBar for null before setting the title.
        if (mToolBar != null) {
            mToolBar.setTitle("Search for users");
            setSupportActionBar(mToolBar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mViewPager = (ViewPager) findViewById(R.id.activity_search_pager);
        mTabLayout = (TabLayout)findViewById(R.id.search_tl);

        // Must come after the findViewById calls above, because a query in the launching intent
        // goes straight to search, which uses mViewPager and mTabLayout.
        handleNewSearchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String debugTag = "onNewIntent";
        Dlog.d(CLASS_NAME + " ." + debugTag + "()", debugTag, DEBUG_METHOD_CALLS);
        super.onNewIntent(intent);
        // A new query that reaches this existing activity rebuilds the tabs here; getIntent keeps
        // returning the first intent because setIntent is not called.
        handleNewSearchIntent(intent);
    }

    /**
     * With no extras or no query key, nothing changes. When the key is present, searchText is
     * overwritten even if its value is null or empty, but search is skipped, so the current tabs
     * stay on screen.
     */
    private void handleNewSearchIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey(SearchManager.QUERY)) {
            // search intent - run the search with the given query
            searchText = bundle.getString(SearchManager.QUERY);
            if (!TextUtils.isEmpty(searchText)) {
                search(searchText);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_search, menu);
            final MenuItem searchMenuItem =  menu.findItem(R.id.search);
            // The search box opens at once, and the expand listener is registered further down,
            // after this expansion.
            MenuItemCompat.expandActionView(searchMenuItem);
            final SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Collapsing hides the search box again, so the toolbar can show the keyword
                    // title that the fragments set.
                    searchMenuItem.collapseActionView();
                    searchText = query;
                    search(searchText);
                    // Returning true marks the submit as handled by this listener, so SearchView
                    // does not perform its default search action.
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing alone starts nothing; a search runs only on submit.
                    return true;
                }
            });
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);
            MenuItemCompat.setActionView(searchMenuItem, searchView);
        } catch (Exception e) {
            Dlog.e(CLASS_NAME + ".onCreateOptionsMenu()", "Exception: " + e.getMessage(), DEBUG_METHOD_CALLS);
        }

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            final SearchView searchView = (SearchView) item.getActionView();
            // Posting defers setQuery until after the current expansion pass. Passing false fills
            // the box with the last query without submitting it, and after onStop the box comes up
            // empty.
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    searchView.setQuery(searchText, false);
                }
            });
        }
        // Returning true lets the expansion go ahead.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Returning true lets the collapse go ahead.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        // The toolbar Up arrow logs an event and then acts exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            Utils.trackThisEventWithGA(this, getString(R.string.ga_category_search_users), getString(R.string.ga_action_click), getString(R.string.ga_label_back));
            onBackPressed();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Called on every search. Each call builds a new adapter from the given lists, so the pages
     * always match the latest query's fragments.
     */
    public void setupViewPager(final ViewPager viewPager, TabLayout tabLayout, List<Fragment> fragments, List<String> titles) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments, titles);

        viewPager.setAdapter(adapter);

        // Creates one tab per adapter page, named by getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // Selecting a tab moves the pager to the same position; unselect and reselect do nothing.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * fragments and titles are parallel lists: title i names fragment i, and the title list must
     * be at least as long as the fragment list, because getCount uses only the fragment list.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter{

        private final List<Fragment> mFragmentList;
        private final List<String> mTitleList;

        public ViewPagerAdapter(FragmentManager manager, List<Fragment> fragments, List<String> titles) {
            super(manager);
            // Keeps the caller's lists themselves, so later changes to those lists show up in the
            // pager.
            mFragmentList = fragments;
            mTitleList = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitleList.get(position);
        }
    }

    /**
     * Fixes the tab order, users at position 0 and hashtags at 1. The query also goes into each
     * fragment's arguments, which getKeyword falls back on once searchText is cleared.
     */
    private void search(String query) {
        List<Fragment> fragments = new ArrayList<>();
        List<String> fragmentTitles = new ArrayList<>();

        fragments.add(SearchActivity.UserFragment.newInstance(query));
        fragmentTitles.add(getString(R.string.title_users));

        fragments.add(SearchActivity.HashtagFragment.newInstance(query));
        fragmentTitles.add(getString(R.string.title_hashtags));

        setupViewPager(mViewPager,mTabLayout,fragments,fragmentTitles);
    }

    /**
     * Stores a list type, LIST_USER or LIST_HASHTAGS, in its arguments and reads it back in
     * onCreate; onCreateView defers to the Fragment default.
     */
    public static class SearchResultsTabs extends Fragment {
        public static final int LIST_USER = 0;
        public static final int LIST_HASHTAGS = 1;
        private static final String LIST_BUNDLE_TYPE = "type";
        private RecyclerView mRecyclerView;
        private int mCurrentType;

        public SearchResultsTabs() {}



        public static SearchResultsTabs newInstance(int type) {

            SearchResultsTabs fragment = new SearchResultsTabs();
            Bundle args = new Bundle();
            args.putInt(LIST_BUNDLE_TYPE, type);
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);

        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Requires creation through newInstance: without arguments getArguments returns null
            // and this line throws.
            mCurrentType = getArguments().getInt(LIST_BUNDLE_TYPE);

        }
    }

    @Override
    protected void onStop() {

        // Clearing here leaves the search box empty the next time the menu expands.
        searchText = "";

        super.onStop();

    }

    /**
     * Reads rows straight from the provider, so getCount follows provider.size(), and
     * notifyDataSetChanged must be called after the provider grows.
     */
    public static class UserSearchAdapter extends BaseAdapter {

        private final Context mContext;
        private final UserSearchProvider mUserSearchProvider;
        private final LayoutInflater mInflater;

        public UserSearchAdapter(Context context, UserSearchProvider userSearchProvider, LayoutInflater inflater) {
            super();
            mContext = context;
            mUserSearchProvider = userSearchProvider;
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mUserSearchProvider.size();
        }

        @Override
        public Object getItem(int position) {
            return mUserSearchProvider.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids never tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {
            final ViewHolder holder;
            // A row is inflated only when no recycled view is offered; its holder is kept in the
            // tag, so reused rows skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_search_user, parentView, false);
                holder = new ViewHolder();
                holder.mAvatarImageView = (ImageView) convertView.findViewById(R.id.view_search_user_avatar);
                holder.mUsernameTextView = (TextView) convertView.findViewById(R.id.view_search_user_username);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final User user = mUserSearchProvider.get(position);
            // A username of "alex" is shown as "@alex".
            String username = "@"+user.getUsername();
            holder.mUsernameTextView.setText(username);
            // Three cases: a picture entry with a URL loads that URL circle-cropped over a
            // placeholder; a picture entry without a file or URL, or no picture entry at all,
            // shows the default image without the circle transform.
            if (user.has("picture")) {
                if (user.getPicture() != null && user.getPicture().getUrl() != null) {
                    Glide.with(mContext).load(user.getPicture().getUrl()).placeholder(R.drawable.default_profile_pic_small).transform(new GlideCircleTransform(mContext)).into(holder.mAvatarImageView);
                } else {
                    Glide.with(mContext).load(R.drawable.default_profile_pic_small).into(holder.mAvatarImageView);
                }
            } else {                                                           // use the default image
                Glide.with(mContext).load(R.drawable.default_profile_pic_small).into(holder.mAvatarImageView);
            }
            // The listener is set again on every bind, so a recycled row opens the user now at
            // this position rather than the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mContext != null) {
                        // The cast requires mContext to be an Activity; UserFragment passes
                        // getActivity().
                        Utils.trackThisEventWithGA((Activity) mContext, mContext.getString(R.string.ga_category_search_users), mContext.getString(R.string.ga_action_click), mContext.getString(R.string.ga_label_list_item));
                        CoPhotoApplication.startViewProfileActivity(mContext,user,false);
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            public ImageView mAvatarImageView;
            public TextView mUsernameTextView;
        }
    }

    /**
     * Base for both result tabs. Its view starts with only the progress bar visible, and
     * setNoResults later reveals the list or the message. Subclasses must call super.onCreateView
     * before setAdapter, because setAdapter uses the list view created there.
     */
    public static class SearchFragment extends Fragment {

        protected static final String PARAM_KEYWORD = "keyword";

        private ListView mResultsListView;
        private TextView mMessageTextView;
        private ProgressBar mProgressBar;

        public SearchFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_search, container, false);
            mProgressBar = (ProgressBar) rootView.findViewById(R.id.fragment_search_progressbar);
            mMessageTextView = (TextView) rootView.findViewById(R.id.fragment_search_message);
            mMessageTextView.setVisibility(View.GONE);
            mResultsListView = (ListView) rootView.findViewById(R.id.fragment_search_list);
            mResultsListView.setVisibility(View.GONE);
            return rootView;
        }

        protected void setAdapter(BaseAdapter adapter) {
            mResultsListView.setAdapter(adapter);
        }

        /**
         * No-op hook; UserFragment overrides it to request another page.
         */
        protected void onLoadMore() {
        }

        /**
         * Hides the progress bar and shows either the message (true) or the list (false). It never
         * hides the view shown by an earlier call.
         */
        protected void setNoResults(boolean noResults) {
            mProgressBar.setVisibility(View.GONE);
            if (noResults) {
                mMessageTextView.setVisibility(View.VISIBLE);
            } else {
                mResultsListView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Returns the activity-wide searchText, or PARAM_KEYWORD from the arguments when it is
         * empty.
         */
        public String getKeyword() {
            Bundle args = getArguments();
            // The && groups before ?:. With searchText "cats" and a keyword argument "dogs", the
            // result is "cats". With searchText "" and "dogs" in the arguments, it is "dogs". With
            // searchText "" and no arguments, it is "".
            return TextUtils.isEmpty(searchText) && args != null ? args.getString(PARAM_KEYWORD) : searchText;
        }
    }

    public static class UserFragment extends SearchFragment implements UserSearchProvider.Listener {

        /**
         * The page size handed to each user query; HashtagFragment asks for 100 instead.
         */
        private static final int PAGE_SIZE = 1000;

        private UserSearchProvider mUserSearchProvider;
        private UserSearchAdapter mUserSearchAdapter;

        public static UserFragment newInstance(String keyword) {
            UserFragment fragment = new UserFragment();
            Bundle args = new Bundle();
            args.putString(PARAM_KEYWORD, keyword);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            String debugTag = "onCreateView";
            Dlog.d(CLASS_NAME + " ." + debugTag + "()", "UserFragment." + debugTag, DEBUG_METHOD_CALLS);
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // A new provider is built each time the view is created, so a recreated view starts
            // empty and queries again in onResume.
            mUserSearchProvider = new UserSearchProvider(getKeyword());
            mUserSearchAdapter = new UserSearchAdapter(getActivity(), mUserSearchProvider, getActivity().getLayoutInflater());
            setAdapter(mUserSearchAdapter);
            // Both fragments set the action bar title to their keyword, so the fragment whose view
            // was created last decides the title.
            if (((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getKeyword());
            }
            return view;
        }

        @Override
        public void onResume() {
            String debugTag = "onResume";
            Dlog.d(CLASS_NAME + " ." + debugTag + "()", "UserFragment." + debugTag, DEBUG_METHOD_CALLS);
            super.onResume();
            // The listener is attached on every resume and detached only in onDestroy, so results
            // that arrive while the fragment is paused still update it.
            mUserSearchProvider.setListener(this);
            // Queries only while the provider is empty, so resuming a fragment that already has
            // results does not fetch them again.
            if (mUserSearchProvider.size() == 0) {
                mUserSearchProvider.query(PAGE_SIZE);
            }
        }

        @Override
        public void onDestroy() {
            String debugTag = "onDestroy";
            Dlog.d(CLASS_NAME + " ." + debugTag + "()", "UserFragment." + debugTag, DEBUG_METHOD_CALLS);
            super.onDestroy();
            // Clearing the listener after destruction keeps later provider callbacks away from
            // this fragment.
            mUserSearchProvider.setListener(null);
        }

        @Override
        public void onResults(int skip, int count, int actual, Exception exception) {
            String debugTag = "onResults";
            Dlog.d(CLASS_NAME + " ." + debugTag + "()", "UserFragment." + debugTag, DEBUG_METHOD_CALLS);
            // On success the list, or the message when nothing matched, is shown. On failure the message appears only if
            // nothing was loaded, so earlier results stay on screen.
            if (exception == null) {
                // On success, the list is shown, or the message when nothing matched. On failure,
                // the message appears only if nothing was loaded, so earlier results stay on
                // screen.
                setNoResults(mUserSearchProvider.size() == 0);
                mUserSearchAdapter.notifyDataSetChanged();
            } else if (mUserSearchProvider.size() == 0) {
                setNoResults(true);
            }
        }

        @Override
        protected void onLoadMore() {
            String debugTag = "onLoadMore";
            Dlog.d(CLASS_NAME + " ." + debugTag + "()", "UserFragment.loadMorePosts", DEBUG_METHOD_CALLS);
            // Skips the request while one is still running or once eos() reports the end, so
            // requests never overlap.
            if (!(mUserSearchProvider.busy() || mUserSearchProvider.eos())) {
                mUserSearchProvider.query(PAGE_SIZE);
            }
        }
    }

    /**
     * Mirrors UserFragment with a hashtag provider and a page size of 100, and does not override
     * onLoadMore.
     */
    static public class HashtagFragment extends SearchFragment implements HashtagSearchProvider.Listener {

        private HashtagSearchAdapter mHashtagSearchAdapter;
        private HashtagSearchProvider mHashtagSearchProvider;

        public HashtagFragment() {
        }

        public static HashtagFragment newInstance(String keyword) {
            HashtagFragment fragment = new HashtagFragment();
            Bundle args = new Bundle();
            args.putString(PARAM_KEYWORD, keyword);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            mHashtagSearchProvider = new HashtagSearchProvider(getKeyword());
            mHashtagSearchAdapter = new HashtagSearchAdapter(getActivity(), mHashtagSearchProvider, getActivity().getLayoutInflater());
            setAdapter(mHashtagSearchAdapter);
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getKeyword());
            }
            return view;
        }

        @Override
        public void onResume() {
            String debugTag = "onResume";
            Dlog.d(CLASS_NAME + " ." + debugTag + "()", "HashtagFragment." + debugTag, DEBUG_METHOD_CALLS);
            super.onResume();
            mHashtagSearchProvider.setListener(this);
            if (mHashtagSearchProvider.size() == 0) {
                // Page size of 100 hashtags for the first query.
                mHashtagSearchProvider.query(100);
            }
        }

        @Override
        public void onDestroy() {
            String debugTag = "onDestroy";
            Dlog.d(CLASS_NAME + " ." + debugTag + "()", "HashtagFragment." + debugTag, DEBUG_METHOD_CALLS);
            super.onDestroy();
            mHashtagSearchProvider.setListener(null);
        }

        @Override
        public void onResults(int skip, int count, int actual, Exception exception) {
            String debugTag = "onResults";
            Dlog.d(CLASS_NAME + " ." + debugTag + "()", "HashtagFragment." + debugTag, DEBUG_METHOD_CALLS);
            // Same rule as the user tab: on failure the no-results message is shown only if
            // nothing has been loaded yet.
            if (exception == null) {
                setNoResults(mHashtagSearchProvider.size() == 0);
                mHashtagSearchAdapter.notifyDataSetChanged();
            } else if (mHashtagSearchProvider.size() == 0) {
                setNoResults(true);
            }
        }
    }

    /**
     * Always has exactly two pages and creates their fragments lazily in getItem: position 0 gives
     * users, any other position gives hashtags. Titles come from resources, or fall back to the
     * literal "USERS" and "HASHTAGS" when the context is null.
     */
    static public class SearchPagerAdapter extends FragmentPagerAdapter {

        private String mTab1Title = null, mTab2Title = null;
        private String mKeywords;
        private Context mContext;

        public SearchPagerAdapter(Context c, String keyword, FragmentManager fm) {
            super(fm);
            mKeywords = keyword;
            mContext = c;
            if (mContext != null) {
                mTab1Title = mContext.getResources().getString(R.string.search_tab_title_users);
                mTab2Title = mContext.getResources().getString(R.string.search_tab_title_hash_tags);
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment theFragment = null;

            if (position == 0) {
                // Each call returns a new instance carrying the keyword in its arguments.
                theFragment = UserFragment.newInstance(mKeywords);
            } else {
                theFragment = HashtagFragment.newInstance(mKeywords);
            }

            return theFragment;
        }
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (position == 0? (mTab1Title != null ? mTab1Title : "USERS"):(mTab2Title != null ? mTab2Title : "HASHTAGS"));
        }
    }

    /**
     * Like UserSearchAdapter, but each row is a single text view holding the hashtag string from
     * the provider.
     */
    public static class HashtagSearchAdapter extends BaseAdapter {

        private final Context mContext;
        private final HashtagSearchProvider mHashtagSearchProvider;
        private final LayoutInflater mInflater;

        public HashtagSearchAdapter(Context context, HashtagSearchProvider hashtagSearchProvider, LayoutInflater inflater) {
            super();
            mContext = context;
            mHashtagSearchProvider = hashtagSearchProvider;
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mHashtagSearchProvider.size();
        }

        @Override
        public Object getItem(int position) {
            return mHashtagSearchProvider.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_search_hashtag, parentView, false);
            }
            final String hastag = mHashtagSearchProvider.get(position);
            // The root of view_search_hashtag must be a TextView, or this cast throws.
            TextView hashtagTextView = (TextView)convertView;
            hashtagTextView.setText(hastag);
            // The listener is set again on each bind so a recycled row opens its current hashtag;
            // the Activity cast requires mContext to be an Activity.
            hashtagTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.trackThisEventWithGA((Activity) mContext, mContext.getString(R.string.ga_category_search_hashtags), mContext.getString(R.string.ga_action_click), mContext.getString(R.string.ga_label_list_item));
                    CoPhotoApplication.startViewHashtagActivity(mContext,hastag);
                }
            });
            return convertView;
        }
    }
}
