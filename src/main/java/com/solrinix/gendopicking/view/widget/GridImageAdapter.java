/*
 * Feeds a grid with one card per BitmapDesc in the supplied list. Each card shows the item's DESC
 * rendered as HTML and loads its DATA into the thumbnail through Glide. The grid asks getCount for
 * the size and getView for each cell, and reuses a recycled view when one is offered.
 */
package com.solrinix.gendopicking.view.widget;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solrinix.gendopicking.R;
import com.solrinix.gendopicking.control.BitmapDesc;

import java.util.List;

public class GridImageAdapter extends BaseAdapter {

    /**
     * Used both to get the layout inflater and as the context Glide loads images with.
     */
    private final Context mContext;
    private final List<BitmapDesc> feedItemList;

    public GridImageAdapter(Context context, List<BitmapDesc> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }


    @Override
    public int getCount() {
        return feedItemList.size();
    }

    @Override
    public BitmapDesc getItem(int position) {
        return this.feedItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused, and its title and thumbnail are overwritten below; only a
        // null view is inflated fresh.
        View view = convertView;
        try {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.image_card, null);
            }
            TextView edtTitle = view.findViewById(R.id.title);

            ImageView thumbnail = view.findViewById(R.id.thumbnail);

            BitmapDesc item = getItem(position);

            edtTitle.setText((Html.fromHtml(item.DESC)));

            // A failed image load is caught here, so the title set above still shows.
            try {
                Glide
                        .with(mContext)
                        .load(item.DATA)
                        .into(thumbnail);
            } catch (Exception e) {
                e.fillInStackTrace();
            }

        } catch (Exception e) {
            // Any failure is swallowed and the view is returned anyway. It may be unfilled, or
            // null if inflation itself failed.
            e.fillInStackTrace();
        }
        return view;
    }

}
