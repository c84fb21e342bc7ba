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

 static int getInt(String name)
 {
  return ((Integer) get(name)).intValue();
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
  return getInt("state");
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

 /** Waits for a menu to settle, so that keys move and choose in it. */
 static void waitMenu(long millis)
 {
  waitState(2, millis);
  long end = System.currentTimeMillis() + 3000;
  while (!OptionMenu.drawn && System.currentTimeMillis() < end)
   sleep(20);
 }

 /** Waits for a dialog to be shown whole, so that a key answers it. */
 static void waitDialog(long millis)
 {
  waitState(66, millis);
  long end = System.currentTimeMillis() + 3000;
  while (!Dialog.drawn && System.currentTimeMillis() < end)
   sleep(20);
  sleep(50);
 }

 static void press(int keyCode)
 {
  canvas.keyPressed(keyCode);
  sleep(120);
  canvas.keyReleased(keyCode);
  sleep(80);
 }

 /** From the title menu of a fresh start: New game, then wait for play in the hub. */
 static void newGame()
 {
  waitMenu(20000);
  press(-5);
  waitPlay(0, 10000);
  waitScript();
 }

 /** Waits until no script command is left. */
 static void waitScript()
 {
  long end = System.currentTimeMillis() + 20000;
  while (getInt("cmdTop") >= 0 || state() != 6)
  {
   if (System.currentTimeMillis() > end)
    throw new AssertionError("the script did not end");
   sleep(20);
  }
 }

 /** Walks with the number keys, one step a key, each step waited out. */
 static void walk(String keys)
 {
  for (int i = 0; i < keys.length(); i++)
  {
   canvas.keyPressed(keys.charAt(i));
   long end = System.currentTimeMillis() + 1000;
   while (GameCanvas.player.state != 3 && System.currentTimeMillis() < end && state() == 6)
    sleep(10);
   canvas.keyReleased(keys.charAt(i));
   end = System.currentTimeMillis() + 5000;
   while (busy(GameCanvas.player.state) && System.currentTimeMillis() < end)
    sleep(10);
   sleep(60);
  }
 }

 /** A new game, then through the hall's door at doorX (x 1 to 9) into a level, with skulls to open it. */
 static void enter(int doorX, int skulls, int wanted)
 {
  start();
  newGame();
  set("collectedSkulls", new Integer(skulls));
  StringBuffer keys = new StringBuffer();
  for (int x = 5; x != doorX; x += doorX > 5 ? 1 : -1)
   keys.append(doorX > 5 ? '6' : '4');
  walk(keys.append("22222").toString());
  waitPlay(wanted, 10000);
 }

 /** After a death: waits until the level has restarted with the player at (x, y). */
 static void waitRestart(int x, int y, int wanted)
 {
  long end = System.currentTimeMillis() + 10000;
  while ((GameCanvas.player.x != x || GameCanvas.player.y != y) && System.currentTimeMillis() < end)
   sleep(20);
  waitPlay(wanted, 5000);
 }

 /** Moving, climbing, teleporting or appearing. */
 static boolean busy(int playerState)
 {
  return playerState == 3 || playerState == 7 || playerState == 8 || playerState == 10 || playerState == 15;
 }

 static int level()
 {
  return getInt("level");
 }

 /** Waits for play to start in the given level. */
 static void waitPlay(int wanted, long millis)
 {
  long end = System.currentTimeMillis() + millis;
  while (state() != 6 || level() != wanted)
  {
   if (System.currentTimeMillis() > end)
    throw new AssertionError("state " + state() + " level " + level() + ", wanted play in " + wanted);
   sleep(20);
  }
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
