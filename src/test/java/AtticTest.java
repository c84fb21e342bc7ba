/*
 * Checks that taking the attic's last skull runs a script. The script pans the camera up to row 0,
 * where tile (4, 0) turns from 55 to 54, and then pans back down to the player.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AtticTest
{
 @Test
 public void lastSkullShowsTheExitOpeningOffScreen()
 {
  GameHarness.start();
  GameHarness.newGame();
  GameHarness.set("collectedSkulls", new Integer(6));
  GameHarness.walk("6622222");
  GameHarness.waitPlay(18, 10000);
  assertEquals(16, GameHarness.getInt("mapHeight"));
  GameHarness.walk("42866666");
  assertTrue(GameHarness.getInt("cmdTop") >= 0);
  assertEquals(55, GameCanvas.getTile(4, 0));
  int minCameraY = 999;
  while (GameHarness.getInt("cmdTop") >= 0)
  {
   minCameraY = Math.min(minCameraY, GameHarness.getInt("cameraY"));
   GameHarness.sleep(10);
  }
  assertEquals(0, minCameraY);
  assertEquals(54, GameCanvas.getTile(4, 0));
  // the camera pans back down to the player
  GameHarness.sleep(1500);
  // 16 rows of 24 pixels make 384, less 176 gives 208.
  assertEquals(16 * 24 - 176, GameHarness.getInt("cameraY"));
 }
}
