/*
 * Shows a grid of router settings built from two parallel resource arrays, one of titles and one
 * of icons, and opens another screen when an entry is tapped. setupSettings pairs entry i of each
 * array into a SettingModel list that the inner adapter serves, inflating or reusing a view for
 * each cell. The click listener maps position 0 to WifiSettingActivity and position 1 to
 * WIfiModeActivity, and ignores any other position.
 */
package com.zenlavo.xhome.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.router.WIfiModeActivity;
import com.zenlavo.xhome.activity.router.WifiSettingActivity;
import com.zenlavo.xhome.models.SettingModel;

import java.util.ArrayList;

public class SettingRouterActivity extends AppCompatActivity {

    GridView setting_list;
    SettingAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_router);

        // setupSettings needs setting_list from bindViews because it sets the adapter on it.
        bindViews();
        setupSettings();
        initListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    private void bindViews(){
        setting_list = findViewById(R.id.setting_list);
    }
    private void setupSettings(){
        String[] setting_titles = getResources().getStringArray(R.array.select_router_list);
        // The loop counts the titles, so icon entry i goes with title i; getResourceId falls back
        // to 0 where entry i is not a resource.
        TypedArray setting_icon_resources = getResources().obtainTypedArray(R.array.select_router_icon_list);
        ArrayList<SettingModel> list = new ArrayList<>();
        for(int i = 0; i < setting_titles.length; i++){
            SettingModel settingModel = new SettingModel();
            settingModel.set_setting_icon(setting_icon_resources.getResourceId(i, 0));
            settingModel.set_setting_title(setting_titles[i]);
            list.add(settingModel);
        }
        mAdapter = new SettingAdapter(this, list);
        setting_list.setAdapter(mAdapter);
    }

    private void initListeners(){
        setting_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past 1 leave this null, so with three titles a tap on the third
                // (position 2) opens nothing.
                Class gotoActivity = null;
                switch (position){
                    case 0:
                        gotoActivity = WifiSettingActivity.class;
                        break;
                    case 1:
                        gotoActivity = WIfiModeActivity.class;
                        break;
                }
                if(gotoActivity != null){
                    Intent intent = new Intent(SettingRouterActivity.this, gotoActivity);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
                }
            }
        });
    }

    /**
     * Serves the prepared list to the grid; getItemId returns the position itself because the
     * models carry no id of their own.
     */
    private class SettingAdapter extends BaseAdapter {
        Context context;
        ArrayList<SettingModel> list;

        public SettingAdapter(Context context, ArrayList<SettingModel> list){
            this.context = context;
            this.list = list;
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;
            // With no view to recycle, the cell is inflated and its two child views are cached in
            // a ViewHolder tag, so a reused cell skips findViewById.
            if (v == null){
                LayoutInflater v_inflater = (LayoutInflater)this.context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                v = v_inflater.inflate(R.layout.item_setting, null);
                holder = new ViewHolder();
                holder.setting_icon = v.findViewById(R.id.setting_icon);
                holder.setting_title = v.findViewById(R.id.setting_title);
                v.setTag(holder);
            }else{
                holder = (ViewHolder)v.getTag();
            }

            // Both fields are set on every call, because a recycled cell may still show another
            // row's icon and title.
            holder.setting_icon.setImageResource(list.get(position).get_setting_icon());
            holder.setting_title.setText(list.get(position).get_setting_title());
            return v;
        }

        private class ViewHolder{
            public ImageView setting_icon;
            public TextView  setting_title;
        }
    }
}
