/*
 * Loads packed sprite data from a stream and answers queries on it: image regions, each frame's
 * placed parts and two boxes, and each animation's sequence of frames and durations. load must run
 * before anything else, and it reads every section in one fixed order. AnimationSprite owns the
 * playback state array and passes it to advance. render draws a frame's parts, combining sprite
 * and part flips into MIDP transforms. The box getters mirror boxes horizontally on request.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class FrameData {
	/**
	 * Five shorts per region: image index, source x, source y, width, height.
	 */
	private short[] regionData;
	/**
	 * One array per frame, four shorts per part: flags, region index, x offset, y offset.
	 */
	private short[][] partData;
	/**
	 * One array per animation of (frame index, duration in ticks) pairs.
	 */
	private short[][] frameTimes;
	private short[][] firstBoxes;
	private short[][] secondBoxes;
	private byte[] frameCount;
	public byte[] frameIndexes;
	public int animFlags;
	public int[] indexTable;

	/**
	 * Each header size is a readValue code (0 byte, 1 short, anything else int) that sets how wide
	 * the later fields are.
	 */
	public final void load(DataInputStream stream) throws Exception {
		this.animFlags = stream.readInt();
		int regionCoordSize = readValue(stream, 0, true);
		int regionCount = readValue(stream, 1, true);
		int boxValueSize = readValue(stream, 0, true);
		int boundsEntryCount = readValue(stream, 1, true);
		int partIndexSize = readValue(stream, 0, true);
		int frameIndexSize = readValue(stream, 0, true);
		int animationCount = readValue(stream, 1, true);
		int spriteFrameSize = readValue(stream, 0, true);
		int imageCount = readValue(stream, 0, true);
		this.indexTable = new int[imageCount];
		for (int i = 0; i < imageCount; i++) {
			this.indexTable[i] = stream.readUnsignedShort();
		}
		this.regionData = new short[regionCount * 5];
		for (int i = 0; i < regionCount * 5; i++) {
			this.regionData[i] = (short) readValue(stream, regionCoordSize, true);
		}
		this.partData = new short[boundsEntryCount][];
		this.firstBoxes = new short[boundsEntryCount][];
		this.secondBoxes = new short[boundsEntryCount][];
		for (int i = 0; i < boundsEntryCount; i++) {
			// A nonzero high nibble means the first box is stored, a nonzero low nibble the
			// second; a missing box stays all zeros.
			int flags = readValue(stream, 0, false);
			this.firstBoxes[i] = new short[4];
			this.secondBoxes[i] = new short[4];
			int highNibble = (flags >> 4) & 0xff;
			int lowNibble = flags & 0xf;
			if (highNibble > 0) {
				for (int j = 0; j < 4; j++) {
					this.firstBoxes[i][j] = (short) readValue(stream, boxValueSize, false);
				}
			}
			if (lowNibble > 0) {
				for (int j = 0; j < 4; j++) {
					this.secondBoxes[i][j] = (short) readValue(stream, boxValueSize, false);
				}
			}
			int partCount = readValue(stream, 1, true);
			this.partData[i] = new short[partCount * 4];
			for (int j = 0; j < partCount * 4; j++) {
				// The first field of each part (its flags) is always an unsigned byte; the other
				// three use the partIndexSize width and are signed.
				if (j % 4 == 0) {
					this.partData[i][j] = (short) readValue(stream, 0, true);
				} else {
					this.partData[i][j] = (short) readValue(stream, partIndexSize, false);
				}
			}
		}
		this.frameTimes = new short[animationCount][];
		this.frameCount = new byte[animationCount];
		// Five bytes per animation: the high nibble of its flag byte, then four values that are
		// read only when the low nibble is nonzero and are zero otherwise.
		this.frameIndexes = new byte[animationCount * 5];
		for (int i = 0; i < animationCount; i++) {
			int slotCount = readValue(stream, 1, false);
			this.frameCount[i] = (byte) slotCount;
			this.frameTimes[i] = new short[slotCount * 2];
			for (int j = 0; j < slotCount; j++) {
				this.frameTimes[i][j * 2] = (short) readValue(stream, frameIndexSize, false);
				this.frameTimes[i][j * 2 + 1] = (short) readValue(stream, 0, false);
			}
			int flags = readValue(stream, 0, false);
			int highNibble = (flags & 0xf0) >> 4;
			int lowNibble = flags & 0xf;
			this.frameIndexes[i * 5 + 0] = (byte) highNibble;
			if (lowNibble != 0) {
				for (int j = 1; j < 5; j++) {
					this.frameIndexes[i * 5 + j] = (byte) readValue(stream, spriteFrameSize,
							false);
				}
			}
		}
	}

	/**
	 * Example: a byte 0xFF reads as 255 with unsigned set and as -1 without it.
	 */
	private static int readValue(DataInputStream stream, int size, boolean unsigned)
			throws IOException {
		if (size == 0) {
			if (unsigned) {
				return stream.readUnsignedByte();
			}
			return stream.readByte();
		} else if (size == 1) {
			if (unsigned) {
				return stream.readUnsignedShort();
			}
			return stream.readShort();
		}
		return stream.readInt();
	}

	public final int getFrameIndex(int animIndex, int frameSlot) {
		// Only the low 8 bits are kept, so frame indexes lie in 0 to 255; a stored -1 yields 255.
		return this.frameTimes[animIndex][frameSlot << 1] & 0xff;
	}

	/**
	 * The tick counter rises each call and the slot moves on once the counter reaches that slot's
	 * duration. Example: with duration 3, calls one and two return false and call three advances.
	 * A duration of 0 or 1 advances on every call. Past the last slot, looping wraps to slot 0 and
	 * non-looping stays on the last slot; both cases return true.
	 */
	public final boolean advance(int[] frameState, boolean looping) {
		frameState[3]++;
		if (frameState[3] < this.frameTimes[frameState[1]][(frameState[2] << 1) + 1]) {
			return false;
		}
		frameState[2]++;
		boolean ended = false;
		if (frameState[2] > this.frameCount[frameState[1]] - 1) {
			if (looping) {
				frameState[2] = 0;
			} else {
				frameState[2]--;
			}
			ended = true;
		}
		frameState[0] = this.getFrameIndex(frameState[1], frameState[2]);
		frameState[3] = 0;
		return ended;
	}

	public final void render(ImageRenderer renderer, Image[] images, int x, int y,
			int frameIndex, boolean flipX, boolean flipY) {
		short[] frame = this.partData[frameIndex];
		// Culling uses the clip size with its origin taken as 0,0; the clip's x and y are not
		// read.
		int clipWidth = renderer.graphics.getClipWidth();
		int clipHeight = renderer.graphics.getClipHeight();
		for (int i = 0; i < frame.length; i += 4) {
			int idx = frame[i + 1] * 5;
			int partFlags = frame[i] & 0xff;
			short imageIndex = this.regionData[idx];
			short regionX = this.regionData[idx + 1];
			short regionY = this.regionData[idx + 2];
			short width = this.regionData[idx + 3];
			short height = this.regionData[idx + 4];
			// Part flag bit 0 mirrors x, bit 1 mirrors y and bit 2 swaps width and height; the
			// sprite's own flips are XORed in.
			boolean partFlipX = flipX ^ (partFlags & 0x1) != 0;
			boolean partFlipY = flipY ^ (partFlags & 0x2) != 0;
			boolean partFlipDiag = (partFlags & 0x4) != 0;
			// Only the sprite flip mirrors the part's offset about the anchor point.
			int drawX = flipX ? x - frame[i + 2] : x + frame[i + 2];
			int drawY = flipY ? y - frame[i + 3] : y + frame[i + 3];
			short w = partFlipDiag ? height : width;
			short h = partFlipDiag ? width : height;
			// A flipped part is shifted back by its size so it covers the mirrored span. Example:
			// width 16, offset 10, flipX, x 100 gives 74, covering 74 to 90.
			short adjustX = (partFlipX ^ partFlipDiag) ? w : 0;
			short adjustY = partFlipY ? h : 0;
			drawX -= adjustX;
			drawY -= adjustY;
			// The box tested here uses the unswapped width and height.
			if (AnimationSprite.overlaps(drawX, drawY, width, height, 0,
					0, clipWidth, clipHeight)) {
				int finalTransform;
				int extraTransform;
				// These values follow the MIDP Sprite transform constants. Without a diagonal
				// flag, x alone gives 2 (MIRROR), y alone gives 1 (MIRROR_ROT180) and both give 3
				// (ROT180). With a diagonal flag the result is 4 to 7.
				if (partFlipDiag) {
					finalTransform = (partFlipX ? 0 : 1) + (partFlipY ? 2 : 0);
					extraTransform = 4;
				} else {
					finalTransform = partFlipX ? 2 : 0;
					extraTransform = partFlipY ? 1 : 0;
				}
				renderer.drawRegion(images[imageIndex], regionX, regionY, width, height,
						finalTransform + extraTransform, drawX, drawY, 0);
			}
		}
	}

	/**
	 * Edges are 0 left, 1 top, 2 right, 3 bottom. Flipped, the new left is minus the right and the
	 * new right is minus the left, e.g. -5..10 becomes -10..5, and top and bottom stay as they
	 * are.
	 */
	public final short getFirstBoxEdge(int frameIndex, int edgeIndex, boolean flipped) {
		if (flipped) {
			if (edgeIndex == 0) {
				return (short) (-this.firstBoxes[frameIndex][2]);
			} else if (edgeIndex == 2) {
				return (short) (-this.firstBoxes[frameIndex][0]);
			}
			return this.firstBoxes[frameIndex][edgeIndex];
		}
		return this.firstBoxes[frameIndex][edgeIndex];
	}

	public final short getSecondBoxEdge(int frameIndex, int edgeIndex, boolean flipped) {
		if (flipped) {
			if (edgeIndex == 0) {
				return (short) (-this.secondBoxes[frameIndex][2]);
			} else if (edgeIndex == 2) {
				return (short) (-this.secondBoxes[frameIndex][0]);
			}
			return this.secondBoxes[frameIndex][edgeIndex];
		}
		return this.secondBoxes[frameIndex][edgeIndex];
	}
}
