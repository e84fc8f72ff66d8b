/*
 * Shows the Downloads categories as a scrolling list of bars. load reads either a category list or
 * a notice from a reply stream. renderFrame draws the visible rows through a Scroller, and
 * handleKey moves selectedIndex one row at a time. Selecting a row stores its id in catalogId,
 * hands its layout mode to PageBrowser and requests page 1. The request thread set through
 * setConnection decides whether a finished load switches to this screen. release and Cancel stop
 * that thread.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Downloads category list. Each category read in load holds an id, a name and the layout mode
 * that PageBrowser draws its pages with; selecting one requests its first catalogue page.
 */
public final class DownloadsScreen extends Widget implements DataListener {

	/**
	 * The category whose pages PageBrowser requests.
	 */
	public static int catalogId = 0;

	public RequestThread connection = null;
	public Scroller scroller = null;

	private ItemList categories = null;
	private int selectedIndex = 0;
	/**
	 * Every row advances by the selected bar's height plus 1 pixel, and this value also sets how
	 * many rows fit on a page. For content height 200 and a 19-pixel bar, rowHeight is 20, so 10
	 * rows fit.
	 */
	private int rowHeight = AppContext.getInstance().getImageStore().menuBar().getHeight() + 1;

	/**
	 * Sent with every catalogue request so that the server can offer files that fit the device.
	 */
	public static String getDeviceCode() {
		return AppContext.getInstance().getDeviceModel();
	}

	public final void load(InputStream stream) {
		try {
			AppContext.getInstance().ticker.stop();
			StreamReader reader = new StreamReader();
			// A count of 0 or less means a notice: code, title, text, plus one extra string for
			// codes 12 and 22. Otherwise each category is an id, a name and a layout mode.
			int count = reader.readInt(stream);
			// Each category is kept in a MatchData: id holds the id, title holds the name and
			// status holds the layout mode.
			if (count > 0) {
				categories = new ItemList();
				for (int index = 0; index < count; index++) {
					MatchData category = new MatchData();
					category.id = reader.readInt(stream);
					category.title = reader.readString(stream);
					category.status = reader.readInt(stream);
					categories.add(category);
				}
				selectedIndex = 0;
				needsRepaint = true;
				scroller = new Scroller(categories.size, contentHeight(), contentHeight() / rowHeight);
				// The list is shown only when the request that delivered it is still running.
				// After a Cancel, a late reply fills the list but does not switch to it.
				if (connection != null && connection.running) {
					AppContext.getInstance().screen.showScreen(this, 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
				}
			} else {
				int code = reader.readInt(stream);
				String title = reader.readString(stream);
				String text = reader.readString(stream);
				// These two codes each carry one extra string. Reading it here keeps the stream
				// aligned.
				if (code == 12) {
					AppContext.redirectUrl = reader.readString(stream);
				} else if (code == 22) {
					AppContext.getInstance().screen.pendingMessage = reader.readString(stream);
				}
				AppContext.getInstance().getNotifier().show(code, title, text, true);
				release();
				AppContext.getInstance().screen.showScreen(AppContext.getInstance().mainMenu, 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
			}
		} catch (Exception e) {
			// Any read failure ends here, including a short or empty stream. It shows a code 5
			// notice and stops the request.
			AppContext.getInstance().getNotifier().show(5, "Info", "Downloads are not available. Please retry later.", true);
			release();
		}
	}

	public final void setConnection(RequestThread connection) {
		this.connection = connection;
	}

	public final void release() {
		if (connection != null) {
			connection.running = false;
			connection = null;
		}
		AppContext.getInstance().lastActivity = 0;
	}

	public final void updateSoftKeys() {
		if (AppContext.getInstance().getLoaderScreen().visible) {
			AppContext.getInstance().screen.setSoftKeys(null, AppContext.getInstance().cancelLabel, true);
		} else {
			AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().selectLabel, AppContext.getInstance().backLabel, true);
		}
	}

	public final void paint(Graphics g) {
	}

	public final void handleCommand(CommandLabel command) {
		if (command == AppContext.getInstance().backLabel) {
			// Back resets the selection and drops AppContext's downloadsScreen reference.
			selectedIndex = 0;
			AppContext.getInstance().showExitDialog();
			AppContext.getInstance().downloadsScreen = null;
		} else if (command == AppContext.getInstance().selectLabel) {
			openCategory();
		} else if (command == AppContext.getInstance().cancelLabel) {
			// Cancel stops the request, hides the loader and forces the list to repaint.
			release();
			AppContext.getInstance().getLoaderScreen().release();
			needsRepaint = true;
			super.screen.refresh();
		} else {
			AppContext.getInstance().screen.onCommand(command);
		}
	}

	public final void handleKey(int keyCode) {
		// Keys are ignored in alt mode, while the loader is visible, and until the pending repaint
		// is drawn. This allows at most one step per frame.
		if (AppContext.getInstance().screen.altMode || AppContext.getInstance().getLoaderScreen().visible || needsRepaint) {
			return;
		}
		switch (AppContext.getInstance().screen.getGameAction(keyCode)) {
			case Canvas.FIRE:
				openCategory();
				break;
			case Canvas.UP:
				if (selectedIndex > 0) {
					selectedIndex--;
					// The list scrolls up once the selection moves above the first visible row,
					// scroller.index.
					if (selectedIndex < scroller.index) {
						scroller.scrollUp();
					}
					needsRepaint = true;
					super.screen.refresh();
				}
				break;
			case Canvas.DOWN:
				if (selectedIndex < categories.size - 1) {
					selectedIndex++;
					// scroller.end is one past the last drawn row, so reaching it scrolls down by
					// one.
					if (scroller.scrollable && selectedIndex >= scroller.end) {
						scroller.scrollDown();
					}
					needsRepaint = true;
					super.screen.refresh();
				}
				break;
		}
	}

	private void openCategory() {
		MatchData category = (MatchData) categories.get(selectedIndex);
		catalogId = category.id;
		// The category's layout mode goes to PageBrowser, then page 1 of catalogId is requested
		// for it.
		AppContext.getInstance().getPageBrowser().setLayoutMode(category.status);
		RequestSender.requestCatalog(AppContext.getInstance().getPageBrowser(), catalogId, 1);
	}

	public final Image renderFrame(Graphics g) {
		if (needsRepaint) {
			// This builds the Scroller when load has not created one.
			if (scroller == null) {
				scroller = new Scroller(categories.size, contentHeight(), contentHeight() / rowHeight);
			}
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, contentWidth(), contentHeight());
			int y = 1;
			for (int index = scroller.index; index < scroller.end; index++) {
				Image bar = index == selectedIndex ? AppContext.getInstance().getImageStore().menuBar() : AppContext.getInstance().getImageStore().normalBar();
				BitmapFont.current = index == selectedIndex ? BitmapFont.getTahomaBold() : BitmapFont.getTahomaNormal();
				g.drawImage(bar, 0, y, 0);
				// This centres the text vertically in its bar. For a 19-pixel bar and an 11-pixel
				// font, the text sits at y + 5.
				TextUtils.drawText(((MatchData) categories.get(index)).title, 5, y + (bar.getHeight() - BitmapFont.current.height) / 2 + 1, g);
				y += rowHeight;
			}
			if (scroller.scrollable) {
				// The scroll bar is drawn 4 pixels in from the right edge, and only when the rows
				// do not all fit.
				AppContext.getInstance().drawScrollBar(g, contentWidth() - 4, 0, scroller.trackLength, scroller.unit, scroller.offset);
			}
			// Clearing this flag lets handleKey act again.
			needsRepaint = false;
		}
		return AppContext.getInstance().screen.offscreenImage;
	}
}
