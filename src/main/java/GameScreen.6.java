import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.PlayerListener;

// Game canvas: paints the menus and the intro fly-by, keeps the high score tables
// and wraps text into lines for the scrolling text views.
public final class GameScreen extends GameCanvas implements Runnable
{
	/* PNG assembly buffers */
	private static int[] pngTable;
	private static int pngLength;
	private static int pngPosition;
	private static byte[] pngEndChunk = "IEND".getBytes();
	private static byte[] pngDataChunk = "IDAT".getBytes();
	private static byte[] pngBuffer = new byte[4096];
	private static byte[] pngData = new byte[7671];
	private static int pngDataLength;

	private static PlayerListener playerListener = new AudioListener();

	/* fonts */
	private static Font smallFont = Font.getFont(64, 1, 8);
	private static Font mediumFont = Font.getFont(64, 1, 0);
	private static Font largeFont = Font.getFont(64, 1, 16);

	private static int textFlags;
	private static int currentSound = -1;
	private static Graphics3D graphics3D;
	private static int stateTimer;
	private static int stateDuration;
	private static int frameTime;
	private static boolean highlightMarkedLines;
	private static int pendingState;

	/* data tables */
	private static byte[] itemTable;
	private static short[] dataTable;
	private static String[] textOverrides = new String[97];

	private static Graphics graphics;

	/* flags */
	private static boolean hasSubmenu;
	/* package */ static GameScreen self;
	private static boolean firstRun;
	private static boolean showPagedText;

	/* menu state */
	private static int[] screenStack = new int[5];
	private static int[] menuItemIds = new int[9];
	private static int screenStackDepth;
	private static int cellCountY;
	private static int effectCount;
	private static int menuIndex;
	private static int matchBase;
	private static int scrollLine;
	private static int snapshotCount;

	/* list screen state */
	private static String[] menuLabels;
	private static int listSelection;
	private static int listMode;
	private static int listScroll;
	private static int listVisibleRows;
	private static int listEntryCount;
	private static int listRowCount;

	private static int currentPage;

	/* high score tables */
	private static int highScoreTable;
	private static int[] highScores;
	private static String[] highScoreNames;

	/* wrapped text */
	private static int linesPerPage;
	private static int lineCount;
	private static int pageCount;
	private static int maxScrollLine;
	private static int[] lineFlags = new int[100];
	private static String[] lines = new String[100];
	private static String[] lineValues = new String[100];
	private static int[] lineMarks = new int[100];
	private static int maxLineWidth;
	private static int textScroll;
	private static int wrapWidth;
	private static int savedWrapFont;
	private static int savedWrapWidth;
	private static int savedWrapHeight;
	private static String savedWrapText;

	/* soft key labels of the current screen */
	private static int backAction;
	private static int menuAction;

	/* intro fly-by */
	private static float[] translationBuffer;
	private static World world;
	private static Camera camera;
	private static Transform cameraTransform;
	private static Node goalNode;
	private static Node shadowNode;
	/* package */ static int moveTimer;
	private static float originX;
	private static float originY;

/** Paints the current frame: the paged text view, the intro fly-by or the active menu screen. */
	private static void paintFrame() {
		setClip(0, 0, 240, 320);

		if(showPagedText) {
			drawScrollingBackground();
			int unusedOffset = 0;
			graphics.setColor(0x677892);
			drawTextLines(0, 15, 81, currentPage * linesPerPage);
			drawArrows(currentPage > 0, currentPage < pageCount - 1);
			drawLabels(22, 23);
			return;
		}

		if(firstRun) {
			float seq = (moveTimer += frameTime) / 1000.0f;
			float beat = inverseLerpClamped(3, 2, seq);
			float tough = inverseLerpClamped(5, 2, seq);
			int winStop = (int) smoothLerp(160, -160, tough);
			int thin = blendColors(0xffffff, 0x0694FE, (int) (beat*255));
			setupRenderState(null, thin);

			float f3 = inverseLerpClamped(6, 9, seq);
			float wh = inverseLerpClamped(6, 3.8f, seq);
			float m1 = inverseLerpClamped(10, 1.8f, seq);
			float m2 = inverseLerpClamped(11.8f, 1.7f, seq);
			float m3 = inverseLerpClamped(13.5f, 1.5f, seq);
			float m4 = 0;

			float m_cx = inverseLerpClamped(10, 5, seq);
			float y1;
			if(tough<1) {
				y1 = lerp(65, -10, tough);
			} else{
				y1 = lerp(-10, 15, m_cx);
			}

			float m_y = 0;
			float m_z;
			if(wh<1) {
				m_z = lerp(500, 320, wh);
			} else if(m1<1) {
				m_z = lerp(320, 45, m1);
			} else if(m2<1) {
				m_z = lerp(45, -94, m2);
			} else{
				m_z = lerp(-94, 4, m3);
			}

			float m_x = lerp(1800, -originX/1.4f, f3);

			float y2;
			float centerView = 0;
			float barrel = 0;
			{
				float degr = f3*780;
				y2 = lerp(sinDeg(degr)*15, 0, f3);
				centerView = lerp(sinDeg(degr-45)*(originX/16), 0, f3);
				barrel = smoothLerp(0, originY, f3);
			}
			float nodeX = m_x - 1500;

			if(goalNode!=null) {
				goalNode.getTranslation(translationBuffer);
				goalNode.setTranslation(nodeX, translationBuffer[1], translationBuffer[2]);
				shadowNode.setTranslation(nodeX, translationBuffer[1], translationBuffer[2]);
			}

			cameraTransform.setIdentity();
			cameraTransform.postRotate(90.0f, 1, 0, 0);
			cameraTransform.postTranslate(m_x, m_z, centerView+barrel);
			cameraTransform.postRotate(y2+90, 0, 1, 0);
			cameraTransform.postRotate(y1, 1, 0, 0);

			camera.setTransform(cameraTransform);
			setViewport(0, 0, 240, 320);
			graphics3D.render(world);
			graphics3D.releaseTarget();

			if(seq>1 && seq<7) {
				drawSprite(71, 120, winStop, 3, 0);
			}

			if(seq>17) {
				self.keyPressed(dataTable[4]-50);
			}

			drawLabels(96, -1);
			return;
		}

		drawScrollingBackground();

		int menuY = 81;
		int firstOption = -1;
		int unusedIndex = 0;
		boolean up = false, down = false;
		int Z;
		if(screenStackDepth>0) {
			Z = 26;
		} else if(hasSubmenu) {
			Z = 29;
		} else{
			Z = 28;
		}

		switch (menuIndex) {
			case 0:
				for (int i = matchBase; i < effectCount && i-matchBase<snapshotCount; i++) {
					int combatPtr = menuItemIds[i] << 2;
					short actGroup = dataTable[combatPtr+258];
					short vPx = dataTable[258+(combatPtr+1)];
					short disabled = dataTable[258+(combatPtr+2)];
					short labelId = dataTable[258+(combatPtr+3)];
					String s = textOverrides[labelId];
					int color = 0x677892;

					if(actGroup==4) {
						String prefix = s+" : ";
						if(itemTable[vPx]==1) {
							s = prefix+textOverrides[30];
						} else {
							s = prefix+textOverrides[31];
						}
					}

					int tx = 120;
					if(actGroup==5) {
						s = s+" : ";
						int wtxt = getTextWidth(0, s);
						int nx = 120 - (wtxt+60 >> 1) + wtxt;
						tx = nx - (wtxt>>1);
						if(vPx==0) {
							drawVolumeBar(nx, menuY, 60, getFontHeight(0), itemTable[2]);
						} else {
							drawVolumeBar(nx, menuY, 60, getFontHeight(0), itemTable[vPx]);
						}
						if(i==cellCountY) {
							int bw = 1;
							int xOff = 1;
							int horiz = 319 - getFontHeight(1024) + (getFontHeight(0)>>1);
							int half = getFontHeight(0)>>1;
							int div = (half&1)!=0 ? half : half+1;
							graphics.setColor(0xffffff);
							fillTriangle(119, horiz-half, 120-div, horiz, 119, horiz+half);
							fillTriangle(121, horiz-half, div+120, horiz, 121, horiz+half);
							horiz--;
							graphics.setColor(0x001B48);
							fillTriangle(120, horiz-half, 121-div, horiz, 120, horiz+half);
							fillTriangle(122, horiz-half, div+121, horiz, 122, horiz+half);
						}
					}

					if(disabled==1) {
						color = 0x999999;
					} else if(i==cellCountY) {
						color = 0xFFFFFF;
						if(actGroup!=4 && actGroup!=5) {
							firstOption = 25;
						} else {
							firstOption = 27;
						}
					}
					textFlags = 0;
					graphics.setColor(color);
					drawText(0, s, tx, menuY, Graphics.HCENTER|Graphics.TOP);
					menuY += getFontHeight(0);
				}
				if(matchBase>0) up = true;
				if(matchBase<effectCount-snapshotCount) down = true;
				drawArrows(up, down);
				drawLabels(firstOption, Z);
				return;

			case 1:
				graphics.setColor(0x677892);
				drawTextLines(0, 15, 81, scrollLine);
				if(scrollLine>0) up = true;
				if(scrollLine<maxScrollLine) down = true;
				drawArrows(up, down);
				drawLabels(-1, Z);
				return;

			case 2:
				if(screenStack[screenStackDepth]==8) {
					drawScreen();
				}
				drawLabels(backAction, menuAction);
				break;

			case 3: {
				int mY = 81;
				int idx = listScroll;
				if(listScroll==-2) {
					if(listSelection==-2) {
						graphics.setColor(0xFFFFFF);
					} else {
						graphics.setColor(0x677892);
					}
					drawText(0, textOverrides[dataTable[258+((menuItemIds[0]<<2)+3)]], 120, 81, Graphics.HCENTER|Graphics.TOP);
					mY = 81+getFontHeight(0);
					idx++;
				}

				if(listScroll<=-1) {
					if(listSelection==-1) {
						graphics.setColor(0xFFFFFF);
					} else {
						graphics.setColor(0x677892);
					}
					drawText(0, replaceParam(textOverrides[9], ""+listEntryCount, 1), 120, mY, Graphics.HCENTER|Graphics.TOP);
					mY += getFontHeight(0);
					idx++;
				}
				if(idx<0) {
					idx = 0;
				}
				int lastRow = listScroll+listVisibleRows;
				for (; idx < listRowCount && idx < lastRow && mY < 319-getFontHeight(1024)-20; mY+=getFontHeight(0), idx++) {
					String touch = idx < listEntryCount ? menuLabels[idx] : null;

					if(listMode==2 && idx==listSelection) {
						touch += "_";
					} else if(touch==null) {
						touch = "--------";
					}
					if(idx==listSelection) {
						graphics.setColor(0xFFFFFF);
					} else {
						graphics.setColor(0x677892);
					}
					drawText(0, touch, 120, mY, Graphics.HCENTER|Graphics.TOP);
				}
				int leftOption = 18;
				if(listMode==1) {
					leftOption = listSelection==-2 ? 25 : 27;
				}
				int rightOption = listMode==1 ? 26 : 19;
				drawArrows(true, true);
				drawLabels(leftOption, rightOption);
				return;
			}

			default:
				break;
		}
	}

	/** Changes a setting; setting 0 is the music volume (delta 100 toggles it on and off). */
	private static void changeSetting(int setting, int delta) {
		if(setting==0) {
			if(delta==100) {
				if(itemTable[2]>0) {
					itemTable[2] = 0;
				} else {
					itemTable[2] = 64;
				}
			} else if(delta>0) {
				if((itemTable[2] += 8)>64) {
					itemTable[2] = 0;
				}
			} else if((itemTable[2] -= 8)<0) {
				itemTable[2] = 64;
			}
			if(itemTable[2]==0) {
				itemTable[0] = 0;
			} else {
				itemTable[0] = 1;
			}
			updateMusicVolume(itemTable[2]);
		}
	}

	/** Draws an eight-step volume bar; level runs from 0 to 64. */
	private static void drawVolumeBar(int x, int y, int width, int height, int level) {
		int step = (width<<8)/8;
		for (int bar = 0; bar < 8; bar++) {
			if(level<<3>>6 > bar) {
				graphics.setColor(0xC8FC00);
			} else {
				graphics.setColor(0);
			}
			int barHeight;
			if((barHeight = (bar+1)*(height-2)/9)<=0) {
				barHeight = 1;
			}
			graphics.fillRect(x+bar*(step>>8), y+1+(height-2)-barHeight, (step>>8)-1, barHeight);
		}
	}

	/** Inserts a score into a high score table; returns its slot or -1 when it did not make the table. */
	private static int insertHighScore(int table, String name, int score, int value, int flags, String extra) {
		if(highScoreTable!=table || highScores==null) {
			loadHighScores(table);
		}
		int slot = -1;
		int i = 0;
		while (i < 10) {
			if(score<=highScores[i]) {
				i++;
				continue;
			}
			for (int j = 8; j >= i; j--) {
				for (int col = 0; col < 5; col++) {
					highScores[j+1+col*10] = highScores[j+col*10];
				}
				for (int col = 0; col < 2; col++) {
					highScoreNames[j+1+col*10] = highScoreNames[j+col*10];
				}
			}
			highScores[i] = score;
			highScores[i+10] = i;
			highScores[i+20] = value;
			highScores[i+30] = (int) (System.currentTimeMillis()/1000L);
			highScores[i+40] = 0;
			highScoreNames[i] = name;
			highScoreNames[i+10] = "";
			slot = i;
			break;
		}
		if(slot<0) {
			return -1;
		}
		// recompute the shown places; equal flagged scores share a place
		int place = 1;
		int lastScore = -1;
		for (int k = 0; k < 10; k++) {
			if(highScores[k]==lastScore && highScores[k+40]!=0) {
				highScores[k+10] = place;
			} else {
				highScores[k+10] = k+1;
				place = k+1;
				lastScore = highScores[k];
			}
		}
		saveHighScores();
		return slot;
	}

	/** Loads a high score table from its record; fills in the defaults when there is none. */
	private static boolean loadHighScores(int table) {
		if(highScores==null) {
			highScores = new int[50];
			highScoreNames = new String[20];
		}
		highScoreTable = table;
		byte[] data;
		if((data = loadRecord("420"+highScoreTable))!=null) {
			try {
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < highScores.length; i++) {
					highScores[i] = stream.readInt();
				}
				for (int i = 0; i < highScoreNames.length; i++) {
					highScoreNames[i] = stream.readUTF();
				}
			} catch (Exception e) {}
			return true;
		}
		resetHighScores(table);
		return false;
	}

	private static boolean saveHighScores() {
		if(highScoreTable<0) {
			return false;
		}
		ByteArrayOutputStream stream;
		try {
			stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			for (int i = 0; i < highScores.length; i++) {
				out.writeInt(highScores[i]);
			}
			for (int i = 0; i < highScoreNames.length; i++) {
				out.writeUTF(highScoreNames[i]);
			}
		} catch (Exception e) {
			return false;
		}
		return saveRecord("420"+highScoreTable, stream.toByteArray());
	}

	/** Fills a high score table with its default entries and saves it. */
	private static void resetHighScores(int table) {
		if(highScores==null) {
			highScores = new int[50];
			highScoreNames = new String[20];
		}
		highScoreTable = table;
		for (int i = 0; i < 10; i++) {
			highScores[i+10] = i+1;
			highScores[i] = table==0 ? 940-i*37
					: table==1 ? -(58000+i*1198)
					: table==3 ? 240-i*5 : table==4 ? -(52500+i*718) : -(47500+i*1573);
			highScores[i+20] = table==1 ? (95000-(58000+i*1198))/148
					: table==3 ? 11200-i*250<<16
					: table==4 ? (65000-(52500+i*718))/50 : table==2 ? (75000-(47500+i*1573))/110 : -1;
			highScoreNames[i] = "AAA";
			highScores[i+40] = 0;
			highScores[i+30] = (int) (System.currentTimeMillis()/1000L);
			highScoreNames[i+10] = "";
		}
		saveHighScores();
	}

	private static void releaseHighScores() {
		if(highScores!=null) {
			for (int i = 0; i < 20; i++) {
				highScoreNames[i] = null;
			}
			highScores = null;
			highScoreNames = null;
		}
	}

	/** Builds the text of a high score table: place and name as label, score as value. */
	private static String formatHighScores(int table) {
		if(highScoreTable!=table) {
			loadHighScores(table);
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			buffer.append('\u0014');
			buffer.append(highScores[i+10]);
			buffer.append(' ');
			buffer.append(highScoreNames[i]);
			buffer.append('\u0015');
			buffer.append(highScores[i]);
		}
		return buffer.toString();
	}

	/**
	 * Wraps text into lines that fit the given width.
	 * '\u0014' starts a label column, '\u0015' separates a label from its value,
	 * '\u0016' resets the alignment and char 24 marks a line.
	 */
	private static void wrapText(int font, String text, int width, int height, boolean remember) {
		if(remember) {
			savedWrapFont = font;
			savedWrapText = text;
			savedWrapWidth = width;
			savedWrapHeight = height;
		}
		int pos = 0;
		int lineStart = -1;
		int lastSpace = -1;
		int align = 17;
		for (int i = 0; i < 100; i++) {
			lines[i] = null;
			lineValues[i] = null;
		}
		System.gc();
		wrapWidth = width;
		if((linesPerPage = height/getFontHeight(font))<1) {
			linesPerPage = 1;
		}
		lineCount = 0;
		String pairLabel = null;
		int pairStart = -1;
		int hasText = 0;
		for (int i = 0; i < 100; i++) {
			lineMarks[i] = -1;
		}
		int markValue = 0;
		int linesInBlock = 0;
		int blockStart = -1;
		for (; pos < text.length(); pos++) {
			int breakLine = 1;
			int splitWord = 0;
			int breakAt = pos;
			int nextAlign = -1;
			char ch;
			if((ch = text.charAt(pos))=='\n') {
				if(blockStart!=-1 && linesInBlock!=0) {
					linesInBlock--;
					for (; linesInBlock > 0; linesInBlock--) {
						lineMarks[blockStart+(linesInBlock-1)] = markValue;
					}
				}
				linesInBlock = 0;
				blockStart = -1;
			} else if(ch=='\u0014') {
				nextAlign = 20;
			} else if(ch=='\u0016') {
				nextAlign = 17;
			} else if(ch=='\u0015') {
				if(align==20 && pairStart<0) {
					pairLabel = text.substring(lineStart+1, pos);
					pairStart = pos;
					breakLine = 0;
					ch = ' ';
				} else {
					nextAlign = 24;
				}
			} else {
				hasText = 1;
				breakLine = 0;
			}
			if(hasText==0 && nextAlign!=-1) {
				align = nextAlign;
				breakLine = 0;
				nextAlign = -1;
				lineStart++;
			} else if(breakLine==0 && getTextWidth(font, text.substring(lineStart+1, pos+1))>=wrapWidth) {
				breakLine = 1;
				if(pairStart>=0) {
					breakAt = pairStart;
					pairStart = -1;
					nextAlign = 24;
				} else if(lastSpace!=-1) {
					breakAt = lastSpace;
				} else {
					breakAt = pos-1;
					splitWord = 1;
				}
			}
			if(ch==' ') {
				lastSpace = pos;
			}
			if(breakLine==0 && pos==text.length()-1) {
				breakLine = 1;
				breakAt = text.length();
			}
			if(breakLine!=0) {
				if(pairStart>=0) {
					lines[lineCount] = pairLabel;
					lineValues[lineCount] = text.substring(pairStart+1, breakAt);
					lineFlags[lineCount] = -65535;
					pairStart = -1;
				} else {
					lines[lineCount] = text.substring(lineStart+1, breakAt);
					lineFlags[lineCount] = align;
				}
				lineStart = breakAt;
				pos = breakAt;
				if(splitWord!=0) {
					lineStart--;
				}
				int markPos;
				if((markPos = lines[lineCount].indexOf(24))!=-1) {
					markValue++;
					lines[lineCount] = lines[lineCount].substring(0, markPos)+lines[lineCount].substring(markPos+1);
					blockStart = lineCount;
					lineCount--;
				}
				linesInBlock++;
				lineCount++;
				lastSpace = -1;
				hasText = 0;
				if(nextAlign!=-1) {
					align = nextAlign;
				}
				int lineWidth;
				if((lineWidth = getTextWidth(font, lines[lineCount-1]))>maxLineWidth) {
					maxLineWidth = lineWidth;
				}
			}
		}
		pageCount = 0;
		while (pageCount*linesPerPage<lineCount) {
			pageCount++;
		}
		maxScrollLine = lineCount-linesPerPage;
		System.gc();
	}

	/** Draws one page of wrapped lines starting at the given line. */
	private static void drawTextLines(int font, int x, int y, int firstLine) {
		int line = firstLine;
		while (line < firstLine+linesPerPage && line < lineCount) {
			if(line>=0 && line<100) {
				int flags = lineFlags[line];
				int lineX = x;
				int isPair = 0;
				if(flags==-65535) {
					flags = 20;
					isPair = 1;
				}
				if((flags&1)!=0) {
					lineX = x+(wrapWidth>>1);
				}
				if((flags&8)!=0) {
					lineX = x+wrapWidth;
				}
				int fontHeight = getFontHeight(0);
				if(lineMarks[line]!=-1) {
					if(highlightMarkedLines) {
						int color = graphics.getColor();
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(0, y, 240, fontHeight);
						graphics.setColor(color);
					}
				}
				drawText(0, lines[line], lineX, y, flags);
				if(isPair!=0) {
					drawText(0, lineValues[line], lineX+wrapWidth, y, 24);
				}
				y += getFontHeight(0);
				line++;
				continue;
			}
			line++;
		}
	}

	/** Scrolls the wrapped text one line down (key 2) or up (key 4); false at either end. */
	private static boolean scrollText(int key) {
		if(key==2 && ++textScroll>maxScrollLine) {
			textScroll = maxScrollLine;
			return false;
		}
		if(key==4 && --textScroll<0) {
			textScroll = 0;
			return false;
		}
		return true;
	}

}
