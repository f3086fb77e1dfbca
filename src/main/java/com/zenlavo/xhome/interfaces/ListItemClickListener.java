package com.zenlavo.xhome.interfaces;

/**
 * Callback for a tap on a list entry, given an identifying string and its position.
 */
public interface ListItemClickListener {
    public void onListItemClickListener(String what, int index);
}
