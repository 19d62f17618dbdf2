import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The games' text, in the phone's default font.
 */
public class GameFont {

	private Font font = Font.getDefaultFont();

	/**
	 * Read once, when the object is built. It works because font is declared above and
	 * initialisers run in order.
	 */
	public int lineHeight = font.getHeight();

	public final int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public void drawString(Graphics g, String text, int x, int y) {
		g.setColor(0x000000);
		g.setFont(font);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The text with '\n' put between words so that no line is wider than width (a single word
	 * wider than that stands alone). The text's own '\n' are kept, so "\n\n" stays a blank line.
	 */
	public final String wrapText(String text, int width) {
		StringBuffer wrapped = new StringBuffer();
		String[] lines = StringUtils.split("\n", text);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				wrapped.append('\n');
			String[] words = StringUtils.split(" ", lines[i]);
			// split always returns at least one piece, so an empty line gives the word "" and
			// stays a blank line.
			String line = words[0];
			for (int j = 1; j < words.length; j++) {
				if (stringWidth(line + " " + words[j]) > width) {
					wrapped.append(line).append('\n');
					line = words[j];
				} else {
					line += " " + words[j];
				}
			}
			wrapped.append(line);
		}
		return wrapped.toString();
	}
}
