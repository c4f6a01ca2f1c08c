/*
 * Builds the Dailymotion request for one page of a video list, choosing between three kinds from
 * the fragment's arguments. The static factories only fill a Bundle, and createRequest reads it
 * back. A feed url wins over the type, and types 1 and 2 win over the search fields. Search orders
 * and periods, given as the shared VideoListFragment constants, are turned into Dailymotion sort
 * names along the way. The page number is the 1-based index divided by the builder's page size, so
 * with a limit of 20 an index of 21 asks for page (21 - 1) / 20 + 1 = 2.
 */
package playmusic.android.fragment;

import android.os.Bundle;

import com.android.volley.Request;

import playmusic.android.request.DailymotionSearchRequest;

/**
 * Dailymotion video list: a search, a ranking of a country and genre (type 1 featured, type 2 most
 * viewed in a period), or an API url such as related or owner videos.
 */
public class DailymotionVideoListFragment extends VideoListFragment {

    /**
     * Bundle key of the genre, which both ranking types pass to the request as the Dailymotion
     * channel.
     */
    private static final String ARG_GENRE = "genre";

    /**
     * Leaves ARG_TYPE and ARG_FEED_LINK_URL unset, so createRequest reads type 0 and takes the
     * search branch.
     */
    public static DailymotionVideoListFragment newInstance(String query, String sort, String duration, String time) {
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);
        args.putString(ARG_ORDER_BY, sort);
        args.putString(ARG_DURATION, duration);
        args.putString(ARG_TIME, time);
        return newInstance(args);
    }

    /**
     * Only types 1 and 2 pick a ranking in createRequest; the period is stored under ARG_TIME and
     * is read only by type 2.
     */
    public static DailymotionVideoListFragment newInstance(int type, String country, String period, String genre) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_COUNTRY_CODE, country);
        args.putString(ARG_TIME, period);
        args.putString(ARG_GENRE, genre);
        return newInstance(args);
    }

    public static DailymotionVideoListFragment newInstance(String url) {
        return newInstance(url, false);
    }

    /**
     * A url stored here wins over every other argument in createRequest.
     */
    public static DailymotionVideoListFragment newInstance(String url, boolean mini) {
        Bundle args = new Bundle();
        args.putString(ARG_FEED_LINK_URL, url);
        args.putBoolean(ARG_MINI_LAYOUT, mini);
        return newInstance(args);
    }

    private static DailymotionVideoListFragment newInstance(Bundle args) {
        DailymotionVideoListFragment fragment = new DailymotionVideoListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Request<?> createRequest(int index) {
        Bundle args = getArguments();
        DailymotionSearchRequest.DailymotionSearchBuilder builder =
                new DailymotionSearchRequest.DailymotionSearchBuilder(responseListener, errorListener);
        String url = args.getString(ARG_FEED_LINK_URL);
        // getInt returns 0 when ARG_TYPE was never set, as with the search and url factories.
        int type = args.getInt(ARG_TYPE);
        if (url != null) {
            builder.setRawUrl(url);
        } else if (type == 1) {
            builder.setFilters(new String[]{"featured"})
                    .setCountry(args.getString(ARG_COUNTRY_CODE))
                    .setChannel(args.getString(ARG_GENRE));
        } else if (type == 2) {
            String period = args.getString(ARG_TIME);
            // Today maps to visited-today and this week to visited-week; any other period, null
            // included, maps to the all-time visited sort.
            builder.setSort(PERIOD_TODAY.equals(period) ? "visited-today"
                    : PERIOD_THIS_WEEK.equals(period) ? "visited-week" : "visited")
                    .setCountry(args.getString(ARG_COUNTRY_CODE))
                    .setChannel(args.getString(ARG_GENRE));
        } else {
            // Any type other than 1 and 2 with no url set also lands in this search branch.
            builder.setSearch(args.getString(ARG_QUERY))
                    .setSort(toSort(args.getString(ARG_ORDER_BY)))
                    .setCreatedAfter(startOf(args.getString(ARG_TIME)));
        }
        // index is the 1-based position of the page's first video.
        return builder.setPage((index - 1) / builder.limit + 1).build();
    }

    /**
     * The search orders (relevance, date, viewCount, rating) as Dailymotion names them.
     */
    private static String toSort(String orderBy) {
        if (ORDER_DATE.equals(orderBy)) {
            return "recent";
        } else if (ORDER_VIEW_COUNT.equals(orderBy)) {
            return "visited";
        } else if (ORDER_RATING.equals(orderBy)) {
            return "rated";
        }
        // An order that matches none of the above, null and relevance included, falls back to
        // relevance.
        return "relevance";
    }
}
