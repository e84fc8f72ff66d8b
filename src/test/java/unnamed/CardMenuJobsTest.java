/*
 * Drives the emulated MIDlet through the live card's menu and checks what each entry opens and
 * where Back leads. card() goes from the main menu to the first live match, quiet() closes polls
 * and alerts over the card, and menu() picks an entry by its position, so each test starts from a
 * card with no overlay. The assertions read private fields through Emulator.field, so they depend
 * on those field names and on the data under stubs/data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.press;

import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** J6: the live card's menu (Full Scorecard, Squads and profile, Graphs, Home) on match 101, a live ODI. */
public class CardMenuJobsTest {

	/** Main menu -> Current Matches -> the first live match's card, its overlays closed. */
	static LiveCardScreen card() throws Exception {
		Emulator.boot();
		press(Canvas.FIRE);
		Emulator.waitScreen(LiveScreen.class);
		press(Canvas.FIRE);
		return quiet();
	}

	/** Waits for the live card, then closes its overlays (polls, alerts) until none comes for 5 s. */
	static LiveCardScreen quiet() throws Exception {
		LiveCardScreen card = Emulator.waitScreen(LiveCardScreen.class);
		// Each overlay that is seen is closed with the right soft key and pushes the deadline 5 s
		// further, so an alert at 2 s delays the return to about 7 s. The check runs every 50 ms.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (Emulator.canvas().altMode) {
				Emulator.right();
				end = System.currentTimeMillis() + 5000;
			}
		}
		return card;
	}

	/** The card's Menu (left soft key), DOWN to the entry, Select. */
	static void menu(int entry) throws Exception {
		// The first left soft key opens the menu and the second selects the entry, so entry 0
		// presses no DOWN.
		Emulator.left();
		for (int i = 0; i < entry; i++)
			press(Canvas.DOWN);
		Emulator.left();
	}

	@Test
	public void fullScorecardThenBackToTheCard() throws Exception {
		card();
		menu(0);
		ScorecardScreen full = Emulator.waitScreen(ScorecardScreen.class);
		assertEquals(2, ((ItemList) Emulator.field(full, "inningsList")).size);
		assertEquals("Aus", ((InfoRecord) Emulator.field(full, "currentInnings")).title);
		// FIRE expands the first innings, and RIGHT moves to the second, Ind.
		press(Canvas.FIRE);
		assertEquals(true, Emulator.field(full, "expanded"));
		press(Canvas.RIGHT);
		Emulator.waitScreen(ScorecardScreen.class);
		assertEquals("Ind", ((InfoRecord) Emulator.field(full, "currentInnings")).title);
		for (int i = 0; i < 11; i++) // 11 batters, then Extras and the Bowling header are skipped
			press(Canvas.DOWN);
		press(Canvas.FIRE);
		Emulator.waitScreen(ScorecardScreen.class);
		Vector<?> rows = (Vector<?>) Emulator.field(full, "rows");
		assertEquals("Mitchell Starc", ((BowlerRow) rows.elementAt((Integer) Emulator.field(full, "selectedIndex"))).name);
		assertEquals(true, Emulator.field(full, "expanded"));
		assertTrue(tickerHolds("1-58 (Gill, 9.3 ov)"));

		// Leaving drops the scorecard (scorecardScreen is null), so reopening it starts again at
		// Aus, not at Ind where it was left.
		Emulator.right();
		quiet();
		assertNull(AppContext.getInstance().scorecardScreen);
		menu(0);
		full = Emulator.waitScreen(ScorecardScreen.class);
		assertEquals("Aus", ((InfoRecord) Emulator.field(full, "currentInnings")).title);
	}

	/**
	 * True when the text of any ticker task, each read as a TextItem, begins with the prefix.
	 */
	static boolean tickerHolds(String start) throws Exception {
		ItemList tasks = (ItemList) Emulator.field(AppContext.getInstance().ticker, "tasks");
		for (int i = 0; i < tasks.size; i++)
			if (((TextItem) tasks.get(i)).text.startsWith(start))
				return true;
		return false;
	}

	@Test
	public void squadsThenProfileAndBack() throws Exception {
		card();
		menu(1);
		TeamChooser chooser = Emulator.waitScreen(TeamChooser.class);
		assertEquals("Australia", ((String[]) Emulator.field(chooser, "teams"))[1]);
		// DOWN highlights Australia, and the left soft key asks for its squad.
		press(Canvas.DOWN);
		Emulator.left();
		SquadScreen squad = Emulator.waitScreen(SquadScreen.class);
		assertEquals("Travis Head", ((BatterRow) ((ItemList) Emulator.field(squad, "squadList")).get(0)).name);
		// DOWN then FIRE opens the profile of the squad's second row.
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		ProfileScreen profile = Emulator.waitScreen(ProfileScreen.class);
		Object p = Emulator.field(profile, "profile");
		assertEquals("David Warner", Emulator.field(p, "fullName"));
		assertEquals("6932", Emulator.field(p, "runs"));
		assertEquals("45.31", Emulator.field(p, "average"));
		assertEquals("179", Emulator.field(p, "highScore"));

		// Back returns to the same SquadScreen with the player still selected, then to the
		// chooser, then to the card.
		Emulator.right();
		assertEquals(squad, Emulator.waitScreen(SquadScreen.class));
		assertEquals(2002, SquadScreen.selectedPlayerId); // still on David Warner
		Emulator.right();
		Emulator.waitScreen(TeamChooser.class);
		Emulator.right();
		quiet();
	}

	@Test
	public void profileOfAnUnknownPlayerShowsTheServersNotice() throws Exception {
		card();
		menu(1);
		Emulator.waitScreen(TeamChooser.class);
		Emulator.left();
		Emulator.waitScreen(SquadScreen.class);
		// Setting the id directly makes the left soft key ask for a profile the server does not
		// have. The answer comes back as a type 5 notice.
		SquadScreen.selectedPlayerId = 999; // an id no squad row carries
		Emulator.left();
		Emulator.waitNotice(5);
		assertEquals("There is no profile for player 999.", Emulator.field(AppContext.getInstance().getNotifier(), "body"));
		Emulator.right(); // OK
		Emulator.waitScreen(SquadScreen.class);
	}

	@Test
	public void graphsThenBackTwice() throws Exception {
		card();
		menu(2);
		InningGraphMenu graphs = Emulator.waitScreen(InningGraphMenu.class);
		assertEquals("RunRate Graph", ((String[]) Emulator.field(graphs, "graphNames"))[2]);
		// Two DOWN presses select the third graph, RunRate Graph.
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		GraphScreen graph = Emulator.waitScreen(GraphScreen.class);
		Image image = (Image) Emulator.field(graph, "cachedImage");
		assertEquals(ImageIO.read(new File("stubs/data/graphs/101_5.png")).getWidth(), image.getWidth());

		// Back returns to the same graph menu instance, and a second Back returns to the card.
		Emulator.right();
		assertEquals(graphs, Emulator.waitScreen(InningGraphMenu.class));
		Emulator.right();
		quiet();
	}

	@Test
	public void homeShowsTheMainMenu() throws Exception {
		card();
		// Home leaves the card, which is then dropped, so liveCardScreen is null.
		menu(4);
		Emulator.waitScreen(MainMenu.class);
		assertNull(AppContext.getInstance().liveCardScreen);
	}
}
