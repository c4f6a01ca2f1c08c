package playmusic.android.model;

import android.content.Context;
import android.os.Bundle;

/**
 * A list entry that opens a fragment with its arguments; the list shows its label.
 */
public class CategoryItem {
    public final String label;
    public final Class<?> fragmentClass;
    public final Bundle arguments;

    public CategoryItem(Context context, int labelRes, Class<?> fragmentClass, Bundle arguments) {
        // The label is resolved once, when the item is created.
        this.label = context.getString(labelRes);
        this.fragmentClass = fragmentClass;
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        // Adapters that show toString, such as ArrayAdapter, display the label.
        return label;
    }
}
