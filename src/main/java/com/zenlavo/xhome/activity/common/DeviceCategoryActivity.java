/*
 * Shows a grid of device categories and opens SelectDeviceActivity for the tapped one. The "mode"
 * extra picks one of three sets of parallel resource arrays (titles, icons, images), builds a
 * category model for each title, and passes the same mode on to the next screen. In room-create
 * and intelligent-scene modes this screen finishes after the tap, so Back skips it.
 */
package com.zenlavo.xhome.activity.common;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.adapters.DeviceCategoryAdapter;
import com.zenlavo.xhome.models.DeviceCategoryModel;
import com.zenlavo.xhome.utils.Constants;

import java.util.ArrayList;

public class DeviceCategoryActivity extends AppCompatActivity {
    GridView devicecategory_list;
    DeviceCategoryAdapter mAdapter;
    /**
     * Positions in this list match grid positions, which the click listener relies on.
     */
    ArrayList<DeviceCategoryModel> categorys = new ArrayList<>();
    int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_category);
        // A missing extra reads as 0, which falls into the default category set.
        mode = getIntent().getIntExtra("mode", 0);
        bindViews();
        initListeners();
        updateCategory();
    }

    private void bindViews(){
        devicecategory_list = findViewById(R.id.devicecategory_list);
    }

    private void updateCategory(){
        String[] titles;
        TypedArray icons;
        TypedArray images;

        // Trigger mode uses the trigger arrays, and COMPS or SCENE_DETAIL use the comps arrays.
        // Any other mode, including 0, uses the full list.
        if (mode == Constants.INTELLIGENT_SCENE_DETAIL_TRIGGER){
            titles = getResources().getStringArray(R.array.device_category_list_trigger);
            icons = getResources().obtainTypedArray(R.array.device_icon_list_trigger);
            images = getResources().obtainTypedArray(R.array.device_image_list_trigger);
        } else if (mode == Constants.INTELLIGENT_SCENE_DETAIL_COMPS || mode == Constants.SCENE_DETAIL) {
            titles = getResources().getStringArray(R.array.device_category_list_comps);
            icons = getResources().obtainTypedArray(R.array.device_icon_list_comps);
            images = getResources().obtainTypedArray(R.array.device_image_list_comps);
        } else {
            titles = getResources().getStringArray(R.array.device_category_list);
            icons = getResources().obtainTypedArray(R.array.device_icon_list);
            images = getResources().obtainTypedArray(R.array.device_image_list);
        }

        // The title count drives the loop, and the icon and image arrays are read at the same
        // index. An index an array lacks gives resource id 0. For example, with 5 titles and 4
        // icons, the fifth category gets icon 0.
        for(int i = 0; i < titles.length; i ++){
            DeviceCategoryModel category = new DeviceCategoryModel();
            category.icon = icons.getResourceId(i, 0);
            category.image = images.getResourceId(i, 0);
            category.title = titles[i];
            categorys.add(category);
        }

        mAdapter = new DeviceCategoryAdapter(this, categorys);
        devicecategory_list.setAdapter(mAdapter);
        // Recycling is done only after every id has been copied into the models, so the adapter
        // never reads the TypedArrays.
        icons.recycle();
        images.recycle();
    }

    private void initListeners(){
        devicecategory_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent;
                intent = new Intent(DeviceCategoryActivity.this, SelectDeviceActivity.class);
                intent.putExtra("mode", mode);
                // The model travels as an Intent extra, so the next screen receives a serialized
                // copy, not this list's object.
                intent.putExtra("category", categorys.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
                // Finishing in these modes removes this screen from the back stack; in other modes
                // Back returns here.
                if (mode == Constants.ROOM_CREATE || mode == Constants.INTELLIGENT_SCENE_DETAIL_TRIGGER || mode == Constants.INTELLIGENT_SCENE_DETAIL_COMPS)
                    finish();
            }
        });
    }
}
