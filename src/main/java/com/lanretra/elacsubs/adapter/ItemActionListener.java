package com.lanretra.elacsubs.adapter;

import android.view.View;

/**
 * Row callbacks: selection passes the row view, and rename passes the row position and the new
 * name.
 */
public interface ItemActionListener {

    public void onItemSelected(View view);

    public void onItemRenamed(int position, String name);
}
