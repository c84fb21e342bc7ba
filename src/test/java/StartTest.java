/*
 * From a fresh start, checks that the title menu holds only option 13 and that -7 opens the exit
 * question and -7 again closes it. It also checks that a failed save is reported in a dialog
 * before play. Answering the exit question from the main menu with -6 must end the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
 @Test
 public void startReachesTitleMenuAndExitQuestionWorksBothWays()
 {
  GameHarness.start();
  GameHarness.waitMenu(20000);
  assertArrayEquals(new int[] {13}, OptionMenu.options);

  GameHarness.press(-7);
  GameHarness.waitDialog(2000);
  GameHarness.press(-7);
  GameHarness.waitMenu(2000);

  // where progress can't be saved, the game says so and plays on
  GameHarness.set("saveFailed", Boolean.TRUE);
  GameHarness.press(-5);
  GameHarness.waitDialog(2000);
  assertTrue(HubTest.dialogText().startsWith("Progress can't be saved"));
  GameHarness.press(-5);
  GameHarness.waitPlay(0, 10000);
  GameHarness.waitScript();

  GameHarness.press(-7);
  GameHarness.waitMenu(2000);
  GameHarness.press(-1);
  GameHarness.press(-5);
  GameHarness.waitMenu(2000);
  GameHarness.press(-7);
  GameHarness.waitDialog(2000);
  GameHarness.press(-6);
  GameHarness.sleep(500);
  assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof PhantomMansion);
 }
}
