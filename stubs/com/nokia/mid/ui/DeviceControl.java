// Stand-in for Nokia's com.nokia.mid.ui.DeviceControl, built into Nokia phones and served by no
// registry. The phone's vibra is a device that is not rebuilt: a request is kept and nothing shakes.
package com.nokia.mid.ui;

public class DeviceControl
{
 public static long lastVibraDuration;

 public static void startVibra(int frequency, long duration)
 {
  lastVibraDuration = duration;
 }
}
