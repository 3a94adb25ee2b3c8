/*
 * Fetches explore data (trending media, hashtags, media per hashtag and latest media) from cloud
 * functions through CloudManager. The results are cached in static fields that every instance
 * shares. sync() replays the cache to the listener, or, when the cache is empty or a refresh is
 * forced, clears it and calls the scout function. Its callback fills the trending and hashtag
 * lists through update(), then starts a chain of hashtag requests that runs one at a time, and
 * also requests latest media. The two chains run side by side, and each calls onCompleted when it
 * ends.
 */
package com.quaratec.cloud;

import com.quaratec.utility.Dlog;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//*****************************************************************************
public class MediaTrendProvider
{
	public interface Listener
	{
		void onTrend(List<Media> trendingList, List<String> hashtagList);
		void onHashtag(String hashtag, List<Media> mediaList);
		void onLatest(List<Media> latestList);
		void onCompleted(Exception e);
	}

	/**
	 * Passed as the item limit of every hashtag request.
	 */
	private static final int MAX_HASHTAG_MEDIA_ITEMS = 15;
	public static final String CLASS_NAME = MediaTrendProvider.class.getSimpleName();
	public static final boolean DEBUG_METHOD_CALLS = false;
	public static final boolean DEBUG_THIS = false;

	/**
	 * Static, so one instance's fetch is seen by every other instance and outlives it. An
	 * instance's getTrending() may return data that a different instance loaded.
	 */
	private static List<Media> mTrendingList = null;
	private static List<Media> mLatestList = null;
	private static List<String> mHashtagList = null;
	private static HashMap<String, List<Media>> mHashtagMediaMap = null;

	private Listener mListener = null;
	/**
	 * Per instance, unlike the cache. While it is set, another sync() on the same instance does
	 * nothing and gets no callback.
	 */
	private boolean mIsBusy = false;


	//=========================================================================
	public MediaTrendProvider()
	{

	}

	//=========================================================================
	public List<Media> getTrending()
	{
		// Null before the first successful scout call and while a refresh is in flight.
		return mTrendingList;
	}

	//=========================================================================
	public void sync(final boolean forceRefresh)
	{
		Dlog.v(CLASS_NAME + ".syns()", "sync: forceRefresh = " + forceRefresh + ", isBusy = " + mIsBusy, DEBUG_THIS);

		// The cache counts as empty only when all three lists are null, so a fetch that filled
		// just one of them is replayed rather than fetched again.
		if ((mTrendingList == null && mLatestList == null && mHashtagList == null) || forceRefresh)
		{
			if (!mIsBusy)
			{
				mIsBusy = true;

				// Cleared before the request goes out, so a replay during a refresh hands out
				// nulls.
				mTrendingList = null;
				mLatestList = null;
				mHashtagList = null;
				mHashtagMediaMap = null;

				CloudManager.invokeScout(new FunctionCallback<Object>()
				{
					@Override
					public void done(Object exploreResult, ParseException e)
					{
						// A non-map result with no exception reaches the else branch and reports
						// onCompleted(null), the same as success.
						if (e == null && exploreResult != null && exploreResult instanceof Map)
						{
							// Accepted if either a media list or a hashtags list is present.
							// update() fills only the ones that exist.
							if ((((Map<String, Object>)exploreResult).containsKey("media") && (((Map<String,Object>)exploreResult).get("media") instanceof List)) ||
								(((Map<String, Object>)exploreResult).get("hashtags") instanceof List))
							{
								Dlog.v(CLASS_NAME + ".done()", "sync: OK", DEBUG_THIS);

								update(exploreResult);

								if (mListener != null)
									mListener.onTrend(mTrendingList, mHashtagList);

								// The map is recreated right before the chain starts at index 0.
								// Any result that arrives from an older chain sees the new map.
								if (mHashtagList != null && mHashtagList.size() > 0)
								{
									mHashtagMediaMap = new HashMap<String, List<Media>>();
									sync(0, mHashtagList);
								}

								// mLatestList was cleared above and update() does not set it, so
								// this normally requests latest media on every fetch, in parallel
								// with the hashtag chain.
								if (mLatestList == null || mLatestList.size() == 0)
								{
									syncLatest();
								}
							}
							else
							{
								mIsBusy = false;
								if (mListener != null)
									mListener.onCompleted(new Exception("Something went wrong."));
							}
						}
						else
						{
							mIsBusy = false;
							Dlog.e(CLASS_NAME + ".sync()", "sync: " + (e != null ? e.getMessage() : "null"), DEBUG_THIS);

							if (mListener != null)
								mListener.onCompleted(e);
						}
					}
				});
			}
		}
		else
		{
			// Replays the cache. onCompleted is sent only when the hashtag map exists, so a cache
			// with no hashtags never reports completion here.
			if (mListener != null)
			{
				mListener.onTrend(mTrendingList, mHashtagList);
				mListener.onLatest(mLatestList);
				if (mHashtagMediaMap != null)
				{
					Iterator<Map.Entry<String, List<Media>>> iterator = mHashtagMediaMap.entrySet().iterator();
					while (iterator.hasNext())
					{
						Map.Entry<String, List<Media>> entry = iterator.next();
						mListener.onHashtag(entry.getKey(), entry.getValue());
					}
					mListener.onCompleted(null);
				}
			}
		}
	}

	//=========================================================================
	private void syncLatest()
	{
		Dlog.d(CLASS_NAME + " .syncLatest()", "syncLatest", DEBUG_THIS);

		CloudManager.invokeLatest(new FunctionCallback<Object>()
		{
			@Override
			public void done(Object latestResult, ParseException e)
			{
				if (e == null && latestResult != null && latestResult instanceof List)
				{
					// Each element is cast to Media. Any other element type throws
					// ClassCastException inside the callback.
					List<Object> list = (List<Object>)latestResult;
					List<Media> latestItems = new ArrayList<Media>();

					Dlog.d(CLASS_NAME + " .syncLatest()", "syncLatest items = " + list.size(), DEBUG_THIS);

					for (int i = 0; i < list.size(); i++)
					{
						latestItems.add((Media)list.get(i));
					}

					mLatestList = latestItems;

					if (mListener != null)
						mListener.onLatest(mLatestList);

					// Cleared after onLatest, so a listener that calls sync() from onLatest is
					// still blocked.
					mIsBusy = false;

					if (mListener != null)
						mListener.onCompleted(null);
				}
				else
				{
					mIsBusy = false;
					Dlog.e(CLASS_NAME + ".syncLatest()", "syncLatest: " + (e != null ? e.getMessage() : "null"), DEBUG_THIS);

					if (mListener != null)
						mListener.onCompleted(e);
				}
			}
		});
	}

	//=========================================================================
	private void sync(final int index, final List<String> hashtagList)
	{
		final String hashtag;

		// index must be within hashtagList. The caller starts at 0 only when the list is
		// non-empty.
		hashtag = hashtagList.get(index);

		Dlog.d(CLASS_NAME + " .sync()", "sync: " + hashtag, DEBUG_THIS);

		CloudManager.invokeHashtags(hashtag, MAX_HASHTAG_MEDIA_ITEMS, new FunctionCallback<Object>()
		{
			@Override
			public void done(Object hashtagResult, ParseException e)
			{
				if (e == null && hashtagResult != null && hashtagResult instanceof List)
				{
					// If the map has been cleared by a newer sync, this result is dropped and the
					// chain stops without setting mIsBusy or calling onCompleted.
					if (mHashtagMediaMap != null)
					{
						List<Object> list = (List<Object>)hashtagResult;
						List<Media> hashtagItems = new ArrayList<Media>();

						Dlog.d(CLASS_NAME + " .sync()", "sync: " + hashtag + ", items = " + list.size(), DEBUG_THIS);

						for (int i = 0; i < list.size(); i++)
						{
							hashtagItems.add((Media)list.get(i));
						}

						mHashtagMediaMap.put(hashtag, hashtagItems);

						if (mListener != null)
							mListener.onHashtag(hashtag, hashtagItems);

						// With three hashtags the chain runs 0, 1, 2. After index 2, nextIndex is
						// 3, which equals size, so the chain finishes.
						int nextIndex = index + 1;
						if ( nextIndex < hashtagList.size())
						{
							sync(nextIndex, hashtagList);
						}
						else
						{
							mIsBusy = false;
							if (mListener != null)
								mListener.onCompleted(null);
						}
					}
				}
				else
				{
					// One failed hashtag ends the chain, and the hashtags after it are never
					// fetched.
					mIsBusy = false;
					Dlog.e(CLASS_NAME + ".syns()", "sync: " + (e != null ? e.getMessage() : "null"), DEBUG_THIS);

					if (mListener != null)
						mListener.onCompleted(e);
				}
			}
		});
	}

	//=========================================================================
	@SuppressWarnings("unchecked")
	private void update(Object exploreResult)
	{
		// Only keys present in the result are assigned. The others keep the null set by sync().
		if (exploreResult instanceof Map)
		{
			Map<String, Object> map = (Map<String, Object>)exploreResult;

			if (map.containsKey("media") && map.get("media") instanceof List)
			{
				List<Object> list = (List<Object>)map.get("media");
				mTrendingList = new ArrayList<Media>();

				for (int i = 0, size = list.size(); i < size; i++)
				{
					mTrendingList.add((Media)list.get(i));
				}
			}


			if (map.containsKey("hashtags") && map.get("hashtags") instanceof List)
			{
				List<Object> list = (List<Object>)map.get("hashtags");
				mHashtagList = new ArrayList<String>();

				for (int i = 0, size = list.size(); i < size; i++)
				{
					// Each hashtags entry must be a map whose "hashtag" value is a String,
					// otherwise the cast throws.
					Map<String,Object> hashtagMap = (Map<String,Object>)list.get(i);
					mHashtagList.add((String)hashtagMap.get("hashtag"));
				}
			}

			if (mTrendingList != null && mHashtagList != null)
				Dlog.d(CLASS_NAME + " .update()", "update: trending = " + mTrendingList.size() + ", hashtags = " + mHashtagList.size(), DEBUG_THIS);

		}
	}

	//=========================================================================
	public void setListener(Listener listener)
	{
		// Replaces any earlier listener. Callbacks already in flight report to whichever listener
		// is set when they finish.
		mListener = listener;
	}

}
