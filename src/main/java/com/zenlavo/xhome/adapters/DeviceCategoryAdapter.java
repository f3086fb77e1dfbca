package com.zenlavo.xhome.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.models.DeviceCategoryModel;

import java.util.ArrayList;

/**
 * Adapter for the device category grid: each cell shows the category's image, icon and title.
 * Cells hold no clickable child, so the grid's own item click reaches the caller.
 */
public class DeviceCategoryAdapter extends BaseAdapter {

	Context context;
	ArrayList<DeviceCategoryModel> list;

	public DeviceCategoryAdapter(Context context, ArrayList<DeviceCategoryModel> list) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_device_category, null);
			holder = new ViewHolder();
			holder.category_icon = convertView.findViewById(R.id.category_icon);
			holder.category_title = convertView.findViewById(R.id.category_title);
			holder.category_image = convertView.findViewById(R.id.category_image);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.category_icon.setImageResource(list.get(position).icon);
		holder.category_title.setText(list.get(position).title);
		holder.category_image.setImageResource(list.get(position).image);

		return convertView;
	}

	/**
	 * Child views cached in the cell's tag, so they are looked up only when a cell is inflated.
	 */
	private class ViewHolder {
		public ImageView category_icon;
		public TextView category_title;
		public ImageView category_image;
	}
}
