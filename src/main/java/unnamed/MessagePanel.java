/*
 * Shows a modal message box on the main canvas, set up either by a direct show call or by load,
 * which decodes a message from a network stream and then calls show. show picks the soft-key pair
 * from the message type and, for types 1 to 5, tries to decode an alert ad image. paint then
 * redraws the box from the stored type, label and body, switching by type between
 * percent-separated stat layouts and word-wrapped text. These calls share fields: paint reuses
 * boxY as a moving text cursor, and several types write recordNumber to storage each time they are
 * painted.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessagePanel implements DataListener {

    /**
     * The box is nine tenths of the canvas width and eight tenths of its height less ten pixels.
     * paint recomputes all four geometry values on every call, so these initial values only matter
     * before the first paint. For example, a width of 240 gives boxWidth 216 and boxX 12.
     */
    public int boxWidth = MainCanvas.getInstance().getWidth() / 10 * 9;
    private int boxHeight = (MainCanvas.getInstance().getHeight() / 10) * 8 - 10;
    private int boxX = (MainCanvas.getInstance().getWidth() - boxWidth) / 2;
    private int boxY = AppContext.getInstance().getImageStore().getCcHeader().getHeight();
    /**
     * load sets this record identifier and paint writes it to storage for several types; it stays
     * 0 until a message has been loaded.
     */
    private int recordNumber = 0;
    private String label = "";
    /**
     * load reads this extra value only for types 10, 14, 18, 19, 20 and 21, so for other types it
     * keeps whatever the previous message left. paint uses it to choose whether to append a
     * percent sign or to save the record number.
     */
    private int subType = 0;
    private String body = "";
    /**
     * setConnection hands in this request thread, and release stops it by clearing its running
     * flag.
     */
    private RequestThread listener = null;
    public int messageType = -1;
    /**
     * Vertical step between body rows: the score font height plus three pixels of spacing.
     */
    public int lineHeight = 0;
    /**
     * One tenth of the canvas width; stat rows place their second and third columns 3 and 6 of
     * these units from the box's left edge.
     */
    public int columnWidth = 0;
    public int lastQuestionRecord = 0;
    public int lastFeedbackRecord = 0;
    /**
     * Image drawn under the text for types 1 to 5. show resets it and sets it only from a
     * decodable alert ad; paint fills in a type-specific default while it is still null.
     */
    private Image icon = null;

    public MessagePanel() {
lineHeight = AppContext.getInstance().getScoreFont().height + 3;
        columnWidth = MainCanvas.getInstance().getWidth() / 10;
}

    /**
     * Stores the message, chooses the soft keys, loads the optional ad image and asks the screen
     * to refresh; fullscreen becomes the screen's altMode flag for that redraw.
     */
    public final void show(int type, String label, String body, boolean fullscreen) {

	this.messageType = type;
	this.label = label;
	this.body = body;

	// message types answered with reply / cancel
	if (this.messageType == 9 ||
	    this.messageType == 11 ||
	    this.messageType == 8 ||
	    this.messageType == 15 ||
	    this.messageType == 16 ||
	    this.messageType == 17) {

	    // This test comes before the confirmPending test, so these types keep reply / cancel even while
	    // loading.
	    AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().replyLabel, AppContext.getInstance().cancelLabel, false);
}
	else if(AppContext.getInstance().confirmPending)
	{
	    // The Yes / No confirmation sets the static yesNoShown flag; MainCanvas.onCommand clears it on Yes or No.
	    AppContext.yesNoShown=true;
	    AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().yesLabel, AppContext.getInstance().noLabel, false);
}
else if(this.messageType==12)
{
	    AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().updateLabel, AppContext.getInstance().cancelLabel, false);
}
else if(this.messageType==22)
{
	    AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().gotoLabel, AppContext.getInstance().cancelLabel, false);
}
else {
	    // Default case: only a right-hand OK key, with the left slot passed as null.
	    AppContext.getInstance().screen.setSoftKeys(null, AppContext.getInstance().okLabel, false);
}
	
	// Cleared first so an image from a previous message never carries over to a message that has
	// none.
	icon = null;

	// these message types show an image below the text
	if (this.messageType == 1 ||
	    this.messageType == 2 ||
	    this.messageType == 3 ||
	    this.messageType == 4 ||
	    this.messageType == 5) {
	    // Any failure to fetch or decode the ad is ignored, which leaves icon null so paint falls
	    // back to a built-in image.
	    try {
		SavedItem item = AdManager.getInstance().getAlertAd();

		if (item != null) {
		    icon = Image.createImage(item.data, 0, item.data.length);
		}
	    } catch (Exception ex) {
	    }
	}

	AppContext.getInstance().screen.altMode = fullscreen;
	AppContext.getInstance().screen.refresh();
}

    /**
     * Redraws the whole box from the stored message on every call. Besides drawing, it may fill
     * icon, and for the storing types (7 to 11 and 13 to 17) every repaint repeats the write of
     * recordNumber.
     */
    public final void paint(Graphics g) {

	boxWidth = (MainCanvas.getInstance().getWidth() / 10 * 9);
	boxHeight = ((MainCanvas.getInstance().getHeight() / 10) * 8 - 10);
	int i;
	String[] text = null;
	boxX = (MainCanvas.getInstance().getWidth() - boxWidth) / 2;
	// boxY starts five pixels below the header image and then acts as the running y cursor,
	// advanced after the title and after each text row.
	this.boxY = (AppContext.getInstance().getImageStore().getCcHeader().getHeight() + 5);

	g.setColor(0x00000000);
	// The border starts four pixels above boxY so it also frames the panel image, which is drawn
	// three pixels above the white fill.
	g.drawRect(boxX - 1, this.boxY - 4, boxWidth + 1, boxHeight + 5);
	g.setColor(0x00FFFFFF);
	g.fillRect(boxX, this.boxY, boxWidth, boxHeight);
	g.drawImage(AppContext.getInstance().getImageStore().getPanelImage(), this.boxX, this.boxY - 3, 0);

	// BitmapFont.current is shared state that drawText reads. It must be set before each drawText:
	// the team font for the title, the score font for the body.
	BitmapFont.current = AppContext.getInstance().getTeamFont();

	BitmapFont.current.row = 0;
	// The title is centred horizontally in the box and vertically within the panel image's height.
	TextUtils.drawText(label,this.boxX + ((boxWidth - BitmapFont.current.measureWidth(label)) / 2),this.boxY - 2 + ((AppContext.getInstance().getImageStore().getPanelImage().getHeight() - BitmapFont.current.height) / 2), g);


	BitmapFont.current = AppContext.getInstance().getScoreFont();
	BitmapFont.current.row = 1;

	// Body text starts five pixels below the panel image.
	this.boxY = this.boxY + AppContext.getInstance().getImageStore().getPanelImage().getHeight() + 5;

	switch (messageType) {
	    case 1:
		// The body is split on '%' into seven fields: field 0 and "1 (2)" fill the first row,
		// field 3 sits alone on the second, and fields 4 to 6 follow the 4's, 6's and SR labels on
		// the third.
		ItemList outFields = TextUtils.split(body, "%", false);
		BitmapFont.current = AppContext.getInstance().getScoreFont();
		BitmapFont.current.row = 0;

TextUtils.drawText(outFields.get(0).toString(), this.boxX + 5, this.boxY + 1, g);
TextUtils.drawText(outFields.get(1).toString() + " (" + outFields.get(2).toString() + ")", this.boxX + (columnWidth * 6), this.boxY + 1, g);

		this.boxY += lineHeight;

TextUtils.drawText(outFields.get(3).toString(), this.boxX + 5, this.boxY + 1, g);

		this.boxY += lineHeight;

TextUtils.drawText("4's: " + outFields.get(4).toString(), this.boxX + 5, this.boxY + 1, g);
TextUtils.drawText("6's: " + outFields.get(5).toString(), this.boxX + (columnWidth * 3), this.boxY + 1, g);
TextUtils.drawText("SR: " + outFields.get(6).toString(), this.boxX + (columnWidth * 6), this.boxY + 1, g);
		this.boxY += lineHeight;

		if(icon == null)

	{

	    // A title starting with "Retir" gets the attention icon and any other title gets the out
	    // image; both apply only when show found no ad image.
	    if (label.startsWith("Retir")) {
		icon = AppContext.getInstance().getImageStore().getAttentionIcon();
}

		else {
		   icon = AppContext.getInstance().getImageStore().getOut();
		}
		}
		
		break;

	    case 2:
		BitmapFont.current.row = 0;
		// Types 2, 3 and 4 use the type 1 layout without its second row, so they read six fields,
		// with fields 3 to 5 on the labelled row.
		ItemList fourFields = TextUtils.split(body, "%", false);

TextUtils.drawText(fourFields.get(0).toString(), this.boxX + 5, this.boxY + 1, g);

         TextUtils.drawText(fourFields.get(1).toString() + " (" + fourFields.get(2).toString() + ")",this.boxX + (columnWidth * 6), this.boxY + 1, g);
		this.boxY += lineHeight;

		    TextUtils.drawText("4's: " + fourFields.get(3).toString(), this.boxX + 5, this.boxY + 1, g);
		TextUtils.drawText("6's: " + fourFields.get(4).toString(), this.boxX + (columnWidth * 3), this.boxY + 1, g);
		TextUtils.drawText("SR: " + fourFields.get(5).toString(), this.boxX + (columnWidth * 6), this.boxY + 1, g);
		this.boxY += lineHeight;


		if(icon==null)
		icon = AppContext.getInstance().getImageStore().getFour();
		    break;
               
		

	    case 3:
		ItemList sixFields = TextUtils.split(body, "%", false);

BitmapFont.current.row = 0;
TextUtils.drawText(sixFields.get(0).toString(), this.boxX + 5, this.boxY + 1, g);

TextUtils.drawText(sixFields.get(1).toString() + " (" + sixFields.get(2).toString() + ")",this.boxX + (columnWidth * 6), this.boxY + 1, g);
		this.boxY += lineHeight;

	TextUtils.drawText("4's: " + sixFields.get(3).toString(), this.boxX + 5, this.boxY + 1, g);
TextUtils.drawText("6's: " + sixFields.get(4).toString(), this.boxX + (columnWidth * 3), this.boxY + 1, g);
	TextUtils.drawText("SR: " + sixFields.get(5).toString(), this.boxX + (columnWidth * 6), this.boxY + 1, g);
		this.boxY += lineHeight;

		if(icon==null)
		icon = AppContext.getInstance().getImageStore().getSix();

		break;

	    case 4:
		
		ItemList congratsFields = TextUtils.split(body, "%", false);

BitmapFont.current.row = 0;
TextUtils.drawText(congratsFields.get(0).toString(), this.boxX + 5, this.boxY + 1, g);

TextUtils.drawText(congratsFields.get(1).toString() + " (" + congratsFields.get(2).toString() + ")",this.boxX + (columnWidth * 6), this.boxY + 1, g);
		this.boxY += lineHeight;

	TextUtils.drawText("4's: " + congratsFields.get(3).toString(), this.boxX + 5, this.boxY + 1, g);
TextUtils.drawText("6's: " + congratsFields.get(4).toString(), this.boxX + (columnWidth * 3), this.boxY + 1, g);
	TextUtils.drawText("SR: " + congratsFields.get(5).toString(), this.boxX + (columnWidth * 6), this.boxY + 1, g);

		this.boxY += lineHeight;

		if(icon==null)
		icon = AppContext.getInstance().getImageStore().getCongratulations();
		break;

	    // Type 23 marks a registration as pending and then falls through to the plain wrapped-text
	    // layout of types 5 and 22.
	    case 23:
               AppContext.registrationPending = true;
            case 5:
	    case 22:
		BitmapFont.current.row = 0;

		// Lines wrap at the box width less 8 pixels, which matches the 5-pixel left inset.
		text = TextUtils.wrapText(body, AppContext.getInstance().getScoreFont(), boxWidth - 8);

		for (i = 0; i < text.length; i++) {

TextUtils.drawText(text[i], this.boxX + 5, this.boxY + 1, g);

		    this.boxY += lineHeight;
		}

		// Type 22 is left without a default image.
		if (icon == null && messageType!=22) {
		   icon = AppContext.getInstance().getImageStore().getAttentionIcon();
		}
		break;

	    case 6:
		BitmapFont.current.row = 0;

		text = TextUtils.wrapText(body, AppContext.getInstance().getScoreFont(), boxWidth - 8);

		for (i = 0; i < text.length; i++) {

TextUtils.drawText(text[i], this.boxX + 5, this.boxY + 1, g);

		    this.boxY += lineHeight;
		}
		break;

	    case 7:
	    case 8:
	    case 15:
	    case 16:
	    case 17:
		BitmapFont.current.row = 0;

		// These types wrap with a 4-pixel margin and a 2-pixel inset, and they draw at boxY
		// without the one-pixel offset used by the stat and plain layouts.
		text = TextUtils.wrapText(body, AppContext.getInstance().getScoreFont(), boxWidth - 4);

	// Writes recordNumber as text into settings slot 6.
	AppContext.getInstance().userSettings.setSlot(Integer.toString(recordNumber), 6);

		for (i = 0; i < text.length; i++) {

TextUtils.drawText(text[i], this.boxX + 2, this.boxY, g);

		    this.boxY += lineHeight;
		}
AppContext.getInstance().userSettings.setSlot(Integer.toString(recordNumber), 6);
		break;

	    case 9:
		BitmapFont.current.row = 0;

		text = TextUtils.wrapText(body, AppContext.getInstance().getScoreFont(), boxWidth - 4);

		// Remembers the record as the last question and writes its number to the ad record store
		// under the selected match, tagged 1.
		lastQuestionRecord = recordNumber;
AppContext.getInstance().getAdRecordStore().writeAd(Integer.toString(recordNumber).getBytes(),LiveScreen.selectedMatchId,1);

		for (i = 0; i < text.length; i++) {

TextUtils.drawText(text[i], this.boxX + 2, this.boxY, g);

		    this.boxY += lineHeight;
		}
		break;

	    case 10:

		BitmapFont.current.row = 0;

		text = TextUtils.wrapText(body, AppContext.getInstance().getScoreFont(), boxWidth - 4);

		for (i = 0; i < text.length; i++) {

		    // Any subType other than 0 appends a percent sign to every wrapped line; only subType
		    // 1 also saves the record number, tagged 1.
		    if (subType == 0) {

TextUtils.drawText(text[i].toString(), this.boxX + 2, this.boxY, g);

}
		    else {

TextUtils.drawText(text[i].toString() + "%", this.boxX + 2, this.boxY, g);

		    }
		    this.boxY += lineHeight;
		}

		if(subType == 1)
		AppContext.getInstance().getAdRecordStore().writeAd(Integer.toString(recordNumber).getBytes(),LiveScreen.selectedMatchId,1);

		break;


	    case 11:
		BitmapFont.current.row = 0;

		text = TextUtils.wrapText(body, AppContext.getInstance().getScoreFont(), boxWidth - 4);

		// Remembers the record as the last feedback and saves its number, tagged 2.
		lastFeedbackRecord = recordNumber;

		AppContext.getInstance().getAdRecordStore().writeAd(Integer.toString(recordNumber).getBytes(),LiveScreen.selectedMatchId,2);

		for (i = 0; i < text.length; i++) {

TextUtils.drawText(text[i], this.boxX + 2, this.boxY, g);
		    this.boxY += lineHeight;
		}

		break;

	    case 12:
		BitmapFont.current.row = 0;

		// Wraps with a 7-pixel margin and draws with a 3-pixel inset.
		text = TextUtils.wrapText(body, AppContext.getInstance().getScoreFont(), boxWidth - 7);

		for (i = 0; i < text.length; i++) {

TextUtils.drawText(text[i], this.boxX + 3, this.boxY, g);
		    this.boxY += lineHeight;
		}
		break;

	    case 13:
		BitmapFont.current.row = 0;

		text = TextUtils.wrapText(body, AppContext.getInstance().getScoreFont(), boxWidth - 4);

		// Saves the record number, tagged 3, on every paint of this type.
		AppContext.getInstance().getAdRecordStore().writeAd(Integer.toString(recordNumber).getBytes(),LiveScreen.selectedMatchId,3);

		for (i = 0; i < text.length; i++) {

TextUtils.drawText(text[i], this.boxX + 2, this.boxY, g);
		    this.boxY += lineHeight;
		}
		break;

	    case 14:
		BitmapFont.current.row = 0;

		text = TextUtils.wrapText(body, AppContext.getInstance().getScoreFont(), boxWidth - 4);

		for (i = 0; i < text.length; i++) {

TextUtils.drawText(text[i], this.boxX + 2, this.boxY, g);
		    this.boxY += lineHeight;
		}

		// With subType 1 the record number is saved tagged 2, as type 11 does.
		if(subType == 1)
		AppContext.getInstance().getAdRecordStore().writeAd(Integer.toString(recordNumber).getBytes(),LiveScreen.selectedMatchId,2);

		break;

	    case 18:
	    case 19:
	    case 20:
	    case 21:
		BitmapFont.current.row = 0;

		text = TextUtils.wrapText(body, AppContext.getInstance().getScoreFont(), boxWidth - 4);

		for (i = 0; i < text.length; i++) {

		    // Only type 21 with subType 1 appends a percent sign to each line; types 18 to 20
		    // ignore subType here.
		    if (messageType == 21 &&
			subType == 1) {

TextUtils.drawText(text[i] + "%", this.boxX + 2, this.boxY, g);
		    }
		    else {

TextUtils.drawText(text[i], this.boxX + 2, this.boxY, g);

		    }
		    this.boxY += lineHeight;
		}
		break;

	    default:

	}

	// For types 1 to 5 the image area starts at the cursor position left after the text; type 23
	// shares the text layout of type 5 but is not included here.
	if (messageType == 1 ||
	    messageType == 2 ||
	    messageType == 3 ||
	    messageType == 4 ||
	    messageType == 5) {

	    int imageAreaY = this.boxY;


	    // Guard that keeps icon non-null for the drawing below.
	    if (icon == null) {
	   icon = AppContext.getInstance().getImageStore().getAttentionIcon();
}

	    // centre the image in the space left below the text
	    g.setClip(this.boxX + (boxWidth - icon.getWidth()) / 2, imageAreaY, boxWidth, boxHeight - imageAreaY - 1 + AppContext.getInstance().getImageStore().getCcHeader().getHeight() + 1);
	    // Vertical centre is imageAreaY + ((boxHeight - imageAreaY + fontHeight) - iconHeight) / 2.
	    g.drawImage(icon, this.boxX + (boxWidth - icon.getWidth()) / 2, imageAreaY + (((boxHeight - imageAreaY + AppContext.getInstance().getImageStore().getCcHeader().getHeight()) - icon.getHeight())) / 2, 0);

	    // Resets the clip to the whole screen so that later painting is not confined to the image
	    // area.
	    g.setClip(0, 0, AppContext.getInstance().screen.getWidth(), AppContext.getInstance().screen.getHeight());

	}

}

    /**
     * Handles a server reply for the message box. It reads, in order, an int flag (0 means no
     * message), the type, title, body and record number, plus subType for types 10, 14 and 18 to
     * 21, then shows the message full screen. Errors are printed and otherwise ignored.
     */
    public final void load(InputStream inputStream) {

	try {
	    // The image store is cleared before any check, so this happens even when the method
	    // returns early.
	    AppContext.getInstance().getImageStore().clear();

	    // If the live card screen's request is gone or no longer running, the reply is dropped and
	    // the live card screen is only marked active.
	    if (AppContext.getInstance().getLiveCardScreen().activeRequest == null ||
		!AppContext.getInstance().getLiveCardScreen().activeRequest.running) {
		AppContext.getInstance().getLiveCardScreen().active = true;
		return;
	    }

	    // The loader is released and the live card screen is shown below the header before any of
	    // the stream is read.
	    AppContext.getInstance().getLoaderScreen().release();

AppContext.getInstance().screen.showScreen(AppContext.getInstance().getLiveCardScreen()
,0,AppContext.getInstance().getImageStore().getCcHeader().getHeight());

	    StreamReader reader = new StreamReader();

	    // A leading 0 means there is no message; the screen switch above has already happened.
	    if (reader.readInt(inputStream) == 0) {
		return;
	    }

	    messageType = reader.readInt(inputStream);
	    label = reader.readString(inputStream);
	    body = reader.readString(inputStream);
	    recordNumber = reader.readInt(inputStream);

	// these message types carry an extra sub type value
	if (messageType == 14
	    || messageType == 10 || messageType == 18 || messageType == 21 || messageType == 19
	    || messageType == 20) {

		subType = reader.readInt(inputStream);
}
	    
// Checked again after reading: if the request is now null, the message is not shown and the live
// card screen is marked active instead.
if (AppContext.getInstance().getLiveCardScreen().activeRequest == null) {
AppContext.getInstance().getLiveCardScreen().active = true;
return;
}
	    
	    this.show(messageType, label, body, true);

	} catch (Exception ex) {
	ex.printStackTrace();
}
}

    public final void setConnection(RequestThread connect) {

	listener = connect;
}

    /**
     * Stops the connected request thread, if there is one, and drops the reference so a second
     * call does nothing.
     */
    public final void release() {

        if(listener!=null)
        {
            listener.running=false;
            listener=null;
        }

    
}
}
