import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest
{
 @Test
 public void introThenTheLastRoomEndsInTheTotalTime()
 {
  GameHarness.start();
  GameHarness.waitMenu(20000);
  GameHarness.press(-5);
  GameHarness.waitPlay(0, 10000);
  // the intro pans to the last room's door, then hands the player over
  int maxCameraX = 0;
  while (GameHarness.getInt("cmdTop") >= 0)
  {
   maxCameraX = Math.max(maxCameraX, GameHarness.getInt("cameraX"));
   GameHarness.sleep(10);
  }
  GameHarness.waitScript();
  assertEquals(88, maxCameraX);
  assertEquals(5, GameCanvas.player.x);
  assertEquals(6, GameCanvas.player.y);
  assertEquals(0, GameCanvas.player.facing);
  assertEquals(5 * 24 - 76, GameHarness.getInt("cameraX"));
  GameHarness.walk("4");
  assertEquals(4, GameCanvas.player.x);

  // the workshop played through: taking its skulls, the first two of six entities, reorders the pool
  GameHarness.set("collectedSkulls", new Integer(2));
  GameHarness.walk("422222");
  GameHarness.waitPlay(3, 10000);
  GameHarness.walk("4444444666666666666666");
  assertEquals(2, GameHarness.getInt("collectedSkulls"));
  GameHarness.sleep(1000);
  GameHarness.walk("444444442222222222");
  GameHarness.waitPlay(0, 15000);

  // progress with all eight skulls and best times summing to 3725 s
  int[] best = (int[]) GameHarness.get("bestTimes");
  best[3] = 3000;
  best[18] = 725;
  GameHarness.set("totalSkulls", new Integer(8));
  GameHarness.set("collectedSkulls", new Integer(8));
  GameHarness.walk("6666662");
  GameHarness.waitPlay(1, 10000);
  GameHarness.waitDialog(20000);
  assertEquals("Total time: 1 h 2 min 5 s", HubTest.dialogText().substring("You have freed the mansion! ".length()).trim());
  assertSame(GameHarness.get("resetTiles"), GameHarness.get("tiles"));
  GameHarness.press(-5);
  GameHarness.waitState(6, 2000);
  assertEquals(3, GameCanvas.player.x);
  assertEquals(4, GameCanvas.player.y);
  assertEquals(54, GameCanvas.getTile(3, 0));
  GameHarness.walk("2222");
  GameHarness.waitPlay(0, 15000);
  assertEquals(9, GameCanvas.player.x);
 }
}
