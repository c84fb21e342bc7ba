import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PhantomMansion extends MIDlet
{
 private GameCanvas canvas;
 public Display display;
 private boolean ready = false;

 static
 {
  // Call the garbage collector to free up as much memory as possible to begin with
  System.gc();
 }

 public PhantomMansion()
 {
  display = Display.getDisplay(this);
  // startApp can run again after pauseApp, so the canvas is built once here and only reshown
  // there.
  canvas = new GameCanvas(this, display);
 }

 public void startApp()
 {
  // After pauseApp the canvas is still current, and setting it again would hide it right after
  // showing it, so its thread is only started again.
  if (display.getCurrent() == canvas)
   canvas.startThread();
  else
   display.setCurrent(canvas);
 }

 public void pauseApp()
 {
  canvas.pauseGame();
 }

 public void destroyApp(boolean forced)
 {
  canvas.stopThread();
 }
}
