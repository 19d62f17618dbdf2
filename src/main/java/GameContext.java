import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * What the games share: the settings from the MIDlet's properties, logging, images, sounds,
 * random numbers, the header image and the font. MobilePet creates one.
 */
public class GameContext {

	// Settings, from the application properties Debug-Logging, Force-GC and Alt-Soft-Keys.
	public boolean debugLogging = false;
	public boolean forceGc = false;
	public boolean altSoftKeys = false;

	public Image headerImage = null;
	public GameFont font = new GameFont();

	private Random random = new Random();

	public GameContext(MIDlet midlet) {
		// Only the exact string "true" turns a setting on, so a missing property leaves it off.
		debugLogging = "true".equals(midlet.getAppProperty("Debug-Logging"));
		forceGc = "true".equals(midlet.getAppProperty("Force-GC"));
		altSoftKeys = "true".equals(midlet.getAppProperty("Alt-Soft-Keys"));

		// A missing image is logged and leaves headerImage null, so construction does not fail.
		headerImage = loadImage("/header.png");
	}

	public void log(String message, boolean showMemory) {
		if (showMemory) {
			Runtime runtime = Runtime.getRuntime();
			// The tests look for "[memory free" in the output, so keep this wording.
			message += " [memory free " + runtime.freeMemory() + " of " + runtime.totalMemory() + "]";
		}
		System.out.println(message);
	}

	public Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			if (debugLogging)
				log("GameContext.loadImage(" + path + "): " + e, false);
			return null;
		}
	}

	public void playSound(String name) {
		// A phone or PC with no audio line fails here; the game goes on without the sound.
		try {
			Manager.createPlayer(getClass().getResourceAsStream("/sounds/" + name + ".wav"), "audio/x-wav").start();
		} catch (Exception e) {
			if (debugLogging)
				log("GameContext.playSound(" + name + "): " + e, false);
		}
	}

	/** 0 to n - 1. */
	public int random(int n) {
		// n must be positive, because nextInt throws IllegalArgumentException on zero or a
		// negative n.
		return random.nextInt(n);
	}

	/** Draws the label of the left soft key at the canvas's bottom-left corner. */
	public void drawSoftKey(Graphics g, Canvas canvas, String label) {
		font.drawString(g, label, 2, canvas.getHeight() - font.lineHeight - 2);
	}
}
