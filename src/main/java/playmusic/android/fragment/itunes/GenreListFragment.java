/*
 * Shows a list of genres and, when a row is tapped, opens the ranking screen for that genre. The
 * tapped row's position picks a code from a resource array of genre codes. That code is sent to
 * RankingFragmentActivity as an Intent extra, together with RankingFragment's keys asking for a
 * titled track list.
 */
package playmusic.android.fragment.itunes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import info.fountainpig.stplay.mv.R;

import playmusic.android.fragment.base.TrackedFragment;

import tin.app.activitys.RankingFragmentActivity;

public class GenreListFragment extends TrackedFragment {

    public static final String TAG = GenreListFragment.class.getSimpleName();
    
    /**
     * Arguments are an empty bundle; nothing in this class reads them.
     */
    public static GenreListFragment newInstance() {
        GenreListFragment fragment = new GenreListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private ListView listView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_itunes_genre_list, container, false);
        listView = (ListView)rootView.findViewById(R.id.listview);
        listView.setOnItemClickListener(itemClickListener);
        return rootView;
    }
    
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows map to codes only by position, so this array must keep the same order as the
            // list's rows. A position outside the array sends genre code 0 rather than throwing.
            int[] genreCodes = getResources().getIntArray(R.array.itunes_genre_code_list);
            int genreCode = 0;
            if (position >= 0 && position < genreCodes.length) {
                genreCode = genreCodes[position];
            }
            Intent intent = new Intent(getActivity(), RankingFragmentActivity.class);
            // Uses RankingFragment's own key constants so both sides name the extras the same way.
            // TYPE_TRACKS asks for a ranked track list rather than a nested genre list.
            intent.putExtra(RankingFragment.EXTRA_USE_FRAGMENT, true);
            intent.putExtra(RankingFragment.EXTRA_SET_TITLE, true);
            intent.putExtra(RankingFragment.EXTRA_TYPE, RankingFragment.TYPE_TRACKS);
            intent.putExtra(RankingFragment.EXTRA_GENRE_CODE, genreCode);
            startActivity(intent);
        }
    };


}
