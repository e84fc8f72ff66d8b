/*
 * Holds the application's shared state in one lazily created instance: screens, fonts, the shared
 * timer and ticker, command labels, traffic counters and flags. Most getters create their object
 * on the first request and return the same object afterwards. It also has drawing helpers for a
 * popup menu, a scroll bar and a text field, which read images from the image store and sizes from
 * the screen. It wraps access to descriptor properties, team index lookup and platform requests.
 * Methods that use midlet or screen need those fields set first.
 */
package unnamed;

import com.rennevan.autumn.main.MainMidlet;

import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AppContext
{
	public MainCanvas            screen;
	public Display               display;
	public MainMidlet            midlet;
	public MainMenu              mainMenu;
	public UserSettings          userSettings;
	public ImageCache            imageStore;
	public AdRecordStore         adRecordStore;
	public ReplyForm             replyForm;
	public AdScreen              loaderScreen;
	public KeyWizard             keyWizard;
	public LiveCardScreen      liveCardScreen;
	public SquadScreen           squadScreen;
	public LiveScreen            liveScreen;
	public ResultListScreen      resultListScreen;
	public FavoriteMatchesScreen scheduleScreen;
	public SeriesResultsScreen        seriesResultsScreen;
	public TeamChooser       teamChooser;
	public GraphScreen           graphScreen;
	public ResultsScreen         resultsScreen;
	public ScorecardScreen       scorecardScreen;
	public ProfileScreen         profileScreen;
	public AdScreen              smsAdScreen;
	public MessagePanel          notifier;
	public InningGraphMenu       graphMenu;
	public DownloadsScreen             downloadsScreen;
	public RegistrationForm      registerForm;
	public AdsUtil               dataStore;
	public SmsScreen             smsScreen;
	public AboutScreen          aboutScreen;
	
	private BitmapFont        boldFont = null;
	private BitmapFont        teamFont = null;
	private BitmapFont        scoreFont = null;
	private BitmapFont        appFont = null;
	/**
	 * Filled on the first getTeamIndex call and reused after that.
	 */
	public Hashtable  teamCodes  = null;
	
	/**
	 * AnimationTicker.start schedules its tick task on this timer.
	 */
	public Timer timer   = new Timer();
	public AnimationTicker  ticker  = new AnimationTicker();
	
	public final CommandLabel yesLabel = new CommandLabel("Yes");
	public final CommandLabel noLabel = new CommandLabel("No");
	public final CommandLabel selectLabel = new CommandLabel("Select");
	public final CommandLabel backLabel = new CommandLabel("Back");
	public final CommandLabel exitLabel = new CommandLabel("Exit");
	public final CommandLabel cancelLabel = new CommandLabel("Cancel");
	public final CommandLabel replyLabel = new CommandLabel("Reply");
	public final CommandLabel menuLabel = new CommandLabel("Menu");
	public final CommandLabel okLabel = new CommandLabel("Ok");
	public final CommandLabel updateLabel = new CommandLabel("Update");
	public final CommandLabel saveLabel = new CommandLabel("Save");
	public final CommandLabel downloadLabel = new CommandLabel("Download");
	/**
	 * These two labels are final but are created in the constructor, not where they are declared.
	 */
	public final CommandLabel gotoLabel;
	public final CommandLabel sendLabel;
	
	/**
	 * Byte totals that buildTransferText formats.
	 */
	public int        uploadBytes = 0;
	public int        downloadBytes = 0;
	public long        lastActivity = -1;
	
	public boolean     isActive = false;
	public boolean     menuShown = false;
	public boolean     confirmPending = false;
	public boolean     leftKeyPressed = false;
	public boolean     rightKeyPressed = false;
	public static boolean liveDataShown = false;
	public static boolean resuming = false;
	
	public String     pathSeparator = "/";
	public int        retryCount = 0;
	
	private static AppContext instance = null;
	public PageBrowser        pageBrowser = null;
	
	public static String       platform = null;
	public boolean      showPointsTabs = false;
	public static int screenWidth = 176;
	public static int  screenHeight = 220;
	public static boolean      yesNoShown = false;
	public static boolean      registrationPending = false;
	/**
	 * Filled from a registration reply with code 12 and opened by openPlatformLink.
	 */
	public static String       redirectUrl = "";
	
	/**
	 * Cached tiles for the scroll bar; clearTileCache drops them.
	 */
	private Image              thumbImage = null;
	private Image              trackImage = null;
	
	public AppContext()
	{
		gotoLabel = new CommandLabel("GoTo");
		sendLabel = new CommandLabel("Send");
	}
	
	/**
	 * Each of the four font getters creates its font on the first call and then returns the cached
	 * one.
	 */
	public final BitmapFont getScoreFont()
	{
		if(scoreFont==null)
		{
			scoreFont = BitmapFont.getImpactFont();
		}
		
		return scoreFont;
	}
	
	public final BitmapFont getTeamFont()
	{
		if(teamFont==null)
		{
			teamFont = BitmapFont.getTahomaNormal();
		}
		
		return teamFont;
	}
	
	public final BitmapFont getAppFont()
	{
		if(appFont==null)
		{
			appFont = BitmapFont.getNokiaFont();
		}
		
		return appFont;
	}
	
	public final BitmapFont getBoldFont()
	{
		if(boldFont==null)
		{
			boldFont = BitmapFont.getTahomaBold();
		}
		
		return boldFont;
	}
	
	public final SmsScreen getSmsScreen()
	{
		if(smsScreen==null)
		{
			smsScreen = new SmsScreen();
		}
		
		return smsScreen;
	}
	
	public final PageBrowser getPageBrowser()
	{
		if(pageBrowser==null)
		{
			pageBrowser = new PageBrowser();
		}
		
		return pageBrowser;
	}
	
	/**
	 * getAppProperty returns null when the descriptor has no such key, so callers such as
	 * RegistrationForm check for both null and "".
	 */
	public final String   getPhone()
	{
		return midlet.getAppProperty("phone");
	}
	
	public final String   getDist()
	{
		return midlet.getAppProperty("dist");
	}
	
	/**
	 * This is static, so it reaches the midlet through the shared instance rather than this.
	 */
	public final static String getTelco()
	{
		return AppContext.getInstance().midlet.getAppProperty("telco");
	}
	
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static AppContext getInstance()
	{
		if(instance==null)
		{
			instance = new AppContext();
		}
		
		return instance;
	}
	
	public final ImageCache getImageStore()
	{
		if(imageStore==null)
		{
			imageStore = new ImageCache();
		}
		
		return imageStore;
	}
	
	public final DownloadsScreen getDownloadsScreen()
	{
		if(downloadsScreen==null)
		{
			downloadsScreen = new DownloadsScreen();
		}
		
		return downloadsScreen;
	}
	
	public final KeyWizard getKeyWizard()
	{
		if(keyWizard==null)
		{
			keyWizard = new KeyWizard();
		}
		
		return keyWizard;
	}
	
	public final AdScreen getSmsAdScreen()
	{
		if(smsAdScreen==null)
		{
			smsAdScreen = new AdScreen();
		}
		
		return smsAdScreen;
	}
	
	public final InningGraphMenu getGraphMenu()
	{
		if(graphMenu==null)
		{
			graphMenu = new InningGraphMenu();
		}
		
		return graphMenu;
	}
	
	public final AdsUtil getDataStore()
	{
		if(dataStore==null)
		{
			dataStore = new AdsUtil();
		}
		
		return dataStore;
	}
	
	public final FavoriteMatchesScreen getScheduleScreen()
	{
		if(scheduleScreen==null)
		{
			scheduleScreen = new FavoriteMatchesScreen();
		}
		
		return scheduleScreen;
	}
	
	public final GraphScreen getGraphScreen()
	{
		if(graphScreen==null)
		{
			graphScreen = new GraphScreen();
		}
		
		return graphScreen;
	}
	
	public final AdScreen getLoaderScreen()
	{
		if(loaderScreen==null)
		{
			loaderScreen = new AdScreen();
		}
		
		return loaderScreen;
	}
	
	public final String getVersion()
	{
		return midlet.getAppProperty("MIDlet-Version");
	}
	
	public final ResultsScreen getResultsScreen()
	{
		if(resultsScreen==null)
		{
			resultsScreen = new ResultsScreen();
		}
		
		return resultsScreen;
	}
	
	public final AdRecordStore getAdRecordStore()
	{
		if(adRecordStore==null)
		{
			adRecordStore = new AdRecordStore();
		}
		
		return adRecordStore;
	}
	
	public final LiveCardScreen getLiveCardScreen()
	{
		if(liveCardScreen==null)
		{
			liveCardScreen = new LiveCardScreen();
		}
		
		return liveCardScreen;
	}
	
	public final AboutScreen getAboutScreen()
	{
		if(aboutScreen==null)
		{
			aboutScreen = new AboutScreen();
		}
		
		return aboutScreen;
	}
	
	public final ReplyForm getReplyForm()
	{
		if(replyForm==null)
		{
			replyForm = new ReplyForm();
		}
		
		return replyForm;
	}
	
	public final SquadScreen getSquadScreen()
	{
		if(squadScreen==null)
		{
			squadScreen = new SquadScreen();
		}
		
		return squadScreen;
	}
	
	public final LiveScreen getLiveScreen()
	{
		if(liveScreen==null)
		{
			liveScreen = new LiveScreen();
		}
		
		return liveScreen;
	}
	
	public final ResultListScreen getResultListScreen()
	{
		if(resultListScreen==null)
		{
			resultListScreen = new ResultListScreen();
		}
		
		return resultListScreen;
	}
	
	public final SeriesResultsScreen getSeriesResultsScreen()
	{
		if(seriesResultsScreen==null)
		{
			seriesResultsScreen = new SeriesResultsScreen();
		}
		
		return seriesResultsScreen;
	}
	
	public final TeamChooser getTeamChooser()
	{
		if(teamChooser==null)
		{
			teamChooser = new TeamChooser();
		}
		
		return teamChooser;
	}
	
	public final ScorecardScreen getScorecardScreen()
	{
		if(scorecardScreen==null)
		{
			scorecardScreen = new ScorecardScreen();
		}
		
		return scorecardScreen;
	}
	
	public final ProfileScreen getProfileScreen()
	{
		if(profileScreen==null)
		{
			profileScreen = new ProfileScreen();
		}
		
		return profileScreen;
	}
	
	public final MessagePanel getNotifier()
	{
		if(notifier==null)
		{
			notifier = new MessagePanel();
		}
		
		return notifier;
	}
	
	/**
	 * The model is chosen in order: the descriptor "model" property if it is non-empty, then the
	 * microedition.platform system property, then "Unknown".
	 */
	public final String getDeviceModel()
	{
		String model = midlet.getAppProperty("model");
		
		// Fall back to the platform name when the descriptor has no model
		if(model==null || model.length()<1)
		{
			model = System.getProperty("microedition.platform");
		}
		
		if(model==null)
		{
			model = "Unknown";
		}
		
		return model;
	}
	
	/**
	 * Looks up the zone by the fixed id "UTC" rather than the device's default zone.
	 */
	public static String getTimeZoneId()
	{
		TimeZone zone = TimeZone.getTimeZone("UTC");
		
		return zone.getID();
	}
	
	/**
	 * Maps the 26 listed codes to indexes 0 to 25. Keys are case-sensitive, so "PAK" gets no
	 * match.
	 */
	public final int getTeamIndex(String code)
	{
		if(teamCodes==null)
		{
			teamCodes = new Hashtable();
			teamCodes.put("Pak", new Integer(0));
			teamCodes.put("Aus", new Integer(1));
			teamCodes.put("Eng", new Integer(2));
			teamCodes.put("WI", new Integer(3));
			teamCodes.put("Ind", new Integer(4));
			teamCodes.put("RSA", new Integer(5));
			teamCodes.put("Ban", new Integer(6));
			teamCodes.put("NZ", new Integer(7));
			teamCodes.put("Zim", new Integer(8));
			teamCodes.put("SL", new Integer(9));
			teamCodes.put("Ken", new Integer(10));
			teamCodes.put("Ned", new Integer(11));
			teamCodes.put("Ber", new Integer(12));
			teamCodes.put("Ire", new Integer(13));
			teamCodes.put("Can", new Integer(14));
			teamCodes.put("HK", new Integer(15));
			teamCodes.put("Sco", new Integer(16));
			teamCodes.put("UAE", new Integer(17));
			teamCodes.put("RCB", new Integer(18));
			teamCodes.put("CSK", new Integer(19));
			teamCodes.put("DD", new Integer(20));
			teamCodes.put("DC", new Integer(21));
			teamCodes.put("KXP", new Integer(22));
			teamCodes.put("KKR", new Integer(23));
			teamCodes.put("MI", new Integer(24));
			teamCodes.put("RR", new Integer(25));
		}
		
		Object index = teamCodes.get(code);
		
		if(index!=null)
		{
			return ((Integer) index).intValue();
		}
		
		// Unknown team codes share the last index
		return 26;
	}
	
	/**
	 * Each counter above 1024 is shown as whole KB plus up to two leading digits of the leftover
	 * bytes. For example, 1500 gives 1 KB with 476 left over, so "1.47 KB", and 1029 gives "1.5
	 * KB". 2048 leaves nothing over, so "2. KB". Exactly 1024 stays "1024 Bytes". Each of the two
	 * lines begins with a newline.
	 */
	public final String buildTransferText()
	{
		int i     = 0;
		String  mark  = "";
		
		if(uploadBytes>1024)
		{
			i     = uploadBytes/1024;
			int j = uploadBytes%1024;
			String k = "";
			
			if(j!=0)
			{
				String digits = Integer.toString(j);
				k = digits.substring(0, Math.min(2, digits.length()));
			}
			
			mark = mark + "\nUpload: " + i + "." + k + " KB";
		}
		else
		{
			mark = mark + "\nUpload: " + uploadBytes + " Bytes";
		}
		
		if(downloadBytes>1024)
		{
			i     = downloadBytes/1024;
			int j = downloadBytes%1024;
			String  k = "";
			
			if(j!=0)
			{
				String digits = Integer.toString(j);
				k = digits.substring(0, Math.min(2, digits.length()));
			}
			
			mark = mark + "\nDownload: " + i + "." + k + " KB";
		}
		else
		{
			mark = mark + "\nDownload: " + downloadBytes + " Bytes";
		}
		
		return mark;
	}
	
	private static int getHighlightColor()
	{
		return 16750082;
	}
	
	/**
	 * Draws a popup list anchored just above the bottom bar image. The box is the widest entry (in
	 * the score font) plus 20 pixels wide, and 10 + 15 × n pixels tall. For three entries that is
	 * 55 pixels, so the box top sits 55 pixels above the bar.
	 */
	public final void drawMenu(Graphics g, String[] list, int x, int selectedIndex)
	{
		int i     = 5;
		int width = 0;
		int size  = 10 + (list.length*15);
		
		for(int j=0; j<list.length; j++)
		{
			if(width<getScoreFont().measureWidth(list[j]))
			{
				width = getScoreFont().measureWidth(list[j]);
			}
		}
		
		// The box starts 5 pixels right of x. Text starts at x + 10 and the highlight at x + 8, so
		// both sit inside it.
		MainCanvas.drawBox(g, x + 5, screen.getHeight() - getImageStore().getBottomBarRepeat().getHeight() - size, width+20, size, 0xE9E9E4, true);
		
		BitmapFont.current = getScoreFont();
		BitmapFont.current.row = 0;
		
		for(int j=0; j<list.length; j++)
		{
			if(j==selectedIndex)
			{
				g.setColor(getHighlightColor());
				// The highlight is 17 pixels tall and starts 3 pixels above the text row, so it
				// overlaps the 15-pixel row pitch by 2 pixels.
				g.fillRect(x + 8, screen.getHeight() - getImageStore().getBottomBarRepeat().getHeight() - size + i - 3, width+5, 17);
			}
			
			TextUtils.drawText(list[j], x + 10, screen.getHeight() - getImageStore().getBottomBarRepeat().getHeight() - size + i, g);
			i = i + 15;
		}
	}
	
	/**
	 * The track is drawn at y. The thumb is drawn so that its bottom edge lands at y + dif.
	 */
	public final void drawScrollBar(Graphics g, int x, int y, int height, int newHeight, int dif)
	{
		g.drawImage(createTrackTile(height), x, y, 0);
		g.drawImage(createThumbTile(newHeight), x, y - newHeight + dif, 0);
	}
	
	/**
	 * Must be called when the scroll bar height changes, because the tile builders keep whatever
	 * height they were first called with.
	 */
	public final void clearTileCache()
	{
		thumbImage   = null;
		trackImage = null;
	}
	
	private Image createThumbTile(int height)
	{
		// The height argument is used only when the tile is first built. Later calls return the
		// cached image unchanged.
		if (thumbImage == null)
		{
			thumbImage = Image.createImage(getImageStore().getScrollButton().getWidth(), height);
			Graphics gfx = thumbImage.getGraphics();
			
			// Stamps the source image at every row offset from 0 to height - 1, so copies cover
			// the whole tile height.
			for (int z = 0; z < height; z++)
			{
				gfx.drawImage(getImageStore().getScrollButton(), 0, z, 0);
			}
		}
		
		return thumbImage;
	}
	
	private Image createTrackTile(int height)
	{
		if (trackImage == null)
		{
			trackImage = Image.createImage(getImageStore().getScrollTrack().getWidth(), height);
			Graphics gfx = trackImage.getGraphics();
			
			for (int z = 0; z < height; z++)
			{
				gfx.drawImage(getImageStore().getScrollTrack(), 0, z, 0);
			}
		}
		
		return trackImage;
	}
	
	/**
	 * Clears the main menu's scroller and resets it before showing it below the header with
	 * Select/Exit soft keys.
	 */
	public final void showExitDialog()
	{
		screen.setSoftKeys(selectLabel, exitLabel, true);
		getInstance().mainMenu.scroller = null;
		getInstance().mainMenu.reset();
		screen.showScreen(mainMenu, 0, getImageStore().getCcHeader().getHeight());
	}
	
	/**
	 * The midlet exits through the finally block whether the request succeeds or throws. A failure
	 * only repaints the screen first.
	 */
	public final void openPlatformLink()
	{
		try
		{
			MainMidlet.performPlatformRequest(redirectUrl);
		}
		catch(Exception err)
		{
			getInstance().midlet.repaintScreen();
		}
		finally
		{
			midlet.exit();
		}
	}
	
	/**
	 * Returns the second "_"-separated field of the first record in the "FavoriteMatches" store.
	 * For example, a record "a_123" gives "123". An empty store gives "".
	 */
	public final String loadFavorites()
	{
		String list = new String();
		
		if(!getDataStore().isStoreEmpty("FavoriteMatches"))
		{
			int[]  recordIds = getDataStore().getRecordIds("FavoriteMatches");
			byte[] record = getDataStore().readRecord("FavoriteMatches", recordIds[0]);
			list  = new String(record, 0, record.length);
			ItemList items = TextUtils.split(list, "_", false);
			
			list = items.get(1).toString();
		}
		
		return list;
	}
	
	/**
	 * The alarm time is the value from loadFavorites parsed as a long. It asks the platform to
	 * launch the MIDlet at that time. Only a failure of registerAlarm is caught; it shows a notice
	 * and returns false.
	 */
	public final boolean scheduleAlarm()
	{
		long alarmTime = 0;
		
		alarmTime = Long.parseLong(loadFavorites());
		
		try
		{
			PushRegistry.registerAlarm("com.rennevan.autumn.main.MainMidlet", alarmTime);
			return true;
		}
		catch(Exception e)
		{
			getNotifier().show(6, "Info", "Calendar scheduling cancelled!", true);
			return false;
		}
	}
	
	/**
	 * The form's constructor reads userSettings and the descriptor phone, so both must be ready
	 * before the first call.
	 */
	public final RegistrationForm getRegisterForm()
  {
		if(registerForm==null)
		{
			registerForm = new RegistrationForm("Register", midlet);
		}
		
		return registerForm;
  }
	
	/**
	 * Any failure of the platform request is swallowed and no result is reported.
	 */
	public static void openUrl(String data)
  {
		try
		{
			MainMidlet.performPlatformRequest(data);
		}
		catch(Exception e)
		{
			return;
		}
  }

/**
 * The field is built from a left cap, a middle strip clipped to width, and a right cap that is the
 * left image mirrored. Total width is width plus two cap widths.
 */
public final void drawTextField(Graphics g, int width, int cp, int offsetY)
	{
		g.drawImage(getImageStore().getTxtFieldLeft(), cp, offsetY, 0);
		
		g.setClip(cp + getImageStore().getTxtFieldLeft().getWidth(), offsetY, width, getImageStore().getTxtFieldLeft().getHeight());
		g.drawImage(getImageStore().getTxtFieldRepeat(width), cp + getImageStore().getTxtFieldLeft().getWidth(), offsetY, 0);
		// The full-screen clip is restored before the right cap, which lies outside the middle
		// clip.
		g.setClip(0, 0, screen.getWidth(), screen.getHeight());
		
		// The right cap is the left cap mirrored
		g.drawRegion(getImageStore().getTxtFieldLeft(), 0, 0, getImageStore().getTxtFieldLeft().getWidth(), getImageStore().getTxtFieldLeft().getHeight(), Sprite.TRANS_MIRROR,
			cp + width + getImageStore().getTxtFieldLeft().getWidth(), offsetY, 0);
	}
	
}
