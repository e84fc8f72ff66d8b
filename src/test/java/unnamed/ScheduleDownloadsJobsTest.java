/*
 * Covers the Schedule screen, where a marked match is saved to the favourites record store and
 * sets a push-registry alarm at its start, the MIDlet's registry update, and the Downloads
 * categories with paging and a download. Each record holds a match id and its start time in
 * milliseconds, each followed by an underscore. The store persists between tests, so each test
 * either deletes it first or builds on a fresh boot, and server data changed by a test is put back
 * in finally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.microedition.io.PushRegistryImpl;

import com.rennevan.autumn.main.MainMidlet;

/** J10 Schedule (alarm through the PushRegistry stand-in) and J12 Downloads. */
public class ScheduleDownloadsJobsTest {

	/**
	 * Store holding the scheduled matches, and the MIDlet class the alarm is registered for.
	 */
	static final String STORE = "FavoriteMatches";
	static final String MIDLET = "com.rennevan.autumn.main.MainMidlet";

	static AdsUtil rms() {
		return AppContext.getInstance().getDataStore();
	}

	static List<String> records() {
		// Each record as text, in the order getRecordIds returns; a missing store gives an empty
		// list.
		List<String> out = new ArrayList<String>();
		int[] ids = rms().getRecordIds(STORE);
		for (int i = 0; ids != null && i < ids.length; i++)
			out.add(new String(rms().readRecord(STORE, ids[i])));
		return out;
	}

	static void waitText(String text) throws Exception {
		// Waits until a notice is shown (alt mode) and its body equals the text exactly.
		Emulator.waitFor(text, () -> Emulator.canvas().altMode && text.equals(field(AppContext.getInstance().getNotifier(), "body")));
	}

	static Object field(Object owner, String name) {
		// Wraps the checked exception so the helper works inside lambdas.
		try {
			return Emulator.field(owner, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Vector<?> matches(FavoriteMatchesScreen s) {
		return (Vector<?>) field(s, "matches");
	}

	@Test
	public void scheduleSavesMarkedMatchAndSetsAlarm() throws Exception {
		Emulator.boot();
		rms().deleteStore(STORE);
		// the device clock reads 15:xx, so a 12-hour field would keep PM and move a morning start
		TimeZone zone = TimeZone.getDefault();
		// Picks a zone whose local hour is 15: with the UTC hour at 9, (15 - 9 + 24) % 24 = 6
		// gives GMT+6, and at 20 it gives 19, which becomes GMT-5.
		int offset = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(offset > 12 ? "GMT-" + (24 - offset) : "GMT+" + offset));
		MatchData first;
		try {
			Emulator.openRow(2);
			FavoriteMatchesScreen s = Emulator.waitScreen(FavoriteMatchesScreen.class);
			first = (MatchData) matches(s).elementAt(0);
			assertEquals("Ind v Aus (Autumn Cup) - [3rd ODI]", first.result);
			// scores hold year, month, day, hour, minute and second, and the date text shows the
			// hour and minute as HH:MM.
			assertTrue(first.date, first.date.contains(String.format(" %02d:%02d ", first.scores[3], first.scores[4])));
			long start = new GregorianCalendar(first.scores[0], first.scores[1], first.scores[2], first.scores[3], first.scores[4], first.scores[5]).getTimeInMillis();
			// updatedAt is the match start, checked to the second.
			assertEquals(start / 1000, first.updatedAt / 1000);
		} finally {
			// The real default zone is restored before the rest of the test.
			TimeZone.setDefault(zone);
		}
		// Fire marks the first match, and Save writes it.
		Emulator.fire();
		assertTrue(first.isLive);
		Emulator.left(); // Save
		waitText("Scheduling done successfully.");
		// The record is the id and updatedAt, each followed by an underscore, and the alarm is set
		// for that future start.
		assertEquals(first.id + "_" + first.updatedAt + "_", records().get(0));
		assertEquals(1, records().size());
		assertEquals(first.updatedAt, PushRegistryImpl.getAlarm(MIDLET));
		assertTrue(first.updatedAt > System.currentTimeMillis());

		Emulator.right(); // Ok
		Emulator.right(); // Back
		Emulator.waitFor("main menu", () -> Emulator.canvas().currentScreen instanceof MainMenu);
		Emulator.openRow(2);
		FavoriteMatchesScreen s = Emulator.waitScreen(FavoriteMatchesScreen.class);
		// Reopening reads the store back: the saved match is marked, the next is not.
		assertTrue(((MatchData) matches(s).elementAt(0)).isLive);
		assertFalse(((MatchData) matches(s).elementAt(1)).isLive);
	}

	@Test
	public void scheduleSaveWithNothingMarked() throws Exception {
		Emulator.boot();
		rms().deleteStore(STORE);
		Emulator.openRow(2);
		Emulator.waitScreen(FavoriteMatchesScreen.class);
		// Saving with nothing marked and nothing stored only shows a notice.
		Emulator.left();
		waitText("Please select a match first.");
		Emulator.right();

		// A stored match that is not marked triggers a warning that the save cancels earlier
		// schedules.
		rms().saveRecord("104_1_".getBytes(), STORE); // saved earlier, now unmarked
		Emulator.left();
		waitText("This will cancel all previously scheduled matches.");
		assertEquals(1, records().size());
		Emulator.right();
		// Confirming empties the store.
		assertTrue(rms().isStoreEmpty(STORE));
	}

	@Test
	public void updateRegistryDropsPassedMatchAndSetsNextAlarm() throws Exception {
		Emulator.boot();
		rms().deleteStore(STORE);
		long next = System.currentTimeMillis() + 3600000;
		// One match started an hour ago and one starts in an hour.
		rms().saveRecord(("104_" + (next - 7200000) + "_").getBytes(), STORE);
		rms().saveRecord(("105_" + next + "_").getBytes(), STORE);
		((MainMidlet) AppContext.getInstance().midlet).updateRegistry();
		Emulator.waitFor("next alarm", () -> PushRegistryImpl.getAlarm(MIDLET) == next);
		assertEquals(java.util.Arrays.asList("105_" + next + "_"), records());
	}

	@Test
	public void downloadsCategoryPagesAndDownload() throws Exception {
		Emulator.boot();
		List<String> host = Emulator.hostCalls();
		Emulator.openRow(4);
		DownloadsScreen c = Emulator.waitScreen(DownloadsScreen.class);
		ItemList cats = (ItemList) field(c, "categories");
		// Two categories; the second, Ringtones, is chosen next.
		assertEquals(2, cats.size);
		assertEquals("Ringtones", ((MatchData) cats.get(1)).title);
		Emulator.game(Canvas.DOWN);
		Emulator.fire();
		PageBrowser b = Emulator.waitScreen(PageBrowser.class);
		// The chosen category's id is kept in a static field; its content spans two pages of four
		// items.
		assertEquals(2, DownloadsScreen.catalogId);
		assertEquals(2, field(b, "totalPages"));
		assertEquals(4, ((ItemList) field(b, "pageStore")).size);
		assertArrayEquals(new String[] { "Download", "Next Page" }, (String[]) field(b, "menuLabels"));

		Emulator.left(); // Menu
		Emulator.game(Canvas.DOWN);
		Emulator.fire(); // Next Page
		// Next Page loads page 2 with item 605 highlighted.
		Emulator.waitFor("page 2", () -> b.currentPage == 2 && b.selectedId == 605 && !b.needsRepaint);
		Emulator.fire(); // Download
		// Download hands the host a URL with jc=41, the item id 605 and the user code.
		Emulator.waitFor("download", () -> !host.isEmpty() && host.get(host.size() - 1).startsWith(RequestThread.url + "?jc=41&fid=605&uc="));

		Emulator.right(); // Back
		// Back returns the same category screen instance.
		assertTrue(Emulator.waitScreen(DownloadsScreen.class) == c);
		Emulator.right();
		Emulator.waitFor("main menu", () -> Emulator.canvas().currentScreen instanceof MainMenu);
	}

	@Test
	public void downloadsWithoutCategoriesShowsNotice() throws Exception {
		Emulator.boot();
		// a copy of the data whose downloads.txt lists no category
		File dir = Emulator.dataWithout();
		// Only a page size line and no category, so opening Downloads gives a notice and returns
		// to the main menu.
		Files.write(new File(dir, "downloads.txt").toPath(), "pagesize=4\n".getBytes());
		Emulator.server.setData(dir);
		try {
			Emulator.openRow(4);
			waitText("No downloads are available.");
			Emulator.waitFor("main menu", () -> Emulator.canvas().currentScreen instanceof MainMenu);
		} finally {
			Emulator.server.setData(Emulator.DATA);
		}
	}
}
