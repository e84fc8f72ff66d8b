/*
 * Keeps a single full-screen canvas that shows one Widget at a time. It draws shared chrome around
 * that widget's frame: an orange fill, a top bar, a soft-key bar and a ticker. It sends each key
 * press either to a soft-key command or to the widget. showScreen installs a widget and forces a
 * synchronous repaint. During paint the widget renders into offscreenImage through renderFrame,
 * then sets its soft keys with updateSoftKeys before drawSoftKeys draws them, so keyPressed always
 * acts on the pair drawn in the latest paint. altMode swaps in an alternate soft-key pair,
 * suspends the ticker and paints the notifier on top, and onCommand handles the shared commands
 * that widgets pass on.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas {

	/**
	 * Primary soft-key pair, set by setSoftKeys with primary true; drawSoftKeys copies it into
	 * leftItem and rightItem when altMode is false.
	 */
	private CommandLabel leftCommand = null; // left menu item

	private CommandLabel rightCommand = null; // right menu item

	/**
	 * Widget that receives keys and is drawn in each paint; while it is null, paint draws nothing
	 * of its own and keyPressed ignores every key.
	 */
	public Widget currentScreen = null;

	private static MainCanvas instance = null;

	/**
	 * When true, drawSoftKeys uses the alternate pair, the ticker is suspended, the notifier is
	 * painted last, and the goto and yes commands in onCommand take effect.
	 */
	public boolean altMode = false;

	/**
	 * -1 means not yet computed; columnWidth fills it on first use and keeps it afterwards.
	 */
	private int widthUnit = -1;

	public static int leftMargin = 0;

	public static int topBarY = 0;

	/**
	 * Set by loadKeyCodes; keyPressed and keyReleased compare raw key codes against this field and
	 * the next two.
	 */
	public int leftKeyCode;

	public int rightKeyCode;

	/**
	 * Works as a second right soft key: keyPressed and keyReleased treat it exactly like
	 * rightKeyCode.
	 */
	public int extraKeyCode;

	private Image topRightIcon = null;

	/**
	 * Content-sized image that widgets render into; paint creates it lazily, sizeChanged replaces
	 * it, and SquadScreen.renderFrame returns it as its frame.
	 */
	public Image offscreenImage = null;

	/**
	 * Allocated only when the platform does not double-buffer; when null, paint draws straight to
	 * the Graphics it is given.
	 */
	private Image backBuffer = null; // layer image for double buffering

	private Graphics activeGraphics = null; // active graphics

	private Graphics offscreenGraphics = null; // offscreen graphics

	/**
	 * Holds the extra string SquadScreen.load reads for error code 22; the goto command opens it
	 * with AppContext.openUrl.
	 */
	public String pendingMessage = "";

	/**
	 * Cache for loadBackground; paint clears it on every non-resuming frame.
	 */
	private Image background = null;

	/**
	 * Soft-key pair as last drawn; keyPressed dispatches these, so until one paint has run
	 * drawSoftKeys both are null and the soft keys do nothing.
	 */
	private CommandLabel leftItem = null;

	private CommandLabel rightItem = null;

	private CommandLabel altLeftCommand = null;

	private CommandLabel altRightCommand = null;

	/**
	 * Private so that getInstance is the only way to create the canvas.
	 */
	private MainCanvas() {
		setFullScreenMode(true);
		// The size comes from getWidth and getHeight after full-screen mode is set, so the buffer
		// covers the full display.
		this.backBuffer = isDoubleBuffered() ? null : Image.createImage(getWidth(),
				getHeight());
		Runtime.getRuntime().gc();
		System.gc();
	}

	// Soft key codes come from the configuration
	public final void loadKeyCodes() {
		// Slots 4 and 5 of the user settings override the left and right soft key codes. A null or
		// empty entry keeps the current code, and a non-numeric one throws NumberFormatException
		// out of this method.
		if (AppContext.getInstance().userSettings.getSlot(4) != null
				&& !AppContext.getInstance().userSettings.getSlot(4).equals(
						""))
			this.leftKeyCode = Integer.parseInt(AppContext.getInstance()
					.userSettings.getSlot(4));
		if (AppContext.getInstance().userSettings.getSlot(5) != null
				&& !AppContext.getInstance().userSettings.getSlot(5).equals(
						""))
			this.rightKeyCode = Integer.parseInt(AppContext.getInstance()
					.userSettings.getSlot(5));
		// A device model containing "son" in any letter case maps key code -11 to the right soft
		// key; otherwise extraKeyCode keeps its current value.
		if (AppContext.getInstance().getDeviceModel().toLowerCase().indexOf(
				"son") >= 0)
			this.extraKeyCode = -11;
	}

	private int canvasWidth() {
		return getWidth();
	}

	/**
	 * Creates the canvas on the first call and returns the same instance on every later call.
	 */
	public static MainCanvas getInstance() {
		if (instance == null) {
			instance = new MainCanvas();
			instance.setFullScreenMode(true);
		}
		return instance;
	}

	public final void showScreen(Widget screen, int offsetX, int offsetY) {
		// Any exception while stopping the loader timer is ignored so that switching screens
		// always goes ahead.
		try {
			AppContext.getInstance().getLoaderScreen().stopTimer();
		} catch (Exception ex) {
		}
		AppContext.screenHeight = getHeight();
		AppContext.screenWidth = getWidth();
		// Offsets and the back reference must be set before paint, which draws the frame at
		// offsetY.
		screen.offsetX = offsetX;
		screen.offsetY = offsetY;
		screen.screen = this;
		if (AppContext.getTelco() != null) {
			if (AppContext.getTelco().equals("Coke")) {
				// isInstance on a new AdScreen is true when the screen's class is AdScreen or one
				// of its supertypes, so for the "Coke" telco the icon is reloaded only for other
				// screens.
				if (!(screen.getClass()).isInstance(new AdScreen())) {
					this.topRightIcon = AppContext.getInstance().getImageStore()
							.getTopRightIcon();
				}
			}
		}
		this.currentScreen = null;
		this.currentScreen = screen;
		// Marks the widget dirty so its renderFrame redraws instead of returning the stale
		// offscreen image, and refresh paints it before returning.
		this.currentScreen.needsRepaint = true;
		refresh();
	}

	public final void refresh() {
		// serviceRepaints blocks until the queued repaint has been processed, so callers see the
		// new frame drawn when refresh returns.
		repaint();
		serviceRepaints();
	}

	public final void keyRepeated(int keyCode) {
		// The game action is computed and discarded, so held keys do nothing beyond the first
		// keyPressed.
		AppContext.getInstance().screen.getGameAction(keyCode);
	}

	public final void keyReleased(int keyCode) {
		if (keyCode == this.leftKeyCode) {
			// While a menu is shown the left flag is left set, since paint copies menuShown into
			// it on every frame anyway.
			if (!AppContext.getInstance().menuShown) {
				AppContext.getInstance().leftKeyPressed = false;
				refresh();
			}
		} else if (keyCode == this.rightKeyCode) {
			AppContext.getInstance().rightKeyPressed = false;
			refresh();
		} else if (keyCode == this.extraKeyCode) {
			AppContext.getInstance().rightKeyPressed = false;
			refresh();
		}
	}

	public final void keyPressed(int keyCode) {
		// A soft key whose item is null is swallowed here and is not passed to handleKey.
		if (this.currentScreen != null) {
			if (keyCode == this.leftKeyCode) {
				if (this.leftItem != null) {
					AppContext.getInstance().leftKeyPressed = true;
					this.currentScreen.handleCommand(this.leftItem);
				}
			} else if (keyCode == this.rightKeyCode) {
				if (this.rightItem != null) {
					AppContext.getInstance().rightKeyPressed = true;
					this.currentScreen.handleCommand(this.rightItem);
				}
			} else if (keyCode == this.extraKeyCode) {
				if (this.rightItem != null) {
					AppContext.getInstance().rightKeyPressed = true;
					this.currentScreen.handleCommand(this.rightItem);
				}
			} else
				this.currentScreen.handleKey(keyCode);
		}
	}

	// Update screen size and re-render
	public final void sizeChanged(int w, int h) {
		try {
			// Both cached sizes are reset before the new offscreen image is sized from
			// contentWidth and contentHeight below.
			Widget.cachedContentHeight = -1;
			Widget.cachedContentWidth = -1;
			AppContext.getInstance().getImageStore().clear();
			if (this.currentScreen != null) {
				Image image = Image.createImage(Widget
						.contentWidth(), Widget.contentHeight());

				// Each scroller or pager reference is dropped so that screens which build it
				// lazily, as SquadScreen.renderFrame does, rebuild it for the new size.
				AppContext.getInstance().getLiveScreen().pager = null;

				// mainMenu may be null, unlike the other holders cleared here.
				if (AppContext.getInstance().mainMenu != null)
					AppContext.getInstance().mainMenu.scroller = null;

				AppContext.getInstance().getResultsScreen().scroller = null;

				AppContext.getInstance().getSquadScreen().scroller = null;

				AppContext.getInstance().getLiveCardScreen().cardScroller = null;

				AppContext.getInstance().getPageBrowser().scrollRange = null;

				AppContext.getInstance().getSeriesResultsScreen().pager = null;

				AppContext.getInstance().getDownloadsScreen().scroller = null;

				AppContext.getInstance().getScheduleScreen().pager = null;

				this.offscreenImage = image;
				this.currentScreen.needsRepaint = true;
			}
			// With no current screen and no image yet, this throws; the catch swallows it and the
			// repaint is skipped.
			this.offscreenGraphics = this.offscreenImage.getGraphics();
			repaint();
		} catch (Exception ex) {
		}
	}

	/**
	 * Drawing order is background fill, top bar, screen frame, soft keys, ticker, screen overlay,
	 * and the notifier on top in altMode. When resuming is set, only the large background image is
	 * drawn.
	 */
	public final void paint(Graphics graphics) {
		setFullScreenMode(true);
		// All drawing below goes to backBuffer when it exists and is copied to the real Graphics
		// at the end.
		this.activeGraphics = this.backBuffer == null ? graphics : this.backBuffer.getGraphics();
		AppContext.screenHeight = getHeight();
		AppContext.screenWidth = getWidth();
		// While resuming, only the large background image is shown and no widget is rendered.
		if (!AppContext.resuming) {
			// Dropping the cached background lets its memory go once normal drawing resumes.
			background = null;
			if (this.currentScreen != null) {
				// leftKeyPressed follows menuShown on every frame, so the left soft key is drawn
				// pressed while a menu is shown.
				AppContext.getInstance().leftKeyPressed = AppContext.getInstance()
						.menuShown;
				this.activeGraphics.setColor(0xf58220);
				this.activeGraphics.fillRect(0, 0, AppContext.screenWidth,
						AppContext.screenHeight);
				drawTopBar(this.activeGraphics);
				// Covers the first paint before sizeChanged has ever run.
				if (this.offscreenImage == null) {
					this.offscreenImage = Image.createImage(Widget
							.contentWidth(), Widget.contentHeight());
					this.offscreenGraphics = this.offscreenImage.getGraphics();
				}
				// Draw the current screen's offscreen frame
				this.activeGraphics.drawImage(this.currentScreen.renderFrame(this.offscreenGraphics), 0,
						this.currentScreen.offsetY, 0);
				// updateSoftKeys runs after the frame is rendered but before drawSoftKeys, so
				// the soft keys it sets apply within this same paint.
				this.currentScreen.updateSoftKeys();
				drawSoftKeys(this.activeGraphics);
				// The ticker runs only when no menu is shown, not in altMode and with no alert visible.
				if (!AppContext.getInstance().menuShown && !this.altMode)
					if (!AppContext.getInstance().getLoaderScreen().visible)
						AppContext.getInstance().ticker.resume();
					else
						AppContext.getInstance().ticker.suspend();
				else
					AppContext.getInstance().ticker.suspend();
				// The ticker is painted even while suspended, so it stays visible but frozen.
				AppContext.getInstance().ticker.paintTasks(this.activeGraphics);
				// The widget's own overlay is drawn after the chrome, so it can cover the soft-key
				// bar.
				this.currentScreen.paint(this.activeGraphics);
				if (this.altMode)
					AppContext.getInstance().getNotifier().paint(this.activeGraphics);

			}
			// Copies the finished frame in one step, so only a complete frame reaches the screen.
			if (this.backBuffer != null)
				graphics.drawImage(this.backBuffer, 0, 0, 0);

			Runtime.getRuntime().gc();
			System.gc();
		} else {
			try {
				this.activeGraphics.setColor(0xf58220);
				this.activeGraphics.fillRect(0, 0, getWidth(), getHeight());
				this.activeGraphics.setClip(0, 0, getWidth(), getHeight());
				// The image is placed at the bottom, the top and the middle.
				this.activeGraphics.drawImage(loadBackground(), getWidth() / 2,
						getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
				// Full-screen mode is set again between draws of the background image.
				setFullScreenMode(true);
				this.activeGraphics.drawImage(loadBackground(), getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
				setFullScreenMode(true);
				this.activeGraphics.drawImage(loadBackground(), getWidth() / 2,
						getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				setFullScreenMode(true);
				// Resets the clip after the three background draws.
				this.activeGraphics.setClip(0, 0, getWidth(), getHeight());
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The image is loaded once and kept. A failed load leaves it null, so the next call tries
	 * again. paint clears it when not resuming.
	 */
	private Image loadBackground() {
		if (this.background == null) {
			try {
				// The resource path is pathSeparator followed by the file name, built with a
				// StringBuffer.
				this.background = Image.createImage(new StringBuffer().append(
						AppContext.getInstance().pathSeparator).append(
						"Largebackground.jpg").toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return this.background;
	}

	/**
	 * Fills a box inset by one pixel, then draws the four black edges without their corner pixels.
	 * For x=0, y=0, width=20, height=10, the fill covers x 1..14 and y 1..4, and the edges are at
	 * x=0, x=15, y=0 and y=5. The outline is therefore width-4 by height-4, with open corners.
	 */
	public static void drawBox(Graphics g, int x, int y, int width, int height,
			int color, boolean flag) {
		g.setStrokeStyle(0);
		g.setColor(color);
		g.fillRect(x + 1, y + 1, width - 6, height - 6);
		g.setColor(0x000000);
		g.drawLine(x, y + 1, x, y + height - 6);
		g.drawLine(x + 1, y, x + width - 6, y);
		g.drawLine(x + 1, y + height - 5, x + width - 6, y + height - 5);
		g.drawLine(x + width - 5, y + 1, x + width - 5, y + height - 6);
	}

	/**
	 * The right icon is right-aligned by subtracting its own width from the
	 * canvas width.
	 */
	private void drawTopBar(Graphics g) {
		// The header is anchored at the static margins leftMargin and topBarY.
		g.drawImage(AppContext.getInstance().getImageStore().getCcHeader(),
				leftMargin, topBarY, Graphics.TOP | Graphics.LEFT);
		// With any telco set, the icon is fetched from the image store again on every paint.
		if (AppContext.getTelco() != null) {
			this.topRightIcon = AppContext.getInstance().getImageStore()
					.getTopRightIcon();
			if (this.topRightIcon != null) {
				g.drawImage(this.topRightIcon, getWidth() - this.topRightIcon.getWidth(),
						topBarY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void drawSoftKeys(Graphics g) {
		// The chosen pair is stored in leftItem and rightItem, and keyPressed uses those fields,
		// so the key mapping always matches what is on screen.
		if (this.altMode) {
			this.leftItem = this.altLeftCommand;
			this.rightItem = this.altRightCommand;
		} else {
			this.leftItem = this.leftCommand;
			this.rightItem = this.rightCommand;
		}

		// Sets the shared static font that measureWidth is called on below, and resets its row to
		// 0.
		BitmapFont.current = AppContext.getInstance().getTeamFont();
		BitmapFont.current.row = 0;
		g.drawImage(AppContext.getInstance().getImageStore()
				.getBottomBarRepeat(), leftMargin, getHeight()
				- AppContext.getInstance().getImageStore().getBottomBarRepeat()
						.getHeight(), Graphics.TOP | Graphics.LEFT);
		if (this.leftItem != null) {
			int textY = 0;
			// A pressed key's text sits 8 px below the top of the bar instead of 6, so the label
			// moves down 2 px while the key is held.
			if (AppContext.getInstance().leftKeyPressed) {
				textY = (getHeight() - AppContext.getInstance().getImageStore()
						.getBottomBarRepeat().getHeight())
						+ 8;
				// The left button draws the repeat strip at leftMargin, then the cap image to its
				// right with transform 2, which is Sprite.TRANS_MIRROR, so the cap is flipped
				// horizontally.
				g.drawImage(AppContext.getInstance().getImageStore()
						.getButtonPressRepeat(), leftMargin,
						getHeight()
								- AppContext.getInstance().getImageStore()
										.getBottomBarRepeat().getHeight(), 0);
				g
						.drawRegion(
								AppContext.getInstance().getImageStore()
										.getButtonPress(),
								0,
								0,
								AppContext.getInstance().getImageStore()
										.getButtonPress().getWidth(),
								AppContext.getInstance().getImageStore()
										.getButtonPress().getHeight(),
								2,
								leftMargin
										+ AppContext.getInstance()
												.getImageStore()
												.getButtonPressRepeat()
												.getWidth(),
								getHeight()
										- AppContext.getInstance()
												.getImageStore()
												.getBottomBarRepeat().getHeight(),
								0);
			} else {
				textY = (getHeight() - AppContext.getInstance().getImageStore()
						.getBottomBarRepeat().getHeight())
						+ 6;
				g.drawImage(AppContext.getInstance().getImageStore()
						.getButtonOverRepeat(), leftMargin,
						getHeight()
								- AppContext.getInstance().getImageStore()
										.getBottomBarRepeat().getHeight(), 0);
				g
						.drawRegion(
								AppContext.getInstance().getImageStore()
										.getButtonOver(),
								0,
								0,
								AppContext.getInstance().getImageStore()
										.getButtonOver().getWidth(),
								AppContext.getInstance().getImageStore()
										.getButtonOver().getHeight(),
								2,
								leftMargin
										+ AppContext.getInstance()
												.getImageStore()
												.getButtonOverRepeat()
												.getWidth(),
								getHeight()
										- AppContext.getInstance()
												.getImageStore()
												.getBottomBarRepeat().getHeight(),
								0);
			}
			// The label is centered in a 60 px slot: for text 30 px wide with leftMargin 0, x =
			// (60 - 30) / 2 = 15.
			TextUtils.drawText(this.leftItem.text, leftMargin
					+ ((60 - BitmapFont.current.measureWidth(this.leftItem.text)) / 2), textY, g);
		}
		if (this.rightItem != null) {
			int textY = 0;
			if (AppContext.getInstance().rightKeyPressed) {
				textY = (getHeight() - AppContext.getInstance().getImageStore()
						.getBottomBarRepeat().getHeight())
						+ 8;
				// The right button's 60 px slot starts at leftMargin + width - 60, which is 180 on
				// a 240 px screen. The unmirrored cap is drawn there with the repeat strip to its
				// right.
				g.drawImage(AppContext.getInstance().getImageStore()
						.getButtonPress(), leftMargin + getWidth() - 60,
						getHeight()
								- AppContext.getInstance().getImageStore()
										.getBottomBarRepeat().getHeight(), 0);
				g
						.drawImage(
								AppContext.getInstance().getImageStore()
										.getButtonPressRepeat(),
								(leftMargin + getWidth() - 60)
										+ AppContext.getInstance()
												.getImageStore()
												.getButtonPress()
												.getWidth(),
								getHeight()
										- AppContext.getInstance()
												.getImageStore()
												.getBottomBarRepeat().getHeight(),
								0);
			} else {
				textY = (getHeight() - AppContext.getInstance().getImageStore()
						.getBottomBarRepeat().getHeight())
						+ 6;
				g.drawImage(AppContext.getInstance().getImageStore()
						.getButtonOver(), leftMargin + getWidth() - 60,
						getHeight()
								- AppContext.getInstance().getImageStore()
										.getBottomBarRepeat().getHeight(), 0);
				g
						.drawImage(
								AppContext.getInstance().getImageStore()
										.getButtonOverRepeat(),
								(leftMargin + getWidth() - 60)
										+ AppContext.getInstance()
												.getImageStore()
												.getButtonOver()
												.getWidth(),
								getHeight()
										- AppContext.getInstance()
												.getImageStore()
												.getBottomBarRepeat().getHeight(),
								0);
			}
			// The label uses the same centering inside the right slot; on a 240 px screen a 30 px
			// label starts at 180 + 15 = 195.
			TextUtils.drawText(this.rightItem.text, (leftMargin + getWidth() - 60)
					+ ((60 - BitmapFont.current
							.measureWidth(this.rightItem.text)) / 2), textY, g);
		}
	}

	/**
	 * Pairs set here are not shown until the next drawSoftKeys; a widget's updateSoftKeys calls
	 * this during paint, just before the keys are drawn.
	 */
	public final void setSoftKeys(CommandLabel left, CommandLabel right, boolean primary) {
		if (primary) {
			this.leftCommand = left;
			this.rightCommand = right;
		} else {
			this.altLeftCommand = left;
			this.altRightCommand = right;
		}
	}

	/**
	 * A tenth of the canvas width, rounded down and cached; a 176 px canvas gives 17.
	 */
	public final int columnWidth() {
		if (this.widthUnit == -1)
			this.widthUnit = canvasWidth() / 10;
		return this.widthUnit;
	}

	/**
	 * Row height is the height of the image store's normal row image.
	 */
	public final int getRowHeight() {
		return AppContext.getInstance().getImageStore().getFullscoreNor().getHeight();
	}

	public final void onCommand(CommandLabel command) {
		// Commands are matched by identity against the shared labels held by AppContext.
		if (command == AppContext.getInstance().okLabel) {
			AppContext.getInstance().screen.altMode = false;
			refresh();
			// The registration form is shown at most once, because the flag is cleared before
			// switching the display.
			if (AppContext.registrationPending) {
				AppContext.registrationPending = false;
				AppContext.getInstance().display.setCurrent(
						AppContext.getInstance().getRegisterForm());
			}
		} else if (command == AppContext.getInstance().menuLabel) {
			// Setting menuShown also makes paint draw the left key as pressed and suspend the
			// ticker.
			AppContext.getInstance().menuShown = true;
			this.currentScreen.needsRepaint = true;
			refresh();
		} else if (command == AppContext.getInstance().cancelLabel) {
			AppContext.getInstance().menuShown = false;
			this.currentScreen.needsRepaint = true;
			refresh();
		} else if (command == AppContext.getInstance().noLabel) {
			// The yes/no state is cleared only when in altMode with yesNoShown set, but altMode is
			// left in every case.
			if (AppContext.getInstance().screen.altMode)
				if (AppContext.yesNoShown) {
					AppContext.yesNoShown = false;
					AppContext.getInstance().confirmPending = false;
				}
			AppContext.getInstance().screen.altMode = false;
			AppContext.getInstance().screen.refresh();
		} else if (command == AppContext.getInstance().gotoLabel) {
			if (AppContext.getInstance().screen.altMode) {
				AppContext.openUrl(AppContext.getInstance().screen.pendingMessage);
			}
		} else if (command == AppContext.getInstance().yesLabel)
			if (AppContext.getInstance().screen.altMode) {
				if (AppContext.yesNoShown) {
					AppContext.yesNoShown = false;
					AppContext.getInstance().confirmPending = false;
					AppContext.getInstance().screen.altMode = false;
					AppContext.getInstance().screen.refresh();
					if (AppContext.getInstance().smsAdScreen != null) {
						AppContext.getInstance().smsAdScreen.sendSms();
					}
				}
			}
	}

}
