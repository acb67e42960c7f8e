package com.pelrara.sametime.streamedmedia;

/**
 * Plain holder for one video device. It starts available, where AudioDeviceInfo starts
 * unavailable.
 */
public class VideoDeviceInfo {

private int Device_Identifier;	// Value to uniquely identify the device
private boolean Is_Device_Available = true;// Is the required device connected
private boolean Is_Device_Preferred;	// True if this device should be used for streaming
private String Device_Name;	// Name of the device 
/**
 * Set false in the constructor and read only through isDevice360Camera; no setter is shown.
 */
private boolean Is_Device_360_Camera; // Is the camera a 360 device

// Get and Set methods

public boolean isDevice360Camera() {return Is_Device_360_Camera;}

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

public VideoDeviceInfo() {
    Is_Device_360_Camera = false;
}

}
