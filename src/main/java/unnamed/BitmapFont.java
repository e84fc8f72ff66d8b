/*
 * Draws and measures text from a bitmap font whose glyphs sit side by side in one image strip. The
 * constructor turns the per-character widths into each glyph's left edge in the strip. drawText
 * clips the canvas to one glyph cell at a time and draws the whole strip shifted so only that
 * glyph shows, while measureWidth sums the same widths. The four static getters each load one
 * sheet on first call, cache it in a static field and make it the shared current font that other
 * drawing code reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	public int height;
	public static BitmapFont current = null;
	private String chars;
	/**
	 * Pixel width of each character, parallel to chars; offsets holds each glyph's left edge in
	 * the strip as the running sum of the earlier widths.
	 */
	private byte[] widths;
	private short[] offsets;
	private int length;
	private Image sheet;
	/**
	 * Selects a horizontal band of the sheet: drawText shifts the image up by row * height, so row
	 * 1 shows the pixels from height to 2 * height - 1.
	 */
	public int row = 0;
	private static Image loadedImage = null;

	private static BitmapFont nokiaFont = null;
	private static BitmapFont tahomaBold = null;
	private static BitmapFont tahomaNormal = null;
	private static BitmapFont impactFont = null;

	private int indexOfChar(char c) {
		return chars.indexOf(c);
	}

	private BitmapFont(Image source, String chars, byte[] widths, int height) {
		this.sheet = source;
		this.chars = chars;
		this.widths = widths;
		this.height = height;
		length = chars.length();
		this.offsets = new short[length];
		short offset = 0;
		int i = 0;
		// Example: widths 8, 11 and 10 give offsets 0, 8 and 19, so the third glyph starts 19
		// pixels into the strip. widths needs at least one entry per character in chars, or this
		// loop throws.
		for (; i < length; i++) {
			byte width = this.widths[i];
			offsets[i] = offset;
			offset = (short) (offset + width);
		}
	}
	
	public final void drawText(String string, int x, int y, Graphics g) {
		int[] charIndices = null;
		length = string.length();
		charIndices = new int[length];
		for (int i = length - 1; i >= 0; i--)
			charIndices[i] = indexOfChar(string.charAt(i));
		
		short[] offsets;
		byte[] widths = new byte[(offsets = new short[charIndices.length]).length];
		for (int i = 0; i < charIndices.length; i++) {
			int idx;
			// A character missing from chars has index -1 and keeps the array defaults of offset 0
			// and width 0, so it draws nothing and does not advance x.
			if ((idx = charIndices[i]) != -1) {
				offsets[i] = this.offsets[idx];
				widths[i] = this.widths[idx];
			}
		}
		// The caller's clip is saved because clipRect only narrows it; restoring it after each
		// glyph lets the next cell be cut from the full area again.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		for (int i = 0; i < widths.length; i++) {
			int width = widths[i];
			g.clipRect(x, y, width, height);
			// The strip is shifted left by the glyph offset and up by the band, so the glyph lands
			// at (x, y) and the clip hides its neighbours.
			g.drawImage(sheet, x - offsets[i], y - row * height, Graphics.TOP | Graphics.LEFT);
			x += width;
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}
	public static BitmapFont getNokiaFont() {
		// Each getter loads its sheet only once. If image creation throws, the trace is printed
		// and null is returned, and the next call tries again because the field is still null.
		if(nokiaFont == null){
			try {
				loadedImage = Image.createImage("/Nokia.png");
				String chars0 = "@©®?£$&_+-'\"(),./\\:;?!<>àáâçèêéû 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz*|";
				byte[] widths0 = { 8, 11, 10, 6, 6, 6, 7, 6, 6, 5, 2, 4, 4, 4, 3, 3, 4, 4, 3, 3, 6, 3, 5, 5, 6, 6, 6, 5, 6, 6, 6, 6, 3, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 5, 7, 5, 8, 7, 7, 6,7, 6, 5, 7, 6, 7, 8, 7, 7, 6, 6, 6, 5, 6, 6, 4, 6, 6, 3, 4, 6, 3, 9, 6, 6, 6, 6, 5, 5, 4, 6, 6, 8, 6, 6, 6, 6, 3 };
				int height = 8;
				nokiaFont = new BitmapFont(loadedImage, chars0, widths0, height);
				current = nokiaFont;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nokiaFont;
	}

	public static BitmapFont getTahomaBold() {
		if (tahomaBold == null) {
			try {
				loadedImage = Image.createImage("/tahoma_bold.png");
				String chars0 = "@©®?$&_+-'\"(),./\\:;!<>0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz%*|[]= ";
				byte[] widths0 = { 12, 10, 10, 7 ,6 ,9, 8, 7, 4, 3, 6, 4, 4, 3, 3, 4, 4, 3, 3, 3, 7, 7, 7, 5,7, 7, 7,
									7, 7, 7, 7, 7, 8, 8, 8, 8, 7, 6, 8, 8, 3, 7, 8, 7, 10, 8, 9, 8, 9, 9, 8, 7, 8, 10,
									13, 9, 9, 7, 7, 7, 7, 7, 7, 6, 7, 7, 3, 4, 7, 3, 11, 7, 7, 7, 7, 5, 7, 5, 7, 8, 10,
									7, 8, 6, 9, 4, 2, 4, 4, 7, 3 };
				int height = 13;
				tahomaBold = new BitmapFont(loadedImage, chars0, widths0, height);
				current = tahomaBold;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tahomaBold;
	}

	public static BitmapFont getTahomaNormal() {
		if (tahomaNormal == null) {
			try {
				loadedImage = Image.createImage("/tahoma_normal.png");
				String chars0 = "@©®?$&_+-'\"(),./\\:;!<>0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz%*|[]= ";
				byte[] widths0 = { 12, 10, 10, 6 ,6 ,8, 8, 6, 4, 2, 4, 4, 4, 2, 2, 4, 4, 2, 2, 2, 6, 6, 6, 4,6, 6, 6,
									6, 6, 6, 6, 6, 8, 7, 8, 8, 7, 6, 8, 8, 2, 6, 8, 7, 8, 8, 8, 7, 8, 8, 7, 8, 8, 8,
									12, 8, 8, 8, 6, 6, 5, 6, 6, 5, 6, 6, 2, 3, 6, 2, 10, 6, 6, 6, 6, 4, 6, 4, 6, 6,
									10, 6, 6, 6, 10, 6, 2, 3, 3, 7, 3 };
				int height = 12;
				tahomaNormal = new BitmapFont(loadedImage, chars0, widths0, height);
				current = tahomaNormal;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tahomaNormal;
	}

	public static BitmapFont getImpactFont() {
		if (impactFont == null) {
			try {
				// The 18 pixel sheet, which has its own character set and widths, is chosen when
				// the height from getKeyWizard() exceeds 220; otherwise the 13 pixel sheet is
				// used.
				if(AppContext.getInstance().getKeyWizard().getHeight() > 220){
					loadedImage = Image.createImage("/font_impact18.png");
					String chars0 = "@©®?£$&_+-'\"(),./\\:;?!<>àáâçèêéû 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
					byte[] widths0 = { 15, 15, 15, 10 ,11 ,10, 11, 12, 10, 6, 5, 8, 6, 6, 4, 4, 8, 9, 4, 5, 10, 6, 10, 11, 10,
							10,	10, 9, 11,10, 10, 10, 4, 10, 8, 10, 11, 10, 10, 10, 9,10, 10 ,11 ,11 ,11, 11,8, 8,11, 11, 5, 8, 10, 8, 14,
							10, 11, 10, 11, 10, 10,	10, 10, 10, 16, 10, 9, 8, 10, 11, 9, 11, 9,	7, 10, 10, 5, 7, 10, 5, 15,	11,
							10,	10, 10, 7, 9, 7, 10, 9, 13,	8, 10, 7, 14, 6 };
					int height = 18;
					impactFont = new BitmapFont(loadedImage, chars0, widths0, height);
				}else{
					loadedImage = Image.createImage("/font_impact14.png");
					String chars0 = "@©®?&_+-'\"(),./\\:;?!<>0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz%*[] ";
					byte[] widths0 =  { 12, 12, 13, 8 ,9 ,9, 9, 6, 4, 6, 6, 5, 4, 4, 7, 7, 4, 4, 8, 5, 9, 8, 9, 6,9, 8, 9, 8, 9, 7,
							8, 9, 8, 9, 9, 9,7, 7, 9, 9, 5, 6, 9, 7, 10, 9, 9, 8, 9, 8, 9, 8,8, 9, 13, 8, 9, 7, 8, 9, 8, 8, 9, 5, 8,
							8, 5, 5, 8, 5, 12, 9, 8, 9, 8, 7, 8, 6, 8, 8, 11, 7, 8, 6, 11, 5, 5, 5, 4 };
							int height = 13;
					impactFont = new BitmapFont(loadedImage, chars0, widths0, height);
				}
				current = impactFont;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return impactFont;
	}

	public final int measureWidth(String text) {
		length = text.length();
		int sum = 0;
		for (int i = length - 1; i >= 0; i--) {
			char ch = text.charAt(i);
			int index;
			// A character missing from the set is measured as the first '?' in chars, while
			// drawText gives it zero width, so such a string measures wider than it draws.
			if ((index = this.chars.indexOf(ch)) == -1)
				index = chars.indexOf("?");
			sum += widths[index];
		}
		return sum;
	}
}
