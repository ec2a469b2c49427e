/*
 * Gathers static helpers shared by the screens. get fills a Hashtable from resources on demand,
 * and clear empties it. drawRegion and drawFrame draw parts of an image by narrowing the clip.
 * mapKey turns platform key codes into single bits, and logError prints the failures the other
 * classes catch.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images loaded from /<name>.png and kept until the next clear, region drawing, the two fonts and
 * the key bits that ChessCanvas.isKeyDown tests.
 */
public final class ImageCache {
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static Hashtable images = new Hashtable();

	/**
	 * Returns the cached image, loading it on first use. A missing image is logged and gives null.
	 */
	public static Image get(String name) {
		Image image = (Image) images.get(name);
		if (image == null) {
			try {
				// A load that fails is not cached, so the next get tries again.
				image = Image.createImage("/" + name + ".png");
				images.put(name, image);
			} catch (IOException error) {
				logError(error);
			}
		}

		return image;
	}

	public static void clear() {
		images.clear();
	}

	/**
	 * Draws the w x h region at (srcX, srcY) of image with its top-left at (x, y). The region is cut
	 * by a clip, so a region that reaches past the image's edge draws only what the image has.
	 * transform is always 0 (none).
	 */
	public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int w, int h, int transform, int x, int y) {
		// The clip is saved, narrowed with clipRect, and restored afterwards, so the caller's clip
		// is unchanged.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		graphics.clipRect(x, y, w, h);
		// The whole image is shifted so that the region's corner lands on (x, y). The clip hides
		// the rest.
		graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Draws cell frame of a strip of frameW x frameH cells laid out left to right.
	 */
	public static void drawFrame(Graphics graphics, Image image, int frameW, int frameH, int transform, int frame, int x, int y) {
		// Frame 2 of 20-pixel-wide cells starts at srcX 40.
		drawRegion(graphics, image, frame * frameW, 0, frameW, frameH, transform, x, y);
	}

	/**
	 * Key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 256 << n for digit n, 1048576 the left soft
	 * key and 2097152 the right one. Other keys give 0.
	 */
	public static int mapKey(int keyCode) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			// The KEY_NUM codes are consecutive, so digit 3 gives 256 << 3 = 2048. Digit 9 gives
			// 131072, below the soft-key bits.
			return 256 << keyCode - Canvas.KEY_NUM0;
		}

		switch (keyCode) {
		case -1:
			return 1;
		case -2:
			return 2;
		case -3:
			return 4;
		case -4:
			return 8;
		case -5:
			return 16;
		case -6:
			return 1048576;
		case -7:
			return 2097152;
		default:
			return 0;
		}
	}

	public static void logError(Throwable error) {
		error.printStackTrace();
	}
}
