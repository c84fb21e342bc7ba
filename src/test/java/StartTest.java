import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
 @Test
 public void startReachesTitleMenuAndExitQuestionWorksBothWays()
 {
  GameHarness.start();
  GameHarness.waitState(2, 20000);
  assertArrayEquals(new int[] {13}, OptionMenu.options);

  GameHarness.press(-7);
  GameHarness.waitState(66, 2000);
  GameHarness.press(-7);
  GameHarness.waitState(2, 2000);

  GameHarness.press(-7);
  GameHarness.waitState(66, 2000);
  GameHarness.press(-6);
  GameHarness.sleep(500);
  assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof PhantomMansion);
 }
}
