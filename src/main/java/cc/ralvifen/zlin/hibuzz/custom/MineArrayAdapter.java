/*
 * Wraps ArrayAdapter with a filter that passes every item. getFilter builds the filter once and
 * caches it, and the filter reports the current item count instead of narrowing the list.
 */
package cc.ralvifen.zlin.hibuzz.custom;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;

/**
 * ArrayAdapter for suggestions that the server has already chosen for the typed text. Its filter
 * keeps every item, so the AutoCompleteTextView shows them all (ArrayAdapter's own filter keeps
 * only items whose words start with the typed text, which hides most of them).
 */
public class MineArrayAdapter<T> extends ArrayAdapter<T> {

	private Filter filter;

	public MineArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Every item passes; the list itself is not touched on this worker thread
					FilterResults results = new FilterResults();
					// Example: with 5 items and any typed text, the result holds count 5 and the
					// drop-down keeps all five.
					results.count = getCount();
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Counted again on the UI thread, where the list is changed; the text view
					// reads this count right after to show or hide its drop-down
					results.count = getCount();
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
		}
		return filter;
	}
}
