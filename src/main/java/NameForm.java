import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * This is the form shown upon finishing a game of Flyber:
 * it asks the user to enter a name and stores it in the
 * game's high scores.
 *
 **/
public final class NameForm extends Form implements CommandListener
{
	private TextField nameField;
	private int mode;
	
	public NameForm(int mode){
		super("Flyber");
		
		// The name is limited to 8 characters and is stored lowercased.
		this.nameField = new TextField("Your name:", "", 8, TextField.ANY);
		this.mode = mode;
		
		this.append(this.nameField);
		// BACK is the type commandAction checks for.
		this.addCommand(new Command("ok", Command.BACK, 1));
		this.setCommandListener(this);
	}
	
	public final void commandAction(Command command, Displayable displayable){
		// Register the name and return to the game main menu.
		if (command.getCommandType() == Command.BACK) {
			FlyberCanvas2.addScore(this.nameField.getString().toLowerCase(), FlyberCanvas.score);
			FlyberCanvas2.saveScores();
			// mode is the state restored after saving. Only state 1 schedules the menu via
			// callSerially; any other state resets the score.
			FlyberCanvas2.state = mode;
			Display.getDisplay(BrowserMidlet.instance).setCurrent(BrowserMidlet.menu);
			if(FlyberCanvas2.state == 1){
				Display.getDisplay(BrowserMidlet.instance).callSerially(BrowserMidlet.menu);				
			} else {
				FlyberCanvas.score = 0;
			}
		}
	}
}
