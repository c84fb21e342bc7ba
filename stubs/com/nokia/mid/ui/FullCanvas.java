// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, built into Nokia phones and served by no
// registry: a Canvas that covers the whole screen, with no soft-key labels of the host's own.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
 protected FullCanvas()
 {
  setFullScreenMode(true);
 }
}
