// Stand-in for Nokia's com.nokia.mid.sound.Sound, built into Nokia phones and served by no
// registry. The phone's sound device is not rebuilt: a Sound plays nothing.
package com.nokia.mid.sound;

public class Sound
{
 public static final int FORMAT_TONE = 1;

 public Sound(byte[] data, int type)
 {
 }

 public void play(int loop)
 {
 }

 public void stop()
 {
 }
}
