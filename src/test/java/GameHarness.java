import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless host and drives the running canvas as the host does. */
public class GameHarness
{
 static GameCanvas canvas;

 static void start()
 {
  Thread host = new Thread(new Runnable()
  {
   public void run()
   {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PhantomMansion"});
   }
  });
  host.setDaemon(true);
  host.start();
  long end = System.currentTimeMillis() + 20000;
  while (canvas == null && System.currentTimeMillis() < end)
  {
   MIDlet midlet = MIDletBridge.getCurrentMIDlet();
   if (midlet instanceof PhantomMansion && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas)
    canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
   sleep(50);
  }
  if (canvas == null)
   throw new AssertionError("the MIDlet did not show its canvas");
 }

 static Object get(String name)
 {
  try
  {
   Field f = GameCanvas.class.getDeclaredField(name);
   f.setAccessible(true);
   return f.get(null);
  }
  catch (Exception e)
  {
   throw new RuntimeException(e);
  }
 }

 static void set(String name, Object value)
 {
  try
  {
   Field f = GameCanvas.class.getDeclaredField(name);
   f.setAccessible(true);
   f.set(null, value);
  }
  catch (Exception e)
  {
   throw new RuntimeException(e);
  }
 }

 static int state()
 {
  return ((Integer) get("state")).intValue();
 }

 /** Waits until the game loop is in the given state; fails after the timeout. */
 static void waitState(int wanted, long millis)
 {
  long end = System.currentTimeMillis() + millis;
  while (state() != wanted)
  {
   if (System.currentTimeMillis() > end)
    throw new AssertionError("state " + state() + ", wanted " + wanted);
   sleep(20);
  }
 }

 static void press(int keyCode)
 {
  canvas.keyPressed(keyCode);
  sleep(120);
  canvas.keyReleased(keyCode);
  sleep(80);
 }

 static void sleep(long millis)
 {
  try
  {
   Thread.sleep(millis);
  }
  catch (InterruptedException e) {}
 }
}
