/*
 * Adapts a list of devices into a dropdown ListView: the first row is a master volume slider, and
 * each later row holds one device's name, slider and visibility toggle. Moving the master shifts
 * every visible device by the same amount. Devices with a bound row move through their row slider,
 * and the others move through a saved volume snapshot. Moving a device slider or toggling
 * visibility sets the master to the highest visible volume. Tapping the arrow on the master row
 * expands or collapses the list's container and animates its bounds from the old layout to the new
 * one. notifyDataSetChanged empties the slider registry and snapshots volumes, and getView refills
 * the registry as rows are bound.
 */
package com.lanretra.elacsubs.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.warkiz.widget.SeekParams;
import com.warkiz.widget.IndicatorSeekBar;
import com.lanretra.elacsubs.R;
import com.lanretra.elacsubs.custom.DiscreteThrottledSlider;
import com.lanretra.elacsubs.custom.ScrollDisabledListView;
import com.lanretra.elacsubs.data.local.device.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VolumesListAdapter extends BaseAdapter
{
    /**
     * Device list read by getCount, getItem and every volume loop, so row i+1 shows items.get(i).
     */
    private List<Device> items;
    private boolean expanded = false;
    private RelativeLayout dropdownContainer;
    /**
     * Cap on the expanded container height, in pixels.
     */
    private float maxHeight;
    ItemActionListener listener;
    private Context context;
    private Animator expandAnimator;
    private Animator collapseAnimator;
    /**
     * Set by an arrow tap and cleared the next time row 0 is bound, so the arrow turns once per
     * toggle.
     */
    private boolean rotateArrowPending = false;
    /**
     * Device rows currently bound to a slider, through which the master moves on-screen rows
     * directly; emptied by notifyDataSetChanged and refilled by getView.
     */
    Map<Device, DiscreteThrottledSlider> sliderByItem = new HashMap<>();
    /**
     * Holds only the master slider bound most recently, which is read at index 0.
     */
    List<DiscreteThrottledSlider> masterSliders = new ArrayList<>();
    /**
     * Last known volume of each device, used when the master moves a device that has no bound row.
     */
    Map<Device, Integer> savedVolumes = new HashMap<>();

    /**
     * Scales by screen density; e.g. 56 dp at density 2.0 gives 112 px.
     */
    public float dpToPx(int valueInDp)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * metrics.density;
    }

    public VolumesListAdapter(List<Device> items, Context context,
                              float maxHeight,
                              ItemActionListener listener)
    {
        super();
        this.items = items;

        this.context = context;
        // Reserves 56 dp for the master row plus a further 25 dp; e.g. 1000 px at density 2.0
        // leaves 1000 - 112 - 50 = 838 px.
        this.maxHeight = maxHeight - dpToPx(56) - dpToPx(25);
        this.listener = listener;
    }

    /**
     * Stores the value as given, without the 81 dp the constructor subtracts.
     */
    public void setMaxHeight(float maxHeight)
    {
        this.maxHeight = maxHeight;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Rebinding registers every shown row again, so the registry starts empty and each
        // device's current volume is snapshotted before the views are rebuilt.
        sliderByItem.clear();
        savedVolumes.clear();
        for(Device d : items)
        {
            savedVolumes.put(d, d.getMasterVolume());
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // Adds one row for the master slider, but shows no row at all when there are no devices.
        return items.isEmpty()?0:items.size()+1;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // No row is selectable as a list item; the sliders and buttons inside rows still take
        // their own touches.
        return false;
    }

    @Override
    public Object getItem(int pos)
    {
        // Position 0 is the master row and has no device, and later positions shift down by one.
        return pos == 0 ? null : items.get(pos - 1);
    }

    @Override
    public long getItemId(int pos)
    {
        return pos;
    }

    @Override
    public int getItemViewType(int position)
    {
        return position==0?0:1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int pos, View fromView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = fromView;

        switch (getItemViewType(pos))
        {
            case 0: //Master slider
            {
                if(fromView == null)
                {
                    view = inflater.inflate(R.layout.volumes_master, parent, false);
                }

                DiscreteThrottledSlider slider = view.findViewById(R.id.seekbar1);
                ImageButton icon = view.findViewById(R.id.ic_arrow);

                // Keeping only the slider just bound makes index 0 the master row now on screen.
                if(masterSliders.size() != 0)
                {
                    masterSliders.clear();
                }
                masterSliders.add(slider);

                slider.setOnThrottledSeekBarChangeListener(new DiscreteThrottledSlider.ThrottledProgressListener()
                {
                    // Baselines for deltas: lastProgress for live seeking and lastValue for
                    // throttled reports, both reset at touch start.
                    int lastProgress = 0;
                    int lastValue = 0;

                    @Override
                    public void onThrottledValue(int newValue)
                    {
                        // Reports a volume for each visible device, and hidden devices get none. A
                        // bound row has already moved in onSeeking, so its progress is sent as is.
                        // An unbound device gets its saved volume plus the change since the last
                        // throttled value, clamped. E.g. saved 97, lastValue 45 and newValue 50
                        // give 102, which is sent as 100.
                        for(Device d : items)
                        {
                            if(d.isVisible() && sliderByItem.get(d) != null)
                            {
                                listener.onVolumeChanged(sliderByItem.get(d).getProgress(), d.getMacAddress());
                            }
                            else if(d.isVisible() && sliderByItem.get(d) == null)
                            {
                                 // No visible slider for this device: shift its saved volume, clamped to 0..100
                                 // A device not snapshotted since the last notifyDataSetChanged starts from its volume
                                 if(!savedVolumes.containsKey(d)) savedVolumes.put(d, d.getMasterVolume());
                                 if(savedVolumes.get(d) + (newValue - lastValue) < 0)
                                 {
                                     listener.onVolumeChanged( 0, d.getMacAddress());
                                     savedVolumes.put(d, 0);
                                 }
                                 else if(savedVolumes.get(d) + (newValue - lastValue) >= 100)
                                 {
                                     listener.onVolumeChanged( 100, d.getMacAddress());
                                     savedVolumes.put(d, 100);
                                 }
                                 else
                                 {
                                     listener.onVolumeChanged(savedVolumes.get(d) + (newValue - lastValue), d.getMacAddress());
                                     savedVolumes.put(d, savedVolumes.get(d) + (newValue - lastValue));
                                 }
                            }
                        }

                        // The next throttled report measures its change from here.
                        lastValue = newValue;
                    }

                    @Override
                    public void onSeeking(SeekParams event)
                    {
                        super.onSeeking(event);

                        // Only user drags move the device rows, so progress set from code, such as
                        // the highest-volume sync, leaves them alone.
                        if(event.fromUser)
                        {
                            for(Device d : items)
                            {
                                if(d.isVisible() && sliderByItem.get(d) != null)
                                {
                                    // Shifts each visible on-screen row by the drag since the last
                                    // event; e.g. master 40 to 45 moves rows at 20 and 60 to 25
                                    // and 65.
                                    sliderByItem.get(d).setProgress(sliderByItem.get(d).getProgress() + (event.progress - lastProgress));
                                }
                            }

                            lastProgress = event.progress;
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(IndicatorSeekBar seekBar)
                    {
                        Log.d("VolumesListAdapter", "onStartTrackingTouch: " + seekBar.getProgress());
                        // With both baselines at the touch point, the first change of a drag is
                        // measured from where the thumb was, not from 0.
                        lastProgress = seekBar.getProgress();
                        lastValue = seekBar.getProgress();
                    }

                    @Override
                    public void onStopTrackingTouch(IndicatorSeekBar seekBar)
                    {
                        // While expanded, shifts visible rows by the gap between the final
                        // progress and the last progress seen by onSeeking.
                        for(Device d : items)
                        {
                            if(d.isVisible() && expanded && sliderByItem.get(d) != null)
                            {
                                sliderByItem.get(d).setProgress(sliderByItem.get(d).getProgress() + (seekBar.getProgress() - lastProgress));
                            }
                        }
                    }
                });

                icon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Taps are ignored while either animation runs, including the first
                        // expansion, before any collapse animator exists.
                        if((collapseAnimator != null && collapseAnimator.isRunning()) || (expandAnimator != null && expandAnimator.isRunning()))
                        {
                            return;
                        }

                        // The arrow turns on the next bind of row 0.
                        rotateArrowPending = true;
                        // The container whose height changes is the list's parent.
                        dropdownContainer = (RelativeLayout) parent.getParent();
                        expanded = !expanded;

                        ((ScrollDisabledListView)parent).setScrollable(expanded);

                        if(expanded)
                        {
                            expandList();
                            // Rebinding applies the pending arrow turn, and the rows register
                            // their sliders again.
                            notifyDataSetChanged();
                        }
                        else
                        {
                            // Shrink the container back to the height of the master row
                            RelativeLayout.LayoutParams params =
                                    (RelativeLayout.LayoutParams)dropdownContainer.getLayoutParams();
                            params.height = (int)TypedValue
                                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                                            context.getResources().getDisplayMetrics());
                            dropdownContainer.setLayoutParams(params);

                            PropertyValuesHolder l = PropertyValuesHolder.ofInt("left", 0, 1);
                            PropertyValuesHolder t = PropertyValuesHolder.ofInt("top", 0, 1);
                            PropertyValuesHolder r = PropertyValuesHolder.ofInt("right", 0, 1);
                            PropertyValuesHolder b = PropertyValuesHolder.ofInt("bottom", 0, 1);

                            // Start values are read before the new height is laid out, so they are
                            // the expanded bounds.
                            collapseAnimator = ObjectAnimator.ofPropertyValuesHolder(dropdownContainer, l, t, r, b);
                            collapseAnimator.setupStartValues();

                            // wait for dropdownContainer to layout so we can create the end values
                            dropdownContainer.getViewTreeObserver().addOnPreDrawListener(
                                    new ViewTreeObserver.OnPreDrawListener()
                                    {
                                        // Runs once, after the new layout, so the end values are
                                        // the collapsed bounds; returning false skips this frame
                                        // so that drawing resumes with the animation.
                                        public boolean onPreDraw()
                                        {
                                            dropdownContainer.getViewTreeObserver()
                                                    .removeOnPreDrawListener(this);
                                            collapseAnimator.setupEndValues();
                                            collapseAnimator.setInterpolator(new DecelerateInterpolator());
                                            collapseAnimator.start();
                                            return false;
                                        }
                                    });
                        }
                    }
                });

                if(rotateArrowPending)
                {
                    if(expanded)
                    {
                        // Expanding turns the arrow to 180 degrees and pins it there when the turn
                        // ends.
                        icon.animate().rotation(180).withEndAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                icon.setRotation(180);
                            }
                        });
                    }
                    else
                    {
                        // Collapsing starts the arrow from 180, so a freshly bound arrow still
                        // turns back to 0.
                        icon.setRotation(180);
                        icon.animate().rotation(0);
                    }
                    rotateArrowPending = false;
                }
                Log.d("VolumesListAdapter", slider.isPressed() +"");
                // While the user holds the master, any visible device above it is lowered to its
                // progress, and devices below it are left unchanged.
                if(slider.isPressed())
                {
                    for(Device d : items)
                    {
                        if(d.isVisible() && d.getMasterVolume() > slider.getProgress())
                        {
                            d.setMasterVolume(slider.getProgress());
                        }
                    }
                }
                else
                {

                  // The master takes the highest volume among visible devices; with none visible
                  // it is left as is.
                  boolean anyVisible = false;
                  int highest = 0;
                  for (Device d : items)
                  {

                    if (d.isVisible())
                    {
                      anyVisible = true;
                      highest = Math.max(highest, d.getMasterVolume());
                    }
                  }

                  if (anyVisible)
                  {
                    masterSliders.get(0).setProgress(highest);
                  }

                }

                break;
            }
            case 1: //Sub selectors
            {
                if(fromView == null)
                {
                    view = inflater.inflate(R.layout.volumes_individual, parent, false);
                }

                // Position 1 maps to items.get(0).
                Device item = (Device) getItem(pos);
                TextView tv = view.findViewById(R.id.sub_name);
                tv.setText(item.getName());

                DiscreteThrottledSlider slider = view.findViewById(R.id.seekbar2);

                Log.d("VolumesListAdapter", "Setting slider for: " + item.getName() + " to: " + item.getMasterVolume());
                // Each bind shows the device's stored volume.
                slider.setProgress(item.getMasterVolume());
                slider.setOnThrottledSeekBarChangeListener(
                        new DiscreteThrottledSlider.ThrottledProgressListener()
                {

                    // Empty override: per-tick events from this row do nothing.
                    @Override
                    public void onThrottledTick(int value)
                    {

                    }

                    @Override
                    public void onThrottledValue(int value)
                    {
                        // Only throttled values are sent, one report for this row's device.
                        listener.onVolumeChanged(value, item.getMacAddress());
                    }

                    @Override
                    public void onSeeking(SeekParams event)
                    {
                        super.onSeeking(event);

                        // After a user drag, the master follows the highest visible bound slider;
                        // e.g. visible rows at 30 and 70 and a hidden one at 90 put the master at
                        // 70. With no visible row the master stays where it is.
                        if(!event.fromUser)
                        {
                          return;
                        }

                      boolean anyVisible = false;
                      int highest = 0;
                      for (Device d : items)
                      {

                        if (d.isVisible() && sliderByItem.get(d) != null)
                        {
                          anyVisible = true;
                          highest = Math.max(highest, sliderByItem.get(d).getProgress());
                        }
                      }

                      if(anyVisible)
                      {
                        masterSliders.get(0).setProgress(highest);
                      }
                    }
                });

                ImageButton volumeToggle = view.findViewById(R.id.ic_vol2);
                // Full opacity marks a visible device and 0.33 a hidden one, and toggleItem keeps
                // the button in step.
                if (item.isVisible())
                {
                    volumeToggle.setAlpha(1f);
                }
                else
                {
                    volumeToggle.setAlpha(0.33f);
                }
                volumeToggle.setOnClickListener(view1-> toggleItem(item, volumeToggle, view1));
                // Called on every bind, so a recycled row passes its button to the listener again.
                listener.onVolumeToggleBound(volumeToggle);
                // Registered last so the master slider can drive this row until the next
                // notifyDataSetChanged clears the map. A recycled row's slider first leaves the
                // device it showed before.
                sliderByItem.values().remove(slider);
                sliderByItem.put(item, slider);

                break;
            }
        }

        return view;
    }

    private void toggleItem(Device item, ImageButton volumeToggle, View view1)
    {
        // Alpha is set from the state before the flip, so it matches the state after it.
        if (item.isVisible())
        {
            volumeToggle.setAlpha(0.33f);
        }
        else
        {
            volumeToggle.setAlpha(1f);
        }
        item.setVisible(!item.isVisible());

      // Recomputes the master as a device-row drag does, now without the device just hidden or
      // with the one just shown, if its row is bound.
      boolean anyVisible = false;
      int highest = 0;
      for (Device d : items)
      {

        if (d.isVisible() && sliderByItem.get(d) != null)
        {
          anyVisible = true;
          highest = Math.max(highest, sliderByItem.get(d).getProgress());
        }
      }

      if(anyVisible)
      {
        masterSliders.get(0).setProgress(highest);
      }
    }

    public void expandList()
    {
        // Does nothing while collapsed.
        if(expanded)
        {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams)dropdownContainer.getLayoutParams();
            // Master row 56 dp plus 76 dp per device, capped at maxHeight; e.g. 3 devices give 284
            // dp, or 568 px at density 2.0, under an 838 px cap, while 10 give 1672 px and are cut
            // to 838.
            float futureHeight = TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            56 + ((76) * (items.size())),
                            context.getResources().getDisplayMetrics());
            params.height =(int)(futureHeight > maxHeight ? maxHeight : futureHeight);

            dropdownContainer.setLayoutParams(params);

            PropertyValuesHolder l = PropertyValuesHolder.ofInt("left", 0, 1);
            PropertyValuesHolder t = PropertyValuesHolder.ofInt("top", 0, 1);
            PropertyValuesHolder r = PropertyValuesHolder.ofInt("right", 0, 1);
            PropertyValuesHolder b = PropertyValuesHolder.ofInt("bottom", 0, 1);

            // A previous expansion is cancelled before its animator is replaced.
            if(expandAnimator != null)
            {
                expandAnimator.cancel();
            }

            expandAnimator = ObjectAnimator.ofPropertyValuesHolder(dropdownContainer, l, t, r, b);
            // Reads the current bounds before the new height is laid out.
            expandAnimator.setupStartValues();


            // wait for dropdownContainer to layout so we can create the end values
            dropdownContainer.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener()
                    {
                        // Runs once, after layout, so the end values are the expanded bounds and
                        // the animation starts on the next drawn frame.
                        public boolean onPreDraw()
                        {
                            dropdownContainer.getViewTreeObserver()
                                    .removeOnPreDrawListener(this);
                            expandAnimator.setupEndValues();
                            expandAnimator.setInterpolator(new DecelerateInterpolator());
                            expandAnimator.start();
                            return false;
                        }
                    });
        }
    }
}
