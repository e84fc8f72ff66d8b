/*
 * Lists series read from a response stream and lets the user scroll through them and request the
 * selected one. load fills seriesList from the stream, or on a zero count shows a notice and
 * returns to the main menu. renderFrame then draws the window of rows that the Scroller tracks.
 * While a row is drawn as selected, its code and type are copied into the static selectedCode and
 * selectedType, which the FIRE key and the select command send with the tour request. Back, cancel
 * and load failures stop the attached connection.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultsScreen extends Widget implements DataListener {

	private int selectedIndex = 0;
	private int rowY = 5;
	/**
	 * Row pitch is the selected-row image height plus one pixel; it also fixes how many rows fit,
	 * as contentHeight / rowHeight.
	 */
	private int rowHeight = AppContext.getInstance().getImageStore().getSelectedRowImage().getHeight() + 1;

	public RequestThread connection = null;
	/**
	 * Static, so a tour request uses the values drawSeriesList last stored for the highlighted row
	 * rather than reading the list itself.
	 */
	public static int selectedCode = 0;
	public static int selectedType = 0;

	public Scroller scroller = null;

	private ItemList seriesList = null;
	private MatchData currentSeries = null;

	public final void handleCommand(CommandLabel command) {
		if (command == AppContext.getInstance().backLabel) {
			if (AppContext.getInstance().ticker != null) {
				AppContext.getInstance().ticker.stop();
			}
			selectedIndex = 0;
			AppContext.getInstance().showExitDialog();
			clearState();
		} else if (command == AppContext.getInstance().selectLabel) {
			RequestSender.requestTour(AppContext.getInstance().getSeriesResultsScreen(), selectedCode, selectedType);
		} else if (command == AppContext.getInstance().cancelLabel) {
			// Cancel first leaves alt mode if it is on; otherwise it stops both this request and
			// the loader's.
			if (AppContext.getInstance().screen.altMode) {
				AppContext.getInstance().screen.altMode = false;
			} else {
				this.release();
				AppContext.getInstance().getLoaderScreen().release();
			}
			needsRepaint = true;
			super.screen.refresh();
		} else if (command == AppContext.getInstance().updateLabel) {
			AppContext.getInstance().screen.altMode = false;
			AppContext.getInstance().openPlatformLink();
		} else {
			AppContext.getInstance().screen.onCommand(command);
		}
	}

	public final void handleKey(int keyCode) {
		// Keys are ignored while alt mode is on, while the loader is visible, or while a repaint
		// is still pending, so the selection never moves past an undrawn frame.
		if (!AppContext.getInstance().screen.altMode && !AppContext.getInstance().getLoaderScreen().visible && !needsRepaint) {
			switch (AppContext.getInstance().screen.getGameAction(keyCode)) {
				case Canvas.FIRE:
					RequestSender.requestTour(AppContext.getInstance().getSeriesResultsScreen(), selectedCode, selectedType);
					break;
				case Canvas.UP:
					if (selectedIndex > 0) {
						selectedIndex--;
						if (selectedIndex < scroller.index) {
							scroller.scrollUp();
						}
						needsRepaint = true;
						super.screen.refresh();
					}
					break;
				case Canvas.DOWN:
					if (selectedIndex < scroller.count - 1) {
						selectedIndex++;
						// The combined test reduces to selectedIndex >= scroller.end with
						// scrolling allowed: with rows 0 to 5 visible (end 6), moving to row 6
						// scrolls down.
						if (selectedIndex >= scroller.end - 1 && scroller.scrollable && selectedIndex >= scroller.end) {
							scroller.scrollDown();
						}
						needsRepaint = true;
						super.screen.refresh();
					}
					break;
				default:
					break;
			}
		}
	}

	public final Image renderFrame(Graphics g) {
		if (needsRepaint) {
			try {
				// The scroller is created here when load has not already built one.
				if (scroller == null) {
					scroller = new Scroller(seriesList.size, contentHeight(), contentHeight() / rowHeight);
				}
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, contentWidth(), contentHeight());
				drawSeriesList(g);
				if (scroller.scrollable) {
					AppContext.getInstance().drawScrollBar(g, contentWidth() - 4, 0, scroller.trackLength, scroller.unit, scroller.offset);
				}
			} catch (Exception e) {
			}
			needsRepaint = false;
		}
		return AppContext.getInstance().screen.offscreenImage;
	}

	private void drawSeriesList(Graphics g) {
		try {
			// Rows restart at y 1 on each frame, and every drawn row, selected or not, advances
			// rowY by rowHeight.
			rowY = 1;
			for (int index = scroller.index; index < scroller.end; index++) {
				currentSeries = (MatchData) seriesList.get(index);
				BitmapFont.current = AppContext.getInstance().getScoreFont();
				BitmapFont.current.row = 0;
				// For the selected row, the ticker is stopped, given the row's label as a text
				// item, and restarted on each redraw. Type 0 gets " ODI Series", type 1 gets "
				// Test Series", and any other type gets no ticker text. The item's y adds the
				// header height to rowY.
				if (index == selectedIndex) {
					BitmapFont.current = AppContext.getInstance().getTeamFont();
					BitmapFont.current.row = 0;
					g.drawImage(AppContext.getInstance().getImageStore().getSelectedRowImage(), 0, rowY, 0);
					selectedCode = currentSeries.overs;
					selectedType = currentSeries.wickets;
					AppContext.getInstance().ticker.stop();
					if (selectedType == 0) {
						TextItem item = new TextItem(currentSeries.note + " ODI Series", offsetX + 5, rowY + 5 + AppContext.getInstance().getImageStore().getCcHeader().getHeight(), contentWidth() - 14, AppContext.getInstance().getTeamFont().height + 2, BitmapFont.current, 0, (byte) 0);
						AppContext.getInstance().ticker.addTask(item);
					} else if (selectedType == 1) {
						TextItem item = new TextItem(currentSeries.note + " Test Series", offsetX + 5, rowY + 5 + AppContext.getInstance().getImageStore().getCcHeader().getHeight(), contentWidth() - 14, AppContext.getInstance().getTeamFont().height + 2, BitmapFont.current, 0, (byte) 0);
						AppContext.getInstance().ticker.addTask(item);
					}
					AppContext.getInstance().ticker.start();
					rowY += rowHeight;
				} else {
					g.drawImage(AppContext.getInstance().getImageStore().getFullscoreNor(), 0, rowY, 0);
					// The clip stops the name 14 pixels short of the right edge. The text is
					// centred vertically in the row image: a 20-high image with a 10-high font
					// gives an offset of 5.
					g.setClip(offsetX, rowY, contentWidth() - 14, AppContext.getInstance().getImageStore().getFullscoreNor().getHeight());
					TextUtils.drawText(currentSeries.note, offsetX + 5, rowY + (AppContext.getInstance().getImageStore().getFullscoreNor().getHeight() - BitmapFont.current.height) / 2, g);
					g.setClip(0, 0, contentWidth(), contentHeight());
					rowY += rowHeight;
				}
			}
		} catch (Exception e) {
		}
	}

	public final void load(InputStream stream) {
		try {
			AppContext.getInstance().ticker.stop();
			AppContext.getInstance().getImageStore().clear();
			StreamReader reader = new StreamReader();
			// The first int is the series count; zero means a notice follows instead of a list.
			int count = reader.readInt(stream);
			if (count != 0) {
				seriesList = null;
				seriesList = new ItemList();
				seriesList.clear();
				// Each entry is an int code, a name and an int type. Type 2 adds two rows, so for
				// types 0, 2 and 1 a count of 3 gives 4 rows. Types other than 0, 1 and 2 are read
				// but not added.
				for (int index = 0; index < count; index++) {
					currentSeries = new MatchData();
					currentSeries.overs = reader.readInt(stream);
					currentSeries.note = reader.readString(stream);
					int type = reader.readInt(stream);
					if (type == 0) {
						currentSeries.wickets = 0;
						seriesList.add(currentSeries);
					} else if (type == 1) {
						currentSeries.wickets = 1;
						seriesList.add(currentSeries);
					} else if (type == 2) {
						// listed once as type 0 and once as type 1
						currentSeries.wickets = 0;
						seriesList.add(currentSeries);
						MatchData copy = new MatchData();
						copy.overs = currentSeries.overs;
						copy.note = currentSeries.note;
						copy.wickets = 1;
						seriesList.add(copy);
					}
				}
				// The selection resets to the first row, and the scroller is rebuilt for the new
				// row count and for how many rows fit.
				selectedIndex = 0;
				needsRepaint = true;
				scroller = new Scroller(seriesList.size, contentHeight(), contentHeight() / rowHeight);
				System.gc();
				Runtime.getRuntime().gc();
				// The list is shown only if the request is still running; a released or cancelled
				// request leaves the parsed list unseen.
				if (connection == null || !connection.running) {
					return;
				} else {
					AppContext.getInstance().screen.showScreen(AppContext.getInstance().getResultsScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
				}
			} else {
				int val = reader.readInt(stream);
				String title = reader.readString(stream);
				String desc = reader.readString(stream);
				// Code 12 carries an extra string saved as the redirect URL and code 22 a pending
				// message; for other codes the notice ends at the description.
				if (val == 12) {
					AppContext.redirectUrl = reader.readString(stream);
				} else if (val == 22) {
					AppContext.getInstance().screen.pendingMessage = reader.readString(stream);
				}
				AppContext.getInstance().getNotifier().show(val, title, desc, true);
				// On a notice the request is stopped and the main menu is shown.
				AppContext.getInstance().liveScreen = null;
				if (connection != null) {
					connection.running = false;
					connection = null;
				}
				AppContext.getInstance().screen.showScreen(AppContext.getInstance().mainMenu, 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
				System.gc();
				Runtime.getRuntime().gc();
			}
		} catch (Exception ex) {
			// Any read failure shows a generic retry notice, clears liveScreen and stops the
			// connection, but it does not change the shown screen.
			AppContext.getInstance().getNotifier().show(5, "Info", "Results info is not available. Please retry later.", true);
			AppContext.getInstance().liveScreen = null;
			if (connection != null) {
				connection.running = false;
				connection = null;
			}
			System.gc();
			Runtime.getRuntime().gc();
			ex.printStackTrace();
		}
	}

	public final void setConnection(RequestThread connection) {
		this.connection = connection;
	}

	public final void updateSoftKeys() {
		if (AppContext.getInstance().getLoaderScreen().visible) {
			AppContext.getInstance().screen.setSoftKeys(null, AppContext.getInstance().cancelLabel, true);
		} else {
			AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().selectLabel, AppContext.getInstance().backLabel, true);
		}
	}

	public final void paint(Graphics graphics) {
	}

	/**
	 * Stops and detaches the connection so a later load is not shown, and zeroes the shared
	 * lastActivity.
	 */
	public final void release() {
		if (connection != null) {
			connection.running = false;
			connection = null;
		}
		AppContext.getInstance().lastActivity = 0;
	}

	/**
	 * Drops the list, scroller and connection, and clears the global liveScreen reference;
	 * selectedCode and selectedType keep their last values.
	 */
	private void clearState() {
		connection = null;
		scroller = null;
		seriesList = null;
		currentSeries = null;
		AppContext.getInstance().liveScreen = null;
		System.gc();
		Runtime.getRuntime().gc();
	}
}
