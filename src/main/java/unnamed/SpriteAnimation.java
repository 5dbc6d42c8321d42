package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite animation data read from /sprite/NAME.dat: modules cut from the sheet
 * image, frames built of module parts, and animations as lists of frame ids. A frame part is
 * {module (negative = mirrored), dx, dy} relative to the bottom centre of the frame's w×h box.
 * File layout (DataInputStream): byte moduleCount, modules × {x, y, w, h} shorts; byte
 * frameCount, frames × {byte partCount, parts × {module, dx, dy} shorts, w, h shorts}; byte
 * animationCount, animations × {byte length, length × frame id short}. Counts are unsigned.
 */
public final class SpriteAnimation {
	/** [m] = {x, y, w, h} in the sheet image. */
	public short[][] modules;
	/** [f][p] = {module, dx, dy}. */
	public short[][][] frames;
	/** [f] = {w, h}. */
	public short[][] frameSizes;
	/** [a][i] = frame id. */
	public short[][] animations;

	public SpriteAnimation(String name) {
		this(name, null);
	}

	/** Frames and animations of anim, with the modules of sheet when a file of that name ships. */
	public SpriteAnimation(String anim, String sheet) {
		if (!load(anim, true)) {
			// a missing file draws nothing harmful: one 32×32 module, and 16 animations of 24 ticks of it
			modules = new short[][] {{0, 0, 32, 32}};
			frames = new short[][][] {{{0, -16, -32}}};
			frameSizes = new short[][] {{32, 32}};
			animations = new short[16][24];
		}
		if (sheet != null) {
			load(sheet, false);
		}
	}

	private boolean load(String name, boolean all) {
		try {
			DataInputStream in = DataFiles.getInstance().open("sprite/" + name + ".dat");
			short[][] m = new short[in.readUnsignedByte()][4];
			for (int i = 0; i < m.length; ++i) {
				for (int j = 0; j < 4; ++j) {
					m[i][j] = in.readShort();
				}
			}
			if (all) {
				int count = in.readUnsignedByte();
				frames = new short[count][][];
				frameSizes = new short[count][2];
				for (int f = 0; f < count; ++f) {
					frames[f] = new short[in.readUnsignedByte()][3];
					for (int p = 0; p < frames[f].length; ++p) {
						for (int j = 0; j < 3; ++j) {
							frames[f][p][j] = in.readShort();
						}
					}
					frameSizes[f][0] = in.readShort();
					frameSizes[f][1] = in.readShort();
				}
				animations = new short[in.readUnsignedByte()][];
				for (int a = 0; a < animations.length; ++a) {
					animations[a] = new short[in.readUnsignedByte()];
					for (int i = 0; i < animations[a].length; ++i) {
						animations[a][i] = in.readShort();
					}
				}
			}
			in.close();
			modules = m;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Every part of frame frame, anchored at the bottom centre of the w×h box at (x, y). */
	public static void drawFrame(Graphics g, SpriteAnimation s, Image img, int frame, int x, int y, int w, int h) {
		short[][] parts = s.frames[frame];
		for (int i = 0; i < parts.length; ++i) {
			short[] module = s.modules[Math.abs(parts[i][0])];
			Fonts.drawFrame(g, img, module[0], module[1], x + parts[i][1] + w / 2, y + parts[i][2] + h,
				module[2], module[3], parts[i][0] < 0);
		}
	}
}
