/*
 * Walks through the attic's skull gate and watches the patrols for eight seconds. Each patrol's
 * facing is compared with its last seen value, so every turn is checked against its kind. Tile
 * (12, 12) must go to 17 and later to 0. Afterwards the test checks where the blocks rest, and a
 * step into the patrol's corridor must end in a restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemiesTest
{
 /** Into the attic, both skulls taken, through the skull gate. */
 static void throughTheGate()
 {
  GameHarness.enter(7, 6, 18);
  GameHarness.walk("42866666");
  PadsSwitchesTest.settle();
  Actor gate = GameCanvas.findEntityAt(8, 12);
  assertEquals(0, gate.heldItem);
  GameHarness.walk("22666");
  TileRulesTest.at(9, 12);
 }

 @Test
 public void patrolsTurnTheirWaySetOffASwitchAndKill()
 {
  throughTheGate();
  boolean[] turned = new boolean[20];
  boolean dark = false;
  boolean closed = false;
  int[] facing = new int[GameCanvas.itemCount];
  for (int i = 0; i < facing.length; i++)
   facing[i] = GameCanvas.itemEntities[i].facing;
  long end = System.currentTimeMillis() + 8000;
  while (System.currentTimeMillis() < end)
  {
   for (int i = 0; i < facing.length; i++)
   {
    Actor enemy = GameCanvas.itemEntities[i];
    if (enemy.facing != facing[i])
    {
     // Adding 4 keeps the difference non-negative: from facing 3 to 0 gives (0 - 3 + 4) % 4 = 1.
     // Kind 17 must turn by 2, kind 18 by 3, any other kind by 1.
     int turn = (enemy.facing - facing[i] + 4) % 4;
     assertEquals("kind " + enemy.kind, enemy.kind == 17 ? 2 : enemy.kind == 18 ? 3 : 1, turn);
     turned[enemy.kind] = true;
     facing[i] = enemy.facing;
    }
   }
   // This runs before dark is updated, so closed needs a 0 seen on a later pass than the first 17.
   closed |= dark && GameCanvas.getTile(12, 12) == 0;
   dark |= GameCanvas.getTile(12, 12) == 17;
   GameHarness.sleep(10);
  }
  assertTrue(turned[17] && turned[18] && turned[19]);
  assertTrue(dark && closed);
  // the patrol has pushed block 13 up to block 14 at the corridor's end, and no further
  assertEquals(2, GameCanvas.switchCount);
  for (int i = 0; i < 2; i++)
   assertEquals(GameCanvas.switchEntities[i].kind == 13 ? 18 : 19, GameCanvas.switchEntities[i].x);

  // down into the patrol's corridor: its touch kills
  GameHarness.walk("668");
  TileRulesTest.at(11, 15);
  GameHarness.waitRestart(2, 14, 18);
  TileRulesTest.at(2, 14);
 }
}
