/*
 * Pairs an image with a text label as two public fields.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class LabeledIcon {
  public Image icon;
  public String label;

  public LabeledIcon(Image icon, int id, String label) {
    this.icon = icon;
    this.label = label;
  }
}
