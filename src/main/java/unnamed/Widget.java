/*
 * Base for screens drawn on MainCanvas. Subclasses supply soft keys, painting, key and command
 * handling, and a frame render that returns an image. needsRepaint starts true so that a new
 * widget draws its first frame. Content width and height are computed once and cached in static
 * fields that every widget shares.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget {
    public boolean needsRepaint;
    public MainCanvas screen;
    public int offsetX;
    public int offsetY;

    public static int cachedContentHeight = -1;
    public static int cachedContentWidth = -1;

    public Widget()
    {
        needsRepaint = true;
    }

    public abstract void updateSoftKeys();

    public static int contentHeight()
    {
        if (cachedContentHeight == -1)
        {
            // Example: canvas height 320, header 40 and bottom bar 20 give 260; the -1 sentinel is
            // never set again, so this value is kept.
            return cachedContentHeight = MainCanvas.getInstance().getHeight() - AppContext.getInstance().getImageStore().getCcHeader().getHeight() - AppContext.getInstance().getImageStore().getBottomBarRepeat().getHeight();
        } else {

            return cachedContentHeight;
        }
    }

    public static int contentWidth()
    {
        if (cachedContentWidth == -1) {
            return cachedContentWidth = MainCanvas.getInstance().getWidth();
        } else {
            return cachedContentWidth;
        }
    }

    public abstract void paint(Graphics g);

    public abstract void handleKey(int keyCode);

    public abstract void handleCommand(CommandLabel command);

    public abstract Image renderFrame(Graphics g);
}
