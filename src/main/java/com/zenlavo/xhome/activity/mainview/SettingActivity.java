/*
 * Shows the settings menu as a grid, built from a title array and an icon array in the same order,
 * and opens the chosen settings screen on a tap. onCreate inflates the layout into the drawer's
 * content area, marks the settings item in the drawer, binds the grid, fills it, and then attaches
 * the click listener. Positions 0, 1 and 2 open the account, router and system settings screens,
 * in that order; any other position does nothing.
 */
package com.zenlavo.xhome.activity.mainview;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.BaseDrawerActivity;
import com.zenlavo.xhome.activity.setting.SettingAccountActivity;
import com.zenlavo.xhome.activity.setting.SettingRouterActivity;
import com.zenlavo.xhome.activity.setting.SettingSystemActivity;
import com.zenlavo.xhome.models.SettingModel;

import java.util.ArrayList;

public class SettingActivity extends BaseDrawerActivity
{
    GridView setting_list;

    SettingAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same grid layout also serves the scene selection screen, so the grid id must stay
        // the same in both.
        getLayoutInflater().inflate(R.layout.activity_main_settings, contentLayout);

        drawerSetCheckedItem(R.id.nav_settings);

        bindViews();

        setupSettings();

        initListeners();


    }


    private void bindViews() {
        setting_list = findViewById(R.id.setting_list);
    }

    private void setupSettings() {

        // Titles and icons are paired by index; the length of the title array decides how many
        // entries appear, and a missing icon reads as resource id 0.
        String[] settinglist = getResources().getStringArray(R.array.setting_title_list);
        TypedArray icons = getResources().obtainTypedArray(R.array.setting_icon_list);
        ArrayList<SettingModel> settings = new ArrayList<SettingModel>();
        for (int i = 0; i<settinglist.length; i++) {
            SettingModel setting = new SettingModel();
            setting.set_setting_icon(icons.getResourceId(i, 0));
            setting.set_setting_title(settinglist[i]);
            settings.add(setting);
        }
        // Recycling the typed array after the loop releases it once every icon id has been copied
        // into a model.
        icons.recycle();

        mAdapter = new SettingAdapter(SettingActivity.this, settings);
        setting_list.setAdapter(mAdapter);

    }

    private void initListeners() {
        setting_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Class<?> current_class = null;
                // Cases follow the order of setting_title_list, so a change in that array's order
                // needs a matching change here; an unmatched position leaves the class null and
                // skips the launch.
                switch(position) {
                    case 0:
                        current_class = SettingAccountActivity.class;
                        break;
                    case 1:
                        current_class = SettingRouterActivity.class;
                        break;
                    case 2:
                        current_class = SettingSystemActivity.class;
                        break;
                }

                if(current_class != null) {
                    Intent intent = new Intent(SettingActivity.this, current_class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
                }

            }
        });
    }


    /**
     * Adapter over the list built in setupSettings; with no ids of their own, items use their
     * position as their id.
     */
    private class SettingAdapter extends BaseAdapter {
        ArrayList<SettingModel> list;
        Context context;
        public SettingAdapter(Context context, ArrayList<SettingModel> list) {
            this.context = context;
            this.list=list;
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
        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder viewHolder = null;
            // New rows are inflated only when the grid passes no view to recycle; the ViewHolder
            // caches the row's icon and title views in the view's tag, so a reused row skips the
            // view lookups.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_setting, null);
                viewHolder = new ViewHolder();

                viewHolder.setting_icon = view.findViewById(R.id.setting_icon);
                viewHolder.setting_title = view.findViewById(R.id.setting_title);

                view.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder)view.getTag();
            }

            // Icon and title are set every time, because a recycled row would otherwise keep the
            // values of the item it showed before.
            viewHolder.setting_icon.setImageResource(list.get(position).get_setting_icon());
            viewHolder.setting_title.setText(list.get(position).get_setting_title());
            return view;
        }

        private class ViewHolder {
            public ImageView setting_icon;
            public TextView setting_title;
        }
    }



}
