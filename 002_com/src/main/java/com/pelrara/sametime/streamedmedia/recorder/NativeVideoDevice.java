/*
 * Wraps a native video capture library and keeps a local preview, the "monitor", alongside it.
 * open turns a resolution code into a frame size, stores it and opens the native device at that
 * size. getNextBuffer then fetches each frame from native code, handing over the monitor pixel
 * buffer while the monitor is on and painting the result into the VideoRenderComponent afterwards.
 * Capture, open, close and the monitor toggles all synchronize on this object, so a size change
 * cannot swap the monitor buffer during a capture.
 */
package com.pelrara.sametime.streamedmedia.recorder;

import com.pelrara.sametime.gdk.RenderingComponent;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.VideoDeviceInfo;
import com.pelrara.sametime.streamedmedia.VideoRenderComponent;

public class NativeVideoDevice
{
	// Native Interfaces
	private native void devVideoSetTargetCPULoad(int i );
	private native int devVideoGetTargetCPULoad();
	private native void devVideoShowFormatDialog(int deviceID);
	private native void devVideoShowConfigDialog(int deviceID);
	private native boolean devVideoGetBuffer(int DeviceID, H263FrameBuffer H263Buffer);
	private native boolean devVideoClose(int DeviceID, int InstanceID);
	private native int devVideoOpen(int h1, int i, int j);
	private native String devVideoGetLastError();
	private native void devVideoGetDeviceInfo(VideoDeviceInfo dvideo[]);
	private native int devVideoGetNumberDevices();

	/**
	 * Current frame size: open overwrites these, and both the monitor buffer size and the painted
	 * frame size come from them.
	 */
	private int Preferred_Window_Width = 176;
	private int	Preferred_Window_Height = 144;
	private VideoRenderComponent Monitor_Window = null;
	private boolean Monitor_State = false;
	private int[] Monitor_Buffer = null;
	/**
	 * Resolution code of the last open; open compares it to spot a size change, and monitored
	 * captures pass it on.
	 */
	private int Video_Size = 2;
	
	public void setTargetCPULoad( int nLoadPercentage ) 
	{
		devVideoSetTargetCPULoad(nLoadPercentage);
	}
	
	public int getTargetCPULoad( ) 
	{
		return devVideoGetTargetCPULoad();
	}
	
	public void showVideoFormatDialog(VideoDeviceInfo vd)
	{
		devVideoShowFormatDialog(vd.getDeviceID() );
	}
	public void showVideoConfigDialog(VideoDeviceInfo vd)
	{
		devVideoShowConfigDialog(vd.getDeviceID());
	}
	
	public boolean isMonitorOn()
	{ 
		return Monitor_State;
	}
	public synchronized void setMonitorOff()
	{
		Monitor_State = false;
	}
	public synchronized void setMonitorOn()
	{
		Monitor_State = true;
	}
	/**
	 * On first request, creates the render component and a buffer of one int per pixel at the
	 * current size; later calls return the same component.
	 */
	public synchronized RenderingComponent getMonitorComponent()
	{
		if (Monitor_Window == null )
		{
			Monitor_Window = new VideoRenderComponent();
			Monitor_Buffer = new int[Preferred_Window_Width*Preferred_Window_Height];
		}
		return Monitor_Window;
	}
	
	
	public synchronized void getNextBuffer( VideoDeviceInfo vdinfo, H263FrameBuffer framebuffer)
	      throws StreamedMediaException
	{
		if (Monitor_State)
		{
			framebuffer.setUncompressedFrameSize(Video_Size);
			framebuffer.setUncompressedData(Monitor_Buffer);
		}
		else
		{
			// With the monitor off, the frame buffer gets no uncompressed array to fill.
			framebuffer.setUncompressedData((int[])null);
		}
		if (!devVideoGetBuffer(vdinfo.getDeviceID(), framebuffer))
		{
		    String errStr = devVideoGetLastError();
		    throw new StreamedMediaException(errStr);
		}
		//
		// Finally, if the monitor window is on, then call the render window to
		// show the local image
		//
		if (Monitor_State)
			Monitor_Window.setFrame(Preferred_Window_Width, Preferred_Window_Height, framebuffer.getUncompressedData());
	}

	public synchronized void close(VideoDeviceInfo vdinfo, int Instance)
	      throws StreamedMediaException
	{
		if (!devVideoClose(vdinfo.getDeviceID(), Instance)) {
          String errStr = devVideoGetLastError();
          throw new StreamedMediaException(errStr);
        }
		if (Monitor_Window != null)
			Monitor_Window.releaseAll();
	}
	
	public synchronized int open( VideoDeviceInfo vdinfo, int videoresolution)
	      throws StreamedMediaException
	{
		//  An unknown resolution keeps the previous window size
		int Width = Preferred_Window_Width;
		int Height = Preferred_Window_Height;
		int InstanceID = 0;
		
		// Example: code 3 gives 352 x 288, so an existing monitor gets a new 101376-int buffer; an
		// unknown code such as 7 falls to default and reopens at the previous size.
		switch( videoresolution ) {
			
			//  The following enumeration starts from 1.  If the driver returns
			//  zero for the values passed to it, an error is thrown.
		case 1:
			Width = 88;
			Height = 72;
			break;
			
		case 2:
			Width = 176;
			Height = 144;
			break;
			
		case 3:
			Width = 352;
			Height = 288;
			break;
			
		case 4:
			Width = 768;
			Height = 144;
			break;

		default:
			break;
		}
	  	if( Video_Size != videoresolution && Monitor_Window != null )
	  		Monitor_Buffer = new int[Width*Height];  // We had a change of video size on the fly
	  	
	  	Preferred_Window_Width = Width;
	  	Preferred_Window_Height = Height;
	  	Video_Size = videoresolution;
	    
	    // By this point the size fields are already updated, even if the native open then returns
	    // 0 and an exception is thrown.
	    InstanceID = devVideoOpen(vdinfo.getDeviceID(), Preferred_Window_Width, Preferred_Window_Height);
		if (InstanceID == 0 ) {
             String errStr = devVideoGetLastError();
             throw new StreamedMediaException(errStr);
        }
        return InstanceID;
	}
	
	//
	// In the current implementation, this method always succeeds
	//
	public VideoDeviceInfo[] getDeviceInfo()
	{
		VideoDeviceInfo[] Result = null;
	
		int nDevices = devVideoGetNumberDevices();
		if (nDevices > 0)
		{
			Result = new VideoDeviceInfo[nDevices];
			for (int n = 0; n < nDevices; n++)
				Result[n] = new VideoDeviceInfo();
			devVideoGetDeviceInfo(Result);
		}
	    return Result;
	}

	public NativeVideoDevice(String libpath)
	{
		NativeRuntime runtime = NativeRuntime.getInstance();
		runtime.loadDLL(libpath);
	}
}
