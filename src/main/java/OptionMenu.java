import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A simple menu drawn at the bottom of the screen.
 */
public class OptionMenu
{
 public static BitmapFont font;
 public static Image arrowImage;
 private static int rowHeight;
 private static int itemY;
 private static int fontHeight;
 private static String[] labels;

 public static int[] options;
 public static int optionCount;
 private static int menuTop;
 private static int menuHeight;
 private static boolean bordered;
 private static int titleIndex;
 private static int leftLabel;
 private static int rightLabel;
 private static int[] leftX;
 private static int[] rightX;
 private static int arrowWidth;
 private static int arrowHeight;
 private static int selected;
 private static int prevSelected;
 private static boolean animating;

 public static boolean drawn;
 public static boolean headerDrawn;

 /**
  * Initializes the menu graphics.
  *
  * @param menuFont BitmapFont object used for the menu's font
  * @param menuLabels an array of all possible labels to be used in the menu
  * @param arrow Image for the right and left arrows used in the menu
  */
 public static void initialize(BitmapFont menuFont, String[] menuLabels, Image arrow)
 {
  font = menuFont;
  labels = menuLabels;
  arrowImage = arrow;
  arrowWidth = arrow.getWidth();
  arrowHeight = arrow.getHeight();
  fontHeight = menuFont.charHeight;
  rowHeight = fontHeight + 2;
 }

 /**
  * Sets up a menu before it is shown.
  *
  * @param height height of the menu window
  * @param bordered indicates whether a border should be drawn (that rectangle around the menu)
  * @param titleLabel index to menu's title label, or a negative value for none
  * @param optionLabels array of indices into the labels (the options the user can choose)
  * @param leftLabel index to the label shown at the bottom left
  * @param rightLabel index to the label shown at the bottom right
  * @param animate if true, the menu slides into position
  */
 public static void setupMenu(int height, boolean bordered, int titleLabel, int[] optionLabels, int leftLabel, int rightLabel, boolean animate)
 {
  OptionMenu.menuHeight = height;
  OptionMenu.bordered = bordered;
  OptionMenu.titleIndex = titleLabel;
  OptionMenu.options = optionLabels;
  OptionMenu.leftLabel = leftLabel;
  OptionMenu.rightLabel = rightLabel;
  OptionMenu.animating = animate;

  // The code draws into a 176-wide area with 208 as its bottom edge, and 88 is the horizontal
  // centre. An animated menu starts just below the bottom and slides up.
  menuTop = 208;
  if (!animate)
   menuTop -= height;

  // Top of the first option's arrows: a 3 px margin, with the arrow centred on the text row. With
  // height 60, arrowHeight 10, fontHeight 8 this is 150; a title adds 2 + rowHeight, making 162,
  // and a border makes it 164. This must match the y steps in paintMenu.
  itemY = 208 - height + 3 - ((arrowHeight - fontHeight) >> 1);
  if (titleLabel >= 0)
   itemY += 2 + rowHeight;
  if (bordered)
   itemY += 2;

  if (optionLabels != null)
  {
   optionCount = optionLabels.length;
   leftX = new int[optionCount];
   rightX = new int[optionCount];

   int i = optionCount;
   while (--i >= 0)
   {
    int w = (font.textWidth(labels[optionLabels[i]]) >> 1);
    // Arrows sit 2 px plus 1 outside the half text width; with w = 20 and arrowWidth 8, leftX = 57
    // and rightX = 111.
    leftX[i] = 88 - (w + 2 + arrowWidth + 1);
    rightX[i] = 88 + (w + 2 + 1);
   }
  }
  else
   optionCount = 0;

  headerDrawn = false;

  drawn = false;
  prevSelected = 0;
  selected = 0;
 }

 /**
  * Moves 6 px per call until the menu's final top of 208 - menuHeight is reached. Returns true
  * while a repaint is still needed.
  */
 public static boolean slideMenu()
 {
  if (animating)
  {
   menuTop -= 6;
   if (menuTop<208-menuHeight)
   {
    menuTop = 208-menuHeight;
    animating = false;
   }
  }

  return !drawn;
 }

 public static void paintMenu(Graphics g)
 {
  // drawn is cleared by selection changes and setOption, so nothing is painted while the menu is
  // unchanged.
  if (drawn)
   return;

  // The background is repainted on every sliding frame, because menuTop moves and headerDrawn
  // stays false until the slide ends.
  if (!headerDrawn)
  {
   // Fill the background for the menu window (under the labels)
   g.setClip(0, menuTop, 176, menuHeight);
   g.setColor(0xff00003c);
   g.fillRect(0, menuTop, 176, menuHeight);

   if (bordered)
   {
    // Add the white border
    g.setColor(0xffffffff);
    g.drawRect(1, menuTop + 1, 173, menuHeight - 3);
   }
  }

  // While sliding, only the background is drawn; text and arrows wait until the menu has settled.
  if (animating)
   return;

  drawn = true;

  if (!headerDrawn)
  {
   headerDrawn = true;

   int leftWidth = font.textWidth(labels[leftLabel]) + 2;
   int rightWidth = font.textWidth(labels[rightLabel]) + 2;
   int height = fontHeight + 2;
   int top = 208 - height;

   // Fill the left and right label backgrounds
   g.setColor(0xff00003c);
   g.fillRect(0, top, leftWidth, height);
   g.fillRect(176 - rightWidth, top, rightWidth, height);

   // Draw the dialog labels
   top++;
   font.drawText(g, labels[leftLabel], 1, top, Graphics.LEFT);
   font.drawText(g, labels[rightLabel], 175, top, Graphics.RIGHT);

   // Draw the dialog's title
   BitmapFont.bobbing = true;
   int y = menuTop + 3;
   if (bordered)
    y += 2;
   if (titleIndex >= 0)
   {
    font.drawText(g, labels[titleIndex], 88, y, Graphics.HCENTER);
    y += 2 + rowHeight;
   }

   // Draw the menu options
   if (options != null)
   {
    for (int i = 0; i < options.length; i++)
    {
     font.drawText(g, labels[options[i]], 88, y, Graphics.HCENTER);
     y += rowHeight;
    }
   }
   BitmapFont.bobbing = false;
  }

  if (options != null)
  {
   // Remove the old selection arrows
   g.setClip(0, menuTop, 176, menuHeight);
   g.setColor(0xff00003c);
   // The old arrows are erased with the background colour, so changing the selection repaints only
   // two small rectangles.
   int y = itemY + prevSelected * rowHeight;
   g.fillRect(leftX[prevSelected], y, arrowWidth, arrowHeight);
   g.fillRect(rightX[prevSelected], y, arrowWidth, arrowHeight);

   // Draw the new selection arrows
   y = itemY + selected * rowHeight;
   g.drawImage(arrowImage, leftX[selected], y, Graphics.LEFT | Graphics.TOP);
   g.drawImage(arrowImage, rightX[selected], y, Graphics.LEFT | Graphics.TOP);

   prevSelected = selected;
  }
 }

 public static void setOption(int value)
 {
  try
  {
   // Writes into the same array that was passed to setupMenu. With no options the exception is
   // swallowed and nothing changes.
   options[selected] = value;
   int w = (font.textWidth(labels[value]) >> 1);
   leftX[selected] = 88 - (w + 2 + arrowWidth + 1);
   rightX[selected] = 88 + (w + 2 + 1);
   // The label width changes, so the whole menu, header included, is redrawn.
   drawn = false;
   headerDrawn = false;
  }
  catch (Exception e) {}
 }

 public static int handleKey(int key)
 {
  // -1 means no choice was made; otherwise the result is a label index.
  int result = -1;
  if (!animating)
  {
   switch (key)
   {
    case SoundAndKeys.UP:
     selected--;
     if (selected < 0)
      selected = optionCount - 1;
     drawn = false;
     break;

    case SoundAndKeys.DOWN:
     selected++;
     if (selected >= optionCount)
      selected = 0;
     drawn = false;
     break;

    case SoundAndKeys.FIRE:
    case SoundAndKeys.SOFTL:
     // A menu without options returns its left label for FIRE as well.
     if (options == null)
      result = leftLabel;
     else
      result = options[selected];
     break;

    case SoundAndKeys.SOFTR:
     result = rightLabel;
     break;
   }
  }
  return result;
 }
}
