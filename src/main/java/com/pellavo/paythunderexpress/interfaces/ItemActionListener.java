/*
 * Callbacks for a list item's click (position and view), removal or edit, by position.
 */
package com.pellavo.paythunderexpress.interfaces;

import android.view.View;

public interface ItemActionListener{
    public void onItemClick(int position, View view);
    public void onItemRemove(int position);
    public void onItemEdit(int position);
}
