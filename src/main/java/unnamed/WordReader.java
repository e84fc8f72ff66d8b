package unnamed;

/**
 * Returns the space-separated words of a line one at a time.
 */
public final class WordReader
{
    private final String text;
    private int pos = 0;

    public WordReader(String text)
    {
        this.text = text;
    }

    /**
     * The next word, skipping runs of spaces, or null at the end of the line.
     */
    public final String next()
    {
        int length = text.length();
        while (pos < length && text.charAt(pos) == ' ')
            pos++;
        if (pos >= length)
            return null;
        int start = pos;
        while (pos < length && text.charAt(pos) != ' ')
            pos++;
        return text.substring(start, pos);
    }
}
