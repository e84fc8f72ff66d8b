/*
 * Shows a scrollable list of matches read from a data stream, lets the user mark matches, and
 * stores the marked ones as records before registering alarms. load parses the stream into
 * MatchData objects, restores marks from records already in the store, and builds the Scroller
 * that renderFrame and handleKey share through pager.index, pager.end and selectedIndex. Each
 * MatchData's isLive flag serves as the mark: FIRE toggles it, and selectMatches gathers the
 * marked items into selectedMatches. scheduleAlarms then rewrites the store on a background
 * thread. Back clears the marks, shows the exit dialog and drops every reference the screen holds.
 */
package unnamed;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FavoriteMatchesScreen extends Widget implements DataListener {
	// Instance Fields
	private int selectedIndex = 0;
	/**
	 * Every renderFrame resets this to 0, so rows always start at y 2 whatever the initial value.
	 */
	private int topMargin = 5;
	/**
	 * Height of one unselected row: the small background image plus one pixel of gap. A selected
	 * row advances by the selected background height plus one instead.
	 */
	private int rowHeight = AppContext.getInstance().getImageStore().getLiveSmallBg()
			.getHeight()
			+ 1;
	/**
	 * All loaded matches in stream order; stays null until load reads at least one record.
	 */
	private Vector matches = null;
	/**
	 * Built by selectMatches from the marked matches; saveSchedule writes one record per entry.
	 */
	private Vector selectedMatches = null;
	/**
	 * Scratch reference reused by load, drawMatches, selectMatches and clearSelection, so after
	 * any call it holds only the last item visited.
	 */
	private MatchData currentMatch = null;
	/**
	 * Windowing state for the list: count items, with index up to end-1 visible, plus the scroll
	 * bar geometry.
	 */
	public Scroller pager = null;
	public RequestThread scheduleRequest = null;
	/**
	 * Record store that keeps each scheduled match as an "id_time_" string.
	 */
	private String storeName = "FavoriteMatches";
	/**
	 * Set when the user marks a match or selectMatches runs; while it is false, clearSelection
	 * removes every mark on back.
	 */
	private boolean selectionDirty = false;
	private boolean scheduleRequested = false;
	/**
	 * Number of marked matches at the last save; the alarm thread stops right after registerAlarm
	 * when this is zero.
	 */
	private int scheduledCount = 0;
	/**
	 * True when a save with nothing marked found the store already empty; the next ok then keeps
	 * the store instead of deleting it.
	 */
	private boolean cancelPending = false;

	public FavoriteMatchesScreen() {
	}

	/**
	 * Labels are compared by identity, and anything unmatched goes to the shared screen's
	 * onCommand. Saving is two-step: a save with marks schedules at once, while a save without
	 * marks only shows a notice, and the ok that dismisses that notice may delete the store.
	 */
	public final void handleCommand(final CommandLabel event) {
		if (event == AppContext.getInstance().backLabel) {
			AppContext.getInstance().ticker.stop();
			// Marks must be cleared before releaseResources nulls matches, because clearSelection
			// walks that vector.
			clearSelection();
			AppContext.getInstance().showExitDialog();
			releaseResources();
			return;
		}

		if (event == AppContext.getInstance().cancelLabel) {
			// The first cancel only ends the busy state. A cancel while not busy stops the request
			// thread and resets the loader screen.
			if (AppContext.getInstance().screen.altMode)
				AppContext.getInstance().screen.altMode = false;
			else {
				this.release();
				AppContext.getInstance().getLoaderScreen().stopTimer();
			}

			super.needsRepaint = true;
			super.screen.refresh();
			return;
		}

		if (event == AppContext.getInstance().okLabel) {
			AppContext.getInstance().screen.altMode = false;

			// Without a pending schedule request, an ok after an empty save deletes the whole
			// store when records existed (cancelPending false). For example, with two stored
			// records and nothing marked, save shows the cancel warning and the ok deletes both
			// records.
			if (scheduleRequested) {
				scheduleRequested = false;
				scheduleAlarms();
			} else if (selectedMatches != null && selectedMatches.size() == 0 && !cancelPending)
				AppContext.getInstance().getDataStore().deleteStore(storeName);

			// registrationPending acts as a one-shot flag: it is cleared before the register form is shown, so
			// only the first ok after it is set switches forms.
			if (AppContext.registrationPending) {
				AppContext.registrationPending = false;
				AppContext.getInstance().display.setCurrent(AppContext
						.getInstance().getRegisterForm());
				return;
			}

			return;
		}

		if (event == AppContext.getInstance().updateLabel) {
			AppContext.getInstance().screen.altMode = false;
			AppContext.getInstance().openPlatformLink();
			return;
		}

		if (event == AppContext.getInstance().saveLabel) {
			// selectMatches rebuilds selectedMatches; its size is kept for the alarm thread, which
			// reads scheduledCount only after registerAlarm.
			scheduledCount = selectMatches();

			if (selectedMatches.size() != 0)
				scheduleAlarms();
			else {
				// Whether the store is empty decides which notice appears and whether the
				// following ok deletes the store.
				cancelPending = new AdsUtil().isStoreEmpty(storeName);

				if (cancelPending)
					AppContext.getInstance().getNotifier().show(
							6, "Info",
							"Please select a match first.", true);
				else
					AppContext
							.getInstance()
							.getNotifier()
							.show(
									6,
									"Info",
									"This will cancel all previously scheduled matches.",
									true);
			} // end if/else
		} else
			AppContext.getInstance().screen.onCommand(event);
	}

	/**
	 * Keys are ignored while a dialog (altMode), the loader or an unfinished repaint is active, so
	 * the selection moves at most once per drawn frame.
	 */
	public final void handleKey(final int keyCode) {
		if (AppContext.getInstance().screen.altMode
				|| AppContext.getInstance().getLoaderScreen().visible
				|| super.needsRepaint)
			return;

		switch (AppContext.getInstance().screen.getGameAction(keyCode)) {
		case Canvas.DOWN:
			// The selection stops at the last item (count - 1) and scrolls the window down once it
			// reaches pager.end, the first index past the visible rows.
			if (selectedIndex < (pager.count - 1)) {
				selectedIndex++;

				if ((selectedIndex >= pager.end) && (pager.scrollable))
					if (selectedIndex >= (pager.end - 1))
						pager.scrollDown();

				super.needsRepaint = true;
				super.screen.refresh();
			} // end if

			break;

		case Canvas.UP:
			if (selectedIndex > 0) {
				selectedIndex--;

				// Moving above the first visible index scrolls the window back up one step.
				if (selectedIndex < pager.index)
					pager.scrollUp();

				super.needsRepaint = true;
				super.screen.refresh();
			} // end if

			break;

		case Canvas.FIRE:
			// Only marking sets selectionDirty; unmarking alone leaves clearSelection free to wipe
			// the marks on back.
			currentMatch = (MatchData) matches.elementAt(selectedIndex);

			if (currentMatch.isLive)
				currentMatch.isLive = false;
			else {
				currentMatch.isLive = true;
				selectionDirty = true;
			} // end bool

			super.needsRepaint = true;
			super.screen.refresh();
			break;
		} // end switch
	}

	/**
	 * All drawing happens in renderFrame into the shared offscreen image.
	 */
	public final void paint(final Graphics canvas) {
	}

	/**
	 * Draws only when needsRepaint is set; otherwise the returned offscreen image still holds the
	 * previous frame.
	 */
	public final Image renderFrame(final Graphics canvas) {
		if (super.needsRepaint) {
			try {
				// Fallback pager for when load did not create one. It uses the full contentHeight,
				// while load subtracts 10. For example, contentHeight 200 and rowHeight 20 give 10
				// visible rows here but 190/20 = 9 from load.
				if (pager == null)
					pager = new Scroller(matches.size(), contentHeight(),
							(contentHeight() / rowHeight));

				canvas.setColor(0xffffff);
				canvas.fillRect(0, 0, contentWidth(), contentHeight());

				topMargin = 0;
				final int rowY = topMargin + 2;
				drawMatches(canvas, rowY);

				if (pager.scrollable)
					AppContext.getInstance().drawScrollBar(
							canvas,
							(contentWidth() - 4),
							0,
							pager.trackLength,
							pager.unit,
							pager.offset);

			} catch (final Exception e) {
			} // end try/catch

			// Cleared even when drawing threw, since the catch above swallows every exception.
			super.needsRepaint = false;
		} // end outer if

		return AppContext.getInstance().screen.offscreenImage;
	}

	/**
	 * Draws rows pager.index through pager.end-1 from rowY downward, advancing y by each row's own
	 * height. The highlighted row gets the taller selected background, and its two text lines
	 * (result, then date and venue) go to the ticker as TextItems. Other rows draw the result text
	 * directly inside a clip.
	 */
	private final void drawMatches(final Graphics canvas, final int rowY) {
		try {
			int y = rowY;
			// The text column starts at half the check icon width plus 10 pixels.
			final int textMargin = AppContext.getInstance().getImageStore()
					.checkIcon().getWidth()
					/ 2;

			for (int i = pager.index; i < pager.end; i++) {
				currentMatch = (MatchData) matches.elementAt(i);
				BitmapFont.current = AppContext.getInstance().getScoreFont();
				BitmapFont.current.row = 0;

				if (i == selectedIndex) {
					canvas.drawImage(AppContext.getInstance().getImageStore()
							.selectedRowBg(), 0, y, 0);

					BitmapFont.current = AppContext.getInstance()
							.getTeamFont();
					BitmapFont.current.row = 0;
					// On each repaint of the selected row, the ticker is stopped, given the two
					// new items and started again.
					AppContext.getInstance().ticker.stop();

					final TextItem resultLabel = new TextItem(currentMatch.result,
							textMargin
									+ 10,
							(4 + AppContext.getInstance().getImageStore()
									.getCcHeader().getHeight())
									+ y,
							contentWidth()
									- AppContext.getInstance().getImageStore()
											.checkIcon().getWidth() - 5,
							BitmapFont.current.height + 2,
							BitmapFont.current, 0,
							(byte) 0);

					AppContext.getInstance().ticker.addTask(resultLabel);

					final TextItem dateLabel = new TextItem(currentMatch.date
							+ " - " + currentMatch.venue, textMargin + 10,
							(5 + AppContext.getInstance().getTeamFont().height + AppContext
									.getInstance().getImageStore().getCcHeader()
									.getHeight())
									+ y,
							contentWidth()
									- AppContext.getInstance().getImageStore()
											.checkIcon().getWidth() - 5,
							AppContext.getInstance().getScoreFont().height + 2,
							AppContext.getInstance().getScoreFont(),
							0, (byte) 0);

					AppContext.getInstance().ticker.addTask(dateLabel);
					AppContext.getInstance().ticker.start();

					// The check icon is drawn through a 12-pixel-wide clip at x 5. Drawing it at x
					// 5 shows columns 0-11 for a marked match, and drawing it at x -7 shows
					// columns 12-23 for an unmarked one. The vertical offset centres the icon,
					// e.g. a 30-pixel background and a 12-pixel icon give (30 - 12) / 2 = 9.
					if (currentMatch.isLive) {
						canvas.setClip(
								5,
								y
										+ (AppContext.getInstance()
												.getImageStore()
												.selectedRowBg().getHeight() - AppContext
												.getInstance()
												.getImageStore().checkIcon()
												.getHeight()) / 2,
								12,
								AppContext.getInstance().getImageStore()
										.checkIcon().getHeight());
						canvas
								.drawImage(
										AppContext.getInstance()
												.getImageStore().checkIcon(),
										5,
										y
												+ (AppContext
														.getInstance()
														.getImageStore()
														.selectedRowBg()
														.getHeight() - AppContext
														.getInstance()
														.getImageStore()
														.checkIcon()
														.getHeight()) / 2,
										0);

						canvas.setClip(0, 0, AppContext.getInstance().screen
								.getWidth(), AppContext.getInstance().screen
								.getHeight());
					} else {
						canvas.setClip(
								5,
								y
										+ (AppContext.getInstance()
												.getImageStore()
												.selectedRowBg().getHeight() - AppContext
												.getInstance()
												.getImageStore().checkIcon()
												.getHeight()) / 2,
								12,
								AppContext.getInstance().getImageStore()
										.checkIcon().getHeight());
						canvas
								.drawImage(
										AppContext.getInstance()
												.getImageStore().checkIcon(),
										-7,
										y
												+ (AppContext
														.getInstance()
														.getImageStore()
														.selectedRowBg()
														.getHeight() - AppContext
														.getInstance()
														.getImageStore()
														.checkIcon()
														.getHeight()) / 2,
										0);

						canvas.setClip(0, 0, AppContext.getInstance().screen
								.getWidth(), AppContext.getInstance().screen
								.getHeight());
					} // end inner if

					y += AppContext.getInstance().getImageStore()
							.selectedRowBg().getHeight()
							+ 1;
				} else {
					// The background is drawn one pixel higher, so the extra pixel of rowHeight
					// falls as a gap below it.
					canvas.drawImage(AppContext.getInstance().getImageStore()
							.getLiveSmallBg(), 0, y - 1, 0);

					// The clip cuts long result text at the right edge of the text column.
					canvas.setClip(textMargin + 10, y
							+ (rowHeight - 1 - AppContext.getInstance()
									.getScoreFont().height) / 2,
							contentWidth()
									- AppContext.getInstance().getImageStore()
											.checkIcon().getWidth() - 5,
							BitmapFont.current.height + 2);

					TextUtils
							.drawText(
									currentMatch.result,
									textMargin
											+ 10,
									y
											+ (AppContext
													.getInstance()
													.getImageStore()
													.getLiveSmallBg()
													.getHeight() - AppContext
													.getInstance()
													.getScoreFont().height) / 2,
									canvas);

					// The clip is reset to the content area before the check icon gets its own
					// clip.
					canvas.setClip(0, 0, contentWidth(), contentHeight());

					if (currentMatch.isLive) {
						canvas.setClip(
								5,
								y
										+ (rowHeight
												- 1 - AppContext
												.getInstance()
												.getImageStore().checkIcon()
												.getHeight()) / 2,
								12,
								AppContext.getInstance().getImageStore()
										.checkIcon().getHeight());
						canvas
								.drawImage(
										AppContext.getInstance()
												.getImageStore().checkIcon(),
										5,
										y
												+ (AppContext
														.getInstance()
														.getImageStore()
														.getLiveSmallBg()
														.getHeight() - AppContext
														.getInstance()
														.getImageStore()
														.checkIcon()
														.getHeight()) / 2,
										0);

						canvas.setClip(0, 0, AppContext.getInstance().screen
								.getWidth(), AppContext.getInstance().screen
								.getHeight());
					} else {
						canvas.setClip(
								5,
								y
										+ (rowHeight
												- 1 - AppContext
												.getInstance()
												.getImageStore().checkIcon()
												.getHeight()) / 2,
								12,
								AppContext.getInstance().getImageStore()
										.checkIcon().getHeight());
						canvas
								.drawImage(
										AppContext.getInstance()
												.getImageStore().checkIcon(),
										-7,
										y
												+ (AppContext
														.getInstance()
														.getImageStore()
														.getLiveSmallBg()
														.getHeight() - AppContext
														.getInstance()
														.getImageStore()
														.checkIcon()
														.getHeight()) / 2,
										0);

						canvas.setClip(0, 0, AppContext.getInstance().screen
								.getWidth(), AppContext.getInstance().screen
								.getHeight());
					} // end inner if

					// Unselected rows advance by rowHeight, which already includes the one-pixel
					// gap.
					y += rowHeight;
				} // end outer if/else
			} // end for

		} catch (final Exception ignored) {
		} // end try/catch
	} // drawMatches

	/**
	 * Stream layout: an update time string and a record count. With a positive count, each record
	 * is id, day, month, year, hour, minute and second ints, then title, teamA, teamB, series,
	 * venue and date strings, read in exactly that order. With no records it reads an event type,
	 * message and tag, shows them and returns to the main menu. Any exception shows a calendar
	 * notice and stops the schedule request.
	 */
	public final void load(final InputStream dataStream) {
		AppContext.getInstance().ticker.stop();
		AppContext.getInstance().getImageStore().clear(); // release the
		// older
		// resources
		final Calendar cal = Calendar.getInstance();

		try {
			final StreamReader reader = new StreamReader();
			final String updateTime = reader.readString(dataStream);
			final int recordCount = reader.readInt(dataStream);
			if (recordCount > 0) {
				// Ids of the matches saved earlier, used to restore their marks
				final int[] matchIds = AppContext.getInstance().getDataStore().getRecordIds(storeName);
				matches = null;
				matches = new Vector();
				matches.removeAllElements();
				for (int index = 0; index < recordCount; index++) {
					currentMatch = new MatchData();
					currentMatch.id = reader.readInt(dataStream);
					currentMatch.scores[2] = reader.readInt(dataStream);
					// Calendar months are zero-based, so a stream month of 3 becomes 2
					// (Calendar.MARCH).
					currentMatch.scores[1] = reader.readInt(dataStream) - 1;
					currentMatch.scores[0] = reader.readInt(dataStream);
					currentMatch.scores[3] = reader.readInt(dataStream);
					currentMatch.scores[4] = reader.readInt(dataStream);
					currentMatch.scores[5] = reader.readInt(dataStream);
					currentMatch.title = reader.readString(dataStream);
					currentMatch.teamA = reader.readString(dataStream);
					currentMatch.teamB = reader.readString(dataStream);
					currentMatch.series = reader.readString(dataStream);
					currentMatch.result = currentMatch.teamA + " v "
							+ currentMatch.teamB + " (" + currentMatch.series
							+ ") - [" + currentMatch.title + "]";
					currentMatch.venue = reader.readString(dataStream);
					currentMatch.date = reader.readString(dataStream);
					// One Calendar is reused for every record, and year through second are set
					// each time. Milliseconds are never set, so they come from when
					// Calendar.getInstance ran.
					cal.set(Calendar.YEAR, currentMatch.scores[0]);
					cal.set(Calendar.MONTH, currentMatch.scores[1]);
					cal.set(Calendar.DATE, currentMatch.scores[2]);
					cal.set(Calendar.HOUR_OF_DAY, currentMatch.scores[3]);
					cal.set(Calendar.MINUTE, currentMatch.scores[4]);
					cal.set(Calendar.SECOND, currentMatch.scores[5]);
					final Date matchDate = cal.getTime();
					final long add = matchDate.getTime();
					// updateTime must be a decimal long, or NumberFormatException reaches the
					// outer catch. i + (add - i) equals add, so updatedAt is the match time: i
					// 1000 and add 5000 give 1000 + 4000 = 5000.
					final long i = Long.parseLong(updateTime);
					currentMatch.updatedAt = i + (add - i);
					try {
						if (matchIds != null)
							for (int j = 0; j < matchIds.length; j++) {
								final byte[] data = AppContext.getInstance()
										.getDataStore().readRecord(storeName,
												matchIds[j]);
								final String str = new String(data);
								final ItemList list = TextUtils.split(str, "_", false);
								final int id = Integer.parseInt(list.get(0)
										.toString());

								if (currentMatch.id == id)
									currentMatch.isLive = true;
							} // end for
					} catch (final Exception e) {
						// A failing record read ends the scan for this match only; the match is
						// still added below.
						e.printStackTrace();
					} // end try/catch

					matches.addElement(currentMatch);
				} // end for

				selectedIndex = 0;
				// Visible rows are (contentHeight - 10) / rowHeight, and the selection restarts at
				// the top.
				pager = new Scroller(matches.size(), contentHeight() - 10,
						((contentHeight() - 10) / rowHeight));

				super.needsRepaint = true;
				System.gc();
				Runtime.getRuntime().gc();

				// While the schedule request thread is still running, the schedule screen is shown
				// instead of this list.
				if ((scheduleRequest != null) && (scheduleRequest.running))
					AppContext.getInstance().screen.showScreen(
							AppContext.getInstance().getScheduleScreen(), 0,
							AppContext.getInstance().getImageStore()
									.getCcHeader().getHeight());

				return;
			} else {
				final int eventType = reader.readInt(dataStream);
				final String message = reader.readString(dataStream);
				final String tag = reader.readString(dataStream);

				// Type 22 carries an extra string read before the notice is shown, and type 12
				// carries one read after it; the reads must follow the stream order.
				if (eventType == 22)
					AppContext.getInstance().screen.pendingMessage = reader
							.readString(dataStream);

				AppContext.getInstance().getNotifier().show(eventType,
						message, tag, true);

				if (eventType == 12)
					AppContext.redirectUrl = reader.readString(dataStream);

				// The request thread is stopped on both failure paths so it does not keep running
				// after the list is abandoned.
				if (scheduleRequest != null) {
					scheduleRequest.running = false;
					scheduleRequest = null;
				} // end if

				AppContext.getInstance().screen.showScreen(
						AppContext.getInstance().mainMenu, 0,
						AppContext.getInstance().getImageStore().getCcHeader()
								.getHeight());

				System.gc();
				Runtime.getRuntime().gc();
			} // end if/else
		} catch (final Exception e) {
			AppContext
					.getInstance()
					.getNotifier()
					.show(5, "Info",
							"Calendar info is not available. Please retry later.",
							true);

			if (scheduleRequest != null) {
				scheduleRequest.running = false;
				scheduleRequest = null;
			} // end if

			System.gc();
			Runtime.getRuntime().gc();
			e.printStackTrace();
		} // end try/catch
	}

	/**
	 * Method to set up lists for selected matches and for creating list only with selected matches
	 */
	private int selectMatches() {
		// A fresh vector on each call. Setting selectionDirty means a later back keeps the marks
		// instead of clearing them.
		selectedMatches = new Vector();
		selectedMatches.removeAllElements();

		for (int i = 0; i < matches.size(); i++) {
			currentMatch = (MatchData) matches.elementAt(i);

			if (currentMatch.isLive)
				selectedMatches.addElement(currentMatch);
		} // end for

		selectionDirty = true;
		return selectedMatches.size();
	}

	private void clearSelection() {
		// Marks are cleared only while selectionDirty is false; setting it afterwards makes a
		// repeated call a no-op.
		if (!selectionDirty) {
			for (int i = 0; i < matches.size(); i++) {
				currentMatch = (MatchData) matches.elementAt(i);

				if (currentMatch.isLive)
					currentMatch.isLive = false;
			} // end for

			selectionDirty = true;
		} // end if
	}

	public final void setConnection(final RequestThread thread) {
		scheduleRequest = thread;
	}

	public final void updateSoftKeys() {
		AppContext.getInstance().screen.setSoftKeys(
				AppContext.getInstance().saveLabel,
				AppContext.getInstance().backLabel, true);
	}

	/**
	 * Appends one "id_updatedAt_" record per selected match, the layout load splits on "_". It
	 * needs selectMatches to have run, since it reads selectedMatches.
	 */
	public final void saveSchedule() {
		int i = 0;

		while (i < selectedMatches.size()) {
			final MatchData currentMatch = (MatchData) selectedMatches.elementAt(i);
			final String data = currentMatch.id + "_"
					+ Long.toString(currentMatch.updatedAt) + "_";
			AppContext.getInstance().getDataStore().saveRecord(data.getBytes(),
					storeName);
			i++;
		} // end while
	}

	/**
	 * Registers a push alarm at time 0 for a fixed MIDlet class and then deletes the store, so the
	 * delete happens only if registration did not throw. Any exception shows a privileges notice
	 * and returns false.
	 */
	public final boolean registerAlarm() {
		boolean result = false;

		try {
			PushRegistry.registerAlarm("com.rennevan.autumn.main.MainMidlet", 0);
			AppContext.getInstance().getDataStore().deleteStore(storeName);
			result = true;
		} catch (final Exception e) {
			result = false;
			AppContext.getInstance().getNotifier().show(6,
					"Error",
					"Insufficient privileges please check your auto start settings",
					true);
			e.printStackTrace();
		} // end try/catch

		return result;
	}

	/**
	 * Method to schedule the collected matches
	 */
	private final void scheduleAlarms() {
		// The background order is registerAlarm (which empties the store), then saveSchedule
		// (which writes the new records), then AppContext.scheduleAlarm. With scheduledCount 0 the
		// thread ends after the delete, and the success notice appears only when scheduleAlarm
		// returns true.
		new Thread() {
			public final void run() {
				if ((!registerAlarm()) || (FavoriteMatchesScreen.getScheduledCount( FavoriteMatchesScreen.this ) <= 0))
					return;

				try {
					saveSchedule();
					final boolean result = AppContext.getInstance()
							.scheduleAlarm();

					if (result)
						AppContext
								.getInstance()
								.getNotifier()
								.show(6, "Info",
										"Scheduling done successfully.", true);

					return;
				} catch (final Exception e) {
					AppContext
							.getInstance()
							.getNotifier()
							.show(6, "Info",
									"Calendar scheduling cancelled - Please try later!",
									true);
					e.printStackTrace();
				} // end try/catch
			}
		}.start();
	}

	/**
	 * Stops the request thread by clearing its running flag, drops it, and resets lastActivity to
	 * 0.
	 */
	public final void release() {
		if (scheduleRequest != null) {
			scheduleRequest.running = false;
			scheduleRequest = null;
		} // end if

		AppContext.getInstance().lastActivity = 0;
	}

	/**
	 * Drops every reference, including storeName and AppContext's scheduleScreen, then requests
	 * garbage collection; only back calls it, after clearSelection.
	 */
	private final void releaseResources() {
		matches = null;
		selectedMatches = null;
		currentMatch = null;
		pager = null;
		scheduleRequest = null;
		storeName = null;
		AppContext.getInstance().scheduleScreen = null;

		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * Static accessor the anonymous alarm thread uses to read scheduledCount.
	 */
	public static int getScheduledCount(FavoriteMatchesScreen favoriteMatchesScreen) {
		return favoriteMatchesScreen.scheduledCount;
	}
}
