package com.lanretra.elacsubs.adapter;

import android.view.View;

/**
 * Volume row callbacks: a device row's volume toggle was bound, and a device's volume changed.
 */
public interface ItemActionListener {

    public void onVolumeToggleBound(View view);

    public void onVolumeChanged(int volume, String address);
}
