/*
 * Callback for a tap on a horizontal list entry, given its string and position.
 */
package com.zenlavo.xhome.interfaces;

public interface HorizontalListItemClickListener {
    public void onHorizontalListItemClickListener(String what, int index);
}
