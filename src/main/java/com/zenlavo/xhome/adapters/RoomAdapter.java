/*
 * Shows rooms as items made of an icon, a title and an image, and highlights the room whose title
 * equals Global.selected_roomimage. The highlighted room gets navy colours and a visible border;
 * every other room gets white colours and no border. Selection lives in Global, so a caller
 * changes it and calls notifyDataSetChanged to move the highlight.
 */
package com.zenlavo.xhome.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.models.RoomModel;
import com.zenlavo.xhome.utils.Global;

import java.util.ArrayList;

public class RoomAdapter extends BaseAdapter{
	
	Context context;
	ArrayList<RoomModel> list;

	public RoomAdapter(Context context, ArrayList<RoomModel> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it does not follow a room when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only new items are inflated and searched for views; recycled items reuse the holder
		// stored in their tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_room, null);
			holder = new ViewHolder();
			holder.room_icon = convertView.findViewById(R.id.room_icon);
			holder.room_title = convertView.findViewById(R.id.room_title);
			holder.room_image = convertView.findViewById(R.id.room_image);
			holder.border_layout = convertView.findViewById(R.id.border_layout);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		
		// Both branches set the tint, text colour and border, so a recycled item drops the
		// previous room's highlight. Rooms with equal titles are all highlighted.
		if(list.get(position).title.equals(Global.selected_roomimage)){
			holder.room_icon.setColorFilter(ContextCompat.getColor(context, R.color.navy));
			holder.room_title.setTextColor(ContextCompat.getColor(context, R.color.navy));
			holder.border_layout.setVisibility(View.VISIBLE);
		}else{
			holder.room_icon.setColorFilter(ContextCompat.getColor(context, R.color.white));
			holder.room_title.setTextColor(ContextCompat.getColor(context, R.color.white));
			holder.border_layout.setVisibility(View.GONE);
		}
		
		holder.room_icon.setImageResource(list.get(position).icon);
		holder.room_title.setText(list.get(position).title);
		holder.room_image.setImageResource(list.get(position).image);

		return convertView;
	}
	
	private class ViewHolder {
		public ImageView room_icon;
		public TextView room_title;
		public ImageView room_image;
		public FrameLayout border_layout;
	}
}
