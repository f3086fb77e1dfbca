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
import com.zenlavo.xhome.models.RoomModel;
import com.zenlavo.xhome.utils.Global;

import java.util.ArrayList;

/**
 * Adapter for the horizontal room strip. The selected room is read from Global.selected_room at
 * bind time.
 */
public class HorizontalRoomAdapter extends RecyclerView.Adapter<HorizontalRoomAdapter.ViewHolder> {
    // Store a member variable for the rooms
    private ArrayList<RoomModel> mDataset = new ArrayList<>();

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
        private ImageView room_icon;
        private ImageView room_image;
        private TextView room_title;
        private FrameLayout border_layout;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        ViewHolder(View itemView) {
            super(itemView);

            // Stores the itemView so the click listener can be attached to the whole row
            mView = itemView;

            room_icon = itemView.findViewById(R.id.room_icon);
            room_image = itemView.findViewById(R.id.room_image);
            room_title = itemView.findViewById(R.id.room_title);
            border_layout = itemView.findViewById(R.id.border_layout);
        }
    }

    // Pass in the room array into the constructor
    public HorizontalRoomAdapter(Context context, ArrayList<RoomModel> objects, String adapterTAG) {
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
    public HorizontalRoomAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. Passing parent still
        // applies the row's layout params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hroom, parent, false);

        // Return a new holder instance
        return new HorizontalRoomAdapter.ViewHolder(itemView);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(HorizontalRoomAdapter.ViewHolder viewHolder, final int position) {

        // Set item views based on your views and data model
        viewHolder.room_icon.setImageResource(mDataset.get(position).icon);
        viewHolder.room_image.setImageResource(mDataset.get(position).image);
        viewHolder.room_title.setText(mDataset.get(position).title);

        // Both branches set every style, because a recycled holder keeps the look of its last
        // item. The highlight moves only after the adapter is notified of a selection change. An
        // index outside the list highlights nothing.
        if (position == Global.selected_room) {
            viewHolder.room_icon.setColorFilter(ContextCompat.getColor(mContext, R.color.navy));
            viewHolder.room_title.setTextColor(ContextCompat.getColor(mContext, R.color.navy));
            viewHolder.border_layout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.room_icon.setColorFilter(ContextCompat.getColor(mContext, R.color.white));
            viewHolder.room_title.setTextColor(ContextCompat.getColor(mContext, R.color.white));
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
