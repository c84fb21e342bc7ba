import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HubTest
{
 /** The shown dialog's wrapped lines, joined by spaces. */
 static String dialogText()
 {
  try
  {
   java.lang.reflect.Field f = Dialog.class.getDeclaredField("lines");
   f.setAccessible(true);
   String[] lines = (String[]) f.get(null);
   StringBuffer text = new StringBuffer();
   for (int i = 0; i < lines.length; i++)
    text.append(lines[i]).append(' ');
   return text.toString();
  }
  catch (Exception e)
  {
   throw new RuntimeException(e);
  }
 }

 @Test
 public void signClosedDoorAndEnteringALevel()
 {
  GameHarness.start();
  GameHarness.newGame();

  // the sign in the top right corner shows the hall's text
  GameHarness.walk("6666622222");
  GameHarness.waitDialog(2000);
  assertTrue(dialogText().startsWith("Welcome to the mansion."));
  GameHarness.press(-5);
  GameHarness.waitState(6, 2000);

  // a last word past the width wraps; a low dialog with a picture line still draws its soft-key
  // bar over the border's left edge
  BitmapFont font = (BitmapFont) GameHarness.get("font");
  assertArrayEquals(new String[] {"skull", "skull"}, font.wrapText("skull skull", font.textWidth("skull skull")));
  Image image = Image.createImage(176, 208);
  Dialog.show("@0~Hello", 60, true, false);
  Dialog.render(image.getGraphics());
  int[] pixel = new int[1];
  image.getRGB(pixel, 0, 1, 1, 208 - (font.charHeight + 2), 1, 1);
  assertEquals(0x3c, pixel[0] & 0xffffff);

  // the door of room 3 needs the two skulls of the cellar
  GameHarness.walk("44444442");
  GameHarness.waitDialog(2000);
  assertTrue(dialogText().indexOf("2 more skulls") > 0);
  GameHarness.press(-5);
  GameHarness.waitState(6, 2000);
  assertEquals(0, GameHarness.getInt("moveCount"));

  // the cellar's door: title with its name, then play with the clock running
  GameHarness.walk("442");
  GameHarness.waitState(88, 3000);
  assertEquals("The Cellar", FinishTest.line(0));
  GameHarness.waitPlay(2, 10000);
  assertEquals(2, GameHarness.getInt("levelSkulls"));
  GameHarness.sleep(1500);
  assertTrue(GameHarness.getInt("moveCount") > 0);
 }
}
