/*
 * Shows one EventLogger's message lines in a ListView, each as a single-line white TextView. The
 * logger pushes changes by calling updateLogger with itself, which also records it for later
 * refreshes and clears. The adapter then takes lines re-read from the log file and shows them in
 * reverse lexicographic order.
 */
package com.zenlavo.xhome.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavo.xhome.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class LoggerListView extends ListView {

    public LoggerListAdapter adapter;
    /**
     * Set only by the two-argument updateLogger; clear and the one-argument updateLogger need that
     * call to have run first.
     */
    private EventLogger logger;

    public LoggerListView(Context context) {
        super(context);
        initializeView(context);
    }

    public LoggerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);
    }

    public LoggerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeView(context);
    }

    public void clear(Context context) {
        logger.clear(context);
    }

    public void updateLogger(Context context) {
        if (adapter != null)
            adapter.update(logger.getLogs(context));
    }

    /**
     * A null logger is ignored and the earlier one is kept.
     */
    public void updateLogger(Context context, EventLogger logger) {
        if (logger != null) {
            this.logger = logger;
            adapter.update(this.logger.getLogs(context));
        }
    }

    @SuppressLint("NewApi")
    private void initializeView(Context context) {
        // Removes the list's background; the SuppressLint annotation silences the NewApi lint
        // check for setBackground.
        this.setBackground(null);
        adapter = new LoggerListAdapter(context);
        setAdapter(adapter);
    }

    //------------------------------------------------------------------------
    // Adapters
    //------------------------------------------------------------------------

    public static class LoggerListAdapter extends BaseAdapter {

        private Context context;
        private LinkedList<String> logs;


        public LoggerListAdapter(Context c) {
            context = c;
            logs = new LinkedList<String>();
        }

        /**
         * Takes the given list as its own and sorts it in place, reversing String.compareTo so "b"
         * comes before "a", then redraws.
         */
        public void update(LinkedList<String> logsUpdate) {
            logs = logsUpdate;
            Collections.sort(logs, new Comparator<String>() {
                @Override
                public int compare(String left, String right) {
                    return left.compareTo(right) * -1;
                }
            });
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return logs.size();
        }

        @Override
        public Object getItem(int position) {
            return logs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as id, so an entry's id changes whenever the list is re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled view already carries its holder as tag; a new one is a bare TextView with
            // pixel padding and minimum height and 12sp text.
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();

                holder.textView = new TextView(context);
                holder.textView.setSingleLine(true);
                holder.textView.setTextColor(context.getResources().getColor(R.color.white));
                holder.textView.setTextSize(12);
                holder.textView.setMinHeight(40);
                holder.textView.setPadding(60, 5, 20, 5);
                holder.textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                view = holder.textView;
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.textView.setText(logs.get(position));

            return view;
        }

        class ViewHolder {
            TextView textView;
        }


    }

}
