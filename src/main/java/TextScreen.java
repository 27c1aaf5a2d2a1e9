import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Native input form for the online service, opened by MenuScreen on screen 1:
 * mode 0 registers (name, number, code) and answers MenuScreen.onRegistered,
 * mode 1 logs in (name, code) and answers MenuScreen.onLoggedIn,
 * mode 2 takes a code and answers MenuScreen.onCodeEntered.
 * Cancel (or dismiss) answers with null. Either way the display goes back to the game canvas.
 */
public final class TextScreen implements CommandListener
{
	/** MenuScreen's nameBytes and codeBytes / teamBytes hold 40 and 12. */
	private static final int NAME_MAX = 40;
	private static final int CODE_MAX = 12;

	/** Handlers 50, 51 and 56 want more than four characters; so does this form. */
	private static final int MIN_LEN = 5;

	private final GameEngine host;
	private final int mode;
	private final Form form;
	private final Command ok;
	private final Command cancel;
	private TextField name;
	private TextField number;
	private TextField code;
	private Display display;
	private boolean done;

	public TextScreen(GameEngine host, String initialName, int mode)
	{
		this.host = host;
		this.mode = mode;
		if (initialName == null) {
			initialName = "";
		}
		if (initialName.length() > NAME_MAX) {
			initialName = initialName.substring(0, NAME_MAX);
		}

		switch (mode) {
		case 0:
			form = new Form("Register");
			name = new TextField("Name", initialName, NAME_MAX, TextField.ANY);
			number = new TextField("Number", "", 9, TextField.NUMERIC);
			code = new TextField("Code", "", CODE_MAX, TextField.ANY);
			form.append(name);
			form.append(number);
			form.append(code);
			break;
		case 1:
			form = new Form("Log in");
			name = new TextField("Name", initialName, NAME_MAX, TextField.ANY);
			code = new TextField("Code", "", CODE_MAX, TextField.ANY);
			form.append(name);
			form.append(code);
			break;
		default:
			form = new Form("Enter code");
			code = new TextField("Code", "", CODE_MAX, TextField.ANY);
			form.append(code);
			break;
		}

		ok = new Command("OK", Command.OK, 1);
		cancel = new Command("Cancel", Command.CANCEL, 2);
		form.addCommand(ok);
		form.addCommand(cancel);
		form.setCommandListener(this);
	}

	public void show(Display d)
	{
		display = d;
		d.setCurrent(form);
	}

	/**
	 * Closes the form as a cancel: MenuScreen gets its null answer once.
	 */
	public void dismiss()
	{
		finish(false);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == cancel) {
			finish(false);
			return;
		}
		if (c != ok) {
			return;
		}
		if ((name != null && name.getString().trim().length() < MIN_LEN)
				|| code.getString().trim().length() < MIN_LEN) {
			Alert a = new Alert(form.getTitle(), "At least " + MIN_LEN + " characters, please.", null, AlertType.WARNING);
			a.setTimeout(Alert.FOREVER);
			display.setCurrent(a, form);
			return;
		}
		finish(true);
	}

	/* Answers MenuScreen (null values for cancel) and puts the game canvas back */
	private void finish(boolean accepted)
	{
		if (done) {
			return;
		}
		done = true;

		String enteredName = null;
		String enteredCode = null;
		long id = 0;
		if (accepted) {
			if (name != null) {
				enteredName = name.getString().trim();
			}
			enteredCode = code.getString().trim();
			if (number != null && number.getString().length() > 0) {
				try {
					id = Long.parseLong(number.getString());
				} catch (NumberFormatException e) {
					id = 0;
				}
			}
		}

		// The answer comes first, while the canvas is hidden and the game loop idles.
		switch (mode) {
		case 0:
			MenuScreen.onRegistered(enteredName, id, enteredCode);
			break;
		case 1:
			MenuScreen.onLoggedIn(enteredName, enteredCode);
			break;
		default:
			MenuScreen.onCodeEntered(enteredCode);
			break;
		}

		if (GameEngine.midlet != null && FIFA2008.game != null) {
			GameEngine.midlet.showGame();
		} else if (display != null && host != null) {
			display.setCurrent(host);
		}
	}
}
