/*
 * Builds the category list screen: each row pairs a string label with a fragment class and an
 * arguments Bundle. Tapping a row creates that fragment, gives it the Bundle and swaps it into the
 * R.id.fragment container with a back-stack entry. The list is rebuilt in every onCreateView, and
 * whether it has a Japanese-artists first row depends on the device locale.
 */
package playmusic.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import info.fountainpig.stplay.mv.R;

import java.util.ArrayList;
import java.util.List;

import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.fragment.itunes.AnnualRankingFragment;
import playmusic.android.fragment.itunes.ArtistsFragment;
import playmusic.android.fragment.itunes.RankingFragment;
import playmusic.android.model.CategoryItem;

public class CategoryListFragment extends TrackedFragment {

    private static final String TAG = CategoryListFragment.class.getSimpleName();
    private ArrayAdapter<CategoryItem> adapter;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_list, container, false);
        List<CategoryItem> items = new ArrayList<CategoryItem>();
        // Only when the configured locale's language is "ja" does a Japanese-artists entry go
        // first, with language "ja" and japaneseOnly true. Every locale gets the foreign-artists
        // entry with language "en".
        String language = getResources().getConfiguration().locale.getLanguage();
        if (TextUtils.equals(language, "ja")) {
            Bundle arguments = new Bundle();
            arguments.putString("language", language);
            arguments.putBoolean("japaneseOnly", true);
            CategoryItem item = new CategoryItem(getActivity(), R.string.japanese_artists_sorted_by_initial, ArtistsFragment.class, arguments);
            items.add(item);
        }
        Bundle arguments = new Bundle();
        arguments.putString("language", "en");
        items.add(new CategoryItem(getActivity(), R.string.foreign_artists_sorted_by_initial, ArtistsFragment.class, arguments));
        // Each entry gets a new Bundle, so no two entries are handed the same Bundle object.
        arguments = new Bundle();
        // type is 1 when the capabilities__itunes_genre_list boolean resource is true, and 0
        // otherwise.
        arguments.putInt("type", (getResources().getBoolean(R.bool.capabilities__itunes_genre_list) ?
                1 : 0));
        items.add(new CategoryItem(getActivity(), R.string.country_popularity_ranking, RankingFragment.class, arguments));
        arguments = new Bundle();
        // The annual ranking entry carries an empty Bundle rather than null, so the click handler
        // still calls setArguments for its fragment.
        items.add(new CategoryItem(getActivity(), R.string.age_group_world_music_rankings, AnnualRankingFragment.class, arguments));
        // Set List Adapter.
        adapter = new ArrayAdapter<CategoryItem>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, items);
        // The adapter shows each CategoryItem through its toString() in text1 of
        // simple_list_item_1.
        listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        return view;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView listView = (ListView) parent;
            CategoryItem item = (CategoryItem) listView.getItemAtPosition(position);
            if (item.fragmentClass != null) {
                Fragment fragment;
                try {
                    // newInstance needs an accessible no-argument constructor. Any exception, or
                    // an instance that is not a support Fragment, makes the tap do nothing.
                    Object newInstance = item.fragmentClass.newInstance();
                    if (newInstance instanceof Fragment) {
                        fragment = (Fragment) newInstance;
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
                if (item.arguments != null) {
                    fragment.setArguments(item.arguments);
                }
                // addToBackStack(null) lets Back return to this list after the chosen screen
                // replaces it.
                getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.fragment, fragment).commit();
            }
        }
    };
}
