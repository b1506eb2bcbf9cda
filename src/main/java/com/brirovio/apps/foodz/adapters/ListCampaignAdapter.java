/*
 * Lists Campaign rows showing the restaurant name, title, end date and a days-left badge coloured
 * by urgency, behind a title prefix filter that ignores case. listCampaignOriginal holds the full
 * list that the filter searches, and _filteredCampaign holds the shown list; setCampaign replaces
 * both. A tap hands the campaign to the hosting activity. Its class depends on type: 0 means
 * CampaignActivity and any other value means StartPageActivity, so the value given to setType must
 * match the context passed in.
 */
package com.brirovio.apps.foodz.adapters;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brirovio.apps.foodz.CampaignActivity;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.StartPageActivity;
import com.brirovio.apps.foodz.model.Campaign;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListCampaignAdapter extends ArrayAdapter<Campaign> implements Filterable {

    private List<Campaign> listCampaignOriginal;
    private List<Campaign> _filteredCampaign;

    private Context _context;
    private int rowLayout;
    private Campaign currentCampaign;

    /**
     * Chooses the click target. The default of 0 takes the CampaignActivity path.
     */
    private int type = 0;


    public ListCampaignAdapter(Context context, int textViewResourceId, List<Campaign> listCampaign) {
        // The base ArrayAdapter gets no items. The overrides read _filteredCampaign instead.
        super(context, textViewResourceId);
        listCampaignOriginal = listCampaign;
        _filteredCampaign = listCampaign;
        _context = context;
        rowLayout = textViewResourceId;
    }

    @Override
    public int getCount() {
        return _filteredCampaign != null ? _filteredCampaign.size() : 0;
    }

    @Override
    public Campaign getItem(int position) {
        return _filteredCampaign != null ? _filteredCampaign.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder viewHolder;

        if (v == null) {

            LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = vi.inflate(rowLayout, null);

            viewHolder = new ViewHolder(
                (TextView) v.findViewById(R.id.compagne_item_restaurant_text),
                (TextView) v.findViewById(R.id.compagne_item_title_text),
                (TextView) v.findViewById(R.id.compagne_item_to_text),
                (TextView) v.findViewById(R.id.compagne_item_remaining_text),
                position
            );

            v.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        // Set on every bind, whether the row is new or recycled, so the tap handler reads the
        // position the row shows now.
        viewHolder.position = position;

        currentCampaign = _filteredCampaign.get(position);

        // A null entry leaves the row's texts, background and listener as they were from its last
        // use.
        if(currentCampaign != null) {

            // Concatenating with "" shows a null title as the text "null".
            viewHolder.Title.setText(currentCampaign.title + "");
            viewHolder.To.setText(currentCampaign.getDateToText());
            viewHolder.RestaurantName.setText(currentCampaign.RestaurantName);

            try {
                // Helper.DaysLeft counts from now to DateTo. Any exception from it or from the
                // colour lookup is logged, and the badge keeps its previous colour and text.
                int nbLeft = Helper.DaysLeft(new Date(), currentCampaign.DateTo);

                // colour the remaining-days badge by urgency
                if (nbLeft <= 10) {
                    // The bounds are inclusive. For example, 10 days left picks rating_0_1, 11 to
                    // 40 pick rating_2_3, and 41 or more pick rating_4_5; a negative count also
                    // falls in the first band.
                    viewHolder.Remaining.setBackgroundColor(_context.getResources().getColor(R.color.rating_0_1));
                } else if (nbLeft <= 40) {
                    viewHolder.Remaining.setBackgroundColor(_context.getResources().getColor(R.color.rating_2_3));
                } else {
                    viewHolder.Remaining.setBackgroundColor(_context.getResources().getColor(R.color.rating_4_5));
                }

                viewHolder.Remaining.setText(nbLeft + "");
                viewHolder.Remaining.invalidate();

            } catch (Exception e) {
                Log.e("", "exception", e);
            }

            // Rows alternate by position: even positions get group_item_bck2 and odd ones get
            // group_item_bck1. setBackground exists only from API 16 (JELLY_BEAN), so older
            // devices use setBackgroundDrawable.
            if (position%2==0){
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                    v.setBackground(_context.getResources().getDrawable(R.drawable.group_item_bck2));
                }
                else{
                    v.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.group_item_bck2));
                }
            }
            else{
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                    v.setBackground(_context.getResources().getDrawable(R.drawable.group_item_bck1));
                }
                else{
                    v.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.group_item_bck1));
                }
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder viewHolder = (ViewHolder) v.getTag();
                    final int position = viewHolder.position;
                    // type decides the cast. If the context is not the matching activity class,
                    // the cast throws a ClassCastException.
                    if(type==0) {
                        ((CampaignActivity) _context).selectedCampaign(_filteredCampaign.get(position));
                    } else {
                        ((StartPageActivity)_context).goRestoFromCampaign(_filteredCampaign.get(position));
                    }

                }
            });
        }

        return v;
    }

    /**
     * Puts the same new list in both fields. Any earlier filter result is dropped until the filter
     * runs again.
     */
    public void setCampaign(List<Campaign> _listCampaign) {
        _filteredCampaign = _listCampaign;
        listCampaignOriginal = _listCampaign;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        final TextView RestaurantName;
        final TextView Title;
        final TextView To;
        final TextView Remaining;
        int position;

        private ViewHolder(TextView RestaurantName, TextView Title, TextView To, TextView Remaining, int position) {
            this.RestaurantName = RestaurantName;
            this.Title = Title;
            this.To = To;
            this.Remaining = Remaining;
            this.position = position;
        }
    }


    @Override
    public Filter getFilter() {

        return new Filter(){

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls this on the UI thread once performFiltering has finished. It swaps
                // the shown list and redraws.
                _filteredCampaign = (List<Campaign>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs this on a worker thread, always over the full list. For example,
                // "SU" becomes "su", so titles beginning "Summer" or "sushi" match, and an empty
                // constraint keeps every campaign.
                FilterResults results = new FilterResults();
                List<Campaign> FilteredArrayNames = new ArrayList<Campaign>();

                // keep the campaigns whose title starts with the typed text, ignoring case
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < listCampaignOriginal.size(); i++) {
                    Campaign dataNames = listCampaignOriginal.get(i);
                    if (dataNames.title.toLowerCase().startsWith(constraint.toString()))  {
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
