/*
 * Shows the squad list one player name per row, windowed by a Scroller and moved with up and down.
 * The widget fills the list in load from a network stream, which holds either a count followed by
 * id and name pairs, or an error record that goes to the notifier. renderFrame redraws into the
 * canvas's offscreen image only when needsRepaint is set. While drawing, drawRows copies the
 * selected row's id into static selectedPlayerId, which fire and select then use to request that
 * player's profile. squadRequest tracks the running request; load brings the screen forward only
 * if that request is still running.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SquadScreen extends Widget implements DataListener {

	/**
	 * Absolute index into squadList, not into the visible window; back resets it to 0.
	 */
	private int selectedIndex;

	/**
	 * Row image height plus a 1 px gap, read when the screen is built.
	 */
	private int rowHeight = AppContext.getInstance().getImageStore()
			.getFullscoreNor().getHeight() + 1;

	/**
	 * Static, written by drawRows for the highlighted row and read by showProfile; -1 makes
	 * showProfile show a notice instead of sending a request.
	 */
	public static int selectedPlayerId;

	private boolean needsRefresh = true;

	public Scroller scroller = null;

	private ItemList squadList = null;

	public RequestThread squadRequest = null;

	public SquadScreen() {
		selectedIndex = 0;
	}

	public final void handleCommand(CommandLabel command) {
		// Back stops the ticker and returns to the live card's squad view, then drops the list,
		// scroller and request.
		if (command == AppContext.getInstance().backLabel) {
			if (AppContext.getInstance().ticker != null) {
				AppContext.getInstance().ticker.stop();
			}
			selectedIndex = 0;
			AppContext.getInstance().getLiveCardScreen().showSquads();
			resetState();
		} else if (command == AppContext.getInstance().selectLabel) {
			showProfile();
		} else if (command == AppContext.getInstance().okLabel) {
			AppContext.getInstance().screen.altMode = false;
			super.screen.refresh();
			if (!this.needsRefresh) {
				AppContext.getInstance().getLiveCardScreen().release();
			}
			if (AppContext.registrationPending) {
				AppContext.registrationPending = false;
				AppContext.getInstance().display.setCurrent(
						AppContext.getInstance().getRegisterForm());
			}
		} else if (command == AppContext.getInstance().cancelLabel) {
			releaseProfile();
			AppContext.getInstance().getLoaderScreen().stopTimer();
		} else {
			AppContext.getInstance().screen.onCommand(command);
		}
	}

	public final Image renderFrame(Graphics g) {
		if (needsRepaint) {
			// A null scroller, such as after sizeChanged, is rebuilt with (contentHeight - 5) /
			// rowHeight visible rows; 200 and 25 give 7.
			if (scroller == null) {
				scroller = new Scroller(squadList.size,
						contentHeight(),
						(contentHeight() - 5) / rowHeight);
			}
			g.setColor(0xffffff);
			g.fillRect(0, 0, contentWidth(), contentHeight());
			drawRows(g);
			needsRepaint = false;
		}
		// The canvas's offscreen image is returned even when nothing was redrawn, so an unchanged
		// frame is reused.
		return AppContext.getInstance().screen.offscreenImage;
	}

	public final void handleKey(int keyCode) {
		// Keys are ignored while in altMode, while the loader is visible, or while a repaint is
		// still pending, so input cannot run ahead of the drawn frame.
		if (!AppContext.getInstance().screen.altMode
				&& !AppContext.getInstance().getLoaderScreen().visible
				&& !needsRepaint) {
			switch (super.screen.getGameAction(keyCode)) {
			case Canvas.UP:
				if (selectedIndex > 0) {
					selectedIndex -= 1;
					// Scrolls up once the selection moves above the first visible row.
					if (selectedIndex < scroller.index) {
						scroller.scrollUp();
					}
					needsRepaint = true;
					super.screen.refresh();
				}
				break;
			case Canvas.DOWN:
				if (selectedIndex < scroller.count - 1) {
					selectedIndex += 1;
					// scroller.end is exclusive, as in drawRows. With end 7, moving to row 6 does
					// not scroll, but moving to row 7 calls scrollDown.
					if (selectedIndex >= scroller.end - 1) {
						if (scroller.scrollable) {
							if (selectedIndex >= scroller.end)
								scroller.scrollDown();
						}
					}
					needsRepaint = true;
					super.screen.refresh();
				}
				break;
			case Canvas.FIRE:
				showProfile();
				break;
			}
		}
	}

	public final void load(InputStream inputStream) {
		try {
			// Stops the ticker and clears the image cache before parsing.
			AppContext.getInstance().ticker.stop();
			AppContext.getInstance().getImageStore().clear();
			StreamReader reader = new StreamReader();
			int rowCount = reader.readInt(inputStream);
			// A count of zero or less means the stream carries an error record instead of rows.
			if (rowCount > 0) {
				squadList = null;
				squadList = new ItemList();
				squadList.clear();
				for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
					BatterRow row = new BatterRow();
					row.id = reader.readString(inputStream);
					row.name = reader.readString(inputStream);
					squadList.add(row);
				}
				needsRefresh = true;
				needsRepaint = true;
				// The scroller is built here with contentHeight / rowHeight rows, so without the 5
				// px margin renderFrame uses.
				scroller = new Scroller(squadList.size,
						contentHeight(), contentHeight()
								/ rowHeight);
				System.gc();
				Runtime.getRuntime().gc();
				// The screen is shown only if the request that delivered the data is still
				// running, so a cancelled request does not bring it forward.
				if (squadRequest != null) {
					if (squadRequest.running) {
						AppContext.getInstance().screen.showScreen(
								AppContext.getInstance().getSquadScreen(), 0,
								AppContext.getInstance().getImageStore()
										.getCcHeader().getHeight());
					}
				}
			} else {
				int errorCode = reader.readInt(inputStream);
				String errorTitle = reader.readString(inputStream);
				String errorMessage = reader.readString(inputStream);
				// Code 22 carries one more string, which is stored for the canvas's goto command.
				if (errorCode == 22) {
					AppContext.getInstance().screen.pendingMessage = reader
							.readString(inputStream);
				}
				AppContext.getInstance().getNotifier().show(errorCode,
						errorTitle, errorMessage, true);
				if (squadRequest != null) {
					squadRequest.running = false;
					squadRequest = null;
				}
				System.gc();
				Runtime.getRuntime().gc();
			}
		} catch (Exception ex) {
			AppContext.getInstance().getNotifier().show(5, "Info",
					"Squad profile is not available. Please retry later.", true);
			if (squadRequest != null) {
				squadRequest.running = false;
				squadRequest = null;
			}
			System.gc();
			Runtime.getRuntime().gc();
			ex.printStackTrace();
		}
	}

	public final void setConnection(RequestThread task) {
		squadRequest = task;
	}

	/**
	 * Draws the visible window from y = 2, advancing rowHeight per row, with text at offsetX + 5
	 * and y + 6.
	 */
	private void drawRows(Graphics g) {
		BatterRow row;
		int y = 2;
		for (int i = scroller.index; i < scroller.end; i++) {
			row = (BatterRow) squadList.get(i);
			BitmapFont.current = AppContext.getInstance().getScoreFont();
			BitmapFont.current.row = 0;
			if (i == selectedIndex) {
				BitmapFont.current = AppContext.getInstance().getTeamFont();
				BitmapFont.current.row = 0;
				g.drawImage(AppContext.getInstance().getImageStore()
						.getSelectedRowImage(), 0, y, 0);
				// A non-numeric id makes parseInt throw here during drawing.
				selectedPlayerId = Integer.parseInt(row.id);
				TextUtils.drawText(row.name, super.offsetX + 3 + 2, y + 6, g);
				y += rowHeight;
			} else {
				g.drawImage(AppContext.getInstance().getImageStore()
						.getFullscoreNor(), 0, y, 0);
				TextUtils.drawText(row.name, super.offsetX + 3 + 2, y + 6, g);
				y += rowHeight;
			}
		}
		if (scroller.scrollable) {
			// The scroll bar sits 4 px in from the right edge of the content.
			AppContext.getInstance().drawScrollBar(g, contentWidth() - 1 - 3,
					0, scroller.trackLength, scroller.unit, scroller.offset);
		}
	}

	public final void updateSoftKeys() {
		// While the loader is visible, only cancel is offered, on the right key.
		if (AppContext.getInstance().getLoaderScreen().visible)
			AppContext.getInstance().screen.setSoftKeys(null,
					AppContext.getInstance().cancelLabel, true);
		else
			AppContext.getInstance().screen.setSoftKeys(
					AppContext.getInstance().selectLabel,
					AppContext.getInstance().backLabel, true);
	}

	private void releaseProfile() {
		// Requests are stopped by clearing their running flag and dropping the reference;
		// lastActivity is updated only when a profile request existed.
		if (AppContext.getInstance().getProfileScreen().pendingRequest != null) {
			AppContext.getInstance().getProfileScreen().pendingRequest.running = false;
			AppContext.getInstance().getProfileScreen().pendingRequest = null;
			AppContext.getInstance().lastActivity = System.currentTimeMillis();
		}
		if (squadRequest != null) {
			squadRequest.running = false;
			this.squadRequest = null;
		}
	}

	public final void paint(Graphics g) {
	}

	public final void release() {
		releaseProfile();
		// Runs after releaseProfile, so lastActivity ends at 0 even if a profile request was
		// stopped.
		AppContext.getInstance().lastActivity = 0L;
	}
	
	private void resetState() {
		scroller = null;
		squadList = null;
		squadRequest = null;
		// Also drops the app's series results screen reference.
		AppContext.getInstance().seriesResultsScreen = null;
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	private static void showProfile() {
		// The request uses the selected player and the match chosen on the live screen.
		if (selectedPlayerId != -1) {
			RequestSender.requestPlayerProfile(
					AppContext.getInstance().getProfileScreen(),
					selectedPlayerId, LiveScreen.selectedMatchId);
			return;
		} else
			AppContext.getInstance().getNotifier().show(5, "Info",
					"Profile of this player is not available", true);
	}
}
