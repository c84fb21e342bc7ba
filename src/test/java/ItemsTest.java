import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest
{
 static int inventoryCount()
 {
  return GameHarness.getInt("inventoryCount");
 }

 @Test
 public void keysLocksCharmAndControlItems()
 {
  GameHarness.enter(5, 4, 4);
  TileRulesTest.at(9, 13);

  // the red floor kills without the charm
  GameHarness.walk("22222262");
  assertEquals(5, GameCanvas.player.state);
  GameHarness.waitRestart(9, 13, 4);
  TileRulesTest.at(9, 13);

  // a lock opens only with its own key, which it uses up
  GameHarness.walk("888224444");
  TileRulesTest.at(6, 14);
  assertEquals(1, inventoryCount());
  assertEquals(60, GameCanvas.getTile(5, 13));
  GameHarness.walk("88664422");
  assertEquals(4, inventoryCount());
  GameHarness.walk("4");
  assertEquals(59, GameCanvas.getTile(5, 13));
  assertEquals(3, inventoryCount());
  assertFalse(GameCanvas.hasInventory(0));
  GameHarness.walk("4222");
  GameHarness.walk("6");
  assertEquals(59, GameCanvas.getTile(5, 10));
  GameHarness.walk("62224");
  assertEquals(59, GameCanvas.getTile(5, 7));
  GameHarness.walk("42226");
  assertEquals(59, GameCanvas.getTile(5, 4));
  TileRulesTest.at(5, 5);
  assertEquals(0, inventoryCount());

  // with the charm the red floor is safe
  GameHarness.walk("6888666666");
  assertTrue(GameCanvas.hasInventory(5));
  GameHarness.walk("22");
  TileRulesTest.at(12, 6);
  GameHarness.sleep(1000);
  assertEquals(0, GameCanvas.player.state);

  // 7 turns the controls round, 8 sets them right, 6 keeps the player going
  GameHarness.walk("444888886");
  assertTrue(GameCanvas.controlsReversed);
  GameHarness.walk("4");
  TileRulesTest.at(11, 11);
  GameHarness.walk("4");
  assertFalse(GameCanvas.controlsReversed);
  GameHarness.walk("66");
  TileRulesTest.at(19, 11);
  assertTrue(GameCanvas.keepMoving);
 }
}
