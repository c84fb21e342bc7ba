/*
 * Reads bundled resources. A record file from open is walked forward: seekRecord skips whole
 * length-prefixed records, then readBytes or readImage reads the next one. All of them share one
 * forward-only stream, so records are sought and read in ascending order before close. loadStrings
 * stands apart and splits a whole UTF-8 text resource into lines.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A resource of records read in order. Each record is an int length, big-endian, followed by that
 * many bytes.
 */
public final class ResourceFile
{
 private DataInputStream in;

 private ResourceFile(InputStream stream)
 {
  in = new DataInputStream(stream);
 }

 public static ResourceFile open(String name)
 {
  return new ResourceFile(ResourceFile.class.getResourceAsStream(name));
 }

 public void seekRecord(int n) throws IOException
 {
  // Skips n records from the current position, and n of zero or less skips none. For example, n =
  // 2 over records of lengths 3 and 5 reads two lengths and skips 3, then 5 bytes.
  while (--n >= 0)
  {
   int length = in.readInt();
   while (length > 0)
   {
    // skip may pass fewer bytes than asked, so this loops until the record is passed. A result of
    // zero or less is raised as an IOException instead of spinning.
    int skipped = (int)in.skip(length);
    if (skipped <= 0)
     throw new IOException();
    length -= skipped;
   }
  }
 }

 public byte[] readBytes() throws IOException
 {
  byte[] data = new byte[in.readInt()];
  // readFully fills the whole array or throws, so a short record never comes back partly read.
  in.readFully(data);
  return data;
 }

 public Image readImage() throws IOException
 {
  byte[] data = readBytes();
  return Image.createImage(data, 0, data.length);
 }

 public void close() throws IOException
 {
  in.close();
 }

 /**
  * Reads UTF-8 text, one string per line; a final line break ends the last string.
  */
 public static String[] loadStrings(String name) throws IOException
 {
  InputStream stream = ResourceFile.class.getResourceAsStream(name);
  if (stream == null)
   throw new IOException(name);
  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  byte[] buffer = new byte[512];
  int n;
  while ((n = stream.read(buffer)) > 0)
   bytes.write(buffer, 0, n);
  stream.close();
  String text = new String(bytes.toByteArray(), "UTF-8");

  Vector lines = new Vector();
  int start = 0;
  // A trailing '\n' leaves start at the length, so no empty last string is added: "a\nb\n" gives
  // {"a", "b"}, while "a\n\nb" keeps the empty middle line.
  while (start < text.length())
  {
   int end = text.indexOf('\n', start);
   if (end < 0)
    end = text.length();
   lines.addElement(text.substring(start, end));
   start = end + 1;
  }
  String[] strings = new String[lines.size()];
  lines.copyInto(strings);
  return strings;
 }
}
