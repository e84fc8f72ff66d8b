/*
 * Shows a list of matches received from the server and lets the user pick one to open its
 * scorecard. load parses the reply into MatchData items and shows this screen if the request that
 * produced it is still running. renderFrame then paints the list into the shared offscreen image,
 * and the highlighted row's result, toss and venue lines become ticker items. Keys move the
 * highlight, and Select or Fire requests the result scorecard for selectedId, which drawItems sets
 * from the row it last highlighted. Back returns to whichever of ResultsScreen or MainMenu
 * lastScreen matches, then drops this screen's data.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultListScreen extends Widget implements DataListener {

    /**
     * Index into items of the highlighted row; reset to 0 on Back and after each successful load.
     */
    private int selectedIndex = 0;
    /**
     * Running y of the next row in drawItems, which restarts it at 1 on every pass.
     */
    private int drawY = 5;
    /**
     * Id of the highlighted match, written by drawItems as it paints the selected row and read
     * when Select or Fire requests a scorecard; static, so shared by all instances.
     */
    public static int selectedId = 0;
    /**
     * MatchData items built by load; null before the first load and after releaseResources.
     */
    private Vector items = null;
    /**
     * Thread delivering data here, set through setConnection; clearing its running flag abandons
     * the request and keeps load from switching to this screen.
     */
    public RequestThread pendingRequest = null;
    /**
     * Screen Back returns to; handleCommand calls getClass on it, so it must be set before Back is
     * pressed.
     */
    public static Widget lastScreen = null;

    public final void handleCommand(CommandLabel command) {
        // Back stops the ticker and cancels any pending request, shows the previous screen, and
        // only then releases this screen's data.
        if (command == AppContext.getInstance().backLabel) {
            if (AppContext.getInstance().ticker != null) {
                AppContext.getInstance().ticker.stop();
            }
            selectedIndex = 0;
            if (this.pendingRequest != null) {
                this.pendingRequest.running = false;
                this.pendingRequest = null;
            }
            // isInstance on a fresh ResultsScreen is true when lastScreen's class is ResultsScreen
            // or a supertype of it; this test runs before the MainMenu one.
            if (lastScreen.getClass().isInstance(new ResultsScreen())) {
                // The results screen is flagged for repaint and its scroller cleared before it is
                // shown again; the main menu gets the same scroller reset below.
                AppContext.getInstance().getResultsScreen().needsRepaint = true;
                AppContext.getInstance().getResultsScreen().scroller = null;
                AppContext.getInstance().screen.showScreen(
                        AppContext.getInstance().getResultsScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
            } else if (lastScreen.getClass().isInstance(new MainMenu())) {
                AppContext.getInstance().mainMenu.scroller = null;
                AppContext.getInstance().screen.showScreen(AppContext.getInstance().mainMenu, 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
            }
            releaseResources();
        } else if (command == AppContext.getInstance().selectLabel) {
            // Records this screen as ScorecardScreen.activeScreen before requesting the scorecard
            // of the currently highlighted match.
            ScorecardScreen.activeScreen = this;
            RequestSender.requestResultScorecard(AppContext.getInstance().getScorecardScreen(), ResultListScreen.selectedId);
            return;
        } else if (command == AppContext.getInstance().cancelLabel) {
            // Cancel first leaves alt mode if it is on; only otherwise does it abandon the request
            // and release the loader screen.
            if (AppContext.getInstance().screen.altMode == true) {
                AppContext.getInstance().screen.altMode = false;
            } else {
                this.release();
                AppContext.getInstance().getLoaderScreen().release();
            }
            this.needsRepaint = true;
            this.screen.repaint();
            return;
        } else if (command == AppContext.getInstance().updateLabel) {
            AppContext.getInstance().screen.altMode = false;
            AppContext.getInstance().openPlatformLink();
            return;
        } else {
            // Any other command is forwarded to the screen's own handler.
            AppContext.getInstance().screen.onCommand(command);
            return;
        }
    }

    public final void handleKey(int key) {
        // Keys are ignored in alt mode, while the loader is visible, and while a repaint is
        // pending, so selectedId always matches the row on screen when Fire is handled.
        if (!AppContext.getInstance().screen.altMode
                && !AppContext.getInstance().getLoaderScreen().visible) {
            if (!this.needsRepaint) {
                switch (AppContext.getInstance().screen.getGameAction(key)) {
                    case javax.microedition.lcdui.Canvas.UP:
                        if (selectedIndex > 0) {
                            selectedIndex--;
                            this.needsRepaint = true;
                            this.screen.repaint();
                        }
                        break;
                    case javax.microedition.lcdui.Canvas.DOWN:
                        // With 3 items, DOWN moves the highlight 0 to 1 to 2 and stops at 2.
                        if (selectedIndex < (items.size() - 1)) {
                            selectedIndex++;
                            this.needsRepaint = true;
                            this.screen.repaint();
                        }
                        break;
                    case javax.microedition.lcdui.Canvas.FIRE:
                        ScorecardScreen.activeScreen = this;
                        RequestSender.requestResultScorecard(AppContext.getInstance().getScorecardScreen(), ResultListScreen.selectedId);
                        break;
                }
            }
        }
    }

    public final Image renderFrame(Graphics g) {
        // Repaints only when flagged, over a white background (16777215 is 0xFFFFFF); exceptions
        // are swallowed and the flag is still cleared, so a failing draw is not retried every
        // frame.
        if (this.needsRepaint) {
            try {
                g.setColor(16777215);
                g.fillRect(0, 0, this.contentWidth(), this.contentHeight());
                this.drawItems(g);
            } catch (Exception e) {
            }
            this.needsRepaint = false;
        }

        return AppContext.getInstance().screen.offscreenImage;
    }

    /**
     * Draws rows top to bottom; the selected row uses the taller selectedRowBg and scrolling
     * ticker text, while the others use getLiveSmallBg with one clipped line of result text.
     */
    private void drawItems(Graphics aG) {
        try {
            int index = 0;
            this.drawY = 1;
            int selectedRowY = 0;
            // Vertical step between the selected row's text lines, a third of its background
            // height, e.g. 60 px gives 20.
            int textStep = AppContext.getInstance().getImageStore().selectedRowBg().getHeight() / 3;
            while (index < items.size()) {
                MatchData item = (MatchData) items.elementAt(index);
                if (index == selectedIndex) {
                    aG.drawImage(AppContext.getInstance().getImageStore().selectedRowBg(),
                            0, drawY, 0);
                    selectedRowY = drawY;
                    // Ticker is stopped before new items are queued and restarted once all three
                    // are added.
                    AppContext.getInstance().ticker.stop();
                    // Ticker y values add the header height, the same vertical offset showScreen
                    // uses for this screen. With drawY 1, header 20 and textStep 20: result at 28,
                    // selectedRowY becomes 25, toss at 47, venue at 65.
                    TextItem ti = new TextItem(item.result, 5, selectedRowY + AppContext.getInstance().getImageStore().getCcHeader().getHeight() + 7, this.contentWidth() - 10, AppContext.getInstance().getTeamFont().height + 2, AppContext.getInstance().getTeamFont(), 0, (byte) 0);
                    AppContext.getInstance().ticker.addTask(ti);
                    selectedRowY = selectedRowY + (textStep + 4);
                    ti = new TextItem(item.toss, 5, selectedRowY + 2 + AppContext.getInstance().getImageStore().getCcHeader().getHeight(), this.contentWidth() - 10, AppContext.getInstance().getScoreFont().height + 2, AppContext.getInstance().getScoreFont(), 0, (byte) 0);
                    AppContext.getInstance().ticker.addTask(ti);
                    ti = new TextItem(item.venue, 5, selectedRowY + textStep + AppContext.getInstance().getImageStore().getCcHeader().getHeight(), this.contentWidth() - 10, AppContext.getInstance().getScoreFont().height + 2, AppContext.getInstance().getScoreFont(), 0, (byte) 0);
                    AppContext.getInstance().ticker.addTask(ti);
                    // selectedId is updated here during painting, which is why key handling waits
                    // until no repaint is pending.
                    ResultListScreen.selectedId = item.id;
                    this.drawY = this.drawY + (1 + AppContext.getInstance().getImageStore().selectedRowBg().getHeight());
                    AppContext.getInstance().ticker.start();
                } else {
                    aG.drawImage(AppContext.getInstance().getImageStore().getLiveSmallBg(),
                            0, drawY, 0);
                    BitmapFont.current = AppContext.getInstance().getTeamFont();
                    BitmapFont.current.row = 0;
                    // Clips to one font line centred in the row background, e.g. background 30 and
                    // font 12 put the line at drawY + 9.
                    aG.setClip(0, this.drawY + ((AppContext.getInstance().getImageStore().getLiveSmallBg().getHeight() - AppContext.getInstance().getTeamFont().height) / 2), this.contentWidth() - 4, BitmapFont.current.height + 2);
                    TextUtils.drawText(item.result, 5, this.drawY + ((AppContext.getInstance().getImageStore().getLiveSmallBg().getHeight() - AppContext.getInstance().getTeamFont().height) / 2), aG);
                    // Clip is reset to the full content area so the next row's background is not
                    // cut off.
                    aG.setClip(0, 0, this.contentWidth(), this.contentHeight());
                    this.drawY = this.drawY + (1 + AppContext.getInstance().getImageStore().getLiveSmallBg().getHeight());
                }
                index++;
            }
        } catch (Exception e) {
        }
    }

    public final void paint(Graphics aG) {
    }

    /**
     * Called by RequestSender before the thread starts, so pendingRequest is set before any data
     * arrives.
     */
    public final void setConnection(RequestThread thread) {
        this.pendingRequest = thread;
    }

    public final void updateSoftKeys() {
        // While the loader is visible only Cancel is offered; otherwise Select and Back.
        if (AppContext.getInstance().getLoaderScreen().visible) {
            AppContext.getInstance().screen.setSoftKeys(null, AppContext.getInstance().cancelLabel, true);
        } else {
            AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().selectLabel, AppContext.getInstance().backLabel, true);
        }
    }

    /**
     * Reads a count first; a positive count is followed by that many match records, each parsed in
     * fixed field order.
     */
    public final void load(InputStream in) {
        try {
            AppContext.getInstance().ticker.stop();
            AppContext.getInstance().getImageStore().clear();
            StreamReader reader = new StreamReader();
            int size = reader.readInt(in);
            // A non-positive count is followed by an error code, title and message
            if (size <= 0) {
                int code = reader.readInt(in);
                String title = reader.readString(in);
                String message = reader.readString(in);
                // Codes 12 and 22 carry one extra string, stored as redirectUrl or pendingMessage
                // before the notifier shows the error.
                if (code == 12) {
                    AppContext.redirectUrl = reader.readString(in);
                } else if (code == 22) {
                    AppContext.getInstance().screen.pendingMessage = reader.readString(in);
                }
                AppContext.getInstance().getNotifier().show(code, title, message, true);
                if (this.pendingRequest != null) {
                    this.pendingRequest.running = false;
                    this.pendingRequest = null;
                }
                // On a server error the request is dropped and the main menu is shown instead of
                // this list.
                AppContext.getInstance().screen.showScreen(AppContext.getInstance().mainMenu, 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
                System.gc();
                Runtime.getRuntime().gc();
                return;
            }
            // A fresh Vector replaces the old list, so a load never appends to earlier results.
            this.items = null;
            this.items = new Vector();
            this.items.removeAllElements();
            for (int i = 0; i < size; i++) {
                MatchData item = new MatchData();
                // Order must match the server: id, status, then seven strings: title, series,
                // note, venue, teamA, teamB, format.
                item.id = reader.readInt(in);
                item.status = reader.readInt(in);
                item.title = reader.readString(in);
                item.series = reader.readString(in);
                item.note = reader.readString(in);
                item.venue = reader.readString(in);
                item.teamA = reader.readString(in);
                item.teamB = reader.readString(in);
                item.format = reader.readString(in);
                // e.g. teamA "A", teamB "B", title "Final" gives "A v B - Final"; toss becomes
                // "[series - note] format".
                item.result = item.teamA + " v " + item.teamB + " - " + item.title;
                item.toss = "[" + item.series + " - " + item.note + "]" + " " + item.format;
                this.items.addElement(item);
            }
            this.selectedIndex = 0;
            this.needsRepaint = true;
            System.gc();
            Runtime.getRuntime().gc();
            // Switches to this screen only if the request is still running, so after release
            // cleared the flag the data is kept but not shown.
            if ((this.pendingRequest != null) && this.pendingRequest.running) {
                AppContext.getInstance().screen.showScreen(AppContext.getInstance().getResultListScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
            }
        } catch (Exception e) {
            // A parse failure abandons the request and leaves the current screen as it is.
            if (this.pendingRequest != null) {
                this.pendingRequest.running = false;
                this.pendingRequest = null;
            }
            System.gc();
            Runtime.getRuntime().gc();
            e.printStackTrace();
        }
    }

    public final void release() {
        if (this.pendingRequest != null) {
            this.pendingRequest.running = false;
            this.pendingRequest = null;
        }
        // Zeroes lastActivity along with cancelling the pending request.
        AppContext.getInstance().lastActivity = 0L;
    }

    /**
     * Drops the list, request, lastScreen and the shared resultListScreen, then asks for collection.
     */
    private void releaseResources() {
        this.items = null;
        this.pendingRequest = null;
        ResultListScreen.lastScreen = null;
        AppContext.getInstance().resultListScreen = null;
        System.gc();
        Runtime.getRuntime().gc();
    }
}
