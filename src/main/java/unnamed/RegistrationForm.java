/*
 * A registration form that checks the user's input and sends it with RequestSender. load then
 * receives the reply stream and either opens the main menu or shows the server's message. Error
 * alerts carry Ok, which brings back Register and returns to the form. Reply alerts carry Update,
 * which opens the redirect link and exits. formConnection is set through setConnection; every
 * reply path and release stop it and clear it.
 */
package unnamed;

import com.rennevan.autumn.main.MainMidlet;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class RegistrationForm extends Form
  implements CommandListener, DataListener
{
	public String[]    states = new String[]
	{
	    "Andhra Pradesh","Arunachal Pradesh" ,"Assam" ,"Bihar" ,
	    "Chhattisgarh" ,"Goa" ,"Gujarat" ,"Haryana" ,
	    "Himachal Pradesh" ,"Jammu and Kashmir" ,"Jharkhand" ,
	    "Karnataka" ,"Kerala" ,"Madhya Pradesh" ,"Maharashtra" ,"Manipur" ,"Meghalaya" ,"Mizoram" ,"Nagaland" ,"Orissa" ,"Punjab" ,"Rajasthan",
	    "Sikkim","Tamil Nadu","Tripura" ,"Uttarakhand" ,"Uttar Pradesh" ,"West Bengal" ,"Other"
	};
	
  public ChoiceGroup      stateChoice = null;
	public TextField       phoneField = null;
	public TextField       emailField = null;
	public TextField       nameField  = null;
	public TextField       ageField  = null;
	public ChoiceGroup      genderChoice =  null;
	
	private String[]       genders    = {"Male", "Female"};
	
	private Command        okCommand;
	private Command        exitCommand;
	private Command        registerCommand;
	private Command        updateCommand;
	
	private MainMidlet                midlet;
	private RequestThread formConnection = null;
	private Alert                     alert = null;

	
	/**
	 * Needs userSettings and midlet already set on the shared context. Only Exit and Register are on
	 * the form, while Ok and Update go on alerts.
	 */
	public RegistrationForm (String title, MainMidlet midlet)
	{
		super(title);
		this.midlet = midlet;
		
		// Clears the shared key-press flags when the form is built.
		AppContext.getInstance().leftKeyPressed   = false;
		AppContext.getInstance().rightKeyPressed = false;
		
		nameField = new TextField("Name:", "", 80, TextField.ANY);
		ageField = new TextField("Age:", "", 3, TextField.NUMERIC);
		
		genderChoice = new ChoiceGroup("Gender:", Choice.POPUP, genders, null);
		
		phoneField = new TextField("Phone Number:", "", 15, TextField.PHONENUMBER);
		
		// A phone number from the descriptor is shown but cannot be edited
		if(AppContext.getInstance().getPhone() != null && !AppContext.getInstance().getPhone().equals("")) 
		{					
			phoneField.setString(AppContext.getInstance().getPhone());
			phoneField.setConstraints(TextField.UNEDITABLE);
		}
		
		emailField      = new TextField("Email Address:", "", 80, TextField.EMAILADDR);
		
		append(nameField);
		append(ageField);
		append(genderChoice);
		
		// The State choice exists only when settings slot 11 is "India". commandAction repeats
		// this exact check before reading stateChoice, which is null otherwise.
		if(AppContext.getInstance().userSettings.getSlot(11)!=null && AppContext.getInstance().userSettings.getSlot(11).equals("India"))
		{
			stateChoice = new ChoiceGroup("State:", Choice.POPUP, states, null);
			append(stateChoice);
		}
		
		append(phoneField);
		append(emailField);
		exitCommand     = new Command("Exit", Command.EXIT, 1);
		updateCommand   = new Command("Update", Command.OK, 1);
		registerCommand = new Command("Register", Command.SCREEN, 1);
		okCommand       = new Command("Ok", Command.OK, 1);
		
		addCommand(exitCommand);
		addCommand(registerCommand);
		
		setCommandListener(this);
	}
	
	public final void setConnection (RequestThread requestThread)
  {
		formConnection = requestThread;
  }
	
	public final void commandAction (Command command, Displayable d)
	{
		if (command == exitCommand)
		{
			midlet.exit();
		}
		else if (command == registerCommand)
		{
			// Register is removed while a submission is in progress, so it cannot be sent twice.
			// The Ok command on an error alert adds it back.
			removeCommand(registerCommand);
			
			String stateName = "";
			if(AppContext.getInstance().userSettings.getSlot(11)!=null && AppContext.getInstance().userSettings.getSlot(11).equals("India"))
	    {
	  		stateName = stateChoice.getString(stateChoice.getSelectedIndex());
	    }
			
			submitForm(
	      phoneField.getString(), emailField.getString(),
	      nameField.getString(), ageField.getString(), genderChoice.getString(genderChoice.getSelectedIndex()), stateName
	    );
		}
		else if (command == okCommand)
    {
			// Goes back through getRegisterForm, which returns this same shared instance.
			addCommand(registerCommand);
			AppContext.getInstance().display.setCurrent(AppContext.getInstance().getRegisterForm());
    }
		else if (command == updateCommand)
    {
			AppContext.getInstance().openPlatformLink();
    }
	}
	
	private void submitForm (String phone, String email, String name,String age,String gender,String state)
	{
		String version = AppContext.getInstance().midlet.getAppProperty("MIDlet-Version");
		String model   = AppContext.getInstance().getDeviceModel();
		
		// Phone, email, name and age must each have at least one non-space character. Gender
		// always has a selection, and state is not checked.
		if(phone.equals("") || email.equals("") || name.equals("") || age.equals("") || gender.equals("")
				|| phone.trim().length()<1 || email.trim().length()<1 || name.trim().length()<1 || age.trim().length()<1)
		{
			showError("All fields are mandatory.");
			return;
		}
		
		// Only the presence of an "@" is checked.
		if(email.indexOf("@")==-1)
		{
			showError("You have typed an invalid email address.");
			return;
		}
		
		RequestSender.requestRegistration(this, phone, email, name, age, gender,state, AppContext.getTelco(), version, model);
		
		// The display switches to the canvas straight away; the reply arrives later through load.
		AppContext.getInstance().display.setCurrent(AppContext.getInstance().screen);
	}
	
	/**
	 * Reply format starts with a status. Status 1 means success, followed by a string stored as
	 * setting 0. Otherwise a code, title and text follow, plus one more string for code 12
	 * (redirect URL) or code 22 (screen id). A read error releases the connection, stops the timer
	 * and shows an error whose Ok brings back the Register command.
	 */
	public final void load (InputStream is)
	{
		try
		{
			AppContext.getInstance().getImageStore().clear();
			
			StreamReader rdr = new StreamReader();
			int status  = 0;
			int code    = 0;
			String msg  = "";
			String text = "";
			
			if ((status = rdr.readInt(is)) == 1)
      {
				msg = rdr.readString(is);
				// The success string is stored in settings slot 0 before the main menu is rebuilt.
				AppContext.getInstance().userSettings.setSlot(msg, 0);
				
				MainMidlet.isRegistered = true;
				
				if(formConnection!=null)
				{
					formConnection.running = false;
					formConnection = null;
				}
				
				AppContext.getInstance().getLoaderScreen().stopTimer();
				
				AppContext.getInstance().mainMenu = new MainMenu();
				AppContext.getInstance().screen.showScreen(AppContext.getInstance().mainMenu, 0,
					AppContext.getInstance().getImageStore().getCcHeader().getHeight());
				AppContext.getInstance().getLoaderScreen().stopTimer();
				AppContext.getInstance().screen.refresh();
				
				System.gc();
				Runtime.getRuntime().gc();
				
				return;
      }
			
			code = rdr.readInt(is);
			msg  = rdr.readString(is);
			text = rdr.readString(is);
			
			// The redirect URL saved here is what Update later opens through openPlatformLink.
			if(code==12)
			{
				AppContext.redirectUrl = rdr.readString(is);
			}
			else if(code==22)
			{
				AppContext.getInstance().screen.pendingMessage = rdr.readString(is);
			}
			
			AppContext.getInstance().getLoaderScreen().stopTimer();
			
			// Every reply other than status 1 ends in this alert, whose only command, Update,
			// leads to the app exiting.
			alert = new Alert(msg, text, null, AlertType.INFO);
			alert.addCommand(updateCommand);
			alert.setCommandListener(this);
			alert.setTimeout(Alert.FOREVER);
			
			AppContext.getInstance().display.setCurrent(alert);
			
			if(formConnection!=null)
			{
				formConnection.running = false;
				formConnection = null;
			}
			
			System.gc();
			Runtime.getRuntime().gc();
		}
		catch(Exception err)
		{
			if(formConnection!=null)
			{
				formConnection.running = false;
				formConnection = null;
			}
			
			AppContext.getInstance().getLoaderScreen().stopTimer();
			showError("Registration is not available. Please retry later.");
		}
	}
	
	public final void showError(String msg)
	{
		alert = new Alert("Error", msg, null, AlertType.ERROR);
		alert.addCommand(okCommand);
		alert.setCommandListener(this);
		alert.setTimeout(Alert.FOREVER);
		
		AppContext.getInstance().display.setCurrent(alert);
	}
	
	public final void release()
	{
		if(formConnection!=null)
		{
			formConnection.running = false;
			formConnection = null;
		}
		
		// Resets the shared activity timestamp to 0 after dropping the connection.
		AppContext.getInstance().lastActivity = 0;
	}
	
}
