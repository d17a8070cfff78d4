import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pngCrcTable;
    private static int pngCrc;
    private static int pngOffset;
    private static byte[] plteTag = "PLTE".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean crcTableReady = false;
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] resourceBuffer = new byte[7671];
    private static int resourceSize;
    private static byte[] resourceBackup = new byte[7671];
    private static int[] resourceOffsets = new int[76];
    private static VolumeControl volumeControl;
    private static Player[] soundPlayers;
    private static PlayerListener soundListener = new SoundListener();
    private static int currentSound;
    private static Font font = Font.getFont(0, 0, 8);
    private static int softKeyBlink;
    private static int pressedKey = -1;
    private static int heldKey = -1;
    private static Graphics screenGraphics = null;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = 240;
    private static int clipHeight = 320;
    private static int timeMillis;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static byte[] settings;
    private static short[] menuData;
    private static byte defaultVolume;
    private static String[] texts = new String[97];
    private static Graphics graphics;
    private static boolean resumeGame;
    private static boolean splashActive;
    private static boolean repaintNeeded;
    private static boolean menuActive;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static boolean leaveMenu;
    private static boolean inRace;
    private static boolean dialogOpen;
    private static boolean sceneLoaded;
    private static boolean menuPrepared;
    private static int pendingIndex;
    private static String dialogText;
    private static int[] menuStack = new int[5];
    private static int[] savedRows = new int[5];
    private static int[] menuOrder = new int[9];
    private static int menuDepth;
    private static int selectedRow;
    private static int itemCount;
    private static int menuType;
    private static int menuTitle;
    private static int topRow;
    private static int startMenu;
    private static int resumeMenu;
    private static int textScroll;
    private static int visibleRows;
    private static int cursorY;
    private static String[] playerNames;
    private static int nameRow;
    private static int nameColumn;
    private static int lastNameKey;
    private static int lastNameKeyTime;
    private static int nameTopRow;
    private static int visibleNameRows;
    private static int playerCount;
    private static int maxPlayers;
    private static int dialogChoice;
    private static int activeRecord;
    private static int[] flakeX;
    private static int[] flakeY;
    private static byte[] flakeType;
    private static byte gameState;
    private static Competitor[] competitors;
    private static int competitorCount;
    private static int finishedCount;
    private static byte playMode;
    private static byte[] trackOrder;
    private static byte trackIndex;
    private static byte resultPage;
    private static int clearColor;
    private static boolean roundStarting;
    private static boolean quickStart;
    private static boolean raceRunning;
    private static float[] translationBuffer;
    private static World world;
    private static boolean sceneReady;
    private static Transform cameraTransform;
    private static Node firstMarker;
    private static Node secondMarker;
    private static Node[] slopeSegments;
    private static int animTicks;
    private static float segmentStepX;
    private static float segmentStepZ;
    private static float segmentStepY;

    public static void stopGame() {
        gameThread = null;
        stopSound();
        saveSettings();
    }

    private static void exitApp() {
        midlet.destroyApp(false);
    }

    private static void enterMenu() {
        splashActive = false;
        menuActive = true;
        openMenu();
    }

    private static void openMenu() {
        if (inRace) {
            showLoading(6);
            setScreen(3);
            settings[0] = 0;
            confirmItem(9);
            return;
        }
        visibleRows = (319 - fontHeight(1024) - 20 - 81) / fontHeight(0);
        leaveMenu = false;
        menuDepth = -1;
        if (resumeGame) {
            if (resumeMenu != -1) {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                pushMenu(2);
            }
            stopSound();
            return;
        }
        setScreen(0);
        if (!menuPrepared) {
            // hide the "more games" entry when the descriptor has no URL for it
            try {
                String url;
                if ((url = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || url.equals("")) {
                    menuData[324] = 2;
                }
            } catch (Exception e) {
                menuData[324] = 2;
            }
            int anchorIndex = findItem(0, 3);
            short mainMenu = menuData[241];
            short followingItem = menuData[153 + (mainMenu + 4 + anchorIndex)];
            int insertAt = findItem(0, followingItem);
            short menuStart = menuData[0 + 241];
            // place item 16 where the entry after item 3 stood, shifting the rest down
            for (int i = menuData[153 + (menuStart + 2)] - 1; i > insertAt; i--) {
                menuData[153 + (menuStart + i + 3)] = menuData[153 + (menuStart + i + 2)];
            }
            menuData[153 + (menuStart + insertAt + 3)] = (short) 16;
            if (!menuPrepared) {
                unloadImages(6);
                if (slopeSegments != null) {
                    for (int i = 0; i < slopeSegments.length; i++) {
                        slopeSegments[i] = null;
                    }
                }
                slopeSegments = null;
                firstMarker = null;
                secondMarker = null;
                cameraTransform = null;
                releaseScene();
                gameState = 2;
                startStage();
                clearColor = -7427351;
                menuPrepared = true;
            }
        }
        pushMenu(0);
        if (startMenu != -1) {
            pushMenu(startMenu);
            startMenu = -1;
        }
    }

    private static boolean updateMenu() {
        if (inRace) {
            if (!sceneLoaded && !dialogOpen) {
                showLoading(6);
                flakeX = new int[40];
                flakeY = new int[40];
                flakeType = new byte[40];
                for (int i = 0; i < 40; i++) {
                    flakeX[i] = nextRandom() % 360 << 8;
                    flakeY[i] = nextRandom() % 320 << 8;
                    flakeType[i] = (byte) (nextRandom() % 4);
                }
                animTicks = 0;
                World scene;
                Node slope = (Node) (scene = loadWorld("/slalomscene.m3g")).find(10);
                Node slopeEnd = (Node) scene.find(3);
                Node finishLine = (Node) scene.find(18);
                firstMarker = (Node) scene.find(15);
                secondMarker = (Node) scene.find(16);
                Node finishBanner = (Node) scene.find(32);
                Node segmentStartMark = (Node) scene.find(4);
                Node segmentEndMark = (Node) scene.find(5);
                Fog fog;
                (fog = new Fog()).setLinear(0.0F, 1000.0F);
                fog.setColor(-2133798688);
                for (int i = 0; i < ((Mesh) slope).getSubmeshCount(); i++) {}
                for (int i = 0; i < ((Mesh) slopeEnd).getSubmeshCount(); i++) {}
                prepareNode(slope);
                prepareNode(slopeEnd);
                prepareNode(segmentStartMark);
                prepareNode(segmentEndMark);
                // the distance between the two marks is the length of one slope segment
                segmentStepX = 0.0F;
                segmentStepZ = 0.0F;
                segmentStepY = 0.0F;
                segmentStartMark.getTranslation(translationBuffer);
                segmentStepX += translationBuffer[0];
                segmentStepZ += translationBuffer[2];
                segmentStepY += translationBuffer[1];
                segmentEndMark.getTranslation(translationBuffer);
                segmentStepX -= translationBuffer[0];
                segmentStepZ -= translationBuffer[2];
                segmentStepY -= translationBuffer[1];
                releaseScene();
                world = new World();
                addCamera();
                setBackground((String) null, 431358);
                setupCamera(90.0F, 2.5F, 5000.0F);
                Transform transform;
                (transform = new Transform()).setIdentity();
                slopeSegments = new Node[4];
                for (int i = 0; i < slopeSegments.length - 1; i++) {
                    slopeSegments[i] = (Node) slope.duplicate();
                    slopeSegments[i].setTransform(transform);
                    transform.postTranslate(segmentStepX, segmentStepY, segmentStepZ);
                    world.addChild(slopeSegments[i]);
                }
                int last = slopeSegments.length - 1;
                transform.postTranslate(0.0F, 0.0F, 0.0F);
                slopeSegments[slopeSegments.length - 2].getTranslation(translationBuffer);
                slopeSegments[last] = (Node) slopeEnd.duplicate();
                slopeSegments[last].setTranslation(translationBuffer[0] - segmentStepX, translationBuffer[1] - segmentStepY, translationBuffer[2] - segmentStepZ);
                world.addChild(slopeSegments[last]);
                prepareNode(firstMarker);
                prepareNode(secondMarker);
                prepareNode(finishLine);
                prepareNode(finishBanner);
                world.addChild(firstMarker);
                world.addChild(secondMarker);
                world.addChild(finishLine);
                world.addChild(finishBanner);
                slopeSegments[last - 1].getTranslation(translationBuffer);
                finishLine.setTranslation(translationBuffer[0] - segmentStepX, translationBuffer[1] - segmentStepY, translationBuffer[2] - segmentStepZ);
                finishBanner.setTranslation(translationBuffer[0] - segmentStepX, translationBuffer[1] - segmentStepY, translationBuffer[2] - segmentStepZ);
                sceneReady = true;
                initRace();
                stopSound();
                playSound(1, 1);
                sceneLoaded = true;
            }
            repaintNeeded = true;
            return true;
        }
        if (leaveMenu) {
            return false;
        }
        // keep the selected row inside the visible window
        while (topRow > selectedRow) {
            topRow--;
        }
        while (topRow + visibleRows <= selectedRow) {
            topRow++;
        }
        if (menuType == 0) {
            int lineHeight = fontHeight(0);
            cursorY = 81 + (selectedRow - topRow) * lineHeight;
        } else if (menuType == 3) {
            while (nameTopRow > nameRow) {
                nameTopRow--;
            }
            while (nameTopRow + visibleNameRows <= nameRow) {
                nameTopRow++;
            }
            cursorY = 81 + (nameRow - nameTopRow) * fontHeight(0);
        } else {
            cursorY = -1;
        }
        if (dialogOpen) {
            cursorY = -1;
        }
        repaintNeeded = true;
        return true;
    }

    // Returns true when the item may run now; otherwise opens its confirmation dialog.
    private static boolean confirmItem(int item) {
        short needsConfirm = menuData[258 + ((item << 2) + 1)];
        if (!dialogOpen && needsConfirm == 1) {
            dialogOpen = true;
            pendingIndex = item;
            dialogText = replaceToken(texts[24], texts[menuData[258 + ((item << 2) + 3)]], 1);
            wrapText(0, dialogText, 210, 319 - fontHeight(1024) - 20 - 81, false);
            dialogChoice = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short type = menuData[258 + (item << 2)];
        short value = menuData[258 + ((item << 2) + 1)];
        if (action == 1 && item == 16) {
            openMoreGames();
        }
        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            settings[value] = (byte) (1 - settings[value]);
            saveSettings();
            if (value == 0) {
                stopSound();
            }
            if (value == 1 && settings[1] != 0) {
                vibrate(200);
            }
        }
        if (type == 5) {
            if (action == 1) {
                adjustSetting(value, 100);
            }
            if (action == 2) {
                adjustSetting(value, 1);
            }
            if (action == 3) {
                adjustSetting(value, -1);
            }
            if (value == 0 && settings[value] == 0) {
                stopSound();
            }
            saveSettings();
        }
        if (type == 2 && action == 1 && confirmItem(item)) {
            if (item == 11) {
                leaveMenu = true;
            }
            if (item == 5) {
                exitApp();
            }
            if (item == 13) {
                popMenu();
            }
            if (item == 14) {
                activateItem(pendingIndex, 1);
                dialogOpen = false;
            }
            if (item == 15) {
                dialogOpen = false;
            }
            if (item == 7) {
                int record = activeRecord;
                for (int i = 0; i < 5; i++) {
                    resetRecord(i);
                }
                activeRecord = record;
            }
            if (item == 9) {
                settings[2] = defaultVolume;
                if (settings[2] == 0) {
                    settings[2] = 64;
                }
                settings[0] = 1;
                setVolume(settings[2]);
            }
        }
        if (type == 3 && action == 1 && confirmItem(item)) {
            if (item == 20) {
                competitorCount = playerCount;
                competitors = new Competitor[playerCount];
                if (playMode != 3) {
                    for (int i = 0; i < playerCount; i++) {
                        competitors[i] = new Competitor();
                        competitors[i].name = playerNames[i];
                        competitors[i].score = 0;
                        competitors[i].place = 0;
                        competitors[i].time = 0;
                        competitors[i].info = "";
                    }
                }
                gameState = 6;
                if (playMode == 1) {
                    trackOrder = new byte[]{1, 2, 3, 4};
                }
                startTournament();
                leaveMenu = true;
                return;
            }
            if (item == 17) {
                trackOrder = new byte[]{1, 2, 3, 4};
                playMode = 1;
                gameState = 5;
                pushMenu(15);
                return;
            }
            if (item == 18) {
                playMode = 2;
                pushMenu(16);
                return;
            }
            if (item == 19) {
                playMode = 3;
                competitorCount = 1;
                (competitors = new Competitor[1])[0] = new Competitor();
                competitors[0].name = "playman1";
                competitors[0].place = 0;
                competitors[0].score = 0;
                competitors[0].time = 0;
                competitors[0].info = "";
                competitors[0].penalties = 0;
                pushMenu(16);
                return;
            }
            if (item >= 21 && item <= 24) {
                trackOrder = new byte[]{(byte) (item - 21 + 1)};
                if (playMode != 3) {
                    gameState = 5;
                    pushMenu(15);
                    return;
                }
                gameState = 6;
                leaveMenu = true;
            } else {
                if (item == 12) {
                    leaveMenu = true;
                    if (playMode == 1 && trackIndex == trackOrder.length - 1 && finishedCount >= competitorCount) {
                        menuData[260] = 2;
                        writeRecord("pwgcontinue");
                    } else {
                        startStage();
                    }
                    roundStarting = true;
                    raceRunning = false;
                    return;
                }
                if (item == 0) {
                    trackOrder = new byte[]{1, 2, 3, 4};
                    playMode = 1;
                    gameState = 6;
                    quickStart = true;
                    leaveMenu = true;
                }
            }
        }
    }

    private static void loadMenu() {
        int menu = menuStack[menuDepth];
        short start = menuData[menu + 241];
        menuType = menuData[153 + start];
        menuTitle = menuData[153 + (start + 1)];
        itemCount = 0;
        topRow = 0;
        if (menuType == 0) {
            // list menu: collect the items that are not hidden
            for (int i = 3; i < menuData[153 + (start + 2)] + 3; i++) {
                short entry;
                if ((entry = menuData[153 + (start + i)]) != -1 && menuData[258 + ((entry << 2) + 2)] != 2) {
                    menuOrder[itemCount] = entry;
                    itemCount++;
                }
            }
            return;
        }
        if (menuType == 1) {
            String text = "";
            short source = menuData[153 + (start + 2)];
            short textIndex = menuData[153 + (start + 3)];
            switch (source) {
                case 1:
                    text = texts[textIndex];
                    if (menu == 3) {
                        text = text + "\n\n" + texts[2];
                    }
                    break;
                case 2:
                    if (textIndex < 256) {
                        text = getText(textIndex);
                    }
                    break;
                default:
                    break;
            }
            wrapText(0, text, 210, 319 - fontHeight(1024) - 20 - 81, false);
            textScroll = 0;
            itemCount++;
            return;
        }
        if (menuType == 3) {
            // player name entry
            maxPlayers = menuData[153 + (start + 2)];
            menuOrder[itemCount] = menuData[153 + (start + 4)];
            if (playerNames == null) {
                playerNames = new String[10];
            }
            nameRow = -2;
            nameColumn = 1;
            lastNameKey = -1;
            lastNameKeyTime = timeMillis;
            nameTopRow = -2;
            visibleNameRows = (319 - fontHeight(1024) - 20 - 81) / fontHeight(0);
            byte storedCount = 0;
            try {
                byte[] data;
                if ((data = readRecord("mrgdefnames")) != null) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    DataInputStream input;
                    storedCount = (input = new DataInputStream(stream)).readByte();
                    for (int i = 0; i < storedCount; i++) {
                        playerNames[i] = input.readUTF();
                    }
                }
            } catch (Exception e) {
                storedCount = 0;
            }
            for (int i = storedCount; i < 10; i++) {
                playerNames[i] = "playman" + (i + 1);
            }
            return;
        }
        if (menuType == 2) {
            if (menu == 8) {
                resultPage = 0;
                activeRecord = -1;
                buildResults();
            }
        }
    }

    private static void pushMenu(int menu) {
        if (menuDepth >= 0) {
            savedRows[menuDepth] = selectedRow;
        }
        menuDepth++;
        menuStack[menuDepth] = menu;
        selectedRow = 0;
        loadMenu();
    }

    private static void popMenu() {
        menuDepth--;
        selectedRow = savedRows[menuDepth];
        loadMenu();
    }

    private static int findItem(int menu, int item) {
        short start = menuData[menu + 241];
        for (int i = 0; i < menuData[153 + (start + 2)]; i++) {
            if (menuData[153 + (start + 3 + i)] == item) {
                return i;
            }
        }
        return -1;
    }

    private static void openMoreGames() {
        boolean mustExit;
        if (mustExit = platformRequestUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            exitApp();
        }
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        int y = 319 - fontHeight(1024) + (fontHeight(0) >> 1);
        int height;
        int halfWidth = height = fontHeight(0) >> 1;
        y--;
        graphics.setColor(6984);
        if (up) {
            fillTriangle(121 - halfWidth, y - 1, 121, y - height - 1, halfWidth + 121, y - 1);
        }
        if (down) {
            fillTriangle(121 - halfWidth, y + 1, 121, y + height + 1, halfWidth + 121, y + 1);
        }
        graphics.setColor(16777215);
        if (up) {
            drawTriangle(121 - halfWidth, y - 1, 121, y - height - 1, halfWidth + 121, y - 1);
        }
        if (down) {
            drawTriangle(121 - halfWidth, y + 1, 121, y + height + 1, halfWidth + 121, y + 1);
        }
    }

    private static void drawSoftKeys(int leftText, int rightText) {
        softKeyBlink = 0;
        graphics.setColor(16777215);
        if (leftText != -1) {
            drawString(1024, texts[leftText], 3, 319 - fontHeight(1024), 20);
        }
        if (rightText != -1) {
            drawString(1024, texts[rightText], 237, 319 - fontHeight(1024), 24);
        }
    }
}
