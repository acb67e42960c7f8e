/*
 * Wraps one window update buffer and decodes its two-byte trailer: the next-to-last byte is the
 * update type (one of the constants below) and the last byte flags end of frame. setWindowData
 * does all the decoding, and the one-argument constructor calls it. Control permission is never
 * read from the buffer; only setControlAllowed changes it.
 */
package com.pelrara.sametime.appshare.host;

public class STWindowUpdate
{
 
 //*******************************************************************************
 // CONSTANTS
 //*******************************************************************************
 public static final byte NO_DATA = 0;
 public static final byte HEADER_INFO = 1;
 public static final byte BITMAP_INFO = 2;
 public static final byte WINDOW_ICONIFIED = 3;
 public static final byte WINDOW_INVALID = 4;
 public static final byte INVALID_VIDEO_MODE = 5;
 public static final byte WINDOW_PAUSED = 6;
 public static final byte CONTROL_PERMISSION_CHANGED = 7;
 public static final byte SWITCH_TO_EVENT = 8;
 

 //*******************************************************************************
 // MEMBER VARIABLES
 //*******************************************************************************
 private byte[] Window_Data = null;
 /**
  * Stays NO_DATA until setWindowData or setType changes it.
  */
 private byte Update_Type = NO_DATA;
 private boolean End_Of_Frame = false;
 private boolean Allow_Control = false;
 private int Update_Size = 0;

 
 //*******************************************************************************
 // CONSTRUCTORS
 //*******************************************************************************
 public STWindowUpdate()
 {
 }
 
 
 public STWindowUpdate(byte[] window_data)
 {
  setWindowData(window_data);
 }
 
 
 //*******************************************************************************
 // PUBLIC INTERFACE
 //*******************************************************************************
 public byte getType()
 {
  return Update_Type;
 }
 
 public void setType(byte type)
 {
  Update_Type = type;
  return;
 }


 public boolean isEndOfFrame()
 {
  return End_Of_Frame;
 }

 
 public boolean isControlAllowed()
 {
  return Allow_Control;
 }
 
 public void setControlAllowed(boolean control_allowed)
 {
  Allow_Control = control_allowed;
  return;
 }
 
 
 public int getSize()
 {
  return Update_Size;
 }
 
 
 public byte[] getWindowData()
 {
  // Returns the stored array itself, trailer included.
  return Window_Data;
 }
 
 
 public void setWindowData(byte[] window_data)
 {
  Window_Data = window_data;
  if( Window_Data != null )
  {
   // The size leaves out the trailer: a 10-byte array gives 8, with the type taken from byte 8 and
   // the flag from byte 9. Arrays shorter than two bytes throw ArrayIndexOutOfBoundsException.
   Update_Size = Window_Data.length - 2;
   Update_Type = Window_Data[( Window_Data.length - 2)];

   // The byte is signed, so only values 1 to 127 set end of frame; 0 and 0x80 to 0xFF clear it.
   if( Window_Data[(Window_Data.length - 1)] > 0 )
    End_Of_Frame = true;
   else
    End_Of_Frame = false;
  }
  else
  {
   // A null buffer resets every field and marks the update WINDOW_INVALID.
   Window_Data = null;
   Update_Type = WINDOW_INVALID;
   End_Of_Frame = false;
   Allow_Control = false;
   Update_Size = 0;
  }
  
  return;
 }
}
