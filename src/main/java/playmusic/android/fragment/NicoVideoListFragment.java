package playmusic.android.fragment;

import android.os.Bundle;

import com.android.volley.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import playmusic.android.request.NicoSearchRequest;
import playmusic.android.request.NicoSearchRequest.NicoSearchBuilder.NicoFilter;

/**
 * Niconico search results, from the search API.
 */
public class NicoVideoListFragment extends VideoListFragment {

    /**
     * Videos shorter than this (in seconds) are short, and longer than LONG_SECONDS long.
     */
    private static final int SHORT_SECONDS = 300;
    private static final int LONG_SECONDS = 1200;

    /**
     * @param sort   a field to sort on (view_counter, start_time, ...); null keeps the API's order
     * @param duration short, long or any
     * @param time   today, this_week, this_month or all_time
     */
    public static NicoVideoListFragment newInstance(String query, String sort, String duration, String time) {
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);
        args.putString(ARG_ORDER_BY, sort);
        args.putString(ARG_DURATION, duration);
        args.putString(ARG_TIME, time);
        NicoVideoListFragment fragment = new NicoVideoListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Request<?> createRequest(int index) {
        Bundle args = getArguments();
        List<NicoFilter> filters = new ArrayList<NicoFilter>();
        // When startOf gives null, no date filter is added.
        Date after = startOf(args.getString(ARG_TIME));
        if (after != null) {
            // The English locale keeps the digits ASCII on every device. The time zone is the
            // device default.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            // The filter covers the span from the period's start to now.
            filters.add(new NicoFilter("start_time", format.format(after), format.format(new Date())));
        }
        String duration = args.getString(ARG_DURATION);
        // Short means up to SHORT_SECONDS, long means from LONG_SECONDS up; lengths in between
        // match neither. Any other duration, null included, adds no filter.
        if (DURATION_SHORT.equals(duration)) {
            filters.add(new NicoFilter("length_seconds", 0, SHORT_SECONDS, false, true));
        } else if (DURATION_LONG.equals(duration)) {
            filters.add(new NicoFilter("length_seconds", LONG_SECONDS, Integer.MAX_VALUE, true, false));
        }
        // With no filters, null is sent instead of an empty array. setFrom takes a 0-based offset,
        // so index 1 gives 0 and index 21 gives 20.
        return new NicoSearchRequest.NicoSearchBuilder(responseListener, errorListener)
                .setQuery(args.getString(ARG_QUERY))
                .setSortBy(args.getString(ARG_ORDER_BY))
                .setFilters(filters.isEmpty() ? null : filters.toArray(new NicoFilter[filters.size()]))
                // index is the 1-based position of the page's first video.
                .setFrom(index - 1)
                .build();
    }
}
