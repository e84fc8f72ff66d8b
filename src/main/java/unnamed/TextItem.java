package unnamed;

/**
 * Holds text with its measured width, checked against clipWidth once at construction.
 */
public final class TextItem {
	public int offset;
	public int start;
	public int y;
	public int clipWidth;
	public int clipHeight;
	public String text;
	public BitmapFont font;
	public int textWidth;
	public boolean overflow;
	public byte align;

	public TextItem(String text, int x, int y, int clipWidth, int clipHeight, BitmapFont font, int pos, byte align) {
		offset = 0;
		start = 0;
		this.y = 0;
		this.clipWidth = 0;
		this.clipHeight = 0;
		this.text = null;
		this.font = null;
		textWidth = 0;
		overflow = false;
		this.align = 0;
		this.text = text;
		start = x;
		this.y = y;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;
		this.font = font;
		this.align = align;
		textWidth = font.measureWidth(text);
		// True when the text measured in this font is wider than clipWidth. It is not recomputed if text
		// or font change later.
		overflow = textWidth > clipWidth;
		offset = start;
	}
}
