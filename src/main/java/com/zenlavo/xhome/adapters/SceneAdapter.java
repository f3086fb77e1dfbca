/*
 * Binds a list of scene models to list rows, inflating item_scene once per row view and keeping
 * its child views in a ViewHolder stored in the view's tag. Each bind highlights the row whose
 * title matches the globally selected scene. It hides or shows the activate button by title and
 * mode. It sends button taps to the registered EditBtnListener with the row's position.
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
import com.zenlavo.xhome.models.SceneModel;
import com.zenlavo.xhome.utils.Constants;
import com.zenlavo.xhome.utils.Global;

import java.util.ArrayList;

public class SceneAdapter extends BaseAdapter {
    Context context;
    ArrayList<SceneModel> list;
    int mode;
    /**
     * Callback for the activate button; it receives the list position of the row whose button was
     * tapped.
     */
    public interface EditBtnListener {
        public void onButtonPressed (int index);
    }
    EditBtnListener listener;

    public SceneAdapter (Context context, ArrayList<SceneModel> list, int mode) {
        this.context = context;
        this.list = list;
        this.mode = mode;
    }

    /**
     * Must be set before any activate button is tapped, because the click handler calls it
     * directly.
     */
    public void setListener (EditBtnListener _listener) {
        listener = _listener;
    }
    @Override

    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int i) {
        return this.list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        public ImageView scene_icon;
        public TextView scene_title;
        public ImageView scene_image;
        public ImageView btn_activate;
        public FrameLayout border_layout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // stored in the tag; otherwise the holder is read back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_scene, null);

            viewHolder = new ViewHolder();
            viewHolder.scene_icon = convertView.findViewById(R.id.scene_icon);
            viewHolder.scene_title = convertView.findViewById(R.id.scene_title);
            viewHolder.scene_image = convertView.findViewById(R.id.scene_image);
            viewHolder.btn_activate = convertView.findViewById(R.id.btn_activate);
            viewHolder.border_layout = convertView.findViewById(R.id.border_layout);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Both branches set tint, text colour and border, so a recycled row that was highlighted
        // is reset when it shows an unselected scene.
        if (list.get(position).title.equals(Global.selected_sceneimage)) {
            viewHolder.scene_icon.setColorFilter(ContextCompat.getColor(context, R.color.navy));
            viewHolder.scene_title.setTextColor(ContextCompat.getColor(context, R.color.navy));
            viewHolder.border_layout.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.scene_icon.setColorFilter(ContextCompat.getColor(context, R.color.white));
            viewHolder.scene_title.setTextColor(ContextCompat.getColor(context, R.color.white));
            viewHolder.border_layout.setVisibility(View.GONE);
        }

        // The activate button is hidden for the "Add New" entry and in modes 21 and 17, and shown
        // again on every other row, since a recycled row may come from the "Add New" entry.
        viewHolder.btn_activate.setVisibility(list.get(position).title.equals("Add New") || mode == Constants.SCENE_CREATE || mode == Constants.INTELLIGENT_SCENE_ADD_SCENE ? View.GONE : View.VISIBLE);
        viewHolder.scene_title.setText(list.get(position).title);
        viewHolder.scene_icon.setImageResource(list.get(position).icon);
        viewHolder.scene_image.setImageResource(list.get(position).image);

        // A new listener is set on every bind so the captured position matches the row now shown,
        // not the one the recycled view held before.
        viewHolder.btn_activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onButtonPressed(position);
            }
        });

        return convertView;
    }
}
