/*
 * Shows each SelectedAttribute as a checked CheckBox labelled with its name. Unlike the other
 * adapters here, it also hands its list to the base ArrayAdapter, and its item ids are the
 * attributes' own id values, not positions.
 */
package com.brirovio.apps.foodz.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.model.SelectedAttribute;

import java.util.List;

public class ListAttributeAdapter extends ArrayAdapter<SelectedAttribute> {


    private List<SelectedAttribute> selectedAttributeList;
    private SelectedAttribute selectedAttribute;
    private int resourceId;

    private Context context;

    public ListAttributeAdapter(Context context, int resource, List<SelectedAttribute> list) {
        super(context, resource, list);
        selectedAttributeList = list;
        resourceId = resource;
        this.context = context;
    }

    @Override
    public int getCount() {
        return selectedAttributeList != null ? selectedAttributeList.size() : 0;
    }

    @Override
    public SelectedAttribute getItem(int position) {
        return selectedAttributeList != null ? selectedAttributeList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Returns the attribute's own id, so a row keeps its id if the list is reordered. A null
        // list gives 0.
        return selectedAttributeList != null ? selectedAttributeList.get(position).id : 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View v = view;

        ViewHolder viewHolder;

        if (v == null) {

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = vi.inflate(resourceId, null);

            viewHolder = new ViewHolder(
                    (CheckBox) v.findViewById(R.id.checkBox)
            );

            v.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        selectedAttribute = selectedAttributeList.get(position);

        // Every row is set to checked on each bind, whatever state the box had on a recycled view.
        viewHolder.attrCheck.setChecked(true);
        viewHolder.attrCheck.setText(selectedAttribute.name);

        return v;
    }

    static class ViewHolder {
        final CheckBox attrCheck;

        public ViewHolder(CheckBox attrCheck) {
            this.attrCheck = attrCheck;
        }
    }
}
