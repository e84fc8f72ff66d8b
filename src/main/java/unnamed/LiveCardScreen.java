/*
 * Shows a live scorecard of batters, bowlers and recent balls, fed from a server reply and drawn
 * into the shared offscreen image. load parses the stream into a MatchData and sets needsRepaint,
 * and renderFrame then redraws only while that flag is set, building the Scroller lazily and
 * shifting drawScorecard up by ten pixels for each scroller step. handleKey and handleCommand
 * either move the menu selection or scroll the card, depending on AppContext's menuShown flag, and
 * executeSelected sends the chosen entry to another screen. The pending request in activeRequest,
 * registered through setConnection, is stopped by setting running to false and then nulling it
 * before every navigation; clearPending does the same for the scorecard, graph and squad screens.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Live scorecard widget. load fills it from a stream, renderFrame draws it scrolled in 10-pixel
 * steps, and a menu of five entries leads to other screens.
 */
public final class LiveCardScreen
extends Widget
implements DataListener {

	/**
	 * Highlighted index into menuItems; handleKey keeps it between 0 and menuItems.length - 1, and
	 * opening the menu resets it to 0.
	 */
	private int selectedIndex = 0;
	/**
	 * Starts at 260 and the constructor raises it to contentHeight() when the widget is taller, so
	 * it is never below either; renderFrame compares it with the canvas height to decide whether
	 * the card is scrolled at all.
	 */
	private int contentHeight = 260;
	/**
	 * Counts the key-driven scroll steps, held between 0 and cardScroller.count - 1, alongside the
	 * scroller's own index.
	 */
	private int scrollIndex = 0;
	/**
	 * Built lazily by renderFrame; executeSelected and resetState null it so the next redraw
	 * builds a fresh one.
	 */
	public Scroller cardScroller = null;
	/**
	 * Copied from matchData while the bowler section is drawn and later handed, together with
	 * footerText, to the team chooser in showSquads.
	 */
	private String headerText = null;
	private String footerText = null;
	/**
	 * Static, so every instance shares it; drawn as a scrolling ticker line below the run-rate
	 * row.
	 */
	public static String title = null;
	/**
	 * Reset from matchData.ballEvents.length on each drawScorecard pass.
	 */
	public int itemCount = 0;
	public String[] menuItems = {"Full Scorecard", "Squads", "Graphs", "Send Match Status", "Home"};
	/**
	 * Request whose reply lands in load; every stop sets running to false before dropping the
	 * reference.
	 */
	public RequestThread activeRequest = null;
	public boolean active = true;
	/**
	 * The ok command asks for a new scorecard only while this is set, and goes home when it is
	 * not.
	 */
	private boolean hasData = true;
	private MatchData matchData = null;
	/**
	 * Horizontal step between the four stat columns; firstColumnX is where the first of them
	 * starts.
	 */
	private int columnWidth = 0;
	private int firstColumnX = 0;

	/**
	 * A null value leaves the previous title in place.
	 */
	public static void setTitle(String value) {
		if(value != null){
			title = value;
		}
	}
	
	/**
	 * Picks column geometry from the canvas size. Example: width 240, height 320, row height 16
	 * gives columnWidth (240 - 64) / 4 - 11 = 33 and firstColumnX 80 + 24 = 104; a canvas 220 or
	 * fewer pixels high uses -6 and +4 instead.
	 */
	public LiveCardScreen(){
		if (this.contentHeight() > this.contentHeight){
			this.contentHeight = this.contentHeight();
		}
		if (MainCanvas.getInstance().getHeight() > 220){
			this.columnWidth = (MainCanvas.getInstance().getWidth() - MainCanvas.getInstance().getRowHeight() * 4) / 4 - 11;
			this.firstColumnX = MainCanvas.getInstance().getRowHeight() * 5 + 24;
		} else {
			this.columnWidth = (MainCanvas.getInstance().getWidth() - MainCanvas.getInstance().getRowHeight() * 4) / 4 - 6;
			this.firstColumnX = MainCanvas.getInstance().getRowHeight() * 5 + 4;
		}
		
	}

	public final void handleKey(int keyCode) {
		// Keys are dropped while the alternate mode or the loader is showing, and also while a
		// repaint is still pending, so presses cannot pile up ahead of the drawing.
		if (!AppContext.getInstance().screen.altMode && !AppContext.getInstance().getLoaderScreen().visible && !this.needsRepaint) {
			int action = this.screen.getGameAction(keyCode);
			switch(action) {
			// While the menu is shown, the keys move its selection. Otherwise they scroll the card.
			case Canvas.UP:
				if (AppContext.getInstance().menuShown && this.selectedIndex > 0) {
					--this.selectedIndex;
					this.screen.refresh();
				} else if (!AppContext.getInstance().menuShown && this.scrollIndex > 0) {
					--this.scrollIndex;
					// Once the scroller is back within its first five steps, a paused ticker is
					// restarted; DOWN stops it beyond step 4, so the ticker lines near the top run
					// only while they are in view.
					if (this.cardScroller.index <= 4 && AppContext.getInstance().ticker.paused) {
						AppContext.getInstance().ticker.start();
					}

					this.cardScroller.scrollUp();
					this.needsRepaint = true;
					this.screen.refresh();
				}
				break;
			case Canvas.DOWN:
				if (AppContext.getInstance().menuShown && this.selectedIndex < this.menuItems.length - 1) {
					++this.selectedIndex;
					this.screen.refresh();
				} else if (!AppContext.getInstance().menuShown && this.scrollIndex < this.cardScroller.count - 1) {
					++this.scrollIndex;
					if (this.cardScroller.index > 4) {
						AppContext.getInstance().ticker.stop();
					}

					this.cardScroller.scrollDown();
					this.needsRepaint = true;
					this.screen.refresh();
				}
				break;
			// FIRE acts only while the menu is open; it is the last case, so falling out of the
			// switch is harmless.
			case Canvas.FIRE:
				if (AppContext.getInstance().menuShown) {
					this.executeSelected();
				}
			}
		}
	}
	
	/**
	 * Draws only when needsRepaint is set; otherwise g is left untouched and the screen's cached
	 * offscreen image is returned as it is.
	 */
	public final Image renderFrame(Graphics g) {
		if (this.needsRepaint) {
			if (this.cardScroller == null) {
				
				// Sizes are in ten-pixel units, matching the offset used below. Example:
				// contentHeight 260 and contentHeight() 200 give 26, 200 and 21.
				this.cardScroller = new Scroller(this.contentHeight / 10, this.contentHeight(), this.contentHeight() / 10 + 1);
			}

			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, this.contentWidth(), this.contentHeight());
			// When the canvas is taller than the content, the whole card fits and is drawn at 0;
			// otherwise it is shifted up ten pixels per scroller step, so index 3 draws from y =
			// -30.
			if (MainCanvas.getInstance().getHeight() > this.contentHeight) {
				this.drawScorecard(g, 0);
			} else {
				this.drawScorecard(g, this.cardScroller.index * -10);
			}

			if (this.cardScroller.scrollable) {
				AppContext.getInstance().drawScrollBar(g, this.contentWidth() - 4, 0, this.cardScroller.trackLength, this.cardScroller.unit, this.cardScroller.offset);
			}

			// Cleared after drawing, so later calls return the same image until a key, command or
			// load sets the flag again.
			this.needsRepaint = false;
		}

		return AppContext.getInstance().screen.offscreenImage;
	}

	/**
	 * Lays the card out top to bottom, adding each row's height to y. Lines that may need
	 * scrolling are queued as TextItems on the ticker rather than drawn, and only while their row
	 * is still below the top edge (y > 0); their y includes the header image height, the same
	 * offset showScreen gives this widget.
	 */
	private void drawScorecard(Graphics g, int yOffset) {
		int y = yOffset + 2;
		BitmapFont.current = AppContext.getInstance().getBoldFont();
		BitmapFont.current.row = 0;
		TextItem item = null;
		// The ticker stays stopped while new items are queued and is restarted further down only
		// if one was added.
		AppContext.getInstance().ticker.stop();
		if (y > 0) {
			// In match state 0 the batting summary's width leaves room for the overs text, which
			// is drawn at the right edge.
			if (LiveScreen.selectedMatchState == 0) {
				item = new TextItem(this.matchData.battingSummary, this.offsetX + 5, AppContext.getInstance().getImageStore().getCcHeader().getHeight() + y, this.contentWidth() - BitmapFont.current.measureWidth(this.matchData.overs) - 13, BitmapFont.current.height + y + 2, AppContext.getInstance().getBoldFont(), 0, (byte)1);
			} else {
				item = new TextItem(this.matchData.battingSummary, this.offsetX + 5, AppContext.getInstance().getImageStore().getCcHeader().getHeight() + y, this.contentWidth() - 8, BitmapFont.current.height + y + 2, AppContext.getInstance().getBoldFont(), 0, (byte)1);
			}

			AppContext.getInstance().ticker.addTask(item);
		}
		if (LiveScreen.selectedMatchState == 0) { 
			TextUtils.drawText(this.matchData.overs, this.contentWidth() - BitmapFont.current.measureWidth(this.matchData.overs) - 5, y, g);
		}
		y += BitmapFont.current.height;
		BitmapFont.current = AppContext.getInstance().getTeamFont();
		BitmapFont.current.row = 0;
		g.drawImage(AppContext.getInstance().getImageStore().getLiveSmallBg(), 0, y, 0);
		// In state 1 with a non-empty bowling score, the second row shows the bowling summary in
		// place of the run rate.
		if (LiveScreen.selectedMatchState == 1 && this.matchData.bowlingScore != null && !this.matchData.bowlingScore.equals("")) {
			TextUtils.drawText(this.matchData.bowlingSummary, 5, y + 3, g);
		} else {
			TextUtils.drawText(this.matchData.runRate, 5, y + 3, g);
		}

		// load sets this to null whenever the required rate should not be shown.
		if (this.matchData.requiredRunRate != null) {
			TextUtils.drawText(this.matchData.requiredRunRate, this.contentWidth() - BitmapFont.current.measureWidth(this.matchData.requiredRunRate) - 5, y + 3, g);
		}
		y += BitmapFont.current.height + 3;
		if (y > 0) {
			item = new TextItem(title, this.offsetX + 5, AppContext.getInstance().getImageStore().getCcHeader().getHeight() + y + 1, this.contentWidth() - 10, BitmapFont.current.height + y + 2, AppContext.getInstance().getScoreFont(), 0, (byte)0);
			AppContext.getInstance().ticker.addTask(item);
		}
		y += BitmapFont.current.height + 3;
		fillBar(g, 0, y, this.contentWidth());
		BitmapFont.current = AppContext.getInstance().getTeamFont();
		BitmapFont.current.row = 0;
		this.itemCount = this.matchData.ballEvents.length;
		// vertical offset that centres a line of text in a row image
		int textOffset = (AppContext.getInstance().getImageStore().getFullscoreNor().getHeight() - BitmapFont.current.height) / 2;
		if (this.itemCount > 0 && y > 0) {
			fillBar(g, 0, y, this.contentWidth());
			Image image = AppContext.getInstance().getImageStore().getWBall();
			// Each ball takes its image width plus 5 pixels, and the row is centred. Example:
			// width 240, a 20-pixel image and 6 events give x = (240 - 150) / 2 = 45.
			int x = (this.contentWidth() - (image.getWidth() + 5) * this.itemCount) / 2;
			for(int index = 0; index < this.itemCount; ++index) {
				g.drawImage(image, x, y + 1, 0);
				// Events longer than one character are queued as ticker items within the image
				// width minus 4; single characters are drawn centred on the ball image.
				if (this.matchData.ballEvents[index].length() > 1) {
					item = new TextItem(this.matchData.ballEvents[index], x + 2, AppContext.getInstance().getImageStore().getCcHeader().getHeight() + y + (AppContext.getInstance().getImageStore().getWBall().getHeight() - BitmapFont.current.height) / 2 + 2, image.getWidth() - 4, BitmapFont.current.height + 2, AppContext.getInstance().getTeamFont(), 0, (byte)1);
					AppContext.getInstance().ticker.addTask(item);
				} else {
					TextUtils.drawText(this.matchData.ballEvents[index], x + (image.getWidth() - BitmapFont.current.measureWidth(this.matchData.ballEvents[index])) / 2, y + textOffset + 1, g);
				}
				x = x + image.getWidth() + 5;
			}
		}
		// Moves past the 21-pixel bar and a 3-pixel gap, whether or not any balls were drawn.
		y = y + 21 + 3;
		// item is non-null whenever any TextItem was queued in this pass, so the ticker restarts
		// only when it has something to show.
		if (item != null){
			AppContext.getInstance().ticker.start();
		}

		BitmapFont.current = AppContext.getInstance().getBoldFont();
		int battingTeamIndex = AppContext.getInstance().getTeamIndex(this.matchData.battingTeam);
		// Any team index other than 26 picks a 20-pixel-wide cell of the flags image, for example
		// index 3 starts at x 60; for 26 no flag is drawn and the bat icon leads the line instead.
		if (battingTeamIndex != 26) {
			g.drawRegion(AppContext.getInstance().getImageStore().getFlagsImage(), AppContext.getInstance().getTeamIndex(this.matchData.battingTeam) * 20, 0, 20, AppContext.getInstance().getImageStore().getFlagsImage().getHeight(), Sprite.TRANS_NONE, 5, y + 1, 0);
			TextUtils.drawText(this.matchData.battingTeam, 30, y + 2, g);
			g.drawImage(AppContext.getInstance().getImageStore().getBatIcon(), 25 + BitmapFont.current.measureWidth(this.matchData.battingTeam) + 11, y - 1, 0);
		} else {
			g.drawImage(AppContext.getInstance().getImageStore().getBatIcon(), 3, y - 3, 0);
			TextUtils.drawText(this.matchData.battingTeam, 3 + AppContext.getInstance().getImageStore().getBatIcon().getWidth() + 2, y, g);
		}

		y += BitmapFont.current.height;
		BitmapFont.current = AppContext.getInstance().getAppFont();
		BitmapFont.current.row = 0;
		// Column headings use the same x positions as the data rows below, so changing columnWidth
		// or firstColumnX moves both together.
		TextUtils.drawText("S", this.firstColumnX - 5, y, g);
		TextUtils.drawText("B", this.firstColumnX + this.columnWidth, y, g);
		TextUtils.drawText("4s", this.firstColumnX + this.columnWidth * 2, y, g);
		TextUtils.drawText("6s", this.firstColumnX + this.columnWidth * 3, y, g);
		y += BitmapFont.current.height + 1;
		BitmapFont.current = AppContext.getInstance().getScoreFont();
		BitmapFont.current.row = 0;

		// Each batter gets one row image with its text inset by 5 pixels, and y advances by the
		// image height plus 1.
		for(int row = 0; row < this.matchData.batters.length; ++row) {
			g.drawImage(AppContext.getInstance().getImageStore().getFullscoreNor(), 0, y, 0);
			TextUtils.drawText(this.matchData.batters[row].name, 5, y + 5, g);
			TextUtils.drawText(this.matchData.batters[row].runs, this.firstColumnX - 5, y + 5, g);
			TextUtils.drawText(this.matchData.batters[row].balls, this.firstColumnX + this.columnWidth, y + 5, g);
			TextUtils.drawText(this.matchData.batters[row].fours, this.firstColumnX + this.columnWidth * 2, y + 5, g);
			TextUtils.drawText(this.matchData.batters[row].sixes, this.firstColumnX + this.columnWidth * 3, y + 5, g);
			y = y + AppContext.getInstance().getImageStore().getFullscoreNor().getHeight() + 1;
		}

		y += 2;
		// Looked up once here, unlike the batting side, which repeats the lookup for the flag
		// offset.
		int bowlingTeamIndex = AppContext.getInstance().getTeamIndex(this.matchData.bowlingTeam);
		
		BitmapFont.current = AppContext.getInstance().getBoldFont();
		BitmapFont.current.row = 0;
		if (bowlingTeamIndex != 26) {
			g.drawRegion(AppContext.getInstance().getImageStore().getFlagsImage(), bowlingTeamIndex * 20, 0, 20, AppContext.getInstance().getImageStore().getFlagsImage().getHeight(), Sprite.TRANS_NONE, 5, y + 1, 0);
			TextUtils.drawText(this.matchData.bowlingTeam, 30, y + 2, g);
			g.drawImage(AppContext.getInstance().getImageStore().getBallIcon(), 30 + BitmapFont.current.measureWidth(this.matchData.bowlingTeam) + 3, y - 1, 0);
		} else {
			g.drawImage(AppContext.getInstance().getImageStore().getBallIcon(), 3, y - 3, 0);
			TextUtils.drawText(this.matchData.bowlingTeam, 3 + AppContext.getInstance().getImageStore().getBallIcon().getWidth() + 2, y, g);
		}

		y += BitmapFont.current.height;
		BitmapFont.current = AppContext.getInstance().getAppFont();
		BitmapFont.current.row = 0;
		// With no bowlers, a single row reading "No Current Bowler" takes the place of the
		// headings and table.
		if (this.matchData.bowlers.length > 0) {
			TextUtils.drawText("O", this.firstColumnX - 5, y, g);
			TextUtils.drawText("M", this.firstColumnX + this.columnWidth , y, g);
			TextUtils.drawText("R", this.firstColumnX + this.columnWidth * 2, y, g);
			TextUtils.drawText("W", this.firstColumnX + this.columnWidth * 3, y, g);
			y += BitmapFont.current.height + 1;
			BitmapFont.current = AppContext.getInstance().getScoreFont();
			BitmapFont.current.row = 0;

			for(int row = 0; row < this.matchData.bowlers.length; ++row) {
				g.drawImage(AppContext.getInstance().getImageStore().getFullscoreNor(), 0, y, 0);	
				TextUtils.drawText(this.matchData.bowlers[row].name, 5, y + 5, g);
				TextUtils.drawText(this.matchData.bowlers[row].overs, this.firstColumnX - 5, y + 5, g);
				TextUtils.drawText(this.matchData.bowlers[row].maidens, this.firstColumnX + this.columnWidth, y + 5, g);
				TextUtils.drawText(this.matchData.bowlers[row].runs, this.firstColumnX + this.columnWidth * 2, y + 5, g);
				TextUtils.drawText(this.matchData.bowlers[row].wickets, this.firstColumnX + this.columnWidth * 3, y + 5, g);

				y = y + AppContext.getInstance().getImageStore().getFullscoreNor().getHeight() + 1;
				// Header and footer are refreshed here and in the else branch, so showSquads sees
				// the values from the last drawn card.
				this.headerText = this.matchData.headerText;
				this.footerText = this.matchData.footerText;
			}
		} else {
			BitmapFont.current = AppContext.getInstance().getTeamFont();
			BitmapFont.current.row = 0;
			this.headerText = this.matchData.headerText;
			this.footerText = this.matchData.footerText;
			y += 5;
			g.drawImage(AppContext.getInstance().getImageStore().getFullscoreNor(), 0, y, 0);
			TextUtils.drawText("No Current Bowler", 5, y + 5, g);
		}

	}

	/**
	 * Parses one server reply. The first int picks the kind: 1 is a full scorecard, 2 is a status
	 * reply, and anything else counts as no scorecard. Every kind then ends with an int flag for
	 * an optional notice. Fields are read strictly in order, so every read, even a discarded one,
	 * keeps the stream aligned. Any exception sends the user to the live screen with an info
	 * notice.
	 */
	public final void load(InputStream is) {
		// Cleared first so renderFrame keeps returning the previous image until a branch below
		// asks for a redraw.
		this.needsRepaint = false;

		try {
			AppContext.getInstance().getImageStore().clear();
			StreamReader reader = new StreamReader();
			int value;
			if ((value = reader.readInt(is)) == 1) {
				AppContext.getInstance().ticker.stop();
				AppContext.liveDataShown = true;
				this.hasData = true;
				// Replaced as a whole, so a reply that fails midway leaves a partly filled
				// MatchData that has not yet been drawn.
				this.matchData = null;
				this.matchData = new MatchData();
				this.matchData.matchCode = reader.readString(is);
				this.matchData.matchInfo = reader.readString(is);
				this.matchData.headerText = reader.readString(is);
				this.matchData.footerText = reader.readString(is);
				this.matchData.battingTeam = reader.readString(is);
				this.matchData.bowlingTeam = reader.readString(is);
				this.matchData.battingScore = reader.readString(is);
				this.matchData.bowlingScore = reader.readString(is);
				this.matchData.overs = reader.readString(is);
				this.matchData.runRate = reader.readString(is);
				// Stored with its prefix, so drawScorecard prints the text directly.
				this.matchData.runRate = "RR: " + this.matchData.runRate;
				this.matchData.requiredRunRate = reader.readString(is);
				// The required rate is kept, with a prefix, only when it does not start with "0.",
				// the match state is 0, and both it and the bowling score are non-empty; otherwise
				// it becomes null. Example: "7.25" with bowling score "180/6" becomes "Req. RR:
				// 7.25", while "0.00" becomes null.
				if (!this.matchData.requiredRunRate.startsWith("0.") && LiveScreen.selectedMatchState == 0 && (this.matchData.requiredRunRate.trim().length() > 0 || !this.matchData.requiredRunRate.equals("")) && (!this.matchData.bowlingScore.equals("") || this.matchData.bowlingScore.trim().length() > 0)) {
					this.matchData.requiredRunRate = "Req. RR: " + this.matchData.requiredRunRate;
				} else {
					this.matchData.requiredRunRate = null;
				}
				// Built before the overs prefix is added; battingTeam "A" with score "120/3" gives
				// "A: 120/3".
				this.matchData.battingSummary = this.matchData.battingTeam + ": " + this.matchData.battingScore;
				this.matchData.bowlingSummary = this.matchData.bowlingTeam + ": " + this.matchData.bowlingScore;
				this.matchData.overs = "OVER: " + this.matchData.overs;
				// A count followed by that many strings; a count of 0 leaves an empty array and no
				// ball row.
				this.matchData.ballEvents = new String[reader.readInt(is)];

				int n;
				for(n = 0; n < this.matchData.ballEvents.length; ++n) {
					this.matchData.ballEvents[n] = reader.readString(is);
				}

				value = reader.readInt(is);
				this.matchData.batters = null;
				this.matchData.batters = new BatterRow[value];
				// Per batter: the name, then one string and two ints that are read only to stay
				// aligned, four ints kept as text, and a status string.
				for(n = 0; n < value; ++n) {
					BatterRow batter;
					(batter = new BatterRow()).name = reader.readString(is);
					reader.readString(is);
					reader.readInt(is);
					reader.readInt(is);
					batter.runs = Integer.toString(reader.readInt(is));
					batter.balls = Integer.toString(reader.readInt(is));
					batter.fours = Integer.toString(reader.readInt(is));
					batter.sixes = Integer.toString(reader.readInt(is));
					batter.status = reader.readString(is);
					this.matchData.batters[n] = batter;
				}
				n = reader.readInt(is);
				this.matchData.bowlers = null;
				this.matchData.bowlers = new BowlerRow[n];
				// Per bowler: the name, one int that is skipped, then seven strings in table
				// order.
				for(int index = 0; index < n; ++index) {
					BowlerRow bowler;
					(bowler = new BowlerRow()).name = reader.readString(is);
					reader.readInt(is);
					bowler.overs = reader.readString(is);
					bowler.maidens = reader.readString(is);
					bowler.runs = reader.readString(is);
					bowler.wickets = reader.readString(is);
					bowler.economy = reader.readString(is);
					bowler.wides = reader.readString(is);
					bowler.noBalls = reader.readString(is);
					this.matchData.bowlers[index] = bowler;
				}

				AppContext.getInstance().getLoaderScreen().stopTimer();
				Runtime.getRuntime().gc();
				System.gc();
				// The card is shown only while the request is still running; a reply for a stopped
				// request is parsed but not displayed.
				if (this.activeRequest != null && this.activeRequest.running) {
					this.needsRepaint = true;
					AppContext.getInstance().screen.showScreen(AppContext.getInstance().getLiveCardScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
				}
			} else if (value == 2) {
				// Status reply: flag 1 means a notice follows (code, caption, text, plus one more
				// string stored as the pending message when the code is 22). With or without it,
				// the user returns to the live screen and the request is stopped.
				if (reader.readInt(is) == 1) {
					value = reader.readInt(is);
					String caption = reader.readString(is);
					String text = reader.readString(is);
					if (value == 22) {
						AppContext.getInstance().screen.pendingMessage = reader.readString(is);
					}
					AppContext.getInstance().getLiveScreen().needsRepaint = true;
					AppContext.getInstance().getLoaderScreen().stopTimer();
					AppContext.getInstance().screen.showScreen(AppContext.getInstance().getLiveScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
					if (this.activeRequest != null) {
						this.activeRequest.running = false;
						this.activeRequest = null;
					}
					System.gc();
					Runtime.getRuntime().gc();
					AppContext.getInstance().getNotifier().show(value, caption, text, true);
				} else {
					AppContext.getInstance().getLiveScreen().needsRepaint = true;
					AppContext.getInstance().getLoaderScreen().stopTimer();
					AppContext.getInstance().screen.showScreen(AppContext.getInstance().getLiveScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
					if (this.activeRequest != null) {
						this.activeRequest.running = false;
						this.activeRequest = null;
					}
					System.gc();
					Runtime.getRuntime().gc();
				}
			} else if (!AppContext.liveDataShown) {
				if (this.activeRequest != null) {
					this.activeRequest.running = false;
					this.activeRequest = null;
				}
				System.gc();
				Runtime.getRuntime().gc();
				AppContext.getInstance().getLoaderScreen().stopTimer();
				AppContext.getInstance().screen.showScreen(AppContext.getInstance().getLiveScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
				AppContext.getInstance().getNotifier().show(5, "Info", "Live scorecard is not available. Please retry later.", true);
			} else {
				this.needsRepaint = true;
				AppContext.getInstance().screen.refresh();
			}

			// Read after every kind, so the server must always end a reply with this flag.
			if (reader.readInt(is) == 1) {
				this.hasData = true;
				value = reader.readInt(is);
				String caption = reader.readString(is);
				String text = reader.readString(is);
				AppContext.getInstance().getLiveScreen().needsRepaint = true;
				AppContext.getInstance().getLoaderScreen().stopTimer();
				AppContext.getInstance().getNotifier().show(value, caption, text, true);
			}
		} catch (Exception e) {			
			AppContext.liveDataShown = false;
			if (this.activeRequest != null) {
				this.activeRequest.running = false;
				this.activeRequest = null;
			}
			System.gc();
			Runtime.getRuntime().gc();
			AppContext.getInstance().getLoaderScreen().stopTimer();
			AppContext.getInstance().screen.showScreen(AppContext.getInstance().getLiveScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
			AppContext.getInstance().getNotifier().show(5, "Info", "Live scorecard is not available. Please retry later.", true);
			e.printStackTrace();
		}

	}

	/**
	 * Commands are matched by identity against AppContext's shared labels; anything unmatched is
	 * passed to the screen's own handler.
	 */
	public final void handleCommand(CommandLabel command) {
		// showHome runs before resetState, which then drops AppContext's reference to this screen.
		if (command == AppContext.getInstance().backLabel) {
			this.active = true;
			this.showHome();
			this.resetState();
		} else if (command == AppContext.getInstance().selectLabel) {
			this.active = true;
			this.executeSelected();
		} else if (command == AppContext.getInstance().cancelLabel) {
			// Cancel closes the menu if it is open. Otherwise it stops pending requests when the
			// screen is idle, or clears the busy state. RequestSender is then scheduled with a 3000
			// ms delay only when no indicator is held.
			if (AppContext.getInstance().menuShown) {
				AppContext.getInstance().menuShown = false;
				this.needsRepaint = true;
			} else if (!AppContext.getInstance().screen.altMode) {
				this.clearPending();
				AppContext.getInstance().getLoaderScreen().stopTimer();
			} else if (AppContext.getInstance().screen.altMode) {
				AppContext.getInstance().screen.altMode = false;
				this.needsRepaint = true;
			}

			// A new request is scheduled only when none is held, so repeated cancels do not stack
			// requests.
			if (this.activeRequest == null) {
				RequestSender.requestLiveScorecard(this, LiveScreen.selectedMatchId, 3000L);
			}
			this.active = true;
			this.screen.refresh();
		} else if (command == AppContext.getInstance().menuLabel) {
			this.active = true;
			this.selectedIndex = 0;
			this.selectedIndex = 0;
			AppContext.getInstance().menuShown = true;
			// Opening the menu while the loader is visible cancels the loading request.
			if (AppContext.getInstance().getLoaderScreen().visible) {
				AppContext.getInstance().getLoaderScreen().stopTimer();
				if (this.activeRequest != null) this.activeRequest.running = false;
				this.activeRequest = null;
			}

			this.screen.refresh();
		} else if (command == AppContext.getInstance().okLabel) {
			this.active = true;
			AppContext.getInstance().screen.altMode = false;
			this.needsRepaint = true;
			if (this.activeRequest == null && this.hasData) {
				RequestSender.requestLiveScorecard(this, LiveScreen.selectedMatchId, 3000L);
			}
			AppContext.getInstance().screen.refresh();
			if (!this.hasData) {
				this.showHome();
			}
			
			// registrationPending acts as a one-shot switch: it is cleared here and the register form is shown
			// once.
			if(AppContext.registrationPending) {
				AppContext.registrationPending = false;
				AppContext.getInstance().ticker.stop();
				AppContext.getInstance().display.setCurrent(AppContext.getInstance().getRegisterForm());
				RequestThread.pendingCount = 0;
				if (this.activeRequest != null) {
					AppContext.getInstance().lastActivity = System.currentTimeMillis();
					this.activeRequest.running = false;
					this.activeRequest = null;
				}
			}
		} else if (command == AppContext.getInstance().yesLabel) {
			// Yes answers the exit dialog raised by the Home entry.
			this.active = true;
			AppContext.getInstance().midlet.exit();
		} else if (command == AppContext.getInstance().noLabel) {
			this.active = true;
			AppContext.getInstance().screen.altMode = false;
			AppContext.getInstance().confirmPending = false;
			this.screen.refresh();
		}else if (command == AppContext.getInstance().replyLabel) {
			// The ticker is stopped and active is cleared before the display switches to the reply
			// form.
			AppContext.getInstance().ticker.stop();
			this.active = false;
			AppContext.getInstance().display.setCurrent(AppContext.getInstance().getReplyForm().buildReplyForm());
		} else {
			AppContext.getInstance().screen.onCommand(command);
		}

	}

	/**
	 * The request thread registers itself here so commands and navigation can stop it later.
	 */
	public final void setConnection(RequestThread listener) {
		this.activeRequest = listener;
	}

	/**
	 * Stops requests held by the scorecard, graph and squad screens, updating lastActivity for
	 * each, then this screen's own request, which leaves lastActivity as it is.
	 */
	private void clearPending() {
		if (AppContext.getInstance().getScorecardScreen().loadTask != null) {
			AppContext.getInstance().getScorecardScreen().loadTask.running = false;
			AppContext.getInstance().getScorecardScreen().loadTask = null;
			AppContext.getInstance().lastActivity = System.currentTimeMillis();
		}

		if (AppContext.getInstance().getGraphScreen().connection != null) {
			AppContext.getInstance().getGraphScreen().connection.running = false;
			AppContext.getInstance().getGraphScreen().connection = null;
			AppContext.getInstance().lastActivity = System.currentTimeMillis();
		}

		if (AppContext.getInstance().getSquadScreen().squadRequest != null) {
			AppContext.getInstance().getSquadScreen().squadRequest.running = false;
			AppContext.getInstance().getSquadScreen().squadRequest = null;
			AppContext.getInstance().lastActivity = System.currentTimeMillis();
		}

		if (this.activeRequest != null) {
			this.activeRequest.running = false;
			this.activeRequest = null;
		}

	}

	/**
	 * Three states: the menu is open, the first load is still running with no card yet, or the
	 * card is showing.
	 */
	public final void updateSoftKeys() {
		if (AppContext.getInstance().menuShown) {
			AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().selectLabel, AppContext.getInstance().cancelLabel, true);
		} else if (AppContext.getInstance().getLoaderScreen().visible && !AppContext.liveDataShown) {
			AppContext.getInstance().screen.setSoftKeys(null, AppContext.getInstance().cancelLabel, true);
		} else {
			AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().menuLabel, AppContext.getInstance().backLabel, true);
		}

	}

	private void executeSelected() {
		// Before dispatch, the card state is dropped and any request is stopped, so a late reply
		// cannot pull the user back to this screen.
		AppContext.liveDataShown = false;
		AppContext.getInstance().menuShown = false;
		this.needsRepaint = true;
		this.screen.refresh();
		this.cardScroller = null;
		if (this.activeRequest != null) {
			AppContext.getInstance().lastActivity = System.currentTimeMillis();
			this.activeRequest.running = false;
			this.activeRequest = null;
		}

		switch(this.selectedIndex) {
		case 0:
			// Records this screen as the one the full scorecard belongs to before that request is
			// sent.
			ScorecardScreen.activeScreen = this;
			AppContext.getInstance().ticker.stop();
			
			RequestSender.requestFullScorecard(AppContext.getInstance().getScorecardScreen(), LiveScreen.selectedMatchId);
			break;
		case 1:
			AppContext.getInstance().ticker.stop();
			this.showSquads();
			break;
		case 2:			
			AppContext.getInstance().ticker.stop();
			this.showGraphs();
			break;
		case 3:
			AppContext.getInstance().ticker.stop();
			this.showShareMessage();
			break;
		case 4:
			AppContext.getInstance().ticker.stop();
			// Home shows the exit dialog and drops AppContext's reference to this screen.
			AppContext.getInstance().showExitDialog();
			AppContext.getInstance().liveCardScreen = null;
			System.gc();
		}

	}

	private void showShareMessage() {
		// Built from the batting summary and the already prefixed overs text, then handed to the
		// SMS screen.
		String message = this.matchData.battingSummary + " , " + this.matchData.overs + " , Follow the URL to get Free Live Cricket Score Updates ( http://wap.livescores.example )";
		AppContext.getInstance().getSmsScreen().messageText = message;
		AppContext.getInstance().screen.showScreen(AppContext.getInstance().getSmsScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
	}

	private void showGraphs() {
		// Passes the selected match id and state so the graph menu can offer the matching innings.
		AppContext.getInstance().getGraphMenu().setInnings(LiveScreen.selectedMatchId, LiveScreen.selectedMatchState);
		AppContext.getInstance().screen.showScreen(AppContext.getInstance().getGraphMenu(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
	}

	public final void showSquads() {
		// Passes the header and footer captured during the last draw, which are null if no card
		// was drawn.
		AppContext.getInstance().getTeamChooser().setTexts(this.headerText, this.footerText);
		AppContext.getInstance().screen.showScreen(AppContext.getInstance().getTeamChooser(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
	}

	/**
	 * Stops this screen's request, clears liveDataShown so a later empty reply shows the notice, and
	 * schedules the live screen with a 3000 ms delay.
	 */
	public final void showHome() {
		// Also resets RequestThread.pendingCount and drops the live screen's pager, so the list is
		// rebuilt from the new request.
		AppContext.getInstance().ticker.stop();
		RequestThread.pendingCount = 0;
		if (this.activeRequest != null) {
			AppContext.getInstance().lastActivity = System.currentTimeMillis();
			this.activeRequest.running = false;
			this.activeRequest = null;
		}

		AppContext.liveDataShown = false;
		RequestSender.requestLiveMatches(AppContext.getInstance().getLiveScreen(), 3000L);
		AppContext.getInstance().getLiveScreen().needsRepaint = true;
		AppContext.getInstance().getLiveScreen().pager = null;
		AppContext.getInstance().screen.showScreen(AppContext.getInstance().getLiveScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
	}

	/**
	 * The menu is drawn over the card only while menuShown is set.
	 */
	public final void paint(Graphics g) {
		if (AppContext.getInstance().menuShown) {
			// Drawn at this widget's x offset with the current selection highlighted.
			AppContext.getInstance().drawMenu(g, this.menuItems, this.offsetX, this.selectedIndex);
		}

	}

	public final void release() {
		// Stops all pending requests and sets lastActivity to 0.
		this.clearPending();
		AppContext.getInstance().lastActivity = 0L;
	}

	/**
	 * The bar is 21 pixels high, matching the step drawScorecard takes after the ball row.
	 */
	private static void fillBar(Graphics g, int x, int y, int w) {
		g.setColor(0);
		g.fillRect(x, y, w, 21);
	}

	/**
	 * Drops the card data, menu items and request and clears AppContext's reference, so the
	 * objects can be collected.
	 */
	private void resetState() {
		this.cardScroller = null;
		this.headerText = null;
		this.footerText = null;
		this.title = null;
		this.menuItems = null;
		this.activeRequest = null;
		this.matchData = null;
		AppContext.getInstance().liveCardScreen = null;
		Runtime.getRuntime().gc();
		System.gc();
	}

	/**
	 * @Description MatchDetails Holder.
	 */
	private static class MatchData {
		public String battingSummary = null;
		public String bowlingSummary = null;
		public String matchCode = null;
		public String matchInfo = null;
		public String headerText = null;
		public String footerText = null;
		public String battingTeam = null;
		public String bowlingTeam = null;
		public String battingScore = null;
		public String bowlingScore = null;
		public String overs = null;
		public String runRate = null;
		public String requiredRunRate = null;
		public String[] ballEvents = null;
		public BatterRow[] batters = null;
		public BowlerRow[] bowlers = null;

		MatchData() {
		}
	}

}
