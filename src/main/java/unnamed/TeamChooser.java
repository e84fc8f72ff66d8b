/*
 * Lists the two team names of the current live match as two bars, highlights one, and asks for the
 * highlighted team's squad on Select or FIRE. setTexts must run first, because renderFrame and
 * openSquad index into teams. UP and DOWN flip the highlight and mark a redraw, which renderFrame
 * then draws on the shared offscreen image. Back returns to the live card and asks again for its
 * scorecard.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Chooser between the two teams of the live match. Selecting a team requests its squad.
 */
public final class TeamChooser extends Widget
{
    private String teams[] = null;
    private int selected = 0;

    /**
     * Called with the live card's two team names before this chooser is shown.
     */
    public final void setTexts(String teamA, String teamB)
    {
        teams = new String[] { teamA, teamB };
    }

    public final void paint(Graphics g)
    {
    }

    public final void updateSoftKeys()
    {
        AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().selectLabel, AppContext.getInstance().backLabel, true);
    }

    public final void handleCommand(CommandLabel cmd)
    {
        if (cmd == AppContext.getInstance().selectLabel)
        {
            openSquad();
        } else if (cmd == AppContext.getInstance().backLabel)
        {
            // Back asks again for the scorecard of LiveScreen.selectedMatchId with 3000L, then
            // shows the card below the header, offset by the header image's height.
            AppContext.liveDataShown = false;
            AppContext.getInstance().getLiveCardScreen().needsRepaint = true;
            RequestSender.requestLiveScorecard(AppContext.getInstance().getLiveCardScreen(), LiveScreen.selectedMatchId, 3000L);
            AppContext.getInstance().screen.showScreen(AppContext.getInstance().getLiveCardScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
        } else
        {
            AppContext.getInstance().screen.onCommand(cmd);
        }
    }

    public final void handleKey(int keynum)
    {
        // Keys are dropped while an overlay or the loader is up, or while the last change is not
        // yet drawn, so a second flip waits until the first is on screen.
        if (AppContext.getInstance().screen.altMode || AppContext.getInstance().getLoaderScreen().visible || needsRepaint)
            return;
        switch (super.screen.getGameAction(keynum))
        {
        case Canvas.UP:
        case Canvas.DOWN:
            // With two teams, 1 - selected swaps 0 and 1, so UP and DOWN do the same thing.
            selected = 1 - selected;
            needsRepaint = true;
            super.screen.refresh();
            break;

        case Canvas.FIRE:
            openSquad();
            break;
        }
    }

    private void openSquad()
    {
        RequestSender.requestSquad(AppContext.getInstance().getSquadScreen(), teams[selected], LiveScreen.selectedMatchId);
    }

    public final Image renderFrame(Graphics g)
    {
        if (needsRepaint)
        {
            int top = 0;
            g.setColor(0xffffff);
            g.fillRect(0, 0, contentWidth(), contentHeight());
            for (int k = 0; k < teams.length; k++)
            {
                Image bar = k == selected ? AppContext.getInstance().getImageStore().menuBar() : AppContext.getInstance().getImageStore().normalBar();
                BitmapFont.current = k == selected ? BitmapFont.getTahomaBold() : BitmapFont.getTahomaNormal();
                g.drawImage(bar, 0, top, 0);
                // Text is centred on its bar, plus one pixel: a 20-pixel bar with a 12-pixel font
                // puts the text at top + 5, and the next bar starts at 21.
                TextUtils.drawText(teams[k], 5, top + (bar.getHeight() - BitmapFont.current.height) / 2 + 1, g);
                top += bar.getHeight() + 1;
            }
            needsRepaint = false;
        }
        return AppContext.getInstance().screen.offscreenImage;
    }
}
