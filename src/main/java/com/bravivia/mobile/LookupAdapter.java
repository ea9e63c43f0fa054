/*
 * Feeds an autocomplete dropdown with strings, filtered by case-insensitive substring match. The
 * filter searches myTempItems, a copy of the list taken at construction. publishResults then
 * rebuilds the adapter's own list from the matches, so each new constraint is checked against the
 * full original set rather than the last result.
 */
package com.bravivia.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LookupAdapter extends ArrayAdapter<String> {
    private Context myContext;
	private List<String> myItems, myTempItems, mySuggestions;

    public LookupAdapter(Context context, int resource, int textViewResourceId, List<String> items) {
        super(context, resource, textViewResourceId, items);
        myContext = context;
        myItems = items;
        myTempItems = new ArrayList<String>(items); // unfiltered copy to search in
        mySuggestions = new ArrayList<String>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses convertView when one is given; otherwise it inflates the platform one-line
        // dropdown layout.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        String item = myItems.get(position);
        if (item != null) { // my TextView is the TextView of the layout for each Item of the AutoCompleteTextView's suggestion list
            // When no myLookup view is found, the whole row is treated as a TextView, which holds
            // for the platform layout inflated above.
            TextView textView = (TextView) view.findViewById(R.id.myLookup);
            if (textView != null) {
                textView.setText(item);
            } else { // No ID was supplied for the textView, hopefully we were given simple_dropdown_item
				((TextView)view).setText(item);
            }
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    private Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return (String) resultValue;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
            // A null constraint returns empty results, whose null values publishResults ignores.
            if (constraint != null) {
                // mySuggestions is reused across calls and handed out as the result list itself.
                mySuggestions.clear();
                for (String name : myTempItems) {
                    if (name.toLowerCase().contains(constraint.toString().toLowerCase()))
                        mySuggestions.add(name);
                }

                filterResults = new FilterResults();
                filterResults.values = mySuggestions;
                filterResults.count = mySuggestions.size();
            } 
			
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
			List<String> filterList = (ArrayList<String>) results.values;
			
            // An empty match list leaves the previous items in place instead of clearing them; for
            // example, typing zz against Apple and Pear keeps the earlier suggestions.
            if (filterList != null && !filterList.isEmpty()) {
                clear();
                for (String name : filterList) {
					add(name);
                    notifyDataSetChanged();  // refresh the filtered list
                }
            }
        }
    };
}
