import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] crcTable;
	private static int crc;
	private static int imageWidth;
	private static int imageHeight;
	private static byte[] chunkPLTE = "PLTE".getBytes();
	private static byte[] chunkIEND = "IEND".getBytes();
	private static boolean backgroundActive = false;
	private static int sleepTime;
	private static int startTime;
	private static int frameDelta;
	private static boolean[] keysJustPressed;
	private static Sound[] sounds;
	private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Graphics backBuffer = null;
	private static int clipOffsetX = 0;
	private static Graphics3D graphics3D;
	private static int currentTime;
	private static int currentTime2;
	private static int elapsedTime;
	private static boolean blinkPhase;
	private static int currentOffsetX;
	private static int currentOffsetY;
	private static int loopX;
	private static int loopY;
	private static int loopDestX;
	private static int[] colorChannels = new int[4];
	private static short[] gameData;
	private static byte subState;
	private static String[] texts = new String[97];
	private static boolean[] keyDown = new boolean[110];
	private static Graphics g;
	private static ByteArrayOutputStream byteBuffer;
	private static DataOutputStream dataWriter;
	private static ByteArrayInputStream loadBuffer;
	private static DataInputStream loadReader;
	private static boolean hasSubmenu;
	private static boolean dirty;
	private static int frameState;
	private static int[] scoreData;
	private static String[] entryPlayerNameStrings;
	private static int lapCount;
	private static int lapTimer;
	private static Random random;
	private static SkinnedMesh playerModel;
	private static Mesh userPlayerBannerMesh;
	private static Mesh headMesh;
	private static Mesh rightWheelMesh;
	private static Mesh armMesh;
	private static Mesh bannerMesh;
	private static Mesh footMesh;
	private static Mesh skateboardMesh;
	private static Mesh eyeMesh;
	private static byte gamePhase;
	private static Record[] entries;
	private static int competitorCount;
	private static int selectedEntry;
	private static byte gameMode;
	private static byte[] levelOrder;
	private static byte scriptPos;
	private static byte iconIndex;
	private static byte gameState;
	private static String timeText2;
	private static byte difficulty;
	private static int checkpointTime;
	private static int elapsedTime2;
	private static byte levelRank;
	private static byte bestRank;
	private static boolean menuChanged;
	private static boolean startNewGame;
	private static byte[] levelData;
	private static int listLimit;
	private static int headerHeight;
	private static int menuState;
	private static World world;

	private static void drawFramedRect(int x, int y, int width, int height, int fillColor, int borderColor, int thickness) {
		g.setColor(fillColor);

		g.fillRect(x, y, width, height);

		g.setColor(borderColor);

		for (int i = 0; i < thickness; i++) {
			g.drawRect(x - i, y - i, width + (i << 1), height + (i << 1));
		}

	}

	private static void drawGradient(int x, int y, int width, int height, int colorA, int colorB, int numSteps) {
		if (y >= 320 || y + height < 0 || height < 0) {
			return;
		}

		int h = (height << 8) / 32;
		int stripHeight = (h >> 8) + 1;

		int r6 = 255 << 8;
		int gr6 = 255 << 8;
		int b6 = 255 << 8;

		for (int yi = y << 8; yi < (y + height) << 8; yi += h) {
			if ((yi >> 8) >= 320) {
				return;
			}

			g.setColor((r6 << 8) & 0xff0000 | gr6 & 0x00ff00 | (b6 >> 8) & 0x0000ff);

			g.fillRect(0, yi >> 8, 240, stripHeight);

			r6 -= 568;
			gr6 -= 504;
			b6 -= 240;
		}

	}

	private static int measureText(String text) {
		int width = 0;
		boolean isSpace;

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			isSpace = ch == ' ';
			if (ch >= '0' && ch <= '9') {
				width += getGlyphWidth(48 + (ch - 48));
			} else if (ch == '.') {
				width++;
			} else if (ch == ':') {
				width++;
			} else if (ch == 'm') {
				width += 7;
			} else if (ch == '*') {
				width += 6;
			} else if (isSpace) {
				width += 4;
			}
			// spacing after every character except spaces and the last one
			if (!isSpace && i < text.length() - 1) {
				width += 2;
			}
		}

		return width;
	}


	private static void drawText(String text, int x, int y, int anchor) {
		y += 10;
		int width = measureText(text);

		if ((anchor & 8) != 0) {
			x -= width;
		} else if ((anchor & 1) != 0) {
			x -= width >> 1;
		}

		if ((anchor & 0x20) != 0) {
			y -= 10;
		} else if ((anchor & 2) != 0) {
			y -= 5;
		}

		for (int i = 0; i < text.length(); i++) {
			int glyph = -1;
			char ch = text.charAt(i);

			if (ch >= '0' && ch <= '9') {
				glyph = 48 + (ch - 48);
				width = getGlyphWidth(glyph);
			} else if (ch == ' ') {
				x += 4;
			} else if (ch == '.') {
				glyph = 58;
				width = 1;
			} else if (ch == ':') {
				glyph = 59;
				width = 1;
			} else if (ch == 'm') {
				glyph = 60;
				width = 7;
			} else if (ch == '*') {
				glyph = 47;
				width = 6;
			}

			if (glyph != -1) {
				// digits are drawn over the '*' glyph as their background
				if (glyph >= 48 && glyph <= 57) {
					drawBackgroundSprite(47, x, y, 36, 0);
				}

				drawBackgroundSprite(glyph, x, y, 36, 0);

				x += width + 2;
			}
		}
	}

	private static int blendColors(int c1, int c2, int value) {

		int r, g, b;

		int i = (256 - (value));
		r = (((c1 & 0x000000FF) * i + (c2 & 0x000000FF) * value) >> 8);
		g = (((c1 >> 8 & 0x000000FF) * i + (c2 >> 8 & 0x000000FF) * value) >> 8 << 8);
		b = (((c1 >> 16 & 0x000000FF) * i + (c2 >> 16 & 0x000000FF) * value) >> 8 << 16);

		int blended = r + g + b;
		return blended;
	}

	private static int absoluteValue(int a) {
		if (a < 0) {
			return -a;
		}
		return a;
	}

	private static int nextRandom() {
		if (random == null) {
			random = new Random();
		}

		return absoluteValue(random.nextInt());
	}

	private static Record[] sortedEntries(int category) {
		
		Record[] records = new Record[competitorCount];
		for (int i = 0; i < competitorCount; i++) {

			records[i] = new Record();
		}

		for (int i = 0; i < competitorCount; i++) {
			records[i].label = entries[i].label;
			records[i].left = entries[i].left;
			records[i].top = entries[i].top;
			records[i].right = entries[i].right;
			records[i].bottom = entries[i].bottom;
			records[i].title = entries[i].title;
		}

		Record record, record2;
		Record rTmp;
		int r1, r2;

		for (int j = 0; j < competitorCount; j++) {
			for (int i = 0; i < competitorCount - 1; i++) {
				record = records[i];
				record2 = records[i + 1];

				if (category == 0 || gameState == 8 || gamePhase == 8) {
					r1 = record.left;
					r2 = record2.left;

				} else {
					r1 = record.right;
					r2 = record2.right;
				}

				if (r1 < r2) {

					rTmp = records[i];
					records[i] = records[i + 1];
					records[i + 1] = rTmp;
				}
			}
		}

		return records;
	}

	private static void updateTimeText() {
		StringBuffer sb = new StringBuffer(8);

		elapsedTime2 = (currentTime2 - checkpointTime);

		int s = elapsedTime2 / 1000;
		int ms = (elapsedTime2 % 1000) / 10;

		if (s >= 60) {
			int m = s / 60;

			sb.append(m);
			sb.append(":");
			s %= 60;
		} else {
			sb.append("00:");
		}

		if (s < 10) {
			sb.append("0");
		}

		sb.append(s);
		sb.append(".");

		if (ms < 10) {
			sb.append("0");
		}

		sb.append(ms);
		timeText2 = sb.toString();
	}

	private static void drawMessageBox(String text, String text2, int boxOutlineColor, int boxBackgroundColor, int textColor) {
		int boxY = (160 - getFontHeight(0) * 3) >> 1;

		if (boxY < (getFontHeight(0) >> 1)) {
			boxY = getFontHeight(0) >> 1;
		}

		int textWidth = getTextWidth(0, text);
		int offset = 0;

		if (text2 != null) {
			offset = getFontHeight(0) >> 1;

			int tmp = getTextWidth(0, text2);
			if (tmp > textWidth) {
				textWidth = tmp;
			}
		}

		drawFramedRect(
						120 - (textWidth >> 1) - 15, boxY - offset, textWidth + 30,
						20 + getFontHeight(0) + (offset << 1), boxOutlineColor,
						boxBackgroundColor, 2
		);

		g.setColor(textColor);

		drawString(0, text, 120, boxY + 10 - offset, 17);

		if (offset != 0) {
			drawString(0, text2, 120, boxY + 10 + offset, 17);
		}
	}


	private static void drawMaskedInput(String textFieldText, int value) {
		int textWidth = measureText(textFieldText) + 12;

		int backgroundWidth = textWidth + 22 + 3;

		int xStart = 237 - backgroundWidth;
		g.setColor(6844560);

		g.fillRect(xStart, 5, backgroundWidth, 21);

		drawBackgroundSprite(70, xStart + 1, 6, 20, 0);

		g.setColor(0);

		g.fillRect(xStart + 22 + 2, 6, textWidth, 19);

		String padded = timeText2;

		while (padded.length() < textFieldText.length()) {
			padded = "*" + padded;
		}

		drawText(timeText2, xStart + 22 + 2 + 6, 11, 20);

		if (value < 0) {
			return;
		}

		if (value > 256) {
			value = 256;
		}

		g.setColor(6844560);
		g.drawRect(3, 5, xStart - 7, 20);

		g.setColor(0);

		g.fillRect(4, 6, xStart - 7 - 1, 19);

		g.setColor(13171712);

		g.fillRect(5, 7, (value * (xStart - 7 - 3)) >> 8, 17);
	}

	private static void loadSceneMeshes(String fileName, float scale) {

		Transformable node;

		World player = loadWorld(fileName);

		playerModel = (SkinnedMesh) player.find(64);
		headMesh = (Mesh) player.find(66);
		rightWheelMesh = (Mesh) player.find(67);
		armMesh = (Mesh) player.find(70);
		bannerMesh = (Mesh) player.find(71);
		footMesh = (Mesh) player.find(72);
		skateboardMesh = (Mesh) player.find(73);
		eyeMesh = (Mesh) player.find(74);

		setRotation(playerModel.getSkeleton(), -90.0F, 0.0F, 90.0F);

		player.removeChild(playerModel);
		world.addChild(playerModel);

		node = playerModel;

		node.setScale(scale, scale, scale);

		Appearance app = playerModel.getAppearance(0);

		CompositingMode cm = new CompositingMode();

		app.setCompositingMode(cm);

		PolygonMode pm = new PolygonMode();

		pm.setCulling(PolygonMode.CULL_BACK);

		app.setPolygonMode(pm);

		app.setLayer(2);

		userPlayerBannerMesh = (Mesh) player.find(68);

		player.removeChild(userPlayerBannerMesh);
		world.addChild(userPlayerBannerMesh);
		node = userPlayerBannerMesh;
		node.setScale(scale, scale, scale);

		app = userPlayerBannerMesh.getAppearance(0);

		cm = new CompositingMode();
		cm.setBlending(CompositingMode.ALPHA);
		cm.setDepthTestEnable(false);
		cm.setDepthWriteEnable(false);
		app.setCompositingMode(cm);
		app.setLayer(1);

	}

	private static void clearMeshes() {
		playerModel = null;
		headMesh = null;
		rightWheelMesh = null;
		armMesh = null;
		bannerMesh = null;
		footMesh = null;
		skateboardMesh = null;
		eyeMesh = null;
		userPlayerBannerMesh = null;
	}
	
	private static float[][] unpackFloatMatrix(short bytesList[], int cursor[], int cursor2, int dim, float scale, float dt) {
		if (cursor2 < 1) {
			return null;		
		}

		if (dim < 1) {
			return null;			
		}

		float bytes2[] = new float[dim];
		float matrix[][] = new float[bytesList.length / dim][cursor2];

		int bufferOffsetMinusOne = 0;
		int d = 0;
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < dim; j++) {
				bytes2[j] = bytesList[bufferOffsetMinusOne++];
			}

			for (int n = 0; n < cursor2; n++) {
				d = cursor[n];
				if (d < 0 || d >= dim) {
					matrix[i][n] = 0;
				} else {
					matrix[i][n] = (bytes2[d] * scale);
				}
			}
		}

		return matrix;
	}

	private static byte[] loadSaveBytes() {
		byte[] outBytes = null;

		try {
			byteBuffer = new ByteArrayOutputStream();

			dataWriter = new DataOutputStream(byteBuffer);
			dataWriter.writeByte(competitorCount);
			dataWriter.writeByte(scriptPos);
			dataWriter.writeByte(selectedEntry);
			dataWriter.writeByte(difficulty);

			Record record;

			for (int i = 0; i < competitorCount; i++) {
				record = entries[i];

				dataWriter.writeUTF(record.label);
				dataWriter.writeInt(record.left);
				dataWriter.writeInt(record.top);
				dataWriter.writeInt(record.right);
				dataWriter.writeInt(record.bottom);
				dataWriter.writeUTF(record.title);
			}
			outBytes = byteBuffer.toByteArray();
		} catch (Exception e) {
		}
		return outBytes;
	}

	private static void loadEntries() {

		levelData = readRecord("pwgcontinue");

		if (levelData == null) {
			return;
		}

		gameData[260] = 0;

		try {

			loadBuffer = new ByteArrayInputStream(levelData);

			loadReader = new DataInputStream(loadBuffer);

			competitorCount = loadReader.readByte();
			scriptPos = loadReader.readByte();
			selectedEntry = loadReader.readByte();
			difficulty = loadReader.readByte();

			entries = new Record[competitorCount];

			for (int i = 0; i < competitorCount; i++) {
				entries[i] = new Record();

				entries[i].label = loadReader.readUTF();
				entries[i].left = loadReader.readInt();
				entries[i].top = loadReader.readInt();
				entries[i].right = loadReader.readInt();
				entries[i].bottom = loadReader.readInt();
				entries[i].title = loadReader.readUTF();
			}
		} catch (Exception e) {
		}
	}

	private static void commitSave() {
		if (levelData != null) {
			gameData[260] = 2;
			deleteRecord("pwgcontinue");

			levelData = null;
			startNewGame = false;
		}
	}

	private static int hasOneOfPlayerScores(int category) {
		int p = entries[selectedEntry].right;
		int t = entries[selectedEntry].top;
		int dist = entries[selectedEntry].bottom;

		switch (category) {
		case 3:
			t = (dist << 16) + t;
			break;
		}

		return isAnyIntegerEqual(category, entries[selectedEntry].label, p, t, 0, null);

	}

	private static String formatNumber(int n) {
		int s = n / 1000;
		int ms = (n % 1000) / 10;

		StringBuffer sb = new StringBuffer(8);

		if (s >= 60) {
			int m = s / 60;

			sb.append(m);
			sb.append(":");
			s %= 60;
		}

		if (s < 10) {
			sb.append("0");
		}

		sb.append(s);
		sb.append(".");

		if (ms < 10) {
			sb.append("0");
		}

		sb.append(ms);
		return sb.toString();
	}

	private static void drawEntryList() {
		String[] a2 = null;
		Record[] records = null;

		if (hasSubmenu && gameState == 6) {
			stopAllSounds();
			playSound(4, 1);
		}

		if (gameState == 6 || gameState == 8) {
			iconIndex = levelOrder[scriptPos];
		} else if (gamePhase == 8) {
			iconIndex = 0;
		}

		if (gameState == 6 || gameState == 8 || gamePhase == 8) {
			records = sortedEntries(iconIndex);
		} else {
			loadScoreTable(iconIndex);
		}

		int count;
		StringBuffer buffer = new StringBuffer(200);
		int val = 0;
		String name;
		int place;
		String field;
		String score;
		String str;

		if (gamePhase == 8) {
			str = texts[77];
		} else if (gameState == 8) {
			str = texts[89];
		} else {
			str = texts[54 + iconIndex];
		}

		buffer.append(str);
		buffer.append("\n\n");

		if (hasSubmenu && gameState != 7 && gamePhase != 9) {
			count = competitorCount;
		} else {
			count = 10;
		}

		for (int i = 0; i < count; i++) {
			if (gameState == 6 || gameState == 8 || gamePhase == 8) {
				name = records[i].label;
				place = i + 1;

				if (gameState == 8 || gamePhase == 8) {
					val = records[i].left;

					field = Integer.toString(val);
				} else {
					if (iconIndex == 1 || iconIndex == 2 || iconIndex == 4) {
						records[i].right = -records[i].right;
					}

					field = records[i].title;
				}
			} else {
				val = scoreData[i];
				name = entryPlayerNameStrings[i];
				place = scoreData[i + 10];

				int d = scoreData[i + 20];
				byte type = iconIndex;

				if (type == 1 || type == 4 || type == 2) {
					field = formatNumber(-val);
				} else if (type == 0) {
					field = new StringBuffer()
									.append("")
									.append(val).toString();
				} else {
					a2 = new String[2];
					a2[0] = new StringBuffer()
									.append("")
									.append(val).toString();
					a2[1] = formatDistance(d >> 16);
					field = replacePlaceholders(texts[73], a2);
				}
			}

			score = field;

			// marks the entries that belong to the current player
			if (hasSubmenu) {
				for (int k = 0; k < entries.length; k++) {
					if (name.equals(entries[k].label)) {
						if (gameState == 7 && val == entries[k].right || gamePhase == 9 && val == entries[k].left) {
							buffer.append('\u0018');
						}
					}
				}
			}

			String format;
			String[] placeholders;

			if (gameState == 6) {
				if (levelOrder[scriptPos] == 3) {
					records[i].title = formatDistance(records[i].bottom);
				}

				format = texts[75];
				placeholders = new String[4];

				if (place < 10) {
					placeholders[0] = " ";
					placeholders[0] += place;
				} else {
					placeholders[0] = Integer.toString(place);
				}

				placeholders[1] = name;
				placeholders[2] = records[i].title;
				placeholders[3] = new StringBuffer().append("").append(records[i].top).toString();
			} else {
				format = texts[74];

				placeholders = new String[3];

				if (place < 10) {
					placeholders[0] = " ";
					placeholders[0] += place;
				} else {
					placeholders[0] = Integer.toString(place);
				}

				placeholders[1] = name;
				placeholders[2] = score;
			}

			str = replacePlaceholders(format, placeholders);

			buffer.append(str);
		}

		str = buffer.toString();

		wrapText(0, str,
			210,
			319 - getFontHeight(1024) - 20 - 81, true
		);

		menuState = 0;
	}

	private static void drawScreen() {
		drawMenuBackgroundTextures();

		if (gameState != 7 && gameState != 6 && gameState != 8 && gamePhase != 8 && gamePhase != 9) {
			listLimit = -1;
		} else {
			listLimit = 50;
		}

		headerHeight = !hasSubmenu ? 26 : 46;

		g.setColor(6781074);
		drawTextLines(0, 15, 81, menuState);

		if (lapTimer > lapCount) {
			drawArrows(menuState > 0, menuState < (lapTimer - lapCount));
		}

		if (!hasSubmenu) {
			drawBackgroundSprite(46, 28, 35, 6, 0);
			drawBackgroundSprite(46, 212, 35, 10, 4);
		}
	}

	private static void handleKey(int key) {

		if (isKeyInGroup(key, 196637)) {
			if (gameState == 6) {
				if (levelRank != -1) {

					loadScoreTable(iconIndex = (byte) (1 + levelOrder[scriptPos] - 1));
					dirty = true;
					gameState = 7;

					menuState = 0;
					drawEntryList();
					return;
				} else if (gameMode == 2) {
					advanceGate();
					return;
				} else {
					gameState = 8;
					drawEntryList();
					menuState = 0;
					dirty = true;
					return;
				}
			} else if (gameState == 7) {
				releaseScoreTable();
				iconIndex = 0;

				if (scriptPos == levelOrder.length - 1) {
					advanceGate();

					return;
				} else {
					gameState = 8;
					drawEntryList();
					menuState = 0;
					dirty = true;
					return;
				}
			} else if (gameState == 8) {
				advanceGate();
				return;
			} else if (gamePhase == 10) {

				gamePhase = 8;
				drawEntryList();

				menuState = 0;

				return;
			} else if (gamePhase == 8 || gamePhase == 9) {

				if (gamePhase == 8 && bestRank != -1) {
					gamePhase = 9;
					iconIndex = 0;
					drawEntryList();
					menuState = 0;
					return;
				}

				stopAllSounds();
				System.gc();
				gamePhase = 3;
				menuChanged = true;
				System.gc();

				return;
			}
		} else {
			if (!hasSubmenu) {
				if (isKeyInGroup(key, 131095)) {
					iconIndex--;
					if (iconIndex < 0) {
						iconIndex = 4;
					}

					menuState = 0;
					drawEntryList();
					blinkPhase = true;
				}

				if (isKeyInGroup(key, 131093)) {
					iconIndex++;
					if (iconIndex > 4) {
						iconIndex = 0;
					}
					menuState = 0;
					drawEntryList();
					blinkPhase = true;
				}
			}

			if (lapTimer > lapCount) {
				if (isKeyInGroup(key, 131097) && menuState > 0) {
					menuState--;
					dirty = true;
				}

				if (isKeyInGroup(key, 131099) && menuState < (lapTimer - lapCount)) {
					menuState++;
					dirty = true;
				}
			}
		}

	}

}
