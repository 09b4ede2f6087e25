package im.delight.birthdays.util;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * An adapter over the list it is given. That list object is kept and changed in place, so the
 * caller can go on reading it. The filter shows only the items whose text contains the typed
 * text, case-insensitively; a null or empty text shows all items again.
 */
public abstract class CompatibleArrayAdapter<T> extends BaseAdapter implements Filterable {

	private final List<T> mItems;
	private List<T> mShownItems;
	private CharSequence mConstraint;
	private Filter mFilter;

	public CompatibleArrayAdapter(Context context, int textViewResourceId, List<T> items) {
		mItems = items;
		mShownItems = items;
	}

	/**
	 * Replaces the contents of the list given to the constructor, keeping the current filter.
	 */
	public void setItems(Collection<? extends T> items) {
		mItems.clear();
		if (items != null) {
			mItems.addAll(items);
		}
		mShownItems = filterItems(mConstraint);
	}

	public void remove(T item) {
		mItems.remove(item);
		if (mShownItems != mItems) {
			mShownItems.remove(item);
		}
	}

	@Override
	public int getCount() {
		return mShownItems.size();
	}

	@Override
	public T getItem(int position) {
		return mShownItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private List<T> filterItems(CharSequence constraint) {
		if (constraint == null || constraint.length() == 0) {
			return mItems;
		}

		final String search = constraint.toString().toLowerCase(Locale.getDefault());
		final List<T> matches = new ArrayList<T>();
		for (T item : new ArrayList<T>(mItems)) {
			if (item != null && item.toString().toLowerCase(Locale.getDefault()).contains(search)) {
				matches.add(item);
			}
		}
		return matches;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					final FilterResults results = new FilterResults();
					final List<T> matches = filterItems(constraint);
					results.values = matches;
					results.count = matches.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					mConstraint = constraint;
					mShownItems = (List<T>) results.values;
					notifyDataSetChanged();
				}

			};
		}
		return mFilter;
	}

}
