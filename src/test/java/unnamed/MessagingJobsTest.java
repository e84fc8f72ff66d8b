/*
 * Tests sending the match status by SMS from the card menu, the poll and question notices on a
 * live card with their reply form, and the registration form, using simulated keys and direct
 * commandAction calls on LCDUI screens. Helpers set a match's remembered ids in the ad record
 * store before opening its live card, wait for the asynchronous setCurrent, and fire form commands
 * read by reflection. The server keeps each request's parameters in server.seen under a key, which
 * the tests check after replying.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** J6 Send Match Status (SMS), J7 poll and question on the live card with the reply form, J19 registration. */
public class MessagingJobsTest {

	static final String STATUS = "Ind: 192/3 , OVER: 31.4 , Follow the URL to get Free Live Cricket Score Updates ( http://wap.livescores.example )";

	/** The live card of a match (row in the live list), its remembered poll / question / message ids set first. */
	static LiveCardScreen card(int row, int match, String poll, String question) throws Exception {
		Emulator.boot();
		AdRecordStore ads = AppContext.getInstance().getAdRecordStore();
		ads.readAd(1, match); // creates the three slots when missing
		// Slots 1 and 2 hold the poll and question ids already seen and slot 3 a message id; with
		// -1 in the poll slot the poll notice appears, while a stored poll id keeps that poll from
		// showing again.
		ads.writeAd(poll.getBytes(), match, 1);
		ads.writeAd(question.getBytes(), match, 2);
		ads.writeAd("-1".getBytes(), match, 3);
		// FIRE on main menu row 0 opens the live list.
		Emulator.press(Canvas.FIRE);
		Emulator.waitScreen(LiveScreen.class);
		Emulator.press(Canvas.UP); // from a row an earlier test left selected
		for (int i = 0; i < row; i++)
			Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		return Emulator.waitScreen(LiveCardScreen.class);
	}

	/** Waits until the display shows an LCDUI screen of that class (setCurrent is asynchronous). */
	static <T extends Displayable> T shown(Class<T> type) throws Exception {
		// Polls the display until it shows an instance of the type, then casts it.
		Emulator.waitFor(type.getSimpleName(), () -> type.isInstance(Display.getDisplay(AppContext.getInstance().midlet).getCurrent()));
		return type.cast(Display.getDisplay(AppContext.getInstance().midlet).getCurrent());
	}

	static Object notice(String name) throws Exception {
		// Reads a private field of the notifier, such as its label or body.
		return Emulator.field(AppContext.getInstance().getNotifier(), name);
	}

	/** Reply (left soft key) on the notice, then the form's fields and Ok. */
	static void reply(String answer, String email) throws Exception {
		// Left on the notice is Reply; the form's field 0 takes the answer and field 1 the email.
		Emulator.left();
		Form form = shown(Form.class);
		((TextField) form.get(0)).setString(answer);
		((TextField) form.get(1)).setString(email);
		formCommand("okCommand", form);
	}

	static void formCommand(String name, Displayable on) throws Exception {
		// Calls ReplyForm.commandAction with the named command and the screen it came from, so the
		// same helper answers both the Form and its Alert.
		ReplyForm replies = AppContext.getInstance().getReplyForm();
		replies.commandAction((Command) Emulator.field(replies, name), on);
	}

	@Test
	public void sendMatchStatusBySms() throws Exception {
		// Deleting the outbox makes the file check below see only this message.
		Emulator.OUTBOX.delete();
		CardMenuJobsTest.card();
		CardMenuJobsTest.menu(3);
		SmsScreen sms = Emulator.waitScreen(SmsScreen.class);
		// Fire on the SMS screen opens the number entry box.
		Emulator.fire();
		TextBox box = shown(TextBox.class);
		assertEquals("Enter Number", box.getTitle());
		box.setString("5550123");
		sms.commandAction(null, box); // the box's only command, OK
		shown(MainCanvas.class);
		// Left sends, and notice 6 reports the result.
		Emulator.left();
		Emulator.waitNotice(6);
		assertEquals("Message Sent Successfully.", notice("body"));
		assertEquals("sms://5550123\t" + STATUS + "\n", new String(Files.readAllBytes(Emulator.OUTBOX.toPath()), "UTF-8"));
		// Two Right presses close the notice and lead back to the live card.
		Emulator.right();
		Emulator.right();
		Emulator.waitScreen(LiveCardScreen.class);
	}

	@Test
	public void smsWithEmptyNumberSendsNothing() throws Exception {
		Emulator.OUTBOX.delete();
		CardMenuJobsTest.card();
		CardMenuJobsTest.menu(3);
		Emulator.waitScreen(SmsScreen.class);
		// Sending with no number shows an error instead.
		Emulator.left();
		Emulator.waitNotice(6);
		assertEquals("Please Enter The Correct Number.", notice("body"));
		// A half-second pause gives any late write time to create the outbox before checking that
		// none exists.
		Thread.sleep(500);
		assertFalse(Emulator.OUTBOX.exists());
		Emulator.right();
		Emulator.right();
		Emulator.waitScreen(LiveCardScreen.class);
	}

	@Test
	public void pollAnswerComesBackAsResult() throws Exception {
		// Row 0 is match 101 with nothing seen yet, so notice 9, the poll, appears.
		LiveCardScreen card = card(0, 101, "-1", "-1");
		Emulator.waitNotice(9);
		assertEquals("Poll", notice("label"));
		reply("2", "fan@example.com");
		Emulator.waitNotice(10);
		// The answer, the poll id 7 and the email go to the server, and notice 10 shows the
		// result.
		Map<String, String> sent = Emulator.server.seen.get("19");
		assertEquals("2", sent.get("ua"));
		assertEquals("7", sent.get("qi"));
		assertEquals("fan@example.com", sent.get("email"));
		assertEquals("Poll result", notice("label"));
		assertTrue(((String) notice("body")).startsWith("India "));
		// The answered poll's id is remembered in slot 1.
		assertEquals("7", AppContext.getInstance().getAdRecordStore().readAd(1, 101));
		Emulator.right(); // OK
		assertTrue(card.active);
	}

	@Test
	public void questionAnswerComesBack() throws Exception {
		// With poll 7 already seen, the card shows question notice 11 instead.
		card(0, 101, "7", "-1");
		Emulator.waitNotice(11);
		assertEquals("7", Emulator.server.seen.get("1").get("pid")); // the poll seen before is not shown again
		reply("1", "fan@example.com");
		Emulator.waitNotice(14);
		assertEquals("1", Emulator.server.seen.get("29").get("ua"));
		assertEquals("8", Emulator.server.seen.get("29").get("qi"));
		assertTrue(((String) notice("body")).startsWith("Correct!"));
		// The answered question's id is remembered in slot 2.
		assertEquals("8", AppContext.getInstance().getAdRecordStore().readAd(2, 101));
		Emulator.right();
	}

	@Test
	public void emptyAnswerShowsInvalidEntryAndSendsNothing() throws Exception {
		LiveCardScreen card = card(0, 101, "-1", "-1");
		Emulator.waitNotice(9);
		// Removing the earlier entry lets the null check below prove the empty answer sent no
		// request.
		Emulator.server.seen.remove("19");
		reply("", "fan@example.com");
		// An empty answer raises an Alert; its OK returns to the form and Cancel goes back to the
		// canvas with the notice gone.
		assertEquals("Invalid entry", shown(Alert.class).getString());
		formCommand("okCommand", shown(Alert.class));
		Form form = shown(Form.class);
		assertEquals("Reply", form.getTitle());
		formCommand("cancelCommand", form);
		shown(MainCanvas.class);
		assertNull(Emulator.server.seen.get("19"));
		assertFalse(Emulator.canvas().altMode);
		assertTrue(card.active); // polling goes on
	}

	@Test
	public void registrationAfterNoticeStoresUserCode() throws Exception {
		// Row 1 is match 102 with poll 11 already seen, which leads to notice 23 and the
		// registration prompt.
		card(1, 102, "11", "-1");
		Emulator.waitNotice(23);
		Emulator.waitFor("register flag", () -> AppContext.registrationPending); // set when the notice is drawn
		Emulator.right(); // OK
		RegistrationForm form = shown(RegistrationForm.class);
		assertEquals(5, form.size()); // Name, Age, Gender, Phone, Email: no State, the stand-in never says inida
		Command register = (Command) Emulator.field(form, "registerCommand");
		form.nameField.setString("Asha Rao");
		// With only the name filled in, Register refuses with a mandatory-fields Alert.
		form.commandAction(register, form);
		assertEquals("All fields are mandatory.", shown(Alert.class).getString());
		form.commandAction((Command) Emulator.field(form, "okCommand"), shown(Alert.class));
		form.ageField.setString("31");
		form.phoneField.setString("5550123");
		// An address without @ is refused as invalid.
		form.emailField.setString("asha.example.com");
		form.commandAction(register, shown(RegistrationForm.class));
		assertEquals("You have typed an invalid email address.", shown(Alert.class).getString());
		form.commandAction((Command) Emulator.field(form, "okCommand"), shown(Alert.class));
		form.emailField.setString("asha@example.com");
		form.commandAction(register, shown(RegistrationForm.class));
		Emulator.waitScreen(MainMenu.class);
		// Slot 0 now holds the registered user code, and the registration request carried the
		// email.
		assertEquals("ASHA0123", AppContext.getInstance().userSettings.getSlot(0));
		assertEquals("asha@example.com", Emulator.server.seen.get("44").get("email"));
		Emulator.fire(); // Current Matches
		Emulator.waitScreen(LiveScreen.class);
		// Later requests send the stored code as uc.
		assertEquals("ASHA0123", Emulator.server.seen.get("10").get("uc"));
		Emulator.right(); // Back: the live list's selection returns to the first row
		AppContext.getInstance().userSettings.setSlot("", 0); // unregistered again for other tests
	}
}
