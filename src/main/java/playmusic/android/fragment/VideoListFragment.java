/*
 * Base for screens that show a paged, pull-to-refresh list of videos fetched with Volley. A
 * subclass builds the request for a 1-based start index in createRequest. The response lands in
 * responseListener, which fills the adapter, shows or hides the loading footer, records
 * totalResults and advances nextIndex; errorListener restores the screen and shows a toast. The
 * loading flag is shared by all of these and lets only one page request run at a time. After each
 * page a CursorLoader reads the video cache provider for the listed IDs and copies a mapped status
 * onto each item.
 */
package playmusic.android.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import common.image.BitmapLruCache;
import common.image.RequestQueues;

import info.fountainpig.stplay.mv.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import playmusic.android.AppConstants;
import playmusic.android.activity.VideoPlayActivity;
import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.fragment.dialog.VideoPlayDialog;
import playmusic.android.model.SearchResult;
import playmusic.android.model.VideoInfo;
import playmusic.android.provider.VideoCacheContentProvider;
import playmusic.android.widget.VideoListAdapter;

public abstract class VideoListFragment extends TrackedFragment {

    public static final String DURATION_SHORT = "short";
    public static final String DURATION_MEDIUM = "medium";
    public static final String DURATION_LONG = "long";
    public static final String DURATION_ANY = "any";

    /**
     * Page sizes that advance nextIndex when a response does not report how many results it holds
     * per page.
     */
    protected static final int PAGE_SIZE = 25;
    protected static final int PAGE_SIZE_SMALL = 10;

    /**
     * Every request carries this tag, so onDestroy can cancel all of them in one call.
     */
    private static final String REQUEST_TAG = "YouTubeFeedRequest";

    private static final String TAG = VideoListFragment.class.getSimpleName();
    public static final String ARG_TYPE = "type";
    public static final String ARG_QUERY = "query";
    public static final String ARG_COUNTRY_CODE = "countryCode";
    public static final String ARG_ORDER_BY = "orderBy";
    public static final String ARG_DURATION = "duration";
    public static final String ARG_TIME = "time";
    public static final String ARG_CHANNEL_ID = "channelId";
    public static final String ARG_FEED_LINK_URL = "feedLinkUrl";
    public static final String ARG_SITE = "site";
    public static final String ARG_MINI_LAYOUT = "miniLayout";
    public static final String ARG_TITLE = "title";

    public static final int LOADER_VIDEO_STATUS = 1;
    public static final int FEED_TYPE_RANKING = 2;
    public static final int FEED_TYPE_SEARCH = 3;
    public static final int FEED_TYPE_URL = 4;
    public static final int FEED_TYPE_5 = 5;
    public static final int FEED_TYPE_6 = 6;
    public static final int FEED_TYPE_SITE_SEARCH = 7;

    public static final String ORDER_RELEVANCE = "relevance";
    public static final String ORDER_DATE = "date";
    public static final String ORDER_VIEW_COUNT = "viewCount";
    public static final String ORDER_RATING = "rating";

    public static final String PERIOD_TODAY = "today";
    public static final String PERIOD_THIS_WEEK = "this_week";
    public static final String PERIOD_THIS_MONTH = "this_month";
    public static final String PERIOD_ALL_TIME = "all_time";

    /**
     * The start of a period (today, this week, this month); null for all time.
     */
    static Date startOf(String period) {
        // The period sets how many whole days to step back from the current time.
        int days;
        if (PERIOD_TODAY.equals(period)) {
            days = 1;
        } else if (PERIOD_THIS_WEEK.equals(period)) {
            days = 7;
        } else if (PERIOD_THIS_MONTH.equals(period)) {
            days = 30;
        } else {
            // Null, PERIOD_ALL_TIME or any unknown string gives no start date.
            return null;
        }
        // 24L makes the product a long. For this_week it is 7 × 86,400,000 = 604,800,000 ms. For
        // this_month it is 2,592,000,000 ms, which would overflow an int. A month is a flat 30
        // days, not a calendar month.
        return new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000);
    }

    protected LinearLayout searchResultLayout;
    protected FrameLayout progressLayout;
    protected ListView listView;
    protected VideoListAdapter adapter;
    protected RequestQueue requestQueue;
    protected ImageLoader imageLoader;
    protected SwipeRefreshLayout refreshLayout;
    protected View footerView;
    /**
     * 1-based start index of the next page to request. loadFirstPage resets it to 1, and
     * responseListener clears the adapter when it is still 1.
     */
    protected int nextIndex = 1;
    /**
     * Total reported by the latest response. Scrolling stops loading more pages once the adapter
     * holds this many items.
     */
    protected int totalResults = 0;
    /**
     * True from loadPage until responseListener or errorListener runs. onCreateView also reads it
     * to choose between the progress view and the result view.
     */
    protected boolean loading;
    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The queue is created per fragment, and onDestroy cancels its tagged requests and stops it.
        requestQueue = RequestQueues.newQueue(getActivity(), AppConstants.CACHE_SIZE);
        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
        // Arguments are required here: getArguments() is dereferenced without a null check, as it
        // is in onCreateView and responseListener.
        int layoutId = getArguments().getBoolean(ARG_MINI_LAYOUT)
                ? R.layout.element_video_item_mini : R.layout.element_video_item;
        adapter = new VideoListAdapter(getActivity(), imageLoader, layoutId);
        // Loading starts in onCreate, before any views exist. The listeners touch the views only
        // while the fragment has its view, and onCreateView shows a page that has already arrived.
        loadFirstPage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        SherlockFragmentActivity ctx = getSherlockActivity();
        // Fails fast when either the plain or the Sherlock activity reference is null, since the
        // views and listeners below need it.
        if (activity == null || ctx == null) {
            throw new IllegalStateException(
                    "activity is null. activity=" + activity + "sherlockActivity=" + ctx);
        }
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        searchResultLayout = (LinearLayout) view.findViewById(R.id.layout_search_result);
        searchResultLayout.setVisibility(loading ? View.GONE : View.VISIBLE); // Hide on Loading.
        progressLayout = (FrameLayout) view.findViewById(R.id.layout_progress);
        progressLayout.setVisibility(loading ? View.VISIBLE : View.GONE); // Display on Loading.
        listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage();
            }
        });
        // Inflated with no parent. responseListener adds the footer to the list after a non-empty
        // page, and an empty page or an error removes it.
        footerView = inflater.inflate(R.layout.footer_loading, null);
        titleView = (TextView) view.findViewById(R.id.text_title);
        // Layouts without text_title skip the title. An empty or missing ARG_TITLE hides it.
        if (titleView != null) {
            String title = getArguments().getString(ARG_TITLE);
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelling the tagged requests first means their listeners are not called after this
        // fragment is destroyed.
        requestQueue.cancelAll(REQUEST_TAG);
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * When a request is already running, nothing changes: nextIndex keeps its value and loadPage
     * returns at once, so the running request's response is what ends the refresh spinner.
     */
    private void loadFirstPage() {
        if (!loading) {
            nextIndex = 1;
        }
        loadPage(1);
    }

    private void loadNextPage() {
        loadPage(nextIndex);
    }

    private void loadPage(int index) {
        // The single guard against overlapping requests. loading is cleared only in
        // responseListener and errorListener.
        if (loading) {
            return;
        }
        loading = true;
        // For example, the first page asks for index 1, and after a 25-item page the next call
        // asks for 26.
        Request<?> request = createRequest(index);
        if (request != null) {
            request.setTag(REQUEST_TAG); // Request Tag
            requestQueue.add(request);
        }
    }

    protected abstract Request<?> createRequest(int index);

    protected void loadVideoStatuses() {
        int count = adapter.getCount();
        // An empty adapter skips the cache lookup entirely.
        if (count == 0) {
            return;
        }
        ArrayList<String> videoIds = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            VideoInfo item = adapter.getItem(i);
            if (item != null && item.videoId != null) {
                videoIds.add(item.videoId);
            }
        }
        Bundle args = new Bundle();
        args.putStringArray("videoIds", videoIds.toArray(new String[videoIds.size()]));
        LoaderManager manager = getLoaderManager();
        // restartLoader rebuilds the query, so the videos of each new page are looked up too.
        manager.restartLoader(LOADER_VIDEO_STATUS, args, loaderCallbacks);
    }

    @SuppressWarnings("unchecked")
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks
            = new LoaderManager.LoaderCallbacks()
    {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Loader<Cursor> loader = null;
            if (id == VideoListFragment.LOADER_VIDEO_STATUS) {
                // One "?" placeholder is bound per adapter row. With three videos, for example,
                // the selection is "video_id IN (?,?,?)" and the three IDs are passed as arguments
                // rather than joined into the SQL.
                int count = adapter.getCount();
                String[] videoIds = new String[count];
                for (int i = 0; i < count; i++) {
                    VideoInfo item = adapter.getItem(i);
                    if (item != null && item.videoId != null) {
                        videoIds[i] = item.videoId;
                    }
                }
                Uri uri = VideoCacheContentProvider.buildAuthorityUri(
                        getActivity(),
                        VideoCacheContentProvider.VideoCacheUris.VideoCacheTable.contentUri
                );
                String[] placeholders = new String[videoIds.length];
                for (int i = 0; i < placeholders.length; i++) {
                    placeholders[i] = "?";
                }
                String selection = "video_id IN (" + TextUtils.join(",", placeholders) + ")";
                String[] selectionArgs = videoIds;
                String sortOrder = null;
                loader = new CursorLoader(
                        getActivity(), uri, null, selection, selectionArgs, sortOrder);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            updateStatuses((Loader<Cursor>) loader, (Cursor) data);
        }

        public void updateStatuses(Loader<Cursor> loader, Cursor data) {
            Map<String, Integer> map = new HashMap<String, Integer>();
            // Rewinds before reading, since onLoadFinished can hand over a cursor whose position
            // has already moved.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                String videoId = data.getString(data.getColumnIndex("video_id"));
                int newStatus;
                // Map the cached download status to the item's status.
                switch (data.getInt(data.getColumnIndex("status"))) {
                    // Several cache values collapse into one item status. For example, 0 gives 0,
                    // 1, 2 or 3 give 1, 4 gives 2, and anything else gives 3.
                    case 0:
                        newStatus = 0;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        newStatus = 1;
                        break;
                    case 4:
                        newStatus = 2;
                        break;
                    default:
                        newStatus = 3;
                }
                map.put(videoId, newStatus);
            }
            int count = adapter.getCount();
            boolean updated = false;
            for (int i = 0; i < count; i++) {
                VideoInfo item = adapter.getItem(i);
                if (item != null && item.videoId != null) {
                    int oldStatus = item.status;
                    // A video with no cache row gets status 0.
                    int newStatus = map.containsKey(item.videoId)
                            ? map.get(item.videoId) : 0;
                    if (oldStatus != newStatus) {
                        item.status = newStatus;
                        updated = true;
                    }
                }
            }
            // The list is redrawn only when at least one item's status changed.
            if (updated) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The click position counts header views, so they are subtracted to reach the
            // adapter's position. View type 0 is a video row and 1 is an ad row.
            int headerCount = listView.getHeaderViewsCount();
            int viewType = adapter.getItemViewType(position - headerCount);
            if (viewType == 0) {
                VideoInfo video = (VideoInfo) view.getTag(R.id.TAG_VIDEO);
                if (video != null) {
                    // When the preplay_id string resource is non-empty, the video opens through
                    // VideoPlayDialog; otherwise VideoPlayActivity starts directly.
                    if (!TextUtils.isEmpty(getString(R.string.preplay_id))) {
                        VideoPlayDialog.newVideoInstance(video, true)
                                .show(getFragmentManager(), VideoPlayDialog.TAG);
                    } else {
                        VideoPlayActivity.startWithVideo(getActivity(), video);
                    }
                }
            } else if (viewType == 1) {
                adapter.openAdLink();
            }
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The next page loads only once the last row is visible and fewer videos are loaded
            // than totalResults reports (the rows count the loading footer too).
            if (!loading && adapter.getCount() < totalResults &&
                    (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                // For example, with 25 videos plus the footer there are 26 rows; a first visible
                // row of 20 with 6 visible rows gives 26 >= 26, so the next page loads when
                // totalResults exceeds 25.
                loadNextPage();
            }
        }
    };

    protected Response.Listener<SearchResult> responseListener = new Response.Listener<SearchResult>() {
        @Override
        public void onResponse(SearchResult searchResult) {
            // Cleared first, so the next scroll or refresh can start a new request.
            loading = false;
            if (listView != null && footerView != null) {
                // An empty page removes the footer, since no more rows are coming.
                if (searchResult.videos == null || searchResult.videos.isEmpty()) {
                    listView.removeFooterView(footerView);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    listView.setAdapter(null);
                    listView.removeFooterView(footerView);
                    listView.addFooterView(footerView, null, false);
                    listView.setAdapter(adapter);
                } else {
                    listView.removeFooterView(footerView);
                    listView.addFooterView(footerView, null, false);
                }
            }
            // This check runs before nextIndex advances below, so only a response to a first-page
            // request clears the older rows.
            if (nextIndex == 1) {
                // The first page starts the list over (a refresh).
                adapter.clear();
            }
            // Subclasses may drop items through filterVideos, and a null or empty result adds
            // nothing.
            List<VideoInfo> videos = filterVideos(searchResult.videos);
            if (videos != null && !videos.isEmpty()) {
                adapter.addAll(videos);
            }
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
            // View updates run only while the fragment has a view, since the response can arrive
            // before onCreateView or after the view is gone.
            if (getView() != null) {
                refreshLayout.setRefreshing(false);
                progressLayout.setVisibility(View.GONE);
                searchResultLayout.setVisibility(View.VISIBLE);
            }
            loadVideoStatuses();
            // resultCount is the feed's overall total. For example, a first page reporting 25 per
            // page moves nextIndex from 1 to 26.
            totalResults = searchResult.resultCount;
            if (searchResult.totalCount > 0) {
                // totalCount holds the results per page. When it is 0 the index advances by a
                // fixed page size: 10 for FEED_TYPE_SITE_SEARCH and 25 otherwise.
                nextIndex += searchResult.totalCount;
            } else {
                if (getArguments().getInt(ARG_TYPE) == FEED_TYPE_SITE_SEARCH) {
                    nextIndex += PAGE_SIZE_SMALL;
                } else {
                    nextIndex += PAGE_SIZE;
                }
            }
        }

    };

    /**
     * Hook for subclasses to remove or replace videos before they reach the adapter. This default
     * returns the list as it came.
     */
    protected List<VideoInfo> filterVideos(List<VideoInfo> videos) {
        return videos;
    }

    protected Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The adapter contents and nextIndex are left as they were, so the next scroll or
            // refresh asks for the same page again.
            loading = false;
            if (listView != null && footerView != null) {
                listView.removeFooterView(footerView);
            }
            Toast.makeText(getActivity(), R.string.error_request_video_list, Toast.LENGTH_SHORT).show();
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
            if (getView() != null) {
                refreshLayout.setRefreshing(false);
                progressLayout.setVisibility(View.GONE);
                searchResultLayout.setVisibility(View.VISIBLE);
            }
        }
    };

}
