/*
 * Checks that New game from a fresh title menu goes straight to the hall. From the pause menu's
 * main menu, the title menu then offers Continue and New game. Choosing New game now asks first:
 * -7 backs out to the menu, and -6 starts over with totalSkulls back to 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
 @Test
 public void newGameGoesToHubAndAsksFirstWhenThereIsProgress()
 {
  GameHarness.start();
  GameHarness.waitMenu(20000);
  GameHarness.press(-5);
  GameHarness.waitState(88, 3000);
  assertEquals("The Great Hall", FinishTest.line(0));
  GameHarness.waitScript();

  // pause menu, main menu: the title menu now offers Continue and New game
  GameHarness.press(-7);
  GameHarness.waitMenu(3000);
  assertArrayEquals(new int[] {5, 14}, OptionMenu.options);
  GameHarness.press(-2);
  GameHarness.press(-5);
  GameHarness.waitMenu(3000);
  assertArrayEquals(new int[] {17, 13}, OptionMenu.options);

  GameHarness.press(-2);
  GameHarness.press(-5);
  GameHarness.waitDialog(3000);
  GameHarness.press(-7);
  GameHarness.waitMenu(3000);

  // A total of 3 set here makes the later 0 show that the answer cleared it.
  GameHarness.set("totalSkulls", new Integer(3));
  GameHarness.press(-2);
  GameHarness.press(-5);
  GameHarness.waitDialog(3000);
  GameHarness.press(-6);
  GameHarness.waitPlay(0, 10000);
  assertEquals(0, GameHarness.getInt("totalSkulls"));
 }
}
