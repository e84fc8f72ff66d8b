/*
 * Pairs one menu row's label with its icon image for MainMenu to draw.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MenuItem
{
    public Image icon;
    public String label;

    public MenuItem(MainMenu mainMenu, String label, Image icon) {
        this.icon = null;
        this.label = null;
        this.icon = icon;
        this.label = label;
    }
}
