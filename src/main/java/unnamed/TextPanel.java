/*
 * Tracks which line of a text starts its box. setText stores the text and box and resets the
 * scroll. scrollUp and scrollDown move one line while staying in range. countLines re-wraps the
 * text with the current font each time it is asked.
 */
package unnamed;

/**
 * A scrolling text box: the text, its box and the first line shown, moved a line at a time within
 * the lines the text wraps to at the box's width.
 */
public final class TextPanel {
	public javax.microedition.lcdui.Font font = ImageCache.textFont;
	private String text = "";
	private int width;
	private int height;
	private int lineGap;
	private int firstLine;

	public void setText(String text, int x, int y, int width, int height, int lineGap) {
		this.text = text;
		this.width = width;
		this.height = height;
		this.lineGap = lineGap;
		this.firstLine = 0;
	}

	public void reset() {
		this.firstLine = 0;
	}

	public void scrollDown() {
		// The box holds height / (font height + lineGap) lines. With height 100, font 16 and gap 4
		// that is 5, so scrolling stops once the last line reaches the bottom.
		if (this.firstLine + this.height / (this.font.getHeight() + this.lineGap) < this.countLines()) {
			++this.firstLine;
		}
	}

	public void scrollUp() {
		if (this.firstLine > 0) {
			--this.firstLine;
		}
	}

	/**
	 * Lines the text takes when wrapped at the box's width, with a new line at each '\n'.
	 */
	private int countLines() {
		int lines = 1;
		int lineWidth = 0;
		for (int index = 0; index < this.text.length(); ++index) {
			char letter = this.text.charAt(index);
			int letterWidth = this.font.charWidth(letter);
			// A '\n' starts an empty line. A character that would overflow the width starts the
			// next line itself.
			if (letter == '\n' || lineWidth + letterWidth > this.width) {
				++lines;
				lineWidth = letter == '\n' ? 0 : letterWidth;
			} else {
				lineWidth += letterWidth;
			}
		}

		return lines;
	}
}
