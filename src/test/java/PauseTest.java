import static org.junit.Assert.*;

import java.util.Iterator;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest
{
 static void openPauseMenu()
 {
  GameHarness.press(-7);
  GameHarness.waitMenu(3000);
 }

 @Test
 public void pauseMenuInPlay() throws Exception
 {
  GameHarness.enter(1, 0, 2);
  GameHarness.walk("6");

  openPauseMenu();
  assertArrayEquals(new int[] {9, 10, 5, 14}, OptionMenu.options);
  GameHarness.press(-2);
  GameHarness.press(-2);
  GameHarness.press(-5);
  assertEquals(0, SoundAndKeys.soundLevel);
  assertEquals(6, OptionMenu.options[2]);
  assertEquals(0, SoundAndKeys.loadRecord(0)[3]);
  GameHarness.press(-5);
  assertEquals(255, SoundAndKeys.soundLevel);
  GameHarness.press(-7);
  GameHarness.waitState(6, 2000);
  assertEquals(5, GameCanvas.player.x);

  // restart level
  openPauseMenu();
  GameHarness.press(-5);
  GameHarness.waitPlay(2, 5000);
  assertEquals(4, GameCanvas.player.x);

  // main menu, then Continue resumes the level where it was
  GameHarness.walk("66");
  openPauseMenu();
  GameHarness.press(-1);
  GameHarness.press(-5);
  GameHarness.waitMenu(3000);
  assertArrayEquals(new int[] {17, 13}, OptionMenu.options);
  GameHarness.press(-5);
  GameHarness.waitPlay(2, 5000);
  assertEquals(6, GameCanvas.player.x);

  // the host pausing the MIDlet: the pause menu opens when it resumes
  MIDlet midlet = MIDletBridge.getCurrentMIDlet();
  MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
  access.pauseApp();
  GameHarness.sleep(300);
  access.startApp();
  GameHarness.waitMenu(3000);
  assertArrayEquals(new int[] {9, 10, 5, 14}, OptionMenu.options);

  // leave level: back in the hall below the cellar's door
  GameHarness.press(-2);
  GameHarness.press(-5);
  GameHarness.waitPlay(0, 8000);
  assertEquals(1, GameCanvas.player.x);
  assertEquals(2, GameCanvas.player.y);

  // paused and resumed at once: the old game loop ends, and only the new one runs
  access.pauseApp();
  access.startApp();
  GameHarness.waitMenu(3000);
  GameHarness.sleep(300);
  int loops = 0;
  for (Iterator stacks = Thread.getAllStackTraces().values().iterator(); stacks.hasNext();)
  {
   StackTraceElement[] stack = (StackTraceElement[]) stacks.next();
   for (int i = 0; i < stack.length; i++)
    if (stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run"))
     loops++;
  }
  assertEquals(1, loops);
 }
}
