/*
 * Stores energy as a saved value plus the timestamp when it was set, and works out current energy
 * on each read from the elapsed time. The regeneration rate and maximum are runtime only and start
 * at 1, so they must be set again after loading. Every setter posts ENERGY_CHANGED_NOTIFICATION
 * with this record.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.NonSerialized;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.NotificationCenter;

public class EnergyData extends ReflectionPLSavable {
  public static final String ENERGY_CHANGED_NOTIFICATION = "EnergyDataChanged";
  
  private float energy; // saved data
  private long timestamp; // saved data
  @NonSerialized
  private float energyPerSecond = 1; // run time only
  @NonSerialized
  private float maxEnergy = 1; // run time only
  
  public EnergyData() {
    super(null);
  }
  
  public EnergyData(PLStateLoader stateLoader) {
    super(stateLoader);
  }
  
  /**
   * Elapsed milliseconds are scaled by 0.001 to give seconds. For example, energy 0.2 at a rate of
   * 0.01 per second after 30000 ms gives 0.2 + 0.01 * 30000 * 0.001 = 0.5, which is then clamped
   * to [0, maxEnergy].
   */
  private float getEnergyWithRegeneration() {
    long now = TimeUtils.bestGuessCurrentTimestamp();
    long diff = now - timestamp;
    // diff is in milliseconds
    float newEnergy = energy + energyPerSecond * diff * 0.001f;
    return clamp(newEnergy);
  }
  
  private float clamp(float newEnergy) {
    if (newEnergy<0) return 0;
    if (newEnergy>maxEnergy) return maxEnergy;
    return newEnergy;
  }
  
  public float getEnergy() {
    return getEnergyWithRegeneration();
  }
  
  /**
   * Resetting the timestamp makes regeneration restart from the stored value at this moment.
   */
  public void setEnergy(float newEnergy) {
    energy = clamp(newEnergy);
    timestamp = TimeUtils.bestGuessCurrentTimestamp();
    NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this);
  }
  
  /**
   * The stored energy is not re-clamped here, but every read clamps against the new maximum.
   */
  public void setMaxEnergy(float aLevel) {
    maxEnergy = aLevel;
    NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this);
  }
  
  public float getMaxEnergy() {
    return maxEnergy;
  }
  
  public void setEnergyRegenerationRate(float aRate) {
    energyPerSecond = aRate;
    NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this);
  }
  
  public float getEnergyRegenerationRate() {
    return energyPerSecond;
  }
  
  /**
   * Compares only the saved pair of energy and timestamp; rate and maximum are runtime only.
   */
  public boolean differsFrom(EnergyData data) {
    return !(timestamp == data.timestamp && energy == data.energy);
  }

  /**
   * A timestamp of 0 means setEnergy has never been called.
   */
  public boolean hasNontrivialData() {
    return timestamp != 0;
  }

  public boolean validate() {
    // There is no verification done on the time.
    return true;
  }
  
}
