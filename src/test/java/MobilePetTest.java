/*
 * Starts MobilePet once in MicroEmulator's headless phone and plays it through commandAction and
 * key events, reading and setting FeedGameCanvas's private fields by reflection. The canvas's
 * engine is swapped for a Recorder, so the sounds asked for and the texts drawn can be checked
 * without a screen. All tests share the static midlet, so backToMenu returns to the menu and
 * undoes per-test changes. After play the tests drive the game themselves, calling one update
 * method per tick.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** What a player does, played through MobilePet in the headless phone, then its rules. */
public class MobilePetTest {

	/**
	 * Kept so that backToMenu can undo captureOut.
	 */
	private static final PrintStream STDOUT = System.out;
	private static MobilePet midlet;
	private static Form firstMenu;
	private static Recorder engine;

	/** The MIDlet's GameContext, also noting the sounds asked for and the texts drawn. */
	static class Recorder extends GameContext {
		Vector sounds = new Vector(), texts = new Vector();

		Recorder(MIDlet midlet) {
			super(midlet);
			// Set after super(midlet), because GameContext's constructor makes its own GameFont.
			// Nothing is drawn: each text, soft key labels included through drawSoftKey, only
			// lands in texts.
			font = new GameFont() {
				public void drawString(Graphics g, String text, int x, int y) {
					texts.addElement(text);
				}
			};
		}

		/**
		 * The real playSound still runs, so a phone without audio takes the same failing path as
		 * in play.
		 */
		public void playSound(String name) {
			sounds.addElement(name);
			super.playSound(name);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// With the system class loader the MIDlet is of the test's own MobilePet class, so the
		// cast in start holds.
		start(new String[] {"--usesystemclassloader", "MobilePet"});
	}

	private static void start(String[] arguments) throws Exception {
		Headless.main(arguments);
		midlet = (MobilePet) MIDletBridge.getCurrentMIDlet();
		// Taken once, before any test pays out, for startShowsTheMenu.
		firstMenu = inMenu();
		// set works on the canvas's fields, so only FeedGameCanvas uses the Recorder;
		// midlet.engine keeps its own GameContext, whose real font wrapTextAndSplit measures with.
		engine = new Recorder(midlet);
		set("engine", engine);
	}

	/** Starts MobilePet anew with these application properties, as a JAD sets them. */
	private static void startWith(String properties) throws Exception {
		File jad = File.createTempFile("MobilePet", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		writer.write(properties);
		writer.close();
		// The JAD holds only the given properties, so getAppProperty returns null for the rest and
		// those settings stay false.
		start(new String[] {"--usesystemclassloader", "MobilePet", "--propertiesjad", jad.getPath()});
	}

	@After
	public void backToMenu() throws Exception {
		System.setOut(STDOUT);
		// Clears the trainers that trainersWalkFaster adds, so later games walk at the normal
		// speed.
		midlet.profile.items.clear();
		if (current() == game()) {
			midlet.showMenu();
			inMenu();
		}
	}

	@Test
	public void startShowsTheMenu() throws Exception {
		assertEquals("MobilePet", firstMenu.getTitle());
		assertEquals("Money: 0\nHunger: 50%\nHappiness: 50%\n", menuText());
	}

	@Test
	public void feedOpensTheIntro() throws Exception {
		choose("Feed");
		// The menu had purged the resources; Feed loads them again.
		assertFalse(game().isResourcesPurged());
		paint();
		assertTrue(engine.texts.contains("")); // the tutorial's blank line
		assertTrue(engine.texts.contains("Feeding Time"));
		// The intro's soft key label is expected as the last text drawn.
		assertEquals("Menu", engine.texts.lastElement());
	}

	@Test
	public void anyKeyStartsPlayAndTheTimer() throws Exception {
		choose("Feed");
		// Before any key the intro stays and no tick is counted.
		Thread.sleep(300);
		assertEquals(0, intOf("tickCount"));
		long pressed = System.currentTimeMillis();
		game().keyPressed(Canvas.KEY_NUM5);
		// The 30 seconds count from the key press, not from Feed.
		assertTrue(field("startTime").getLong(game()) >= pressed);
		paint();
		assertTrue(engine.texts.contains("Time: 30") && engine.texts.contains("Food: 0"));
		Thread.sleep(1100);
		assertTrue(intOf("tickCount") > 0);
		paint();
		assertTrue(engine.texts.contains("Time: 29"));
	}

	@Test
	public void walkStopsOnReleaseAndAtTheWall() throws Exception {
		play();
		int x = intOf("duckX"), left = game().getKeyCode(Canvas.LEFT);
		game().keyPressed(left);
		tick("updateDuck");
		tick("updateDuck");
		game().keyReleased(left);
		tick("updateDuck");
		// Two ticks with left held move the duck 4 px each (x to x - 4 to x - 8); the tick after
		// release leaves it there.
		assertEquals(x - 8, intOf("duckX"));
		set("duckX", new Integer(8));
		game().keyPressed(left);
		tick("updateDuck");
		// From 8 a step would reach 4, but the duck stops at 6 and its direction is cleared.
		assertEquals(6, intOf("duckX"));
		assertEquals(0, intOf("moveDirection"));
		game().keyPressed(game().getKeyCode(Canvas.RIGHT)); // left still held at the wall
		game().keyReleased(left);
		// Releasing left while right is held keeps the direction at 1, so a release stops only a
		// walk in its own direction.
		assertEquals(1, intOf("moveDirection"));
	}

	@Test
	public void bucketBouncesAndDropsGrain() throws Exception {
		play();
		int wall = game().getWidth() - 30 - 6; // the bucket is 30 px wide
		set("bucketX", new Integer(wall - 1));
		for (int i = 0; i < 4; i++)
			tick("updateBucket");
		// From wall - 1, four ticks end 18 px left of the wall, so the bucket turned at the wall
		// instead of passing it.
		assertEquals(wall - 7 - 6 - 5, intOf("bucketX"));
		set("tickCount", new Integer(19));
		tick("updateFood");
		Vector food = (Vector) get("fallingFood");
		assertEquals(0, food.size());
		set("tickCount", new Integer(20));
		// A grain drops at tick 20 but not at tick 19.
		tick("updateFood");
		FallingFood grain = (FallingFood) food.elementAt(0);
		// The grain's x is the bucket's middle (bucketX + 15, with bucketX at wall - 18) less 3.
		assertEquals(wall - 18 + 15 - 3, grain.x);
		assertEquals(30 + 26 + 5, grain.y);
		// The next drop comes 8 to 19 ticks after tick 20.
		assertTrue(intOf("nextDropTick") >= 28 && intOf("nextDropTick") <= 39);
	}

	@Test
	public void eatGrainStandingUnderIt() throws Exception {
		play();
		set("nextDropTick", new Integer(1000));
		Vector food = (Vector) get("fallingFood");
		// The grain falls 5 px per tick, 55 px over the 11 ticks, and starts 10 px right of duckX.
		food.addElement(new FallingFood(game(), intOf("duckX") + 10, game().getHeight() - 62, 5));
		for (int i = 0; i < 11; i++)
			tick("updateFood");
		assertEquals(0, food.size());
		assertEquals(1, intOf("foodEaten"));
		assertTrue(engine.sounds.contains("gulp"));
		// The gulp is shown 20 px above the duck.
		assertEquals(intOf("duckY") - 20, intOf("gulpY"));
		paint();
		assertTrue(engine.texts.contains("Food: 1"));
	}

	@Test
	public void timeOutShowsTheResults() throws Exception {
		choose("Feed");
		game().keyPressed(Canvas.KEY_NUM5);
		long started = System.currentTimeMillis();
		// The game's own thread is expected to end by itself after 30 s; the wait gives up after
		// 32 s.
		while (get("gameThread") != null && System.currentTimeMillis() < started + 32000)
			Thread.sleep(100);
		Thread.sleep(200);
		assertTrue(System.currentTimeMillis() - started >= 30000);
		assertTrue(engine.sounds.contains("fanfare"));
		int ticks = intOf("tickCount");
		Thread.sleep(200);
		// Once the game is over, tickCount no longer moves.
		assertEquals(ticks, intOf("tickCount"));
		int percent = intOf("foodEaten") * 100 / (intOf("foodEaten") + intOf("foodMissed"));
		paint();
		// For example 6 eaten and 4 missed is 60%, shown with 30, half of it.
		assertTrue(engine.texts.contains(percent + "%") && engine.texts.contains("" + percent / 2));
		assertEquals("Continue", engine.texts.elementAt(1));
	}

	@Test
	public void continuePaysAndShowsTheMenu() throws Exception {
		PlayerProfile profile = midlet.profile;
		// With 6 eaten and 4 missed, 60%, Continue pays 30, lowers hunger by 60 and raises
		// happiness by 30, within 0 to 100.
		int money = profile.getMoney(), hunger = profile.getHunger(), happiness = profile.getHappiness();
		play();
		set("foodEaten", new Integer(6));
		set("foodMissed", new Integer(4));
		set("gameOver", Boolean.TRUE);
		// -6 is the left soft key of the emulated phone.
		game().keyPressed(-6);
		assertEquals("Money: " + (money + 30) + "\nHunger: " + Math.max(0, hunger - 60) + "%\nHappiness: "
				+ Math.min(100, happiness + 30) + "%\n", menuText());
		assertTrue(game().isResourcesPurged());
	}

	@Test
	public void menuLeavesWithNothingPaid() throws Exception {
		String menu = menuText();
		choose("Feed");
		// Leaving from the intro and, below, in play returns to the menu unchanged and stops the
		// game's thread.
		game().keyPressed(-6);
		assertEquals(menu, menuText());
		choose("Feed");
		game().keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(200);
		game().keyPressed(-6);
		assertEquals(menu, menuText());
		assertNull(get("gameThread"));
	}

	@Test
	public void rightSoftKeyDoesNothing() throws Exception {
		choose("Feed");
		// -7 neither starts play nor leaves it.
		game().keyPressed(-7);
		assertTrue(bool("showingIntro"));
		game().keyPressed(Canvas.KEY_NUM5);
		game().keyPressed(-7);
		Thread.sleep(200);
		assertSame(game(), current());
	}

	@Test
	public void altSoftKeys() throws Exception {
		startWith("Alt-Soft-Keys: true\n");
		try {
			choose("Feed");
			// With Alt-Soft-Keys, 22 does not leave the intro, -6 starts play like any key, and
			// both -21 and 21 lead back to the menu.
			game().keyPressed(22);
			assertTrue(bool("showingIntro"));
			game().keyPressed(-6); // an ordinary key on these phones
			assertFalse(bool("showingIntro"));
			game().keyPressed(-21);
			choose("Feed");
			game().keyPressed(21);
			assertNotNull(inMenu());
		} finally {
			// Restarts without these properties, which also gives later tests a new PlayerProfile.
			start();
		}
	}

	@Test
	public void trainersWalkFaster() throws Exception {
		// One pair of trainers makes each tick's step 6 px instead of 4 and prints a message when
		// play starts.
		midlet.profile.items.put("trainers", new Integer(1));
		ByteArrayOutputStream out = captureOut();
		play();
		assertTrue(out.toString().indexOf("Nice pumps!") >= 0);
		int x = intOf("duckX");
		game().keyPressed(game().getKeyCode(Canvas.RIGHT));
		tick("updateDuck");
		assertEquals(x + 6, intOf("duckX"));
	}

	@Test
	public void debugLoggingAndForcedGc() throws Exception {
		startWith("Debug-Logging: true\nForce-GC: true\n");
		try {
			ByteArrayOutputStream out = captureOut();
			choose("Feed");
			assertTrue(out.toString().indexOf("Resources loaded. [memory free") > 0);
			WeakReference garbage = new WeakReference(new byte[1000]);
			game().keyPressed(-6);
			assertTrue(out.toString().indexOf("Resources purged. [memory free") > 0);
			// After the purge, Force-GC is expected to have run the collector, clearing this
			// unreachable array.
			assertNull(garbage.get());
		} finally {
			start();
		}
	}

	@Test
	public void feedAgainStartsAFreshGame() throws Exception {
		play();
		set("duckX", new Integer(20));
		set("foodEaten", new Integer(3));
		game().keyPressed(-6);
		choose("Feed");
		assertTrue(bool("showingIntro"));
		assertEquals(0, intOf("foodEaten"));
		// A fresh game puts the duck back at the canvas's middle and the eaten count at 0.
		assertEquals(game().getWidth() / 2, intOf("duckX"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		choose("Exit");
		// notifyDestroyed ends the MIDlet, so start runs again for the tests after.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		start();
	}

	@Test
	public void grainIsEatenOnlyByAStandingDuckAndMissedAtTheBottom() throws Exception {
		play();
		set("nextDropTick", new Integer(1000));
		Vector food = (Vector) get("fallingFood");
		int left = game().getKeyCode(Canvas.LEFT), bottom = game().getHeight() - 10;
		game().keyPressed(left);
		food.addElement(new FallingFood(game(), intOf("duckX") + 10, bottom - 40, 5));
		tick("updateFood");
		// A walking duck leaves the grain in place although it is over the duck.
		assertEquals(1, food.size());
		game().keyReleased(left);
		((FallingFood) food.elementAt(0)).y = bottom - 2;
		food.addElement(new FallingFood(game(), 5, 100, 5));
		// The grain at bottom - 2 falls past the bottom and is counted missed; the one at y 100
		// stays.
		tick("updateFood");
		assertEquals(1, intOf("foodMissed"));
		assertEquals(0, intOf("foodEaten"));
		assertEquals(1, food.size());
	}

	@Test
	public void wrapTextAndSplit() throws Exception {
		GameFont font = midlet.engine.font;
		String intro = (String) get("introText"), wrapped = font.wrapText(intro, 130);
		String[] lines = StringUtils.split("\n", wrapped);
		for (int i = 0; i < lines.length; i++)
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 130);
		assertTrue(lines.length > 4 && wrapped.indexOf("\n\n") > 0);
		// Wrapping only turns spaces into newlines, so with every newline read as a space the text
		// is unchanged.
		assertEquals(intro.replace('\n', ' '), wrapped.replace('\n', ' '));
		// Empty pieces are kept, the trailing one as well.
		assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtils.split("\n", "a\n\nb\n"));
	}

	@Test
	public void feedKeepsHungerAndHappinessWithinBounds() {
		PlayerProfile profile = new PlayerProfile();
		profile.feed(60);
		assertEquals(0, profile.getHunger());
		// From 50 and 50, feed(60) gives hunger max(0, -10) = 0 and happiness 50 + 30 = 80; then
		// 80 + 50 is capped at 100.
		assertEquals(80, profile.getHappiness());
		profile.feed(100);
		assertEquals(100, profile.getHappiness());
	}

	private static FeedGameCanvas game() {
		return midlet.feedGame;
	}

	private static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits for the phone to show the menu; null when it does not. */
	private static Form inMenu() throws InterruptedException {
		// At most 100 polls of 20 ms, about 2 s.
		for (int i = 0; i < 100 && !(current() instanceof Form); i++)
			Thread.sleep(20);
		return current() instanceof Form ? (Form) current() : null;
	}

	private static String menuText() throws InterruptedException {
		Form menu = inMenu();
		String text = "";
		for (int i = 0; i < menu.size(); i++)
			text += ((StringItem) menu.get(i)).getText();
		return text;
	}

	/** Chooses a command of the menu, as the user does, and waits for the game to show. */
	private static void choose(String label) throws Exception {
		Displayable menu = inMenu();
		// Reads the menu's commands through Displayable's non-public getCommands, then calls
		// commandAction as the phone would.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(menu, new Object[0]);
		for (int i = 0; i < commands.size(); i++)
			if (((Command) commands.elementAt(i)).getLabel().equals(label))
				midlet.commandAction((Command) commands.elementAt(i), menu);
		// Only Feed waits for the canvas; Exit shows nothing new.
		for (int i = 0; i < 100 && label.equals("Feed") && current() != game(); i++)
			Thread.sleep(20);
	}

	/** Feed and any key, then the game's thread stops so that the test takes the ticks. */
	private static void play() throws Exception {
		choose("Feed");
		game().keyPressed(Canvas.KEY_NUM5);
		set("gameThread", null);
		// Gives the game's thread time to end, so the ticks below come only from tick.
		Thread.sleep(150);
	}

	private static void tick(String update) throws Exception {
		Method m = FeedGameCanvas.class.getDeclaredMethod(update, new Class[0]);
		m.setAccessible(true);
		// One call is one tick of that part of the game.
		m.invoke(game(), new Object[0]);
	}

	private static void paint() {
		// Cleared first, so the texts are those of this paint alone.
		engine.texts.removeAllElements();
		game().paint(Image.createImage(game().getWidth(), game().getHeight()).getGraphics());
	}

	private static ByteArrayOutputStream captureOut() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Auto-flush makes every println visible at once to out.toString().
		System.setOut(new PrintStream(out, true));
		return out;
	}

	private static Field field(String name) throws Exception {
		// The fields are private, so access is opened for each use.
		Field f = FeedGameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(String name) throws Exception {
		return field(name).get(game());
	}

	private static int intOf(String name) throws Exception {
		return field(name).getInt(game());
	}

	private static boolean bool(String name) throws Exception {
		return field(name).getBoolean(game());
	}

	private static void set(String name, Object value) throws Exception {
		field(name).set(game(), value);
	}
}
