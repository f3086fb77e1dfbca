/*
 * Lists DeviceModel rows with icon, title and room, or "Not Assigned" when desc is empty. Taps on
 * the connect area go to the listener set with setOnItemClickListener, with an empty action string
 * and the row position. Rows are recycled through a ViewHolder kept in the view's tag.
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

public class ConnectDeviceAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference; changes made by the owner appear after notifyDataSetChanged.
	 */
	private ArrayList<DeviceModel> list ;
	private ListItemClickListener onClickCallback = null;
	
	public ConnectDeviceAdapter(Context context, ArrayList<DeviceModel> list) {

		super();
		
		this.context = context;
		this.list = list;
	}
	
	/**
	 * With the default null listener, taps on the connect area do nothing.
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

		// The position doubles as the id, so ids do not follow devices when the list changes.
		return position;
	}

	//< Item View Holder >
	private class ViewHolder {

		public RelativeLayout test_layout;
		public RelativeLayout connect_layout;

		public ImageView device_icon;
		public TextView device_name;
		public TextView device_desc;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

        // A row is inflated only when there is none to recycle; its view lookups are then cached
        // in the holder.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_device_connect, null);

            holder = new ViewHolder();

            holder.device_name = convertView.findViewById(R.id.device_name);
            holder.device_desc = convertView.findViewById(R.id.device_desc);
            holder.device_icon = convertView.findViewById(R.id.device_icon);
            holder.test_layout = convertView.findViewById(R.id.test_layout);
            holder.connect_layout = convertView.findViewById(R.id.connect_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		DeviceModel model = list.get(position);

        holder.device_icon.setImageResource(model.icon);
        holder.device_name.setText(model.title);
        holder.device_desc.setText(model.desc.isEmpty() ? "Not Assigned" : model.desc);

        // A new listener is set on every call so a recycled row reports its current position, not
        // the one it was created for.
        holder.connect_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (onClickCallback != null){

                    onClickCallback.onListItemClickListener("", position);
                }
            }
        });

		return convertView;
	}
}
