/*
 * Text helpers for a bitmap-font UI: splitting strings on a delimiter, loading images without
 * throwing, word-wrapping text to a pixel width, drawing with the current BitmapFont and reading
 * big-endian ints. wrapText first breaks text at newlines with splitString, then reads words with
 * WordReader and measures candidate lines with BitmapFont.measureWidth.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextUtils {
    /**
     * Each piece is trimmed, and keepDelimiter leaves the delimiter at the end of its piece. A
     * trailing delimiter adds no empty final piece, but repeated delimiters do: "a,,b," gives "a",
     * "" and "b". Errors are printed and the pieces gathered so far are returned.
     */
    public static ItemList split(String text, String delimiter, boolean keepDelimiter) {
        ItemList pieces = new ItemList();
        int startIndex = 0;
        try {
            while (text.indexOf(delimiter, startIndex) != -1) {
                int delimPos = text.indexOf(delimiter, startIndex);
                pieces.add(text.substring(startIndex, delimPos + delimiter.length() - (keepDelimiter ? 0 : delimiter.length())).trim());
                startIndex = delimPos + delimiter.length();
            }
            if (startIndex < text.length()) {
                pieces.add(text.substring(startIndex).trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pieces;
    }

    /**
     * Returns null when the image cannot be created.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Steps one character past each match, which suits the single-character newline it is called
     * with. Every piece but the last is trimmed: "a \nb " gives "a" and "b ". Text without the
     * delimiter comes back as a one-element array.
     */
    private static String[] splitString(String text, String delimiter) {
        String[] result = null;
        Vector vector = new Vector();
        int position = 0;
        int startIndex = 0;
        int count = 0;
        while ((position = text.indexOf(delimiter, startIndex)) > -1) {
            vector.addElement(text.substring(startIndex, position).trim());
            count++;
            startIndex = position + 1;
        }
        if (count > 0) {
            vector.addElement(text.substring(startIndex));
        }
        if (count > 0) {
            result = new String[vector.size()];
            vector.copyInto(result);
        } else {
            result = new String[1];
            result[0] = text;
        }
        return result;
    }

    /**
     * Returns null, not an empty array, when no lines are produced. Each newline-separated
     * paragraph is wrapped separately, so a newline always starts a new output line.
     */
    public static String[] wrapText(String text, BitmapFont font, int maxWidth) {
        Vector words = new Vector();
        String currentLine = null;
        String[] outputLines;
        String[] lines = splitString(text, "\n");
        StringBuffer lineBuffer;
        String word;
        boolean tooWide;
        for (int i = 0; i < lines.length; i++) {
            WordReader wordReader = new WordReader(lines[i]);
            word = wordReader.next();
            currentLine = null;
            lineBuffer = new StringBuffer();
            while (word != null) {
                // Words are added to the buffer one at a time. When the candidate exceeds
                // maxWidth, the last fitting line is emitted and the buffer is cleared, and the
                // same word is retried on the fresh line because word is not advanced.
                if (lineBuffer.length() > 0) {
                    lineBuffer.append(' ');
                }
                lineBuffer.append(word);
                String testLine = lineBuffer.toString();
                if (font.measureWidth(testLine) <= maxWidth) {
                    currentLine = testLine;
                    word = wordReader.next();
                } else if ((currentLine != null) && (currentLine.length() > 0)) {
                    words.addElement(currentLine.trim());
                    currentLine = null;
                    lineBuffer.delete(0, lineBuffer.length());
                } else {
                    // A single word wider than the line is cut to fit
                    tooWide = true;
                    // Drops one trailing character at a time until the prefix fits. For a
                    // 10-character word whose first 7 characters fit, pos stops at 7, the prefix
                    // becomes its own line and the remaining 3 characters are retried.
                    int pos = word.length();
                    String partialWord = null;
                    while (tooWide) {
                        partialWord = word.substring(0, --pos);
                        if (font.measureWidth(partialWord) <= maxWidth) {
                            tooWide = false;
                        }
                    }
                    words.addElement(partialWord);
                    lineBuffer.delete(0, lineBuffer.length());
                    word = word.substring(pos);
                }
            }
            // Flushes the paragraph's last line, which never overflowed.
            if ((currentLine != null) && (currentLine.length() > 0)) {
                words.addElement(currentLine);
            }
        }
        outputLines = null;
        if (words.size() > 0) {
            outputLines = new String[words.size()];
            words.copyInto(outputLines);
        }
        return outputLines;
    }

    public static void drawText(String text, int x, int y, Graphics g) {
        BitmapFont.current.drawText(text, x, y, g);
    }

    public static int readInt(byte[] intBytes) {
        // Reads from the first four bytes of the array.
        return readIntAt(intBytes, 0);
    }

    // Reads a big-endian 32-bit integer
    private static int readIntAt(byte[] intBytes, int offset) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            // The mask stops negative bytes from sign-extending, and the first byte shifted by 24
            // carries the sign. For example, bytes 00 00 01 02 give 258.
            result += (intBytes[(i + offset)] & 0xFF) << (3 - i) * 8;
        }
        return result;
    }
}
