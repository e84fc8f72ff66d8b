/*
 * Lists the inning and run rate graphs of one match and requests the chosen graph. setInnings
 * fixes the match id and builds the entries; handleKey moves the selection; renderFrame redraws
 * the list only when needsRepaint is set. Select or FIRE passes the index to openGraph, which
 * turns it into a graph number for RequestSender.requestGraph. Back returns to the live scorecard
 * and drops this menu's references.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InningGraphMenu extends Widget
{

	    private int graphMatchId;
	    private int graphMatchState;
	    private String graphNames[];
	    private int selected;

	    public InningGraphMenu()
	    {
	        graphMatchId = 0;
	        graphMatchState = 0;
	        graphNames = null;
	        selected = 0;
	    }

	    /**
	     * matchState 0 gives three entries, any other value five. It must run before handleKey or
	     * renderFrame, which read graphNames.length.
	     */
	    public final void setInnings(int matchId, int matchState)
	    {
	        graphMatchState = matchState;
	        graphMatchId = matchId;
	        if(matchState == 0)
	            graphNames = (new String[] {
	                "1st Inning Graph", 
	                "2nd Inning Graph", 
	                "RunRate Graph"
	            });
	        else
        graphNames = (new String[] {
            "1st Inning Graph", 
            "2nd Inning Graph", 
            "3rd Inning Graph", "4th Inning Graph",
            "RunRate Graph"
        });
	    }

	    public final void paint(Graphics g)
	    {
	    }

	    public final void handleCommand(CommandLabel cmd)
	    {
	        if(cmd == AppContext.getInstance().selectLabel)
	        {
	            openGraph(selected);
	            return;
	        }
	        if(cmd == AppContext.getInstance().backLabel)
	        {
	            AppContext.getInstance().ticker.stop();
	            AppContext.liveDataShown = false;
	            AppContext.getInstance().getLiveCardScreen().needsRepaint = true;
	            AppContext.getInstance().getLiveCardScreen().screen = null;
	            // The live screen is marked for repaint and its screen field cleared before the
	            // scorecard for LiveScreen.selectedMatchId is requested and shown below the
	            // header.
	            RequestSender.requestLiveScorecard(AppContext.getInstance().getLiveCardScreen(), LiveScreen.selectedMatchId, 3000L);
	            AppContext.getInstance().screen.showScreen(AppContext.getInstance().getLiveCardScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
	            // Runs after the live screen is shown; AppContext then no longer holds this menu.
	            releaseGraphs();
	            return;
	        } else
	        {
	            AppContext.getInstance().screen.onCommand(cmd);
	            return;
	        }
	    }

	    public final void updateSoftKeys()
	    {
	        AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().selectLabel, AppContext.getInstance().backLabel, true);
	    }

	    public final void handleKey(int keynum)
	    {
	        // Keys are ignored while a repaint is pending, so a quick repeat cannot move the
	        // selection twice before a frame is drawn.
	        if(AppContext.getInstance().screen.altMode || AppContext.getInstance().getLoaderScreen().visible || needsRepaint)
	            return;
	        switch(super.screen.getGameAction(keynum))
	        {
	        case Canvas.UP:
	            if(selected > 0)
	            {
	                selected--;
	                needsRepaint = true;
	                super.screen.refresh();
	                return;
	            }
	            break;

	        case Canvas.DOWN:
	            // The selection does not wrap: with five entries, DOWN at index 4 does nothing, as
	            // UP does at 0.
	            if(selected < graphNames.length - 1)
	            {
	                selected++;
	                needsRepaint = true;
	                super.screen.refresh();
	            }
	            break;

	        case Canvas.FIRE:
	            openGraph(selected);
	            break;

	        default:
	            return;
	        }
	    }

	    private void openGraph(int i)
	    {
	        // without extra innings the third entry is the run rate graph
	        if(graphMatchState == 0 && i == 2)
	            i += 2;
	        // Graph number is index plus one. With three entries, the run rate at index 2 is
	        // shifted to 4 above, so it asks for graph 5 just as index 4 does with five entries.
	        switch(i)
	        {
	        case 0:
	            RequestSender.requestGraph(AppContext.getInstance().getGraphScreen(), graphMatchId, 1);
	            return;

	        case 1:
	            RequestSender.requestGraph(AppContext.getInstance().getGraphScreen(), graphMatchId, 2);
	            return;

	        case 2:
	            RequestSender.requestGraph(AppContext.getInstance().getGraphScreen(), graphMatchId, 3);
	            return;

	        case 3:
	        	RequestSender.requestGraph(AppContext.getInstance().getGraphScreen(), graphMatchId, 4);
	        	break;
	        case 4:
	            RequestSender.requestGraph(AppContext.getInstance().getGraphScreen(), graphMatchId, 5);
	            return;

	        default:
	            return;
	        }
	    }

	    private void releaseGraphs()
	    {
	        // After this graphNames is null, so setInnings must run again before the menu is drawn
	        // or keyed.
	        graphNames = null;
	        AppContext.getInstance().graphMenu = null;
	        Runtime.getRuntime().gc();
	        System.gc();
	    }

	    public final Image renderFrame(Graphics g)
	    {
	        // The ticker is stopped on every frame, even when nothing is redrawn.
	        AppContext.getInstance().ticker.stop();
	        if(needsRepaint)
	        {
	            // Rows start at y 0, and each moves top down by its bar height plus a 1 pixel gap,
	            // so with 20 pixel bars the second row starts at 21.
	            int top = 0;
	            g.setColor(0xffffff);
	            g.fillRect(0, 0, contentWidth(), contentHeight());
	            for(int k = 0; k < graphNames.length; k++)
	                if(k == selected)
	                {
	                    BitmapFont.current = BitmapFont.getTahomaBold();
	                    g.drawImage(AppContext.getInstance().getImageStore().menuBar(), 0, top, 0);
	                    // Centres the font in the menu bar: a 20 pixel bar and a 10 pixel font
	                    // give top + 5 + 1, that is top + 6.
	                    TextUtils.drawText(graphNames[k], 5, top + (AppContext.getInstance().getImageStore().menuBar().getHeight() - BitmapFont.current.height) / 2 + 1, g);
	                    top += AppContext.getInstance().getImageStore().menuBar().getHeight() + 1;
	                } else
	                {
	                    BitmapFont.current = BitmapFont.getTahomaNormal();
	                    g.drawImage(AppContext.getInstance().getImageStore().normalBar(), 0, top, 0);
	                    TextUtils.drawText(graphNames[k], 5, top + (AppContext.getInstance().getImageStore().menuBar().getHeight() - BitmapFont.current.height) / 2 + 1, g);
	                    top += AppContext.getInstance().getImageStore().normalBar().getHeight() + 1;
	                }

	            needsRepaint = false;
	        }
	        return AppContext.getInstance().screen.offscreenImage;
	    }
}
