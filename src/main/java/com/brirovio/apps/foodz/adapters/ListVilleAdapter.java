/*
 * Turns a list of Ville objects into a list of city-name strings, with case-insensitive prefix
 * filtering. The superclass is constructed without data, so every count, item and row comes from
 * the overrides, which read _listVille. The second constructor also keeps the list as
 * _listVilleOriginal, the unfiltered source that performFiltering searches. Filter results replace
 * _listVille and trigger a redraw, while the source list is never modified.
 */
package com.brirovio.apps.foodz.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.model.Ville;

import java.util.ArrayList;
import java.util.List;

public class ListVilleAdapter extends ArrayAdapter<String> {
    /**
     * The list currently shown. The constructors, the filter's publishResults and setListVille
     * replace it.
     */
    public List<Ville> _listVille;
    private Context _context;
    private int rowLayout;
    private String currentVille;
    /**
     * Unfiltered source for performFiltering. Only the four-argument constructor sets it.
     */
    private List<Ville> _listVilleOriginal;
    private boolean isVille = false;

    public ListVilleAdapter(Context context, int textViewResourceId, ArrayList<Ville> listVille) {
        // Passing no objects leaves ArrayAdapter's own storage empty, so the overrides below are
        // what the list sees.
        super(context, textViewResourceId);
        _listVille = listVille;
        _context = context;
        rowLayout = textViewResourceId;
    }

    public ListVilleAdapter(Context context, int textViewResourceId, List<Ville> listVilleOr, boolean isVille) {
        super(context, textViewResourceId);
        _listVilleOriginal = listVilleOr;
        _listVille = listVilleOr;
        _context = context;
        rowLayout = textViewResourceId;
        this.isVille = isVille;
    }


    @Override
    public int getCount() {
        return _listVille != null ? _listVille.size() : 0;
    }

    @Override
    public String getItem(int position) {
        // Returns the name rather than the Ville, so a text view fed by this adapter receives the
        // city name.
        return _listVille.get(position).Name;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(rowLayout, null);
            holder = new ViewHolder((TextView) convertView.findViewById(R.id.villetextView));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        currentVille = _listVille.get(position).Name;
        holder.cityName.setText(currentVille);
        return convertView;
    }

    public void setListVille(ArrayList<Ville> _listVille) {
        // No notifyDataSetChanged call here, so the rows change only when the list next asks for
        // its views.
        this._listVille = _listVille;
    }

    private static class ViewHolder {
        final TextView cityName;

        private ViewHolder(TextView cityName) {
            this.cityName = cityName;
        }
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Filter runs performFiltering on a worker thread and publishResults on the UI
                // thread. The shown list is therefore only swapped on the UI thread.
                _listVille = (ArrayList<Ville>) results.values;
                ListVilleAdapter.this.notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                ArrayList<Ville> FilteredArrayNames = new ArrayList<Ville>();

                // Keep the cities whose name starts with the typed text, ignoring case
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < _listVilleOriginal.size(); i++) {
                    Ville dataNames = _listVilleOriginal.get(i);
                    if (dataNames.Name.toLowerCase().startsWith(constraint.toString())) {
                        FilteredArrayNames.add(dataNames);
                    }
                }

                // Stored for the Filter contract. publishResults reads only values.
                results.count = FilteredArrayNames.size();
                results.values = FilteredArrayNames;
                Log.d(_context.getPackageName(), results.values.toString());

                return results;
            }
        };

        return filter;
    }
}
