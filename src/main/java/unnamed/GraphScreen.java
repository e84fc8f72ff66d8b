/*
 * Shows one image read from a response stream, centred on a white background. load reads a leading
 * int: 1 means an image follows, and any other value means a notice code, title and description
 * that go to the notifier instead. The image is shown only while the attached connection is still
 * running. renderFrame draws it into the shared offscreen image only when needsRepaint is set.
 * release and the back command stop or drop the connection, and back also clears the cached image
 * and the global graphScreen reference.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphScreen extends Widget implements DataListener {

	private boolean firstShow = true;
	public RequestThread connection = null;

	private Image cachedImage = null;

	public final void handleCommand(CommandLabel command) {
		// Back returns to the graph menu, placed below the header image, then frees this screen's
		// image and connection.
		if (command == AppContext.getInstance().backLabel) {
			AppContext.getInstance().screen.showScreen(AppContext.getInstance().getGraphMenu(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
			clearState();
		} else if (command == AppContext.getInstance().okLabel) {
			AppContext.getInstance().screen.altMode = false;
			super.screen.refresh();
			if (!firstShow) {
				AppContext.getInstance().getLiveCardScreen().release();
			}
			if (AppContext.registrationPending) {
				AppContext.registrationPending = false;
				AppContext.getInstance().display.setCurrent(AppContext.getInstance().getRegisterForm());
			}
		} else {
			AppContext.getInstance().screen.onCommand(command);
		}
	}

	public final void handleKey(int i) {
	}

	public final Image renderFrame(Graphics g) {
		if (needsRepaint) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, contentWidth(), contentHeight());
			g.setClip(0, 0, contentWidth(), contentHeight());
			// Centres the image by halving the spare width and height: for example, a 100-wide
			// image in a 176-wide area starts at x 38. cachedImage must already have been set by
			// load, because its size is read here.
			g.drawImage(cachedImage, (contentWidth() - cachedImage.getWidth()) / 2, (contentHeight() - cachedImage.getHeight()) / 2, 0);
			g.setClip(0, 0, contentWidth(), contentHeight());
			needsRepaint = false;
		}
		return AppContext.getInstance().screen.offscreenImage;
	}

	public final void load(InputStream stream) {
		AppContext.getInstance().ticker.stop();
		AppContext.getInstance().getImageStore().clear();
		try {
			StreamReader reader = new StreamReader();
			int val = reader.readInt(stream);
			if (val != 1) {
				val = reader.readInt(stream);
				String title = reader.readString(stream);
				String desc = reader.readString(stream);
				// Only notice code 22 carries a fourth string, which the screen keeps as a pending
				// message; for other codes the notice ends at the description.
				if (val == 22) {
					AppContext.getInstance().screen.pendingMessage = reader.readString(stream);
				}
				System.gc();
				Runtime.getRuntime().gc();
				AppContext.getInstance().getNotifier().show(val, title, desc, true);
				return;
			} else {
				cachedImage = reader.readImage(stream);
			}
			// A response that arrives after release or back has stopped or cleared the connection
			// is still read, but it is not shown.
			if (connection == null || !connection.running) {
				return;
			} else {
				AppContext.getInstance().screen.showScreen(AppContext.getInstance().getGraphScreen(), 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
			}
		} catch (Exception ex) {
			// Any read failure stops and detaches the connection, so a later response is not
			// shown, and then shows a generic retry notice.
			if (connection != null) {
				connection.running = false;
				connection = null;
			}
			System.gc();
			Runtime.getRuntime().gc();
			AppContext.getInstance().getNotifier().show(5, "Info", "Graph info is not available. Please retry later.", true);
			ex.printStackTrace();
		}
	}
	public final void setConnection(RequestThread connection) {
		this.connection = connection;
	}

	public final void updateSoftKeys() {
		AppContext.getInstance().screen.setSoftKeys(null, AppContext.getInstance().backLabel, true);
	}

	public final void paint(Graphics graphics) {
	}

	public final void release() {
		if (connection != null) {
			connection.running = false;
			connection = null;
		}
		AppContext.getInstance().lastActivity = 0;
	}

	/**
	 * Drops the image and the graph screen so both can be collected.
	 */
	private void clearState() {
		connection = null;
		cachedImage = null;
		AppContext.getInstance().graphScreen = null;
		Runtime.getRuntime().gc();
		System.gc();
	}
}
