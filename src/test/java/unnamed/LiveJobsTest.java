package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import com.rennevan.autumn.main.MainMidlet;

/** Current Matches, the live card, the loader screen and the notices, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the loader keeps the title of the last ad it showed
public class LiveJobsTest {

	private static final File DATA = Emulator.DATA;
	private String userCode;

	@Before
	public void boot() throws Exception {
		Emulator.boot();
	}

	@After
	public void restore() throws Exception {
		Emulator.server.setData(DATA);
		Emulator.server.delay = 0;
		System.setProperty("http.proxyPort", Integer.toString(Emulator.server.getPort()));
		if (userCode != null)
			AppContext.getInstance().userSettings.setSlot(userCode, 0);
		Emulator.home();
	}

	@Test
	public void currentMatchesListsTheLiveMatchesOfTheDataFile() throws Exception {
		List<String> rows = new ArrayList<String>();
		for (File f : liveMatchFiles())
			rows.add(props(f).getProperty("teamA").split("\\|")[0] + " v " + props(f).getProperty("teamB").split("\\|")[0]);
		for (int round = 0; round < 2; round++) { // a second request after the first still loads
			Emulator.fire(); // Current Matches
			LiveScreen live = Emulator.waitScreen(LiveScreen.class);
			List<String> shown = new ArrayList<String>();
			for (Object m : (Vector<?>) Emulator.field(live, "matches"))
				shown.add(((MatchData) m).result);
			assertEquals(rows, shown);
			Emulator.game(javax.microedition.lcdui.Canvas.DOWN);
			assertEquals(liveMatchFiles().get(1).getName(), LiveScreen.selectedMatchId + ".txt");
			Emulator.right(); // Back
			Emulator.waitScreen(MainMenu.class);
		}
	}

	@Test
	public void liveCardShowsTheScoreAndTheWicketCard() throws Exception {
		Emulator.server.setData(Emulator.dataWithout("messages.txt")); // no poll over the card
		Emulator.fire();
		Emulator.waitScreen(LiveScreen.class);
		Emulator.fire(); // match 101
		LiveCardScreen card = Emulator.waitScreen(LiveCardScreen.class);
		Object data = Emulator.field(card, "matchData");
		assertEquals("Ind: 192/3 OVER: 31.4 RR: 6.06 Req. RR: 4.04", Emulator.field(data, "battingSummary") + " "
				+ Emulator.field(data, "overs") + " " + Emulator.field(data, "runRate") + " " + Emulator.field(data, "requiredRunRate"));
		assertEquals("Ind need 74 runs from 110 balls", LiveCardScreen.title);
		assertArrayEquals(new String[] { "1", ".", "4", "wd", "2", "1" }, (String[]) Emulator.field(data, "ballEvents"));
		BatterRow bat = ((BatterRow[]) Emulator.field(data, "batters"))[0];
		assertEquals("Virat Kohli 78 81 7 1", bat.name + " " + bat.runs + " " + bat.balls + " " + bat.fours + " " + bat.sixes);
		BowlerRow bowl = ((BowlerRow[]) Emulator.field(data, "bowlers"))[0];
		assertEquals("Pat Cummins 6.4 0 41 0", bowl.name + " " + bowl.overs + " " + bowl.maidens + " " + bowl.runs + " " + bowl.wickets);
		Emulator.waitNotice(1); // the trailing wicket card
		assertEquals("OUT!", Emulator.field(AppContext.getInstance().getNotifier(), "label"));
		assertTrue(((String) Emulator.field(AppContext.getInstance().getNotifier(), "body")).startsWith("Shreyas Iyer%18%22%c Smith b Zampa%"));
		Emulator.right(); // OK
		assertFalse(Emulator.canvas().altMode);
		assertTrue(card.active);
		Emulator.right(); // Back
		assertTrue(Emulator.waitScreen(LiveScreen.class).loader.running);
	}

	@Test
	public void loaderShowsTheAdAndCancelStopsTheRequest() throws Exception {
		Emulator.server.delay = 1500; // a slow network keeps the loader up
		Emulator.fire();
		AdScreen loader = waitLoader();
		assertEquals("CrickZenga", Emulator.field(loader, "title"));
		assertTrue(((String[]) Emulator.field(loader, "wrappedLines"))[0].startsWith("CrickZenga is a free"));
		Emulator.waitFor("loader frames", () -> loader.tick > 3);
		Emulator.right(); // Cancel
		Thread.sleep(2000);
		assertTrue(Emulator.canvas().currentScreen instanceof MainMenu);
		Emulator.server.delay = 0;
		LiveScreen live = withDisplayAd();
		String title = null;
		for (String line : Files.readAllLines(Paths.get("stubs/data/ads.txt")))
			if (line.startsWith("ad=33|"))
				title = line.split("\\|")[2];
		Emulator.server.delay = 1500;
		Emulator.fire(); // the live card
		assertEquals(title, Emulator.field(waitLoader(), "title"));
		assertEquals("GoTo", softKey("leftItem"));
		Emulator.right(); // Cancel: back to the list, which asks again
		Emulator.waitScreen(LiveScreen.class);
		assertTrue(live.loader.running);
		Emulator.waitFor("requests done", LiveJobsTest::requestsIdle); // each releases the loader as it ends
	}

	@Test
	public void loaderSmsAdYesSendsTheSmsNoSendsNothing() throws Exception {
		Emulator.server.setData(Emulator.dataWithout("messages.txt")); // no poll over the card
		withDisplayAd();
		Emulator.OUTBOX.delete();
		Emulator.server.delay = 4000;
		Emulator.fire(); // the live card, behind the loader with the SMS ad
		waitLoader();
		Emulator.left(); // GoTo
		Emulator.waitNotice(6);
		assertEquals("Yes", softKey("leftItem"));
		Emulator.right(); // No
		assertFalse(Emulator.canvas().altMode);
		Emulator.left(); // GoTo
		Emulator.waitNotice(6);
		Emulator.left(); // Yes
		assertFalse(Emulator.canvas().altMode);
		Emulator.waitFor("sms sent", () -> Emulator.OUTBOX.exists());
		Emulator.waitScreen(LiveCardScreen.class);
		assertEquals("sms://5555\tCRIC ON\n", new String(Files.readAllBytes(Emulator.OUTBOX.toPath()), "UTF-8"));
		// the card's next alert card (OUT! or FIFTY) keeps its own soft key
		Emulator.waitFor("alert card", () -> Emulator.canvas().altMode && AppContext.getInstance().getNotifier().messageType <= 5);
		Emulator.canvas().refresh();
		assertEquals("Ok", softKey("rightItem"));
	}

	/** More live matches than a page: a refresh of the list keeps the selected row in view. */
	@Test
	public void liveListRefreshKeepsTheSelectionInView() throws Exception {
		File data = Emulator.dataWithout();
		for (int id = 106; id < 117; id++)
			Files.copy(new File(data, "matches/101.txt").toPath(), new File(data, "matches/" + id + ".txt").toPath());
		Emulator.server.setData(data);
		Emulator.fire();
		LiveScreen live = Emulator.waitScreen(LiveScreen.class);
		for (int i = 0; i < 11; i++)
			Emulator.press(javax.microedition.lcdui.Canvas.DOWN);
		Scroller before = live.pager;
		assertTrue(before.index > 0);
		Emulator.waitFor("list request done", LiveJobsTest::requestsIdle);
		live.loader.interrupt(); // the 25 s wait before the next refresh ends now
		Emulator.waitFor("list refreshed", () -> live.pager != before && requestsIdle());
		assertEquals(11, Emulator.field(live, "selectedIndex"));
		assertTrue(live.pager.index <= 11 && 11 < live.pager.end);
		Emulator.right(); // Back
		Emulator.waitScreen(MainMenu.class);
	}

	/** No request is on its way: each request thread waits for its next poll (its release is done). */
	static boolean requestsIdle() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (t.getKey() instanceof RequestThread && !Arrays.toString(t.getValue()).contains("RequestThread.pause"))
				return false;
		return true;
	}

	/** A notice body's "%" fields, the last one without a closing "%". */
	@Test
	public void noticeFieldsKeepTheLastField() {
		ItemList fields = TextUtils.split("Virat Kohli%78%81", "%", false);
		assertEquals(3, fields.size);
		assertEquals("81", fields.get(2));
	}

	/** A display ad and an alert ad asked for at once: the display ad is kept as the display ad. */
	@Test
	public void displayAndAlertAdsAskedTogether() throws Exception {
		java.lang.reflect.Field cache = AdManager.class.getDeclaredField("cache");
		cache.setAccessible(true);
		cache.set(AdManager.getInstance(), new java.util.Hashtable<Object, Object>());
		MainMidlet.DISPLAY_ADS = false;
		MainMidlet.ALERT_ADS = false;
		Emulator.server.delay = 1000;
		AdManager.getInstance().getDisplayAd();
		AdManager.getInstance().getAlertAd(); // while the display ad's download runs
		// the loader asks again each time it shows, as here, until the display ads are all in
		Emulator.waitFor("display ad", () -> {
			SavedItem shown = AdManager.getInstance().getDisplayAd();
			return shown != null && "Score alerts by SMS".equals(shown.label);
		});
		SavedItem ad = (SavedItem) ((java.util.Hashtable<?, ?>) cache.get(AdManager.getInstance())).get("2");
		assertEquals("Score alerts by SMS", ad.label); // the last of the display ads
	}

	/** With a known user code, opens Current Matches and waits until the loader has a display ad. */
	private LiveScreen withDisplayAd() throws Exception {
		userCode = AppContext.getInstance().userSettings.getSlot(0);
		AppContext.getInstance().userSettings.setSlot("H6TEST", 0);
		Emulator.fire();
		LiveScreen live = Emulator.waitScreen(LiveScreen.class);
		Emulator.waitFor("display ad", () -> {
			try {
				return ((java.util.Hashtable<?, ?>) Emulator.field(AdManager.getInstance(), "cache")).get("2") != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// the list's request releases the loader after showing the list, then sleeps until its next poll
		Emulator.waitFor("list request done", LiveJobsTest::requestsIdle);
		return live;
	}

	private static String softKey(String name) throws Exception {
		return ((CommandLabel) Emulator.field(Emulator.canvas(), name)).text;
	}

	@Test
	public void serverNoticesOnTheMainMenu() throws Exception {
		List<String> live = new ArrayList<String>();
		for (File f : liveMatchFiles())
			live.add("matches/" + f.getName());
		File data = Emulator.dataWithout(live.toArray(new String[0]));
		Emulator.server.setData(data);
		Emulator.fire();
		Emulator.waitNotice(5); // empty list: its notice over the main menu
		assertTrue(Emulator.canvas().currentScreen instanceof MainMenu);
		assertTrue(((String) Emulator.field(AppContext.getInstance().getNotifier(), "body")).startsWith("No match is live"));
		Emulator.right(); // OK
		assertFalse(Emulator.canvas().altMode);

		List<String> calls = Emulator.hostCalls();
		Files.write(new File(data, "notices.txt").toPath(), "notice=10|12|Update|Please update.|http://get.example/new.jad\n".getBytes());
		Emulator.fire();
		Emulator.waitNotice(12);
		assertEquals("Update", ((CommandLabel) Emulator.field(Emulator.canvas(), "leftItem")).text);
		calls.clear();
		MIDletContext context = MIDletBridge.getMIDletContext(AppContext.getInstance().midlet);
		Emulator.left(); // Update
		MIDletBridge.registerMIDletContext(context); // the run goes on
		assertEquals(Arrays.asList("http://get.example/new.jad", "notifyDestroyed"), calls.subList(0, 2));

		Files.write(new File(data, "notices.txt").toPath(), "notice=10|22|Highlights|See them.|http://wap.livescores.example/hl\n".getBytes());
		Emulator.fire();
		Emulator.waitNotice(22);
		calls.clear();
		Emulator.left(); // GoTo
		assertEquals(Arrays.asList("http://wap.livescores.example/hl"), calls);
	}

	@Test
	public void unreachableServerShowsTheGprsNotice() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
		Emulator.fire();
		Emulator.waitNotice(5);
		assertTrue(((String) Emulator.field(AppContext.getInstance().getNotifier(), "body")).startsWith("GPRS connection not established"));
		Emulator.right(); // OK
		Emulator.waitScreen(MainMenu.class);
	}

	private static AdScreen waitLoader() throws Exception {
		Emulator.waitFor("loader", () -> Emulator.canvas().currentScreen instanceof AdScreen);
		Emulator.canvas().refresh();
		return (AdScreen) Emulator.canvas().currentScreen;
	}

	private static Properties props(File f) throws IOException {
		Properties p = new Properties();
		try (Reader in = new FileReader(f)) {
			p.load(in);
		}
		return p;
	}

	/** The live matches of stubs/data, in id order. */
	private static List<File> liveMatchFiles() throws IOException {
		File[] files = new File(DATA, "matches").listFiles();
		Arrays.sort(files, Comparator.comparingInt(f -> Integer.parseInt(f.getName().replace(".txt", ""))));
		List<File> live = new ArrayList<File>();
		for (File f : files)
			if ("live".equals(props(f).getProperty("status")))
				live.add(f);
		return live;
	}
}
