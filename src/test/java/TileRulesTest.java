import static org.junit.Assert.*;

import org.junit.Test;

public class TileRulesTest
{
 static void at(int x, int y)
 {
  assertEquals("x", x, GameCanvas.player.x);
  assertEquals("y", y, GameCanvas.player.y);
 }

 @Test
 public void theWorkshopsTiles()
 {
  GameHarness.enter(3, 2, 3);
  at(8, 10);

  // crumbling floor: 23, then 24, then a hole
  GameHarness.walk("222244444");
  at(3, 6);
  GameHarness.walk("46");
  assertEquals(24, GameCanvas.getTile(2, 6));
  GameHarness.walk("6");
  assertEquals(26, GameCanvas.getTile(3, 6));

  // the way under the wall from tile 13 and back from 14
  GameHarness.walk("24442");
  at(1, 4);
  GameHarness.walk("26");
  at(3, 3);
  GameHarness.walk("4");
  at(1, 3);

  // the bridge north to south: on it only along it, under it only across
  GameHarness.walk("866622266");
  at(6, 1);
  GameHarness.walk("8");
  assertTrue(GameCanvas.player.inAltLayer);
  GameHarness.walk("4");
  at(6, 2);
  GameHarness.walk("84");
  at(5, 3);
  assertFalse(GameCanvas.player.inAltLayer);
  GameHarness.walk("26");
  at(6, 2);
  assertFalse(GameCanvas.player.inAltLayer);
  GameHarness.walk("86");
  at(7, 2);

  // the cell below tile 58 is on the upper layer, and so is 58 itself
  GameHarness.walk("866");
  at(9, 3);
  assertTrue(GameCanvas.player.inAltLayer);
  GameHarness.walk("22");
  at(9, 1);
  assertFalse(GameCanvas.player.inAltLayer);

  // the bridge west to east, climbed from the one-way tile 21
  GameHarness.walk("668");
  at(11, 2);
  GameHarness.walk("6");
  assertTrue(GameCanvas.player.inAltLayer);
  GameHarness.walk("666");
  at(15, 2);
  assertFalse(GameCanvas.player.inAltLayer);

  // the cliff: down only; the chute carries on, and ends on a tile past 50 too
  GameCanvas.setTile(16, 4, 54);
  GameHarness.walk("268");
  at(16, 4);
  GameCanvas.setTile(16, 4, 0);
  GameHarness.walk("2");
  at(16, 4);
  GameHarness.walk("444");
  at(12, 4);
  GameHarness.walk("6");
  at(14, 4);

  // one-way tiles 21 and 22
  GameHarness.walk("886");
  at(15, 6);
  GameHarness.walk("6");
  at(15, 6);
  GameHarness.walk("4");
  at(15, 6);

  // wall 35: in and out only up and down
  GameHarness.walk("84442");
  at(12, 6);
  GameHarness.walk("4");
  at(12, 6);
  GameHarness.walk("2486");
  at(11, 6);

  // wall 27: no way through its south side
  GameHarness.walk("48");
  at(10, 6);
  GameHarness.walk("48");
  at(9, 7);
  GameHarness.walk("62");
  at(10, 7);
 }
}
