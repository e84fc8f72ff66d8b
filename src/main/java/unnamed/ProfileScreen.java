/*
 * Shows one player's batting and bowling statistics. load parses a reply from the stream: a status
 * int, then either an error code, title and message for the notifier, or a fixed sequence of
 * strings copied into a Profile. On success it flags a repaint and, if the request passed to
 * setConnection is still running, switches the shared screen to this profile screen. renderFrame
 * then fills the area white and calls drawStats, which lays out label and value pairs in one of
 * two arrangements picked by canvas height. The back command returns to the squad screen and drops
 * the loaded profile.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProfileScreen extends Widget implements DataListener {
	/**
	 * Request in flight. Its running flag is cleared, or the reference dropped, whenever this
	 * screen gives up on a reply, which stops load from switching screens for it.
	 */
	public RequestThread pendingRequest;
	private Profile profile;
	private int scrollY;
	private int baseX;

	public final void load(InputStream stream) {
		if (AppContext.getInstance().ticker != null)
			AppContext.getInstance().ticker.stop();
		AppContext.getInstance().getImageStore().clear(); 
		try {
			StreamReader replyReader = new StreamReader();
			int replyStatus = replyReader.readInt(stream);
			// Any status other than 1 is an error reply. A code, title and message follow, and
			// code 22 adds one more string, which must be read here, after the message, to become
			// the pending message.
			if (replyStatus != 1) {
				int code = replyReader.readInt(stream);
				String title = replyReader.readString(stream);
				String msg = replyReader.readString(stream);
				if (code == 22)
					AppContext.getInstance().screen.pendingMessage = replyReader.readString(stream);
				AppContext.getInstance().getNotifier().show(code, title, msg, true);
				if (pendingRequest != null) {
					pendingRequest.running = false;
					pendingRequest = null;
				}
				System.gc();
				Runtime.getRuntime().gc();
				return;
			}
			// Fields are read in the reply's fixed order, and the bare reads discard strings whose
			// slots must still be consumed. Removing or reordering any read shifts every later
			// field onto the wrong value.
			profile = new Profile();
			profile.shortName = replyReader.readString(stream);
			profile.fullName = replyReader.readString(stream);
			replyReader.readString(stream);
			profile.innings = replyReader.readString(stream);
			profile.notOut = replyReader.readString(stream);
			profile.runs = replyReader.readString(stream);
			profile.hundreds = replyReader.readString(stream);
			profile.fifties = replyReader.readString(stream);
			replyReader.readString(stream);
			profile.average = replyReader.readString(stream);
			profile.highScore = replyReader.readString(stream);
			replyReader.readString(stream);
			profile.wickets = replyReader.readString(stream);
			profile.bowlingAverage = replyReader.readString(stream);
			profile.strikeRate = replyReader.readString(stream);
			profile.best = replyReader.readString(stream);
			replyReader.readString(stream);
			replyReader.readString(stream);
			needsRepaint = true;
			System.gc();
			Runtime.getRuntime().gc();
			// Navigation happens only while the request is still running. release, reset and the
			// error paths clear running or drop the request, so a reply that arrives after the
			// user has left does not bring this screen back.
			if (pendingRequest == null || !pendingRequest.running) return;
			AppContext.getInstance().screen.showScreen(AppContext.getInstance().getProfileScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
		} catch (Exception e) {
			// Any failure while reading, such as a stream that ends early, is reported with this
			// fixed message under code 5 instead of a message from the reply.
			AppContext.getInstance().getNotifier().show(5, "Info", "Player profile is not available. Please retry later.", true);
			if (pendingRequest != null) {
				pendingRequest.running = false;
				pendingRequest = null;
			}
			System.gc();
			Runtime.getRuntime().gc();
			e.printStackTrace();
		}
	}

	public final void setConnection(RequestThread t) {
		pendingRequest = t;
	}
	
	/**
	 * Draws the stats table. Rows are laid out at a pitch of rowH + 1, leaving a one pixel gap.
	 * The font is chosen by setting the static BitmapFont.current, and its row reset to 0, before
	 * each text draw. Labels use the team font and values use the score font.
	 */
	private void drawStats(Graphics g) {
	    Image bg = AppContext.getInstance().getImageStore().getFullscoreNor();
	    int y = scrollY;
	    // Enough background rows to cover the content height plus one, at the same pitch as the
	    // text rows. For example, content height 200 and a 19 pixel image give 200 / 20 + 1 = 11
	    // rows.
	    int rows = contentHeight() / (bg.getHeight() + 1) + 1;
	    for (int r = 0; r < rows; r++) {
	        g.drawImage(bg, 0, y, 0);
	        y += bg.getHeight() + 1;
	    }
	    int x = baseX;
	    int baseY = scrollY;

	    int pad = 10;
	    int rowH = bg.getHeight();
	    int labelX = 0, valX = 0, labelY = 0, valY = 0;

	    // Player full name
	    labelX = x + pad; labelY = baseY;
	    BitmapFont.current = AppContext.getInstance().getTeamFont();
	    BitmapFont.current.row = 0;
	    // Text is centred in its row by half the spare height, rounded down: a 20 pixel row and a
	    // 13 pixel font give a 3 pixel drop. Values below add one or two pixels more.
	    TextUtils.drawText(profile.fullName, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
	    baseY += rowH + 1;

	    // Short name (value only), drawn with the font still selected
	    labelX = x + pad; labelY = baseY;
	    TextUtils.drawText(profile.shortName, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
	    baseY += rowH + 1;

	    // Row with 2 cells: innings
	    labelX = x + pad; valY = labelY = baseY;
	    String label = "Inns :";
	    TextUtils.drawText(label, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
	    BitmapFont.current = AppContext.getInstance().getScoreFont();
	    BitmapFont.current.row = 0;
	    // The value starts 2 pixels after the label, measured with the team font the label was
	    // drawn in, even though the score font is now current.
	    valX = labelX + AppContext.getInstance().getTeamFont().measureWidth(label) + 2;
	    TextUtils.drawText(profile.innings, valX, valY + 1 + (rowH - BitmapFont.current.height) / 2, g);
	    // On canvases taller than 220, Not Out goes on its own row at the left; otherwise it
	    // shares the innings row, starting at half the content width.
	    if(MainCanvas.getInstance().getHeight() > 220) {
	    	baseY += rowH + 1;
		    // Not out
		    labelX = x + pad;
		}else{
			labelX = x + pad + ((contentWidth()) / 2);
		}
	    labelY = baseY;
	    BitmapFont.current = AppContext.getInstance().getTeamFont();
	    BitmapFont.current.row = 0;
	    label = "Not Out :";
	    TextUtils.drawText(label, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
	    BitmapFont.current = AppContext.getInstance().getScoreFont();
	    BitmapFont.current.row = 0;
	    valX = labelX + AppContext.getInstance().getTeamFont().measureWidth(label) + 2;
	    TextUtils.drawText(profile.notOut, valX, labelY + 1 + (rowH - BitmapFont.current.height) / 2, g);
	    
	    baseY += rowH + 1;

	    // Row with 2 cells: runs
	    labelX = x + pad; valY = labelY = baseY;
	    BitmapFont.current = AppContext.getInstance().getTeamFont();
	    BitmapFont.current.row = 0;
	    label = "Runs :";
	    TextUtils.drawText(label, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
	    BitmapFont.current = AppContext.getInstance().getScoreFont();
	    BitmapFont.current.row = 0;
	    valX = labelX + AppContext.getInstance().getTeamFont().measureWidth(label) + 2;
	    TextUtils.drawText(profile.runs, valX, valY + 1  + (rowH - BitmapFont.current.height) / 2, g);
	    // On small canvases SR takes the right half of the runs row. Large canvases draw it at the
	    // end of the hundreds row instead.
	    if(MainCanvas.getInstance().getHeight() <= 220) {
		    // SR next to runs on small screens
			labelX = x +  pad + ((contentWidth())/2);
		    labelY = baseY;
		    BitmapFont.current = AppContext.getInstance().getTeamFont();
		    BitmapFont.current.row = 0;
		    label = "SR :";
		    TextUtils.drawText(label, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
		    BitmapFont.current = AppContext.getInstance().getScoreFont();
		    BitmapFont.current.row = 0;
		    valX = labelX + AppContext.getInstance().getTeamFont().measureWidth(label) + 2;
		    TextUtils.drawText(profile.strikeRate, valX, labelY + 1  + (rowH - BitmapFont.current.height) / 2, g);
	    }
	    
	    baseY += rowH + 1;

	    // Row with 100s, 50s and batting average (and SR on large screens)
	    labelX = x + pad; valY = labelY = baseY;
	    BitmapFont.current = AppContext.getInstance().getTeamFont();
	    BitmapFont.current.row = 0;
	    label = "100 :";
	    TextUtils.drawText(label, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
	    BitmapFont.current = AppContext.getInstance().getScoreFont();
	    BitmapFont.current.row = 0;
	    valX = labelX + AppContext.getInstance().getTeamFont().measureWidth(label) + 2;
	    TextUtils.drawText(profile.hundreds, valX, labelY + 1 + (rowH - BitmapFont.current.height) / 2, g);
	    
	    // 50s
	    if(MainCanvas.getInstance().getHeight() > 220){
	    	// Columns in this row step by a quarter of the content width. With content width 240
	    	// on a large canvas, 100 is at x+10, 50 at x+65, Avg at x+115 and SR at x+175. On a
	    	// small canvas, 50 is at x+70 and Avg moves to x+130.
	    	labelX = labelX + (contentWidth() / 4) - 5; 
	    }else {
	    	labelX = labelX + (contentWidth() / 4);
	    }
	    labelY = baseY;
	    BitmapFont.current = AppContext.getInstance().getTeamFont();
	    BitmapFont.current.row = 0;
	    label = "50 :";
	    TextUtils.drawText(label, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
	    BitmapFont.current = AppContext.getInstance().getScoreFont();
	    BitmapFont.current.row = 0;
	    valX = labelX + AppContext.getInstance().getTeamFont().measureWidth(label) + 2;
	    TextUtils.drawText(profile.fifties, valX, labelY + 1  + (rowH - BitmapFont.current.height) / 2, g);

	    // Avg (batting)
	    if(MainCanvas.getInstance().getHeight() > 220){
	    	labelX = labelX + (contentWidth() / 4) - 10;
	    }else {
	    	labelX = x + pad + ((contentWidth())/2);
	    }
	    labelY = baseY;
	    BitmapFont.current = AppContext.getInstance().getTeamFont();
	    BitmapFont.current.row = 0;
	    label = "Avg :";
	    TextUtils.drawText(label, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
	    BitmapFont.current = AppContext.getInstance().getScoreFont();
	    BitmapFont.current.row = 0;
	    valX = labelX + AppContext.getInstance().getTeamFont().measureWidth(label) + 2;
	    TextUtils.drawText(profile.average, valX, labelY + 1  + (rowH - BitmapFont.current.height) / 2, g);
	    if(MainCanvas.getInstance().getHeight() > 220){
	    	labelX = labelX + (contentWidth() / 4);
	    	BitmapFont.current = AppContext.getInstance().getTeamFont();
		    BitmapFont.current.row = 0;
		    label = "SR :";
		    TextUtils.drawText(label, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
		    BitmapFont.current = AppContext.getInstance().getScoreFont();
		    BitmapFont.current.row = 0;
		    valX = labelX + AppContext.getInstance().getTeamFont().measureWidth(label) + 2;
		    TextUtils.drawText(profile.strikeRate, valX, labelY + 2  + (rowH - BitmapFont.current.height) / 2, g);
		    
	    }
	    baseY += rowH + 1;
	    // Row with 2 cells: HS
	    labelX = x + pad; valY = labelY = baseY;
	    BitmapFont.current = AppContext.getInstance().getTeamFont();
	    BitmapFont.current.row = 0;
	    label = "HS :";
	    TextUtils.drawText(label, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
	    BitmapFont.current = AppContext.getInstance().getScoreFont();
	    BitmapFont.current.row = 0;
	    valX = labelX + AppContext.getInstance().getTeamFont().measureWidth(label) + 2;
	    TextUtils.drawText(profile.highScore, valX, labelY + 2  + (rowH - BitmapFont.current.height) / 2, g);
	    
	    // Best shares the high score row. Its column is x plus half the content width, less 5 on
	    // large canvases or plus the 10 pixel pad on small ones.
	    if(MainCanvas.getInstance().getHeight() > 220){
	    	labelX = x + (contentWidth() / 2) - 5;
	    	valY = labelY = baseY;
		    label = "Best :";
		    BitmapFont.current = AppContext.getInstance().getTeamFont();
		    BitmapFont.current.row = 0;
		    TextUtils.drawText(label, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
		    BitmapFont.current = AppContext.getInstance().getScoreFont();
		    BitmapFont.current.row = 0;
		    valX = labelX + AppContext.getInstance().getTeamFont().measureWidth(label) + 2;
		    TextUtils.drawText(profile.best, valX , labelY + 2  + (rowH - BitmapFont.current.height) / 2, g);
	    }else {
	    	labelX = x + pad + ((contentWidth())/2);
	    	valY = labelY = baseY;
		    label = "Best :";
		    BitmapFont.current = AppContext.getInstance().getTeamFont();
		    BitmapFont.current.row = 0;
		    TextUtils.drawText(label, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
		    BitmapFont.current = AppContext.getInstance().getScoreFont();
		    BitmapFont.current.row = 0;
		    valX = labelX + AppContext.getInstance().getTeamFont().measureWidth(label) + 2;
		    TextUtils.drawText(profile.best, valX , labelY + 2  + (rowH - BitmapFont.current.height) / 2, g);
	    	
	    }
	    baseY += rowH + 1;
	    
	    // Row with 2 cells: Wickets
	    labelX = x + pad; valY = labelY = baseY;
	    BitmapFont.current = AppContext.getInstance().getTeamFont();
	    BitmapFont.current.row = 0;
	    label = "Wickets :";
	    TextUtils.drawText(label, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
	    BitmapFont.current = AppContext.getInstance().getScoreFont();
	    BitmapFont.current.row = 0;
	    valX = labelX + AppContext.getInstance().getTeamFont().measureWidth(label) + 2;
	    TextUtils.drawText(profile.wickets, valX, labelY + 2  + (rowH - BitmapFont.current.height) / 2, g);

	    // Avg (bowling)
	    if(MainCanvas.getInstance().getHeight() > 220){
	    	// The bowling average uses the same column as Best above, so the two line up.
	    	labelX = x + (contentWidth() / 2) - 5;
	    }else {
	    	labelX = x + pad + ((contentWidth())/2);
	    } 
	    valY = labelY = baseY;
	    label = "Avg :";
	    BitmapFont.current = AppContext.getInstance().getTeamFont();
	    BitmapFont.current.row = 0;
	    TextUtils.drawText(label, labelX, labelY + (rowH - BitmapFont.current.height) / 2, g);
	    BitmapFont.current = AppContext.getInstance().getScoreFont();
	    BitmapFont.current.row = 0;
	    valX = labelX + AppContext.getInstance().getTeamFont().measureWidth(label) + 2;
	    TextUtils.drawText(profile.bowlingAverage, valX , labelY + 2  + (rowH - BitmapFont.current.height) / 2, g);
	    
	    baseY += rowH + 1;
	}
	public final void paint(Graphics g) {
	}
	
	/**
	 * baseX copies the offsetX inherited from Widget at construction, and drawStats starts its
	 * columns from it.
	 */
	public ProfileScreen() {
		pendingRequest = null;
		profile = null;
		scrollY = 0;
		baseX = offsetX;
	}

	public final void handleKey(int key) {
	}

	public final void handleCommand(CommandLabel cmd) {
		// Back stops the ticker, clears the squad screen's request and shows the squad screen.
		// Only then does it reset this screen, which also drops the loaded profile. Every other
		// command goes to the shared screen's handler.
		if (cmd == AppContext.getInstance().backLabel) {
			if (AppContext.getInstance().ticker != null)
				AppContext.getInstance().ticker.stop();
			AppContext.getInstance().getSquadScreen().squadRequest = null;
			AppContext.getInstance().screen.showScreen(AppContext.getInstance().getSquadScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
			reset();
		} else {
			AppContext.getInstance().screen.onCommand(cmd);
		}
	}

	public final void updateSoftKeys() {
		// Only the back label is offered.
		AppContext.getInstance().screen.setSoftKeys(null, AppContext.getInstance().backLabel, true);
	}

	public final Image renderFrame(Graphics g) {
		// The table is redrawn only when needsRepaint is set, as load does on success. Otherwise
		// the offscreen image is returned as it stands.
		if (needsRepaint) {
			g.setColor(0xFFFFFF);
			// A white fill goes first so text from an earlier frame does not show through the one
			// pixel gaps between the tiled rows.
			g.fillRect(0, 0, contentWidth(), contentHeight());
			drawStats(g);
			needsRepaint = false;
		}
		return AppContext.getInstance().screen.offscreenImage;
	}
	public final void release() {
		// Leaving the screen stops the pending request, so a late reply cannot navigate, and
		// zeroes lastActivity.
		if (pendingRequest != null) {
			pendingRequest.running = false;
			pendingRequest = null;
		}
		AppContext.getInstance().lastActivity = 0;
	}

	/**
	 * Also clears the shared scheduleScreen, not only this screen's state.
	 */
	private void reset() {
		pendingRequest = null;
		profile = null;
		AppContext.getInstance().scheduleScreen = null;
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * Holder for the parsed strings. Every field starts empty, so a reply that fails partway
	 * leaves blank text for the fields not yet read rather than null.
	 */
	private static final class Profile {
		public String shortName, fullName, innings, notOut, runs, hundreds;
		public String fifties, average, highScore, wickets, bowlingAverage, strikeRate;
		public String best;

		public Profile() {
			shortName = "";
			fullName = "";
			innings = "";
			notOut = "";
			runs = "";
			hundreds = "";
			fifties = "";
			average = "";
			highScore = "";
			wickets = "";
			bowlingAverage = "";
			strikeRate = "";
			best = "";
		}
	}
}
