/*
 * Holds a single CameraFragment in the drawer activity's content area and forwards the hardware
 * volume keys to it. onCreate creates the fragment with mode CAMERA_VIEW. onResume forces
 * landscape and hides the toolbar when Global.cameraMode is ROOM_VIEW or CAMERA_LIST_CLICK.
 * Orientation changes reported to the activity show or hide the toolbar.
 */
package com.zenlavo.xhome.activity.camera;

import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.zenlavo.xhome.R;
import com.zenlavo.xhome.activity.BaseDrawerActivity;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;

public class CameraViewActivity extends BaseDrawerActivity {
    CameraFragment cameraFragment;
    @Override
    public void onResume() {
        super.onResume();
        // These modes are set by whichever screen opened this one. CameraFragment sets ROOM_VIEW,
        // for example, before it starts this activity.
        if (Global.cameraMode == Constants.ROOM_VIEW || Global.cameraMode == Constants.CAMERA_LIST_CLICK ) {
            // Forcing landscape here makes the stream full screen. The toolbar is hidden directly,
            // without waiting for a configuration callback.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            findViewById(R.id.toolbar).setVisibility(View.GONE);
        }
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraFragment = new CameraFragment();
        Bundle bundle = new Bundle();
        // With CAMERA_VIEW, the fragment's tap handler on the stream does nothing, because it only
        // acts for ROOM_VIEW. So tapping here never opens another copy of this activity.
        bundle.putInt("mode", Constants.CAMERA_VIEW);
        cameraFragment.setArguments(bundle);
        // replace(), rather than add(), leaves only this fragment in content_layout.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

            /* Fragment 교체가 일어나도록 합니다. */
        transaction.replace(R.id.content_layout, cameraFragment).commit();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the toolbar and portrait shows it; any other orientation leaves it
        // unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            /* landscape */
            findViewById(R.id.toolbar).setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        }
    }

    private void hideSystemUI() {
        // Enables immersive sticky mode, and hides nav and status bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // Hides navigation bar
                View.SYSTEM_UI_FLAG_FULLSCREEN | // Hides status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void showSystemUI() {
        // Turns off system-window insets on the base layout before clearing all system UI flags,
        // so the restored bars draw over the content rather than pushing it.
        findViewById(R.id.baseLayout).setFitsSystemWindows(false);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only volume up and down are taken over and consumed, so the system volume does not
        // change. The fragment sends them as zoom. Every other key goes to the default handling.
        if (cameraFragment != null)
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                cameraFragment.onKeyDown(keyCode);
                return true;
            }
        return super.onKeyDown(keyCode, event);
    }
}
