/*
 * Static helpers for the game: a clock-seeded random range, a sleep loop, loading of images whose
 * resource bytes are stored reversed, word wrapping by pixel width, outlined text, sprite-row
 * slicing and an int array search. Their only state is a call counter that varies the random seed
 * and a Class used to look up resources.
 */
package tank;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util {
   private static int counter = 0;
   private static Class resourceClass = (new Util()).getClass();


   public static int randomInRange(int min, int max) {
      counter += 2;
      // A new Random per call, seeded by the clock plus the counter so calls within one
      // millisecond differ; the counter grows by 3 each call.
      Random random = new Random(System.currentTimeMillis() + (counter << 1));
      int result = 0;
      if(min <= max) {
         // Remainder by the range size, made non-negative, gives 0 to max minus min, so min 2 and
         // max 5 yield 2 to 5; if min exceeds max the result is 0.
         int value = random.nextInt() % (max + 1 - min);
         if(value < 0) {
            value = -value;
         }

         result = value + min;
      }

      ++counter;
      return result;
   }

   public static void sleepFor(long millis) {
      try {
         long start = System.currentTimeMillis();

         // Sleeps in sleepStep slices until millis has passed, so it may overrun by up to one
         // slice; an interrupt ends it early.
         while(System.currentTimeMillis() - start < millis) {
            Thread.sleep(GameConfig.sleepStep);
         }
      } catch (InterruptedException e) {
         return;
      }
   }

   public static Image loadImage(String path) {
      // Resources are stored without their four-character extension and with their bytes reversed
      char[] chars = new char[path.length() - 4];
      // For example, /plane.png becomes /plane.
      path.getChars(0, chars.length, chars, 0);
      String resourceName = new String(chars);
      Image image = null;

      try {
         DataInputStream in = new DataInputStream(resourceClass.getResourceAsStream(resourceName));
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         for(int n = in.read(chunk); n != -1; n = in.read(chunk)) {
            bytes.write(chunk, 0, n);
         }
         byte[] data = bytes.toByteArray();
         byte[] reversed = new byte[data.length];

         for(int i = 0; i < data.length; ++i) {
            reversed[i] = data[data.length - 1 - i];
         }

         image = Image.createImage(new ByteArrayInputStream(reversed));
         in.close();
         return image;
      } catch (IOException e) {
         e.printStackTrace();
      }

      return image;
   }

   /**
    * Splits text into lines no wider than maxWidth, honouring newlines; with a non-empty
    * breakChars a wrapped line ends after the last break character that fits. Any exception stops
    * wrapping and returns the lines found so far.
    */
   public static Vector wrapText(String text, Font font, int maxWidth, String breakChars) {
      Vector lines = new Vector();

      try {
         // The search for each line's length starts from the previous line's length.
         int lastLength = 1;
         String rest = text;

         while(!rest.equals("")) {
            int newline = rest.indexOf("\n");
            int end;
            // A newline ends the line when the text before it fits; one at index 0 gives an empty
            // line, and no newline or too-wide text falls through to fitting by width.
            if(newline > 0 && font.stringWidth(rest.substring(0, newline)) > maxWidth) {
               end = -1;
            } else {
               end = newline;
            }

            if(end == -1) {
               if(lastLength > rest.length()) {
                  end = rest.length();
               } else {
                  end = lastLength;
                  int step;
                  // Shrink when the guess is too wide, grow otherwise.
                  if(font.stringWidth(rest.substring(0, end)) > maxWidth) {
                     step = -1;
                  } else {
                     step = 1;
                  }

                  // Start from the previous line length and move until the text fits but one more character would not
                  if(end < rest.length()) {
                     while((font.stringWidth(rest.substring(0, end)) > maxWidth || font.stringWidth(rest.substring(0, end + 1)) <= maxWidth) && (end += step) != rest.length()) {
                        ;
                     }
                     // a character wider than the line still takes a line of its own
                     end = Math.max(end, 1);
                  }
               }

               if(!breakChars.equals("")) {
                  int fittedEnd = end;
                  if(end < rest.length()) {
                     // Back up to the last break character; keep the fitted end when there is none
                     while(breakChars.indexOf(rest.substring(end - 1, end)) == -1) {
                        --end;
                        if(end == 0) {
                           end = fittedEnd;
                           break;
                        }
                     }
                  }
               }
            }

            lastLength = end;
            lines.addElement(rest.substring(0, end));
            if(end == rest.length()) {
               rest = "";
            } else {
               rest = rest.substring(end);
               // Drops the newline that ended this line so the next line does not start with it.
               if(rest.substring(0, 1).equals("\n")) {
                  rest = rest.substring(1);
               }
            }
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer("getSubsection:").append(e).toString());
      }

      return lines;
   }

   public static void drawOutlinedText(String text, int x, int y, int anchor, Graphics graphics) {
      // Draws the text four times, one pixel up, down, left and right, in one colour, then once at
      // x, y in another on top, giving a one-pixel outline; (x * 2 + 1) / 2 equals x for
      // non-negative x, e.g. 21 / 2 = 10.
      graphics.setColor(6702628);

      for(int pass = 1; pass > 0; --pass) {
         graphics.drawString(text, (x * 2 - -1) / 2, y + 1, anchor);
         graphics.drawString(text, (x * 2 - -1) / 2, y - 1, anchor);
         graphics.drawString(text, x + 1, (y * 2 - -1) / 2, anchor);
         graphics.drawString(text, x - 1, (y * 2 - -1) / 2, anchor);
      }

      graphics.setColor(16777215);
      graphics.drawString(text, x, y, anchor);
   }

   public static Image loadSprite(int type) {
      Image sheet;
      // Each sheet holds three equal rows; types below 3 use the first sheet, others the second,
      // and type modulo 3 picks the row, so type 4 takes row 1 of the second sheet.
      if(type >= 3) {
         sheet = GameScreen.enemy2Image;
      } else {
         sheet = GameScreen.enemy1Image;
      }

      int rowHeight = sheet.getHeight() / 3;
      return Image.createImage(sheet, 0, type % 3 * rowHeight, sheet.getWidth(), rowHeight, 0);
   }

   /**
    * Linear scan; an empty array gives false.
    */
   public static boolean containsValue(int value, int[] values) {
      for(int candidate : values) {
        if(value == candidate) {
           return true;
        }
      }
      return false;
   }
}
