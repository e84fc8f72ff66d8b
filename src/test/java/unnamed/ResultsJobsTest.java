/*
 * Drives Recent Matches into a scorecard and Results into series results with a points-table tab,
 * checking parsed reply data read by reflection, the ticker lines and back navigation. Two tests
 * point the shared emulated server at a changed or temporary data folder and put the default
 * folder back in finally so later tests are unaffected. Another builds a binary reply by hand and
 * feeds it to SeriesResultsScreen.load to reach a points table with no group. rows() captures a
 * strip of the screen so the scorecard's drawing can be compared after moving down or up.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.press;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** J9 Recent Matches -> full scorecard, J11 Results -> results and points table. */
public class ResultsJobsTest {

	/** From the main menu, row n. */
	static void openRow(int n) throws Exception {
		// Boots first, so the row opens from the main menu whether the app is fresh or reused.
		Emulator.boot();
		Emulator.openRow(n);
	}

	static String ticker(int i) throws Exception {
		// Text of item i in the ticker's private task list, which shows lines for the highlighted
		// row.
		return ((TextItem) ((ItemList) Emulator.field(AppContext.getInstance().ticker, "tasks")).get(i)).text;
	}

	@Test
	public void recentMatchesThenScorecardOfTheChosenMatch() throws Exception {
		openRow(1);
		ResultListScreen list = Emulator.waitScreen(ResultListScreen.class);
		// One MatchData per recent match; its result field holds the match title.
		Vector items = (Vector) Emulator.field(list, "items");
		assertEquals(3, items.size());
		assertEquals("Ind v Aus - 2nd ODI", ((MatchData) items.elementAt(0)).result);
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		// selectedId is static and follows the highlighted row, so waiting for 103 ensures the
		// ticker now shows the third match.
		Emulator.waitFor("row 3 drawn", () -> ResultListScreen.selectedId == 103);
		assertEquals("SL v Pak - 1st ODI", ticker(0));
		assertEquals("[Lanka ODI Series - Pak won by 6 wickets] ODI", ticker(1));
		assertEquals("R. Premadasa Stadium, Colombo", ticker(2));

		Emulator.left(); // Select
		ScorecardScreen card = Emulator.waitScreen(ScorecardScreen.class);
		// One InfoRecord per innings, each with batter entries, bowler values, extras and a note.
		ItemList innings = (ItemList) Emulator.field(card, "inningsList");
		assertEquals(2, innings.size);
		InfoRecord first = (InfoRecord) innings.get(0);
		assertEquals("SL", first.title);
		BatterRow opener = (BatterRow) first.entries.elementAt(0);
		assertEquals("Pathum Nissanka c Rizwan b Shaheen 34", opener.name + " " + opener.dismissal + " " + opener.runs);
		// Extras joined in the order wides, no-balls, leg byes, byes.
		assertEquals("9 1 5 0", first.wides + " " + first.noBalls + " " + first.legByes + " " + first.byes);
		assertEquals("Shaheen Afridi", ((BowlerRow) first.values.elementAt(0)).name);
		// The note holds the fall-of-wickets text, starting with the first wicket.
		assertTrue(first.note, first.note.startsWith("1-61 (Nissanka"));
		assertEquals("Pak", ((InfoRecord) innings.get(1)).title);

		Emulator.right();
		// Back returns the same list instance, and a second Back reaches the main menu.
		assertEquals(list, Emulator.waitScreen(ResultListScreen.class));
		Emulator.right();
		Emulator.waitScreen(MainMenu.class);
	}

	@Test
	public void resultsWithPointsTable() throws Exception {
		openRow(3);
		ResultsScreen series = Emulator.waitScreen(ResultsScreen.class);
		// The reply lists three series; the ticker names the first.
		assertEquals(3, ((ItemList) Emulator.field(series, "seriesList")).size);
		assertEquals("Autumn Cup ODI Series", ticker(0));

		press(Canvas.FIRE);
		SeriesResultsScreen results = Emulator.waitScreen(SeriesResultsScreen.class);
		// One MatchData per match, its result joining venue and outcome.
		Vector rows = (Vector) Emulator.field(results, "results");
		assertEquals(4, rows.size());
		assertEquals("1st ODI, Chennai Ind won by 4 wickets", ((MatchData) rows.elementAt(0)).result);
		TabBar tabs = (TabBar) Emulator.field(results, "tabBar");
		assertEquals(2, tabs.items.size);

		// RIGHT moves to the points tab; the wait lasts until that frame is drawn.
		press(Canvas.RIGHT);
		Emulator.waitFor("points table", () -> !results.needsRepaint);
		assertEquals(1, tabs.selectedIndex);
		assertTrue((Boolean) Emulator.field(results, "showingPoints"));
		Vector table = (Vector) Emulator.field(results, "tableRows");
		// tableRows mixes plain strings and MatchData rows; each team row keeps its numbers in
		// fields named for match details, so this join reads them in that order.
		assertEquals("1Group A", table.elementAt(0));
		assertEquals("2", table.elementAt(1));
		MatchData ind = (MatchData) table.elementAt(2);
		assertEquals("Ind 2 1 1 0 2 0", ind.playerOfMatch + " " + ind.umpires + " " + ind.referee + " " + ind.weather + " " + ind.commentary + " " + ind.toss2 + " " + ind.pitch);
		press(Canvas.LEFT);
		Emulator.waitFor("results tab", () -> tabs.selectedIndex == 0);
		assertFalse((Boolean) Emulator.field(results, "showingPoints"));

		Emulator.right();
		assertEquals(series, Emulator.waitScreen(ResultsScreen.class));
		Emulator.right();
		Emulator.waitScreen(MainMenu.class);
	}

	/** Server with no recent match and one series without results (a temp data folder). */
	@Test
	public void emptyRecentListAndSeriesWithoutResults() throws Exception {
		Emulator.boot();
		// A temporary folder with one series file and no match files.
		File data = Files.createTempDirectory("results-data").toFile();
		new File(data, "series").mkdir();
		Files.write(new File(data, "series/7.txt").toPath(), "name=Empty Cup\ntype=0\n".getBytes("UTF-8"));
		Emulator.server.setData(data);
		try {
			openRow(1);
			Emulator.waitNotice(5);
			assertEquals("There are no recent matches.", Emulator.field(AppContext.getInstance().getNotifier(), "body"));
			Emulator.waitScreen(MainMenu.class);
			// Right closes the notice, and home resets the menu to its first row.
			Emulator.right();
			Emulator.home();

			openRow(3);
			Emulator.waitScreen(ResultsScreen.class);
			// Fire on the series that has no results gives notice 5.
			Emulator.fire();
			Emulator.waitNotice(5);
			assertEquals("Results info is not available. Please retry later.", Emulator.field(AppContext.getInstance().getNotifier(), "body"));
			Emulator.right();
			Emulator.waitScreen(ResultsScreen.class);
			Emulator.right();
			Emulator.waitScreen(MainMenu.class);
		} finally {
			// Restored even on failure, because every later test uses this server.
			Emulator.server.setData(Emulator.DATA);
		}
	}

	/** Recent match 103 with a batter who did not bat (row 1) and no bowler rows in its first innings. */
	@Test
	public void scorecardRowsKeepTheirScoresAndAnInningsWithoutBowlers() throws Exception {
		Emulator.boot();
		File data = Emulator.dataWithout();
		File match = new File(data, "matches/103.txt");
		StringBuilder text = new StringBuilder();
		// first changes only at innings= lines and is true inside the SL innings, where bowl=
		// lines are dropped; the row-1 batter's line is replaced with empty fields and zero
		// figures.
		boolean first = false;
		for (String line : Files.readAllLines(match.toPath())) {
			first = line.startsWith("innings=") ? line.equals("innings=SL") : first;
			if (!(first && line.startsWith("bowl=")))
				text.append(line.startsWith("bat=Kusal Mendis|") ? "bat=Kusal Mendis||0|0|0|0" : line).append('\n');
		}
		Files.write(match.toPath(), text.toString().getBytes("UTF-8"));
		Emulator.server.setData(data);
		try {
			openRow(1);
			Emulator.waitScreen(ResultListScreen.class);
			press(Canvas.DOWN);
			press(Canvas.DOWN);
			Emulator.waitFor("row 3 drawn", () -> ResultListScreen.selectedId == 103);
			Emulator.left(); // Select
			ScorecardScreen card = Emulator.waitScreen(ScorecardScreen.class);
			// Reaches row 2 from the blank row, then the DOWN and UP below reach it again from row
			// 3; both screen strips must be identical.
			press(Canvas.DOWN);
			press(Canvas.DOWN); // onto row 2 from the batter who did not bat
			int[] fromBlank = rows();
			press(Canvas.DOWN);
			press(Canvas.UP); // onto row 2 from below
			assertArrayEquals(rows(), fromBlank);

			// Six more DOWNs from row 2 reach row 8, the last batter.
			for (int i = 2; i < 8; i++)
				press(Canvas.DOWN); // the last batter
			Emulator.waitFor("frame", () -> !card.needsRepaint);
			// The key runs on a daemon thread joined for at most 5 seconds, so a key that never
			// returns fails the test instead of hanging it, and the selection must stay on row 8.
			Thread down = new Thread(() -> card.handleKey(Emulator.canvas().getKeyCode(Canvas.DOWN)));
			down.setDaemon(true);
			down.start();
			down.join(5000);
			assertFalse("DOWN past the last batter returns", down.isAlive());
			assertEquals(8, Emulator.field(card, "selectedIndex"));
		} finally {
			Emulator.server.setData(Emulator.DATA);
		}
	}

	/** The drawn innings header and rows 0 to 2 of the scorecard (below the animated top bar). */
	static int[] rows() throws Exception {
		// Waits for the current screen to finish drawing before capturing.
		Emulator.waitFor("frame", () -> !Emulator.canvas().currentScreen.needsRepaint);
		int top = AppContext.getInstance().getImageStore().getCcHeader().getHeight();
		int[][] rgb = new int[1][];
		// Captures a 236-pixel-wide strip from below the header, 55 + 3 * 26 = 133 rows tall, run
		// serially so no frame is half drawn.
		Emulator.serially(() -> rgb[0] = Emulator.screenshot().getRGB(0, top, 236, 55 + 3 * 26, null, 0, 236));
		return rgb[0];
	}

	/** A reply whose points table has no group: the points tab shows an empty table. */
	@Test
	public void pointsTabWithoutGroups() throws Exception {
		openRow(3);
		Emulator.waitScreen(ResultsScreen.class);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream reply = new java.io.DataOutputStream(bytes);
		// The reply is one result (venue and outcome), the tabs flag 1 and a group count of 0.
		reply.writeInt(1);
		reply.writeUTF("1st ODI, Chennai");
		reply.writeUTF("Ind won by 4 wickets");
		reply.writeInt(1); // tabs on
		reply.writeInt(0); // no group
		// Clearing the cached screen makes the getter build a fresh one.
		AppContext.getInstance().seriesResultsScreen = null;
		SeriesResultsScreen results = AppContext.getInstance().getSeriesResultsScreen();
		Emulator.serially(() -> {
			results.load(new java.io.ByteArrayInputStream(bytes.toByteArray()));
			Emulator.canvas().showScreen(results, 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
		});
		Emulator.waitNotice(5);
		assertEquals("Points table is not available. Please retry later.", Emulator.field(AppContext.getInstance().getNotifier(), "body"));
		Emulator.right(); // OK
		Emulator.waitFor("frame", () -> !results.needsRepaint);
		boolean[] drawn = new boolean[1];
		Emulator.serially(() -> { // the key repaints at once; an exception there would leave the frame undrawn
			results.handleKey(Emulator.canvas().getKeyCode(Canvas.RIGHT));
			drawn[0] = !results.needsRepaint;
		});
		assertTrue("points tab drawn", drawn[0]);
		// The points tab is drawn with an empty table.
		assertEquals(0, ((Vector) Emulator.field(results, "tableRows")).size());
		Emulator.right(); // Back
		Emulator.waitScreen(ResultsScreen.class);
	}
}
