/*
 * Moves the display between a menu Form built from the profile and the feeding canvas. Feed
 * reloads the canvas's resources if they were purged, starts a game and shows the canvas, while
 * showMenu purges them before building the menu, so the images and sounds are held only around
 * play.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. The first startApp creates the engine, the player's profile
 * and the feeding game once, then shows the menu, from which the game is played.
 */
public final class MobilePet extends MIDlet implements CommandListener {

	GameContext engine = null;
	PlayerProfile profile = null;
	FeedGameCanvas feedGame = null;

	private Command feedCommand = new Command("Feed", Command.SCREEN, 1);
	private Command exitCommand = new Command("Exit", Command.EXIT, 2);

	protected void startApp() {
		// The null check makes a second startApp, as MIDP sends when resuming after pauseApp, keep
		// the same engine, profile and game instead of starting over.
		if (engine == null) {
			engine = new GameContext(this);
			profile = new PlayerProfile();
			feedGame = new FeedGameCanvas(this, profile, engine);
			showMenu();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public final void showMenu() {
		if (!feedGame.isResourcesPurged())
			feedGame.purgeResources();

		Form menu = new Form("MobilePet");
		// The Form is rebuilt on every call, so it shows the money, hunger and happiness that a
		// finished game has just paid out.
		menu.append("Money: " + profile.getMoney() + "\n");
		menu.append("Hunger: " + profile.getHunger() + "%\n");
		menu.append("Happiness: " + profile.getHappiness() + "%\n");
		menu.addCommand(feedCommand);
		menu.addCommand(exitCommand);
		menu.setCommandListener(this);
		Display.getDisplay(this).setCurrent(menu);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == feedCommand) {
			if (feedGame.isResourcesPurged())
				feedGame.loadResources();
			feedGame.startGame();
			Display.getDisplay(this).setCurrent(feedGame);
		} else if (c == exitCommand) {
			notifyDestroyed();
		}
	}
}
