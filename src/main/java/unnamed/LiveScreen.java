/*
 * Shows the list of live matches and lets the user open the scorecard of the selected one. load
 * parses a match count and per-match records from the stream into matches and matchesById, deletes
 * "ads" stores whose match is no longer listed, and rebuilds the pager. renderFrame then draws the
 * visible rows, and the selected row's three text lines go to the shared ticker. handleKey moves
 * the selection, and handleCommand or FIRE stops the running loader before moving to another
 * screen. selectedMatchId and selectedMatchState are set only while the selected row is drawn, so
 * commands act on the row last painted.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LiveScreen extends Widget implements DataListener {

	/**
	 * Absolute index into matches, not relative to the pager's first visible row.
	 */
	private int selectedIndex = 0;
	
	/**
	 * Running y of the next row while drawMatches walks the visible rows.
	 */
	private int drawY = 0;
	
	public static int selectedMatchId = 0;
	public static int selectedMatchState = 0;

	/**
	 * Matches in stream order; the pager and selectedIndex index into it.
	 */
	private Vector matches = null;
	
	//list pager for select item
	public Scroller pager = null;
    //network request thread
	public RequestThread loader = null;
	
	private MatchData currentMatch = null;
	
	/**
	 * Keyed by Integer.toString(id), so a reload can update an existing MatchData in place.
	 */
	public Hashtable matchesById = new Hashtable<Object, Object> ();

	/**
	 * Every branch that leaves this screen sets loader.running to false first, so a late response
	 * cannot switch the view back here.
	 */
	public void handleCommand(final CommandLabel command){
		
		if(command == AppContext.getInstance().backLabel){		
					
			if(AppContext.getInstance().ticker != null) AppContext.getInstance().ticker.stop();		
					
			AppContext.liveDataShown = false;			
						
			selectedIndex = 0;
			
			if(loader != null){						
				
				AppContext.getInstance().lastActivity = System.currentTimeMillis();
						
				loader.running = false;
				loader = null;
			
			}
			
			// Dropping the menu's scroller makes the main menu rebuild it when it is shown again.
			AppContext.getInstance().mainMenu.scroller = null;
			AppContext.getInstance().screen.showScreen(AppContext.getInstance().mainMenu, 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());	
			
			// Clears the lists and AppContext's reference to this screen; it runs after
			// showScreen, so the main menu is already current.
			clearState();
		
		} else if(command == AppContext.getInstance().selectLabel){
			
			if(loader != null){						
				
				AppContext.getInstance().lastActivity = System.currentTimeMillis();
						
				loader.running = false;
				loader = null;
			
			}
		
			AppContext.liveDataShown = false;
		
			// Uses the id recorded by the last drawMatches pass, not selectedIndex.
			RequestSender.requestLiveScorecard(AppContext.getInstance().getLiveCardScreen(), LiveScreen.selectedMatchId, 0);
			
		} else if(command == AppContext.getInstance().okLabel){
			
			AppContext.getInstance().getLiveCardScreen().active = true;
						
			AppContext.getInstance().screen.altMode = false;
			
			super.screen.refresh();
			
			// The flag is cleared before the form is shown, so the form appears once per pending
			// registration.
			if(AppContext.registrationPending){
				
				AppContext.registrationPending = false;
				
				AppContext.getInstance().display.setCurrent(AppContext.getInstance().getRegisterForm());
				
				if(loader != null){						
					
					AppContext.getInstance().lastActivity = System.currentTimeMillis();
							
					loader.running = false;
					loader = null;
				
				}
			}
		
		} else if(command == AppContext.getInstance().cancelLabel){
	
			// In alt mode, cancel only leaves that mode; the request and loader screen are left
			// alone.
			if(AppContext.getInstance().screen.altMode){
				
				AppContext.getInstance().screen.altMode = false;
				
				super.screen.refresh();
				
			} else {				
				// A running load is cancelled; with no loader, cancel instead issues a new live
				// matches request for this screen.
				if(loader != null){
					release();
					
					AppContext.getInstance().lastActivity = System.currentTimeMillis();
					
				} else {  
				
					RequestSender.requestLiveMatches(this, 3000);			
				}
				
				if(AppContext.getInstance().getLiveCardScreen().activeRequest != null){
				
					AppContext.getInstance().getLiveCardScreen().activeRequest.running = false;	
					AppContext.getInstance().getLiveCardScreen().activeRequest = null;
					AppContext.getInstance().lastActivity = System.currentTimeMillis();
				}
			
				AppContext.getInstance().getLoaderScreen().release();
			}
			
		} else if(command == AppContext.getInstance().updateLabel){ 
		
			AppContext.getInstance().screen.altMode = false;
			AppContext.getInstance().openPlatformLink(); 
			
		} else {	
		
			AppContext.getInstance().screen.onCommand(command);	
		}
		
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	public void handleKey(final int key){
	
		// Keys are ignored until the pending frame is drawn, so the selection and pager cannot
		// move twice between repaints.
		if(AppContext.getInstance().screen.altMode || AppContext.getInstance().getLoaderScreen().visible || needsRepaint) return;
		
		switch (AppContext.getInstance().screen.getGameAction(key)){
			case Canvas.UP:
		
				if(selectedIndex > 0){
									
					selectedIndex--;
				
					// Scrolls only when the selection moves above the first visible row.
					if(selectedIndex < pager.index) pager.scrollUp();
				
					needsRepaint = true;
				
					super.screen.refresh();
				}							
			break;
		
			case Canvas.DOWN:
		
				if(selectedIndex < pager.count -1){
									
					selectedIndex++;
				
					// Scrolls one row once the selection passes the last visible row.
					if((selectedIndex >= pager.end - 1 && pager.scrollable)) if(selectedIndex >= pager.end) pager.scrollDown();
				
					needsRepaint = true;
				
					super.screen.refresh();						
				}							
			break;
			
			case Canvas.FIRE:
			
				if(loader != null){						
				
					AppContext.getInstance().lastActivity = System.currentTimeMillis();
						
					loader.running = false;
					loader = null;			
				}			
				AppContext.liveDataShown = false;
		
				RequestSender.requestLiveScorecard(AppContext.getInstance().getLiveCardScreen(), LiveScreen.selectedMatchId, 0);
				
				System.gc();
				Runtime.getRuntime().gc();
		
			break;
		}
		
	}

	public Image renderFrame(final Graphics g) {
								
		if(needsRepaint){		

			if(pager == null){
			
				// One row uses the tall selected background and the others the small one plus a 1
				// pixel gap. For example, a height of 200, a selected height of 60 and a small
				// height of 19 give (200-60)/20+1 = 8 rows.
				int visibleRows = (contentHeight() - AppContext.getInstance().getImageStore().selectedRowBg().getHeight())/(AppContext.getInstance().getImageStore().getLiveSmallBg().getHeight()+1) + 1;

				pager = new Scroller(matches.size(), contentHeight(), visibleRows);
			}
								
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, contentWidth(), contentHeight());
		
			//render matches
			drawMatches(g);			
		
			needsRepaint = false;
		}
				
		return AppContext.getInstance().screen.offscreenImage;
	}

	//render matches
	private void drawMatches(final Graphics g){
							
		drawY = 1;		
		
		for(int index = pager.index; index < pager.end; index++){
		
			currentMatch = null;
			currentMatch = (MatchData)matches.elementAt(index);
													
			BitmapFont.current = AppContext.getInstance().getTeamFont();
				
			if(index == selectedIndex){
				
					BitmapFont.current.row = 0;

					//draw tag highlight
					g.drawImage(AppContext.getInstance().getImageStore().selectedRowBg(), 0, drawY, 0);					
					
					// The selected row is drawn by the ticker, not by g. Each item's y adds the
					// header height, the same offset passed to showScreen for this widget.
					int rowTop = drawY;
					// Splits the highlight into three lines. A height of 60 gives a step of 20, so
					// result, format and venue start at rowTop+6, rowTop+25 and rowTop+44.
					int lineStep = AppContext.getInstance().getImageStore().selectedRowBg().getHeight()/3;
					
					// Stopped before the new items are added and restarted after all three, so
					// only the current selection's text scrolls.
					AppContext.getInstance().ticker.stop();
					
					TextItem item1 = new TextItem(currentMatch.result, 5, rowTop + 6 + AppContext.getInstance().getImageStore().getCcHeader().getHeight(), contentWidth() - 10, AppContext.getInstance().getTeamFont().height + 2, AppContext.getInstance().getTeamFont(), 0, (byte) 0);
					AppContext.getInstance().ticker.addTask(item1);
					
					int lineY = rowTop + lineStep + 4;
					
					BitmapFont.current = AppContext.getInstance().getTeamFont();
				
					BitmapFont.current.row = 0;

					TextItem item2 = new TextItem(currentMatch.format, 5, lineY + 1 + AppContext.getInstance().getImageStore().getCcHeader().getHeight(), contentWidth() - 10, AppContext.getInstance().getScoreFont().height + 2, AppContext.getInstance().getScoreFont(), 0, (byte) 0);
					AppContext.getInstance().ticker.addTask(item2);
					
					TextItem item3 = new TextItem(currentMatch.venue, 5, lineY + lineStep + AppContext.getInstance().getImageStore().getCcHeader().getHeight(), contentWidth() - 10, AppContext.getInstance().getScoreFont().height + 2, AppContext.getInstance().getScoreFont(), 0, (byte) 0);
					AppContext.getInstance().ticker.addTask(item3);
					
								
					// Commands and FIRE read these statics to know which match to open.
					LiveScreen.selectedMatchId = currentMatch.id;
					LiveScreen.selectedMatchState = currentMatch.status;
					drawY += AppContext.getInstance().getImageStore().selectedRowBg().getHeight() + 1;

					AppContext.getInstance().ticker.start();
								
			} else {
				
					g.drawImage(AppContext.getInstance().getImageStore().getLiveSmallBg(), 0, drawY, 0);
					
					BitmapFont.current.row = 0;
					
				
					BitmapFont.current = AppContext.getInstance().getTeamFont();
					
					TextUtils.drawText(currentMatch.result, 5, drawY + (AppContext.getInstance().getImageStore().getLiveSmallBg().getHeight() - AppContext.getInstance().getTeamFont().height)/2, g);
					
					drawY += AppContext.getInstance().getImageStore().getLiveSmallBg().getHeight() + 1;
			}							
		}
		
		//scrollbar
		if(pager.scrollable){
			
			AppContext.getInstance().drawScrollBar(g, contentWidth() - 4, 0, pager.trackLength, pager.unit, pager.offset);					
		}			
	}

	public void paint(Graphics g2) {}

	public void load(final InputStream input) {
	
		try {
					
			if(AppContext.getInstance().ticker != null) AppContext.getInstance().ticker.stop();
			
			AppContext.getInstance().getImageStore().clear();
															
			// Starts a fresh list on every load; pager and selection are rebuilt or clamped below.
			matches = null;														
			matches = new Vector();
			matches.removeAllElements();
			
			AppContext.getInstance().getDataStore();
						
			// Store names are read before parsing, for the cleanup after the match loop.
			String [] storeNames = AdsUtil.listNames();
			
			currentMatch = null;
			MatchData match = null;
			Hashtable results = null;
		
			StreamReader reader = new StreamReader();
			// The stream starts with a count. A value of 0 or less means an error code, two
			// strings, and one extra string for codes 12 and 22.
			int amount = reader.readInt(input);
		
			if(amount <= 0) { 
				int errorCode = reader.readInt(input);
				
				String error = reader.readString(input);
				String warning = reader.readString(input);
				
				if(errorCode == 12){
					AppContext.redirectUrl =  reader.readString(input);				
				} else if(errorCode == 22){
					AppContext.getInstance().screen.pendingMessage = reader.readString(input);
				} 
				
				if(loader != null){			
					
					loader.running = false;
					loader = null;
				
					AppContext.getInstance().lastActivity = 0;
				}
				
				AppContext.getInstance().screen.showScreen(AppContext.getInstance().mainMenu, 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
				
				AppContext.getInstance().getNotifier().show(errorCode, error, warning, true);	
									
				return;
			
			}

			// Set only after a valid count and cleared on failure, back, select and FIRE.
			// updateSoftKeys reads it to choose the commands.
			AppContext.liveDataShown = true;
			
			for(int i=0; i<amount; i++){
				
				// Built from scratch each load, so ids missing from this response drop out of
				// matchesById.
				if(results == null) results = new Hashtable();
				
				final int matchId = reader.readInt(input);
				// An existing record for this id is reused and its fields are overwritten.
				match = (MatchData)matchesById.get(Integer.toString(matchId));				
				
				currentMatch = match != null ? match : new MatchData();				
				
				currentMatch.id = matchId;
				currentMatch.status = reader.readInt(input);
				
				currentMatch.series = reader.readString(input);			
				currentMatch.note = reader.readString(input);
				currentMatch.venue = reader.readString(input);
				
				currentMatch.teamA = reader.readString(input);
				currentMatch.teamB = reader.readString(input);
				currentMatch.format = reader.readString(input);
				
				// Unselected rows show only this "A v B" text.
				currentMatch.result = currentMatch.teamA + " v " + currentMatch.teamB;	
												
				currentMatch.toss = currentMatch.format;
			
				results.put(Integer.toString(matchId), currentMatch);
				matches.addElement(currentMatch);
			}

			// Replaced only after every record has parsed; an exception keeps the previous table.
			matchesById = results;
			
			boolean found = false;
			
			// An "ads" store is kept only if its suffix equals a listed id, and any other name is
			// always kept. For stores "ads7", "ads9" and "prefs" with matches 7 and 8, only "ads9"
			// is deleted.
			for(int i =0; i < storeNames.length; i++){
				found = false;
				
				for(int j =0; j < amount; j++){
					
					if(storeNames[i].startsWith("ads")){
						currentMatch = (MatchData)matches.elementAt(j);
				
						if(storeNames[i].equals("ads" + currentMatch.id)) found = true;
					} else found = true;	
									
				}
				if(!found) AppContext.getInstance().getDataStore().deleteStore(storeNames[i]);
			}
		
			pager = null;			
						
			int visibleRows = (contentHeight() - AppContext.getInstance().getImageStore().selectedRowBg().getHeight())/(AppContext.getInstance().getImageStore().getLiveSmallBg().getHeight() + 1) + 1;

			pager = new Scroller(matches.size(), contentHeight(), visibleRows);
			// The selection stays on its row (the last one if the list shrank) and in view.
			if(selectedIndex >= matches.size()) selectedIndex = matches.size() - 1;
			while(selectedIndex >= pager.end) pager.scrollDown();
			
			needsRepaint = true;
			
			Runtime.getRuntime().gc();
			System.gc();
											
			// Shows this screen only if the request was not cancelled meanwhile.
			if(loader != null && loader.running)
				AppContext.getInstance().screen.showScreen(AppContext.getInstance().getLiveScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
						
		} catch(Exception e){
		
			// Any parse failure leaves the data hidden, stops the loader and tells the user to
			// retry.
			AppContext.liveDataShown = false;
			
			if(loader != null){			
					
				loader.running = false;
				loader = null;				
			}
							
			Runtime.getRuntime().gc();
			System.gc();
			
			AppContext.getInstance().getNotifier().show(5, "Info", "Live matches info is not available. Please retry later.", true);
						
			e.printStackTrace(); 
		}
	}
	
	public void updateSoftKeys(){
							
		// Only cancel is offered while the loader screen covers a screen that has no data yet.
		if(AppContext.getInstance().getLoaderScreen().visible && !AppContext.liveDataShown){ 
		
			AppContext.getInstance().screen.setSoftKeys(null, AppContext.getInstance().cancelLabel, true);
			
		} else {
		
			AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().selectLabel, AppContext.getInstance().backLabel, true);
		}
	}
	
	public void setConnection(final RequestThread thread){	
	
		loader = thread;
	}
	
    //release resources
    public void release(){
				
		if(loader != null){	
						
			loader.running = false;	
			loader = null;
			
		}
		
		AppContext.getInstance().lastActivity = 0;
    }
	
	/**
	 * Drops references to this screen's data and to the screen itself from AppContext, so a later
	 * visit starts from an empty screen.
	 */
	private void clearState(){
		
		matches = null;	
		pager = null;
		loader = null;
		currentMatch = null;
		AppContext.getInstance().liveScreen = null;
		
		System.gc();
		Runtime.getRuntime().gc();
	}
}
