/*
 * Turns a catalogue response stream into one browsable page and lets the user move through it,
 * download an entry or fetch another page. setLayoutMode() must run before load(), because the
 * layout mode decides both the entry format load() reads and whether renderFrame() draws a list or
 * a grid. load() fills pageStore, builds the Scroller, computes totalPages and the menu, and shows
 * this widget only while its request is still running. handleKey() and handleCommand() change
 * selection, menu position or page. Page changes go through RequestSender, which calls load()
 * again. The entry id that Download uses is picked up while a frame is drawn.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one page of catalogue entries, either as a text list (layout modes 0, 1 and 4) or as a
 * thumbnail grid (modes 2 and 3), with a menu for Download, Next Page and Prev. Page. load()
 * is the data callback that fills each page.
 */
public final class PageBrowser extends Widget implements DataListener {
    /**
     * Index into pageStore of the highlighted entry; in grid modes it equals row * columnCount +
     * column. It is reset to 0 by every load() and by Back.
     */
    private int selectedIndex = 0;
    private int rowCount = 0;
    /**
     * Only computed in grid modes as contentWidth / (thumbWidth + thumbGap); for example, 176 / 40
     * gives 4 columns.
     */
    private int columnCount = 0;
    private ItemList pageStore = null;
    private Entry currentEntry = null;
    /**
     * The request that feeds load(); load() shows this screen only while it is non-null and
     * running, and errors or release() end it.
     */
    private RequestThread loadToken = null;
    /**
     * Chooses the entry format in load() and the list or grid drawing; -1 matches no layout case.
     */
    private int layoutMode = -1;
    /**
     * A grid cell is a 30x30 thumbnail; with thumbGap the column pitch is 40 px.
     */
    private int thumbWidth = 30;
    private int thumbHeight = 30;
    private int thumbGap = 10;

    /**
     * Id of the entry highlighted in the last drawn frame; -1 until one is drawn.
     */
    public int selectedId = -1;

    /**
     * Scrolls over entries in list modes and over rows in grid modes; index up to end (exclusive)
     * is the visible range.
     */
    public Scroller scrollRange = null;

    private int menuIndex = 0;
    /**
     * Items per page as sent by the server; load() divides by it, so a zero value throws there and
     * ends the request through the catch block.
     */
    private int pageSize = 0;
    /**
     * One-based page number shown in the header; changed before a page request is sent and reset
     * to 1 by Back.
     */
    public int currentPage = 1;
    private String[] menuLabels = null;
    private int totalItems = 0;
    /**
     * Ceiling of totalItems / pageSize, computed in load().
     */
    private int totalPages = 0;

    /**
     * Row height for both the header bar and list rows, taken from the menu bar image.
     */
    private int lineHeight = AppContext.getInstance().getImageStore().menuBar().getHeight();

    /**
     * Picks the soft key labels. The checks run in priority order: an open menu wins over an
     * alert, and an alert wins over paging. The Menu key is only offered when there is more than
     * one page.
     */
    public final void updateSoftKeys() {
        if (AppContext.getInstance().menuShown) {
            AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().selectLabel, AppContext.getInstance().cancelLabel, true);
            return;
        }

        // A visible loader means a request is in progress, so only Cancel is offered.
        if (AppContext.getInstance().getLoaderScreen().visible) {
            AppContext.getInstance().screen.setSoftKeys(null, AppContext.getInstance().cancelLabel, true);
            return;
        }

        if (totalPages > 1) {
            AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().menuLabel, AppContext.getInstance().backLabel, true);
            return;
        }

        // With a single page there is no menu, so the left soft key downloads directly.
        AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().downloadLabel, AppContext.getInstance().backLabel, true);
    }

    public final void paint(Graphics g) {
        // Only the menu overlay is painted here; the page itself comes from renderFrame().
        if (AppContext.getInstance().menuShown) {
            AppContext.getInstance().drawMenu(g, menuLabels, offsetX, menuIndex);
        }
    }

    public final void handleKey(int keyCode) {
        // A pending needsRepaint means the last move has not been rendered yet, so keys are
        // dropped until renderFrame() clears it.
        if (AppContext.getInstance().screen.altMode || AppContext.getInstance().getLoaderScreen().visible || super.needsRepaint) {
            return;
        }

        switch (AppContext.getInstance().screen.getGameAction(keyCode)) {
            case Canvas.UP:
                if (AppContext.getInstance().menuShown) {
                    if (menuIndex > 0) {
                        menuIndex--;
                        super.needsRepaint = true;
                        super.screen.refresh();
                    }

                } else if (selectedIndex > 0) {
                    // List modes step one entry and scroll up once the selection passes above the
                    // first visible index.
                    switch (layoutMode) {
                        case 0:
                        case 1:
                        case 4:
                            selectedIndex--;
                            if (selectedIndex < scrollRange.index) {
                                scrollRange.scrollUp();
                            }
                            break;
                        case 2:
                        case 3:
                            // Grid modes move up a row only when not already in the top row; with
                            // 4 columns, index 5 becomes 1, and index 2 stays.
                            if (selectedIndex > columnCount - 1) {
                                selectedIndex -= columnCount;
                            }
                            break;
                    }

                    super.needsRepaint = true;
                    super.screen.refresh();
                }
                break;
            case Canvas.DOWN:
                if (AppContext.getInstance().menuShown) {
                    if (menuIndex < menuLabels.length - 1) {
                        menuIndex++;
                        super.needsRepaint = true;
                        super.screen.refresh();
                    }

                } else {
                    switch (layoutMode) {
                        case 0:
                        case 1:
                        case 4:
                            // Stops at the last entry and scrolls down once the selection reaches
                            // the exclusive end of the visible range.
                            if (selectedIndex < scrollRange.count - 1) {
                                selectedIndex++;
                                if (selectedIndex >= scrollRange.end && scrollRange.scrollable) {
                                    scrollRange.scrollDown();
                                }
                            }
                            break;
                        case 2:
                        case 3:
                            // Moves down a row only if that cell exists; with 10 items and 4
                            // columns, 5 goes to 9 but 7 stays, since 11 is past the end.
                            if (selectedIndex + columnCount < pageStore.size) {
                                selectedIndex += columnCount;
                            }
                            break;
                    }

                    super.needsRepaint = true;
                    super.screen.refresh();
                }
                break;
            case Canvas.FIRE:
                if (AppContext.getInstance().menuShown) {
                    // The menu is closed before the choice runs so the next frame has no overlay.
                    AppContext.getInstance().menuShown = false;
                    applyMenuChoice();
                    super.needsRepaint = true;
                    super.screen.refresh();
                } else {
                    downloadSelected();
                }
                break;
            case Canvas.LEFT:
                if (AppContext.getInstance().menuShown) {
                    return;
                }

                // Left and right only act in grid modes; they step through pageStore order, so
                // they cross row boundaries.
                if ((layoutMode == 2 || layoutMode == 3) && selectedIndex > 0) {
                    selectedIndex--;
                    super.needsRepaint = true;
                    super.screen.refresh();
                }
                break;
            case Canvas.RIGHT:
                if (AppContext.getInstance().menuShown) {
                    return;
                }

                if ((layoutMode == 2 || layoutMode == 3) && selectedIndex < pageStore.size - 1) {
                    selectedIndex++;
                    super.needsRepaint = true;
                    super.screen.refresh();
                }
                break;
        }
    }

    public final void handleCommand(CommandLabel t) {
        // Back resets paging, returns to the downloads screen, then drops this browser through
        // clearState().
        if (t == AppContext.getInstance().backLabel) {
            AppContext.getInstance().ticker.stop();
            selectedIndex = 0;
            currentPage = 1;
            AppContext.getInstance().screen.showScreen(AppContext.getInstance().getDownloadsScreen(), 0, AppContext.getInstance().getImageStore()
                    .getCcHeader().getHeight());
            clearState();
        } else if (t == AppContext.getInstance().downloadLabel) {
            downloadSelected();
        } else if (t == AppContext.getInstance().selectLabel) {
            // Select only acts while the menu is open.
            if (AppContext.getInstance().menuShown) {
                AppContext.getInstance().menuShown = false;
                super.needsRepaint = true;
                super.screen.refresh();
                applyMenuChoice();
            }
        } else {
            // Any other command goes to the screen's own handler.
            AppContext.getInstance().screen.onCommand(t);
        }
    }

    public final Image renderFrame(Graphics g) {
        // Draws only when flagged; otherwise the screen's offscreen image is returned with its
        // last contents.
        if (super.needsRepaint) {
            if (scrollRange == null) {
                // Rebuilds the Scroller when it has been cleared; this needs pageStore to be
                // loaded.
                updateScrollRange();
            }

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, super.contentWidth(), super.contentHeight());

            int yOffset = 0;
            g.drawImage(AppContext.getInstance().getImageStore().menuBar(), 0, +1, 0);

            BitmapFont.current = AppContext.getInstance().getTeamFont();
            BitmapFont.current.row = 0;

            // The page counter, for example "Page 2 of 5", is centred both ways inside the header
            // bar.
            String pageMsg = "Page " + Integer.toString(currentPage) + " of " + totalPages;
            TextUtils.drawText(pageMsg, (super.contentWidth() - BitmapFont.current.measureWidth(pageMsg)) / 2, 
                    1 + (lineHeight - BitmapFont.current.height) / 2, g);

            // Content starts one pixel below the header bar, which itself starts at y = 1.
            yOffset = 1 + lineHeight + 1;

            switch (layoutMode) {
                case 0:
                case 1:
                case 4:
                    drawList(g, yOffset);
                    break;
                case 2:
                case 3:
                    drawGrid(g, yOffset);
                    break;
                default:
                    break;
            }

            // The scroll bar is drawn only when the content overflows, placed 4 px in from the
            // right edge.
            if (scrollRange.scrollable) {
                AppContext.getInstance().drawScrollBar(g, 
                        super.contentWidth() - 4, 
                        lineHeight + 4, 
                        scrollRange.trackLength, 
                        scrollRange.unit, 
                        scrollRange.offset);
            }

            // Clearing the flag lets handleKey() accept input again.
            super.needsRepaint = false;
        }

        return AppContext.getInstance().screen.offscreenImage;
    }

    public final void release() {
        // Marking the request stopped and dropping it means a late load() will not bring this
        // screen back.
        if (loadToken != null) {
            loadToken.running = false;
            loadToken = null;
        }

        AppContext.getInstance().lastActivity = 0L;
        Runtime.getRuntime().gc();
        System.gc();
    }

    private void drawList(Graphics g, int y) {
        // Draws only the visible rows; each row advances y by the bar height plus 1 px.
        for (int i = scrollRange.index; i < scrollRange.end; i++) {
            currentEntry = (Entry)pageStore.get(i);

            if (i == selectedIndex) {
                // selectedId is taken from the highlighted row as it is drawn, so downloadSelected() acts
                // on whatever was last painted.
                selectedId = currentEntry.id;

                g.drawImage(AppContext.getInstance().getImageStore().menuBar(), 0, y, 0);

                AppContext.getInstance().ticker.stop();

                // The label's y adds the header height, the same vertical offset this widget is
                // shown at through showScreen().
                TextItem scrollingLabel = new TextItem(currentEntry.label, 
                        5, 
                        y + AppContext.getInstance().getImageStore().getCcHeader().getHeight() + (AppContext.getInstance().getImageStore().menuBar().getHeight() - AppContext.getInstance().getTeamFont().height) / 2, 
                        super.contentWidth() - 12, 
                        AppContext.getInstance().getTeamFont().height + 2, 
                        AppContext.getInstance().getTeamFont(), 
                        0, 
                        (byte) 0);
                AppContext.getInstance().ticker.addTask(scrollingLabel);
                AppContext.getInstance().ticker.start();

                y = y + AppContext.getInstance().getImageStore().menuBar().getHeight() + 1;
            } else {
                BitmapFont.current = AppContext.getInstance().getScoreFont();
                BitmapFont.current.row = 0;

                g.drawImage(AppContext.getInstance().getImageStore().normalBar(), 0, y, 0);

                // Clips the label to the row width minus margins, so long labels are cut off; the
                // full clip is restored afterwards.
                g.setClip(5, y, super.contentWidth() - 12, BitmapFont.current.height + 2);
                TextUtils.drawText(currentEntry.label, 
                        5, 
                        y + (AppContext.getInstance().getImageStore().menuBar().getHeight() - BitmapFont.current.height) / 2, 
                        g);
                g.setClip(0, 0, super.contentWidth(), super.contentHeight());

                y = y + AppContext.getInstance().getImageStore().menuBar().getHeight() + 1;
            }
        }
    }

    private void drawGrid(Graphics g, int offsetY) {
        // Row pitch is thumbHeight + thumbGap / 2 + 4 = 39 px, and x returns to thumbGap at the
        // start of each row.
        int x = thumbGap;
        int y = offsetY + 2;

        for (int rowIndex = scrollRange.index; rowIndex < scrollRange.end; rowIndex++) {
            for (int colIndex = 0; colIndex < columnCount; colIndex++) {
                // The last row may be partial, so cells past pageStore.size are skipped.
                if (rowIndex * columnCount + colIndex < pageStore.size) {
                    currentEntry = (Entry)pageStore.get(rowIndex * columnCount + colIndex);

                    if (rowIndex * columnCount + colIndex == selectedIndex) {
                        // The selection is a 2 px black frame drawn before the icon, so the icon
                        // covers its centre.
                        g.setColor(0);
                        g.fillRect(x - 2, y - 2, thumbWidth + 4, thumbHeight + 4);
                        selectedId = currentEntry.id;
                    }

                    // Crops each icon to the 30x30 cell.
                    g.setClip(x, y, thumbWidth, thumbHeight);

                    g.drawImage(currentEntry.icon, x, y, 0);

                    g.setClip(0, 0, super.contentWidth(), super.contentHeight());

                    x += thumbWidth + thumbGap;
                }
            }
            y = y + thumbHeight + thumbGap / 2 + 4;
            x = thumbGap;
        }
    }

    /**
     * Expects an int status code. On 1 it reads the item count, total items and page size, then
     * one entry per item: id and label, plus an image in grid modes. Any other code is followed by
     * a message code, title and message.
     */
    public final void load(InputStream inStream) {
        AppContext.getInstance().ticker.stop();

        AppContext.getInstance().getImageStore().clear();

        // Each new page starts with the first entry and first menu item selected.
        selectedIndex = 0;
        menuIndex = 0;

        StreamReader stream = new StreamReader();
        try {
            int code = stream.readInt(inStream);
            if (code == 1) {
                pageStore = null;
                pageStore = new ItemList();
                pageStore.clear();

                int itemCount = stream.readInt(inStream);
                totalItems = stream.readInt(inStream);
                pageSize = stream.readInt(inStream);

                switch (layoutMode) {
                    case 0:
                        for (int i = 0; i < itemCount; i++) {
                            currentEntry = new Entry();
                            currentEntry.id = stream.readInt(inStream);
                            currentEntry.label = stream.readString(inStream);
                            pageStore.add(currentEntry);
                        }
                        // The Scroller gets the entry count, the height below the header and the
                        // rows that fit; for a content height of 200 and a lineHeight of 20, that
                        // is 178 and 178 / 20 = 8 rows.
                        scrollRange = new Scroller(pageStore.size, 
                                super.contentHeight() - lineHeight - 2, 
                                (super.contentHeight() - lineHeight - 2) / lineHeight);
                        break;
                    case 1:
                        for (int i = 0; i < itemCount; i++) {
                            currentEntry = new Entry();
                            currentEntry.id = stream.readInt(inStream);
                            currentEntry.label = stream.readString(inStream);
                            pageStore.add(currentEntry);
                        }
                        scrollRange = new Scroller(pageStore.size, 
                                super.contentHeight() - lineHeight - 2, 
                                (super.contentHeight() - lineHeight - 2) / lineHeight);
                        break;
                    case 2:
                        for (int idx = 0; idx < itemCount; idx++) {
                            currentEntry = new Entry();
                            currentEntry.id = stream.readInt(inStream);
                            currentEntry.label = stream.readString(inStream);
                            currentEntry.icon = stream.readImage(inStream);
                            pageStore.add(currentEntry);
                        }

                        // Rows are the ceiling of entries over columns; 10 entries in 4 columns
                        // gives 10 % 4 = 2 > 0, so 3 rows.
                        columnCount = super.contentWidth() / (thumbWidth + thumbGap);
                        if (pageStore.size % columnCount > 0) {
                            rowCount = pageStore.size / columnCount + 1;
                        } else {
                            rowCount = pageStore.size / columnCount;
                        }

                        scrollRange = new Scroller(rowCount, 
                                super.contentHeight() - lineHeight - 2, 
                                (super.contentHeight() - lineHeight) / (thumbHeight + thumbGap / 2));
                        break;
                    case 3:
                        for (int idx = 0; idx < itemCount; idx++) {
                            currentEntry = new Entry();
                            currentEntry.id = stream.readInt(inStream);
                            currentEntry.label = stream.readString(inStream);
                            currentEntry.icon = stream.readImage(inStream);
                            pageStore.add(currentEntry);
                        }

                        columnCount = super.contentWidth() / (thumbWidth + thumbGap);
                        if (pageStore.size % columnCount > 0) {
                            rowCount = pageStore.size / columnCount + 1;
                        } else {
                            rowCount = pageStore.size / columnCount;
                        }

                        scrollRange = new Scroller(rowCount, 
                                super.contentHeight() - lineHeight - 2, 
                                (super.contentHeight() - lineHeight - 2) / (thumbHeight + thumbGap / 2));
                        break;
                    case 4:
                        for (int i = 0; i < itemCount; i++) {
                            currentEntry = new Entry();
                            currentEntry.id = stream.readInt(inStream);
                            currentEntry.label = stream.readString(inStream);
                            pageStore.add(currentEntry);
                        }
                        scrollRange = new Scroller(pageStore.size, 
                                super.contentHeight() - lineHeight - 2, 
                                (super.contentHeight() - lineHeight - 2) / lineHeight);
                }

                // Ceiling division: 23 items at 10 per page gives 2 with remainder 3, so 3 pages.
                totalPages = totalItems / pageSize;

                int lastPageItems = totalItems % pageSize;
                if (lastPageItems > 0) {
                    totalPages++;
                }

                // The first page offers Next, the last offers Prev and middle pages offer both.
                // applyMenuChoice() relies on this order. With a single page the menu is left as it
                // was and never offered.
                if (totalPages > 1) {
                    if (currentPage > 1 && currentPage != totalPages) {
                        menuLabels = new String[]{"Download", 
                            "Next Page", 
                            "Prev. Page"};
                    } else if (currentPage == totalPages && totalPages > 1) {
                        menuLabels = new String[]{"Download", 
                            "Prev. Page"};
                    } else if (totalPages > currentPage) {
                        menuLabels = new String[]{"Download", 
                            "Next Page"};
                    }
                }

                super.needsRepaint = true;
                AppContext.getInstance().getLoaderScreen().stopTimer();

                // A cancelled or released request leaves the current screen in place even though
                // the page was parsed.
                if (loadToken != null && loadToken.running) {
                    AppContext.getInstance().screen.showScreen(this, 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
                }
            } else {
                int msgCode = stream.readInt(inStream);
                String title = stream.readString(inStream);
                String message = stream.readString(inStream);

                // Message code 22 carries one more string, which is kept as the screen's pending
                // message.
                if (msgCode == 22) {
                    AppContext.getInstance().screen.pendingMessage = stream.readString(inStream);
                }

                AppContext.getInstance().getNotifier().show(msgCode, title, message, true);

                // An error response ends the request, so this screen is not shown.
                if (loadToken != null) {
                    loadToken.running = false;
                    loadToken = null;
                }

                Runtime.getRuntime().gc();
                System.gc();
            }

        } catch (Exception e) {

            // A stream or parse failure ends the request the same way, without showing the screen.
            if (loadToken != null) {
                loadToken.running = false;
                loadToken = null;
            }

            e.printStackTrace();

            Runtime.getRuntime().gc();
            System.gc();
        }
    }

    /**
     * Without this token, load() parses the page but never shows it.
     */
    public final void setConnection(RequestThread connection) {
        loadToken = connection;
    }

    public final void setLayoutMode(int mode) {
        // Modes above 4 fall back to list mode 0; negative values are kept unchanged.
        if (mode > 4) {
            mode = 0;
        }

        layoutMode = mode;
    }

    private void downloadSelected() {
        // Uses selectedId from the last drawn frame, not selectedIndex.
        RequestSender.requestPlatformPurchase(selectedId);
    }

    private void updateScrollRange() {
        // Repeats load()'s Scroller set-up for the current pageStore and layout.
        switch (layoutMode) {
            case 0:
                scrollRange = new Scroller(pageStore.size, 
                        super.contentHeight() - lineHeight - 2, 
                        (super.contentHeight() - lineHeight - 2) / lineHeight);
                break;
            case 1:
                scrollRange = new Scroller(pageStore.size, 
                        super.contentHeight() - lineHeight - 2, 
                        (super.contentHeight() - lineHeight - 2) / lineHeight);
                break;
            case 2:
                columnCount = super.contentWidth() / (thumbWidth + thumbGap);
                if (pageStore.size % columnCount > 0) {
                    rowCount = pageStore.size / columnCount + 1;
                } else {
                    rowCount = pageStore.size / columnCount;
                }

                scrollRange = new Scroller(rowCount, 
                        super.contentHeight() - lineHeight - 2, 
                        (super.contentHeight() - lineHeight) / (thumbHeight + thumbGap / 2));
                break;
            case 3:
                columnCount = super.contentWidth() / (thumbWidth + thumbGap);
                if (pageStore.size % columnCount > 0) {
                    rowCount = pageStore.size / columnCount + 1;
                } else {
                    rowCount = pageStore.size / columnCount;
                }

                scrollRange = new Scroller(rowCount, 
                        super.contentHeight() - lineHeight - 2, 
                        (super.contentHeight() - lineHeight - 2) / (thumbHeight + thumbGap / 2));
                break;
            case 4:
                scrollRange = new Scroller(pageStore.size, 
                        super.contentHeight() - lineHeight - 2, 
                        (super.contentHeight() - lineHeight - 2) / lineHeight);
                break;
        }
    }

    private void applyMenuChoice() {
        AppContext.getInstance().ticker.stop();

        int index = menuIndex;

        // On the last page the menu has no "Next Page", so entry 1 is "Prev. Page"
        if (currentPage == totalPages && totalPages > 1 && index == 1) {
            index++;
        }
        // After remapping, 0 is Download, 1 is Next Page and 2 is Prev. Page.
        switch (index) {
            case 0:
                downloadSelected();
                break;
            case 1:
                // currentPage changes before the request, so the header of the reloaded page shows
                // the target number; for example, page 2 of 3 requests page 3.
                currentPage++;
                RequestSender.requestCatalog(this, DownloadsScreen.catalogId, currentPage);
                break;
            case 2:
                currentPage--;
                RequestSender.requestCatalog(this, DownloadsScreen.catalogId, currentPage);
                break;
        }
    }

    /**
     * One catalogue item; icon stays null in list modes.
     */
    private static final class Entry {
        public int id = -1;
        public String label = null;
        public Image icon = null;
    }

    private void clearState() {
        pageStore = null;
        currentEntry = null;
        loadToken = null;
        scrollRange = null;
        menuLabels = null;
        // Also removes this browser from AppContext, so nothing there keeps its page data.
        AppContext.getInstance().pageBrowser = null;

        Runtime.getRuntime().gc();
        System.gc();
    }
}
