package com.rennevan.autumn.main;

import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AdManager;
import unnamed.AdsUtil;
import unnamed.AppContext;
import unnamed.MainCanvas;
import unnamed.MainMenu;
import unnamed.UserSettings;

/**
 * Application entry point. The first startApp builds the shared AppContext screens, and later
 * calls only repaint the existing canvas.
 */
public class MainMidlet extends MIDlet{

	/**
	 * Set true once a display-ad download starts with no ad stored, so later calls don't start
	 * another. AdManager clears it when that download fails.
	 */
	public static boolean DISPLAY_ADS = false;
	public static boolean ALERT_ADS = false;
	public static boolean isRegistered=false;
	/**
	 * Assigned in startApp. performPlatformRequest depends on it.
	 */
	private static MainMidlet instance=null;
	/**
	 * Used when startApp runs again with the canvas already built. It does five refreshes 200 ms
	 * apart with resuming set, about one second, then one last refresh with it cleared.
	 */
	public void repaintScreen()
	    {
	        MainCanvas.leftMargin = 0;
	        MainCanvas.topBarY = 0;
	        AppContext.resuming = true;
	        AppContext.getInstance().screen.setFullScreenMode(true);
	        int i = 0;
	        do
	        {
	            if(i >= 5)
	            {
	                AppContext.resuming = false;
	                AppContext.getInstance().screen.refresh();
	                return;
	            }
	            AppContext.getInstance().screen.refresh();
	            sleepBriefly();
	            i++;
	        } while(true);
	    }

	    private static void sleepBriefly()
	    {
	        try
	        {
	            Thread.sleep(200L);
	        }
	        catch(Exception e) { }
	    }

    public void destroyApp(boolean flag)
        throws MIDletStateChangeException
    {
    }

    /**
     * Cached ads are saved here before notifyDestroyed, because destroyApp does nothing.
     */
    public void exit()
    {
    	AdManager.getInstance().saveAds();
        AppContext.getInstance().confirmPending = false;
        AppContext.getInstance().screen.altMode = false;
        AppContext.getInstance().midlet.notifyDestroyed();
    }

    public void pauseApp()
    {
    }


    public void startApp()
        throws MIDletStateChangeException
    {	instance=this;
        // The screen is null only on the first start. Any later start, such as a resume, skips
        // setup and just repaints.
        if(AppContext.getInstance().screen == null)
        {	
            AppContext.getInstance().midlet = this;
            AppContext.getInstance().userSettings = new UserSettings();
            AppContext.getInstance().display = Display.getDisplay(this);
            // The screen must be assigned before setSoftKeys below runs on it.
            AppContext.getInstance().screen = MainCanvas.getInstance();
            AppContext.getInstance().mainMenu = new MainMenu();
            AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().selectLabel, AppContext.getInstance().exitLabel, true);
            // When the key wizard has keys to detect, it is shown directly and the
            // splash sequence with its registration steps is skipped.
            if(!AppContext.getInstance().getKeyWizard().showWizard)
                drawSplashes();
            else
                AppContext.getInstance().display.setCurrent(AppContext.getInstance().getKeyWizard());
        } 
        else
            repaintScreen();
    }

    /**
     * Stages 0 and 1 run only for the telco "Coke", 2 s each. Stage 2 always runs for 2 s, so the
     * splash lasts 6 s or 2 s. Any exception, including a NumberFormatException from
     * updateRegistry, silently ends the remaining steps.
     */
    public void drawSplashes()
    {
        try
        {
            if(AppContext.getInstance().getTelco()!=null && AppContext.getInstance().getTelco().equals("Coke"))
            {	
                AppContext.getInstance().getKeyWizard().wizardStep = 0;
                AppContext.getInstance().display.setCurrent(AppContext.getInstance().getKeyWizard());
                Thread.sleep(2000L); 
                AppContext.getInstance().getKeyWizard().wizardStep = 1;
                AppContext.getInstance().display.setCurrent(AppContext.getInstance().getKeyWizard());
                // Forcing the paint now makes the stage visible during the blocking sleep that
                // follows.
                AppContext.getInstance().getKeyWizard().repaint();
                AppContext.getInstance().getKeyWizard().serviceRepaints();
                Thread.sleep(2000L);
            }
            AppContext.getInstance().getKeyWizard().wizardStep = 2;
            AppContext.getInstance().display.setCurrent(AppContext.getInstance().getKeyWizard());
            AppContext.getInstance().getKeyWizard().repaint();
            AppContext.getInstance().getKeyWizard().serviceRepaints();
            Thread.sleep(2000L);
            AppContext.getInstance().screen.loadKeyCodes();
            validateRegistration();
            updateRegistry();
            // The image cache is dropped only after every splash stage has been drawn.
            AppContext.getInstance().getImageStore().background = null;
            System.gc();
            Runtime.getRuntime().gc();
        }
        catch(Exception e)
        {
           
        }
    }

    /**
     * Runs only when loadFavorites returns a non-empty string, which is parsed as a millisecond
     * time. The loop runs once per record in "FavoriteMatches". On each pass where that time has
     * been reached, it removes the first id that getRecordIds returns. The store is deleted once it is
     * empty.
     */
    public void updateRegistry()
    {
        if(!AppContext.getInstance().loadFavorites().equals(""))
        {
            Date date = new Date();
            long l = date.getTime();
            int i = 0;
            int j = 0;
            
            try
            {
                // If the store cannot be opened, j stays 0 and nothing is removed, but the alarm
                // is still scheduled.
                j = AppContext.getInstance().getDataStore().openStore("FavoriteMatches").getNumRecords();
                AdsUtil.closeRecordStore(AppContext.getInstance().getDataStore().openStore("FavoriteMatches"));
            }
            catch(Exception exception) { }
            for(; i < j; i++)
            {
                if(l >= Long.parseLong(AppContext.getInstance().loadFavorites()))
                {
                    int ai[] = AppContext.getInstance().getDataStore().getRecordIds("FavoriteMatches");
                    AppContext.getInstance().getDataStore().removeRecord("FavoriteMatches", ai[0]);
                    if(AppContext.getInstance().getDataStore().isStoreEmpty("FavoriteMatches"))
                        AppContext.getInstance().getDataStore().deleteStore("FavoriteMatches");
                }
            }

            // The alarm is scheduled on its own thread so this method does not wait for it.
            Thread thread = new Thread()
            {

                public final void run()
                {
                    AppContext.getInstance().scheduleAlarm();
                }

            };
            thread.start();
        }
    }

    public void deleteRMS()
    {
        AppContext.getInstance().getDataStore().deleteStore("AdsInfo");
    }

    public void validateRegistration()
    {
       isRegistered=true;
      if(!isRegistered)
      {
            AppContext.getInstance().display.setCurrent(AppContext.getInstance().getRegisterForm());
            return;
      } 
        isRegistered=true;
        // The y offset equals the top bar height, so the main menu starts below the bar.
        AppContext.getInstance().screen.showScreen(AppContext.getInstance().mainMenu, 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
        AppContext.getInstance().display.setCurrent(AppContext.getInstance().screen);
        AppContext.getInstance().getKeyWizard().clearImage();
        // The reference is cleared only after clearImage() has been called, so the wizard can be
        // reclaimed by the collection that follows.
        AppContext.getInstance().keyWizard = null;
        System.gc();
        Runtime.getRuntime().gc();
    }
    
	/**
	 * Returns false when platformRequest throws, including before startApp has set instance.
	 */
	public static boolean performPlatformRequest(String urlName)
    {
          boolean success = false;
          try
          {
                success = instance.platformRequest(urlName);
          }
          catch (Exception ex)
          {
          }
          return success;
    }
}
