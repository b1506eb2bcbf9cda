/*
 * Shows a list of Ville rows, each with one city name, narrowed by a prefix filter that ignores
 * case, and saves the tapped city as the only selected one. The full list stays in listVille,
 * while getCount, getItem and getView read _filteredList, which the filter replaces. A tap sets
 * Selected to false on every Ville row through the update builder and then writes the tapped Ville
 * with Selected true. It then starts MainLoginActivity and finishes the hosting activity, so the
 * context passed in must be a ChooseCityActivity.
 */
package com.brirovio.apps.foodz.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.brirovio.apps.foodz.ChooseCityActivity;
import com.brirovio.apps.foodz.MainLoginActivity;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.model.Ville;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ChooseCityAdapter extends ArrayAdapter<Ville> {

    /**
     * The unfiltered list. Every filter pass searches this list, so an earlier result never
     * narrows a later search.
     */
    private List<Ville> listVille;
    /**
     * The list currently shown. It starts as the same list object as listVille and is replaced by
     * each filter result.
     */
    private List<Ville> _filteredList;
    private Ville currentVille;
    private Context _context;
    private int rowLayout;
    /**
     * Built once in the constructor and reused on every tap. It is given only the Selected=false
     * column value and no where clause, so its prepared statement touches every Ville row.
     */
    private UpdateBuilder<Ville,Integer> villeUpdateBuilder;
    private Dao<Ville,Integer> villeDao;

    public ChooseCityAdapter(Context context, int textViewResourceId, List<Ville> listVilleOr, Dao<Ville,Integer> villeDao) {
        // The base ArrayAdapter gets no items, so the count, item and view overrides below read
        // this adapter's own lists instead.
        super(context, textViewResourceId);
        listVille = listVilleOr;
        _filteredList = listVilleOr;
        _context = context;
        rowLayout = textViewResourceId;
        this.villeDao = villeDao;
        villeUpdateBuilder = villeDao.updateBuilder();
    }

    @Override
    public int getCount() {
        return _filteredList != null ? _filteredList.size() : 0;
    }

    @Override
    public Ville getItem(int position) {
        return _filteredList != null ? _filteredList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so a city's id changes whenever the filter
        // result changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;
        if (v == null) {

            LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = vi.inflate(rowLayout, null);

            viewHolder = new ViewHolder(
                    (TextView) v.findViewById(R.id.city_name)
            );

            v.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        currentVille = _filteredList.get(position);

        // The click handler gets only the row view, so it reads this stored position to find the
        // filtered entry the row shows now, even after the row has been recycled for another city.
        viewHolder.position = position;

        viewHolder.cityName.setText(currentVille.Name);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder viewHolder = (ViewHolder) v.getTag();
                final int position = viewHolder.position;
                Log.d(_context.getPackageName(), "selected pos = " + position);

                final Ville selectedVille = _filteredList.get(position);

                selectedVille.Selected = true;

                // The order matters. Selected is cleared on all rows first and the tapped city is
                // written second, so exactly one row ends up selected; in the reverse order the
                // bulk update would clear the tapped city too.
                try {
                    villeUpdateBuilder.updateColumnValue("Selected", false);
                    villeDao.update(villeUpdateBuilder.prepare());
                    villeDao.update(selectedVille);
                    // Reached only when both writes succeed. On an exception the stack trace is
                    // printed and the user stays on this screen.
                    Intent i = new Intent(_context, MainLoginActivity.class);
                    _context.startActivity(i);
                    ((ChooseCityActivity)_context).finish();
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return v;
    }

    private static class ViewHolder {
        public int position;
        final TextView cityName;

        private ViewHolder(TextView cityName) {
            this.cityName = cityName;
        }
    }

    @Override
    public Filter getFilter() {

        return new Filter(){

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls this on the UI thread after performFiltering, so swapping the list
                // and notifying the adapter redraws the rows with the new result.
                _filteredList = (List<Ville>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs this on a worker thread. For example, typing "PA" becomes "pa", so
                // "Paris" and "pau" match and "Lyon" does not, and an empty constraint keeps every
                // city.
                FilterResults results = new FilterResults();
                List<Ville> FilteredArrayNames = new ArrayList<Ville>();

                // keep the cities whose name starts with the typed text, ignoring case
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < listVille.size(); i++) {
                    Ville dataNames = listVille.get(i);
                    if (dataNames.Name.toLowerCase().startsWith(constraint.toString()))  {
                        FilteredArrayNames.add(dataNames);
                    }
                }

                results.count = FilteredArrayNames.size();
                results.values = FilteredArrayNames;
                Log.d(_context.getPackageName(), results.values.toString());

                return results;

            }
        };

    }
}
