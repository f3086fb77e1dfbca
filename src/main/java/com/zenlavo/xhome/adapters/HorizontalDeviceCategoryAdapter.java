package com.zenlavo.xhome.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.interfaces.HorizontalListItemClickListener;
import com.zenlavo.xhome.models.DeviceCategoryModel;
import com.zenlavo.xhome.utils.Global;

import java.util.ArrayList;

/**
 * Adapter for the horizontal category strip. The selected item is read from
 * Global.selected_devicecategory at bind time.
 */
public class HorizontalDeviceCategoryAdapter extends RecyclerView.Adapter<HorizontalDeviceCategoryAdapter.ViewHolder> {
    // Store a member variable for the device categories
    private ArrayList<DeviceCategoryModel> mDataset = new ArrayList<>();

    // Store the context for easy access
    private Context mContext;

    // Store a member Tag
    public String adapterTAG;

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    static class ViewHolder extends RecyclerView.ViewHolder {

        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        View mView;
        private ImageView category_image;
        private ImageView category_icon;
        private TextView category_title;
        private FrameLayout border_layout;


        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        ViewHolder(View itemView) {
            super(itemView);

            // Stores the itemView so the click listener can be attached to the whole row
            mView = itemView;

            category_image = itemView.findViewById(R.id.category_image);
            category_icon = itemView.findViewById(R.id.category_icon);
            category_title = itemView.findViewById(R.id.category_title);
            border_layout = itemView.findViewById(R.id.border_layout);
        }
    }

    // Pass in the category array into the constructor
    public HorizontalDeviceCategoryAdapter(Context context, ArrayList<DeviceCategoryModel> objects, String adapterTAG) {
        // The list is kept by reference, so changes to it appear after the adapter is notified. A
        // null list makes getItemCount throw.
        mDataset = objects;
        mContext = context;
        this.adapterTAG = adapterTAG;
    }

    private HorizontalListItemClickListener onClickCallback = null;

    // allows clicks events to be caught
    public void setOnItemClickListener(HorizontalListItemClickListener callback) {
        onClickCallback = callback;
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public HorizontalDeviceCategoryAdapter.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. Passing parent still
        // applies the row's layout params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hdevice_category, parent, false);

        // Return a new holder instance
        return new HorizontalDeviceCategoryAdapter.ViewHolder(itemView);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(HorizontalDeviceCategoryAdapter.ViewHolder viewHolder, final int position) {

        // Set item views based on your views and data model
        viewHolder.category_icon.setImageResource(mDataset.get(position).icon);
        viewHolder.category_title.setText(mDataset.get(position).title);
        viewHolder.category_image.setImageResource(mDataset.get(position).image);

        // Both branches set every style, because a recycled holder keeps the look of its last
        // item. The highlight moves only after the adapter is notified of a selection change. An
        // index outside the list highlights nothing.
        if (position == Global.selected_devicecategory) {
            viewHolder.category_icon.setColorFilter(ContextCompat.getColor(mContext, R.color.navy));
            viewHolder.category_title.setTextColor(ContextCompat.getColor(mContext, R.color.navy));
            viewHolder.border_layout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.category_icon.setColorFilter(ContextCompat.getColor(mContext, R.color.white));
            viewHolder.category_title.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            viewHolder.border_layout.setVisibility(View.GONE);
        }
        // position is fixed at bind time and stays current only if the adapter is notified when
        // items move. adapterTAG lets one listener serve several strips.
        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickCallback != null) {
                    onClickCallback.onHorizontalListItemClickListener(adapterTAG, position);
                }
            }
        });
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
