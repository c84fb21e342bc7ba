/*
 * Plays the cellar to its end twice and checks the finish text, the saved best time and the return
 * to the hall below the cellar's door. playCellar takes both skulls, waits dawdle ms and walks out
 * until state 88 shows the text lines. The second run must show the earlier best and a new record.
 * loadProgress, called by reflection, must then read the same skulls, time and previous level
 * back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class FinishTest
{
 static String line(int i)
 {
  // textLines rows are char arrays, so each is turned into a String.
  return new String(((char[][]) GameHarness.get("textLines"))[i]);
 }

 static void playCellar(long dawdle)
 {
  GameHarness.waitPlay(2, 10000);
  GameHarness.walk("66662");
  GameHarness.walk("44444442");
  assertEquals(1, GameHarness.getInt("collectedSkulls"));
  GameHarness.walk("22");
  assertEquals(54, GameCanvas.getTile(4, 0));
  // Only the first run waits, so the second, with no wait, beats its time.
  GameHarness.sleep(dawdle);
  GameHarness.walk("66622");
  GameHarness.waitState(88, 3000);
 }

 @Test
 public void finishingSavesAndReturnsBelowTheDoor() throws Exception
 {
  GameHarness.enter(1, 0, 2);
  playCellar(2000);
  assertEquals("Level complete!", line(1));
  int time = ((int[]) GameHarness.get("bestTimes"))[2];
  assertTrue(time > 3);
  assertEquals("Time: " + time, line(2));
  assertEquals(3, GameHarness.getInt("textLineCount"));

  GameHarness.waitState(10, 3000);
  GameHarness.sleep(2500);
  assertEquals(10, GameHarness.state());
  GameHarness.waitPlay(0, 5000);
  assertEquals(1, GameCanvas.player.x);
  assertEquals(2, GameCanvas.player.y);
  assertEquals(2, GameCanvas.findEntityByKind(11, 2).frame);
  assertEquals(2, GameHarness.getInt("totalSkulls"));

  // again, faster: a new record
  GameHarness.walk("2");
  GameHarness.waitState(88, 3000);
  assertEquals("Best time: " + time, line(1));
  playCellar(0);
  assertEquals("New record!", line(4));
  int record = ((int[]) GameHarness.get("bestTimes"))[2];
  assertTrue(record < time);
  assertEquals(2, GameHarness.getInt("totalSkulls"));

  // what a restart reads back from the record store
  GameHarness.set("totalSkulls", new Integer(0));
  // With the fields cleared and bestTimes replaced by a fresh array of 36, the values checked
  // after loadProgress can only come from the record store.
  GameHarness.set("bestTimes", new int[36]);
  GameHarness.set("prevLevel", new Integer(0));
  Method load = GameCanvas.class.getDeclaredMethod("loadProgress");
  load.setAccessible(true);
  assertEquals(Boolean.TRUE, load.invoke(null));
  assertEquals(2, GameHarness.getInt("totalSkulls"));
  assertEquals(record, ((int[]) GameHarness.get("bestTimes"))[2]);
  assertEquals(2, GameHarness.getInt("prevLevel"));

  // a save past the last record lands at its own index
  byte[] data = {1, 2, 3};
  assertTrue(SoundAndKeys.saveRecord(2, data));
  assertArrayEquals(data, SoundAndKeys.loadRecord(2));
 }
}
