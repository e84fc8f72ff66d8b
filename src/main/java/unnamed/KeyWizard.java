package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Detects the left and right soft key codes on first run and otherwise shows the splash pages.
 * User settings slots 4 and 5 hold the two key codes as strings, and an empty slot means not yet
 * detected.
 */
public final class KeyWizard extends Canvas {
    /**
     * The splash image for the current step.
     */
    private Image pageImage = null;

    /**
     * Extra image drawn on step 2.
     */
    private Image hintImage = null;

    /**
     * The index of the splash image to show.
     */

    public int wizardStep = 0;

    /**
     * String constants for the step controls
     */
    private String step1Text = "Step 1 of 2 \nPress Menu option (Left Key).";
    private String step2Text = "Step 2 of 2 \nNow Press Back option (Right Key).";
    private String introText = "CrickZenga needs to detect the keys on your mobile.";
    private String mappingText = "If you want to change key mapping, you may do that any time by running the wizard again from Menu>Key Setup.";

    /**
     * Whether the key wizard is shown instead of the splash image.
     */
    public boolean showWizard = false;


    private String errorMessage = null;

    /**
     * The screen height minus the size of the soft key bar.
     */
    private int bottomY = 0;

    /**
     * The key stored as the menu key.
     */
    public int lastKey = -65437;

    /**
     * Sets default soft keys for known devices, otherwise turns the wizard on.
     */
    public KeyWizard() {
        super.setFullScreenMode(true);
        hintImage = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "3_10.gif");


        String deviceModel = AppContext.getInstance().getDeviceModel();
        // Model names containing either substring get fixed codes instead of the wizard.
        if (AppContext.getInstance().userSettings.getSlot(4).equals("") || AppContext.getInstance().userSettings.getSlot(5).equals("")) {
            if (deviceModel.toLowerCase().indexOf("son") >= 0 || deviceModel.toLowerCase().indexOf("nok") >= 0) {
                AppContext.getInstance().userSettings.setSlot("-6", 4);
                AppContext.getInstance().userSettings.setSlot("-7", 5);
            } else {
                this.showWizard = true;
                return;
            }
        }

        this.showWizard = false;
    }

    /**
     * Draws either the splash image or the current step of the key wizard.
     *
     * @param g the graphical surface to render to.
     */
    public final void paint(Graphics g) {
        // Full screen is requested again on every paint, so the soft key area stays usable for
        // drawing.
        super.setFullScreenMode(true);
        if (!(this.showWizard)) {
            g.setColor(0);
            g.fillRect(0, 0, super.getWidth(), super.getHeight());

            this.pageImage = AppContext.getInstance().getImageStore().getBackground(this.wizardStep);

            g.drawImage(this.pageImage, (super.getWidth() - this.pageImage.getWidth()) / 2, (super.getHeight() - this.pageImage.getHeight()) / 2, 0);

            if (this.wizardStep == 2) {
                // The hint sits 7 pixels above the bottom edge.
                g.drawImage(this.hintImage, (super.getWidth() - this.hintImage.getWidth()) / 2, super.getHeight() - this.hintImage.getHeight() - 7, Graphics.TOP | Graphics.LEFT);
            }

            if (AppContext.resuming) {
                BitmapFont.current = AppContext.getInstance().getTeamFont();
                BitmapFont.current.row = 0;
                TextUtils.drawText("Welcome back, Please wait...", (super.getWidth() - BitmapFont.current.measureWidth("Welcome back, Please wait...")) / 2, 100, g);
            }

            return;
        }

        g.setColor(255, 172, 56);
        g.fillRect(0, 0, super.getWidth(), super.getHeight());

        this.bottomY = super.getHeight() - AppContext.getInstance().getImageStore().getBottomBarRepeat().getHeight();

        String[] lines = TextUtils.wrapText(this.introText, AppContext.getInstance().getScoreFont(), super.getWidth() - 10);
        int y = 0;

        int i;
        // The step shown follows the slots: an empty slot 4 shows step 1, an empty slot 5 shows
        // step 2, and with both set the closing note is shown.
        if (AppContext.getInstance().userSettings.getSlot(4).equals("")) {
            BitmapFont.current = AppContext.getInstance().getTeamFont();
            TextUtils.drawText("Key Wizard", 5, 40, g);

            y = 40 + BitmapFont.current.height + 15;
            BitmapFont.current = AppContext.getInstance().getScoreFont();

            for (i = 0; i < lines.length; ++i) {
                TextUtils.drawText(lines[i], 3, y, g);
                y = y + BitmapFont.current.height + 5;
            }

            y += 10;

            BitmapFont.current = AppContext.getInstance().getTeamFont();

            lines = TextUtils.wrapText(this.step1Text, AppContext.getInstance().getTeamFont(), super.getWidth() - 10);

            for (i = 0; i < lines.length; ++i) {
                TextUtils.drawText(lines[i], 3, y, g);
                y = y + BitmapFont.current.height + 5;
            }

            if (this.errorMessage != null) {
                TextUtils.drawText(this.errorMessage, 3, y + 10, g);
            }

            g.drawImage(AppContext.getInstance().getImageStore().hintImage(), 10, this.bottomY - AppContext.getInstance().getImageStore().hintImage().getHeight() - 3, 0);

            drawSoftKeys("Menu", "Back", this.bottomY, g);
        } else if (AppContext.getInstance().userSettings.getSlot(5).equals("")) {
            BitmapFont.current = AppContext.getInstance().getTeamFont();
            TextUtils.drawText("Key Wizard", 5, 40, g);

            y = 40 + BitmapFont.current.height + 15;
            BitmapFont.current = AppContext.getInstance().getScoreFont();

            for (i = 0; i < lines.length; ++i) {
                TextUtils.drawText(lines[i], 3, y, g);
                y = y + BitmapFont.current.height + 5;
            }

            y += 10;

            lines = TextUtils.wrapText(this.step2Text, AppContext.getInstance().getTeamFont(), super.getWidth() - 10);
            BitmapFont.current = AppContext.getInstance().getTeamFont();

            for (i = 0; i < lines.length; ++i) {
                TextUtils.drawText(lines[i], 3, y, g);
                y = y + BitmapFont.current.height + 5;
            }

            if (this.errorMessage != null) {
                TextUtils.drawText(this.errorMessage, 3, y + 10, g);
            }

            g.drawImage(AppContext.getInstance().getImageStore().hintImage(), super.getWidth() - 20, this.bottomY - AppContext.getInstance().getImageStore().hintImage().getHeight() - 3, 0);

            drawSoftKeys("Menu", "Back", this.bottomY, g);
        } else {
            lines = TextUtils.wrapText(this.mappingText, AppContext.getInstance().getScoreFont(), super.getWidth() - 10);
            y = 40;
            BitmapFont.current = AppContext.getInstance().getScoreFont();

            for (i = 0; i < lines.length; ++i) {
                TextUtils.drawText(lines[i], 3, y, g);
                y = y + BitmapFont.current.height + 5;
            }

            drawSoftKeys(null, "Ok", this.bottomY, g);

            // After the closing note has been drawn once, later paints show the splash image.
            this.showWizard = false;
        }
    }

    /**
     * Stores the pressed key as the menu key, then as the back key; once both
     * are set, pressing the back key continues to the splash screens.
     *
     * @param keyCode the keycode of the key pressed
     */
    public final void keyPressed(int keyCode) {
        String keyString = null;

        // The key just stored as the menu key is ignored, so a single press cannot fill both
        // slots.
        if (this.lastKey == keyCode) {
            return;
        }

        getGameAction(keyCode);


        this.errorMessage = null;


        if (this.lastKey != keyCode) {
            keyString = Integer.toString(keyCode);

            String key2String = AppContext.getInstance().userSettings.getSlot(5);

            String key1String = AppContext.getInstance().userSettings.getSlot(4);

            // Slots are filled in order, left key first.
            if (key1String.equals("")) {
                this.lastKey = keyCode;

                AppContext.getInstance().userSettings.setSlot(keyString, 4);

                repaint();
                serviceRepaints();
            } else if (key2String.equals("")) {
                AppContext.getInstance().userSettings.setSlot(keyString, 5);
                repaint();
                serviceRepaints();
            } else {
                // Once both keys are known, only the back key moves on to the splash pages.
                if (keyString.equals(key2String)) {
                    AppContext.getInstance().midlet.drawSplashes();
                }
            }

        } else {
            this.errorMessage = "Wrong kp .";
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Draws the soft key bar with the given left and right labels.
     *
     * @param leftLabel  the left command label to draw, or null
     * @param rightLabel the right command label to draw, or null
     * @param y          top of the soft key bar
     */
    private void drawSoftKeys(String leftLabel, String rightLabel, int y, Graphics g) {
        BitmapFont.current = AppContext.getInstance().getTeamFont();

        g.drawImage(AppContext.getInstance().getImageStore().getBottomBarRepeat(), 0, this.bottomY, 0);


        if (leftLabel != null) {
            g.drawImage(AppContext.getInstance().getImageStore().getButtonOverRepeat(), 0, super.getHeight() - AppContext.getInstance().getImageStore().getBottomBarRepeat().getHeight(), 0);

            // The left cap is the right cap mirrored.
            g.drawRegion(AppContext.getInstance().getImageStore().getButtonOver(), 0, 0, 
                    AppContext.getInstance().getImageStore().getButtonOver().getWidth(), 
                    AppContext.getInstance().getImageStore().getButtonOver().getHeight(), Sprite.TRANS_MIRROR, 
                    AppContext.getInstance().getImageStore().getButtonOverRepeat().getWidth(), 
                    super.getHeight() - AppContext.getInstance().getImageStore().getBottomBarRepeat().getHeight(), 0);


            // Each label is centred in a 60-pixel area at its screen edge.
            TextUtils.drawText(leftLabel, (60 - BitmapFont.current.measureWidth(leftLabel)) / 2, y + 5, g);
        }


        if (rightLabel != null) {
            g.drawImage(AppContext.getInstance().getImageStore().getButtonOver(), super.getWidth() - 60, super.getHeight() - AppContext.getInstance().getImageStore().getBottomBarRepeat().getHeight(), 0);

            g.drawImage(AppContext.getInstance().getImageStore().getButtonOverRepeat(), super.getWidth() - 60 + AppContext.getInstance().getImageStore().getButtonOver().getWidth(), super.getHeight() - AppContext.getInstance().getImageStore().getBottomBarRepeat().getHeight(), 0);

            TextUtils.drawText(rightLabel, super.getWidth() - 60 + (60 - BitmapFont.current.measureWidth(rightLabel)) / 2, y + 5, g);
        }
    }

    /**
     * Releases the splash image.
     */
    public final void clearImage() {
        this.pageImage = null;
    }
}
