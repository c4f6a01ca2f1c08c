/*
 * Loads a chart from the ranking server once per view through the fragment's own Volley queue and
 * shows the tracks in a TrackAdapter. The factory arguments pick the request type: a year chart
 * sets only the year, while a rank chart sets the country and, when it is not zero, the genre. The
 * response listener keeps only tracks inside the requested fifty-rank range before adding them.
 * The progress indicator goes on at load and off on success or error. Requests are tagged with the
 * fragment, so onDestroy can cancel them before it stops the queue.
 */
package playmusic.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import common.image.BitmapLruCache;
import common.image.RequestQueues;

import info.fountainpig.stplay.mv.R;

import java.util.List;

import playmusic.android.AppConstants;
import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.model.Subtitle;
import playmusic.android.request.RankingRequest;
import playmusic.android.request.RankingRequest.RankingRequestBuilder;
import playmusic.android.widget.TrackAdapter;

/**
 * A music chart from the ranking server: a country's (or a country's genre's) chart cut to one
 * range of 50 ranks, or a year's chart. A tapped track goes to the parent's TrackSelectListener,
 * or else its related videos take this list's place in the parent's frame.
 */
public class TrackListFragment extends TrackedFragment {

    /**
     * Implemented by a parent fragment that wants tapped tracks itself, in place of the built-in
     * move to related videos.
     */
    public interface TrackSelectListener {
        void onTrackSelected(Subtitle track);
    }

    public static final String KEY_TYPE = "type";
    public static final String KEY_RANK_RANGE = "rankRange";
    public static final String KEY_COUNTRY_CODE = "countryCode";
    public static final String KEY_GENRE_CODE = "genreCode";
    public static final String KEY_YEAR = "year";
    public static final String KEY_USE_FRAGMENT = "useFragment";

    /**
     * Width of one rank range: range r covers ranks (r - 1) * 50 + 1 to r * 50.
     */
    private static final int RANKS_PER_RANGE = 50;

    private ListView listView;
    private TrackAdapter adapter;
    private RequestQueue requestQueue;

    /**
     * range is 1 to 4 (ranks 1-50 ... 151-200); genre 0 is the country's whole chart.
     */
    public static TrackListFragment newRankInstance(int range, String country, int genre, boolean useFragment) {
        Bundle args = new Bundle();
        args.putString(KEY_TYPE, RankingRequestBuilder.TYPE_MRANK);
        args.putInt(KEY_RANK_RANGE, range);
        args.putString(KEY_COUNTRY_CODE, country);
        args.putInt(KEY_GENRE_CODE, genre);
        args.putBoolean(KEY_USE_FRAGMENT, useFragment);
        TrackListFragment fragment = new TrackListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static TrackListFragment newYearInstance(int year, boolean useFragment) {
        Bundle args = new Bundle();
        args.putString(KEY_TYPE, RankingRequestBuilder.TYPE_MRANK_YEAR);
        args.putInt(KEY_YEAR, year);
        args.putBoolean(KEY_USE_FRAGMENT, useFragment);
        TrackListFragment fragment = new TrackListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One queue for the fragment's life, made with its first view; onDestroy stops it.
        if (requestQueue == null) {
            requestQueue = RequestQueues.newQueue(getActivity(), AppConstants.CACHE_SIZE);
        }
        // A new adapter for each view, so a recreated view starts empty and loadTracks fills it
        // again.
        adapter = new TrackAdapter(getActivity(), new ImageLoader(requestQueue, new BitmapLruCache()));

        View v = inflater.inflate(R.layout.fragment_track_list, container, false);
        listView = (ListView) v.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        loadTracks();
        return v;
    }

    private void loadTracks() {
        Bundle args = getArguments();
        RankingRequestBuilder builder = new RankingRequestBuilder(args.getString(KEY_TYPE), responseListener, errorListener);
        // Any type other than the year type is treated as a rank chart.
        if (RankingRequestBuilder.TYPE_MRANK_YEAR.equals(args.getString(KEY_TYPE))) {
            builder.setYear(args.getInt(KEY_YEAR));
        } else {
            builder.setCountryCode(args.getString(KEY_COUNTRY_CODE));
            // Genre 0, which is also the default when the key is missing, leaves the genre unset,
            // so the whole country chart is requested.
            int genre = args.getInt(KEY_GENRE_CODE, 0);
            if (genre != 0) {
                builder.setGenreId(genre);
            }
        }
        RankingRequest request = builder.build();
        // The fragment itself is the tag, which cancelAll matches in onDestroy.
        request.setTag(this);
        requestQueue.add(request);
        // Either listener turns the indicator off again.
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
    }

    private Response.Listener<List<Subtitle>> responseListener = new Response.Listener<List<Subtitle>>() {
        @Override
        public void onResponse(List<Subtitle> tracks) {
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
            // A rank chart shows its range's ranks only (range 2: ranks 51 to 100); a year's
            // chart has no range and shows all.
            int range = getArguments().getInt(KEY_RANK_RANGE, 0);
            for (Subtitle track : tracks) {
                // The lower bound is exclusive and the upper inclusive, so with range 1 rank 50 is
                // kept and rank 51 is not.
                if (range == 0 || (track.rank > (range - 1) * RANKS_PER_RANGE
                        && track.rank <= range * RANKS_PER_RANGE)) {
                    // Tracks are appended in response order into the adapter made for this view.
                    adapter.add(track);
                }
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The error itself is not shown; the list stays as it was.
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Subtitle track = adapter.getItem(position);
            Fragment parentFragment = getParentFragment();
            // Only the direct parent fragment is checked; the activity is not asked.
            if (parentFragment instanceof TrackSelectListener) {
                ((TrackSelectListener) parentFragment).onTrackSelected(track);
            } else {
                // The related videos take this list's place in the frame that holds it, and back
                // returns to the list.
                Fragment fragment = RelatedVideoFragment.newTrackInstance(track.title, track.artist);
                // replace(getId()) needs this fragment to sit in a container with an id, and uses
                // the same manager that holds it.
                getFragmentManager().beginTransaction().addToBackStack(null).replace(getId(), fragment).commit();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Cancelling first keeps pending responses away from the listeners of a destroyed
            // fragment; stopping then ends the queue's dispatch threads.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }
}
