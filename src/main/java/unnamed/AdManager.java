/*
 * Supplies one display ad and one alert ad, looked up first in an in-memory Hashtable under
 * displayKey or alertKey, then in RecordStorage, and downloaded through AdDownloader when neither
 * has one. Type "2" with spId 33 is the display ad and type "1" with spId 34 the alert ad.
 * onDownloadFinished is called from the download thread to store and cache results, and saveAds
 * writes the cached pair back when the app exits. MainMidlet.DISPLAY_ADS and ALERT_ADS mark a
 * pending download per type, so a missing ad does not start one on every call.
 */
package unnamed;

import com.rennevan.autumn.main.MainMidlet;

import java.util.Hashtable;

public final class AdManager
{
	    public AdDownloader downloader;
	    public SavedItem current;
	    private static AdManager instance = null;
	    public static String displayKey = "2";
	    public static String alertKey = "1";
	    /**
	     * Created lazily by cacheAd; while null, the getters read RecordStorage instead. Once it
	     * exists, a getter returns whatever its key holds, possibly null.
	     */
	    private Hashtable cache;

	    private AdManager()
	    {
	        downloader = null;
	        current = null;
	        cache = null;
	    }

	    private void cacheAd(SavedItem item, String key)
	    {
	        if(cache == null)
	            cache = new Hashtable();
	        cache.put(key, item);
	    }

	    public final void saveAds()
	    {
	        if(cache != null)
	        {
	            RecordStorage.getInstance().saveTypeF((SavedItem)cache.get(displayKey));
	            RecordStorage.getInstance().saveTypeB((SavedItem)cache.get(alertKey));
	        }
	    }

	    public static AdManager getInstance()
	    {
	        if(instance == null)
	            instance = new AdManager();
	        return instance;
	    }

	    public final SavedItem getAlertAd()
	    {
	        if(cache != null)
	            current = (SavedItem)cache.get(alertKey);
	        else
	        {
	            current = RecordStorage.getInstance().loadTypeB();
	            if(current != null)
	                cacheAd(current, alertKey);
	        }
	        if(current == null && !MainMidlet.ALERT_ADS)
	        {
	            // set first, so that a download that ends at once can clear it
	            MainMidlet.ALERT_ADS = true;
	            getInstance().startDownload("1", 34);
	        } else
	        if(current != null)
	        {
	            // refresh the ad after every ninth use
	            if(current.useCount == 9)
	            {
	                // Example: useCount 9 on entry starts a download and resets to 0, and the
	                // increment leaves 1. The ninth call after this one starts the next download,
	                // and the cached ad keeps being returned meanwhile.
	                getInstance().startDownload("1", 34);
	                current.useCount = 0;
	            }
	            current.useCount++;
	        }
	        return current;
	    }

	    public final SavedItem getDisplayAd()
	    {
	        if(cache != null)
	            current = (SavedItem)cache.get(displayKey);
	        else
	        {
	            current = RecordStorage.getInstance().loadTypeF();
	            if(current != null)
	                cacheAd(current, displayKey);
	        }
	        if(current == null && !MainMidlet.DISPLAY_ADS)
	        {
	            // set first, so that a download that ends at once can clear it
	            MainMidlet.DISPLAY_ADS = true;
	            getInstance().startDownload("2", 33);
	        }
	        if(current != null)
	        {
	            if(current.useCount == 9)
	            {
	                getInstance().startDownload("2", 33);
	                current.useCount = 0;
	            }
	            current.useCount++;
	        }
	        return current;
	    }

	    private void startDownload(String type, int spId)
	    {
	        try
	        {
	            // Each call replaces the downloader reference with a new thread. Overlaps are
	            // refused by AdDownloader's static flag and come back here as failures.
	            downloader = new AdDownloader(type, spId, this, AppContext.getInstance().screen);
	            (new Thread(downloader)).start();
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
	    }

	    public final void onDownloadFinished(AdDownloader downloader, String result)
	    {
	        // Any other text, including the busy refusal, counts as failure and clears the type
	        // flag, so the next getter call without an ad asks again.
	        if(result == null || !result.startsWith("Download successfully"))
	        {
	            // downloader is the one that reports, so its spId decides which flag is reset.
	            if(downloader.spId == 33)
	                MainMidlet.DISPLAY_ADS = false;
	            else
	                MainMidlet.ALERT_ADS = false;
	        } else
	        if(downloader.ads != null && downloader.ads.length > 0)
	        {
	            int i = 0;
	            if(downloader.spId == 33)
	            {
	                // Every ad is saved and cached under the same key, so with three ads the cache
	                // ends up holding ads[2].
	                for(; i < downloader.ads.length; i++)
	                {
	                    RecordStorage.getInstance().saveTypeF(downloader.ads[i]);
	                    getInstance().cacheAd(downloader.ads[i], displayKey);
	                }

	            } else
	            {
	                for(; i < downloader.ads.length; i++)
	                {
	                    RecordStorage.getInstance().saveTypeB(downloader.ads[i]);
	                    getInstance().cacheAd(downloader.ads[i], alertKey);
	                }

	            }
	            return;
	        }

	}
}
