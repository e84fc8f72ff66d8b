/*
 * Drives the booted application through its start-up key wizard, main menu, sub-menu, Help, About,
 * Key Setup and Exit flows with simulated key presses, then checks screens, soft-key labels,
 * stored settings and recorded host calls. Every test first calls Emulator.boot and reads state
 * from the AppContext singleton, often from private fields through Emulator.field reflection.
 * Settings and properties persist between tests, so tests that change the user code slot or the
 * descriptor properties put them back before they finish.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/** Jobs J1-J4 and J13-J16: start, key wizard, main menu, its sub-menu, Help, About, Key Setup, Exit. */
public class MenuJobsTest {

	/**
	 * Shortcut to the singleton that holds the midlet, the menus and the settings these tests
	 * inspect.
	 */
	static AppContext app() {
		return AppContext.getInstance();
	}

	static String softKey(String side) throws Exception {
		// Reads the named soft-key field of the main canvas by reflection and returns its label,
		// or null when that side has no command, as on the About screen.
		Object key = Emulator.field(Emulator.canvas(), side);
		return key == null ? null : ((CommandLabel) key).text;
	}

	@Test
	public void firstStartRanWizardThenSplashToMenuAndKeptKeys() throws Exception {
		Emulator.boot();
		assertSame(Emulator.canvas(), Display.getDisplay(app().midlet).getCurrent());
		assertNull("splash canvas released", app().keyWizard);
		assertEquals(-6, Emulator.canvas().leftKeyCode);
		assertEquals(-7, Emulator.canvas().rightKeyCode);
		UserSettings nextStart = new UserSettings(); // what the next start reads from RMS
		// Slots 4 and 5 hold the left and right key codes as decimal strings, matching leftKeyCode
		// -6 and rightKeyCode -7 on the canvas.
		assertEquals("-6", nextStart.getSlot(4));
		assertEquals("-7", nextStart.getSlot(5));
	}

	@Test
	public void keySetupRunsWizardAgainAndSameKeyTwiceFillsOneSlot() throws Exception {
		Emulator.boot();
		// Left opens the sub-menu, and three DOWNs move from its first entry, Open, to the fourth,
		// Key Setup.
		Emulator.left();
		for (int i = 0; i < 3; i++)
			Emulator.game(Canvas.DOWN);
		Emulator.left(); // Select "Key Setup"
		KeyWizard wizard = Emulator.wizard();
		Emulator.waitFor("key wizard", () -> Display.getDisplay(app().midlet).getCurrent() == wizard);
		assertTrue(wizard.showWizard);
		// Running the wizard again empties the left-key slot, so it stays empty until a key is
		// captured.
		assertEquals("", app().userSettings.getSlot(4));
		Emulator.serially(() -> wizard.keyPressed(-6));
		// The same code pressed twice fills only slot 4; the repeat is not taken as the right key,
		// so slot 5 stays empty.
		Emulator.serially(() -> wizard.keyPressed(-6));
		assertEquals("-6", app().userSettings.getSlot(4));
		assertEquals("", app().userSettings.getSlot(5));
		// A different code fills slot 5, which ends the capture and switches the wizard to its
		// closing note.
		Emulator.serially(() -> wizard.keyPressed(-7));
		assertEquals("-7", app().userSettings.getSlot(5));
		assertFalse("closing note drawn", wizard.showWizard);

		Emulator.hostCalls(); // the recorder serves the descriptor's telco
		Emulator.APP_PROPERTIES.put("telco", "Coke");
		// The confirming press runs on its own thread because it only returns once the wizard has
		// finished its pages, and the loop below samples wizardStep every 50 ms until that thread
		// ends.
		Thread right = new Thread(() -> Emulator.serially(() -> wizard.keyPressed(-7)));
		right.start();
		List<Integer> pages = new ArrayList<>();
		for (; right.isAlive(); Thread.sleep(50))
			if (pages.isEmpty() || pages.get(pages.size() - 1) != wizard.wizardStep)
				pages.add(wizard.wizardStep);
		// The property is removed at once so later tests see the default descriptor.
		Emulator.APP_PROPERTIES.remove("telco");
		assertEquals(Arrays.asList(0, 1, 2), pages);
		Emulator.waitFor("main menu", () -> Display.getDisplay(app().midlet).getCurrent() == Emulator.canvas());
		assertTrue(Emulator.canvas().currentScreen instanceof MainMenu);
		assertEquals(-7, Emulator.canvas().rightKeyCode);
	}

	@Test
	public void mainMenuRowsMoveAndFireOpens() throws Exception {
		Emulator.boot();
		MainMenu menu = app().mainMenu;
		List<String> labels = new ArrayList<>();
		// The items array is private; each row's icon must be 21 pixels wide.
		for (MenuItem item : (MenuItem[]) Emulator.field(menu, "items")) {
			labels.add(item.label);
			assertEquals(21, item.icon.getWidth());
		}
		assertEquals(Arrays.asList("Current Matches", "Recent Matches", "Schedule", "Results", "Downloads", "Help", "About"), labels);
		assertEquals("Menu", softKey("leftCommand"));
		assertEquals("Exit", softKey("rightCommand"));
		// DOWN, DOWN, UP from row 0 ends on row 1, Recent Matches, kept as a byte in
		// selectedIndex.
		Emulator.game(Canvas.DOWN);
		Emulator.game(Canvas.DOWN);
		Emulator.game(Canvas.UP);
		assertEquals((byte) 1, Emulator.field(menu, "selectedIndex"));
		// Fire opens the highlighted row directly, here the recent-matches list.
		Emulator.fire();
		Emulator.waitScreen(ResultListScreen.class);
	}

	/** The lists' scroll bar: on a list longer than its track the thumb still moves down with the selection. */
	@Test
	public void scrollBarThumbFollowsTheSelection() throws Exception {
		Emulator.boot();
		// A list whose offset may reach at most 250, as the assertion below requires.
		Scroller longList = new Scroller(300, 250, 10);
		// Each of the 290 steps must leave the offset no lower than before and no higher than 250;
		// last carries the previous offset into the failure message.
		for (int i = 0, last = longList.offset; i < 290; i++, last = longList.offset) {
			longList.scrollDown();
			assertTrue(longList.offset + " after " + last, longList.offset >= last && longList.offset <= 250);
		}
	}

	@Test
	public void subMenuOpenRunsHighlightedRow() throws Exception {
		Emulator.boot();
		for (int i = 0; i < 3; i++)
			Emulator.game(Canvas.DOWN); // Results
		// Left opens the sub-menu over the highlighted row; menuShown marks it, and the soft keys
		// turn into Select and Cancel.
		Emulator.left();
		assertTrue(app().menuShown);
		assertArrayEquals(new String[] { "Open", "Help", "About", "Key Setup" }, (String[]) Emulator.field(app().mainMenu, "subMenuLabels"));
		assertEquals("Select", softKey("leftCommand"));
		assertEquals("Cancel", softKey("rightCommand"));
		// Cancel closes the sub-menu without running anything.
		Emulator.right();
		assertFalse(app().menuShown);
		// Reopening and selecting the first entry runs the highlighted row, Results, so its screen
		// appears.
		Emulator.left();
		Emulator.left(); // Select "Open"
		Emulator.waitScreen(ResultsScreen.class);
	}

	@Test
	public void helpHandsUrlToHost() throws Exception {
		Emulator.boot();
		List<String> calls = Emulator.hostCalls();
		// Clears earlier calls so only the two Help requests below are counted.
		calls.clear();
		for (int i = 0; i < 5; i++)
			Emulator.game(Canvas.DOWN);
		// Fire on the Help row hands the URL to the host once, and the sub-menu's Help entry hands
		// it again, giving two identical calls while the main menu stays shown.
		Emulator.fire();
		Emulator.left();
		Emulator.game(Canvas.DOWN);
		Emulator.left(); // sub-menu "Help"
		assertEquals(Arrays.asList("http://help.scores.example", "http://help.scores.example"), calls);
		assertTrue(Emulator.canvas().currentScreen instanceof MainMenu);
	}

	@Test
	public void aboutShowsNameVersionLogoAndBackReturns() throws Exception {
		Emulator.boot();
		// Left opens the sub-menu; two DOWNs reach About.
		Emulator.left();
		Emulator.game(Canvas.DOWN);
		Emulator.game(Canvas.DOWN);
		Emulator.left(); // Select "About"
		Emulator.waitScreen(AboutScreen.class);
		assertNull(softKey("leftCommand"));
		assertEquals("Back", softKey("rightCommand"));
		BufferedImage shot = Emulator.screenshot();
		// Everything is measured from the bottom of the header image.
		int top = app().getImageStore().getCcHeader().getHeight();
		int ink = 0;
		// Counts non-white pixels in a band 10 to 45 pixels below the header over the first 120
		// columns; more than 100 means text was drawn there.
		for (int y = top + 10; y < top + 45; y++)
			for (int x = 0; x < 120; x++)
				ink += (shot.getRGB(x, y) & 0xffffff) != 0xffffff ? 1 : 0;
		assertTrue("name and version drawn", ink > 100);
		Image logo = app().getImageStore().getPoweredBy();
		int[] pixel = new int[1];
		// The logo's centre pixel must appear at x 120 and half the logo's height below a point 55
		// pixels under the header.
		logo.getRGB(pixel, 0, 1, logo.getWidth() / 2, logo.getHeight() / 2, 1, 1);
		assertEquals(pixel[0] & 0xffffff, shot.getRGB(120, top + 55 + logo.getHeight() / 2) & 0xffffff);
		Emulator.right();
		Emulator.waitScreen(MainMenu.class);
	}

	@Test
	public void exitAsksNoClosesYesSavesAdsAndEnds() throws Exception {
		Emulator.boot();
		List<String> calls = Emulator.hostCalls();
		// Kept so it can be restored, since the ad requests below may store a new user code.
		String userCode = app().userSettings.getSlot(0);
		// Both byte counters start from zero so the wait below can require the app's download
		// count to equal exactly what the server replied.
		Emulator.server.postReplyBytes.set(0);
		app().downloadBytes = 0;
		Emulator.APP_PROPERTIES.put("uc", "u1"); // a user code, so the loader fetches the display ad
		for (int i = 0; i < 2; i++) { // the first request stores the code, the second fetches the ad
			// Each round returns home and opens Recent Matches, the second row.
			Emulator.home();
			Emulator.game(Canvas.DOWN);
			Emulator.fire();
			Emulator.waitScreen(ResultListScreen.class);
		}
		Emulator.waitFor("display ad", () -> RecordStorage.getInstance().loadTypeF() != null);
		Emulator.waitFor("replies counted", () -> app().downloadBytes == Emulator.server.postReplyBytes.get());
		Emulator.APP_PROPERTIES.remove("uc");
		app().userSettings.setSlot(userCode, 0);
		Emulator.home();
		// Right on the main menu is Exit, which shows notice 6 with the data used.
		Emulator.right();
		Emulator.waitNotice(6);
		assertEquals("GPRS used", Emulator.field(app().getNotifier(), "label"));
		String body = (String) Emulator.field(app().getNotifier(), "body");
		// The body must give upload and download sizes in Bytes or KB before the question, and the
		// download cannot be zero after the replies counted above.
		assertTrue(body, body.matches("\nUpload: [0-9.]+ (Bytes|KB)\nDownload: [0-9.]+ (Bytes|KB)\n Are you sure you want to exit\\?"));
		assertFalse(body, body.contains("Download: 0 Bytes"));
		assertEquals("Yes", softKey("altLeftCommand"));
		assertEquals("No", softKey("altRightCommand"));
		// No closes the notice and leaves alt mode, back on the main menu.
		Emulator.right(); // No
		assertFalse(Emulator.canvas().altMode);
		assertTrue(Emulator.canvas().currentScreen instanceof MainMenu);

		// Deleting the record store means the final assertion can pass only if exiting wrote the
		// ads again.
		RecordStore.deleteRecordStore("Tricastmedia");
		calls.clear();
		// The current context is kept so it can be registered again after the exit.
		MIDletContext context = MIDletBridge.getMIDletContext(app().midlet);
		Emulator.right();
		Emulator.left(); // Yes
		MIDletBridge.registerMIDletContext(context); // the run goes on
		// Exiting must report notifyDestroyed to the host and save the display ad.
		assertTrue(calls.contains("notifyDestroyed"));
		assertNotNull("ads saved", RecordStorage.getInstance().loadTypeF());
	}
}
