package unnamed;

/**
 * Holds text with its measured width, checked against max once at construction.
 */
public final class TextItem {
	public int offset;
	public int start;
	public int min;
	public int max;
	public int size;
	public String text;
	public BitmapFont font;
	public int textWidth;
	public boolean overflow;
	public byte align;

	public TextItem(String text, int x, int min, int max, int size, BitmapFont font, int pos, byte align) {
		offset = 0;
		start = 0;
		this.min = 0;
		this.max = 0;
		this.size = 0;
		this.text = null;
		this.font = null;
		textWidth = 0;
		overflow = false;
		this.align = 0;
		this.text = text;
		start = x;
		this.min = min;
		this.max = max;
		this.size = size;
		this.font = font;
		this.align = align;
		textWidth = font.measureWidth(text);
		// True when the text measured in this font is wider than max. It is not recomputed if text
		// or font change later.
		overflow = textWidth > max;
		if (overflow) {
		}
		offset = start;
	}
}
