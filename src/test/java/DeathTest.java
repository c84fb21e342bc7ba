import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest
{
 @Test
 public void fallingIntoTheHoleRestartsTheLevel()
 {
  GameHarness.start();
  GameHarness.newGame();
  GameHarness.walk("444422222");
  GameHarness.waitPlay(2, 10000);
  GameHarness.walk("66662");
  assertEquals(1, ((Integer) GameHarness.get("collectedSkulls")).intValue());
  GameHarness.walk("4444442");
  assertEquals(9, GameCanvas.player.state);
  long end = System.currentTimeMillis() + 5000;
  while (GameCanvas.player.x != 4 && System.currentTimeMillis() < end)
   GameHarness.sleep(20);
  GameHarness.waitPlay(2, 5000);
  assertEquals(6, GameCanvas.player.y);
  assertEquals(0, ((Integer) GameHarness.get("collectedSkulls")).intValue());
  assertEquals(2, GameCanvas.mobileCount);
 }
}
