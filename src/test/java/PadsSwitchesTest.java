import static org.junit.Assert.*;

import org.junit.Test;

public class PadsSwitchesTest
{
 static void settle()
 {
  GameHarness.waitScript();
  long end = System.currentTimeMillis() + 5000;
  while (GameHarness.getInt("camTargetX") != -1 && System.currentTimeMillis() < end)
   GameHarness.sleep(20);
 }

 static Actor blockAt(int x, int y)
 {
  for (int i = 0; i < GameCanvas.switchCount; i++)
   if (GameCanvas.switchEntities[i].x == x && GameCanvas.switchEntities[i].y == y)
    return GameCanvas.switchEntities[i];
  return null;
 }

 @Test
 public void padsAndSwitches()
 {
  GameHarness.enter(5, 4, 4);
  Actor pad1 = GameCanvas.findEntityByKind(10, 1);

  // while the player stands on it, a switch sends pad 1 to pad 3; the camera shows the pad
  GameHarness.walk("86666");
  assertTrue(GameHarness.getInt("cmdTop") >= 0);
  settle();
  assertEquals(3, pad1.step);
  GameHarness.walk("6");
  assertEquals(2, pad1.step);

  // pad 1 to pad 2 and back, pad 3 to its cell
  GameHarness.walk("6662");
  TileRulesTest.at(17, 9);
  GameHarness.walk("2");
  TileRulesTest.at(17, 14);
  GameHarness.walk("662");
  TileRulesTest.at(16, 1);

  // a block appears while the player stands on the switch and fades when he leaves
  GameHarness.walk("888888888888844444");
  TileRulesTest.at(11, 14);
  GameHarness.walk("88");
  GameHarness.sleep(500);
  assertNotNull(blockAt(11, 14));
  GameHarness.walk("4");
  GameHarness.sleep(500);
  assertNull(blockAt(11, 14));

  // the permanent switch opens the wall off screen, with the camera there and back
  GameHarness.walk("8666");
  assertEquals(59, GameCanvas.getTile(5, 2));
  settle();
  assertEquals(0, GameCanvas.getTile(5, 2));
  GameHarness.walk("4");
  assertEquals(0, GameCanvas.getTile(5, 2));

  // a block pushed onto the switch floods the pool
  GameHarness.walk("22266");
  TileRulesTest.at(14, 14);
  GameHarness.walk("68");
  settle();
  assertEquals(25, GameCanvas.getTile(17, 15));
  assertEquals(25, GameCanvas.getTile(18, 16));
  GameHarness.walk("4");
  assertEquals(25, GameCanvas.getTile(17, 15));
 }
}
