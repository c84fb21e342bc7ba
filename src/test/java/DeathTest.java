/*
 * Walks into the cellar's hole, then checks that the level restarts at (4, 6) with no skulls
 * collected and two mobile entities again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest
{
 @Test
 public void fallingIntoTheHoleRestartsTheLevel()
 {
  GameHarness.enter(1, 0, 2);
  GameHarness.walk("66662");
  assertEquals(1, GameHarness.getInt("collectedSkulls"));
  GameHarness.walk("4444442");
  assertEquals(9, GameCanvas.player.state);
  GameHarness.waitRestart(4, 6, 2);
  TileRulesTest.at(4, 6);
  assertEquals(0, GameHarness.getInt("collectedSkulls"));
  assertEquals(2, GameCanvas.mobileCount);
 }
}
