import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
 public final int charHeight;
 public final int spaceWidth;
 private Image fontImage;
 private short[] glyphX;
 private short[] glyphY;
 private byte[] glyphWidth;
 private int[][] buckets = new int[16][];

 private static int alignMask = Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM;
 public static int[] charOffsets = null;
 public static boolean bobbing = false;

 /**
  * The stream holds: one ignored byte, cells per row, cell width, cell height, the character set
  * as UTF, one width byte per character, then an int length and that many bytes of image data.
  */
 public BitmapFont(String fileName)
 {
    // each glyph is assumed to fit within cell images of the same uniform size

  int numChars;
  try
  {
   DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(fileName));
   dis.readByte(); // unused
   int cellsPerRow = dis.readByte();
   int cellWidth = dis.readByte();
   int cellHeight = dis.readByte();
   charHeight = cellHeight;
   // A space is half a cell wide.
   spaceWidth = cellWidth >> 1;

   char[] charSet = dis.readUTF().toCharArray();
   numChars = charSet.length;

   // allocate the glyph positioning table
   glyphX = new short[numChars];
   glyphY = new short[numChars];

   int[] bucketSizes = new int[16];
   int i;
   // Characters are hashed by their low 4 bits; each bucket holds (char, index) pairs, so 'A' (65)
   // goes to bucket 1.
   for (i = 0; i < numChars; i++)
    bucketSizes[charSet[i] & 15]++;
   i = 16; while (--i >= 0)
    buckets[i] = new int[bucketSizes[i] << 1];
   int[] bucketLevels = new int[16];
   for (i = 0; i < numChars; i++)
   {
    char glyph = charSet[i];
    // Cell position in the sheet: index 13 with 10 cells per row, cell width 8 and height 12 gives
    // (24, 12).
    glyphX[i] = (short)(cellWidth * (i % cellsPerRow));
    glyphY[i] = (short)(cellHeight * (i / cellsPerRow));
    buckets[glyph & 15][bucketLevels[glyph & 15]] = glyph;
    buckets[glyph & 15][bucketLevels[glyph & 15] + 1] = i;
    bucketLevels[glyph & 15] += 2;
   }
   glyphWidth = new byte[numChars];
   dis.readFully(glyphWidth);

   int length = dis.readInt();
   byte[] data = new byte[length];
   dis.readFully(data);
   fontImage = Image.createImage(data, 0, data.length);
   dis.close();
  }
  catch (Exception e)
  {
   e.printStackTrace();
   // Any read or decode failure surfaces as IllegalArgumentException.
   throw new IllegalArgumentException();
  }
 }

 /**
  * Breaks the text into lines that fit within the given width. Lines are broken
  * at spaces, and always at newline or tilde characters.
  *
  * @param str String to parse
  * @param boxWidth Maximum width of any one line
  * @return the lines of text
  */
 public String[] wrapText(String str, int boxWidth)
 {
  String[] strs = new String[10];
  int numCopied = 0;
  int arrSize = 10;

  char glyph;
  boolean finished = false, reset = false;

  // The appended newline ends the last line, so an overflow at the last character still breaks.
  char[] items = (str + '\n').toCharArray();
  int breakPoint = 0, endPoint = 0, lineWidth = 0, wordWidth = 0;
  for (int i = 0; !finished; i++)
  {
   glyph = items[i];
   switch (glyph)
   {
    case '\n':
    case '~':
     reset = true;
     lineWidth = wordWidth = 0;
     endPoint = i;
     break;

    case ' ':
     endPoint = i;
     lineWidth += spaceWidth;
     wordWidth  = 0;
     break;

    default:
     // Every visible character is followed by a 1 px gap.
     int width = charWidth(glyph) + 1;
     wordWidth += width;
     lineWidth += width;
     if (lineWidth > boxWidth)
      reset = true;
     break;
   }
   // The appended newline has already set endPoint and reset.
   if (i == items.length - 1)
    finished = true;
   if (reset)
   {
    if (numCopied >= arrSize)
    { // Resize the string array
     String[] temp = new String[arrSize += 5];
     int n = strs.length;
     while (--n >= 0)
      temp[n] = strs[n];
     strs = temp;
    }

    // No space since the last break, so the word is cut before the current character. A newline
    // there ends an empty line instead.
    boolean noSpaces = endPoint <= breakPoint && glyph != '\n' && glyph != '~';
    if (noSpaces)
     endPoint = i;

    strs[numCopied] = new String(items, breakPoint, endPoint - breakPoint);

    if (noSpaces)
    {
     breakPoint = endPoint;
     lineWidth = wordWidth = charWidth(glyph) + 1;
    }
    else
    {
     // Skips the space or newline, and carries over the width of the partial word already read.
     breakPoint = endPoint + 1;
     lineWidth = wordWidth;
    }

    reset = false;
    numCopied++;
   }
  }
  String[] lines = new String[numCopied];
  int n = lines.length;
  while (--n >= 0)
   lines[n] = strs[n];
  return lines;
 }

 public int textWidth(String text)
 {
  return measureChars(text.toCharArray(), 0, text.length());
 }

 public int measureChars(char[] items, int start, int length)
 {
  int boxWidth = 0;
  int i = length;
  while (--i >= 0)
  {   // Count the individual letter widths
   char letter = items[start];
   boxWidth += charWidth(letter);
   // The 1 px gap goes after every non-space character but the last; widths 3 and 4 give 8.
   if (letter!=' '&&i!=0)
    boxWidth++;
   start++;
  }
  return boxWidth;
 }

 public int charWidth(char letter)
 {
  if (letter == ' ')
   return spaceWidth;
  else
  {
   int id = findGlyph(letter);
   // Unknown characters measure 0 and are skipped when drawn.
   if (id == -1)
    return 0;
   else
    return glyphWidth[id];
  }
 }

 private int findGlyph(int letter)
 {
  int id = -1;
  int[] cells = buckets[letter & 15];
  int i = cells.length - 2;
  while (i >= 0)
  {
   if (cells[i] == letter)
   {
    id = cells[i + 1];
    break;
   }
   i -= 2;
  }
  return id;
 }

 public void drawText(Graphics g, String text, int x, int y, int align)
 {
  drawAligned(g, text.toCharArray(), x, y, align);
 }

 public void drawAligned(Graphics g, char[] items, int x, int y, int align)
 {
  // Left and top alignment need no measuring.
  if ((align & alignMask) > 0)
  {
   int totalWidth = measureChars(items, 0, items.length);
   if ((align & Graphics.RIGHT) > 0)
    x -= totalWidth;
   else if ((align & Graphics.HCENTER) > 0)
    x -= totalWidth / 2;
   if ((align & Graphics.BOTTOM) > 0)
    y -= charHeight;
   else if ((align & Graphics.VCENTER) > 0)
    y -= charHeight / 2;
  }
  drawGlyphs(g, items, x, y);
 }

 private void drawGlyphs(Graphics g, char[] text, int x, int y)
 {
  int clipX = g.getClipX();
  int clipY = g.getClipY();
  int clipW = g.getClipWidth();
  int clipH = g.getClipHeight();

  int charOffset = 0;
  int i, j, n = text.length;

  j = 0;
  for (i = 0; i < n; i++)
  {
   char glyph = text[i];
   // When set, charOffsets needs an entry for every character position in text.
   if (charOffsets != null)
    charOffset = charOffsets[i];
   switch (glyph)
   {
    case ' ':
     x += spaceWidth;
     break;

    default:
     int id = findGlyph(glyph);
     // unknown glyphs are skipped without toggling the bobbing offset
     if (id == -1)
      continue;

     byte width = glyphWidth[id];
     int drawY = y + charOffset + j;
     // Clipping to one cell shows only this glyph from the sheet. The caller's clip is restored
     // after each glyph.
     g.clipRect(x, drawY, width, charHeight);
     g.drawImage(fontImage, x - glyphX[id], drawY - glyphY[id], Graphics.LEFT | Graphics.TOP);
     g.setClip(clipX, clipY, clipW, clipH);
     x += 1 + width;
     break;
   }

   if (bobbing)
    j = 1 - j;
  }
  g.setClip(clipX, clipY, clipW, clipH);
 }
}
