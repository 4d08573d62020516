package com.lanretra.elacsubs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as Android does, under Robolectric: the launcher activity of the manifest, with
 * Bluetooth and GPS on, the location permission granted when the app asks for it, and a stand-in
 * subwoofer in range. Prints what the screen shows at the start and once the subwoofer is listed.
 * Run by the README's start command only; it asserts nothing.
 */
public class Start extends AppTestBase {

    @Test
    public void start() {
        DiscoveryActivity activity = startDiscovery(true);
        View screen = activity.getWindow().getDecorView();
        System.out.println("== At the start ==");
        print(screen);

        // Model 0 picks the first entry of serviceUuids.
        subwoofer("00:11:22:33:44:55", "Living Room Sub", 0).advertise();
        // waitFor fails the run if the name does not show within its 1000 rounds.
        waitFor(() -> shows(screen, "Living Room Sub"));
        System.out.println("== With the subwoofer listed ==");
        print(screen);
    }

    private static void print(View view) {
        // A hidden view is skipped together with all its children, because children are reached
        // only below this check.
        if (view.getVisibility() != View.VISIBLE) return;
        // An empty TextView prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
