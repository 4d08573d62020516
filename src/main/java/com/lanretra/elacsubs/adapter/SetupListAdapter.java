/*
 * Builds the eight fixed rows of the setup list: a phase slider, a delay slider, an Auto EQ
 * switch, and title rows that SetupActivity opens by position. Each row reads its values from the
 * DeviceRepository singleton's active state every time it is drawn, and the sliders and the switch
 * write back through that repository. The rows carry no item data, because getItem and getItemId
 * return constants, so position is the only key.
 */
package com.lanretra.elacsubs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lanretra.elacsubs.R;
import com.lanretra.elacsubs.custom.ThrottledSlider;
import com.lanretra.elacsubs.data.DeviceRepository;

public class SetupListAdapter extends BaseAdapter {

    /**
     * Singleton fetched with the adapter's context; the active state may be null, so each
     * active-state read below checks for it first.
     */
    DeviceRepository repository;
    Context context;

    public SetupListAdapter(Context context) {
        this.context = context;
        repository = DeviceRepository.getInstance(this.context);
    }

    @Override
    public int getCount() {
        // Fixed at eight rows, matching positions 0 to 7 handled in getView and in SetupActivity's
        // click handler.
        return 8;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        // Each call inflates a new row and ignores convertView, so every row gets listeners bound
        // for its own position and the current state.
        LayoutInflater inflater = LayoutInflater.from(context);
        TextView label1, label3, label4;
        ThrottledSlider slider;
        switch (position) {
            case 0:
                convertView = inflater.inflate(R.layout.setup_list_item_seeker, parentView, false);
                label1 = (TextView) convertView.findViewById(R.id.label1);
                final TextView phaseValue = (TextView) convertView.findViewById(R.id.label2);
                label3 = (TextView) convertView.findViewById(R.id.label3);
                label4 = (TextView) convertView.findViewById(R.id.label4);
                label1.setText("Phase");
                if (repository.getActiveState() != null)
                    phaseValue.setText("" + repository.getActiveState().getBand1().getFrequency());
                label3.setText("0°");
                label4.setText("360°");
                slider = (ThrottledSlider) convertView.findViewById(R.id.seeker);
                // The range is set before the progress, so a stored phase of up to 360 is not cut
                // to a smaller earlier maximum.
                slider.setMax(360);
                if (repository.getActiveState() != null)
                    slider.setProgress(repository.getActiveState().getBand1().getFrequency());
                slider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.OnThrottledSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        phaseValue.setText("" + i);
                    }

                    @Override
                    public void onThrottledValue(int value) {
                        phaseValue.setText("" + value);
                        // With no active state there is no band 1 to change.
                        if (repository.getActiveState() == null) return;
                        // Stores the phase in band 1's frequency field first, so applyEqualizer
                        // receives the updated band.
                        repository.getActiveState().getBand1().setFrequency(value);
                        repository.applyEqualizer(repository.getActiveState().getBand1());
                    }
                });
                break;
            case 1:
                convertView = inflater.inflate(R.layout.setup_list_item_seeker, parentView, false);
                label1 = (TextView) convertView.findViewById(R.id.label1);
                final TextView delayValue = (TextView) convertView.findViewById(R.id.label2);
                label3 = (TextView) convertView.findViewById(R.id.label3);
                label4 = (TextView) convertView.findViewById(R.id.label4);
                label1.setText("Delay");
                if (repository.getActiveState() != null)
                    delayValue.setText("" + repository.getActiveState().getDelay());
                label3.setText("0ms");
                label4.setText("20ms");
                slider = (ThrottledSlider) convertView.findViewById(R.id.seeker);
                // Delay ranges from 0 to 20, matching the 0ms and 20ms end labels, and the maximum
                // is again set before the progress.
                slider.setMax(20);
                if (repository.getActiveState() != null)
                    slider.setProgress(repository.getActiveState().getDelay());
                slider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.OnThrottledSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        delayValue.setText("" + i);
                    }

                    @Override
                    public void onThrottledValue(int value) {
                        // Stores the delay in the active state before sending it with setDelay, so
                        // a later redraw shows the value that was sent.
                        delayValue.setText("" + value);
                        if (repository.getActiveState() == null) return;
                        repository.getActiveState().setDelay(value);
                        repository.setDelay(value);
                    }
                });
                break;
            case 2:
                convertView = inflater.inflate(R.layout.setup_list_item_title_bar, parentView, false);
                ((TextView) convertView.findViewById(R.id.label)).setText("Auto Off/On");
                break;
            case 3:
                convertView = inflater.inflate(R.layout.setup_list_item_title_bar, parentView, false);
                ((TextView) convertView.findViewById(R.id.label)).setText("Low Pass");
                break;
            case 4:
                convertView = inflater.inflate(R.layout.setup_list_item_title_bar, parentView, false);
                ((TextView) convertView.findViewById(R.id.label)).setText("Parametric EQs");
                break;
            case 5:
                convertView = inflater.inflate(R.layout.setup_list_item_title_bar, parentView, false);
                ((TextView) convertView.findViewById(R.id.label)).setText("Auto Eq");
                break;
            case 6:
                convertView = inflater.inflate(R.layout.setup_list_item_switch, parentView, false);
                ((TextView) convertView.findViewById(R.id.label)).setText("Auto EQ Off/On");
                Switch mySwitch = (Switch) convertView.findViewById(R.id.switch1);
                // A click listener rather than a checked-change listener, so the setChecked call
                // below does not send setAutoEqEnabled. A click sends 1 when checked and 0
                // otherwise.
                mySwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean val = ((Switch) view).isChecked();
                        repository.setAutoEqEnabled(val ? 1 : 0);
                    }
                });
                // The switch is usable only once Auto EQ is calibrated. Otherwise it is dimmed to
                // a quarter opacity, made unclickable, and left in the checked state from its
                // layout.
                if (repository.getActiveState() != null && repository.getActiveState().isAutoEqCalibrated()) {
                    mySwitch.setAlpha(1.0f);
                    mySwitch.setClickable(true);
                    mySwitch.setChecked(repository.getActiveState().isAutoEqEnabled());
                } else {
                    mySwitch.setAlpha(0.25f);
                    mySwitch.setClickable(false);
                }
                break;
            case 7:
                convertView = inflater.inflate(R.layout.setup_list_item_title_bar, parentView, false);
                ((TextView) convertView.findViewById(R.id.label)).setText("About");
                break;
        }

        return convertView;
    }
}
