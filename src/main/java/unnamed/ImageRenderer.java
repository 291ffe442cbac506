/*
 * Base for drawing images through a shared Graphics, with the image-drawing calls left to
 * subclasses. anchorOffset turns anchor and transform bits into a packed offset, and drawText uses
 * it to place a zero-padded string whose glyphs are cut from one horizontal strip image and drawn
 * one by one through drawRegion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ImageRenderer {

    public Graphics graphics;

    public ImageRenderer(Graphics g) {
        this.graphics = g;
    }

    public abstract void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor);

    public abstract void drawImage(Image image, int x, int y, int transform, int anchor);

    public abstract void drawRegionAt(int index, Image image, int x, int y, int transform, int anchor, int width, int height);

    /**
     * Returns the anchor offset packed as (dx << 16) | dy.
     */
    public static int anchorOffset(int destAnchor, int curTrans, int w, int h) {
        // Bit 4 of the transform swaps width and height first, as for quarter-turn transforms;
        // anchor bit 1 centres and 8 right-aligns, bit 2 centres and 32 bottom-aligns, and bit 64
        // is rejected. Anchor 1 | 32 with w 40 and h 20 gives dx 20, dy 20, packed as 1310740.
        int dx = 0;
        int dy = 0;
        if ((curTrans & 4) != 0) {
            int t = w;
            w = h;
            h = t;
        }
        if ((destAnchor & 64) != 0) {
            throw new IllegalArgumentException();
        }
        if ((destAnchor & 1) != 0) {
            dx = w >> 1;
        } else if ((destAnchor & 8) != 0) {
            dx = w;
        }
        if ((destAnchor & 2) != 0) {
            dy = h >> 1;
        } else if ((destAnchor & 32) != 0) {
            dy = h;
        }
        return (dx << 16) | dy;
    }

    public final void drawText(Image image, String text, String letters, int drawX, int drawY, int letterWidth, int letterHeight, int drawAnchor, int xShift, int maxChar) {
        // Pads on the left with "0" up to maxChar, so "7" with maxChar 3 becomes "007"; longer
        // text is left whole.
        StringBuffer padded = new StringBuffer();
        padded.append(text);
        int length = padded.length();
        while (length < maxChar) {
            padded.insert(0, "0");
            length++;
        }
        text = padded.toString();
        // The width is the drawn span: letterWidth per glyph and xShift between glyphs.
        int w = text.length() * (letterWidth + xShift) - xShift;
        int offset = anchorOffset(drawAnchor, 0, w, letterHeight);
        // Unpacks dx from the high 16 bits and dy from the low 16 bits; transform 0 means no axis
        // swap.
        int destX = drawX - ((offset & -65536) >> 16);
        int destY = drawY - (offset & 65535);
        int letterCount = text.length();
        int i = 0;
        while (i < letterCount) {
            // A glyph's column in the strip is its index in letters; characters not found are
            // skipped but still advance destX.
            int column = letters.indexOf(text.charAt(i));
            if (column != -1) {
                drawRegion(image, column * letterWidth, 0, letterWidth, letterHeight, 0, destX, destY, 0);
            }
            i++;
            destX += letterWidth + xShift;
        }
    }
}
