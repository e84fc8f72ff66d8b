package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import scoreserver.ScoreServer;

/**
 * Test helper: boots the real MIDlet once per JVM in MicroEmulator (headless, 240x320, the JAD,
 * memory RMS) against the score server stand-in, reached through the JVM proxy setting, and drives
 * it with key presses on the canvas.
 */
public final class Emulator {

	public static ScoreServer server;
	public static final File DATA = new File("stubs/data");
	public static final File OUTBOX = new File("target/test-sms-outbox.txt");

	private Emulator() {
	}

	/**
	 * Starts everything on the first call; later calls only return to the main menu.
	 */
	public static synchronized void boot() throws Exception {
		if (server == null) {
			server = ScoreServer.start(0, DATA);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
			System.setProperty("sms.outbox", OUTBOX.getPath());
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
					"com.rennevan.autumn.main.MainMidlet", "--propertiesjad", "autumn.jad" });
			waitFor("key wizard", () -> wizard() != null && wizard().showWizard);
			wizard().keyPressed(-6);
			wizard().keyPressed(-7);
			wizard().keyPressed(-7);
		}
		waitFor("main menu", () -> canvas() != null && Display.getDisplay(AppContext.getInstance().midlet).getCurrent() == canvas());
		home();
	}

	static KeyWizard wizard() {
		return AppContext.getInstance().keyWizard;
	}

	static MainCanvas canvas() {
		return AppContext.getInstance().screen;
	}

	/** Back to the main menu with no request, alert or overlay left over. */
	static void home() throws Exception {
		serially(() -> {
			AppContext.getInstance().lastActivity = System.currentTimeMillis();
			AppContext.getInstance().menuShown = false;
			canvas().altMode = false;
			AppContext.getInstance().showExitDialog();
			AppContext.liveDataShown = false;
		});
		// keys before the menu's first frame find no scroller (built while drawing); a frame
		// drawn by another thread during showExitDialog can leave it unbuilt, so ask again
		waitFor("main menu", () -> {
			if (AppContext.getInstance().mainMenu.scroller == null) {
				AppContext.getInstance().mainMenu.needsRepaint = true;
				canvas().refresh();
			}
			return canvas().currentScreen instanceof MainMenu && AppContext.getInstance().mainMenu.scroller != null;
		});
	}

	static void key(int code) {
		serially(() -> {
			canvas().keyPressed(code);
			canvas().keyReleased(code);
			canvas().refresh();
		});
	}

	/**
	 * Runs the action on the emulator's event thread, between paints, as the phone delivers keys
	 * (from the test thread, showExitDialog could drop the menu's scroller in the middle of a paint).
	 */
	static void serially(Runnable action) {
		Throwable[] failure = new Throwable[1];
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		Display.getDisplay(AppContext.getInstance().midlet).callSerially(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
			done.countDown();
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (failure[0] instanceof RuntimeException)
			throw (RuntimeException) failure[0];
		if (failure[0] != null)
			throw (Error) failure[0];
	}

	/** A game key once the shown screen has drawn its last change (screens drop keys until then). */
	static void press(int action) throws Exception {
		waitFor("frame", () -> !canvas().currentScreen.needsRepaint);
		game(action);
	}

	/** Main menu row n, then FIRE. */
	static void openRow(int n) throws Exception {
		for (int i = 0; i < n; i++)
			press(Canvas.DOWN);
		fire();
	}

	static void game(int action) {
		key(canvas().getKeyCode(action));
	}

	static void fire() {
		game(Canvas.FIRE);
	}

	static void left() {
		key(Integer.parseInt(AppContext.getInstance().userSettings.getSlot(4)));
	}

	static void right() {
		key(Integer.parseInt(AppContext.getInstance().userSettings.getSlot(5)));
	}

	/** Waits up to 15 s for the condition, or fails with its name. */
	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			try {
				if (condition.holds())
					return;
			} catch (RuntimeException e) {
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Waits until the canvas shows a screen of the given class. */
	static <T extends Widget> T waitScreen(Class<T> type) throws Exception {
		waitFor(type.getSimpleName(), () -> type.isInstance(canvas().currentScreen) && !AppContext.getInstance().getLoaderScreen().visible);
		canvas().refresh();
		return type.cast(canvas().currentScreen);
	}

	/** Waits until the notifier shows a message of the given type. */
	static void waitNotice(int type) throws Exception {
		waitFor("notice " + type, () -> canvas().altMode && AppContext.getInstance().getNotifier().messageType == type);
		canvas().refresh(); // a paint puts the notice's soft keys in place before the next key
	}

	/** Reads a private field of a screen. */
	static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** What the canvas draws now, as a picture. */
	static BufferedImage screenshot() {
		Image frame = Image.createImage(240, 320);
		canvas().paint(frame.getGraphics());
		BufferedImage out = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		int[] rgb = new int[240 * 320];
		frame.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		out.setRGB(0, 0, 240, 320, rgb, 0, 240);
		return out;
	}

	/** What the MIDlet asked of its host since the first call: platformRequest URLs, "notifyDestroyed". */
	static final java.util.List<String> HOST_CALLS = new java.util.Vector<>();
	/** Descriptor properties that override the JAD's while set. */
	static final java.util.Map<String, String> APP_PROPERTIES = new java.util.Hashtable<>();

	/**
	 * Puts a recorder between the MIDlet and MicroEmulator (on the first call) and returns the
	 * calls. The host opens no URL and does not end the MIDlet; a test that sees "notifyDestroyed"
	 * must give the MIDlet its context back (MIDletBridge.registerMIDletContext).
	 */
	static synchronized java.util.List<String> hostCalls() {
		org.microemu.MicroEmulator host = org.microemu.MIDletBridge.getMicroEmulator();
		if (!java.lang.reflect.Proxy.isProxyClass(host.getClass()))
			org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
					host.getClass().getClassLoader(), new Class<?>[] { org.microemu.MicroEmulator.class }, (p, m, a) -> {
						String name = m.getName();
						if (name.equals("platformRequest")) {
							HOST_CALLS.add((String) a[0]);
							return false;
						}
						if (name.equals("notifyDestroyed") || name.equals("destroyMIDletContext")) {
							HOST_CALLS.add(name);
							return null;
						}
						if (name.equals("getAppProperty") && APP_PROPERTIES.containsKey(a[0]))
							return APP_PROPERTIES.get(a[0]);
						try {
							return m.invoke(host, a);
						} catch (java.lang.reflect.InvocationTargetException e) {
							throw e.getCause();
						}
					}));
		return HOST_CALLS;
	}

	/** A copy of stubs/data without the given files. */
	static File dataWithout(String... names) throws IOException {
		Path to = Files.createTempDirectory("data");
		try (Stream<Path> files = Files.walk(DATA.toPath())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path q = to.resolve(DATA.toPath().relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(q);
				else
					Files.copy(p, q);
			}
		}
		for (String name : names)
			Files.delete(to.resolve(name));
		return to.toFile();
	}

	interface Condition {
		boolean holds();
	}
}
