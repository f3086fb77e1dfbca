package com.zenlavo.xhome.interfaces;

/**
 * Callback for a tap on a list entry; the method name is the same as the interface name.
 */
public interface ListItemClickListener {
    public void ListItemClickListener(String what, int index);
}
