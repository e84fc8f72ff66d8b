/*
 * Draws a seven-entry list of icon rows and turns keys and soft-key commands into actions that
 * open other screens. Keys change selectedIndex or subIndex and refresh. List moves also set
 * needsRepaint, which renderFrame clears after redrawing the rows, so handleKey ignores keys until
 * that frame is drawn. The sub menu state lives in AppContext.menuShown, which updateSoftKeys,
 * handleCommand and paint share; paint draws the overlay on each call. FIRE and the select command
 * map subIndex to the same actions, and runMenuItem maps list positions to RequestSender calls or
 * to the help and about actions.
 */
package unnamed;

import com.rennevan.autumn.main.MainMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Seven-row scrolling menu. While menuShown is set, UP, DOWN and FIRE act on a sub menu drawn over
 * it.
 */
public final class MainMenu extends Widget
{
    /**
     * Index of the highlighted list row, from 0 to 6, passed to runMenuItem as it is.
     */
    private byte selectedIndex;
    private MenuItem[] items;
    /**
     * Fixed at 7; it sets the items array length and is the row count given to the Scroller.
     */
    private byte itemCount;
    /**
     * Labels that paint draws in the sub menu; their positions match the subIndex cases in
     * handleKey and handleCommand.
     */
    private String[] subMenuLabels;
    /**
     * Highlighted sub menu entry, kept between 0 and subMenuLabels.length - 1 by the UP and DOWN
     * branches.
     */
    private byte subIndex;

    /**
     * Row height in pixels, taken from the selected-row bar image; rows are spaced itemHeight + 2
     * apart.
     */
    private int itemHeight;
    /**
     * Vertical offset that centres a 21-pixel icon slot within a row.
     */
    private int iconTopOffset;
    /**
     * Null until the first renderFrame that has needsRepaint set. handleKey reads it only after
     * that frame, because needsRepaint starts true and handleKey returns while it is set.
     */
    public Scroller scroller;

    public MainMenu()
    {
        selectedIndex = 0;
        itemCount = 7;
        subIndex = 0;
        items = new MenuItem[itemCount];
        scroller = null;
        subMenuLabels = null;
        itemHeight = 0;
        iconTopOffset = 0;

        // A device model that contains neither "son" nor "nok", in any case, gets a fourth Key
        // Setup entry; all others get three, so subIndex 3 is only reachable on the former.
        if (AppContext.getInstance().getDeviceModel().toLowerCase().indexOf("son") < 0
                && AppContext.getInstance().getDeviceModel().toLowerCase().indexOf("nok") < 0) {
            subMenuLabels = new String[]{"Open", "Help", "About", "Key Setup"};
        } else {
            subMenuLabels = new String[]{"Open", "Help", "About"};
        }

        // Each icon is a 21-pixel-wide slice of the shared icon strip at full strip height; the
        // item at list position n starts at x = 21 * n, so About, at position 6, starts at 126.
        MenuItem currentMatches = new MenuItem(this, "Current Matches",
                Image.createImage(AppContext.getInstance().getImageStore().getIconStrip(), 0, 0, 21,
                        AppContext.getInstance().getImageStore().getIconStrip().getHeight(), 0));
        MenuItem recentMatches = new MenuItem(this, "Recent Matches",
                Image.createImage(AppContext.getInstance().getImageStore().getIconStrip(), 21, 0, 21,
                        AppContext.getInstance().getImageStore().getIconStrip().getHeight(), 0));
        MenuItem schedule = new MenuItem(this, "Schedule",
                Image.createImage(AppContext.getInstance().getImageStore().getIconStrip(), 42, 0, 21,
                        AppContext.getInstance().getImageStore().getIconStrip().getHeight(), 0));
        MenuItem results = new MenuItem(this, "Results",
                Image.createImage(AppContext.getInstance().getImageStore().getIconStrip(), 63, 0, 21,
                        AppContext.getInstance().getImageStore().getIconStrip().getHeight(), 0));
        MenuItem downloads = new MenuItem(this, "Downloads",
                Image.createImage(AppContext.getInstance().getImageStore().getIconStrip(), 84, 0, 21,
                        AppContext.getInstance().getImageStore().getIconStrip().getHeight(), 0));
        MenuItem help = new MenuItem(this, "Help",
                Image.createImage(AppContext.getInstance().getImageStore().getIconStrip(), 105, 0, 21,
                        AppContext.getInstance().getImageStore().getIconStrip().getHeight(), 0));
        MenuItem about = new MenuItem(this, "About",
                Image.createImage(AppContext.getInstance().getImageStore().getIconStrip(), 126, 0, 21,
                        AppContext.getInstance().getImageStore().getIconStrip().getHeight(), 0));

        // Array order fixes the list order and must match the case numbers in runMenuItem.
        items[0] = currentMatches;
        items[1] = recentMatches;
        items[2] = schedule;
        items[3] = results;
        items[4] = downloads;
        items[5] = help;
        items[6] = about;

        itemHeight = AppContext.getInstance().getImageStore().menuBar().getHeight();
        // Example: a 31-pixel bar gives (31 - 21) / 2 = 5, leaving 5 pixels above the icon.
        iconTopOffset = (itemHeight - 21) / 2;

    }

    /**
     * Checks three states in priority order: an open sub menu gets select and cancel, a visible
     * loader screen gets only cancel with no left label, and otherwise the list gets menu and
     * exit.
     */
    public final void updateSoftKeys() {
        if (AppContext.getInstance().menuShown) {
            AppContext.getInstance().screen.setSoftKeys(
                    AppContext.getInstance().selectLabel,
                    AppContext.getInstance().cancelLabel,
                    true);
            return;
        }

        if (AppContext.getInstance().getLoaderScreen().visible) {
            AppContext.getInstance().screen.setSoftKeys(
                    null,
                    AppContext.getInstance().cancelLabel,
                    true);
            return;
        }

        AppContext.getInstance().screen.setSoftKeys(
                AppContext.getInstance().menuLabel,
                AppContext.getInstance().exitLabel,
                true);
    }

    public final void handleKey(int keyCode) {
        // Keys are ignored in alt mode or while the loader screen shows. The needsRepaint check
        // also drops keys until renderFrame has drawn the last list move, so list moves cannot
        // outrun the drawing.
        if (AppContext.getInstance().screen.altMode || AppContext.getInstance().getLoaderScreen().visible) return;
        if (needsRepaint) return;

        switch (AppContext.getInstance().screen.getGameAction(keyCode)) {
            case MainCanvas.UP:
                // A list move sets needsRepaint because renderFrame redraws the rows only when
                // that flag is set.
                if (!AppContext.getInstance().menuShown && selectedIndex > 0) {
                    selectedIndex--;
                    // scroller.index is the first row drawn, so moving above it scrolls the view
                    // up one step.
                    if (selectedIndex < scroller.index) {
                        scroller.scrollUp();
                    }
                    needsRepaint = true;
                    super.screen.refresh();
                    return;
                }

                // Reached when the sub menu is shown or the list is already at row 0, and subIndex
                // stops at 0. Sub menu moves only refresh, because paint redraws the overlay on
                // every call.
                if (subIndex <= 0) {
                    break;
                }
                subIndex--;
                super.screen.refresh();
                return;

            case MainCanvas.DOWN:
                if (!AppContext.getInstance().menuShown) {
                    // At the last row, break leaves the switch and the key has no effect.
                    if (selectedIndex >= items.length - 1) {
                        break;
                    }
                    selectedIndex++;
                    // scroller.end is the exclusive bound of the drawn rows. Example: with rows 0
                    // to 5 in view, end is 6, so moving from 5 to 6 scrolls down once if the list
                    // is scrollable.
                    if (selectedIndex >= scroller.end
                            && scroller.scrollable
                            && selectedIndex >= scroller.end - 1) {
                        scroller.scrollDown();
                    }
                    needsRepaint = true;
                    super.screen.refresh();
                    return;
                }

                // subIndex stops at the last sub menu label, which is 2 or 3 depending on the
                // device check in the constructor.
                if (subIndex >= subMenuLabels.length - 1) {
                    break;
                }
                subIndex++;
                super.screen.refresh();
                return;

            case MainCanvas.FIRE:
                // FIRE while the sub menu is shown closes it and runs its chosen entry, the same as the
                // select command.
                if (AppContext.getInstance().menuShown) {
                    AppContext.getInstance().menuShown = false;
                    needsRepaint = true;
                    super.screen.refresh();

                    // Same subIndex mapping as the select branch of handleCommand; the two must
                    // change together.
                    switch (subIndex) {
                        case 0: // Open
                            runMenuItem(selectedIndex);
                            break;
                        case 1: // Help
                            openHelp();
                            break;
                        case 2: // About
                            openAbout();
                            break;
                        case 3: // Key Setup
                            openKeySetup();
                            break;
                        default:
                            break;
                    }
                } else {
                    // With the sub menu closed, FIRE opens the highlighted list row directly.
                    runMenuItem(selectedIndex);
                }
                return;

            default:
                return;
        }
    }

    /**
     * Clears settings slots 5 and 4 to empty strings and nulls the keyWizard field before
     * getKeyWizard supplies the displayable to show, then refreshes the canvas.
     */
    private static void openKeySetup() {
        AppContext.getInstance().userSettings.setSlot("", 5);
        AppContext.getInstance().userSettings.setSlot("", 4);

        AppContext.getInstance().keyWizard = null;

        AppContext.getInstance().display.setCurrent(AppContext.getInstance().getKeyWizard());
        AppContext.getInstance().screen.refresh();
    }

    /**
     * Redraws the list only while needsRepaint is set, but draws the scroll bar on every call
     * while the list is scrollable, then returns the screen's offscreen image.
     */
    public final Image renderFrame(Graphics graphics) {
        if (needsRepaint) {
            if (scroller == null) {
                // The scroller is built on the first drawn frame. Example: content height 200 and
                // row height 31 give 198 / 33 = 6 rows in view.
                scroller = new Scroller(itemCount, contentHeight() - 2, (contentHeight() - 2) / (itemHeight + 2));
            }

            graphics.setColor(0xFFFFFF);
            // Clears the whole content area to white so that rows scrolled out of view leave
            // nothing behind.
            graphics.fillRect(0, 0, contentWidth(), contentHeight());

            int y = 2;
            // Only rows from scroller.index up to but not including scroller.end are drawn, with y
            // starting at 2 and stepping by itemHeight + 2.
            int end = scroller.end;

            for (int i = scroller.index; i < end; i++) {
                // The font is reset for each row because the selected row switches to another
                // font.
                BitmapFont.current = AppContext.getInstance().getScoreFont();
                BitmapFont.current.row = 0;

                // The selected row gets the team font on the menuBar image; other rows keep the
                // score font on the normalBar image.
                if (i == selectedIndex) {
                    BitmapFont.current = AppContext.getInstance().getTeamFont();
                    BitmapFont.current.row = 0;
                    graphics.drawImage(AppContext.getInstance().getImageStore().menuBar(), 1, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(AppContext.getInstance().getImageStore().normalBar(), 1, y, Graphics.TOP | Graphics.LEFT);

                }
                // Icons sit at x 25 and labels at x 55, both on top of the bar drawn at x 1.
                graphics.drawImage(items[i].icon, 25, y + iconTopOffset, Graphics.TOP | Graphics.LEFT);

                // Centres the label vertically in the row. Example: itemHeight 31 and a font
                // height of 11 give y + 10.
                int labelY = y + (itemHeight - BitmapFont.current.height) / 2;

                TextUtils.drawText(items[i].label, 55, labelY, graphics);

                y += itemHeight + 2;
            }

            // Clearing the flag lets handleKey accept the next list move.
            needsRepaint = false;
        }

        // The bar is drawn 4 pixels from the right edge at y 2, using the scroller's track length,
        // unit and offset.
        if (scroller.scrollable) {
            AppContext.getInstance().drawScrollBar(graphics,
                    contentWidth() - 4, 2,
                    scroller.trackLength, scroller.unit, scroller.offset);
        }

        return AppContext.getInstance().screen.offscreenImage;
    }

    /**
     * Matches the command by identity against AppContext's shared labels; any label not matched
     * here goes to the screen's onCommand.
     */
    public final void handleCommand(CommandLabel command) {
        if (command == AppContext.getInstance().exitLabel) {
            // confirmPending marks an exit confirmation in progress. The yes and no commands are only
            // acted on while it is set.
            AppContext.getInstance().confirmPending = true;
            // Passes 6, a title and a body made of buildTransferText followed by the exit question
            // to the notifier.
            AppContext.getInstance().getNotifier().show(
                    6,
                    "GPRS used",
                    (new StringBuffer())
                            .append(AppContext.getInstance().buildTransferText())
                            .append("\n Are you sure you want to exit?").toString(),
                    true);

        } else if (command == AppContext.getInstance().yesLabel && AppContext.getInstance().confirmPending) {
            AppContext.getInstance().midlet.exit();

        } else if (command == AppContext.getInstance().noLabel && AppContext.getInstance().confirmPending) {
            // Declining clears alt mode and the pending flag, then restores the list's soft keys.
            AppContext.getInstance().screen.altMode = false;
            AppContext.getInstance().confirmPending = false;

            updateSoftKeys();
            super.screen.refresh();

        } else if (command == AppContext.getInstance().menuLabel) {
            // Opening the sub menu always starts at its first entry, Open.
            subIndex = 0;
            AppContext.getInstance().menuShown = true;
            super.screen.refresh();

        } else if (command == AppContext.getInstance().selectLabel) {
            // The sub menu is closed and the list is marked for redraw before the chosen action
            // runs; the mark and the refresh are repeated after it.
            AppContext.getInstance().menuShown = false;
            needsRepaint = true;
            super.screen.refresh();

            switch (subIndex) {
                case 0: // Open
                    runMenuItem(selectedIndex);
                    break;
                case 1: // Help
                    openHelp();
                    break;
                case 2: // About
                    openAbout();
                    break;
                case 3: // Key Setup
                    openKeySetup();
                    break;
                default:
                    break;
            }

            needsRepaint = true;
            super.screen.refresh();

        } else if (command == AppContext.getInstance().cancelLabel) {
            // Cancel closes the innermost state first: alt mode, then the sub menu. Failing both,
            // it drops the open lists and releases the loader screen.
            if (AppContext.getInstance().screen.altMode) {
                AppContext.getInstance().screen.altMode = false;
                needsRepaint = true;
            } else if (AppContext.getInstance().menuShown) {
                AppContext.getInstance().menuShown = false;
                needsRepaint = true;
            } else {
                // Stops any running list requests before the loader screen is released.
                stopListRequests();
                AppContext.getInstance().getLoaderScreen().release();
            }

            updateSoftKeys();
            super.screen.refresh();

        } else if (command == AppContext.getInstance().replyLabel) {
            // Builds a new ReplyForm on each reply command and makes its form the current
            // displayable.
            ReplyForm replyForm = new ReplyForm();
            AppContext.getInstance().display.setCurrent(replyForm.buildReplyForm());

        } else if (command == AppContext.getInstance().updateLabel) {
            // Leaves alt mode before handing over to openPlatformLink.
            AppContext.getInstance().screen.altMode = false;
            AppContext.getInstance().openPlatformLink();

        } else {
            AppContext.getInstance().screen.onCommand(command);
        }
    }

    /**
     * This and the next four methods only start a RequestSender call with the screen that receives
     * the result; this one also passes 0L.
     */
    private static void openMatchesScreen() {
        RequestSender.requestLiveMatches(AppContext.getInstance().getLiveScreen(), 0L);
    }

    private static void openRecentScreen() {
        RequestSender.requestRecentMatches(AppContext.getInstance().getResultListScreen());
    }

    private static void openScheduleScreen() {
        RequestSender.requestSchedule(AppContext.getInstance().getScheduleScreen());
    }

    private static void openDownloadCategories() {
        RequestSender.requestCategories(AppContext.getInstance().getDownloadsScreen());
    }

    private static void openResultSeries() {
        RequestSender.requestResultSeries(AppContext.getInstance().getResultsScreen());
    }

    /**
     * Closes the sub menu and marks the list for redraw before the platform request; if the
     * request throws, the midlet repaints its screen instead.
     */
    private void openHelp() {
        AppContext.getInstance().menuShown = false;
        needsRepaint = true;
        super.screen.refresh();
        try {
            MainMidlet.performPlatformRequest("http://help.scores.example");
        } catch (Exception ex) {
            AppContext.getInstance().midlet.repaintScreen();
        }
    }

    /**
     * Resets AboutScreen.loaded before showing the about screen, passing 0 and the header image
     * height to showScreen.
     */
    private void openAbout() {
        AppContext.getInstance().menuShown = false;
        needsRepaint = true;
        super.screen.refresh();

        AboutScreen.loaded = false;
        AppContext.getInstance().screen.showScreen(
                AppContext.getInstance().getAboutScreen(),
                0,
                AppContext.getInstance().getImageStore().getCcHeader().getHeight());
    }

    /**
     * Cases follow the items array order set in the constructor; index 1 also stores this menu in
     * ResultListScreen.lastScreen before its request.
     */
    private void runMenuItem(byte idx) {
        switch (idx) {
            case 0:
                openMatchesScreen();
                break;

            case 1:
                ResultListScreen.lastScreen = this;
                openRecentScreen();
                break;

            case 2:
                openScheduleScreen();
                break;

            case 3:
                openResultSeries();
                break;

            case 4:
                openDownloadCategories();
                break;

            case 5:
                openHelp();
                break;

            case 6:
                openAbout();
                break;

            default:
                break;
        }
    }

    /**
     * For each of the four list screens that has a request in progress, clears its running flag,
     * drops the reference and stamps lastActivity with the current time; lastActivity is left
     * alone when no request is pending.
     */
    private static void stopListRequests() {
        if (AppContext.getInstance().getLiveScreen().loader != null) {
            AppContext.getInstance().getLiveScreen().loader.running = false;
            AppContext.getInstance().getLiveScreen().loader = null;
            AppContext.getInstance().lastActivity = System.currentTimeMillis();
        }

        if (AppContext.getInstance().getScheduleScreen().scheduleRequest != null) {
            AppContext.getInstance().getScheduleScreen().scheduleRequest.running = false;
            AppContext.getInstance().getScheduleScreen().scheduleRequest = null;
            AppContext.getInstance().lastActivity = System.currentTimeMillis();
        }

        if (AppContext.getInstance().getResultsScreen().connection != null) {
            AppContext.getInstance().getResultsScreen().connection.running = false;
            AppContext.getInstance().getResultsScreen().connection = null;
            AppContext.getInstance().lastActivity = System.currentTimeMillis();
        }

        if (AppContext.getInstance().getResultListScreen().pendingRequest != null) {
            AppContext.getInstance().getResultListScreen().pendingRequest.running = false;
            AppContext.getInstance().getResultListScreen().pendingRequest = null;
            AppContext.getInstance().lastActivity = System.currentTimeMillis();
        }
    }

    public final void paint(Graphics g) {
        if (AppContext.getInstance().menuShown) {
            // The sub menu overlay is painted only while menuShown is set.
            AppContext.getInstance().drawMenu(g, subMenuLabels, super.offsetX, subIndex);
        }
    }

    /**
     * Only the list selection returns to row 0; subIndex and the scroller position stay as they
     * are.
     */
    public final void reset() {
        selectedIndex = 0;
    }
}
