/*
 * Pushes two blocks into the workshop's holes. Each hole must become tile 25 and lower switchCount
 * by one. The vibra request of 200 must show only after the first block lands. Finally, pushing a
 * block must leave the block behind it in place.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

public class PushTest
{
 @Test
 public void blocksFillHolesWithAShakeAndOnlyOneMovesAtATime()
 {
  GameHarness.enter(3, 2, 3);
  assertEquals(4, GameCanvas.switchCount);

  // block 13 into the hole at (3, 9)
  GameHarness.walk("4244");
  assertEquals(0, DeviceControl.lastVibraDuration);
  GameHarness.walk("4");
  assertEquals(25, GameCanvas.getTile(3, 9));
  assertEquals(3, GameCanvas.switchCount);
  TileRulesTest.at(4, 9);
  // The shake comes after the block's fall, hence the wait before reading it.
  GameHarness.sleep(300);
  assertEquals(200, DeviceControl.lastVibraDuration);

  // block 14 into the hole at (15, 9)
  GameHarness.walk("6666666666");
  assertEquals(25, GameCanvas.getTile(15, 9));
  assertEquals(2, GameCanvas.switchCount);
  TileRulesTest.at(14, 9);

  // a block does not push the block behind it
  GameHarness.walk("42");
  TileRulesTest.at(13, 9);
  for (int i = 0; i < GameCanvas.switchCount; i++)
  {
   Actor block = GameCanvas.switchEntities[i];
   assertEquals(13, block.x);
   assertEquals(block.kind == 13 ? 8 : 7, block.y);
  }
 }
}
