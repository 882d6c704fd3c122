/*
 * Declares the native entry points of the tizi library. It also loads that library and its avutil
 * and avcodec libraries when the class is first initialized.
 */
package com.galvirix.tizi;

public class TiziJNI
{
  public static native void setVideoObject(VideoPlaybackFragment object);

  public static native void setUIObject(SplashScreenActivity object);

  public static native void setEPGController(EPGController controller);

  public static native void startScanning();

  public static native void stopScanning();
  
  public static native void startProcessing();
  
  public static native void prepareProcessing();

  public static native void stopProcessing();

  public static native boolean updateWindow(Object arg, int width, int height);
  public static native boolean updateMute(boolean isMuted);

  public static native void startMonitoring();

  public static native void stopMonitoring();

  public static native void updateSettings(boolean[] boolSettings, String[] audioSettings);

  public static native void switchToAudioPID(int audioPID);
  
  
  public static final String LIB_NAME = "tizi";
  static {
    System.loadLibrary("avutil");
    System.loadLibrary("avcodec");
    System.loadLibrary(LIB_NAME);
  }
}
