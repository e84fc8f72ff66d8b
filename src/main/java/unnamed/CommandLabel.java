/*
 * Holds the text of one soft-key command.
 */
package unnamed;

public final class CommandLabel
{
  public String text = null;

  public CommandLabel(String text)
  {
    this.text = text;
  }
}
