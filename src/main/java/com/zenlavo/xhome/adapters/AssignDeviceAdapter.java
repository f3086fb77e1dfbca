/*
 * Lists DeviceModel rows with icon, title and room (desc, or "Not Assigned" when empty), plus an
 * action button. The button's label and look depend on the mode given at construction:
 * SCENE_DETAIL compares each device with Global.current_scene, and ROOM_DETAIL compares it with
 * Global.current_room. Button taps go as "Assign" plus the row position to the listener set with
 * setOnItemClickListener, and the caller carries out the assignment. Rows are recycled through a
 * ViewHolder stored in the view's tag.
 */
package com.zenlavo.xhome.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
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
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;

import java.util.ArrayList;

public class AssignDeviceAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference, so changes made by the owner appear after notifyDataSetChanged.
	 */
	private ArrayList<DeviceModel> list ;
	private ListItemClickListener onClickCallback = null;

	/**
	 * Compared with Constants.SCENE_DETAIL and Constants.ROOM_DETAIL; any other value gives every
	 * row the plain ASSIGN button.
	 */
	private int mode;

	public AssignDeviceAdapter(Context context, ArrayList<DeviceModel> list, int mode) {

		super();
		
		this.context = context;
		this.list = list;
		this.mode = mode;
	}
	
	/**
	 * Until a listener is set, taps on the button do nothing.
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

		// The id is the position, so it does not follow a device when the list is reordered.
		return position;
	}

	private class ViewHolder {
		
		public RelativeLayout test_layout;
		public RelativeLayout assign_layout;

		public ImageView device_icon;
		public TextView device_name;
		public TextView device_desc;
		public TextView assign_text;
	}

	@SuppressWarnings("deprecation")
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_device_assign, null);

            holder = new ViewHolder(); 

            holder.device_name = convertView.findViewById(R.id.device_name);
            holder.device_desc = convertView.findViewById(R.id.device_desc);
            holder.device_icon = convertView.findViewById(R.id.device_icon);
            holder.test_layout = convertView.findViewById(R.id.test_layout);
            holder.assign_layout = convertView.findViewById(R.id.assign_layout);
            holder.assign_text = convertView.findViewById(R.id.assign_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		final DeviceModel model = list.get(position);

        holder.device_icon.setImageResource(model.icon);
        holder.device_name.setText(model.title);
        holder.device_desc.setText(model.desc.isEmpty() ? "Not Assigned" : model.desc);

        // Order matters: the ASSIGNED tests come before the non-empty desc test, so a device
        // already in the current room is not offered REASSIGN. A room and a scene match by whole title.
        if (mode == Constants.SCENE_DETAIL && model.inScene(Global.current_scene.title)){

            holder.assign_text.setText("ASSIGNED");
            holder.assign_layout.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));
			
        } else if (mode == Constants.ROOM_DETAIL && model.desc.equals(Global.current_room.title)){

            holder.assign_text.setText("ASSIGNED");
            holder.assign_layout.setBackgroundColor(ContextCompat.getColor(context, R.color.navy));

        } else if (mode == Constants.ROOM_DETAIL && !model.desc.isEmpty()){

            // Reached only in room mode, for a device already placed in a different room; in scene
            // mode a device that has a room still gets ASSIGN.
            holder.assign_text.setText("REASSIGN");
            holder.assign_layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.assign_selector));
            holder.assign_text.setTextColor(ContextCompat.getColor(context, R.color.white));

        } else {
            holder.assign_text.setText("ASSIGN");
            holder.assign_layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.assign_selector));
            holder.assign_text.setTextColor(ContextCompat.getColor(context, R.color.white));
        }

        holder.assign_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Devices already in the current scene cannot be assigned again
                if (mode == Constants.SCENE_DETAIL && model.inScene(Global.current_scene.title)){
                    return;
                }
                // In room mode an ASSIGNED row still reports the tap; only scene mode is blocked
                // above.
                if (onClickCallback != null){
                    onClickCallback.onListItemClickListener("Assign", position);
                }
            }
        });

		return convertView;
	}
}
