import static org.junit.Assert.*;

import org.junit.Test;

public class GhostTest
{
 static void stepTowardsGhost()
 {
  int dx = GameCanvas.ghost.x - GameCanvas.player.x;
  int dy = GameCanvas.ghost.y - GameCanvas.player.y;
  if (Math.abs(dx) >= Math.abs(dy))
   GameHarness.walk(dx > 0 ? "6" : "4");
  else
   GameHarness.walk(dy > 0 ? "8" : "2");
 }

 @Test
 public void ghostFollowsTakesTheLampAndGivesItBackWhenCaught()
 {
  EnemiesTest.throughTheGate();

  // it comes out of its nook after the player
  GameHarness.walk("6");
  TileRulesTest.at(10, 12);
  assertTrue(GameCanvas.hasInventory(4));
  assertEquals(12, GameCanvas.ghost.y);
  assertTrue(GameCanvas.ghost.x < 14);

  // stepping onto it: it takes the last item and keeps away
  for (int i = 0; i < 10 && GameCanvas.ghost.heldItem < 0; i++)
   stepTowardsGhost();
  assertEquals(4, GameCanvas.ghost.heldItem);
  assertFalse(GameCanvas.hasInventory(4));
  GameHarness.sleep(2000);
  int gap = Math.abs(GameCanvas.ghost.x - GameCanvas.player.x) + Math.abs(GameCanvas.ghost.y - GameCanvas.player.y);
  assertTrue(gap > 0);

  // caught, it gives the lamp back and fades
  for (int i = 0; i < 80 && GameCanvas.hasGhost; i++)
  {
   stepTowardsGhost();
   GameHarness.sleep(200);
  }
  assertFalse(GameCanvas.hasGhost);
  assertTrue(GameCanvas.hasInventory(4));

  // the lamp lights the dark floor around the player
  if (GameCanvas.player.y == 13)
   GameHarness.walk("2");
  for (int i = 0; i < 12 && GameCanvas.player.x != 13; i++)
   GameHarness.walk(GameCanvas.player.x < 13 ? "6" : "4");
  TileRulesTest.at(13, 12);
  assertEquals(15, GameCanvas.getTile(13, 12));
  assertEquals(16, GameCanvas.getTile(14, 12));
  assertEquals(17, GameCanvas.getTile(15, 12));
 }
}
