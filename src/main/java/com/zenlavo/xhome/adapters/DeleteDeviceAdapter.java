/*
 * Lists DeviceModel rows with icon, title and room, or "Not Assigned" when desc is empty. Taps on
 * the delete area go to the listener set with setOnItemClickListener as "Delete" with the row
 * position, and the caller performs the removal. Rows are recycled through a ViewHolder kept in
 * the view's tag.
 */
package com.zenlavo.xhome.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.interfaces.ListItemClickListener;
import com.zenlavo.xhome.models.DeviceModel;

import java.util.ArrayList;

public class DeleteDeviceAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference; after the owner removes a device, notifyDataSetChanged makes the list
	 * show it.
	 */
	private ArrayList<DeviceModel> list ;
	private ListItemClickListener onClickCallback = null;

	public DeleteDeviceAdapter(Context context, ArrayList<DeviceModel> list)
	{
		super();
		
		this.context = context;
		this.list = list;
	}
	
	/**
	 * With the default null listener, taps on the delete area do nothing.
	 */
	public void setOnItemClickListener(ListItemClickListener onClickCallback){

		this.onClickCallback = onClickCallback;
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int index) {

		return list.get(index);
	}

	@Override
	public long getItemId(int position) {

		// The position doubles as the id, so after a deletion the rows below it take new ids.
		return position;
	}

	//< Item View Holder >
	private class ViewHolder {

		public RelativeLayout test_layout;
		public RelativeLayout delete_layout;

		public ImageView device_icon;
		public TextView device_name;
		public TextView device_desc;
	}

	@SuppressWarnings("deprecation")
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

        // A row is inflated only when there is none to recycle; its view lookups are then cached
        // in the holder.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_device_delete, null);

            holder = new ViewHolder();

            holder.device_name = convertView.findViewById(R.id.device_name);
            holder.device_desc = convertView.findViewById(R.id.device_desc);
            holder.device_icon = convertView.findViewById(R.id.device_icon);
            holder.test_layout = convertView.findViewById(R.id.test_layout);
            holder.delete_layout = convertView.findViewById(R.id.delete_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		DeviceModel model = list.get(position);

		//( show device image... )
        holder.device_icon.setImageResource(model.icon);
        holder.device_name.setText(model.title);
        holder.device_desc.setText(model.desc.isEmpty() ? "Not Assigned" : model.desc);

        // Replaced on every call so a recycled row reports its current position; after a deletion,
        // positions below it shift down by one.
        holder.delete_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (onClickCallback != null){

                    onClickCallback.onListItemClickListener("Delete", position);
                }
            }
        });

		return convertView;
	}
}
