/*
 * Binds a list of intelligent scenes to swipeable rows, each with a title, an enable toggle, and
 * edit and delete buttons that a swipe reveals. getView reuses a cached ViewHolder for the row.
 * CheckEnable then decides which enabled flag the toggle reads and writes, looking up schedules
 * through Utils.findScheduleModel by keys built from the scene title. Every tap first closes the
 * row's swipe panel and then reports an action string and the row position to the
 * ListItemClickListener. All MyOnSwipeStatusListener instances share openRows, so opening one row
 * closes the others.
 */
package com.zenlavo.xhome.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.interfaces.ListItemClickListener;
import com.zenlavo.xhome.models.IntelligentSceneModel;
import com.zenlavo.xhome.models.ScheduleModel;
import com.zenlavo.xhome.utils.Utils;
import com.zenlavo.xhome.widgets.SwipeListLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class IntelligentSceneAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * The constructor replaces this empty list with the caller's list, so the rows show that
	 * list's current contents after notifyDataSetChanged.
	 */
	ArrayList<IntelligentSceneModel> intelligentScenes = new ArrayList<IntelligentSceneModel>();
	
	/**
	 * Swipe layouts that are open right now, shared by every row's listener so a newly opened row
	 * can close the rest.
	 */
	private Set<SwipeListLayout> openRows = new HashSet();
	/**
	 * Stays null until setOnItemClickListener is called; taps then still close the row and flip
	 * the toggle, but report nothing.
	 */
	private ListItemClickListener onClickCallback = null;

	public IntelligentSceneAdapter(Context context, ArrayList<IntelligentSceneModel> list) {
		mContext = context;
		intelligentScenes = list;
	}

	public void setOnItemClickListener(ListItemClickListener callback){
		this.onClickCallback = callback;
	}

	@Override
	public int getCount() {
		return intelligentScenes.size();
	}

	@Override
	public Object getItem(int position) {
		return intelligentScenes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it does not stay with a scene when the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflating and looking up views happens only for a new row; a recycled row gets its views
		// from the tag set below.
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_intelligent_scene, null);
			holder = new ViewHolder();
			holder.name = convertView.findViewById(R.id.name);
			holder.edit_btn = convertView.findViewById(R.id.edit_btn);
			holder.delete_btn = convertView.findViewById(R.id.delete_btn);
			holder.sll_main = convertView.findViewById(R.id.sll_main);
			holder.toggle = convertView.findViewById(R.id.toggle);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// Runs on every bind because a recycled row still holds the previous scene's toggle
		// listener and image.
		CheckEnable(intelligentScenes.get(position), position, holder);

		holder.name.setText(intelligentScenes.get(position).title);
		// A new listener on each bind ties the row's current layout to openRows.
		holder.sll_main.setOnSwipeStatusListener(new MyOnSwipeStatusListener(holder.sll_main));
		// A final copy lets the anonymous click listeners reach the holder.
		final ViewHolder topHolder = holder;
		holder.delete_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row folds shut before the callback runs, so a delete or edit does not leave
				// a panel open on the row.
				topHolder.sll_main.setStatus(SwipeListLayout.Status.Close, true);
				if(onClickCallback != null)
					onClickCallback.onListItemClickListener("Delete", position);
			}
		});
		holder.edit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topHolder.sll_main.setStatus(SwipeListLayout.Status.Close, true);
				if(onClickCallback != null)
					onClickCallback.onListItemClickListener("Edit", position);
			}
		});

		return convertView;
	}
	/**
	 * Chooses which enabled flag the toggle shows and flips: the mix schedule's flag when the
	 * scene has triggers, and the date schedule's flag when it has none. It uses the scene's own
	 * flag when that schedule is not found. Flags are ints where 0 means disabled.
	 */
	public void CheckEnable(final IntelligentSceneModel intelligentSceneModel, final int position, ViewHolder holder)
	{
		// find schedule for mix scene
		Boolean has_mix_schedule = false;
		// The key is a fixed prefix plus the title, so scenes with equal titles resolve to the
		// same schedule.
		final ScheduleModel mixSchedule = Utils.findScheduleModel("!@_mix_" + intelligentSceneModel.title);
		if(mixSchedule != null)
			has_mix_schedule = true;

		// find schedule for date scene
		Boolean has_date_schedule = false;
		final ScheduleModel dateSchedule = Utils.findScheduleModel("!@_date_" + intelligentSceneModel.title);
		if(dateSchedule != null)
			has_date_schedule = true;

		// A one-element array lets the anonymous listener change the captured flag and keep it
		// across taps. For example, with enabled 0 the first tap sets 1, shows ic_enable and
		// writes 1 back to the scene.
		final int[] enable = {0};
		final ViewHolder topholder = holder;
		// Set Toggle Button Enable
		if(intelligentSceneModel.triggers.size() > 0 ? !has_mix_schedule : !has_date_schedule) {
			enable[0] = intelligentSceneModel.enabled;
			holder.toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					topholder.sll_main.setStatus(SwipeListLayout.Status.Close, true);
					if(enable[0] == 0)
						enable[0] = 1;
					else
						enable[0] = 0;
					topholder.toggle.setImageResource((enable[0] == 0) ? R.drawable.ic_disable : R.drawable.ic_enable);
					// The scene object is changed in place; the callback gets only the position,
					// so the listener reads the new flag from the model.
					intelligentSceneModel.enabled = enable[0];
					if (onClickCallback != null)
						onClickCallback.onListItemClickListener("Enable", position);
				}
			});
		} else if(intelligentSceneModel.triggers.size() > 0){ // mix scene
			// mixSchedule is non-null here: with triggers present, the first test failed only
			// because a mix schedule was found.
			enable[0] = mixSchedule.enabled;
			holder.toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					topholder.sll_main.setStatus(SwipeListLayout.Status.Close, true);
					if(enable[0] == 0)
						enable[0] = 1;
					else
						enable[0] = 0;
					topholder.toggle.setImageResource((enable[0] == 0) ? R.drawable.ic_disable : R.drawable.ic_enable);
					mixSchedule.enabled = enable[0];
					if (onClickCallback != null)
						onClickCallback.onListItemClickListener("Enable_Mix", position);
				}
			});
		} else { // date scene
			// dateSchedule is non-null here for the same reason: with no triggers, the first test
			// failed only because a date schedule was found.
			enable[0] = dateSchedule.enabled;
			holder.toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					topholder.sll_main.setStatus(SwipeListLayout.Status.Close, true);
					if(enable[0] == 0)
						enable[0] = 1;
					else
						enable[0] = 0;
					topholder.toggle.setImageResource((enable[0] == 0) ? R.drawable.ic_disable : R.drawable.ic_enable);
					dateSchedule.enabled = enable[0];
					if (onClickCallback != null)
						onClickCallback.onListItemClickListener("Enable_Date", position);
				}
			});
		}
		// Paints the starting state once, whichever branch set enable[0]; later taps repaint
		// inside their listeners.
		holder.toggle.setImageResource((enable[0] == 0) ? R.drawable.ic_disable : R.drawable.ic_enable);
	}

	class MyOnSwipeStatusListener implements SwipeListLayout.OnSwipeStatusListener {
		private SwipeListLayout swipeListLayout;

		public MyOnSwipeStatusListener(SwipeListLayout swipeListLayout) {
			this.swipeListLayout = swipeListLayout;
		}

		@Override
		public void onStatusChanged(SwipeListLayout.Status status) {
			// Opening a row closes every row recorded as open, with animation, and then records
			// this one.
			if (status == SwipeListLayout.Status.Open) {
				if (openRows.size() > 0) {
					for (SwipeListLayout s : openRows) {
						s.setStatus(SwipeListLayout.Status.Close, true);
						openRows.remove(s);
					}
				}
				openRows.add(swipeListLayout);
			} else {
				// Any status other than Open removes this row from the set.
				if (openRows.contains(swipeListLayout))
					openRows.remove(swipeListLayout);
			}
		}

		@Override
		public void onStartCloseAnimation() {
		}

		@Override
		public void onStartOpenAnimation() {
		}
	}

	/**
	 * Caches the row's child views so findViewById runs only once for each inflated row.
	 */
	private class ViewHolder {
		public TextView name;
		public Button delete_btn;
		public Button edit_btn;
		public ImageView toggle;
		public SwipeListLayout sll_main;
	}
}
