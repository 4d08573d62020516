/*
 * Holds one device's settings together with ten filter bands. The scalar settings (volume, input,
 * delay, power, LED, version and model strings, AutoEQ flags, preset) map to the DeviceData
 * columns that DeviceDaoImpl writes and reads back. The visible flag and the bands are not among
 * those columns. The bands live both in named fields and in the ordered list that getBands
 * returns, and the two update methods keep these in step in different ways. updateBands swaps in
 * the caller's Filter objects and rebuilds the list, while updateBand calls copyFrom on the
 * objects already held, so their identity never changes.
 */
package com.lanretra.elacsubs.data.local.device;

import com.lanretra.elacsubs.data.local.filter.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Device settings as stored in the DeviceData table; the filter bands are kept alongside
 * but are not part of that row.
 */
public final class Device {

  /**
   * Key that the DAO's UPDATE matches in its WHERE clause; it has no setter, so it stays fixed for
   * the object's life.
   */
  private final String uid;
  private String name;
  private final String macAddress;
  private int masterVolume;
  private int input;
  private int delay;
  private int powerMode;
  private int powerThreshold;
  private int ledBrightness;
  private String firmwareVersion;
  private String hardwareVersion;
  private String manufacturerName;
  private String modelName;
  private String modelUuid;
  private String ipAddress;
  private int preset;
  private boolean autoEqEnabled;
  private boolean autoEqCalibrated;
  private boolean advancedControl;
  private boolean demoDevice;
  private int ledOff;

  /**
   * Each field is named for the index that updateBands and updateBand match against
   * Filter.getIndex(). Only these ten indices (0, 1 and 8 to 15) can be changed; a filter with any
   * other index is ignored.
   */
  private Filter band8, band9, band10, band11, band12, band13, band14, band15, band1, band0;

  /**
   * Holds the same Filter objects as the named fields, in the order 8 to 15, then 1, then 0. Code
   * that reads this list by position relies on that order.
   */
  private List<Filter> bands = new ArrayList<>();

  /**
   * Not among the columns the DAO writes or reads, so a device loaded by findByMacAddress is
   * always visible again.
   */
  private boolean visible = true;

  public Device(String name, String macAddress, String modelUuid) {
    // A fresh random UUID gives each new device its own row key. Rows loaded from the database go
    // through the four-argument constructor instead, so they keep their stored uid.
    this(name, macAddress, modelUuid, UUID.randomUUID().toString());
  }

  public Device(String name, String macAddress, String modelUuid, String uid) {
    this.uid = uid;
    this.name = name;
    this.macAddress = macAddress;
    this.modelUuid = modelUuid;

    // These are the defaults for an object that has just been built. findByMacAddress overwrites
    // each of these scalars with the stored column value right after it calls this constructor.
    masterVolume = 75;
    input = 0;
    delay = 0;
    powerMode = 0;
    powerThreshold = 5;
    ledBrightness = 10;
    advancedControl = false;
    demoDevice = false;

    firmwareVersion = "DEMO";
    hardwareVersion = "DEMO";
    manufacturerName = "ACME";
    modelName = "DEMO";
    ipAddress = "DEMO";

    preset = 0;

    autoEqEnabled = false;
    autoEqCalibrated = false;

    // Stored as a plain integer in the is_led_off column, so -1 is written and read back
    // unchanged.
    ledOff = -1;

    // Every device starts with its own ten Filter objects carrying this uid. findByMacAddress
    // loads no bands, so a device found that way also holds these defaults until its bands are
    // set.
    band8 = new Filter(8, 9, 40, 1.0, 1.0, uid);
    band9 = new Filter(9, 9, 60, 1.0, 1.0, uid);
    band10 = new Filter(10, 9, 80, 1.0, 1.0, uid);
    band11 = new Filter(11, 9, 100, 1.0, 1.0, uid);
    band12 = new Filter(12, 9, 120, 1.0, 1.0, uid);
    band13 = new Filter(13, 9, 120, 1.0, 1.0, uid);
    band14 = new Filter(14, 9, 120, 1.0, 1.0, uid);
    band15 = new Filter(15, 9, 120, 1.0, 1.0, uid);
    band1 = new Filter(1, 7, 180, 0, 0, uid);
    band0 = new Filter(0, 4, 40, .707, 0, uid);

    // Populate the master list of bands
    bands.add(band8);
    bands.add(band9);
    bands.add(band10);
    bands.add(band11);
    bands.add(band12);
    bands.add(band13);
    bands.add(band14);
    bands.add(band15);
    bands.add(band1);
    bands.add(band0);

  }

  /**
   * @return the list of the base band filters for the device
   */
  public List<Filter> getBands() {
    // Returns the live list, not a copy. Adding or removing entries changes the device's own list,
    // and a later updateBands clears and refills the very list that a caller may still hold.
    return bands;
  }

  /**
   * Replaces the device's bands with the given ones; bands with any other index are ignored
   * @param changedBand the changed filters
   */
  public void updateBands(List<Filter> changedBand) {
    // Each filter is matched on getIndex(), and a later filter with the same index wins. A null
    // list or a null element throws NullPointerException. An empty list leaves both the fields and
    // the list untouched. For input [index 9, index 3], band9 becomes the first filter and index 3
    // is skipped. The list then ends as before, except that slot 1 now holds the new band9.
    for (Filter band : changedBand) {
      // Only allow bands to be modified that make sense for being modified
      switch(band.getIndex()) {
        case 8:
          // This replaces the reference, so a Filter fetched earlier through getBand8 no longer
          // belongs to this device.
          this.band8 = band;
          break;
        case 9:
          this.band9 = band;
          break;
        case 10:
          this.band10 = band;
          break;
        case 11:
          this.band11 = band;
          break;
        case 12:
          this.band12 = band;
          break;
        case 13:
          this.band13 = band;
          break;
        case 14:
          this.band14 = band;
          break;
        case 15:
          this.band15 = band;
          break;
        case 1:
          this.band1 = band;
          break;
        case 0:
          this.band0 = band;
          break;
          // Changes to any other bands are ignored here
      }
      /*
      replace master list as well
       */
      bands.clear();
      // The rebuild runs after every element, including ignored ones. Once the loop ends, the list
      // mirrors the ten fields in the fixed order 8 to 15, 1, 0.
      bands.add(band8);
      bands.add(band9);
      bands.add(band10);
      bands.add(band11);
      bands.add(band12);
      bands.add(band13);
      bands.add(band14);
      bands.add(band15);
      bands.add(band1);
      bands.add(band0);
    }
  }

  public String getUid() {
    return uid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public int getMasterVolume() {
    return masterVolume;
  }

  public void setMasterVolume(int masterVolume) {
    this.masterVolume = masterVolume;
  }

  public int getInput() {
    return input;
  }

  public void setInput(int input) {
    this.input = input;
  }

  public int getDelay() {
    return delay;
  }

  public void setDelay(int delay) {
    this.delay = delay;
  }

  public String getFirmwareVersion() {
    return firmwareVersion;
  }

  public void setFirmwareVersion(String firmwareVersion) {
    this.firmwareVersion = firmwareVersion;
  }

  public String getHardwareVersion() {
    return hardwareVersion;
  }

  public void setHardwareVersion(String hardwareVersion) {
    this.hardwareVersion = hardwareVersion;
  }

  public String getManufacturerName() {
    return manufacturerName;
  }

  public void setManufacturerName(String manufacturerName) {
    this.manufacturerName = manufacturerName;
  }

  public String getModelName() {
    return modelName;
  }

  public void setModelName(String modelName) {
    this.modelName = modelName;
  }

  public boolean isAdvancedControl() {
    return advancedControl;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public void setAdvancedControl(boolean advancedControl) {
    this.advancedControl = advancedControl;
  }

  public Filter getBand8() {
    return band8;
  }

  public Filter getBand9() {
    return band9;
  }

  public Filter getBand10() {
    return band10;
  }

  public Filter getBand11() {
    return band11;
  }

  public Filter getBand12() {
    return band12;
  }

  public Filter getBand13() {
    return band13;
  }

  public Filter getBand14() {
    return band14;
  }

  public Filter getBand15() {
    return band15;
  }

  public Filter getBand1() {
    return band1;
  }

  public Filter getBand0() {
    return band0;
  }

  public int getPowerMode() {
    return powerMode;
  }

  public void setPowerMode(int powerMode) {
    this.powerMode = powerMode;
  }

  public int getPowerThreshold() {
    return powerThreshold;
  }

  public void setPowerThreshold(int powerThreshold) {
    this.powerThreshold = powerThreshold;
  }

  public int getLedBrightness() {
    return ledBrightness;
  }

  public void setLedBrightness(int ledBrightness) {
    this.ledBrightness = ledBrightness;
  }

  public boolean isAutoEqEnabled() {
    return autoEqEnabled;
  }

  public void setAutoEqEnabled(boolean autoEqEnabled) {
    this.autoEqEnabled = autoEqEnabled;
  }

  public boolean isAutoEqCalibrated() {
    return autoEqCalibrated;
  }

  public void setAutoEqCalibrated(boolean autoEqCalibrated) {
    this.autoEqCalibrated = autoEqCalibrated;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isDemoDevice() {
    return demoDevice;
  }

  public void setDemoDevice(boolean demoDevice) {
    this.demoDevice = demoDevice;
  }

  public int getLedOff() {
    return ledOff;
  }

  public void setLedOff(int ledOff) {
    this.ledOff = ledOff;
  }

  public int getPreset() {
    return preset;
  }

  public void setPreset(int preset) {
    this.preset = preset;
  }

  /**
   * Updates a filter and all applicable values
   * @param band the band to update
   */
  public void updateBand(Filter band) {
    // Only allow bands to be modified that make sense for being modified
    switch(band.getIndex()) {
      case 8:
        // Calls copyFrom on the held object instead of swapping in the argument. The list entry
        // and any earlier getBand8 result therefore stay the same object, and the list needs no
        // rebuild.
        this.band8.copyFrom(band);
        break;
      case 9:
        this.band9.copyFrom(band);
        break;
      case 10:
        this.band10.copyFrom(band);
        break;
      case 11:
        this.band11.copyFrom(band);
        break;
      case 12:
        this.band12.copyFrom(band);
        break;
      case 13:
        this.band13.copyFrom(band);
        break;
      case 14:
        this.band14.copyFrom(band);
        break;
      case 15:
        this.band15.copyFrom(band);
        break;
      case 1:
        this.band1.copyFrom(band);
        break;
      case 0:
        this.band0.copyFrom(band);
        break;
      // Changes to any other bands are ignored here
    }
  }

  public String getModelUuid() {
    return modelUuid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Device that = (Device) o;
    // Equality and the hash use only uid, name and MAC address; volume, bands and the other
    // settings are ignored. Because setName changes both results, a Device must not be renamed
    // while it sits in a hash-based set or map.
    return Objects.equals(uid, that.uid) &&
        Objects.equals(name, that.name) &&
        Objects.equals(macAddress, that.macAddress);
  }

  @Override
  public int hashCode() {
    return  Objects.hash(uid, name, macAddress);
  }
}
