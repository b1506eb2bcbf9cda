/*
 * Binds a list of Review objects to rows of the layout passed in, and reuses recycled rows through
 * a holder kept in each row's tag. The isUser flag, fixed at construction, decides what each row
 * shows: the restaurant's name and address, or the reviewer's name and picture. getCount, getItem
 * and getView all read the adapter's own reviews field. setReviews replaces that field and makes
 * the list redraw. The rating text gets a background colour picked from the whole-number part of
 * the review's note.
 */
package com.brirovio.apps.foodz.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.model.Review;

import java.util.List;

public class ListReviewAdapter extends ArrayAdapter<Review> {
    private Context context;
    private int layout;
    /**
     * The list that is actually displayed. After setReviews it can be a different object from the
     * one first handed to the ArrayAdapter superclass.
     */
    private List<Review> reviews;
    private Review currentReview;
    /**
     * Fixed for the adapter's life, so every row of one adapter takes the same branch in getView.
     */
    private boolean isUser;

    public ListReviewAdapter(Context context, int textViewResourceId, List<Review> objects, boolean isUser) {
        super(context, textViewResourceId, objects);
        this.context = context;
        layout = textViewResourceId;
        reviews = objects;
        this.isUser = isUser;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list draws nothing and never reaches getItem or
        // getView.
        return reviews != null ? reviews.size() : 0;
    }

    @Override
    public Review getItem(int position) {
        return reviews.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a review when setReviews reorders or
        // replaces the list.
        return position;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
        // Makes the attached list view call getCount and getView again, now against the new list.
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout attributes on the row's root element are not
            // applied from a parent.
            convertView = inflater.inflate(layout, null);
            holder = new ViewHolder((TextView) convertView.findViewById(R.id.reviewer_name),
                    (ImageView) convertView.findViewById(R.id.reviewer_image),
                    (TextView) convertView.findViewById(R.id.review_text),
                    (TextView) convertView.findViewById(R.id.review_rating),
                    (TextView) convertView.findViewById(R.id.review_date),
                    (TextView) convertView.findViewById(R.id.reviewer_level),
                    (TextView) convertView.findViewById(R.id.review_res_adr));
            // Keeping the holder in the tag lets a recycled row skip the findViewById lookups in
            // later calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Overwritten on every call, so the field only ever holds the review bound most recently.
        currentReview = reviews.get(position);
        try {


            // A user's own reviews show the restaurant instead of the reviewer
            if(isUser)
            {
                holder.UserName.setText(currentReview.RestaurantName);
                holder.RestoAdr.setText(currentReview.RestaurantAddress);
                // Visibility is only changed in this branch. This is enough because isUser never
                // changes, so a recycled row never moves to the other branch.
                holder.RestoAdr.setVisibility(View.VISIBLE);
                holder.Foodie.setVisibility(View.GONE);
                holder.UserPicture.setVisibility(View.GONE);
            }else {
                holder.UserName.setText(currentReview.Name);
                // Picture priority is the review's own picture, then the client's picture, then
                // the default profile icon from the Facebook SDK resources.
                if (currentReview.getPicture() != null) {
                    holder.UserPicture.setImageBitmap(currentReview.getPicture());
                } else if (currentReview.Client != null && currentReview.Client.getPicture() != null) {
                    holder.UserPicture.setImageBitmap(currentReview.Client.getPicture());
                } else {
                    holder.UserPicture.setImageDrawable(context.getResources().getDrawable(R.drawable.com_facebook_profile_default_icon));
                }
            }
            holder.Detail.setText(currentReview.Detail);
            // intValue truncates: a note of 3.7 gives rate 3, so the text comes from
            // Helper.round(3.7, 1) and the background is rating_2_3. Notes below 1 skip this
            // block, so the rating view keeps the text and colour it last had.
            int rate = currentReview.Note.intValue();
            if (rate > 0) {
                double rounded = Helper.round(currentReview.Note, 1);
                holder.Note.setText("" + rounded);
                Log.i(context.getPackageName(), "note = " + rounded);
                // Only 1 to 5 have a colour. A truncated note above 5 shows its text but keeps the
                // previous background.
                switch (rate) {
                    case 1: {
                        holder.Note.setBackgroundColor(context.getResources().getColor(R.color.rating_0_1));
                        break;
                    }
                    case 2: {
                        holder.Note.setBackgroundColor(context.getResources().getColor(R.color.rating_1_2));
                        break;
                    }
                    case 3: {
                        holder.Note.setBackgroundColor(context.getResources().getColor(R.color.rating_2_3));
                        break;
                    }
                    case 4: {
                        holder.Note.setBackgroundColor(context.getResources().getColor(R.color.rating_3_4));
                        break;
                    }
                    case 5: {
                        holder.Note.setBackgroundColor(context.getResources().getColor(R.color.rating_4_5));
                        break;
                    }
                }
            }
            // When there is no date, the date view keeps whatever text it already had.
            if (currentReview.DateTime != null)
                holder.Date.setText(Helper.DateToString(currentReview.DateTime));
        } catch (Exception e) {
            // Any exception thrown while binding is logged, and the row is returned with whatever
            // fields were set before the failure.
            Log.e("", "", e);
        }
        return convertView;
    }

    /**
     * Caches the seven child views of one inflated row so they are looked up only once.
     */
    private static class ViewHolder {
        final TextView UserName;
        final ImageView UserPicture;
        final TextView Detail;
        final TextView Note;
        final TextView Date;
        final TextView Foodie;
        final TextView RestoAdr;
        private ViewHolder(TextView UserName, ImageView userPicture, TextView Detail, TextView note, TextView date,TextView foodie, TextView RestoAdr) {
            this.UserName = UserName;
            UserPicture = userPicture;
            this.Detail = Detail;
            Note = note;
            Date = date;
            Foodie = foodie;
            this.RestoAdr = RestoAdr;
        }
    }
}
