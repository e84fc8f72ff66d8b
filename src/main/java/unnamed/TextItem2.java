package unnamed;

/**
 * Command label, compared by identity rather than by its text.
 */
public final class TextItem2
{
  public String text = null;

  public TextItem2(String text)
  {
    this.text = text;
  }
}
