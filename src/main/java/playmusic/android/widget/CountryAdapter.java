package playmusic.android.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import playmusic.android.model.Category;

/**
 * The country spinner's adapter: one row per country, shown by its name.
 */
public class CountryAdapter extends ArrayAdapter<Category> {

    public CountryAdapter(Context context, List<Category> countries) {
        super(context, android.R.layout.simple_spinner_item, countries);
        // The closed spinner uses the simple item layout and the open list uses the drop-down
        // layout. Each row shows the Category's toString.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
