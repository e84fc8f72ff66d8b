package unnamed;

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
		Emulator.boot();
		Emulator.openRow(n);
	}

	static String ticker(int i) throws Exception {
		return ((TextItem) ((ItemList) Emulator.field(AppContext.getInstance().ticker, "tasks")).get(i)).text;
	}

	@Test
	public void recentMatchesThenScorecardOfTheChosenMatch() throws Exception {
		openRow(1);
		ResultListScreen list = Emulator.waitScreen(ResultListScreen.class);
		Vector items = (Vector) Emulator.field(list, "items");
		assertEquals(3, items.size());
		assertEquals("Ind v Aus - 2nd ODI", ((MatchData) items.elementAt(0)).result);
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		Emulator.waitFor("row 3 drawn", () -> ResultListScreen.selectedId == 103);
		assertEquals("SL v Pak - 1st ODI", ticker(0));
		assertEquals("[Lanka ODI Series - Pak won by 6 wickets] ODI", ticker(1));
		assertEquals("R. Premadasa Stadium, Colombo", ticker(2));

		Emulator.left(); // Select
		ScorecardScreen card = Emulator.waitScreen(ScorecardScreen.class);
		ItemList innings = (ItemList) Emulator.field(card, "inningsList");
		assertEquals(2, innings.size);
		InfoRecord first = (InfoRecord) innings.get(0);
		assertEquals("SL", first.title);
		BatterRow opener = (BatterRow) first.entries.elementAt(0);
		assertEquals("Pathum Nissanka c Rizwan b Shaheen 34", opener.name + " " + opener.dismissal + " " + opener.runs);
		assertEquals("9 1 5 0", first.wides + " " + first.noBalls + " " + first.legByes + " " + first.byes);
		assertEquals("Shaheen Afridi", ((BowlerRow) first.values.elementAt(0)).name);
		assertTrue(first.note, first.note.startsWith("1-61 (Nissanka"));
		assertEquals("Pak", ((InfoRecord) innings.get(1)).title);

		Emulator.right();
		assertEquals(list, Emulator.waitScreen(ResultListScreen.class));
		Emulator.right();
		Emulator.waitScreen(MainMenu.class);
	}

	@Test
	public void resultsWithPointsTable() throws Exception {
		openRow(3);
		ResultsScreen series = Emulator.waitScreen(ResultsScreen.class);
		assertEquals(3, ((ItemList) Emulator.field(series, "seriesList")).size);
		assertEquals("Autumn Cup ODI Series", ticker(0));

		press(Canvas.FIRE);
		ResultsScreen2 results = Emulator.waitScreen(ResultsScreen2.class);
		Vector rows = (Vector) Emulator.field(results, "results");
		assertEquals(4, rows.size());
		assertEquals("1st ODI, Chennai Ind won by 4 wickets", ((MatchData) rows.elementAt(0)).result);
		TabBar tabs = (TabBar) Emulator.field(results, "resultsMenu");
		assertEquals(2, tabs.items.size);

		press(Canvas.RIGHT);
		Emulator.waitFor("points table", () -> !results.needsRepaint);
		assertEquals(1, tabs.selectedIndex);
		assertTrue((Boolean) Emulator.field(results, "showingPoints"));
		Vector table = (Vector) Emulator.field(results, "tableRows");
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
		File data = Files.createTempDirectory("results-data").toFile();
		new File(data, "series").mkdir();
		Files.write(new File(data, "series/7.txt").toPath(), "name=Empty Cup\ntype=0\n".getBytes("UTF-8"));
		Emulator.server.setData(data);
		try {
			openRow(1);
			Emulator.waitNotice(5);
			assertEquals("There are no recent matches.", Emulator.field(AppContext.getInstance().getNotifier(), "body"));
			Emulator.waitScreen(MainMenu.class);
			Emulator.right();
			Emulator.home();

			openRow(3);
			Emulator.waitScreen(ResultsScreen.class);
			Emulator.fire();
			Emulator.waitNotice(5);
			assertEquals("Results info is not available. Please retry later.", Emulator.field(AppContext.getInstance().getNotifier(), "body"));
			Emulator.right();
			Emulator.waitScreen(ResultsScreen.class);
			Emulator.right();
			Emulator.waitScreen(MainMenu.class);
		} finally {
			Emulator.server.setData(Emulator.DATA);
		}
	}
}
