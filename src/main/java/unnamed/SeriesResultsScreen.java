/*
 * Shows a series' results list and, when the response asks for it, a points table on a second tab.
 * load reads the results, then a flag that decides whether the tabs show and whether a points
 * table follows in the same stream. renderFrame draws the tab bar and one of the two lists through
 * a shared pager. LEFT and RIGHT switch tabs by discarding the pager and resetting the selection,
 * so the next frame rebuilds the pager for the other list. Back returns to the results screen and
 * drops all state.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SeriesResultsScreen extends Widget implements DataListener {

	/**
	 * Running y while rows are drawn; it starts at 20 under the tab bar and at 0 without it.
	 */
	private int scrollY = 0;
	/**
	 * Index into results on the results tab, or into tableRows on the points tab.
	 */
	private int selectedRow = 0; //selected row index
	
	private int rowHeight = AppContext.getInstance().getImageStore().getSelectedRowImage().getHeight() + 1;
	
	private Vector results = null;
	
	//list pager for select item
	public Scroller pager = null;
    //network request thread
	private RequestThread loader = null;
	
	private MatchData currentResult = null;
	
	private ItemList pointsTable = null;
	/**
	 * Flattened points table: a "1"-prefixed title, a "2" header marker, then MatchData rows per
	 * group.
	 */
	private Vector tableRows = null;
	
	private ItemList newPointsTable = null;
	private InfoRecord currentGroup = null;
	
	private int showPointsFlag = 0;
	private boolean showingPoints = false;
	private TabBar tabBar = null;

	public void handleKey(final int key){
	
		if(AppContext.getInstance().screen.altMode || AppContext.getInstance().getLoaderScreen().visible || needsRepaint) return;
		
		switch (AppContext.getInstance().screen.getGameAction(key)){
			case Canvas.UP:
				
				// On the points tab the selection never goes above row 2, the first team row after
				// the first title and header.
				if(showingPoints && selectedRow > 2){
									
					selectedRow--;					
				
				} else if(!showingPoints && selectedRow > 0) selectedRow--;	
				
				// At row 2 with rows hidden above, scrolling up reveals the first title and header
				// rows.
				if(showingPoints) if(selectedRow == 2 && pager.index > 0) pager.scrollUp();																						
				
				if(selectedRow < pager.index) pager.scrollUp();
				
				needsRepaint = true;
				
				super.screen.refresh();
										
			break;
		
			case Canvas.LEFT:
	
				if(tabBar != null){
					
					AppContext.getInstance().ticker.stop();
				
					// Any tab change returns to row 0 of the results with a fresh pager.
					tabBar.selectPrevious();																			
					
					pager = null;
															
					showingPoints = false;
																						
					needsRepaint = true;					
					selectedRow = 0;
					
					super.screen.refresh();
				}
			break;
		
			case Canvas.RIGHT:
	
				if(tabBar != null){
					
					AppContext.getInstance().ticker.stop();
				
					tabBar.selectNext();					
					
					pager = null;
				
					// Points mode is entered on each RIGHT, with the selection on the first team
					// row.
					showingPoints = true;
										
					needsRepaint = true;
					
					selectedRow = 2;
					
					super.screen.refresh();
				}
			break;
		
			case Canvas.DOWN:
								
				if(selectedRow < pager.count -1){
									
					selectedRow++;							
					
					// Scrolls one row once the selection moves past the last visible row.
					if((selectedRow >= pager.end && pager.scrollable)) 
						if(selectedRow >= pager.end - 1) pager.scrollDown();
				
					needsRepaint = true;
				
					super.screen.refresh();
				}
						
			break;
		}
			
	}

	public void handleCommand(final CommandLabel command){
		
		if(command == AppContext.getInstance().backLabel){
		
			selectedRow = 0;
						
			AppContext.getInstance().ticker.stop();
			
			// Marked dirty so the results screen redraws itself when shown again.
			AppContext.getInstance().getResultsScreen().needsRepaint = true;
		
			if(loader != null){			
					
				loader.running = false;
				loader = null;				
			}
			
			// Nulling the scroller makes the results screen rebuild it on its next frame.
			AppContext.getInstance().getResultsScreen().scroller = null;
			AppContext.getInstance().screen.showScreen(AppContext.getInstance().getResultsScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());				
			
			clearState();
			
		} else {									
		
			AppContext.getInstance().screen.onCommand(command);		
		}
	}
	
	public Image renderFrame(final Graphics g) {
		
		if(needsRepaint){		
		
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, contentWidth(), contentHeight());
			
			if(AppContext.getInstance().showPointsTabs){
				
				if(tabBar == null) {
				
					tabBar = new TabBar(0, 0, contentWidth(), contentHeight());
					tabBar.addItem(0, null, "Results");
					tabBar.addItem(1, null, "P. Table");	
				}
				
				//render tabs menu
				tabBar.paint(g);
				
				// Leaves room for the tab bar above the list.
				scrollY = 20;
				
				if(showingPoints) {
					drawPointsTable(g);
				}
				else drawResults(g);
			
			} else {
			
				scrollY = 0;
				
				drawResults(g);	
			}
		
			//scrollbar
			if(pager != null && pager.scrollable)	AppContext.getInstance().drawScrollBar(g, contentWidth() - 4, 20, pager.trackLength, pager.unit, pager.offset);
									
			needsRepaint = false;
		}
				
		return AppContext.getInstance().screen.offscreenImage;
	}

	//render points table
	private void drawPointsTable(final Graphics g){
									
		// Built once per screen from the parsed table; later frames reuse it.
		if(tableRows == null) buildTableRows();
									
		if(pager == null){				
							
			// Rows per page count the tab bar's 20 pixels out. A height of 200 with a 29 pixel row
			// image gives 180/30 = 6 rows.
			pager = new Scroller(tableRows.size(), contentHeight() - 20, (contentHeight() - 20)/(AppContext.getInstance().getImageStore().getSelectedRowImage().getHeight()+1));
			
			// Asks for another frame now that the pager exists.
			super.screen.refresh();
		}
		
		scrollY = 20;
			
		for(int i=pager.index; i < pager.end; i++){
			
			// Team rows are the MatchData elements; string elements are group titles or column
			// headers.
			if(tableRows.elementAt(i) instanceof MatchData){
	
				currentResult = (MatchData)tableRows.elementAt(i);
			
				if(i == selectedRow){
					
					g.drawImage(AppContext.getInstance().getImageStore().getSelectedRowImage(), 0, scrollY, 0);
				
					BitmapFont.current = AppContext.getInstance().getTeamFont();
				
					BitmapFont.current.row = 0;
					
					TextUtils.drawText(currentResult.playerOfMatch, 2, scrollY + 5, g);
									
					// Takes a 20 pixel wide slice of the flags strip at getTeamIndex times 20,
					// keyed by the team name.
					g.drawRegion(AppContext.getInstance().getImageStore().getFlagsImage(), AppContext.getInstance().getTeamIndex(currentResult.playerOfMatch.toString())*20, 0, 20, AppContext.getInstance().getImageStore().getFlagsImage().getHeight(), 0, 26, scrollY + 4, 0);								
					
					// The six stats go in columns 3 to 8, under the P, W, L, T, Pt and NR headings
					// drawn for "2" rows.
					TextUtils.drawText(currentResult.umpires, AppContext.getInstance().screen.columnWidth()*3 + 4, scrollY + 5, g);				
						
					TextUtils.drawText(currentResult.referee, AppContext.getInstance().screen.columnWidth()*4 + 4, scrollY + 5, g);					
					
					TextUtils.drawText(currentResult.weather, AppContext.getInstance().screen.columnWidth()*5 + 4, scrollY + 5, g);					
					
					TextUtils.drawText(currentResult.commentary, AppContext.getInstance().screen.columnWidth()*6 + 4, scrollY + 5, g);				
					
					TextUtils.drawText(currentResult.toss2, AppContext.getInstance().screen.columnWidth()*7 + 4, scrollY + 5, g);					
										
					TextUtils.drawText(currentResult.pitch, AppContext.getInstance().screen.columnWidth()*8 + 4, scrollY + 5, g);					
										
					scrollY += AppContext.getInstance().getImageStore().getSelectedRowImage().getHeight() + 1;
																				
				} else {
			
					g.drawImage(AppContext.getInstance().getImageStore().getFullscoreNor(), 0, scrollY, 0);	
						
					BitmapFont.current = AppContext.getInstance().getScoreFont();
				
					BitmapFont.current.row = 0;
					
					TextUtils.drawText(currentResult.playerOfMatch, 2, scrollY + 5, g);
										
					g.drawRegion(AppContext.getInstance().getImageStore().getFlagsImage(), AppContext.getInstance().getTeamIndex(currentResult.playerOfMatch.toString())*20, 0, 20, AppContext.getInstance().getImageStore().getFlagsImage().getHeight(), 0, 26, scrollY + 4, 0);				
					
					TextUtils.drawText(currentResult.umpires, AppContext.getInstance().screen.columnWidth()*3 + 4, scrollY + 5, g);				
					
					TextUtils.drawText(currentResult.referee, AppContext.getInstance().screen.columnWidth()*4 + 4, scrollY + 5, g);					
										
					TextUtils.drawText(currentResult.weather, AppContext.getInstance().screen.columnWidth()*5 + 4, scrollY + 5, g);					
										
					TextUtils.drawText(currentResult.commentary, AppContext.getInstance().screen.columnWidth()*6 + 4, scrollY + 5, g);				
										
					TextUtils.drawText(currentResult.toss2, AppContext.getInstance().screen.columnWidth()*7 + 4, scrollY + 5, g);					
										
					TextUtils.drawText(currentResult.pitch, AppContext.getInstance().screen.columnWidth()*8 + 4, scrollY + 5, g);					
					
					scrollY += AppContext.getInstance().getImageStore().getSelectedRowImage().getHeight() + 1;			
				}
			} else if(tableRows.elementAt(i).toString().startsWith("1")){
				
				String groupTitle = tableRows.elementAt(i).toString();
				
				BitmapFont.current = AppContext.getInstance().getAppFont();
				BitmapFont.current.row = 0;
				
				// Drops the "1" marker before drawing the group name.
				TextUtils.drawText(groupTitle.substring(1, groupTitle.length()), 5, scrollY, g);
						
				scrollY += AppContext.getInstance().getImageStore().getSelectedRowImage().getHeight() + 1;			
			
			} else if(tableRows.elementAt(i).toString().startsWith("2")){
						
				BitmapFont.current = AppContext.getInstance().getAppFont();
				BitmapFont.current.row = 0;
				
				TextUtils.drawText("P", AppContext.getInstance().screen.columnWidth()*3 + 4, scrollY, g);
				
				TextUtils.drawText("W", AppContext.getInstance().screen.columnWidth()*4 + 4, scrollY, g);					
						
				TextUtils.drawText("L", AppContext.getInstance().screen.columnWidth()*5 + 4, scrollY, g);					
				
				TextUtils.drawText("T", AppContext.getInstance().screen.columnWidth()*6 + 4, scrollY, g);
				
				TextUtils.drawText("Pt", AppContext.getInstance().screen.columnWidth()*7 + 4, scrollY, g);					
						
				TextUtils.drawText("NR", AppContext.getInstance().screen.columnWidth()*8 + 4, scrollY, g);					
	
				scrollY += AppContext.getInstance().getImageStore().getSelectedRowImage().getHeight() + 1;			
			}
		}	
	}

	//convert points table data to vector format
	private void buildTableRows(){
		
		// With two groups of 3 and 4 teams this gives 2+3+2+4 = 11 rows, with team rows at 2 to 4
		// and 7 to 10.
		tableRows = new Vector();
		tableRows.removeAllElements();
		
		// An absent table gives an empty row list.
		for(int i=0; pointsTable != null && i < pointsTable.size; i++){
		
			currentGroup = (InfoRecord)pointsTable.get(i);
			
			tableRows.addElement("1" + currentGroup.region);
			tableRows.addElement("2");
			
			for(int j=0; j < currentGroup.tags.size(); j++){
			
				currentResult = (MatchData)currentGroup.tags.elementAt(j);
			
				tableRows.addElement(currentResult);
			}
		}
	}

	//parse team statistics details(points table details)
	private void parsePointsTable(final InputStream input, final StreamReader reader){
		
		// Parsed into a new list and assigned to pointsTable only after every group is read, so a
		// failure keeps the previous table.
		newPointsTable = new ItemList();
					
		try {
		
			// Format: a group count, then per group a name, a team count and seven strings per
			// team.
			int teams = reader.readInt(input);
			
			// A count of 0 or less shows the "not available" message and leaves pointsTable
			// unchanged.
			if(teams > 0){				
						
				for(int i=0; i<teams; i++){
					
					InfoRecord group = new InfoRecord();				
					
					group.region = reader.readString(input);
				
					int players = reader.readInt(input);
					
					for(int j=0; j<players; j++){				

						MatchData tag = new MatchData();

						tag.playerOfMatch = reader.readString(input);
						tag.umpires = reader.readString(input);
						tag.referee = reader.readString(input);
						tag.weather = reader.readString(input);
						tag.commentary = reader.readString(input);
						tag.toss2 = reader.readString(input);
						tag.pitch = reader.readString(input);
						
						group.tags.addElement(tag);	
					}
					
					newPointsTable.add(group);
				}
			
				pointsTable = newPointsTable;
			
			} else {
				
				System.gc();
				Runtime.getRuntime().gc();
			
				AppContext.getInstance().getNotifier().show(5, "Info", "Points table is not available. Please retry later.", true);			
			}						
			
		} catch(Exception e){
		
			Runtime.getRuntime().gc();
			
			AppContext.getInstance().getNotifier().show(5, "Info", "Points table is not available. Please retry later.", true);		
		}	
	}

	public void load(final InputStream input) {

			// Stops the ticker first, so no scrolling text from the old list runs while it is
			// replaced.
			if(AppContext.getInstance().ticker != null) AppContext.getInstance().ticker.stop();
			
			AppContext.getInstance().getImageStore().clear();										

			StreamReader reader = new StreamReader();
				
			parseResults(input, reader);
	}
	
	//parse results
	private void parseResults(final InputStream input, final StreamReader reader){
	
		try {
					
			// Format: a count, then a title string and a second string per result, then an int
			// flag and an optional points table.
			int amount = reader.readInt(input);

			// An empty response keeps the previous results, stops the loader and tells the user to
			// retry.
			if(amount == 0) {
			
				AppContext.getInstance().liveScreen.needsRepaint = true;
			
				AppContext.getInstance().getNotifier().show(5, "Info", "Results info is not available. Please retry later.", true);
			
				AppContext.getInstance().loaderScreen = null;	
			
				if(loader != null){			
					
					loader.running = false;
					loader = null;				
				}
				
				System.gc();
				Runtime.getRuntime().gc();
				
				return;
			}

			results = null;
			results = new Vector();
			results.removeAllElements();
			
			for(int i=0; i<amount; i++){
			
				currentResult = new MatchData();
				
				currentResult.title = reader.readString(input);
				currentResult.pitch = reader.readString(input);
				
				// The row text joins both strings with a space, e.g. "Final Won by 5 runs".
				currentResult.result = currentResult.title + " " + currentResult.pitch;
				
				results.addElement(currentResult);
			}
		
			showPointsFlag = reader.readInt(input);
			
			// A flag of 0 hides the tabs, and 1 shows them and reads the points table. Any other
			// value leaves showPointsTabs as it was and reads nothing more.
			if(showPointsFlag == 0){
			
				AppContext.getInstance().showPointsTabs = false;
			
			} else if(showPointsFlag == 1){
				
				AppContext.getInstance().showPointsTabs = true;
				parsePointsTable(input, reader);
			}				
			
			needsRepaint = true;
						
			System.gc();
			Runtime.getRuntime().gc();
			
			// If the loader is still running, the view switches to the series results screen.
			if(loader != null && loader.running)
				AppContext.getInstance().screen.showScreen(AppContext.getInstance().getSeriesResultsScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
			
		} catch(Exception e){
			
			Runtime.getRuntime().gc();
					
			AppContext.getInstance().getNotifier().show(5, "Info", "Results info is not available. Please retry later.", true);
		}
	}

	public void paint(Graphics g2) {}

	public void setConnection(final RequestThread obj){	
	
		loader = obj;
	}

	//draw match info
	private void drawResults(final Graphics g){
		
		if(pager == null){
		
			// Rows per page after the 20 pixels reserved at the top, at rowHeight per row.
			int barHeight = (contentHeight() - 20)/rowHeight;

			pager = new Scroller(results.size(), contentHeight() - 20, barHeight);
		}
												
		for(int index=pager.index; index < pager.end; index++){
			
			currentResult = (MatchData)results.elementAt(index);
			
			BitmapFont.current = AppContext.getInstance().getScoreFont();
			
			BitmapFont.current.row = 0;
					
			//render match info
			if(index == selectedRow){
			
					BitmapFont.current = AppContext.getInstance().getTeamFont();
				
					BitmapFont.current.row = 0;
					
					g.drawImage(AppContext.getInstance().getImageStore().getSelectedRowImage(), 0, scrollY, 0);						
					
					AppContext.getInstance().ticker.stop();
					
					// The selected row scrolls through the ticker; its y adds the header height,
					// the same offset passed to showScreen.
					TextItem item = new TextItem(currentResult.result, 5, AppContext.getInstance().getImageStore().getCcHeader().getHeight() + scrollY + 4, contentWidth() - 14, BitmapFont.current.height + 2, BitmapFont.current, 0, (byte) 0);
					AppContext.getInstance().ticker.addTask(item);
				
					AppContext.getInstance().ticker.start();
				
					scrollY += rowHeight;			
				
			} else {
						
					g.drawImage(AppContext.getInstance().getImageStore().getFullscoreNor(), 0, scrollY, 0);			
					
					// Clips the text of unselected rows 14 pixels short of the right edge, where
					// the scrollbar is drawn at contentWidth minus 4.
					g.setClip(5, scrollY, contentWidth() - 14, AppContext.getInstance().getImageStore().getFullscoreNor().getHeight());
															
					//render match info	
					TextUtils.drawText(currentResult.result, 5, scrollY + 4, g);
					
					// Restores the full clip so later rows and the scrollbar draw in full.
					g.setClip(0, 0, contentWidth(), contentHeight());
															
					scrollY += rowHeight;
			}
		}
	}

	public void updateSoftKeys(){
		
		// Back is the only command, since selecting a row opens nothing.
		AppContext.getInstance().screen.setSoftKeys(null, AppContext.getInstance().backLabel, true);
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
	 * Drops every parsed list and the tab bar, so a later visit rebuilds them, and clears
	 * AppContext's loader screen reference.
	 */
	private void clearState(){
		
		results = null;
		pager = null;
		loader = null;
		currentResult = null;
		pointsTable = null;
		tableRows = null;	
		newPointsTable = null;
		currentGroup = null;
		tabBar = null;
		AppContext.getInstance().loaderScreen = null;
		
		System.gc();
		Runtime.getRuntime().gc();
	}
}
