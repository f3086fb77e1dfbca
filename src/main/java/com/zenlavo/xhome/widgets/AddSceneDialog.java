/*
 * A dialog that asks for a new scene name and hands it to the listener when OK is pressed.
 * showDialog builds the views and must be called first. An empty name, or one already used as a
 * key in Global.sceneList, raises an alert and leaves the dialog open.
 */
package com.zenlavo.xhome.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.models.SceneModel;
import com.zenlavo.xhome.utils.Global;
import com.zenlavo.xhome.utils.Utils;

public class AddSceneDialog extends Dialog {
    Context mContext;
    EditText edit_scene;
    AddSceneListener _listener;

    public interface AddSceneListener {
        void onOkButtonPressed(String name);
    }

    public AddSceneDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(AddSceneListener listener) {
        this._listener = listener;
    }

    public void showDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.dialog_add_scene);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = edit_scene.getText().toString();
                if (name.isEmpty()) {
                    Utils.showAlert(mContext, "Warning",
                            "Make sure you complete all of the fields.\n" +
                                    "Scene name is missing.");
                    return;
                }
                // This is an exact key lookup, so names that differ only in case or spacing count
                // as new. A name made only of spaces also passes the empty check.
                SceneModel res = Global.sceneList.get(name);
                if (res != null) {
                    Utils.showAlert(mContext, "Warning", "This scene already Exist.");
                    return;
                }
                // Only the name is passed on; the listener must be set, as it is used without a
                // check.
                _listener.onOkButtonPressed(name);
                dismiss();
            }
        });
        edit_scene = findViewById(R.id.edit_scene);
        show();
    }
}
