/*
 * Shows a grid of image files whose paths are held in photosList, one square cell per path.
 * getView inflates a cell only when no recycled view is offered, sizing it and caching its
 * ImageView in a ViewHolder stored as the view tag. On every call, for a new or a recycled cell,
 * setData then loads the file at that position through Glide.
 */
package com.solvolix.dslrblur.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.solvolix.dslrblur.R;

import java.io.File;
import java.util.ArrayList;

public class green_PhotoAdapter extends BaseAdapter {
    private ArrayList<String> photosList;
    private Context context;

    public green_PhotoAdapter(ArrayList<String> photosList, Context context) {
        this.photosList = photosList;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The list passed to the constructor is kept by reference, so changes made to it show
        // after notifyDataSetChanged.
        return photosList.size();
    }

    @Override
    public Object getItem(int i) {
        return photosList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so an item's id changes when items before it are added or
        // removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_photos_green, null);


            setView(convertView, holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setData(position, holder);

        return convertView;
    }


    private void setView(View convertView, final ViewHolder holder) {

        // Each cell is a square whose side is half of the screen width after 25 dp of spacing is
        // taken away; on a 1080 px wide screen at density 3 that is (1080 - 75) / 2 = 502 px.
        convertView.setLayoutParams(new AbsListView.LayoutParams((int) ((context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDisplayMetrics().density * 25) / 2), (int) ((context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDisplayMetrics().density * 25) / 2)));

        holder.img_images = convertView.findViewById(R.id.img_images);

    }

    private void setData(final int pos, final ViewHolder holder) {
        File imgFile = new File(photosList.get(pos));
        // Glide replaces any earlier request on a reused ImageView, so a recycled cell shows this
        // position's file; centerCrop fills the square and the image cross-fades in.
        Glide.with(context)
                .load(imgFile)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions().centerCrop())
                .into(holder.img_images);

    }

    class ViewHolder {
        ImageView img_images;
    }
}
