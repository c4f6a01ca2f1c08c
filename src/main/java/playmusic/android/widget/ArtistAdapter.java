/*
 * Backs a sticky-header list of artist Options: ArrayAdapter supplies the rows, and each header
 * shows its item's value, so rows with the same value fall under one header.
 */
package playmusic.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import info.fountainpig.stplay.mv.R;

import playmusic.android.model.Option;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Artists (label = name, value = initial) under a sticky header per initial.
 */
public class ArtistAdapter extends ArrayAdapter<Option> implements StickyListHeadersAdapter {

    private LayoutInflater inflater;

    public ArtistAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled header view when the list offers one; the header layout's root must be
        // a TextView for the cast below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.element_artist_header, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).value);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Artists of one initial share one header.
        return getItem(position).value.hashCode();
    }
}
