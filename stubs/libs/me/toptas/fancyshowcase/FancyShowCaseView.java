// Stand-in for FancyShowCaseView of the FancyShowCase library (me.toptas.fancyshowcase), which no
// registry here serves. Shows a title over the activity, below the focused view, until tapped.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FancyShowCaseView extends FrameLayout {

    private final Activity activity;
    private final View focusView;
    private final TextView titleView;

    private FancyShowCaseView(Activity activity, View focusView, String title) {
        super(activity);
        this.activity = activity;
        this.focusView = focusView;
        titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The whole overlay is tinted, the focused view too, while the library leaves a clear
        // shape around the focused view.
        setBackgroundColor(Color.parseColor("#b3000000"));
        setOnClickListener(v -> ((ViewGroup) getParent()).removeView(this));
    }

    public void show() {
        ((ViewGroup) activity.getWindow().getDecorView())
                .addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Placed here because the focused view may get its place in the same layout pass.
        int[] location = new int[2];
        // A builder given no focusOn makes this throw NullPointerException, while the library then
        // shows the title without a focus.
        focusView.getLocationInWindow(location);
        titleView.setY(location[1] + focusView.getHeight());
    }

    public static class Builder {
        private final Activity activity;
        private View focusView;
        private String title;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(activity, focusView, title);
        }
    }
}
