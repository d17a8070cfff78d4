import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] chunkTable;

	private static int chunkOffset;

	private static int chunkLength;

	private static int phase2;

	private static byte[] ihdrChunk = "IHDR".getBytes();

	private static byte[] plteChunk = "PLTE".getBytes();

	private static byte[] trnsChunk = "tRNS".getBytes();

	private static byte[] iendChunk = "IEND".getBytes();

	private static byte[] idatChunk = "IDAT".getBytes();

	private static short[][] frameData;

	private static boolean dataLoaded = false;

	private static byte[] inflateBuffer = new byte[4096];

	private static byte[] imageBuffer = new byte[7671];

	private static int colorType;

	private static boolean flipped;

	private static int frameWidth;

	private static int cursor;

	private static byte[] tempBuffer = new byte[7671];

	private static int bufferOffset;

	private static Image[] sprites = new Image[76];

	private static int[] itemFlags = new int[76];

	private static int tempLength;

	private static boolean[] keyPressed;

	private static VolumeControl volumeControl;

	private static Player[] players;

	private static PlayerListener playerListener = new PlayerEventListener();

	private static int currentMusic;

	private static Sound[] sounds;

	private static int currentSound;

	private static boolean running = false;

	private static Font fontHeader = Font.getFont(64, 1, 8);

	private static Font fontMenu = Font.getFont(64, 1, 0);

	private static Font font = Font.getFont(64, 1, 16);

	private static Font fontSmall = Font.getFont(0, 0, 8);

	private static int frameTime;

	private static int lastFontKey = -1;

	private static int currentLevel = -1;

	private static Graphics backBuffer = null;

	private static int clipOffsetX = 0;

	private static int clipOffsetY = 0;

	private static int screenWidth = 240;

	private static int clipHeight = 320;

	private static Graphics3D graphics3D;

	private static int frame;

	private static int elapsedMillis;

	private static int currentTime;

	private static int frameDelta;

	private static boolean blinkPhase;

	private static int blinkTimestamp;

	private static boolean stopped;

	private static int currentTime2;

	private static int coinCount;

	private static int mode2;

	private static int averageDelta;

	private static int missCount;

	private static int[] colorChannels = new int[4];

	private static byte[] saveData;

	private static byte[] headerBytes;

	private static short[] dataTable;

	private static int[] dataOffsets;

	private static boolean initialized;

	private static DataInputStream dataInput;

	private static Graphics graphics;

	private static boolean gameOver;

	private static boolean dirty;

	private static boolean repaintNeeded;

	private static GameScreen instance;

	private static int lastAnimTime;

	private static byte animFrame;

	// Copies the saved pixels back into the image buffer, mirrored horizontally and/or vertically.
	private static void copyFlipped(boolean flipX, boolean flipY) {
		flipped = false;
		int delta = 1;
		int rowSkip = 0;
		int dst = bufferOffset + tempLength;
		int src = tempLength;
		if (flipX) {
			delta = -1;
			dst += frameWidth - 1;
			if (!flipY) {
				rowSkip = frameWidth << 1;
			}
		}

		if (flipY) {
			dst += frameWidth * (cursor - 1);
			if (!flipX) {
				rowSkip = -frameWidth << 1;
			}
		}

		for (int row = 0; row < cursor; ++row) {
			for (int col = 0; col < frameWidth; ++col) {
				imageBuffer[dst] = tempBuffer[src];
				dst += delta;
				++src;
			}

			dst += rowSkip;
		}

	}

	// Copies the saved pixels back into the image buffer with rows and columns swapped.
	private static void copyTransposed(boolean flipX, boolean flipY) {
		flipped = true;
		int step = cursor;
		int rowSkip = -cursor * frameWidth + 1;
		int src = bufferOffset + tempLength;
		int dst = tempLength;
		if (flipX && flipY) {
			step = -cursor;
			rowSkip = cursor * frameWidth - 1;
			src += cursor * frameWidth - 1;
		} else if (flipX) {
			rowSkip = -cursor * frameWidth - 1;
			src += cursor - 1;
		} else if (flipY) {
			rowSkip = cursor * frameWidth + 1;
			step = -cursor;
			src += cursor * (frameWidth - 1);
		}

		for (int row = 0; row < cursor; ++row) {
			for (int col = 0; col < frameWidth; ++col) {
				imageBuffer[src] = tempBuffer[dst];
				src += step;
				++dst;
			}

			src += rowSkip;
		}

	}

	private static int findGlyph(int index, int code) {
		int pos = dataTable[index + 57];
		if (code != 0) {
			int flag;
			while ((flag = itemFlags[pos]) != 15) {
				++pos;
				if (flag == code) {
					return pos;
				}
			}
		}

		return pos;
	}

	private static int getGlyphWidth(int index) {
		int glyph = findGlyph(index, 0);
		return sprites[glyph].getWidth();
	}

	private static void loadFrame(int index) {
		int start = dataTable[index + 49];
		if (!dataLoaded) {
			try {
				openResource("p", 0L);
				int count;
				if ((count = dataInput.readByte()) < 0) {
					count += 256;
				}

				frameData = new short[count][];

				for (int i = 0; i < count; ++i) {
					int len;
					if ((len = dataInput.readByte()) < 0) {
						len += 256;
					}

					frameData[i] = new short[len];

					for (int j = 1; j < len; ++j) {
						frameData[i][j] = dataInput.readShort();
					}
				}

				dataLoaded = true;
			} catch (Exception e) {
			}
		}

		if (sprites[start] != null) {
			return;
		}

		try {
			openResource(new StringBuffer().append("g").append(index).toString(), 0L);
			int slot = start;

			while (slot < dataTable[49 + (index + 1)]) {
				tick(2, slot);
				slot = decodeFrame(slot);
			}

			closeStream();
		} catch (Exception e) {
		}

	}

	private static void unloadFrame(int index) {
		for (int slot = dataTable[index + 49]; slot < dataTable[49 + (index + 1)]; ++slot) {
			sprites[slot] = null;
		}

	}

	private static int decodeFrame(int slot) {
		try {
			frameWidth = dataInput.readUnsignedShort();
			cursor = dataInput.readUnsignedShort();
			int size = ((colorType = dataInput.readUnsignedByte()) == 255 ? frameWidth << 2 : frameWidth) * cursor;
			int start = 7671 - size - 1;
			readFully(start, size, imageBuffer);
			flipped = false;
			bufferOffset = start;

			// keep an untransformed copy for the derived frames below
			for (int i = 0; i < size; ++i) {
				tempBuffer[i] = imageBuffer[i + start];
			}

			applyProgress(start);
			sprites[slot] = buildImage(imageBuffer, 0, phase2);
			byte flagCount;
			int numOps;
			if ((numOps = (flagCount = dataInput.readByte()) & 15) > 0) {
				int[] ops = new int[numOps];

				for (int i = 0; i < numOps; ++i) {
					ops[i] = dataInput.readByte();
				}

				for (int i = 0; i < numOps; ++i) {
					int op = ops[i];

					for (int j = 0; j < tempLength; ++j) {
						imageBuffer[j + bufferOffset] = tempBuffer[j];
					}

					switch (op) {
						case 1:
							copyTransposed(true, false);
							break;
						case 2:
							copyFlipped(true, true);
							break;
						case 3:
							copyTransposed(false, true);
							break;
						case 4:
							copyFlipped(true, false);
							break;
						case 5:
							copyFlipped(false, true);
							break;
						case 6:
							copyTransposed(false, false);
							break;
						case 7:
							copyTransposed(true, true);
							break;
						default:
							break;
					}

					applyProgress(bufferOffset);
					sprites[slot + 1] = buildImage(imageBuffer, 0, phase2);
					itemFlags[slot] = ops[i];
					++slot;
				}

				itemFlags[slot] = 15;
			}
		} catch (Exception e) {
		}

		return slot + 1;
	}

	private static void drawSprite(int index, int x, int y, int anchor, int sub) {
		int width = getGlyphWidth(index);
		int glyph = findGlyph(index, 0);
		int height = sprites[glyph].getHeight();
		int drawX = x - alignX(anchor, width);
		int drawY = y - alignY(anchor, height);
		int variant = findGlyph(index, sub);
		graphics.drawImage(sprites[variant], drawX, drawY, 0);
	}

	private static void updateMusicVolume(int level) {
		if (currentMusic != -1) {
			setPlayerVolume(level, dataTable[135 + currentMusic]);
		}

	}

	private static void setPlayerVolume(int level, int player) {
		if (players != null && players[player] != null) {
			int vol;
			if ((vol = level * 100 >> 6 << 7 >> 8) > 100) {
				vol = 100;
			} else if (vol < 0) {
				vol = 0;
			}

			try {
				volumeControl = (VolumeControl) ((Controllable) players[player]).getControl("VolumeControl");
				volumeControl.setLevel(vol);
			} catch (Exception e) {
			}

		}
	}

	private static void loadSound(int sound) {
		if (!running) {
			keyPressed = new boolean[3];
			players = new Player[5];
			currentMusic = -1;
			sounds = new Sound[13];
			currentSound = -1;
			for (int i = 0; i < 3; ++i) {
				keyPressed[i] = false;
			}

			running = true;
		}

		if (keyPressed[sound]) {
			return;
		}

		short start = dataTable[sound + 132];
		short count = dataTable[sound + 129];

		openResource("s", (long) dataOffsets[start + 4]);

		for (int idx = start; idx < start + count; ++idx) {
			tick(3, idx);
			byte type = headerBytes[idx + 0];
			int length = dataOffsets[idx + 22];
			short slot = dataTable[idx + 135];
			byte[] data = new byte[length];

			try {
				readFully(0, length, data);
				int usePlayer = 0;
				String mimeType = null;
				switch (type) {
					case 1:
						mimeType = "audio/midi";
						usePlayer = 1;
						break;
					case 2:
						sounds[slot] = new Sound(data, 1);
						break;
					case 3:
						mimeType = "audio/x-wav";
						usePlayer = 1;
						break;
					case 4:
						mimeType = "audio/amr";
						usePlayer = 1;
						break;
					case 9:
						mimeType = "audio/mpeg";
						usePlayer = 1;
						break;
					case 15:
						mimeType = "audio/aac";
						usePlayer = 1;
						break;
					case 16:
						mimeType = "audio/mp4";
						usePlayer = 1;
						break;
					default:
						break;
				}

				if (usePlayer != 0) {
					players[slot] = Manager.createPlayer(new ByteArrayInputStream(data, 0, length), mimeType);
					players[slot].prefetch();
					players[slot].addPlayerListener(playerListener);
				}
			} catch (Exception e) {
			}
		}

		keyPressed[sound] = true;
	}

	private static void unloadSound(int sound) {
		if (running) {
			stopSoundGroup(sound);
			if (keyPressed[sound]) {
				short start = dataTable[sound + 132];
				short count = dataTable[sound + 129];

				int idx;
				for (idx = start; idx < start + count; ++idx) {
					byte type;
					if ((type = headerBytes[idx + 0]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
						if (players[dataTable[idx + 135]] != null) {
							players[dataTable[idx + 135]].close();
							players[dataTable[idx + 135]] = null;
						}
					}

					if (type == 2) {
						sounds[dataTable[idx + 135]] = null;
					}
				}

				keyPressed[sound] = false;
			}
		}
	}

	private static void playSound(int index, int loops) {
		byte type = headerBytes[index + 0];
		if (saveData[0] == 0) {
			return;
		}

		stopAllSounds();
		short slot = dataTable[index + 135];
		if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
			if (currentMusic != -1) {
				stopSound(currentMusic);
			}

			try {
				setPlayerVolume(saveData[2], slot);
				players[slot].setMediaTime(0L);
				players[slot].start();
				Thread.sleep(100L);
			} catch (Exception e) {
			}

			currentMusic = index;
		}

		if (type == 2) {
			if (currentSound != -1) {
				stopSound(currentSound);
			}

			try {
				sounds[slot].play(1);
			} catch (Exception e) {
			}

			currentSound = index;
		}

	}

	private static void stopSound(int startIndex) {
		short slot = dataTable[startIndex + 135];
		byte type;
		if (((type = headerBytes[startIndex + 0]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) && startIndex ==
				currentMusic) {
			currentMusic = -1;

			try {
				players[slot].stop();
			} catch (Exception e) {
			}
		}

		if (type == 2 && startIndex == currentSound) {
			currentSound = -1;

			try {
				sounds[slot].stop();
			} catch (Exception e) {
			}
		}

	}

	private static void stopSoundGroup(int group) {
		if (keyPressed[group]) {
			short start = dataTable[group + 132];
			short count = dataTable[group + 129];

			for (int i = start; i < start + count; ++i) {
				stopSound(i);
			}
		}

	}

	private static void stopAllSounds() {
		if (running) {
			for (int i = 0; i < 3; ++i) {
				stopSoundGroup(i);
			}

		}
	}

	private static int alignX(int anchor, int size) {
		if ((anchor & 1) != 0) {
			return size >> 1;
		} else {
			return (anchor & 8) != 0 ? size : 0;
		}
	}

	private static int alignY(int anchor, int size) {
		if ((anchor & 2) != 0) {
			return size >> 1;
		} else {
			return (anchor & 32) != 0 ? size : 0;
		}
	}

	private static void drawText(int flags, String text, int x, int y, int anchor) {
		Graphics current = graphics;
		int maskedFlags = flags & 127;
		Graphics target = current;
		int fontKey = maskedFlags & 127;
		if (backBuffer != target || currentLevel != frame || lastFontKey != fontKey) {
			backBuffer = target;
			currentLevel = frame;
			lastFontKey = fontKey;
			target.setFont(getFont(fontKey));
		}

		int color = graphics.getColor();
		graphics.setColor(0);
		// outline: draw the text in black shifted by one pixel in each direction
		if ((flags & 1024) != 0) {
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}

		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	private static int getTextWidth(int flags, String text) {
		Font textFont;
		return (textFont = getFont(flags)).stringWidth(text);
	}

	private static Font getFont(int fontKey) {
		switch (fontKey & 127) {
			case 0:
				return fontHeader;
			case 1:
				return fontMenu;
			case 2:
				return font;
			case 16:
				return fontSmall;
			default:
				return null;
		}
	}

	private static int getFontHeight(int fontKey) {
		switch (fontKey & 127) {
			case 0:
				return fontHeader.getHeight();
			case 1:
				return fontMenu.getHeight();
			case 2:
				return font.getHeight();
			case 16:
				return fontSmall.getHeight();
			default:
				return -1;
		}
	}

	private static void setClip(int x, int y, int width, int height) {
		clipOffsetX = x;
		clipOffsetY = y;
		screenWidth = width;
		clipHeight = height;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipOffsetX, clipOffsetY, screenWidth, clipHeight);
	}

	private static void drawHLine(int x1, int y, int x2) {
		int tmp;
		if (x2 < x1) {
			tmp = x1;
			x1 = x2;
			x2 = tmp;
		}

		graphics.fillRect(x1, y, x2 - x1, 1);
	}

	private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// sort the vertices by y
		if (y2 < y1) {
			int tmpY = y2;
			int tmpX = x2;
			y2 = y1;
			x2 = x1;
			y1 = tmpY;
			x1 = tmpX;
		}

		if (y3 < y2) {
			int tmpY = y3;
			int tmpX = x3;
			y3 = y2;
			x3 = x2;
			y2 = tmpY;
			x2 = tmpX;
		}

		if (y2 < y1) {
			int tmpY = y2;
			int tmpX = x2;
			y2 = y1;
			x2 = x1;
			y1 = tmpY;
			x1 = tmpX;
		}

		if (y3 >= 0 && y1 <= 320) {
			int dy12 = y2 - y1;
			int dy13 = y3 - y1;
			int dy23 = y3 - y2;
			int slope12 = 0;
			int slope13 = 0;
			int slope23 = 0;
			if (dy12 != 0) {
				slope12 = (x2 - x1 << 8) / dy12;
			}

			if (dy13 != 0) {
				slope13 = (x3 - x1 << 8) / dy13;
			}

			if (dy23 != 0) {
				slope23 = (x3 - x2 << 8) / dy23;
			}

			// edge offsets in 8.8 fixed point
			int shortEdge = 0;
			int longEdge = 0;

			int row;
			for (row = y1; row < y2; ++row) {
				drawHLine(x1 + (shortEdge >> 8), row, x1 + (longEdge >> 8));
				shortEdge += slope12;
				longEdge += slope13;
			}

			shortEdge = 0;

			for (row = y2; row < y3; ++row) {
				drawHLine(x2 + (shortEdge >> 8), row, x1 + (longEdge >> 8));
				shortEdge += slope23;
				longEdge += slope13;
			}

		}
	}

	private static void drawTriangleOutline(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.drawLine(x1, y1, 121, y2);
		graphics.drawLine(121, y2, x3, y3);
		graphics.drawLine(x3, y3, x1, y1);
	}

	private static void setViewport(int x, int y, int w, int h) {
		graphics3D.bindTarget(graphics);
		graphics3D.setViewport(x, y, w, h);
	}

	private static void resetTiming() {
		frame = 0;
		currentTime2 = 0;
		coinCount = 0;
		mode2 = 0;
		missCount = (int) System.currentTimeMillis();
		frameDelta = 0;
		currentTime = 0;
		elapsedMillis = 0;
		stopped = false;

		for (int i = 0; i < 4; ++i) {
			colorChannels[i] = 0;
		}

		blinkPhase = true;
		blinkTimestamp = 0;
	}

	private static void updateTiming() {
		++frame;
		coinCount = elapsedMillis;
		int drift;
		// resynchronise when the clock jumped by more than a second
		if ((drift = (currentTime2 = (int) System.currentTimeMillis() - missCount) - coinCount) < -1000 || drift > 1000) {
			missCount += drift;
			currentTime2 = (int) System.currentTimeMillis() - missCount;
		}

		for (int i = 0; i < 3; ++i) {
			colorChannels[i] = colorChannels[i + 1];
		}

		colorChannels[3] = currentTime2;
		if (mode2 < 4) {
			++mode2;
		}

		averageDelta = (currentTime2 - colorChannels[4 - mode2]) / mode2;
		elapsedMillis = elapsedMillis + averageDelta;
		elapsedMillis += currentTime2 - elapsedMillis >> 2;
		frameDelta = elapsedMillis - coinCount;
		if (gameOver) {
			currentTime += frameDelta;
		}

		if (elapsedMillis - blinkTimestamp > 300) {
			blinkPhase = !blinkPhase;
			blinkTimestamp = elapsedMillis;
		}

	}

	private static void saveOptions() {
		writeRecord("ropt", saveData);
	}

	private static void tick(int kind, int index) {
		if (!initialized) {
			return;
		}

		updateTiming();
		if (lastAnimTime > elapsedMillis) {
			lastAnimTime = elapsedMillis - 1000;
		}

		if (elapsedMillis - lastAnimTime > 200) {
			if (++animFrame > 3) {
				animFrame = 0;
			}

			advanceFrame();
			lastAnimTime = elapsedMillis;
		}

		repaintNeeded = true;
	}

	public final void hideNotify() {
		repaintNeeded = true;
		stopAllSounds();
		if (gameOver) {
			resetGame();
		}

	}

	public final void showNotify() {
		resetKeyBuffer();
		repaintNeeded = true;
		dirty = true;
	}

	private static byte[] readRecord(String store) {
		RecordStore recordStore = null;
		byte[] data = null;

		try {
			recordStore = RecordStore.openRecordStore(store, false);
			data = recordStore.getRecord(1);
		} catch (Exception e) {
		}

		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}

		return data;
	}

	private static boolean writeRecord(String store, byte[] data) {
		RecordStore recordStore = null;
		boolean success = true;

		try {
			recordStore = RecordStore.openRecordStore(store, true);
		} catch (Exception e) {
			return false;
		}

		try {
			ByteArrayOutputStream stream;
			(stream = new ByteArrayOutputStream()).write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(bytes, 0, bytes.length);
			} else {
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception e) {
			success = false;
		}

		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}

		return success;
	}

	private static void deleteRecord(String store) {
		try {
			RecordStore.deleteRecordStore(store);
		} catch (Exception e) {
		}

	}

	private static void closeStream() {
		if (dataInput != null) {
			try {
				dataInput.close();
			} catch (Exception e) {
			}

			dataInput = null;
		}

	}

	private static void openResource(String name, long skip) {
		try {
			tick(4, (int) skip);
			closeStream();
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));

			while (skip > 0L) {
				skip -= stream.skip(skip);
			}

			dataInput = stream;
		} catch (Exception e) {
		}

	}

	private static void readFully(int offset, int length, byte[] buffer) throws IOException {
		while (length > 0) {
			int read = dataInput.read(buffer, offset, length);
			offset += read;
			length -= read;
		}

	}

	private static byte[] loadBlock(int blockIndex, int headerSize, int dataSize, byte[] headerData) {
		byte[] block = new byte[dataSize];

		try {
			openResource(new StringBuffer().append("b").append(blockIndex).toString(), 0L);
			readFully(0, dataSize, block);
			closeStream();
		} catch (IOException e) {
		}

		return block;
	}

}
