/*
 * Shared string constants: the name of a resource bundle, the key in it that holds a
 * native-library install location, and keys that identify individual native libraries.
 */
package com.pelrara.sametime.util;

public interface STNativeLibResourceKeys
{
	//Resource Bundle names
	public final static String NATIVE_LIB_BUNDLE_NAME = new String("NativeLibraries");
	/**
	 * STNativeLibLoader opens this bundle for a locale and reads INSTALL_LOCATION from it.
	 */
	public final static String INSTALL_LOCATION_BUNDLE_NAME = new String("AppShare");

	/** key of the native library installation location **/
	public final static String INSTALL_LOCATION = new String("InstallLocation");

	/**
	 * Library keys, looked up in the loader's names properties file.
	 */
	public final static String APPSHARE_LIBRARY = new String("AppShareLibrary");
	public final static String AV_DEVICE_IN_LIBRARY = new String("AVDeviceLibrary");
	public final static String AV_GIPS_DEVICE_IN_LIBRARY = new String("AVGIPSDeviceLibrary");
	public final static String FONT_LIBRARY = new String("FontLibrary");
	public final static String AUDIO_DEV_CONTROL_LIBRARY = new String("AudioDeviceControlLibrary");
	public final static String AUDIO_DEV_IN_LIBRARY = new String("AudioDeviceInLibrary");
	public final static String AUDIO_DEV_OUT_LIBRARY = new String("AudioDeviceOutLibrary");
	public final static String VIDEO_DEV_IN_LIBRARY = new String("VideoDeviceInLibrary");
	public final static String REGISTRY = new String("RegistryLibrary");
}
