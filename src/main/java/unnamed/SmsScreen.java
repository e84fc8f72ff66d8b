/*
 * Collects a phone number and sends messageText to it as an SMS over the Wireless Messaging API.
 * FIRE opens a native TextBox for the number; its OK returns to the main screen, where renderFrame
 * draws the typed number inside a text field image. Send requires a non-empty number and does the
 * sending on a new thread. Back clears the number, restarts the live scorecard request and shows
 * the live card screen.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsScreen extends Widget implements CommandListener {
	// Constructors and Initializer
	public SmsScreen() {
		numberBox = new TextBox("Enter Number", "", 150, TextField.PHONENUMBER);
		numberBox.addCommand(new Command("OK", Command.OK, 1));
		numberBox.setCommandListener(this);
	}

	// Instance Fields
	private int currentY = 10;
	private TextBox numberBox;
	/**
	 * Set from outside this class; nothing is sent while it is null.
	 */
	public String messageText = null;

	public final void paint(final Graphics canvas) {
	}

	public final void handleCommand(final CommandLabel event) {
		if (event == AppContext.getInstance().backLabel) {
			numberBox.setString("");
			AppContext.getInstance().ticker.stop();
			AppContext.liveDataShown = false;
			AppContext.getInstance().getLiveCardScreen().needsRepaint = true;
			// Restarts the live scorecard request for LiveScreen.selectedMatchId before the live
			// card screen is shown again.
			RequestSender
			.requestLiveScorecard(AppContext.getInstance().getLiveCardScreen(),
					LiveScreen.selectedMatchId, 3000);
			AppContext.getInstance().screen.showScreen(
					AppContext.getInstance().getLiveCardScreen(), 0,
					AppContext.getInstance().getImageStore().getCcHeader()
							.getHeight());
			// Drops AppContext's reference to this screen once it is left.
			AppContext.getInstance().smsScreen = null;
			System.gc();
		}

		if (event == AppContext.getInstance().sendLabel) {
			if (numberBox.getString().equals("")) {
				AppContext
						.getInstance()
						.getNotifier()
						.show(
								6,
								"Info",
								"Please Enter The Correct Number.",
								true);
				return;
			} // end if
			// Opening the connection and sending can block, so they run on their own thread and
			// handleCommand returns at once.
			new Thread() {
				public void run() {
					// The box content is the destination and messageText is the message text;
					// nothing is sent while messageText is null. The box is cleared either way.
					if (getMessageText(SmsScreen.this) != null) {
						sendSms(getNumberBox(SmsScreen.this)
								.getString(), getMessageText(SmsScreen.this));
					}
					getNumberBox(SmsScreen.this).setString("");
				}
			}.start();
			return;
		}

		if (event == AppContext.getInstance().okLabel) {
			AppContext.getInstance().screen.altMode = false;
			super.screen.refresh();
		}
	}

	public final void handleKey(final int keyCode) {
		switch (AppContext.getInstance().screen.getGameAction(keyCode)) {
		case Canvas.UP:
			return;				 

		case Canvas.DOWN:
			return;				

		case Canvas.FIRE:
			showNumberBox();
			break;

		default:
		}
	}

	/**
	 * The title is centred at y 10 with the field image right below it, then currentY moves past
	 * both plus 10. For example, a 20-pixel title and a 30-pixel field give 10 + 30 + 20 + 10 =
	 * 70, where the text field frame and the number (inset 5 and 3 pixels) are drawn.
	 */
	public final Image renderFrame(final Graphics canvas) {
		canvas.setColor(0xffffff);
		canvas.fillRect(0, 0, contentWidth(), contentHeight());

		BitmapFont.current = AppContext.getInstance().getAppFont();
		BitmapFont.current.row = 0;
		currentY = 10;
		canvas.drawImage(AppContext.getInstance().getImageStore().titleImage(),
				(contentWidth() - AppContext.getInstance().getImageStore()
						.titleImage().getWidth()) / 2, currentY,
				0);
		
		canvas.drawImage(AppContext.getInstance().getImageStore().fieldImage(),
				(contentWidth() - AppContext.getInstance().getImageStore()
						.fieldImage().getWidth()) / 2, currentY
						+ AppContext.getInstance().getImageStore()
								.titleImage().getHeight(), 0);

		currentY += AppContext.getInstance().getImageStore().fieldImage()
				.getHeight()
				+ AppContext.getInstance().getImageStore().titleImage()
						.getHeight() + 10;
		AppContext.getInstance().drawTextField(canvas,
				AppContext.getInstance().getImageStore().fieldImage().getWidth(),
				(contentWidth() - AppContext.getInstance().getImageStore()
						.fieldImage().getWidth()) / 2, currentY);
		drawField(
				canvas,
				(contentWidth() - AppContext.getInstance().getImageStore()
						.fieldImage().getWidth()) / 2 + 5, currentY + 3,
				numberBox.getString(), true, false);
		return AppContext.getInstance().screen.offscreenImage;
	}

	public final void updateSoftKeys() {
		AppContext.getInstance().screen.setSoftKeys(
				AppContext.getInstance().sendLabel,
				AppContext.getInstance().backLabel,
				true);
	}
	
	/**
	 * The number box has only the OK command; it returns to the main canvas, and the typed text
	 * stays in numberBox for drawing and sending.
	 */
	public final void commandAction(final Command c, final Displayable d) {
		AppContext.getInstance().display
				.setCurrent(AppContext.getInstance().screen);
	}

	private void showNumberBox() {
		AppContext.getInstance().display.setCurrent(numberBox);
	}

	/**
	 * When masked, every character becomes '*'. The "|" cursor is appended only to non-empty text,
	 * and the clip limits the text to the field image width and bold font height plus 5 before it
	 * is reset to the full screen.
	 */
	private static void drawField(final Graphics canvas, final int x, final int y,
			String text, final boolean cursor, final boolean masked) {
		if (masked) {
			final StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < text.length(); i++)
				buffer.append("*");

			text = buffer.toString();
		}

		if (cursor && !(text.equals("")))
			text += "|";

		canvas.setClip(x, y, AppContext.getInstance().getImageStore().fieldImage()
				.getWidth(), AppContext.getInstance().getBoldFont().height + 5);
		TextUtils.drawText(text, x + 3, y + 3, canvas);
		canvas.setClip(0, 0, AppContext.getInstance().screen.getWidth(),
				AppContext.getInstance().screen.getHeight());
	}

	public static void sendSms(final String number, final String text) {
		final String url = "sms://" + number;
		MessageConnection con = null;
		TextMessage smsMessage = null;
		try {
			con = (MessageConnection) Connector.open(url);
			smsMessage = (TextMessage) con.newMessage(MessageConnection.TEXT_MESSAGE);
			smsMessage.setPayloadText(text);
			con.send(smsMessage);
			con.close();

			AppContext.getInstance()
				.getNotifier()
				.show( 6, "Info", "Message Sent Successfully.", true );
		} catch (final Exception ex) {
			try {
				if (con != null)
					con.close();
			} catch (final Exception ignored) {
			}
			AppContext
				.getInstance()
				.getNotifier()
				.show( 6, "Info", "Could Not Send Message.", true );
			ex.printStackTrace();
		}
	}// end of send sms method

	/**
	 * Static accessors the anonymous send thread uses to read this screen's fields.
	 */
	public static String getMessageText(SmsScreen smsScreen) {
		return smsScreen.messageText;
	}

	public static TextBox getNumberBox(SmsScreen smsScreen) {
		return smsScreen.numberBox;
	}
}
