/*
 * Shows a match scorecard one innings at a time: batters, an extras line, a bowling header,
 * bowlers, and a fall-of-wickets ticker in the footer. load reads a binary stream into one
 * InfoRecord per innings in inningsList. buildRows then flattens the selected innings into the
 * rows Vector, mixing row objects with string markers, and makes a Scroller to page over it.
 * handleKey changes the selection, the innings or the expanded state, sets needsRepaint and asks
 * for a refresh. renderFrame draws the visible slice into the shared offscreen image, moving the
 * rowY cursor down row by row, while the draw methods set selectedRowEmpty and the ticker flag
 * that key handling and the footer read. A successful load must come before any render or key
 * handling, since both read inningsList, rows and pager.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Receives scorecard data through load and draws it as a Widget. renderFrame and handleKey both
 * read inningsList, rows and pager, and only load fills these.
 */
public final class ScorecardScreen extends Widget implements DataListener {
    
    // General List for rows
    private Vector rows = null;
    
    /**
     * One row step in pixels, the footer image height plus one. It is read once when the object is
     * built, so the image store must already be able to supply that image at that point.
     */
    private int rowHeight = AppContext.getInstance().getImageStore().getFullscoreNor().getHeight() + 1;
    
    /**
     * Kept within 0..inningsList.size-1 by LEFT and RIGHT. buildRows and the header line in
     * renderFrame read the innings at this index.
     */
    private int inningsIndex = 0;            // selected innings index
    private ItemList inningsList = null;        // list of innings
    private InfoRecord currentInnings = null; // selected innings info
    /**
     * Built once in renderFrame while null, with one tab per innings. LEFT and RIGHT move its
     * selection alongside inningsIndex.
     */
    private TabBar inningsTabs = null;
    
    /**
     * Left edge for row text and row backgrounds, three pixels inside the widget's offsetX.
     */
    private int marginX;
    /**
     * Running y cursor for the current frame. renderFrame resets it, and each draw method writes
     * at it and then advances it by its own height, so the rows must be drawn top to bottom in one
     * pass.
     */
    private int rowY;
    private int headerHeight = 0; // height of top header area
    /**
     * The constructor sets this to 0, so UP can move the selection right up to the first row.
     */
    private int minIndex = 2; // first row that can be selected
    /**
     * Index into rows of the highlighted row. Key handling steps over the "5" and "4" markers, so
     * it rests on batter and bowler rows.
     */
    private int selectedIndex;
    private int startIndex = 0; // row selected when the rows are rebuilt
    
    /**
     * True while the selected row shows its three-row detail block. Every arrow key collapses it,
     * and FIRE toggles it.
     */
    private boolean expanded = false;
    /**
     * Read only by the OK command, where false also releases the live card screen.
     */
    private boolean showLive = true;
    /**
     * Set true when an expanded batter puts its dismissal into the ticker; renderFrame clears it
     * back.
     */
    private boolean dismissalInTicker = false;
    
    /**
     * Screen to return to. The back command tests its class to choose between the live card screen
     * and the result list.
     */
    public static Widget activeScreen = null;
    
    /**
     * Describes the selected row as it was drawn in the last frame: true for a batter with an
     * empty dismissal or a bowler with "0" overs.
     */
    public boolean selectedRowEmpty = false;
    
    // Background thread for loading data
    public RequestThread loadTask = null;
    
    /**
     * Pages over rows. It holds the row count, the first visible index, the exclusive end index
     * and the scrollbar values, and every buildRows call replaces it.
     */
    private Scroller pager = null; // pager state
    
    /**
     * Overrides the field initializers for startIndex and minIndex. headerHeight is the impact
     * font height plus 37, so a 15-pixel font gives 52.
     */
    public ScorecardScreen() {
        marginX = super.offsetX + 3;
        startIndex = 0;minIndex = 0;headerHeight = BitmapFont.getImpactFont().height + 32 + 5;
    }
    
    
    
    /**
     * Covers four cases. Back returns to the previous screen and drops this screen's data, cancel
     * stops loading, ok leaves alt mode and may open the registration form, and any other command
     * goes to the shared screen's handler.
     */
    public final void handleCommand(CommandLabel command) {
        if (command == AppContext.getInstance().backLabel) {
            // The ticker is shared through AppContext, so it is stopped before another screen
            // takes over.
            AppContext.getInstance().ticker.stop();
            expanded = false;
            AppContext.liveDataShown = false;
            selectedIndex = startIndex;
            AppContext.getInstance().ticker.stop();
            // isInstance on a fresh LiveCardScreen is true when activeScreen's runtime class is
            // LiveCardScreen or a superclass of it, and the ResultListScreen test works the same
            // way. If neither matches, no screen is shown, but the state below is still cleared.
            if (ScorecardScreen.activeScreen.getClass().isInstance(new LiveCardScreen())) {
                AppContext.getInstance().getLiveCardScreen().needsRepaint = true;
                AppContext.getInstance().getLiveCardScreen().cardScroller = null;
                // Requests the live scorecard for the selected match again, passing 3000L. The
                // live card screen's scroller was just dropped, so that screen starts from a fresh
                // one.
                RequestSender.requestLiveScorecard(AppContext.getInstance().getLiveCardScreen(), LiveScreen.selectedMatchId, 3000L);
                // The y offset passed is the ccHeader image height, the same value load passes
                // when it shows the scorecard screen.
                AppContext.getInstance().screen.showScreen(AppContext.getInstance().getLiveCardScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
                
            } else if (ScorecardScreen.activeScreen.getClass().isInstance(new ResultListScreen())) {
                AppContext.getInstance().getResultListScreen().needsRepaint = true;
                AppContext.getInstance().screen.showScreen(AppContext.getInstance().getResultListScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
            }
            pager = null;
            // Drops rows, innings, tab bar and this screen's own holder. The screen must be loaded
            // again before it can render.
            clearState();
        } else if (command == AppContext.getInstance().cancelLabel) {
            // release ends the loading task. The loader screen is then released and the display
            // redrawn.
            release();
            AppContext.getInstance().getLoaderScreen().release();
            super.screen.refresh();
        } else if (command == AppContext.getInstance().okLabel) {
            // Alt mode is left first, since handleKey ignores every key while altMode is set.
            AppContext.getInstance().screen.altMode = false;
            super.screen.refresh();
            if (!showLive) {
                AppContext.getInstance().getLiveCardScreen().release();
            }
            // A pending registration hands the display to the register form, and the flag is
            // cleared so the form opens only once.
            if (AppContext.registrationPending) {
                AppContext.registrationPending = false;
                AppContext.getInstance().display.setCurrent(AppContext.getInstance().getRegisterForm());
            }
        } else {
            AppContext.getInstance().screen.onCommand(command);
        }
    }
    
    /**
     * Maps the key to a game action and changes the selection, the innings or the expansion. Each
     * accepted action sets needsRepaint and asks the screen to refresh, and renderFrame does the
     * drawing.
     */
    public final void handleKey(int irKeyCode) {
        if ((AppContext.getInstance().screen.altMode) || (AppContext.getInstance().getLoaderScreen().visible)) return;
        // While a frame is still pending, more keys are dropped, so at most one key changes the
        // state between two drawn frames.
        if (needsRepaint) return;
        switch (AppContext.getInstance().screen.getGameAction(irKeyCode)) {
            case Canvas.UP:
                expanded = false;
                // move up
                if (selectedIndex > minIndex) {
                    selectedIndex--;
                    if (rows.elementAt(selectedIndex).toString().startsWith("4")) {
                        selectedIndex -= 2;
                    }
                    
                    // Scrolls back until the new selection is at or after the first visible row.
                    while (selectedIndex < pager.index) {
                        pager.scrollUp();
                    }
                } else if (selectedIndex == minIndex) {
                    // scroll up
                    if (pager.index > 0) {
                        pager.scrollUp();
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                
                needsRepaint = true;
                super.screen.refresh();
                break;
                // for selecting LEFT innings index
            case Canvas.LEFT:
                expanded = false;
                // The tab bar is asked to move even when inningsIndex is already at its end.
                // Setting rows to null makes renderFrame call buildRows for the new innings, which
                // also sets the selection back to startIndex and builds a new pager.
                inningsTabs.selectPrevious();
                if (inningsIndex > 0) {
                    inningsIndex--;
                    rows = null;
                }
                needsRepaint = true;
                super.screen.refresh();
                break;
            case Canvas.RIGHT:
                expanded = false;
                inningsTabs.selectNext();
                // size - 1 is the last innings; once there, only the tab bar is asked to move.
                if (inningsIndex < inningsList.size - 1) {
                    inningsIndex++;
                    rows = null;
                }
                needsRepaint = true;
                super.screen.refresh();
                break;
            case Canvas.DOWN:
                expanded = false;
                // pager.count is the number of rows, so the selection stops on the last row.
                if (selectedIndex < pager.count - 1) {
                    selectedIndex++;
                    // Landing on the "5" extras marker jumps past it and the bowling header onto
                    // the first bowler: 10 -> 11 -> 13. With no bowler rows it stays on 10.
                    if (rows.elementAt(selectedIndex).toString().startsWith("5")) {
                        selectedIndex += selectedIndex + 2 < pager.count ? 2 : -1;
                    }
                    
                    // Scrolls forward until the selection is before pager.end, the exclusive end
                    // of the visible rows.
                    while (selectedIndex >= pager.end) {
                        pager.scrollDown();
                    }
                } else {
                    // not scrolled
                    return;
                }
                
                needsRepaint = true;
                super.screen.refresh();
                break;
                
            case Canvas.FIRE:
                // selectedRowEmpty is set while drawing the selected row (empty dismissal, or "0" overs).
                // Such a row never toggles into the expanded view.
                if (!selectedRowEmpty) {
                    if (expanded) {
                        expanded = false;
                    } else {
                        expanded = true;
                    }
                    needsRepaint = true;
                    super.screen.refresh();
                }
                break;
        }
    }
    
    /**
     * Rebuilds rows for the innings at inningsIndex and returns the same Vector it stores in the
     * field. It also resets the selection and replaces the pager, so the previous scroll position
     * is lost.
     */
    private Vector buildRows() {
        selectedIndex = startIndex;
        // build list of visible rows
        rows = new Vector();
        rows.removeAllElements(); // clear this left over
        // Also refreshes currentInnings, which the header and the footer ticker in renderFrame
        // read.
        currentInnings = (InfoRecord) inningsList.get(inningsIndex);
        
        // add players
        for(int i = 0; i < currentInnings.entries.size(); i++) {
            rows.addElement(currentInnings.entries.elementAt(i));
        }
        
        // add extras
        rows.addElement("5" + inningsIndex);
        // add bowling header
        rows.addElement("4");
        
        // add bowlers
        for(int i = 0; i < currentInnings.values.size(); i++) {
            rows.addElement(currentInnings.values.elementAt(i));
        }
        
        // Page height is the content height minus headerHeight and the footer image, and rows per
        // page is that height divided by rowHeight. For example, content 300, headerHeight 52 and
        // a 25-pixel footer (rowHeight 26) give 223 pixels, and 223 / 26 = 8 rows.
        pager = new Scroller(rows.size(), super.contentHeight() - headerHeight - AppContext.getInstance().getImageStore().getFullscoreNor().getHeight(), (contentHeight() - headerHeight - AppContext.getInstance().getImageStore().getFullscoreNor().getHeight()) / rowHeight);
        return rows;
    }
    
    /**
     * Redraws into the shared offscreen image only when needsRepaint is set, and returns the image
     * either way. The steps run in order: header, tab bar, rows, footer, ticker, scrollbar. Rows
     * move rowY, and an expanded batter sets the ticker flag that the footer step reads.
     */
    public final Image renderFrame(Graphics g) {
        
        if (needsRepaint) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, contentWidth(), contentHeight());
            
            // y of the title line. rowY is reset to headerHeight later for the rows.
            rowY = 7;
            // Reset from inningsIndex every frame, since cases 5 and 6 below point currentInnings
            // at the innings named in their marker.
            currentInnings = (InfoRecord) inningsList.get(inningsIndex);
            BitmapFont.current = AppContext.getInstance().getBoldFont();
            BitmapFont.current.row = 0;
            // Title line: date, label and code joined by ":" and "/". load sets date to the
            // innings title.
            TextUtils.drawText(currentInnings.date + ":" + currentInnings.label + "/" + currentInnings.code, marginX + 5, rowY, g);
            // The overs figure, held in venue, appears only when LiveScreen.selectedMatchState is
            // 0.
            if(LiveScreen.selectedMatchState == 0)
            {
                TextUtils.drawText("Ovs:" + currentInnings.venue, AppContext.getInstance().screen.columnWidth()*7-15, rowY, g);
            }
            // draw innings list
            if (inningsTabs == null) {
                // Tabs start below the title line, at the bold font height plus 7 pixels under
                // rowY.
                inningsTabs = new TabBar(0, rowY + AppContext.getInstance().getBoldFont().height + 7, contentWidth(), contentHeight());
                for (int i = 0; i < inningsList.size; i++) {
                    InfoRecord record = (InfoRecord) inningsList.get(i);
                    // A team index of 26 gets a text tab with the innings number counted from 1.
                    // Any other index gets a tab showing that team's flag.
                    if (AppContext.getInstance().getTeamIndex(record.title) == 26) {
                        if(inningsIndex == i){
                            inningsTabs.addItem(i, null, (i + 1) + "");
                        }else{
                            inningsTabs.addItem(i, null,  (i + 1) + "");
                        }
                    } else {
                        Image flagImage = null;
                        if(inningsIndex == i){
                        }
                        // The flag strip holds 20-pixel flags side by side, so team index n is cut
                        // from x = n * 20 at the strip's full height; index 3 starts at x = 60.
                        flagImage = Image.createImage(AppContext.getInstance().getImageStore().getFlagsImage(), AppContext.getInstance().getTeamIndex(record.title) * 20, 0, 20, AppContext.getInstance().getImageStore().getFlagsImage().getHeight(), Sprite.TRANS_NONE);
                        inningsTabs.addItem(i, flagImage, "");
                    }
                }
            }
            
            // rows is null after LEFT or RIGHT changes the innings. buildRows then also resets the
            // selection and the pager.
            if (rows == null)
                rows = buildRows();
            inningsTabs.paint(g);
            // Rows start at headerHeight, below the title line and the tabs.
            rowY = headerHeight;
            // draw rows
            for (int i = pager.index; i < pager.end; i++) {
                Object obj;
                if ((obj = rows.elementAt(i)) instanceof BatterRow) {
                    // batter row
                    drawBatterRow(g, obj, i);
                } else if (rows.elementAt(i) instanceof BowlerRow) {
                    // bowler row
                    drawBowlerRow(g, obj, i);
                } else {
                    int type;
                    String v;
                    // String markers carry their type in the first character. "1", "3", "5" and
                    // "6" may have text after that digit, but any other marker, such as "4", must
                    // be a whole integer on its own, because it goes through parseInt.
                    if ((v = rows.elementAt(i).toString()).startsWith("1"))
                        type = 1;
                    else if (v.startsWith("3"))
                        type = 3;
                    else if (v.startsWith("5"))
                        type = 5;
                    else if (v.startsWith("6"))
                        type = 6;
                    else
                        type = Integer.parseInt(v);
                    
                    
                    // x position that centres a team heading
                    int temp = ((contentWidth() - 3) - (AppContext.getInstance().getImageStore().getBatIcon().getWidth() + AppContext.getInstance().getImageStore().getBatIcon().getWidth() + 25))/2;
                    // Using temp from above: with contentWidth 240 and a 20-pixel bat icon, (237 -
                    // 65) / 2 = 86. The flag goes at x 86, the team name at 111 and the icon at
                    // 136.
                    switch (type) {
                        // ///////////////////////////////////////
                        // /// team heading ///
                        // /////////////////////////////////////
                        case 1:
                            BitmapFont.current = AppContext.getInstance().getBoldFont();
                            BitmapFont.current.row = 0;
                            // The text after the marker digit is the team name, which also picks
                            // the flag.
                            String str = v.substring(1, v.length());
                            g.drawRegion(AppContext.getInstance().getImageStore().getFlagsImage(), AppContext.getInstance().getTeamIndex(str) * 20, 0, 20, AppContext.getInstance().getImageStore().getFlagsImage().getHeight(), Sprite.TRANS_NONE, temp, rowY, 0);
                            TextUtils.drawText(str, temp+20+5, rowY+3, g);
                            g.drawImage(AppContext.getInstance().getImageStore().getBatIcon(), temp+20+5+25, rowY-1, Graphics.TOP
                                    | Graphics.LEFT);
                            // A bat-icon heading takes rowHeight + 5 pixels; the ball-icon heading
                            // in case 3 takes rowHeight + 3.
                            rowY += rowHeight + 5;
                            break;
                        // ///////////////////////////////////////
                        // /// batter rows column names///
                        // /////////////////////////////////////
                        case 2:
                            BitmapFont.current = AppContext.getInstance().getAppFont();
                            BitmapFont.current.row = 0;
                            // "Name" sits one full row lower than "R(B)", which is drawn near the
                            // top of this row.
                            TextUtils.drawText("Name", marginX + 5, rowY + rowHeight, g);
                            TextUtils.drawText("R(B)", AppContext.getInstance().screen.columnWidth() * 8-10, rowY+1, g);
                            rowY += rowHeight;
                            break;
                        // ///////////////////////////////////////
                        // /// team heading ///
                        // /////////////////////////////////////
                        case 3:
                            BitmapFont.current = AppContext.getInstance().getBoldFont();
                            BitmapFont.current.row = 0;
                            str = v.substring(1, v.length());
                            g.drawRegion(AppContext.getInstance().getImageStore().getFlagsImage(), AppContext.getInstance().getTeamIndex(str) * 20, 0, 20, AppContext.getInstance().getImageStore().getFlagsImage().getHeight(), Sprite.TRANS_NONE, temp, rowY, 0);
                            TextUtils.drawText(str, temp+20+5, rowY+3, g);
                            g.drawImage(AppContext.getInstance().getImageStore().getBallIcon(), temp+20+5+25, rowY, Graphics.TOP
                                    | Graphics.LEFT);
                            rowY += rowHeight + 3;
                            break;
                        // ///////////////////////////////////////
                        // / bowler rows column names///
                        // /////////////////////////////////////
                        case 4:
                            BitmapFont.current = AppContext.getInstance().getAppFont();
                            BitmapFont.current.row = 0;
                            TextUtils.drawText("Bowling", marginX + 4, rowY + 8, g);
                            rowY += rowHeight;
                            // W/R is placed after rowY has moved on, one font height plus 2 above
                            // the next row.
                            TextUtils.drawText("W/R", AppContext.getInstance().screen.columnWidth() * 8-10, rowY - BitmapFont.current.height - 2, g);
                            break;
                            // ///////////////////////////////////////
                            // /// extras row ///
                            // /////////////////////////////////////
                        case 5:
                            // The digits after "5" pick the innings whose extras are drawn.
                            // currentInnings now points at that innings, and the footer ticker
                            // reads it.
                            int index = Integer.parseInt(v.substring(1, v.length()));
                            currentInnings = (InfoRecord) inningsList.get(index);
                            drawExtrasRow(g, currentInnings);
                            break;
                            // ///////////////////////////////////////
                            // /// totals row ///
                            // /////////////////////////////////////
                        case 6:
                            // The digits after "6" pick the innings whose totals line is drawn,
                            // and currentInnings is repointed the same way.
                            index = Integer.parseInt(v.substring(1, v.length()));
                            currentInnings = (InfoRecord) inningsList.get(index);
                            drawInningsSummary(g, currentInnings);
                            break;
                    }
                    
                }
            }
            
            
            // draw footer
            g.drawImage(AppContext.getInstance().getImageStore().getFullscoreNor(), 0, contentHeight() - AppContext.getInstance().getImageStore().getFullscoreNor().getHeight(), Graphics.TOP | Graphics.LEFT);
            
            // Footer: a label in the team font over the footer image at the bottom of the content
            // area.
            BitmapFont.current = AppContext.getInstance().getTeamFont();
            BitmapFont.current.row = 0;
            TextUtils.drawText("Fall of wickets:", marginX + 4, contentHeight() - AppContext.getInstance().getImageStore().getFullscoreNor().getHeight() + 3, g);
            
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            // The ticker is emptied and refilled on every drawn frame, so only the current
            // fall-of-wickets line and an expanded row's dismissal scroll.
            if(!dismissalInTicker){
                AppContext.getInstance().ticker.stop();
            }else{
                dismissalInTicker = false;
            }
            // The scrolling text starts just right of the label and gets the rest of the content
            // width. Its y adds the ccHeader height, the same offset given to showScreen for this
            // screen.
            TextItem fallOfWicketsLabel = new TextItem(currentInnings.note, marginX + 4 + AppContext.getInstance().getTeamFont().measureWidth("Fall of wickets:")+2, AppContext.getInstance().getImageStore().getCcHeader().getHeight()+
                    contentHeight() - AppContext.getInstance().getImageStore().getFullscoreNor().getHeight() + 5, contentWidth() - 10 - AppContext.getInstance().getTeamFont().measureWidth("Fall of wickets:") - 4 - marginX, BitmapFont.current.height + 2, BitmapFont.current, 0, (byte) 0);
            AppContext.getInstance().ticker.addTask(fallOfWicketsLabel);
            AppContext.getInstance().ticker.start();
            // draw scrollbar
            if (pager.scrollable) {
                // The scrollbar runs down the right edge from headerHeight, using the pager's
                // track length, unit and offset.
                AppContext.getInstance().drawScrollBar(g, contentWidth() - 4, headerHeight, pager.trackLength, pager.unit, pager.offset);
            }
            // Cleared last, so handleKey accepts keys again only once a whole frame is drawn.
            needsRepaint = false;
        }
        // Returned even when nothing was redrawn.
        return AppContext.getInstance().screen.offscreenImage;
    }
    
    /**
     * Draws one batter at rowY and advances rowY by rowHeight + 1 when collapsed or by three
     * rowHeights when expanded. Only the selected row gets a highlight, and only it can expand,
     * which also needs a non-empty dismissal.
     */
    private void drawBatterRow(Graphics g, Object obj, int i) {
        BatterRow batter = (BatterRow) obj;
        BitmapFont.current = AppContext.getInstance().getScoreFont();
        BitmapFont.current.row = 0;
        // Drawing the selected row is what sets selectedRowEmpty, so FIRE sees the state of the row last
        // drawn as selected.
        if (selectedIndex == i) {
            if (batter.dismissal.equals("")) {
                selectedRowEmpty = true;
            } else {
                selectedRowEmpty = false;
            }
            // An expanded row near the end of the page is moved up so its three rows fit above the
            // footer. With pager.end 12 and the selection at 11, val is 1 and rowsUp is 2, so rowY
            // rises two rows. At 9 rowsUp is 0, and below 9 this branch does not run.
            if (expanded && (selectedIndex == i) && (selectedIndex >= pager.end - 3)) {
                int val = (pager.end) - (selectedIndex);
                int rowsUp = 3 - val;
                rowY -= rowHeight * rowsUp;
            }
            
            if (expanded) {
                g.drawImage(AppContext.getInstance().getImageStore().selectedRowBg(), marginX + 2, rowY, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(AppContext.getInstance().getImageStore().getSelectedRowImage(), marginX + 2, rowY, Graphics.TOP | Graphics.LEFT);
            }
            BitmapFont.current = AppContext.getInstance().getTeamFont();
            BitmapFont.current.row = 0;
        } else {
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            g.drawImage(AppContext.getInstance().getImageStore().getFullscoreNor(), marginX + 2, rowY, Graphics.TOP | Graphics.LEFT);
        }
        if ((selectedIndex == i) && expanded && (!batter.dismissal.equals(""))) {
            TextUtils.drawText(batter.name, marginX + 4, rowY + 5, g);
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            if(!selectedRowEmpty){
                TextUtils.drawText(batter.runs + "(" + batter.balls + ")", AppContext.getInstance().screen.columnWidth() * 8-10, rowY + 5, g);
            }
            // The dismissal is drawn here and also handed to the ticker at the same spot, so the
            // ticker can scroll it.
            TextUtils.drawText(batter.dismissal, marginX + 5, rowY + 5 + BitmapFont.current.height + 5, g);
            // Tells renderFrame not to stop the ticker this frame, so this dismissal keeps
            // scrolling next to the fall-of-wickets text.
            dismissalInTicker = true;
            AppContext.getInstance().ticker.stop();
            // Its y adds the ccHeader height, like the footer ticker item, so it lines up with the
            // dismissal line drawn above.
            TextItem dismissalLabel = new TextItem(batter.dismissal, marginX + 5, rowY + 5 + AppContext.getInstance().getScoreFont().height + 5 + AppContext.getInstance().getImageStore().getCcHeader().getHeight(), contentWidth() - 12, AppContext.getInstance().getScoreFont().height + 2, AppContext.getInstance().getScoreFont(), 0, (byte) 0);
            AppContext.getInstance().ticker.addTask(dismissalLabel);
            BitmapFont.current = AppContext.getInstance().getTeamFont();
            BitmapFont.current.row = 0;
            // Third line of the expanded block, two steps of font height + 5 below the name line.
            int detailY = rowY + 5 + 2 * (BitmapFont.current.height + 5);
            
            String value = "4s :";
            int cursorX = marginX + 5;
            
            TextUtils.drawText(value, cursorX, detailY, g);
            // Each label and value is placed after measuring the one before it: 5 pixels after a
            // label, 10 after a value.
            cursorX += BitmapFont.current.measureWidth(value) + 5;
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            TextUtils.drawText(batter.fours, cursorX, detailY + 1, g);
            
            cursorX += BitmapFont.current.measureWidth(batter.fours) + 10;
            BitmapFont.current = AppContext.getInstance().getTeamFont();
            BitmapFont.current.row = 0;
            TextUtils.drawText("6s :", cursorX, detailY, g);
            cursorX += BitmapFont.current.measureWidth("6s :") + 5;
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            TextUtils.drawText(batter.sixes, cursorX, detailY + 1, g);
            
            cursorX += BitmapFont.current.measureWidth(batter.sixes) + 10;
            BitmapFont.current = AppContext.getInstance().getTeamFont();
            BitmapFont.current.row = 0;
            TextUtils.drawText("SR :", cursorX, detailY, g);
            cursorX += BitmapFont.current.measureWidth("SR :") + 5;
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            TextUtils.drawText(batter.strikeRate, cursorX, detailY + 1, g);
            
            rowY += rowHeight * 3;
        } else {
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            // A selected row that is not expanded shows its name in the team font.
            if (i == selectedIndex) {
                BitmapFont.current = AppContext.getInstance().getTeamFont();
            }
            BitmapFont.current.row = 0;
            TextUtils.drawText(batter.name, marginX + 4, rowY + 5, g);
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            
            // selectedRowEmpty belongs to the selected row, so it hides only that row's score.
            if(i != selectedIndex || !selectedRowEmpty){
                TextUtils.drawText(batter.runs + "(" + batter.balls + ")", AppContext.getInstance().screen.columnWidth() * 8-10, rowY + 5, g);
            }
            rowY += rowHeight + 1;
        }
        
    }
    
    // ////////////////////////////////////
    // ///// BOWLER ROW /////
    // ////////////////////////////////////
    private void drawBowlerRow(Graphics g, Object obj, int i) {
        // Draws one bowler the same way drawBatterRow draws a batter. Here a row with "0" overs
        // counts as empty, and the expanded block shows overs and maidens on one line and
        // no-balls, wides and economy on the next, with no ticker item.
        BowlerRow bowler = (BowlerRow) obj;
        BitmapFont.current = AppContext.getInstance().getScoreFont();
        BitmapFont.current.row = 0;
        if (selectedIndex == i) {
            if (bowler.overs.equals("0")) {
                selectedRowEmpty = true;
            } else {
                selectedRowEmpty = false;
            }
            // Same upward shift as for batters, so the three-row block stays above the footer.
            if (expanded && (selectedIndex == i) && (selectedIndex >= pager.end - 3)) {
                int val = (pager.end) - (selectedIndex);
                int rowsUp = 3 - val;
                rowY -= rowHeight * rowsUp;
            }
            
            if (expanded) {
                g.drawImage(AppContext.getInstance().getImageStore().selectedRowBg(), marginX + 2, rowY, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(AppContext.getInstance().getImageStore().getSelectedRowImage(), marginX + 2, rowY, Graphics.TOP | Graphics.LEFT);
            }
            BitmapFont.current = AppContext.getInstance().getTeamFont();
            BitmapFont.current.row = 0;
        } else {
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            g.drawImage(AppContext.getInstance().getImageStore().getFullscoreNor(), marginX + 2, rowY, Graphics.TOP | Graphics.LEFT);
        }
        
        if ((selectedIndex == i) && expanded && (!bowler.overs.equals("0"))) {
            TextUtils.drawText(bowler.name, marginX + 4, rowY + 5, g);
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            // The wickets/runs figure is drawn only when runs is non-empty.
            if(bowler.runs.length()>0){
            TextUtils.drawText(bowler.wickets + "/" + bowler.runs, AppContext.getInstance().screen.columnWidth() * 8-10, rowY + 5, g);
            }
            BitmapFont.current = AppContext.getInstance().getTeamFont();
            BitmapFont.current.row = 0;
            // Details start one font height + 5 below the name line.
            int detailY = rowY + 5 + (BitmapFont.current.height) + 5;
            
            String overs = "Ovs :";
            int cursorX = marginX + 5;
            
            TextUtils.drawText(overs, cursorX, detailY, g);
            cursorX += BitmapFont.current.measureWidth(overs) + 5;
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            TextUtils.drawText(bowler.overs, cursorX, detailY + 1, g);
            
            // Maidens line up with the column used for the W/R figure.
            cursorX = AppContext.getInstance().screen.columnWidth() * 8-10;
            BitmapFont.current = AppContext.getInstance().getTeamFont();
            BitmapFont.current.row = 0;
            TextUtils.drawText("M :", cursorX, detailY, g);
            cursorX += BitmapFont.current.measureWidth("M :") + 5;
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            TextUtils.drawText(bowler.maidens, cursorX, detailY + 1, g);
            
            BitmapFont.current = AppContext.getInstance().getTeamFont();
            BitmapFont.current.row = 0;
            cursorX = marginX + 5;
            // Second detail line, one font height + 5 lower.
            detailY += BitmapFont.current.height + 5;
            TextUtils.drawText("NB :", cursorX, detailY, g);
            cursorX += BitmapFont.current.measureWidth("NB :") + 5;
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            TextUtils.drawText(bowler.noBalls, cursorX, detailY + 1, g);
            
            cursorX += BitmapFont.current.measureWidth(bowler.noBalls) + 10;
            BitmapFont.current = AppContext.getInstance().getTeamFont();
            BitmapFont.current.row = 0;
            TextUtils.drawText("W :", cursorX, detailY, g);
            cursorX += BitmapFont.current.measureWidth("W :") + 5;
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            TextUtils.drawText(bowler.wides, cursorX, detailY + 1, g);
            
            cursorX += BitmapFont.current.measureWidth(bowler.wides) + 10;
            BitmapFont.current = AppContext.getInstance().getTeamFont();
            BitmapFont.current.row = 0;
            TextUtils.drawText("Eco. :", cursorX, detailY, g);
            cursorX += BitmapFont.current.measureWidth("Eco. :") + 5;
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            TextUtils.drawText(bowler.economy, cursorX, detailY + 1, g);
            
            // An expanded bowler takes three rows plus one pixel.
            rowY += 1 + rowHeight * 3;
        } else {
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            if (i == selectedIndex) {
                BitmapFont.current = AppContext.getInstance().getTeamFont();
            }
            BitmapFont.current.row = 0;
            TextUtils.drawText(bowler.name, marginX + 4, rowY + 5, g);
            BitmapFont.current = AppContext.getInstance().getScoreFont();
            BitmapFont.current.row = 0;
            if(bowler.runs.length()>0){
            TextUtils.drawText(bowler.wickets + "/" + bowler.runs, AppContext.getInstance().screen.columnWidth() * 8-10, rowY + 5, g);
            }
            rowY += rowHeight + 1;
        }
    }
    
    // ////////////////////////////////////
    // ///// EXTRAS ROW /////
    // ////////////////////////////////////
    private void drawExtrasRow(Graphics g, InfoRecord innings) {
        // Draws the "Extras" title, then advances one row. It places wides, no-balls, leg byes and
        // byes at column widths 2, 4, 6 and 8, one font height above the new rowY, so they sit
        // against the bottom of the title's row.
        BitmapFont.current = AppContext.getInstance().getAppFont();
        BitmapFont.current.row = 0;
        TextUtils.drawText("Extras", marginX + 4, rowY + 2, g);
        rowY += rowHeight;
        BitmapFont.current = AppContext.getInstance().getScoreFont();
        BitmapFont.current.row = 0;
        TextUtils.drawText("W: " + innings.wides, AppContext.getInstance().screen.columnWidth() * 2, rowY - BitmapFont.current.height + 1, g);
        TextUtils.drawText("NB: " + innings.noBalls, AppContext.getInstance().screen.columnWidth() * 4, rowY - BitmapFont.current.height + 1, g);
        TextUtils.drawText("LB: " + innings.legByes, AppContext.getInstance().screen.columnWidth() * 6, rowY - BitmapFont.current.height + 1, g);
        TextUtils.drawText("B: " + innings.byes, AppContext.getInstance().screen.columnWidth() * 8, rowY - BitmapFont.current.height + 1, g);
    }
    
    
    
    // ////////////////////////////////////
    // ///// TOTALS ROW /////
    // ////////////////////////////////////
    private void drawInningsSummary(Graphics g, InfoRecord innings) {
        // Draws a totals line for an innings: date, label and code, then the overs held in venue.
        // It advances rowY by rowHeight + 3.
        BitmapFont.current = AppContext.getInstance().getScoreFont();
        BitmapFont.current.row = 0;
        TextUtils.drawText(innings.date + ": " + innings.label + "/" + innings.code, marginX + 5, rowY, g);
        TextUtils.drawText("Ovs:" + innings.venue, AppContext.getInstance().screen.columnWidth() * 4 + 10, rowY, g);
        rowY += rowHeight + 3;
    }
    
    
    /**
     * Parses a binary scorecard from the stream with StreamReader's readInt and readString, making
     * one InfoRecord per innings. Values are read by position, so the order below must match the
     * sender exactly.
     */
    public final void load(InputStream irInput) {
        AppContext.getInstance().ticker.stop();
        AppContext.getInstance().getImageStore().clear();
        ItemList parsedInnings = new ItemList();
        
        parsedInnings.clear();
        try {
            StreamReader dataReader = new StreamReader();
            
            int inningsCount = dataReader.readInt(irInput);
            // A count of 0 marks an error reply: a code, a message and a header follow. Code 22
            // carries one more string, which becomes the screen's pending message.
            if (inningsCount == 0) {
                int code = dataReader.readInt(irInput);
                String message = dataReader.readString(irInput);
                String header = dataReader.readString(irInput);
                if (code == 22) {
                    AppContext.getInstance().screen.pendingMessage = dataReader.readString(irInput);
                }
                // The notifier shows the error and the loading task is stopped. inningsList and
                // rows keep whatever they held before.
                AppContext.getInstance().getNotifier().show(code, message, header, true);
                if (loadTask != null) {
                    loadTask.running = false;
                    loadTask = null;
                }
                System.gc();
                Runtime.getRuntime().gc();
                return;
            }
            
            // Per innings: title, batters, extras, details, bowlers, then the fall-of-wickets
            // note.
            for (int i = 0; i < inningsCount; i++) {
                InfoRecord rec  = new InfoRecord();
                
                // batters
                
                rec.title = dataReader.readString(irInput); // innings title
                
                int batterCount = dataReader.readInt(irInput);
                // Per batter: name, dismissal, two skipped ints, then runs, balls, fours and sixes
                // read as ints and turned into strings, then the strike rate as text.
                for (int j = 0; j < batterCount; j++) {
                    BatterRow row = new BatterRow(); // add to vector/ItemList
                    row.name = dataReader.readString(irInput);// name
                    row.dismissal = dataReader.readString(irInput);
                    dataReader.readInt(irInput); // unused
                    dataReader.readInt(irInput); // unused
                    row.runs = Integer.toString(dataReader.readInt(irInput)); // r
                    row.balls = Integer.toString(dataReader.readInt(irInput)); // b
                    row.fours = Integer.toString(dataReader.readInt(irInput)); // 4s
                    row.sixes = Integer.toString(dataReader.readInt(irInput)); // 6s
                    row.strikeRate = dataReader.readString(irInput); // sr
                    rec.entries.addElement(row);
                }
                
                // Extras are four strings, followed by one skipped string.
                rec.wides = dataReader.readString(irInput); // w
                rec.noBalls = dataReader.readString(irInput); // nb
                rec.legByes = dataReader.readString(irInput); // lb
                rec.byes = dataReader.readString(irInput); // b
                dataReader.readString(irInput); // unused
                
                // details
                rec.date = rec.title;
                // Label and code follow. date holds a copy of the title, and venue holds what the
                // header and totals show after "Ovs:".
                rec.label = dataReader.readString(irInput); // innings label
                rec.code = dataReader.readString(irInput); // innings code
                
                rec.venue = dataReader.readString(irInput);
                dataReader.readString(irInput); // unused
                
                // bowlers
                int size = dataReader.readInt(irInput);
                // Per bowler: name, one skipped int, then overs, maidens, runs, wickets, no-balls,
                // wides and economy, all read as strings.
                for (int j = 0; j < size; j++) {
                    BowlerRow row = new BowlerRow();
                    row.name = dataReader.readString(irInput);// name
                    dataReader.readInt(irInput); // unused
                    row.overs = dataReader.readString(irInput); // ovs
                    row.maidens = dataReader.readString(irInput); // m
                    row.runs = dataReader.readString(irInput); // r
                    row.wickets = dataReader.readString(irInput); // w
                    row.noBalls = dataReader.readString(irInput); // nb
                    row.wides = dataReader.readString(irInput); // wides
                    row.economy = dataReader.readString(irInput); // economy
                    rec.values.addElement(row);
                }
                
                
                
                // fall of wickets
                rec.note = dataReader.readString(irInput);
                // A record is added only after all of its fields are read.
                parsedInnings.add(rec);
            }
            // The new list replaces the old one only after every innings has been parsed, so a
            // failure part way through keeps the earlier data.
            inningsList = parsedInnings;
            // Builds rows for the existing inningsIndex, resetting the selection and pager.
            // inningsTabs is kept, since renderFrame builds tabs only while it is null.
            buildRows();
            AppContext.getInstance().ticker.stop();
            needsRepaint = true;
            System.gc();
            Runtime.getRuntime().gc();
            // The screen is shown only when a loading task is set and still running. After release
            // has cleared the task, the parsed data is kept but the screen does not change.
            if(loadTask!=null){
                if(loadTask.running == true){
                    AppContext.getInstance().screen.showScreen(AppContext.getInstance().getScorecardScreen(), 0,
                            AppContext.getInstance().getImageStore().getCcHeader().getHeight());
                }
            }
        } catch (Exception e) {
            // Any exception during parsing or row building ends the load with notifier code 5 and
            // stops the loading task.
            AppContext.getInstance().getNotifier().show(5, "Info", "Full scorecard is not available. Please retry later.", true);
            if (loadTask != null) {
                loadTask.running = false;
                loadTask = null;
            }
            System.gc();
            Runtime.getRuntime().gc();
        }
    }
   
    
   
    /**
     * Stores the loading task. load and release read or clear it, and load shows the screen only
     * while it is running.
     */
    public final void setConnection(RequestThread headerTask) {
        this.loadTask = headerTask;
    }
    
    public final void updateSoftKeys() {
        // Offers only the back command, as the second soft key.
        AppContext.getInstance().screen.setSoftKeys(null,AppContext.getInstance().backLabel, true);
        
    }
    
    /**
     * Left empty: this screen draws through renderFrame into the shared offscreen image.
     */
    public final void paint(Graphics g) {
       
    }
    
    /**
     * Stops the loading task by clearing its running flag and dropping it, so a load that finishes
     * later does not switch screens. It also resets lastActivity to 0.
     */
    public final void release() {
        if (loadTask != null) {
            loadTask.running = false;
            loadTask = null;
        }
        AppContext.getInstance().lastActivity = 0;
        
    }
    
    /**
     * Besides the screen's own data, it clears the static activeScreen and AppContext's
     * scorecardScreen reference, then requests garbage collection through both System and Runtime.
     */
    private void clearState() {
    	pager = null;
    	rows = null;
    	inningsList = null;
    	currentInnings = null;
    	inningsTabs = null;
    	ScorecardScreen.activeScreen = null;
    	AppContext.getInstance().scorecardScreen = null;
    	System.gc();
        Runtime.getRuntime().gc();
    }
}
