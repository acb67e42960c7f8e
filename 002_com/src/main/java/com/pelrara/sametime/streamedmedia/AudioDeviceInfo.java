package com.pelrara.sametime.streamedmedia;

/**
 * Plain holder for one audio device. Every field starts at the Java default: ID 0, not available,
 * not preferred, name null. VideoDeviceInfo differs because it starts available.
 */
public class AudioDeviceInfo {

private int Device_Identifier;	// Value to uniquely identify the device
private boolean Is_Device_Available; // Is the required device connected
private boolean Is_Device_Preferred;	// True if this device should be used for streaming
private String  Device_Name;	// Name of the device 

// Get and Set methods

public int getDeviceID() {return Device_Identifier;}
public void setDeviceID(int id) {Device_Identifier = id;}

/**
  * Device is available to be used.
  */
public boolean isDeviceAvailable() {return Is_Device_Available;}
public void setDeviceAvailable(boolean d) {Is_Device_Available = d;}

/**
  * Identify the preferred device to be used.
  */
public boolean isPreferredDevice() {return Is_Device_Preferred;}
public void setPreferredDevice(boolean d) {Is_Device_Preferred = d;}

/**
  * Return the  name of the device.
  */
public String getDeviceName() {return Device_Name;}
public void setDeviceName(String name) {Device_Name = name;}

}
