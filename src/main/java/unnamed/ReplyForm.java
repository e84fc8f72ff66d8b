/*
 * Builds a text-entry form for replying to a notice and submits the entry through RequestSender.
 * buildReplyForm picks the input field from the notifier's current messageType and prefills the
 * email from settings slot 2. commandAction checks that both fields are filled, sends a question
 * or feedback according to that type, and returns the display to the main screen. A failed check
 * shows an alert whose OK rebuilds the form.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ReplyForm implements CommandListener {
	// Instance Fields
	private Form replyForm = null;
	private Form userInfoForm = null;
	private TextField messageField = null;
	private TextField emailField = null;
	private Command okCommand = null;
	private Command saveCommand = null;
	private Command backCommand = null;
	private Command cancelCommand = null;
	/**
	 * Copy of the notifier's messageType, taken on each OK, that picks the submit path.
	 */
	private int actionType = -1;
	private Alert errorAlert = null;
	/**
	 * True while the error alert is shown; it lets the shared okCommand tell the alert's OK from
	 * the form's OK.
	 */
	private boolean showingError = false;

	// Constructors
	public ReplyForm() {
		replyForm = new Form("Reply");
		userInfoForm = new Form("User Information");
		emailField = new TextField("Email:", "", 50, TextField.EMAILADDR);
		okCommand = new Command("Ok", Command.OK, 1);
		saveCommand = new Command("Save", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 1);
		cancelCommand = new Command("Cancel", Command.BACK, 1);
	}

	/**
	 * Both forms are emptied first so repeated builds do not stack items, and the message field is
	 * always new, so typed text is dropped. Type 17 asks for a comment, 16 for an answer, and any
	 * other type for a two-digit option number. Re-adding the same Command objects has no effect
	 * in MIDP.
	 */
	public final Form buildReplyForm() {
		userInfoForm.deleteAll();
		replyForm.deleteAll();

		if (AppContext.getInstance().userSettings.getSlot(2) != null)
			emailField.setString(AppContext.getInstance().userSettings
					.getSlot(2));

		if (AppContext.getInstance().getNotifier().messageType == 17)
			messageField = new TextField("Suggestion / Comment:", "", 100,
					TextField.ANY);
		else if (AppContext.getInstance().getNotifier().messageType == 16)
			messageField = new TextField("Answer:", "", 100, TextField.ANY);
		else
			messageField = new TextField("Option No.:", "", 2,
					TextField.NUMERIC);

		replyForm.append(messageField);
		replyForm.append(emailField);
		replyForm.addCommand(okCommand);
		replyForm.addCommand(cancelCommand);
		replyForm.setCommandListener(this);
		return replyForm;
	}

	public final void commandAction(final Command c, final Displayable d) {
		if (c == okCommand) {
			if (showingError) {
				showingError = false;
				AppContext.getInstance().display
						.setCurrent(buildReplyForm());
				return;
			} // end if

			int id = 0;

			AppContext.getInstance().getLiveCardScreen().needsRepaint = true;
			actionType = AppContext.getInstance().getNotifier().messageType;

			// Types 8, 9 and 17 call submitQuestion, types 11, 15 and 16 call submitFeedback, and
			// any other type only repaints. The id comes from lastQuestionRecord for 9,
			// lastFeedbackRecord for 11, and otherwise from settings slot 6, which must hold
			// decimal digits for parseInt.
			switch (actionType) {
			case 8:
			case 9:
			case 17:
				if (messageField.getString().equals("")
						|| (emailField.getString().equals(""))) {
					showError("Invalid entry");
					break;
				} // end if

				AppContext.getInstance().screen.altMode = false;

				id = (actionType == 9) ? AppContext.getInstance()
						.getNotifier().lastQuestionRecord : Integer.parseInt(AppContext
						.getInstance().userSettings.getSlot(6));
				AppContext.getInstance().getLiveCardScreen().needsRepaint = true;
				AppContext.getInstance().display
						.setCurrent(AppContext.getInstance().screen);
				RequestSender.submitQuestion(messageField.getString(), id,
						emailField.getString());
				// Drops AppContext's reference to this form once the reply is sent.
				AppContext.getInstance().replyForm = null;
				System.gc();
				break;

			case 11:
			case 15:
			case 16:
				if (messageField.getString().equals("")
						|| (emailField.getString().equals(""))) {
					showError("Invalid entry");
					break;
				} // end if

				id = (actionType == 11) ? AppContext
						.getInstance().getNotifier().lastFeedbackRecord
						: Integer.parseInt(AppContext.getInstance().userSettings
								.getSlot(6));

				RequestSender.submitFeedback(messageField.getString(), id,
						emailField.getString());
				AppContext.getInstance().getLiveCardScreen().needsRepaint = true;
				AppContext.getInstance().screen.altMode = false;
				AppContext.getInstance().display
						.setCurrent(AppContext.getInstance().screen);
				AppContext.getInstance().replyForm = null;
				System.gc();
				break;
			} // end switch

			// Runs after every OK outside the error alert, including one that failed the check.
			AppContext.getInstance().screen.currentScreen.needsRepaint = true;
			AppContext.getInstance().screen.refresh();
		} // end outer if
		else if (c == cancelCommand) {
			// Cancel marks the live card active again before returning to the main screen.
			AppContext.getInstance().getLiveCardScreen().active = true;
			AppContext.getInstance().screen.altMode = false;
			AppContext.getInstance().screen.currentScreen.needsRepaint = true;
			AppContext.getInstance().display
					.setCurrent(AppContext.getInstance().screen);
			AppContext.getInstance().screen.refresh();
			AppContext.getInstance().replyForm = null;
			System.gc();
		} // end else if
		else if (c == saveCommand) {
			AppContext.getInstance().getLiveCardScreen().needsRepaint = true;
			AppContext.getInstance().display
					.setCurrent(AppContext.getInstance().screen);
			AppContext.getInstance().replyForm = null;
			System.gc();
		} // end else if
		else if (c == backCommand) {
			AppContext.getInstance().getLiveCardScreen().needsRepaint = true;
			AppContext.getInstance().display
					.setCurrent(AppContext.getInstance().screen);
			AppContext.getInstance().replyForm = null;
			System.gc();
		} // end else if
	}

	private void showError(String errorMessage) {
		showingError = true;
		// The alert stays until dismissed (FOREVER) and reuses okCommand, which commandAction
		// treats as "back to the form" while showingError is set.
		errorAlert = new Alert("Error", errorMessage, null, AlertType.ERROR);
		errorAlert.addCommand(okCommand);
		errorAlert.setCommandListener(this);
		errorAlert.setTimeout(Alert.FOREVER);
		AppContext.getInstance().display.setCurrent(errorAlert);
	} // showError
}
