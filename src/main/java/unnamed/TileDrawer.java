/*
 * ImageRenderer that draws through Graphics.drawRegion anchored at the top left, after subtracting
 * the offset anchorOffset returns for the requested anchor and transform. drawRegionAt picks one
 * cell from a grid sheet of equal cells by index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileDrawer extends ImageRenderer {
	private TileDrawer(Graphics graphics) {
		super(graphics);
	}

	public static TileDrawer create(Graphics graphics) {
		return new TileDrawer(graphics);
	}

	public final void drawRegion(Image image, int srcX, int srcY,
			int width, int height, int transform, int x, int y, int anchor) {
		// x offset is packed into the high 16 bits, y offset into the low 16 bits
		int anchorOffset = anchorOffset(anchor, transform, width, height);
		// The x half is masked back to 16 bits and so is read as 0 to 65535; the y half keeps its
		// sign.
		int adjustedX = x - ((short) (anchorOffset >> 16) & 0xffff);
		int adjustedY = y - (short) (anchorOffset & 0xffff);
		this.graphics.drawRegion(image, srcX, srcY, width, height, transform,
				adjustedX, adjustedY, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawImage(Image image, int x, int y, int transform,
			int anchor) {
		this.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				transform, x, y, anchor);
	}

	public final void drawRegionAt(int index, Image image, int x, int y,
			int transform, int anchor, int width, int height) {
		if (index == -1) {
			return;
		}
		// Cells are numbered across and then down. Example: sheet width 117 with 39-pixel cells
		// gives 3 columns, so index 4 reads from x 39 and from y equal to one cell height.
		int columns = image.getWidth() / width;
		int srcX = index % columns * width;
		int srcY = index / columns * height;
		this.drawRegion(image, srcX, srcY, width, height, transform, x, y,
				anchor);
	}
}
