/*
 * Fetches ads of one type over HTTP on a worker thread and hands them back to an AdManager. run
 * builds a GET query from the type, spId, screen size, user slot 0 and telco. It opens the reply
 * through openStream and parses it with parseAds into the ads array. It then reports through
 * onDownloadFinished, with a message starting "Download successfully" only on success, and the
 * listener reads ads and spId from this object. The static running flag refuses a second download
 * while one is active.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

public final class AdDownloader
    implements Runnable
{

	    /**
	     * Copied from RequestThread.url in the static block, so ads come from the same server
	     * address as other requests.
	     */
	    public static final String url;
	    public int spId;
	    public AdManager listener;
	    public String type;
	    public HttpConnection connection;
	    /**
	     * Stays null when the reply status is not 1 or parsing throws, so the listener must check
	     * for null.
	     */
	    public SavedItem ads[];
	    /**
	     * Shared by all instances. A run that starts while another is active reports a failure, so
	     * that its ad type is asked for again.
	     */
	    private static boolean running;

	    /**
	     * The Displayable argument is not kept.
	     */
	    public AdDownloader(String t, int id, AdManager m, Displayable s)
	    {
	        connection = null;
	        ads = null;
	        spId = 33;
	        spId = id;
	        type = t;
	        listener = m;
	    }

	    /**
	     * Reply layout: an int status, then, for status 1 only, an int count and count SavedItem
	     * records. ads is assigned only after the loop, so an exception from readFields leaves it
	     * unassigned.
	     */
	    private SavedItem[] parseAds(InputStream bis)
	        throws Exception
	    {
	        DataInputStream dataIO = new DataInputStream(bis);
	        int status = dataIO.readInt();
	        if(status == 1)
	        {
	            int count = dataIO.readInt();
	            if(count < 0)
	                throw new IOException("Invalid ad count");
	            Vector items = new Vector();
	            for(int i = 0; i < count; i++)
	            {
	                SavedItem item = new SavedItem();
	                item.readFields(dataIO);
	                items.addElement(item);
	            }
	            ads = new SavedItem[items.size()];
	            items.copyInto(ads);

	        }
	        return ads;
	    }

	    public final void run()
	    {
	        // only one download may run at a time
	        synchronized(AdDownloader.class)
	        {
	            if(running)
	            {
	                listener.onDownloadFinished(this, "Download failed: busy");
	                return;
	            }
	            running = true;
	        }
	        InputStream is = null;
	        // Example: spId 33, a 240x320 screen and type "2" give
	        // "jc=45&sp_id=33&res=240_320&type=2&uc=" plus slot 0, then "&telco=" plus the telco.
	        // Values are appended with no URL encoding.
	        StringBuffer queryBuffer = (new StringBuffer()).append("jc=45").append("&sp_id=").append(spId).append("&res=").append(AppContext.getInstance().screen.getWidth()).append("_").append(AppContext.getInstance().screen.getHeight()).append("&type=").append(type).append("&uc=").append(AppContext.getInstance().userSettings.getSlot(0)).append("&telco=");
	        String params = queryBuffer.append(AppContext.getTelco()).toString();
	        try
	        {
	            try
	            {
	                if((is = openStream(params)) == null)
	                    throw new IOException("InputStream is NULL");
	                ads = parseAds(is);
	            }
	            catch(Exception e)
	            {
	                e.printStackTrace();
	                // Cleared before reporting, so a download started after the listener resets
	                // its type flag is not refused as busy.
	                running = false;
	                listener.onDownloadFinished(this, (new StringBuffer()).append("Download failed Exception:").append(e.getMessage()).toString());
	                return;
	            }
	        }
	        finally
	        {
	            // Runs on the failure return too, so the stream and connection close after the
	            // failure callback but before the success callback.
	            try
	            {
	                if(is != null)
	                    is.close();
	                if(connection != null)
	                    connection.close();
	            }
	            catch(Exception e) { }
	        }
	        running = false;
	        listener.onDownloadFinished(this, "Download successfully");
	    }

	    private InputStream openStream(String params)
	        throws Exception
	    {
	        InputStream is = null;
	        try
	        {
	            // The third argument asks Connector to throw timeout exceptions.
	            connection = (HttpConnection)Connector.open((new StringBuffer()).append(url).append("?").append(params).toString(), Connector.READ_WRITE, true);
	            connection.setRequestMethod("GET");
	            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
	            connection.openOutputStream();
	            // Any status but 200 becomes an IOException carrying the server's message, which
	            // run copies into its failure text.
	            if(connection.getResponseCode() != 200)
	            {
	                String errorMessage = new String(connection.getResponseMessage());
	                throw new IOException(errorMessage);
	            }
	            is = connection.openInputStream();
	        }
	        catch(IOException ioe)
	        {
	            throw new IOException(ioe.getMessage());
	        }
	        catch(Exception e)
	        {
	            throw new Exception(e.getMessage());
	        }
	        return is;
	    }

	    static 
	    {
	        url = RequestThread.url;
	        running = false;
	    }
}
