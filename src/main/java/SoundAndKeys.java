/*
 * Holds the game's sound playback, vibration, saved-data storage and key input as static state
 * shared by all callers. Sounds are decoded once by loadSounds and then played one at a time. Each
 * device key code maps to one or more logical keys, which pressKey both queues for nextKey and
 * counts as held until releaseKey. Saved slots live in a single record store, with slot index kept
 * at record id index + 1.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.rms.RecordStore;

public final class SoundAndKeys
{
 // logical key indices
 public static final int NUM0 = 0, NUM1 = 1, NUM2 = 2, NUM3 = 3, NUM4 = 4, NUM5 = 5, NUM6 = 6, NUM7 = 7, NUM8 = 8, NUM9 = 9;
 /**
  * These continue after the digits, so the 17 entries of keyHeld cover every logical key index.
  */
 public static final int UP = 10, DOWN = 11, LEFT = 12, RIGHT = 13, FIRE = 14, SOFTL = 15, SOFTR = 16;

 private static Sound[] sounds = null;
 private static Sound currentSound = null;

 public static boolean enabled = true;
 public static int soundLevel = 1;

 // key codes the game reacts to; -1 to -7 are the arrow, fire and soft keys
 private static final int[] keyCodes =
 {
  '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', -1, -2, -3, -4, -5, -6, -7
 };

 // the logical keys for each entry of keyCodes
 private static final int[][] keyActions =
 {
  {NUM0}, {NUM1}, {NUM2, UP}, {NUM3}, {NUM4, LEFT}, {NUM5, FIRE}, {NUM6, RIGHT}, {NUM7}, {NUM8, DOWN}, {NUM9}, {UP}, {DOWN}, {LEFT}, {RIGHT}, {FIRE}, {SOFTL}, {SOFTR}
 };

 /**
  * Press counts per logical key, indexed by the constants above.
  */
 private static int[] keyHeld = new int[17];
 private static int queueHead = 0;
 private static int queueTail = 0;
 /**
  * Circular buffer where head == tail means empty, so at most 19 keys wait at once.
  */
 private static int[] keyQueue = new int[20];

 public static void loadSounds(String[] soundRes)
 {
  int n = soundRes.length;
  sounds = new Sound[n];
  for (int i = 0; i < n; i++)
   sounds[i] = decodeSound(soundRes[i]);
 }

 public static void setSoundLevel(int level)
 {
  soundLevel = level;
 }

 public static void setSoundEnabled(boolean state)
 {
  enabled = state;
 }

 private static Sound decodeSound(String data)
 {
  // Two characters make one byte, the first giving the high nibble and the second the low, each as
  // an offset from 'A'; "BC" gives (1 << 4) + 2 = 18. A trailing odd character is ignored.
  int n = data.length() / 2;
  byte[] buf = new byte[n];
  int i = 0;
  for (int j = 0; j < n; j++)
  {
    buf[j] = (byte)(((data.charAt(i++) - 'A') << 4) + (data.charAt(i++) - 'A'));
  }
  return new Sound(buf, Sound.FORMAT_TONE);
 }

 public static void playSound(int id, int loops)
 {
  // Level 0 mutes playback; the enabled flag is not checked here.
  if (soundLevel==0) return;
  // Stopping first keeps a single sound playing at a time.
  stopSound();
  currentSound = sounds[id];
  try
  {
   currentSound.play(loops);
  }
  catch (Exception e){}
 }

 public static void stopSound()
 {
  if (currentSound != null)
  {
   currentSound.stop();
   currentSound = null;
  }
 }

 public static void ignoreSound(int id, int vol)
 {
 }

 public static void vibrate(int frequency, int duration)
 {
  try
  {
   DeviceControl.startVibra(frequency, duration);
  }
  catch (Exception e) {}
 }

 public static byte[] loadRecord(int index)
 {
  byte[] data = null;
  RecordStore rs = null;
  try
  {
   rs = RecordStore.openRecordStore("RS", true);
   // Record ids start at 1, so slot index sits at id index + 1; data stays null when the store has
   // too few records.
   if (rs.getNumRecords() > index)
    data = rs.getRecord(index + 1);
  }
  catch (Exception e)
  {
   System.out.println(e);
  }

  try
  {
   if (rs != null)
    rs.closeRecordStore();
  }
  catch (Exception e) {}

  System.gc();
  return data;
 }

 public static boolean saveRecord(int index, byte[] data)
 {
  boolean success = false;
  RecordStore rs = null;
  try
  {
   rs = RecordStore.openRecordStore("RS", true);
   // addRecord always appends at the next free id, so empty records fill the ids up to index
   // first, and the data lands at index + 1.
   if (rs.getNumRecords() > index)
   {
    rs.setRecord(index + 1, data, 0, data.length);
    success = true;
   }
   else
   {
    // Only the data's size is checked against the free space, not the empty records added before
    // it.
    if (rs.getSizeAvailable() >= data.length)
    {
     while (rs.getNumRecords() < index)
      rs.addRecord(null, 0, 0);
     rs.addRecord(data, 0, data.length);
     success = true;
    }
   }
  }
  catch (Exception e)
  {
   e.printStackTrace();
  }

  try
  {
   if (rs != null)
    rs.closeRecordStore();
  }
  catch (Exception e) {}
  System.gc();

  return success;
 }

 private static int[] findKeyActions(int keyCode)
 {
  for (int i = 0; i < keyCodes.length; i++)
  {
   if (keyCode == keyCodes[i])
    return keyActions[i];
  }
  return null;
 }

 public static void pressKey(int keyCode)
 {
  // Key codes not in keyCodes are ignored.
  int[] actions = findKeyActions(keyCode);
  if (actions != null)
  {
   // Only the keys of the latest press stay held, even if an earlier key was never released.
   clearHeldKeys();
   for (int i = 0; i < actions.length; i++)
   {
    int key = actions[i];
    enqueueKey(key);
    keyHeld[key]++;
   }
  }
 }

 private static void enqueueKey(int key)
 {
  keyQueue[queueTail++] = key;
  if (queueTail >= 20)
   queueTail = 0;
  // The tail caught up with the head, so the oldest key is dropped to keep head == tail meaning
  // empty.
  if (queueTail == queueHead)
  {
   queueHead++;
   if (queueHead >= 20)
    queueHead = 0;
  }
 }

 public static void releaseKey(int keyCode)
 {
  int[] actions = findKeyActions(keyCode);
  if (actions==null) return;
  for (int i = 0; i < actions.length; i++)
  {
   int key = actions[i];
   // Counts stay at zero or above, since clearHeldKeys may already have reset them.
   if (keyHeld[key] > 0)
    keyHeld[key]--;
  }
 }

 public static boolean isKeyHeld(int key)
 {
  return keyHeld[key] > 0;
 }

 public static boolean hasKey()
 {
  return queueHead != queueTail;
 }

 public static int nextKey()
 {
  // -66 marks an empty queue and matches no logical key.
  if (queueHead == queueTail)
   return -66;
  int key = keyQueue[queueHead++];
  if (queueHead >= 20)
   queueHead = 0;
  return key;
 }

 public static void clearHeldKeys()
 {
  int i = 17;
  while (--i >= 0)
   keyHeld[i] = 0;
 }

 public static void discardKeys()
 {
  // Empties the queue but leaves the held counts as they are.
  queueTail = queueHead;
 }

 public static void resetKeys()
 {
  queueTail = queueHead;
  clearHeldKeys();
 }
}
