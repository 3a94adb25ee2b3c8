/*
 * Holds one mixed, position-indexed list for the home screen and tells a single listener about
 * each change. Home-feed pages arrive through CloudManager, and suggested users and suggested
 * content arrive through two Parse cloud functions, each on its own asynchronous callback. Each
 * receiving method sets its own "received" flag and then calls potentiallyInjectSuggestedCards.
 * That method inserts the two user-group cards once the feed and users are in, and inserts the
 * content cards only after all three flags are set, so the three requests may finish in any order.
 * An adapter reads the list back through the position-based getters and getViewTypeForPosition.
 */
package com.quaratec.feed;

import android.util.Log;

import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//Feed used to populate the Home Fragment - which houses the hybrid card feed of all the other feeds.
//Contains ArrayList of a mix of Media class and ForumThread class that are for the Home feed.
public class HomeFeed {
    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = HomeFeed.class.getSimpleName();

    /**
     * Every notification goes through this one listener, and every call site null-checks it first.
     * Positions passed to it are indexes into mFeed as it stands just after the change.
     */
    public interface FeedChangeListener {
        void onFirstItemsLoaded();
        void onOneItemLoaded(int position);             //called to add just a single item
        void onMoreLoaded(int Start, int Count);         //call when adding a number of items as a set to the adapter
        void onItemRemoved(int position);
        void onItemsRemoved();
        void onNoItemsFound();
        void onItemChanged(int position);
        void onMoreLoading();
        void onLoadException();
        void scrollToTop();
    }

    /**
     * Paging cursors: getPrevSet sends the newest creation date and getNextSet sends the oldest.
     * Both are recomputed only when home-feed rows are appended or prepended.
     */
    private Date mNewestDate = null;
    private Date mOldestDate = null;

    /**
     * Holds three kinds of element: ParseObject rows (Media or ForumThread), user-group HashMaps
     * keyed users/media/metadata, and suggested-content HashMaps keyed
     * suggestedContent/suggestedContentMetadata.
     */
    private ArrayList<Object> mFeed = new ArrayList<>(25);

    //here to support suggested content injection
    List<HashMap<String, Object>> suggestedContentAndMetadataList = new ArrayList<>(); //this holds the results we don't send to the feed until all three
    /**
     * Both groups are built by packSuggestedUsersForLoadingToFeed and set back to null once
     * inserted. A null usersGroup1 is what stops the user cards from being inserted twice.
     */
    HashMap<String, Object> usersGroup1;
    HashMap<String, Object> usersGroup2;

    //params for feed requests
    private static final int MIN_SET_SIZE = 12;
    /**
     * Cached element count. getFeedSize and each insertion path refresh it, and the position
     * getters bound-check against it.
     */
    private int mFeedSize = 0;
    /**
     * Advanced by 6 on every getSuggestedUsers call, which matches the limit sent, so each request
     * asks for the next page of six.
     */
    private int suggesteUserParameterSkip = 0;
    /**
     * Gains every suggested-content object ID as it is packed and is never cleared, so each later
     * getSuggestedContent call excludes all content shown so far.
     */
    List<String> listOfIDsOfSuggestedConentAlreadyUsed = new ArrayList<>();

    //position to insert suggested content
    private int positionToAddSuggestedUser = 0;
    /**
     * Next index for a suggested-content card. It starts at 4 and steps by 4, while the user-card
     * index starts at 0 and steps by 12.
     */
    private int positionToAddSuggestedContent = 4;


    private FeedChangeListener mFeedChangeListener = null;
    /**
     * These three flags gate potentiallyInjectSuggestedCards. All three are cleared together after
     * the content cards are inserted.
     */
    private boolean homeFeedHasBeenLoadedToFeed = false;
    private boolean suggestedUsersHaveBeenReceived = false;
    private boolean suggestedContentsHasBeenReceived = false;
    private boolean firstTimeAddingSuggestedUsers = true; //we set to false after adding once
    private boolean firstTimeAddingSuggestedContent = true; //we set to false after adding once

    //Receiving function
    private void addMoreToFeed(Object newContent) {
        //whenever the home feed is triggering a loadMore, change all this stuff.
        if(newContent instanceof List && ((List) newContent).size() > 0 && ((List) newContent).get(0) instanceof ParseObject) {
            // The guard checks only that the first element is a ParseObject. The start position is
            // the old size, so appending 12 rows to a 12-item feed reports onMoreLoaded(12, 12).
            int startPosition = getFeedSize();
            int count = ((List) newContent).size();
            // An empty feed gets a new, right-sized list. Any list reference handed out earlier by
            // getFeed then no longer reflects the feed.
            if(mFeed.size() > 0) {
                mFeed.addAll((List)newContent);
            } else {
                mFeed = new ArrayList<Object>(((List) newContent).size());
                mFeed.addAll((List)newContent);
            }
            mFeedSize = mFeed.size();
            // Both cursors are recomputed from the whole list, skipping HashMap cards, so they
            // reflect only home-feed rows.
            mNewestDate = getNewestDateFromFeed();
            mOldestDate = getOldestDateFromFeed();
            if(mFeedChangeListener != null) {
                mFeedChangeListener.onMoreLoaded(startPosition, count);
            }
        } else if(mFeedChangeListener != null) {
            mFeedChangeListener.onNoItemsFound();
        }
        //here to support suggested content injection
        homeFeedHasBeenLoadedToFeed = true;
        // The loaded flag is set even when nothing was added, so an empty page still lets the
        // suggested cards be inserted.
        potentiallyInjectSuggestedCards();
    }


    /**
     * Takes a map with metadata, users and media entries and splits it into two three-user cards
     * stored in usersGroup1 and usersGroup2.
     */
    private void packSuggestedUsersForLoadingToFeed(Object result){
        // A non-map or empty map builds nothing, leaving the groups as they were (null after a
        // previous insertion), so phase one of the injection is skipped.
        if ( (result instanceof HashMap) && (((HashMap)result).size() > 0) ){
            HashMap<String, String> metadata = (HashMap<String, String>) ((HashMap)result).get("metadata");
            ArrayList<ParseUser> suggestedUsers = (ArrayList<ParseUser>) ((HashMap)result).get("users");
            HashMap<String, ArrayList<Media>> suggestedUsersMedia = (HashMap<String, ArrayList<Media>>) ((HashMap)result).get("media");

            //let's break this 6 user set into two 3 user sets
            usersGroup1 = new HashMap<String, Object>();
            usersGroup2 = new HashMap<String, Object>();

            ArrayList<ParseUser> suggestedUsersGroup1 = new ArrayList<>();
            ArrayList<ParseUser> suggestedUsersGroup2 = new ArrayList<>();

            HashMap<String, ArrayList<Media>> suggestedUsersMediaGroup1 = new HashMap<>();
            HashMap<String, ArrayList<Media>> suggestedUsersMediaGroup2 = new HashMap<>();

            HashMap<String, Object> suggestedUsersMetadataGroup1 = new HashMap<>();
            HashMap<String, Object> suggestedUsersMetadataGroup2 = new HashMap<>();

            //package users into their groups
            for (int k = 0; k < suggestedUsers.size(); k++){
                // Split is by index: indexes 0–2 go to group 1 and every later index to group 2.
                // Six users give 3 and 3, four give 3 and 1, and eight would give 3 and 5.
                if (k < 3){
                    suggestedUsersGroup1.add(suggestedUsers.get(k));
                } else {
                    suggestedUsersGroup2.add(suggestedUsers.get(k));
                }
            }

            //package Media by those users' groups
            boolean isUserInGroup1 = false;
            // Media is keyed by user object ID and matched case-insensitively against group 1. Any
            // key that matches no group-1 user, including keys for users absent from the list,
            // falls into group 2.
            for (Map.Entry<String, ArrayList<Media>> mentry : suggestedUsersMedia.entrySet()) {
                //Media is for user in group 1
                for (ParseUser user: suggestedUsersGroup1) {
                    if(mentry.getKey().equalsIgnoreCase(user.getObjectId())){
                        isUserInGroup1 = true;
                    }
                }
                if (isUserInGroup1) {
                    suggestedUsersMediaGroup1.put(mentry.getKey(), mentry.getValue());
                } else {
                    suggestedUsersMediaGroup2.put(mentry.getKey(), mentry.getValue());
                }
                // Reset per entry; without it, one match would send every later entry to group 1.
                isUserInGroup1 = false;
            }

            //package metadata by those users' groups
            if (metadata != null){
                // Metadata is routed by the same object-ID test as media. A null metadata map
                // leaves both metadata groups empty.
                for (Map.Entry<String, String> mentry : metadata.entrySet()) {
                    //Metadata is for user in group 1
                    for (ParseUser user: suggestedUsersGroup1) {
                        if(mentry.getKey().equalsIgnoreCase(user.getObjectId())){
                            isUserInGroup1 = true;
                        }
                    }
                    if (isUserInGroup1) {
                        suggestedUsersMetadataGroup1.put(mentry.getKey(), mentry.getValue());
                    } else {
                        suggestedUsersMetadataGroup2.put(mentry.getKey(), mentry.getValue());
                    }
                    isUserInGroup1 = false;
                }
            }


            //now let's package the group data back into hashmaps for the adapter
            usersGroup1.put("users", suggestedUsersGroup1);
            usersGroup1.put("media", suggestedUsersMediaGroup1);
            usersGroup1.put("metadata", suggestedUsersMetadataGroup1);

            // These key strings equal the SUGGESTED_USERS_KEY constants, and the "users" key is
            // what getViewTypeForPosition uses to report type 3.
            usersGroup2.put("users", suggestedUsersGroup2);
            usersGroup2.put("media", suggestedUsersMediaGroup2);
            usersGroup2.put("metadata", suggestedUsersMetadataGroup2);
        } else if(mFeedChangeListener != null) {
            mFeedChangeListener.onNoItemsFound();
        }
        // Marked as received even when the result was empty, so content injection is not held up
        // waiting on users.
        suggestedUsersHaveBeenReceived = true;
        potentiallyInjectSuggestedCards();
    }

    //list of all the keys for the packed data instance (self) so we don't have to pass it around
    public static final String SUGGESTED_CONTENT_KEY_FOR_PACKING_RESULTS_FOR_FEED = "suggestedContent";
    /**
     * Keys of each packed content card. getViewTypeForPosition tests the literal
     * "suggestedContent", which must stay equal to the first constant.
     */
    public static final String SUGGESTED_CONTENT_KEY_FOR_PACKING_RESULTS_METADATA_FOR_FEED = "suggestedContentMetadata";
    public static final String SUGGESTED_CONTENT_KEY_FOR_METADATA = "metadata";
    public static final String SUGGESTED_CONTENT_KEY_FOR_RESULTS = "results";

    /**
     * Keys of the user-group maps, which match the literals used when the groups are packed.
     */
    public static final String SUGGESTED_USERS_KEY_FOR_METADATA = "metadata";
    public static final String SUGGESTED_USERS_KEY_FOR_USERS = "users";
    public static final String SUGGESTED_USERS_KEY_FOR_MEDIA = "media";

    //Receiving function
    private void packSuggestedContentForLoadingToFeed(Object result) {
        // Expects a map whose "results" entry holds the ParseObjects and whose "metadata" entry
        // maps each object ID to that item's metadata.
        if ( (result instanceof HashMap) && (((HashMap)result).size() > 0) ){

        //package the direct object because it's one thing and constantly in a specific format
        ArrayList<ParseObject> results = (ArrayList<ParseObject>) ((HashMap)result).get(SUGGESTED_CONTENT_KEY_FOR_RESULTS);
        HashMap<String, String> metadata = (HashMap) ((HashMap)result).get(SUGGESTED_CONTENT_KEY_FOR_METADATA);


            if (results != null) {
                //first let us pack the data for the ease of displaying by adapter

                Log.i("morgan", "object: " + result);
                Log.i("morgan", "results: " + results.size());

                // Each item becomes its own card map and is queued in
                // suggestedContentAndMetadataList. It reaches mFeed only in phase two of
                // potentiallyInjectSuggestedCards.
                for (ParseObject content : results) {
                    Log.i("morgan", "Content about to be packaged: " + content.getObjectId());

                    //add this ID so we don't get this item again from the feed.
                    listOfIDsOfSuggestedConentAlreadyUsed.add(content.getObjectId());

                    //create a new HashMap for each content item so the adapter can digest
                    final HashMap<String, Object> suggestedContentAndMetadata = new HashMap<>();


                    suggestedContentAndMetadata.put(SUGGESTED_CONTENT_KEY_FOR_PACKING_RESULTS_FOR_FEED, content);
                    // Metadata is looked up by the item's object ID, so an ID with no entry stores
                    // a null metadata value on the card.
                    suggestedContentAndMetadata.put(SUGGESTED_CONTENT_KEY_FOR_PACKING_RESULTS_METADATA_FOR_FEED, metadata.get(content.getObjectId()));

                    suggestedContentAndMetadataList.add(suggestedContentAndMetadata);
                }
                Log.i("morgan", " ");
            } else {
                Log.i("morgan", "results is NULL.");
            }
        }
        // Set even when the result was not a usable map, so phase two can still run with an empty
        // queue.
        suggestedContentsHasBeenReceived = true;
        potentiallyInjectSuggestedCards();
    }

    /**
     * Runs in two phases after every receiving callback. Phase one inserts the user cards and
     * phase two inserts the queued content cards, and the later phase counts positions in the list
     * the earlier one left.
     */
    private void potentiallyInjectSuggestedCards() {
        // Phase one needs the feed loaded and the users received, plus a non-null usersGroup1. It
        // can run before the content arrives, and because usersGroup1 is nulled it runs once per
        // users batch.
        if(homeFeedHasBeenLoadedToFeed && suggestedUsersHaveBeenReceived && usersGroup1 != null) {
            // Shallow copies: the inner user lists and media/metadata maps stay shared with the
            // packed groups.
            final HashMap<String, Object> usersGroup1ForAdapter = new HashMap<>();
            final HashMap<String, Object> usersGroup2ForAdapter = new HashMap<>();
            if (usersGroup1 != null) {
                usersGroup1ForAdapter.putAll(usersGroup1);
            }
            if (usersGroup2 != null){
                usersGroup2ForAdapter.putAll(usersGroup2);
            }

            //notify adapter that a new item has been added

            //inject at tactical points
            for (int i = 0; i < 2; i++) {
                // Clamping lets an index past the end append to the tail instead of throwing.
                if (positionToAddSuggestedUser > mFeed.size()) {
                    positionToAddSuggestedUser = mFeed.size();
                }

                //package and put 1 set of users in mFeed
                if (i == 0){
                    // Trace on a 12-row feed: group 1 goes in at 0 (size 13), and since 13 is not
                    // less than 0+12 the index moves to 12. Group 2 goes in at 12 (size 14), and
                    // since 14 < 24 the index becomes 14.
                    mFeed.add(positionToAddSuggestedUser, usersGroup1ForAdapter);
                    usersGroup1 = null; //clear so we don't use again
                } else {
                    mFeed.add(positionToAddSuggestedUser, usersGroup2ForAdapter);
                    usersGroup2 = null; //clear so we don't use again
                }
                mFeedSize = mFeed.size();

                if(mFeedChangeListener != null) {
                    mFeedChangeListener.onOneItemLoaded(positionToAddSuggestedUser);
                }

                //add next position
                if (mFeed.size() < positionToAddSuggestedUser + 12) {
                    positionToAddSuggestedUser = mFeed.size();
                } else {
                    positionToAddSuggestedUser += 12;
                }
            }
            // Only the first insertion over the life of this instance triggers scrollToTop.
            if(firstTimeAddingSuggestedUsers){
                firstTimeAddingSuggestedUsers = false; //no longer first time.
                if ((mFeedChangeListener != null)){
                    mFeedChangeListener.scrollToTop();
                }
            }
        }


        // Phase two waits for all three results and clears all three flags before inserting. The
        // next cycle therefore needs a fresh feed page, users and content again.
        if(homeFeedHasBeenLoadedToFeed && suggestedUsersHaveBeenReceived && suggestedContentsHasBeenReceived) {
            //reset all the loading booleans so that the content is then filled again when the threads have all finished.
            suggestedUsersHaveBeenReceived = false;
            homeFeedHasBeenLoadedToFeed = false;
            suggestedContentsHasBeenReceived = false;

            //notify adapter that a new item has been added

            //inject at tactical points
            if (positionToAddSuggestedContent > mFeed.size()) {
                // Trace with 3 queued cards on a 14-item feed starting at 4: inserts at 4, 8 and
                // 12, giving three existing items between consecutive cards. The index ends at 16.
                positionToAddSuggestedContent = mFeed.size();
            }

            //package and put each suggested content item into mFeed
            for (HashMap<String, Object> contentToAdd : suggestedContentAndMetadataList) {
                mFeed.add(positionToAddSuggestedContent, contentToAdd);
                mFeedSize = mFeed.size();

                if(mFeedChangeListener != null) {
                    mFeedChangeListener.onOneItemLoaded(positionToAddSuggestedContent);
                }

                //add next position
                if (mFeed.size() < positionToAddSuggestedContent + 4) {
                    positionToAddSuggestedContent = mFeed.size();
                } else {
                    positionToAddSuggestedContent += 4;
                }
            }
            // Like the user cards, the content cards trigger scrollToTop only on their first
            // insertion.
            if (firstTimeAddingSuggestedContent){
                firstTimeAddingSuggestedContent = false; //no longer first time.
                if ((mFeedChangeListener != null)){
                    mFeedChangeListener.scrollToTop();
                }
            }

            //clear data now that it's been added.
            suggestedContentAndMetadataList.clear();
        }
    }

    /**
     * Prepends newer rows and reports them as onMoreLoaded(0, count). Unlike addMoreToFeed, it
     * leaves the injection flags untouched, so a refresh alone triggers no suggested cards.
     */
    private void addToStartOfFeed(Object newContent) {
        if(newContent instanceof List && ((List) newContent).size() > 0 && ((List) newContent).get(0) instanceof ParseObject) {
            int startPosition = 0;
            int count = ((List) newContent).size();
            if(mFeed.size() > 0) {
                mFeed.addAll(0, (List)newContent);
            } else {
                mFeed = new ArrayList<Object>(((List) newContent).size());
                mFeed.addAll((List)newContent);
            }
            mFeedSize = mFeed.size();
            mNewestDate = getNewestDateFromFeed();
            mOldestDate = getOldestDateFromFeed();
            if(mFeedChangeListener != null) {
                mFeedChangeListener.onMoreLoaded(startPosition, count);
            }
        } else if(mFeedChangeListener != null) {
            mFeedChangeListener.onNoItemsFound();
        }
    }

    /**
     * Requests rows older than mOldestDate. A null cursor on an empty feed sends no bound.
     */
    public void getNextSet(){

        if (mFeedChangeListener != null){
            mFeedChangeListener.onMoreLoading();
        }

        CloudManager.getHomeFeed(mOldestDate, null, MIN_SET_SIZE, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e)
            {
                // A null result is reported as an error only while the feed is empty; otherwise it
                // is ignored.
                if(e == null) {
                    if (result != null) {
                        addMoreToFeed(result);
                    } else if (mFeedSize < 1 && mFeedChangeListener != null) {
                        mFeedChangeListener.onLoadException();
                    }
                } else {
                    if(mFeedChangeListener != null) {
                        mFeedChangeListener.onLoadException();
                    }
                }
            }
        });
    }

    /**
     * Requests rows newer than mNewestDate and prepends them.
     */
    public void getPrevSet(){
        if (mFeedChangeListener != null){
            mFeedChangeListener.onMoreLoading();
        }

        CloudManager.getHomeFeed(null, mNewestDate, MIN_SET_SIZE, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e)
            {
                if(e == null) {
                    if (result != null) {
                        addToStartOfFeed(result);
                    } else if(mFeedChangeListener != null) {
                        // A null result counts as an error on an empty feed and as "nothing new"
                        // on a non-empty one.
                        if(mFeedSize < 1) {
                            mFeedChangeListener.onLoadException();
                        } else {
                            mFeedChangeListener.onNoItemsFound();
                        }
                    }
                } else {
                    if(mFeedChangeListener != null) {
                        mFeedChangeListener.onLoadException();
                    }
                }
            }
        });
    }

    /**
     * Sends no date bounds and uses the CloudManager overload that also carries
     * forceShowSuggestedUsers.
     */
    public void getFirstSet(boolean forceShowSuggestedUsers){
        if (mFeedChangeListener != null){
            mFeedChangeListener.onMoreLoading();
        }

        CloudManager.getHomeFeed(null, null, forceShowSuggestedUsers, MIN_SET_SIZE, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e)
            {
                if(e == null) {
                    if (result != null) {
                        // Appends rather than replacing, so onFirstItemsLoaded arrives after
                        // addMoreToFeed has already reported onMoreLoaded.
                        addMoreToFeed(result);

                        if(mFeedChangeListener != null) {
                            mFeedChangeListener.onFirstItemsLoaded();
                        }
                    } else if(mFeedChangeListener != null) {
                        mFeedChangeListener.onLoadException();
                    }
                } else {
                    if(mFeedChangeListener != null) {
                        mFeedChangeListener.onLoadException();
                    }
                }
            }
        });
    }

    public void getSuggestedUsers(){
        if (mFeedChangeListener != null){
            mFeedChangeListener.onMoreLoading();
        }

        HashMap<String, Object> parameters = new HashMap<>();
        // The skip value is read here and advanced right after dispatch, not in the callback, so a
        // failed call still moves the page forward.
        parameters.put("skip", suggesteUserParameterSkip);
        int limitForSuggestedUsers = 6;
        parameters.put("limit", limitForSuggestedUsers);


        ParseCloud.callFunctionInBackground("exploreUsers", parameters, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {
                if(e == null) {
                    if (result != null) {
                        packSuggestedUsersForLoadingToFeed(result);
                    } else if(mFeedChangeListener != null) {
                        mFeedChangeListener.onLoadException();
                    }
                } else {
                    if(mFeedChangeListener != null) {
                        mFeedChangeListener.onLoadException();
                    }
                }
            }
        });
        suggesteUserParameterSkip = suggesteUserParameterSkip + 6; //re-up how far forward we want to skip next time
    }

    public void getSuggestedContent(){
        if (mFeedChangeListener != null){
            mFeedChangeListener.onMoreLoading();
        }

        //prepare parameters to make the call.
        HashMap<String, Object> params = new HashMap<String, Object>();
        int postsLimit = 6;
        params.put("postLimit", postsLimit);//FEEDPOST LIMIT
        int threadsLimit = 6;
        params.put("threadLimit", threadsLimit); //THREAD LIMIT

        // The exclusion list is sent only when it is non-empty and holds every ID packed so far.
        if ( (listOfIDsOfSuggestedConentAlreadyUsed != null) && (!listOfIDsOfSuggestedConentAlreadyUsed.isEmpty()) ) {
            for(String id : listOfIDsOfSuggestedConentAlreadyUsed){
                Log.i("morgan", "id to exclude: " + id);
            }

            //set the local variable which holds the IDs that we need this call to exclude from retun results.
            params.put("exclude", listOfIDsOfSuggestedConentAlreadyUsed);
        }

        //call the function with the params
        ParseCloud.callFunctionInBackground("homeFeedInjections", params, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {
                if(e == null) {
                    if (result != null) {
                        Log.i("morgan", "object != null");
                        packSuggestedContentForLoadingToFeed(result);
                    } else {
                        Log.i("morgan", "object == null");
                        if(mFeedChangeListener != null) {
                            mFeedChangeListener.onLoadException();
                        }
                        // On a null result or an error, content is still marked received, so the
                        // user cards and the feed are not blocked waiting for it.
                        suggestedContentsHasBeenReceived = true;
                        potentiallyInjectSuggestedCards();
                    }
                } else {
                    e.printStackTrace();
                    Log.e("morgan", "exception: " + e);
                    if (mFeedChangeListener != null) {
                        mFeedChangeListener.onLoadException();
                    }
                    suggestedContentsHasBeenReceived = true; //go ahead and say it's been done so we show the other card views.
                    potentiallyInjectSuggestedCards();
                }
            }
        });
    }

    /**
     * Walks backward from the end and stops at the first ParseObject, skipping trailing HashMap
     * cards. It bounds the walk with the cached mFeedSize.
     */
    private Date getOldestDateFromFeed() {
        Date date = null;
        if(mFeedSize > 0) {
            // The last ParseObject row is taken as the oldest. Other rows are skipped.
            for (int i = mFeedSize - 1; i >= 0 && date == null; i--) {
                Object oldest = mFeed.get(i);
                if(oldest != null && oldest instanceof ParseObject) {
                    date = ((ParseObject)oldest).getCreatedAt();
                }
            }
        }
        return date;
    }

    private Date getNewestDateFromFeed() {
        Date date = null;
        if(mFeedSize > 0) {
            // Checks only index 0, then index 1. If a card sits at 0 the date comes from row 1; a
            // null at 0, or cards at both 0 and 1, gives null.
            Object newest = mFeed.get(0);
            if(newest != null && newest instanceof ParseObject) {
                date = ((ParseObject)newest).getCreatedAt();
            } else {
                if(newest != null) {
                    newest = mFeed.get(1);
                    if(newest != null && newest instanceof  ParseObject) {
                        date = ((ParseObject) newest).getCreatedAt();
                    }
                }
            }
        }
        return date;
    }

    public Date getMostRecentDate() {
        return mNewestDate;
    }

    public Date getOldestDate() {
        return mOldestDate;
    }

    /**
     * Returns the live list, not a copy, so a caller's edits change the feed directly.
     */
    public ArrayList<Object> getFeed() { return mFeed; }

    /**
     * Recounts mFeed so that later getters bound-check against the current size.
     */
    public int getFeedSize() {
        mFeedSize = mFeed.size();
        return mFeedSize;
    }

    /**
     * Returns null for an index at or past the cached size, or when the item is not a Media.
     */
    public Media getMedia(int itemToRetrieve) {
        Media data = null;

        if(itemToRetrieve >= mFeedSize) {
            data = null;
        } else {
            Object item = mFeed.get(itemToRetrieve);
            if(item != null) {
                if (item instanceof Media) {
                    data = (Media) item;
                }
            }
        }
        return data;
    }

    /**
     * The item at this index must be a HashMap (view type 5 or 7), or the cast fails. Returns null
     * when the card holds something other than Media.
     */
    public Media getSuggestedMedia(int itemToRetrieve) {
        Media media = null;

        if(itemToRetrieve >= mFeedSize) {
            media = null;
        } else {
            Object item = mFeed.get(itemToRetrieve);
            Object mediaObj = ((HashMap) item).get(SUGGESTED_CONTENT_KEY_FOR_PACKING_RESULTS_FOR_FEED);
            if(mediaObj != null && mediaObj instanceof Media) {
                media = (Media)mediaObj;
            }
        }
        return media;
    }

    /**
     * Same precondition as getSuggestedMedia; returns the card's metadata map, or null if that
     * value is missing or not a map.
     */
    public HashMap getSuggestedMediaMetadata(int itemToRetrieve) {
        HashMap<String, String> metadata = null;

        if(itemToRetrieve >= mFeedSize) {
            metadata = null;
        } else {
            Object item = mFeed.get(itemToRetrieve);
            Object metadataObj = ((HashMap) item).get(SUGGESTED_CONTENT_KEY_FOR_PACKING_RESULTS_METADATA_FOR_FEED);
            if(metadataObj != null && metadataObj instanceof HashMap) {
                metadata = (HashMap<String, String>)metadataObj;
            }
        }
        return metadata;
    }

    /**
     * Returns null out of range or when the item is not a ForumThread.
     */
    public ForumThread getForumThread(int itemToRetrieve) {
        ForumThread data = null;
        if(itemToRetrieve >= mFeedSize) {
            data = null;
        } else {
            Object item = mFeed.get(itemToRetrieve);
            if(item != null) {
                if (item instanceof ForumThread) {
                    data = (ForumThread) item;
                }
            }
        }
        return data;
    }

    /**
     * The item at this index must be a HashMap card; returns null unless the card holds a
     * ForumThread.
     */
    public ForumThread getSuggestedForumThread(int itemToRetrieve) {
        ForumThread forumThread = null;

        if(itemToRetrieve >= mFeedSize) {
            forumThread = null;
        } else {
            Object item = mFeed.get(itemToRetrieve);
            Object forumThreadObj = ((HashMap) item).get(SUGGESTED_CONTENT_KEY_FOR_PACKING_RESULTS_FOR_FEED);
            if(forumThreadObj != null && forumThreadObj instanceof ForumThread) {
                forumThread = (ForumThread)forumThreadObj;
            }
        }
        return forumThread;
    }

    /**
     * Reads the metadata value from a content card at this index; the item must be a HashMap.
     */
    public HashMap getSuggestedForumThreadMetaData(int itemToRetrieve) {
        HashMap<String, String> metadata = null;
        if(itemToRetrieve >= mFeedSize) {
            metadata = null;
        } else {
            Object item = mFeed.get(itemToRetrieve);
            Object metadataObj = ((HashMap) item).get(SUGGESTED_CONTENT_KEY_FOR_PACKING_RESULTS_METADATA_FOR_FEED);
            if(metadataObj != null && metadataObj instanceof HashMap) {
                metadata = (HashMap<String, String>)metadataObj;
            }
        }
        return metadata;
    }

    /**
     * Returns any HashMap item, so a content card is returned here too, not only a user group.
     */
    public HashMap getHashMapOfSuggestedUsers(int itemToRetrieve) {
        HashMap<String, Object> hashMapOfUsers = null;
        if(itemToRetrieve >= mFeedSize) {
            hashMapOfUsers = null;
        } else {
            Object item = mFeed.get(itemToRetrieve);
            if(item != null) {
                if (item instanceof HashMap) {
                    hashMapOfUsers = (HashMap<String, Object>) item;
                }
            }
        }
        return hashMapOfUsers;
    }

    public void removeItem(int positionOfMedia) {
        // getFeedSize refreshes the cached count before the check. The count is not refreshed
        // after the removal, and the date cursors are not recomputed.
        if(mFeed != null &&  getFeedSize() > positionOfMedia) {
            mFeed.remove(positionOfMedia);
            if(mFeedChangeListener != null) {
                mFeedChangeListener.onItemRemoved(positionOfMedia);
            }
        }
    }

    public void removeItem(ParseObject parseObject) {
        if(mFeed != null && parseObject != null) {
            // indexOf matches by equals and removes only the first occurrence.
            int found = mFeed.indexOf(parseObject);
            if(found != -1) {
                mFeed.remove(found);
                if(mFeedChangeListener != null) {
                    mFeedChangeListener.onItemRemoved(found);
                }
            }
        }
    }

    public void itemChanged(ParseObject parseObject) {
        if(mFeed != null && parseObject != null) {
            int found = mFeed.indexOf(parseObject);
            if(found != -1) {
                // Stores the given object in the matched slot, then notifies that position.
                mFeed.set(found, parseObject);
                if(mFeedChangeListener != null) {
                    mFeedChangeListener.onItemChanged(found);
                }
            }
        }
    }

    public int getViewTypeForPosition(int position) {
        // Mapping: 0 for Media, 1 for ForumThread, 3 for a user group, 5 for a content card
        // holding a ForumThread, 7 for one holding Media, and -1 otherwise. The "users" key is
        // checked first.
        int viewType = -1;  //default value

        if( (mFeed != null) && (mFeed.size() > position) ) {

            Object item = mFeed.get(position);
            if(item instanceof Media) {
                viewType = 0;
            } else if(item instanceof ForumThread) {
                viewType = 1;
            } else if (item instanceof HashMap){
                if (((HashMap)item).containsKey("users")){
                    viewType = 3;
                }
                else if ( (((HashMap) item).containsKey("suggestedContent"))
                        && (((HashMap) item).get("suggestedContent") instanceof ForumThread) ){
                    viewType = 5;
                }
                else if ( (((HashMap) item).containsKey("suggestedContent"))
                        && (((HashMap) item).get("suggestedContent") instanceof Media) ){
                    viewType = 7;
                }
            }
        }
        return viewType;
    }

    public void removeAll() {
        if(mFeed != null) {
            // Only the list is cleared; the date cursors, cached size, insertion indexes, flags
            // and exclusion IDs keep their values.
            mFeed.clear();
            if(mFeedChangeListener != null) {
                mFeedChangeListener.onItemsRemoved();
            }
        }
    }

    public FeedChangeListener getFeedChangeListener() {
        return mFeedChangeListener;
    }

    //Sending function
    public void setFeedChangeListener(FeedChangeListener feedChangeListener) {
        // Replaces any earlier listener. Passing null turns off notifications, since every call
        // site null-checks.
        this.mFeedChangeListener = feedChangeListener;
        return;
    }

} //end of HomeFeed class
