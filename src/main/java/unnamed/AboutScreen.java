/*
 * Paints the About content into the screen's shared offscreen image only while the static loaded
 * flag is false, then returns that same image on every frame. Back opens the exit dialog, and any
 * other command goes to the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The About screen: the application's name and version from its descriptor and the powered-by
 * image. loaded is cleared before the screen is shown, so the next frame draws it again.
 */
public final class AboutScreen extends Widget
{
    public static boolean loaded = false;

    public final void paint(Graphics g)
    {
    }

    public final void updateSoftKeys()
    {
        AppContext.getInstance().screen.setSoftKeys(null, AppContext.getInstance().backLabel, true);
    }

    public final void handleCommand(CommandLabel cmd)
    {
        if (cmd == AppContext.getInstance().backLabel)
            AppContext.getInstance().showExitDialog();
        else
            AppContext.getInstance().screen.onCommand(cmd);
    }

    public final void handleKey(int keyCode)
    {
    }

    public final Image renderFrame(Graphics g)
    {
        // Once loaded is true, later frames return the image as it stands and redraw nothing,
        // until some other code clears the flag.
        if (!loaded)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, contentWidth(), contentHeight());
            BitmapFont.current = BitmapFont.getTahomaBold();
            TextUtils.drawText(AppContext.getInstance().midlet.getAppProperty("MIDlet-Name"), 5, 10, g);
            BitmapFont.current = BitmapFont.getTahomaNormal();
            TextUtils.drawText("Version " + AppContext.getInstance().getVersion(), 5, 30, g);
            Image logo = AppContext.getInstance().getImageStore().getPoweredBy();
            // This centres the logo horizontally. For content width 240 and a logo 100 pixels
            // wide, x is 70.
            g.drawImage(logo, (contentWidth() - logo.getWidth()) / 2, 55, 0);
            loaded = true;
        }
        return AppContext.getInstance().screen.offscreenImage;
    }
}
