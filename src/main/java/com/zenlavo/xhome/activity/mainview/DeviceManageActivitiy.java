/*
 * Shows a grid of device categories that currently have at least one matching device in
 * Global.deviceList, plus a control that opens device search. Categories come from three parallel
 * resource arrays (titles, icons, images) read by the same index and filtered by checkCategory.
 * The grid is rebuilt with a new adapter on every onResume, so devices added on other screens
 * appear when the user comes back. Tapping a category opens DeviceCategoryDetailActivity with that
 * category model as the "category" extra.
 */
package com.zenlavo.xhome.activity.mainview;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.BaseDrawerActivity;
import com.zenlavo.xhome.activity.device.DeviceCategoryDetailActivity;
import com.zenlavo.xhome.activity.device.DeviceSearchActivity;
import com.zenlavo.xhome.adapters.DeviceCategoryAdapter;
import com.zenlavo.xhome.models.DeviceCategoryModel;
import com.zenlavo.xhome.models.DeviceModel;
import com.zenlavo.xhome.utils.Global;

import java.util.ArrayList;
import java.util.Map;

public class DeviceManageActivitiy extends BaseDrawerActivity {

    /**
     * Holds only the categories that pass checkCategory, in resource-array order; grid position i
     * is categorys.get(i).
     */
    ArrayList<DeviceCategoryModel> categorys = new ArrayList<>();

    LinearLayout adddevice_layout;
    GridView category_list;


    DeviceCategoryAdapter mAdapter;

    @Override
    public void onResume(){
        super.onResume();
        // Rebuilding here rather than in onCreate refreshes the grid each time the screen returns;
        // it depends on bindViews having already run in onCreate.
        updateCategory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_device_manage, contentLayout);

        drawerSetCheckedItem(R.id.nav_device_manager);

        bindViews();

        initListeners();

    }


    private void bindViews() {

        adddevice_layout = findViewById(R.id.adddevice_layout);

        category_list = findViewById(R.id.category_list);
    }

    private void updateCategory() {

        // Cleared first so that repeated resumes do not append duplicates.
        if( categorys.size() > 0 ) categorys.clear();

        String array_devicetitle[] = getResources().getStringArray(R.array.device_category_list);
        TypedArray iconArray = getResources().obtainTypedArray(R.array.device_icon_list);
        TypedArray imageArray = getResources().obtainTypedArray(R.array.device_image_list);

        // The icon and image arrays are read at the same index as the titles; a missing entry
        // gives resource id 0.
        for(int i=0; i < array_devicetitle.length; i++) {

            DeviceCategoryModel item = new DeviceCategoryModel();
            item.icon = iconArray.getResourceId(i,0);
            item.image = imageArray.getResourceId(i,0);
            item.title = array_devicetitle[i];

            if( checkCategory(item) ) {
                categorys.add(item);
            }

        }
        // The TypedArrays are recycled once every index has been read.
        iconArray.recycle();
        imageArray.recycle();

        mAdapter = new DeviceCategoryAdapter( this, categorys );
        category_list.setAdapter(mAdapter);

    }

    /**
     * Maps a category, matched by its localized title, to a comma-separated list of functype
     * values. An unknown title leaves the list empty and yields false. A category matches when
     * some device's functype is one of the entries of that list; for example, functype 23 is found
     * in "22,23", functype 2 is not. Null device entries are skipped.
     */
    private Boolean checkCategory( DeviceCategoryModel category ) {

        String tobeCheck = "";

        if( category.title.equals(getResources().getString(R.string.sensors_title))) { // sensors
            tobeCheck = "11,12,13,14,15,16,17,18,19,20,21,27,28,29";
        }
        else if( category.title.equals(getResources().getString(R.string.switch_title))) {  // switch
            tobeCheck = "22,23";
        }
        else if( category.title.equals(getResources().getString(R.string.sirene_title))) { // siren
            tobeCheck = "25";
        }
        else if( category.title.equals(getResources().getString(R.string.lights_title))) { // lights
            tobeCheck = "24,30,41";
        }
        else if( category.title.equals(getResources().getString(R.string.curtain_title))) { // curtain
            tobeCheck = "26";
        }
        else if( category.title.equals(getResources().getString(R.string.locks_title))) { // lock
            tobeCheck = "31";
        }
        else if( category.title.equals(getResources().getString(R.string.thermostat_title))) { // thermostat
            tobeCheck = "32,33,34";
        }


        if( tobeCheck.isEmpty() ) return false;

        for(Map.Entry<String, DeviceModel> device: Global.deviceList.entrySet()){
            DeviceModel mDevice = device.getValue();

            if( mDevice != null ){
                if( mDevice.inTypes(tobeCheck) ) return true;
            }

        }

        return false;
    }

    private void initListeners() {

        adddevice_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =  new Intent(DeviceManageActivitiy.this, DeviceSearchActivity.class);
                DeviceManageActivitiy.this.startActivity(intent);
                DeviceManageActivitiy.this.overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        });

        category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(DeviceManageActivitiy.this, DeviceCategoryDetailActivity.class);
                // Uses the same list the adapter was built from, so the tapped position matches
                // the shown category.
                intent.putExtra("category", categorys.get(i));
                DeviceManageActivitiy.this.startActivity(intent);
                DeviceManageActivitiy.this.overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
            }
        });

    }

}
