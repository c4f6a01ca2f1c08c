/*
 * Fetches an artist list from the catalog service and shows it in a sticky-header list; tapping an
 * artist opens its related videos. onCreateView builds a fresh adapter and list, then loadArtists
 * queues a ChannelListRequest and turns on the activity's indeterminate progress indicator. The
 * response listener turns the indicator off and appends every returned Option to the adapter; the
 * error listener only turns it off. A tap either pushes a RelatedVideoFragment or starts
 * RelatedVideoActivity, depending on KEY_USE_FRAGMENT. onDestroy cancels all pending requests and
 * stops the queue.
 */
package playmusic.android.fragment.itunes;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import common.image.RequestQueues;

import info.fountainpig.stplay.mv.R;

import java.util.List;

import playmusic.android.AppConstants;
import playmusic.android.activity.RelatedVideoActivity;
import playmusic.android.fragment.RelatedVideoFragment;
import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.model.Option;
import playmusic.android.request.ChannelListRequest;
import playmusic.android.widget.ArtistAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ArtistsFragment extends TrackedFragment {

    private static final String TAG = ArtistsFragment.class.getSimpleName();

    public static final String KEY_USE_FRAGMENT = "useFragment";
    public static final String KEY_SET_TITLE = "setTitle";
    /**
     * Read by loadArtists with a default of false; neither factory here writes it.
     */
    public static final String KEY_JAPANESE_ONLY = "japaneseOnly";
    /**
     * Read by loadArtists; when it is absent or empty, the device locale's language is used
     * instead.
     */
    public static final String KEY_LANGUAGE = "language";
    private StickyListHeadersListView listView;

    private ArtistAdapter adapter;
    private RequestQueue requestQueue;


    public static ArtistsFragment newInstance() {
        return newInstance(false, false);
    }

    /**
     * Only the fragment-mode and title flags are stored; the language and Japanese-only keys stay
     * unset, so their defaults apply.
     */
    public static ArtistsFragment newInstance(boolean useFragment, boolean setTitle) {
        ArtistsFragment fragment = new ArtistsFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_USE_FRAGMENT, useFragment);
        args.putBoolean(KEY_SET_TITLE, setTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One queue for the fragment's life, made with its first view; onDestroy cancels everything
        // in it and stops it.
        if (requestQueue == null) {
            requestQueue = RequestQueues.newQueue(getActivity(), AppConstants.CACHE_SIZE);
        }

        // A new adapter is made for each new view, so a recreated view starts empty and is filled
        // again by loadArtists.
        adapter = new ArtistAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1);

        View v = inflater.inflate(R.layout.fragment_artists, container, false);

        listView = (StickyListHeadersListView) v.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        updateTitle();

        loadArtists();

        return v;
    }

    private void updateTitle() {
        ActionBar actionBar = null;
        if (getSherlockActivity() != null) {
            actionBar = getSherlockActivity().getSupportActionBar();
        }
        if (getArguments().getBoolean(KEY_SET_TITLE, false) && actionBar != null) {
            actionBar.setTitle(R.string.artists_sorted_by_initial);
        }
    }

    /** アーティストを読み込む */
    private void loadArtists() {
        Bundle args = getArguments();
        String specifiedLanguage = args.getString(KEY_LANGUAGE);
        String lang = specifiedLanguage;
        // Example: with no language argument and a device locale of English, lang becomes "en".
        if (TextUtils.isEmpty(specifiedLanguage)) {
            lang = getResources().getConfiguration().locale.getLanguage();
        }
        boolean japaneseOnly = args.getBoolean(KEY_JAPANESE_ONLY, false);
        String url = Uri.parse("http://catalog.example/artist/").buildUpon()
                .appendQueryParameter("lang", lang)
                .appendQueryParameter("japanese_only", japaneseOnly ? "1" : "0")
                .build().toString();
        ChannelListRequest request = new ChannelListRequest(url, responseListener, errorListener);
        requestQueue.add(request);
        // Turned off again by whichever listener receives the outcome of this request.
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Option item = adapter.getItem(position);
            // In fragment mode, only the artist's label is handed to the new fragment; in activity
            // mode, the whole Option is passed.
            if (getArguments().getBoolean(KEY_USE_FRAGMENT, false)) {
                RelatedVideoFragment fragment = RelatedVideoFragment.newArtistInstance(item.label);
                // Replaces the container R.id.fragment in the enclosing fragment manager; the
                // back-stack entry lets Back return to this list.
                getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.fragment, fragment).commit();
            } else {
                RelatedVideoActivity.start(getActivity(), item);
            }
        }
    };

    private Response.Listener<List<Option>> responseListener = new Response.Listener<List<Option>>() {
        @Override
        public void onResponse(List<Option> artists) {
            // Cleared before the items are added, so the indicator goes off even when the list is
            // null.
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
            // A null result adds nothing; non-null results are appended after any items the
            // adapter already holds.
            if (artists != null) {
                for (Option item : artists) {
                    adapter.add(item);
                }
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The error itself is ignored; the list keeps whatever it already shows.
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling first keeps callbacks for requests still in flight from reaching this
        // fragment after it is gone.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;    // すべてのリクエストをキャンセルする
            }
        });
        // Stopped after cancelling, so the queue's workers end together with the fragment.
        requestQueue.stop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The title is reapplied whenever the options menu is rebuilt.
        updateTitle();
    }

    @Override
    public String getScreenName() {
        return "Artists";
    }
}
