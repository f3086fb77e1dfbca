/*
 * Lets the user name a new scene and pick a category for it from a grid, then asks the server to
 * create it. The grid is built from three parallel resource arrays (titles, images, icons) that
 * share one index. A tap on a category records its title, and the save button checks the name
 * before calling HttpServiceManager.addScene. On success the callback builds a SceneModel whose
 * icon and image come from the selected title's position in those arrays. It stores that model in
 * Global.sceneList and Global.current_scene, then replaces this screen with SceneDetailActivity.
 */
package com.zenlavo.xhome.activity.scene;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.adapters.SceneAdapter;
import com.zenlavo.xhome.models.SceneModel;
import com.zenlavo.xhome.services.ENUM;
import com.zenlavo.xhome.services.HttpServiceManager;
import com.zenlavo.xhome.services.ServiceListener;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.Utils;
import com.zenlavo.xhome.widgets.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Arrays;

public class SceneCreateActivity extends AppCompatActivity implements View.OnClickListener {

    EditText edit_name;
    Button btn_save;
    ExpandableHeightGridView category_list;
    /**
     * Title of the chosen category, kept equal to Global.selected_sceneimage; the success callback
     * finds the icon and image by this title.
     */
    String selected_sceneimage = "";
    ArrayList<SceneModel> scenes;
    SceneAdapter mAdapter;
    HttpServiceManager serviceManager;
    ScrollView scrollView;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_scene_create);

        // Clears shared selections in Global so this screen does not start from a device or
        // category picked on an earlier screen.
        Global.current_device = null;
        Global.selected_sceneimage = "";

        bindViews();
        initListeners();
        // Runs after initListeners because it fills scenes and mAdapter, which the item-click
        // listener reads; no tap can arrive before onCreate returns.
        updateSceneCategory();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void bindViews() {
        edit_name = findViewById(R.id.edit_name);
        btn_save = findViewById(R.id.btn_save);
        category_list = findViewById(R.id.category_list);
        category_list.setExpanded(true);

        scrollView = findViewById(R.id.scrollView);
    }

    private void initListeners() {
        serviceManager = HttpServiceManager.getInstance();
        btn_save.setOnClickListener(this);

        category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes scenes, which holds the resource arrays in their own order,
                // so the stored title is always one of the entries in scene_title_list.
                Global.selected_sceneimage = scenes.get(i).title;
                selected_sceneimage = scenes.get(i).title;
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                // Redraws the grid so it reflects the new selection.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_save:
                addScene();
                break;
        }
    }

    private void addScene() {
        String name = edit_name.getText().toString();
        if(name.isEmpty()) {
            Utils.showAlert(this, "Warning", "Name can't be empty.");
            return;
        }

        // Scenes are keyed by name in Global.sceneList, so a second scene with the same name would
        // overwrite the first on put.
        if(Global.sceneList.containsKey(name)) {
            Utils.showAlert(this, "Warning", "This Scene Already Exist.");
            return;
        }

        // updateSceneCategory already sets this default, so the fallback only matters if the field
        // was emptied later.
        if(selected_sceneimage.isEmpty()) {
            selected_sceneimage = "Custom Scene";
        }
        // The dialog stays up until one of the addScene_listener callbacks calls dismissProgress.
        progressDialog = ProgressDialog.show(this, "", "Create New Scene Now...");
        serviceManager.addScene(name, selected_sceneimage, addScene_listener);
    }

    ServiceListener addScene_listener = new ServiceListener() {
        @Override
        public void OnSuccess(Object result, ENUM.SERVICE_TYPE service_type) {
            // The name is read again from the field and used both as the model's title and as its
            // Global.sceneList key.
            String title = edit_name.getText().toString();
            String[] section_title_list = getResources().getStringArray(R.array.scene_title_list);
            TypedArray section_image_list = getResources().obtainTypedArray(R.array.scene_image_list);
            TypedArray section_icon_list = getResources().obtainTypedArray(R.array.scene_icon_list);

            // Finds the category's position in the title array. For example, with titles ["Custom
            // Scene", "Home", "Away"] and "Away" selected, index is 2, and the icon and image are
            // read at position 2.
            int index = new ArrayList<String>(Arrays.asList(section_title_list)).indexOf(selected_sceneimage);

            SceneModel sceneModel = new SceneModel();
            sceneModel.title = title;
            sceneModel.icon = section_icon_list.getResourceId(index, 0);
            sceneModel.image = section_image_list.getResourceId(index, 0);
            // TypedArrays from obtainTypedArray must be recycled once their values have been read.
            section_icon_list.recycle();
            section_image_list.recycle();

            Global.sceneList.put(title, sceneModel);
            dismissProgress();

            setResult(RESULT_OK);

            // SceneDetailActivity reads Global.current_scene in onCreate, so it must be set before
            // startActivity.
            Global.current_scene = sceneModel;
            Intent intent = new Intent(SceneCreateActivity.this, SceneDetailActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);

            // Finishing removes the creation screen, so going back from the detail screen skips
            // it.
            finish();
        }

        @Override
        public void OnFailed(ENUM.SERVICE_TYPE type) {
            dismissProgress();
            Toast.makeText(SceneCreateActivity.this, "Create Scene Operation Failure.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Checks the dialog first, so calling this with no dialog or an already dismissed one does
     * nothing.
     */
    private void dismissProgress() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The three arrays are read by the same index i, so entry i of each describes one category; a
     * missing resource id yields 0.
     */
    private void updateSceneCategory() {
        String[] section_title_list = getResources().getStringArray(R.array.scene_title_list);
        TypedArray section_image_list = getResources().obtainTypedArray(R.array.scene_image_list);
        TypedArray section_icon_list = getResources().obtainTypedArray(R.array.scene_icon_list);

        scenes = new ArrayList<SceneModel>();

        for(int i = 0; i < section_title_list.length; i++) {
            SceneModel model = new SceneModel();
            model.title = section_title_list[i];
            model.image = section_image_list.getResourceId(i, 0);
            model.icon = section_icon_list.getResourceId(i, 0);
            scenes.add(model);
        }
        section_image_list.recycle();
        section_icon_list.recycle();

        mAdapter = new SceneAdapter(SceneCreateActivity.this, scenes, Constants.SCENE_CREATE);
        category_list.setAdapter(mAdapter);
        // Starts with "Custom Scene" selected, so saving without tapping a category uses that
        // title.
        Global.selected_sceneimage = "Custom Scene";
        selected_sceneimage = "Custom Scene";
        mAdapter.notifyDataSetChanged();
    }
}
