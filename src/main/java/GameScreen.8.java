import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	public Image[][][] imageSets;
	public int menuIndex;
	public boolean started;
	public boolean visible;
	public boolean ready;
	public boolean running;
	public int tick;
	public int selection;
	public int[] values;
	public String[] texts;
	public int mode;
	public static long startTime;
	public static String statusText;
	public static int screenMode;
	public static byte[] recordData;
	public static int language;
	public static int gameLevel;
	public static byte[] saveData;
	public static Font titleFont;
	public int fontIndex;
	public short[] glyphTable;
	public byte[] glyphData;
	public static final Image[] hudImages;
	public static final int[] hudState;
	public String popupText;
	public String[][] wrappedLines;
	public static Font font;
	public char difficultyChar;
	public int counts;
	public int targetIndex;
	public int[] bonusTimers;
	public int hoverIndex;
	public byte[] itemStates;
	public byte[] itemCounts;
	public byte[] effectData;
	public int currentIndex;
	public int pathLength;
	public int currentTile;
	public int hudMode;
	public int cameraX;
	public int cameraX2;
	public int accuracyBonus;
	public int scrollX;
	public int scrollY;
	public byte[] spriteData;
	public byte[] spriteInfo;
	public byte[] frameIndex;
	public byte[] frameHeaders;
	public byte[] animationData;
	public byte[] indexTable;
	public short[] animationOffsets;
	public int[][][] frameData;
	public byte[] terrainData;
	public static Font smallFont;

	private void drawHud2(Graphics g, int kind) {
		int shakeX = 0, shakeY = 0;
		// screen shake applied to the scene while it is painted
		if (hudState[3] != 0) {
			shakeX = (Resources.random(7) - 3) * 600 * 10 / 240;
			shakeY = (Resources.random(10) - 5) * 600 * 10 / 240;
		}
		// While hudState[18] is below 12, the rating picks the mode: 0 keeps 102, 1 or 2 gives
		// 103, and 3 or more gives 104.
		if (hudMode == 102 && hudState[18] < 12) {
			int rating;
			if ((rating = computeRating()) == 0) hudMode = 102;
			else if (rating < 3) hudMode = 103;
			else hudMode = 104;
		}
		// The shake is added only for the duration of paintScene and then undone, so scrollX and
		// scrollY never drift. Each random unit moves the scene 25 units (600*10/240).
		scrollX -= shakeX;
		scrollY -= shakeY;
		paintScene(g, 0, 0, 240, 320);
		scrollX += shakeX;
		scrollY += shakeY;
		g.setClip(0, 0, 240, 320);
		switch (kind) {
			case 0:
			case 1:
			case 4:
			case 5: {
				// p2t is the distance of hudState[6] from 256. For example, 128 gives p2t 128, and
				// 256 gives 0.
				int p2t = (hudState[6] < 256) ? 256 - hudState[6] : hudState[6] - 256;
				// From 512 on, the slide is 0 and the dock sits fully up. At hudState[6] == 256
				// the slide is 256, so the dock is pushed off the bottom while the banner shows.
				int hudSlideOff = (hudState[6] < 512) ? 256 - p2t : 0;
				// banner sliding in above the dock
				if (hudState[6] > 0 && hudState[6] < 512) {
					// The + binds before >>, so this is the mean of the dock height and the banner
					// height.
					int bannerOff = hudState[32] + hudImages[0].getHeight() >> 1;
					// Centres the two banner halves, drawn side by side.
					int bx = 240 - (hudImages[0].getWidth() << 1) >> 1;
					int ly = 320 - bannerOff + (bannerOff * p2t >> 8);
					int bannerShakeX = 0, bannerShakeY = 0;
					if (hudState[36] == 65536 || hudState[36] == -65536) {
						bannerShakeX = Resources.random(7) - 3;
						bannerShakeY = Resources.random(10) - 5;
					}
					g.translate(bannerShakeX, bannerShakeY);
					g.drawImage(hudImages[0], bx, ly + 0, 20);
					g.drawImage(hudImages[1], bx + hudImages[0].getWidth() - 1, ly + 0, 20);
					// hudState[36] is fixed point with 65536 as one. A value of ±65536 maps to ±49
					// px of red, growing left of 120 or right of it, and makes the banner shake.
					int x2 = hudState[36] * 49 >> 16;
					if (hudState[6] == 256) {
						g.setColor(0x00ff0000);
						if (hudState[36] < 0) {
							g.fillRect(119 + x2, ly + 12, -x2, 10);
						} else {
							g.fillRect(120, ly + 12, x2, 10);
						}
						g.setClip(0, 0, 240, 320);
					}
					g.translate(-bannerShakeX, -bannerShakeY);
				}
				int hudOff = hudState[32] + 19;
				int dockY = 320 - hudOff + (hudOff * hudSlideOff >> 8);
				int a1c = -1;
				g.drawImage(hudImages[11], 0, dockY + 19, 20);
				if (hudState[5] != 0) a1c = hudState[24];
				if (hudState[14] == 506 && (hudState[17] & 8) == 0) a1c = 0x0000ff00;
				if (a1c != -1) {
					g.setColor(a1c);
					g.fillRect(15, dockY + 25, 41, 41);
				}
				if (hudState[14] != 507 || (hudState[17] & 8) != 0) {
					int barWidth = hudImages[14].getWidth();
					int barHeight = hudImages[14].getHeight();
					g.drawImage(hudImages[14], 0, dockY + 13, 20);
					g.setColor(0x00ff0000);
					// The red fill shrinks as hudState[20] rises. At 36000 it covers half the bar,
					// and at 72000 none.
					g.fillRect(0, dockY + 13, barWidth * (72000 - hudState[20]) / 72000, barHeight);
					g.drawLine(0, dockY + 13 - 1, barWidth, dockY + 13 - 1);
					g.drawLine(0, dockY + 13 + barHeight, barWidth, dockY + 13 + barHeight);
				}
				if (hudState[29] == 1 && hudState[6] != 256) {
					byte yh = itemCounts[1];
					int j;
					// Negative offsets get a cubic ease. For j = -64: 64*64>>8 = 16, then
					// 16*-64>>11 = -1, so j becomes -65. yh must be non-zero, and so must
					// hudState[31] - hudState[30] on the next line.
					if ((j = cameraX - hudState[30] - (hudState[31] - hudState[30]) / (yh << 1)) < 0) j += (j * j >> 8) * j >> 11;
					int xOff = -(j * 240 * yh) / ((hudState[31] - hudState[30]) * 5);
					for (int i = 0; i < yh; i++) {
						int jx = 35 + xOff + i * 240 / 5, jy = dockY + 25 + 20;
						// Each hudState[42+i] packs an animation step in the top byte, a signed
						// 16-bit x offset in bits 8 to 23, and a direction flag in the low byte (0
						// means downward). At step 20 the item is gone, and once the last one
						// reaches that step the row is switched off.
						if (hudState[42 + i] >> 24 < 20) {
							if (hudState[42 + i] >> 24 != 0) {
								jx = 35 - (short) ((hudState[42 + i] >> 8) & 0xffff) * 240 / 2560;
								jy += ((hudState[42 + i] >> 24) * 320 >> 8) * ((hudState[42 + i] & 0xff) == 0 ? 1 : -1);
							}
							if (i < hudState[34] && (hudState[42 + i] & 0xff) == 0) g.drawImage(hudImages[10], jx - (hudImages[10].getWidth() >> 1), jy - (hudImages[10].getHeight() >> 1), 20);
							else {
								int frame = effectData[i];
								// Steps 1 to 9 use the second image set, hudImages[6..9], instead
								// of hudImages[2..5].
								if (hudState[42 + i] >> 24 != 0 && hudState[42 + i] >> 24 < 10) frame += 4;
								g.drawImage(hudImages[2 + frame], jx - 12, jy - 12, 20);
							}
						} else if (i == yh - 1) hudState[29] = -1;
					}
				}
				if ((hudState[2] & 4) == 0) g.drawImage(hudImages[16], hudImages[14].getWidth(), dockY, 20);
				break;
			}
			default:
				break;
		}
		if ((hudState[18] == -1 || kind == 3) && (hudState[17] & 8) == 0) {
			// Anchor 24 is TOP|RIGHT, so half of the image hangs past the right edge.
			g.drawImage(hudImages[17], 240 - (hudImages[17].getWidth() >> 1), 22 + hudState[12], 24);
		}
		if (hudState[8] > 0) {
			String[] s;
			int boxHeight = (s = wrappedLines[11]).length * (hudState[12] + 1) + 3;
			int hy = 320 - boxHeight;
			if (kind != 3) hy -= hudState[32];
			else hy -= hudState[11];
			g.setColor(39406);
			g.fillRect(38, hy - 3, 164, boxHeight + 3);
			for (int i = 0; i < s.length; i++) {
				drawText(g, s[i], 120, hy + 2 - 4 + i * (hudState[12] + 1), 17);
			}
		}
		if (popupText != null) {
			// The popup slides in from the right as hudState[4] grows, 256 units per pixel.
			int awx = 248 - (hudState[4] >> 8);
			int awy = 106 - (hudState[11] >> 1);
			g.setColor(39406);
			g.fillRect(5 + awx - 10, awy - 5, hudState[15] + 20, hudState[11] + 10);
			drawText(g, popupText, awx, awy - 1, 20);
		}
	}

	private void loadImages() throws IOException {
		Image mask = Resources.loadImage(52);
		// the dock background is composed into a single mutable image
		hudImages[11] = Image.createImage(mask.getWidth(), mask.getHeight());
		Graphics g = hudImages[11].getGraphics();
		g.drawImage(mask, 0, 0, 20);
		g.drawImage(Resources.loadImage(53), 15, 6, 20);
		hudState[32] = hudImages[11].getHeight();
		hudImages[0] = Resources.loadImage(40);
		hudImages[1] = Resources.loadImage(41);
		setFrameState(15);
		hudImages[2] = Resources.loadImage(45);
		hudImages[3] = Resources.loadImage(47);
		hudImages[4] = Resources.loadImage(44);
		hudImages[5] = Resources.loadImage(46);
		hudImages[6] = Resources.loadImage(49);
		hudImages[7] = Resources.loadImage(51);
		hudImages[8] = Resources.loadImage(48);
		hudImages[9] = Resources.loadImage(50);
		setFrameState(20);
		hudImages[10] = Resources.loadImage(42);
		hudImages[17] = Resources.loadImage(43);
		hudImages[12] = Resources.loadImage(54);
		hudImages[15] = Resources.loadImage(55);
		hudImages[13] = Resources.loadImage(56);
		hudImages[16] = Resources.loadImage(57);
		setFrameState(25);
		// gradient bar image
		int l = 236 - hudImages[16].getWidth();
		hudImages[14] = Image.createImage(l, 5);
		Graphics g1 = hudImages[14].getGraphics();
		for (int i = 0; i < l; i++) {
			// Starts at 0xFFFF00 and shifts by a fixed step, in 50 bands across the width.
			g1.setColor(16776960 + i * 50 / l * -262399);
			g1.drawLine(i, 0, i, 4);
		}
		glyphTable = Resources.loadShorts(58);
		glyphData = Resources.loadBytes(59);
		// widest digit
		for (char c = '0'; c <= '9'; c++) {
			int f;
			// The widest digit becomes the fixed advance drawGlyphs uses, so numbers do not
			// jitter.
			if ((f = charWidth(c)) > hudState[28]) hudState[28] = f;
		}
		spriteData = Resources.loadBytes(68);
		spriteInfo = Resources.loadBytes(69);
		frameHeaders = Resources.loadBytes(71);
		frameIndex = Resources.loadBytes(70);
		animationData = Resources.loadBytes(72);
		animationOffsets = Resources.loadShorts(73);
		indexTable = Resources.loadBytes(74);
		setFrameState(30);
		byte[] code = Resources.loadBytes(75);
		frameData = new int[30][][];
		int pointer = 0;
		for (int i = 0; i < 2; i++) {
			for (int j2 = 0; j2 < 15; j2++) {
				int a1 = j2 + i * 15;
				// frameIndex holds big-endian 16-bit offsets into frameHeaders, 4 bytes per j2 and
				// 2 per i.
				int l2 = (frameIndex[(j2 << 2) + (i << 1)] & 0xff) << 8 | frameIndex[(j2 << 2) + (i << 1) + 1] & 0xff;
				byte versions = frameHeaders[l2];
				frameData[a1] = new int[versions][];
				for (int k2 = 0; k2 < versions; k2++) {
					// Header entries are 6 bytes each. Their count is at l2, and each entry's
					// frame count sits at offset 2.
					byte verCount = frameHeaders[l2 + k2 * 6 + 2];
					frameData[a1][k2] = new int[verCount << 2];
					for (int k = 0; k < verCount << 2; k++) frameData[a1][k2][k] = code[pointer++];
					int imgLen;
					// Java evaluates left to right, so the high byte is read first. A length of 0
					// means no image follows.
					if ((imgLen = (code[pointer++] & 0xff) << 8 | code[pointer++] & 0xff) != 0) {
						decodeImage(code, pointer);
						pointer += imgLen;
						buildFrames(30, versions, a1, k2, verCount, frameData);
					}
					// Progress runs from 30 toward 95. For example, j2 = 14, versions = 2 and k2 =
					// 1 give 30 + 29*65/30 = 92.
					setFrameState(30 + (j2 * versions + k2) * 65 / (15 * versions));
				}
			}
		}
		finishLoading();
	}

	private void wrapText(String s, int i, int width) {
		int h, j;
		// A single line needs no split, and its '~' still becomes a space.
		if ((h = measureText(s)) <= width && s.indexOf('\n') == -1) {
			wrappedLines[i] = new String[1];
			wrappedLines[i][0] = stripTildes(s);
			return;
		}
		char[] str = s.toCharArray();
		j = charWidth(' ');
		// first pass counts the lines, second pass fills them
		for (int t = 0; t < 2; t++) {
			int k = 0;
			int l = 0, l1 = 0, i2 = 0, k2 = 0;
			for (int i1 = 0; i1 < str.length; i1++) {
				if (str[i1] != ' ' && str[i1] != '\n') {
					if (str[i1] == '~') {
						// '~' is a non-breaking space
						k2 += j;
					} else k2 += charWidth(str[i1]);
					l1++;
				}
				// end of a word
				if (i1 == str.length - 1 || str[i1] == ' ' || str[i1] == '\n') {
					// A word that would pass the width starts a new line. The stored line excludes
					// the space before that word.
					if (l + k2 + j > width) {
						int wordStart = i1 - l1 + (i1 == str.length - 1 ? 1 : 0);
						if (l != 0) {
							if (t == 1) wrappedLines[i][k] = new String(str, i2, (wordStart - 1) - i2);
							k++;
						}
						i2 = wordStart;
						l = 0;
					} else l = l + j;
					l += k2;
					k2 = 0;
					l1 = 0;
					// end of the line
					if (i1 == str.length - 1 || str[i1] == '\n') {
						if (t == 1) wrappedLines[i][k] = new String(str, i2, i1 - i2 + (i1 == str.length - 1 ? 1 : 0));
						i2 = i1 + 1;
						k++;
						l = 0;
					}
				}
			}
			// Both passes make the same breaks, so the count from the first pass sizes the array
			// the second pass fills.
			if (t == 0) wrappedLines[i] = new String[k];
		}
		for (int i3 = 0; i3 < wrappedLines[i].length; i3++) wrappedLines[i][i3] = stripTildes(wrappedLines[i][i3]);
	}

	private static String stripTildes(String s) {
		String replaced;
		for (; s.indexOf('~') != -1; s = replaced) {
			String replaceStr = " ";
			String strToReplace = "~";
			int i;
			if ((i = s.indexOf(strToReplace)) == -1) {
				replaced = s;
			} else {
				String strReplaced = new StringBuffer().append(s.substring(0, i)).append(replaceStr).toString();
				if (i != s.length() - strToReplace.length()) strReplaced = new StringBuffer().append(strReplaced).append(s.substring(i + strToReplace.length())).toString();
				replaced = strReplaced;
			}
		}
		return s;
	}

	private int measureText(String str) {
		int font = this.fontIndex;
		if (font < 0) return 0;
		String s = Resources.fontChars[font];
		int w = 0;
		int _Cnt = str.length();
		char c;
		// Measures only up to the first '\n', using smallFont widths.
		for (int iMem = 0; iMem < _Cnt && (c = str.charAt(iMem)) != '\n'; iMem++) {
			s.indexOf(c);
			w += smallFont.charWidth(c);
		}
		return w;
	}

	private int charWidth(char c) {
		// The +1 makes a character missing from fontChars read entry 0.
		return Resources.fontWidths[fontIndex][Resources.fontChars[fontIndex].indexOf(c) + 1];
	}

	private static void drawPlainText(Graphics g, String s, int x, int y, int s2) {
		g.setFont(font);
		g.setColor(0);
		g.drawString(s, x, y, s2);
	}

	private static void drawHighlightText(Graphics g, String s, int x, int y, int iBal) {
		g.setFont(font);
		if (s.equals("更多游戏")) g.setColor(255, 255, 0);
		else g.setColor(255, 255, 255);
		g.drawString(s, x, y, iBal);
	}

	// draws the text only when its line is near the screen
	private void drawText(Graphics g, String s, int x, int y, int com) {
		// Skips lines outside -80..400, a margin around the 320 px screen.
		if (y >= -80 && y <= 400) {
			drawHighlightText(g, s, x, y, com);
		}
	}

	private void drawPlainTextIfVisible(Graphics g, String s, int x, int y, int o) {
		if (y >= -80 && y <= 400) {
			drawPlainText(g, s, x, y, o);
		}
	}

	private void drawGlyphs(Graphics g, char[] c, int a, int y, int s2) {
		int iGlyph = c.length, vecX;
		// With n = 3 and advance 10, RIGHT starts at a-25 and puts glyph centres at a-25, a-15 and
		// a-5.
		if ((s2 & 8) != 0) vecX = a - (hudState[28] * ((iGlyph << 1) - 1) >> 1);
		else if ((s2 & 1) != 0) vecX = a - (hudState[28] * (iGlyph - 1) >> 1);
		else vecX = a + (hudState[28] >> 1);
		// Clears LEFT, RIGHT and HCENTER, then centres each glyph on its slot.
		int anchor = s2 & ~0xd | 1;
		int mg = Resources.imageSlots[Resources.fontOffsets[fontIndex] + 7];
		for (int iGet = 0; iGet < iGlyph; iGet++) {
			int b = Resources.fontChars[fontIndex].indexOf(c[iGet]);
			g.drawImage(Resources.frames[mg][b], vecX + iGet * hudState[28], y + Resources.frameOffsets[mg][(b << 1) + 1], anchor);
		}
	}

	private void resetScroll() {
		pathLength = 0;
		currentTile = -1;
		startMove(cameraX, 375, false);
		int w3 = cameraX2;
		int i4 = accuracyBonus;
		startMove(cameraX, 750, false);
		int k5 = cameraX2;
		int l5 = accuracyBonus;
		startMove(cameraX, 0, true);
		// Weighted average of the three samples with the last counted twice, (a + b + 2c) / 4. The
		// final startMove must run last, since accuracyBonus is read after it.
		scrollX = w3 + k5 + (cameraX2 << 1) >> 2;
		scrollY = (i4 + l5 + (accuracyBonus << 1) >> 2) - 2000;
		scrollY += 500;
		accuracyBonus += 12;
	}

	private void loadStage(int i) {
		this.currentIndex = i;
		terrainData = Resources.loadBytes(Resources.loadInts(92)[i]);
		counts = readShort(0) * 50;
		loadStage2(i);
		byte j = terrainData[2];
		bonusTimers = new int[j * 11];
		for (int k = 0; k < j; k++) {
			bonusTimers[k * 11 + 0] = 0xffffff;
			bonusTimers[k * 11 + 3] = 0xffffff;
		}
		// resetScroll reads cameraX, so it has to be zeroed first.
		cameraX = 0;
		resetScroll();
		targetIndex = -1;
		hoverIndex = -1;
		itemStates = new byte[j];
		itemCounts = new byte[j];
		effectData = new byte[j * 32];
	}

	// returns the part after "<difficultyChar>:" up to the next '/', or the whole range
	private byte[] token(byte[] ai, int i, int k) {
		byte[] code = new byte[k];
		if (k > 5) {
			int kk = 0;
			for (int m = 1; m < k; m++) {
				if (ai[i + m - 1] == difficultyChar && ai[i + m] == ':') {
					for (int m2 = m + 1; m2 < k && ai[i + m2] != '/'; m2++) {
						code[m2 - m - 1] = ai[i + m2];
						kk = m2 - m;
					}
				}
			}
			// For the range "A:12/B:34" with difficultyChar 'B', this returns "34". With no match,
			// an empty match or k <= 5, the whole range is copied.
			if (kk != k && kk != 0) {
				byte[] code2 = new byte[kk];
				for (int n = 0; n < kk; n++) code2[n] = code[n];
				return code2;
			}
		}
		for (int l = 0; l < k; l++) {
			code[l] = ai[i + l];
		}
		return code;
	}

	private int readShort(int i) {
		return ((terrainData[i] & 0xff) << 8) | (terrainData[i + 1] & 0xff);
	}
}
