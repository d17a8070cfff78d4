import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int pngChunkOffset;
    private static int pngChunkLength;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] pngData = new byte[7671];
    private static int pngDataLength;
    private static int pngReadPos;
    private static byte[] pngOutput = new byte[7671];
    private static Image[] sprites = new Image[76];
    private static boolean[] spriteUsed;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int cachedColor = -1;
    private static int cachedFont = -1;
    private static Graphics graphics = null;
    private static int screenOffsetY = 0;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static int elapsedMillis;
    private static int gameTime;
    private static boolean blinkMenu;
    private static int blinkStartTime;
    private static int lastFrameTime;
    private static byte[] saveData;
    private static short[] dataTable;
    private static int[] dataOffsets;
    private static DataInputStream dataInput;
    private static String[] labels = new String[97];
    private static int[] keyTypedBuffer = new int[20];
    private static boolean[] keyBuffer = new boolean[110];
    private static boolean[] keyPressedBuffer = new boolean[20];
    private static int keyTypedCount = 0;
    private static boolean keyQueuedPressed;
    private static boolean frameReady = false;
    private static boolean repaintFlag;
    private static boolean rootMenuMode;
    private static boolean interactMode;
    private static boolean nowStartUp;
    private static boolean transistionExists;
    private static int pendingAction;
    private static int[] menuStack = new int[5];
    private static int[] mainMenuItems = new int[9];
    private static int menuDepth;
    private static int joypadMenuPos;
    private static int numMainMenuItems;
    private static int joypadState;
    private static int textScroll;
    private static int menuScroll;
    private static String[] playerNames;
    private static int nameCursor;
    private static int nameEntryMode;
    private static int lastDigitKey;
    private static int lastDigitTime;
    private static byte charCycleIndex;
    private static int playerCount;
    private static int maxPlayers;
    private static int transistion_current_page;
    private static int helpTextTop;
    private static int helpTextHeight;
    private static int transitionPageCount;
    private static int maxPage;
    private static int pageIndex;
    private static boolean actionKeyHeld;
    private static float playerZ;
    private static float effectTime;
    private static byte gamePhase;
    private static int comboCount;
    private static byte gameMode;
    private static byte[] stageTypes;
    private static byte stageIndex;
    private static byte stageState;
    private static boolean inputTaken;
    private static byte menuChoice;
    private static int stateStartTime;
    private static boolean quitRequested;
    private static boolean stageCleared;
    private static boolean pauseKeyPressed;
    private static boolean confirmKeyPressed;
    private static boolean anyKeyPressed;
    private static boolean paused;
    private static int helpScroll;
    private static World world;
    private static Mesh missMesh;
    private static int lastHitTarget;
    private static float hitProgress;
    private static float[][] targetPositions;
    private static Mesh[] targetMeshes;
    private static int inputPhase;
    private static int hitAnimFrom;
    private static int hitAnimTo;
    private static int missAnimFrom;
    private static int missAnimTo;
    private static int successAnimFrom;
    private static int successAnimTo;
    private static int failAnimFrom;
    private static int failAnimTo;
    private static int animFrom;
    private static int animTo;
    private static float effectDuration;
    private static boolean lastHitSuccess;
    private static boolean canHit;
    private static float speed;
    private static float hitRange;
    private static int currentTarget;
    private static int currentPrompt;
    private static int missCount;
    private static int expectedKey;
    private static int[] targetStates;
    private static int[] promptStates;
    private static int[] promptTimes;
    private static float[] promptAngles;

    private static short[] readShorts(int fileIndex, int offset, int byteCount, short[] target) {
        short[] values = new short[byteCount >> 1];

        try {
            openResource(new StringBuffer().append("b").append(fileIndex).toString(), (long) offset);

            for (int i = 0; i < byteCount >> 1; ++i) {
                values[i] = dataInput.readShort();
            }

            closeStream();
        } catch (Exception ex) {
            ;
        }

        return values;
    }

    private static void vibrate(int time) {
        if (saveData[1] != 0) {
            MainMidlet.display.vibrate(time);
        }
    }

    private static void clearStringRange(int i) {
        for (int j = dataTable[44 + i]; j < dataTable[44 + (i + 1)]; ++j) {
            labels[j] = null;
        }
    }

    private static void loadStringRange(int i) {
        if (labels[dataTable[44 + i]] != null) {
            ; // already loaded
        } else {
            try {
                openResource("l", (long) dataOffsets[i]);

                for (int j = dataTable[44 + i]; j < dataTable[44 + (i + 1)]; ++j) {
                    labels[j] = dataInput.readUTF();
                }

                closeStream();
            } catch (Exception ex1) {
            }
        }
    }

    private static String replacePlaceholder(String text, String replacement, int placeholder) {
        int placeholderPos;
        if ((placeholderPos = text.indexOf(new StringBuffer().append("%").append(placeholder).toString())) == -1) {
            return text;
        }
        else {
            String oyno;
            return oyno = new StringBuffer().append(text.substring(0, placeholderPos)).append(replacement).append(text.substring(placeholderPos + 2, text.length())).toString();
        }
    }

    private static String replacePlaceholders(String text, String[] replacements) {
        for (int i = 0; i < replacements.length; ++i) {
            text = replacePlaceholder(text, replacements[i], i + 1);
        }

        return text;
    }

    private static void resetKeyBuffer() {
        for (int i = 0; i < 110; ++i) {
            keyBuffer[i] = false;
        }

        keyTypedCount = 0;
    }

    public final void keyPressed(int keyCode) {
        if (keyCode + 50 >= 110 | keyCode < -50) {
            ;
        } else {
            keyQueuedPressed = true;
            if (keyTypedCount >= 19) {
                resetKeyBuffer();
            }

            keyCode += 50;
            keyTypedBuffer[keyTypedCount] = keyCode;
            keyPressedBuffer[keyTypedCount] = true;
            ++keyTypedCount;
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 | keyCode < -50) {
            ;
        } else {
            keyQueuedPressed = true;
            if (keyTypedCount >= 19) {
                resetKeyBuffer();
            }

            keyCode += 50;
            keyTypedBuffer[keyTypedCount] = keyCode;
            keyPressedBuffer[keyTypedCount] = false;
            ++keyTypedCount;
        }
    }

    private static void handleInput() {
        for (int popo = 0; popo < keyTypedCount; ++popo) {
            int key = keyTypedBuffer[popo];
            if (keyPressedBuffer[popo]) {
                keyBuffer[key] = true;
                if (!interactMode) {
                    final byte[] cyclicKeys_Group = new byte[]{0, 2, 17, 21, 25, 29, 33, 37, 42, 46, 51};
                    final char[] keyCodesconvert = new char[]{' ', '0', '.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>', 'a', 'b', 'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r', 's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'};

                    if (transistionExists) {
                        if (isKeyInGroup(key, 262148)) {
                            menuHandleSelection_NoWrap(14, 1);
                        }

                        if (isKeyInGroup(key, 43)) {
                            menuHandleSelection_NoWrap(15, 1);
                        }

                        if (isKeyInGroup(key, 131072) && --transistion_current_page < 0) {
                            transistion_current_page = 0;
                        }

                        if (isKeyInGroup(key, 131074) && ++transistion_current_page >= transitionPageCount - 1) {
                            transistion_current_page = transitionPageCount - 1;
                        }
                    } else if (nowStartUp) {
                        if (isKeyInGroup(key, 327690)) {
                            nowStartUp = false;
                            unloadFrame(6);
                            clearStringRange(3);
                            loadMenu();
                            resetKeyBuffer();
                        }
                    } else {
                        switch (joypadState) {
                            case 0: // main menu
                                {
                                    int dir = 0;
                                    if (isKeyInGroup(key, 131072)) {
                                        dir = -1;
                                    }
                                    if (isKeyInGroup(key, 131074)) {
                                        dir = 1;
                                    }

                                    // keep moving past entries whose flag is set
                                    while (dir != 0) {
                                        blinkMenu = true;
                                        blinkStartTime = elapsedMillis;
                                        if ((joypadMenuPos += dir) < 0) {
                                            joypadMenuPos = numMainMenuItems - 1;
                                        }

                                        if (joypadMenuPos >= numMainMenuItems) {
                                            joypadMenuPos = 0;
                                        }

                                        if (dataTable[258 + ((mainMenuItems[joypadMenuPos] << 2) + 2)] == 0) {
                                            dir = 0;
                                        }
                                    }

                                    int action = mainMenuItems[joypadMenuPos];
                                    if (!isKeyInGroup(key, 262148) && !isKeyInGroup(key, 131087) && !isKeyInGroup(key, 131089)) {
                                        break;
                                    }

                                    int selectionType = 1;
                                    if (!isKeyInGroup(key, 262148)) {
                                        if (isKeyInGroup(key, 131087)) {
                                            selectionType = 2;
                                        } else if (isKeyInGroup(key, 131089)) {
                                            selectionType = 3;
                                        }
                                    }

                                    menuHandleSelection_NoWrap(action, selectionType);
                                    break;
                                }
                            case 1: // text pages
                                {
                                    int page = menuStack[menuDepth];
                                    boolean handled;
                                    if (page == 6) {
                                        if (isKeyInGroup(key, 131074)) {
                                            if (pageIndex < maxPage) {
                                                changePage(2);
                                            }
                                        } else if (isKeyInGroup(key, 131072)) {
                                            if (pageIndex > 0) {
                                                changePage(4);
                                            }
                                        } else if (isKeyInGroup(key, 43)) {
                                            pageBack();
                                        } else if (isKeyInGroup(key, 262148)) {
                                            if (page == 6) {
                                                pageConfirm();
                                            } else {
                                                selectPageItem();
                                            }
                                        }
                                        handled = true;
                                    } else {
                                        handled = false;
                                    }

                                    if (!handled) {
                                        if (isKeyInGroup(key, 131074)) {
                                            textScroll++;
                                        }
                                        if (isKeyInGroup(key, 131072)) {
                                            textScroll--;
                                        }
                                        if (textScroll > maxPage) {
                                            textScroll = maxPage;
                                        }
                                        if (textScroll < 0) {
                                            textScroll = 0;
                                        }
                                        break;
                                    }
                                    continue;
                                }
                            case 2:
                                {
                                    int page = menuStack[menuDepth];
                                    if (isKeyInGroup(key, 43)) {
                                        menuHandleSelection_NoWrap(13, 1);
                                    } else if (page == 8) {
                                        processKey(key);
                                    }

                                    if (!isKeyInGroup(key, 131072) && !isKeyInGroup(key, 131074)) {
                                        continue;
                                    }

                                    blinkMenu = true;
                                    blinkStartTime = elapsedMillis;
                                    continue;
                                }
                            case 3: // player names
                                {
                                    if (nameEntryMode == 1) {
                                        if (isKeyInGroup(key, 43)) {
                                            menuHandleSelection_NoWrap(13, 1);
                                            continue;
                                        }

                                        if (isKeyInGroup(key, 131072)) {
                                            if (--nameCursor < -2) {
                                                nameCursor = playerCount - 1;
                                            }
                                            blinkMenu = true;
                                            continue;
                                        }

                                        if (isKeyInGroup(key, 131074)) {
                                            if (++nameCursor == playerCount) {
                                                nameCursor = -2;
                                            }
                                            blinkMenu = true;
                                            continue;
                                        }

                                        // row -1 changes the number of players
                                        if (nameCursor == -1) {
                                            if (isKeyInGroup(key, 131089)) {
                                                if (--playerCount == 0) {
                                                    playerCount = maxPlayers;
                                                }
                                                blinkMenu = true;
                                                continue;
                                            }

                                            if (!isKeyInGroup(key, 131087) && !isKeyInGroup(key, 262148)) {
                                                continue;
                                            }

                                            if (++playerCount > maxPlayers) {
                                                playerCount = 1;
                                            }
                                            blinkMenu = true;
                                            continue;
                                        }

                                        if (isKeyInGroup(key, 262148)) {
                                            // row -2 stores the names and leaves
                                            if (nameCursor == -2) {
                                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                DataOutputStream output = new DataOutputStream(stream);
                                                try {
                                                    output.writeByte(playerCount);
                                                    for (int i = 0; i < playerCount; i++) {
                                                        String name = playerNames[i];
                                                        if ("".equals(name)) {
                                                            name = new StringBuffer().append("playman").append(i + 1).toString();
                                                        }
                                                        output.writeUTF(name);
                                                    }
                                                } catch (Exception ex) {
                                                }

                                                saveRecord("mrgdefnames", stream.toByteArray());
                                                menuHandleSelection_NoWrap(mainMenuItems[0], 1);
                                                continue;
                                            }

                                            if (nameCursor >= 0) {
                                                if (playerNames[nameCursor].startsWith("playman")) {
                                                    playerNames[nameCursor] = "";
                                                }
                                                nameEntryMode = 2;
                                                charCycleIndex = 0;
                                            }
                                        }
                                        continue;
                                    }

                                    if (isKeyInGroup(key, 46)) {
                                        lastDigitKey = -1;
                                        continue;
                                    }

                                    // multi-tap text entry on the digit keys
                                    int digit;
                                    if ((digit = digitKeyIndex(key)) != -1) {
                                        String name = playerNames[nameCursor];
                                        if (lastDigitKey == digit && elapsedMillis - lastDigitTime < 1000) {
                                            if (++charCycleIndex == cyclicKeys_Group[digit + 1] - cyclicKeys_Group[digit]) {
                                                charCycleIndex = 0;
                                            }
                                            if (name.length() > 0) {
                                                name = name.substring(0, name.length() - 1);
                                            }
                                            playerNames[nameCursor] = new StringBuffer().append(name).append(keyCodesconvert[cyclicKeys_Group[digit] + charCycleIndex]).toString();
                                        } else if (lastDigitKey != digit || elapsedMillis - lastDigitTime >= 1000) {
                                            charCycleIndex = 0;
                                            if (name.length() == 8) {
                                                name = name.substring(0, name.length() - 1);
                                            }
                                            playerNames[nameCursor] = new StringBuffer().append(name).append(keyCodesconvert[cyclicKeys_Group[digit] + charCycleIndex]).toString();
                                        }

                                        lastDigitTime = elapsedMillis;
                                        lastDigitKey = digit;
                                        continue;
                                    }

                                    if (isKeyInGroup(key, 262148)) {
                                        if (playerNames[nameCursor].length() == 0) {
                                            playerNames[nameCursor] = new StringBuffer().append("playman").append(nameCursor + 1).toString();
                                        }
                                        nameEntryMode = 1;
                                        blinkMenu = true;
                                        continue;
                                    }

                                    if (isKeyInGroup(key, 131091)) {
                                        if (playerNames[nameCursor].length() > 0) {
                                            playerNames[nameCursor] = playerNames[nameCursor].substring(0, playerNames[nameCursor].length() - 1);
                                            charCycleIndex = 0;
                                            blinkMenu = true;
                                        }
                                        lastDigitTime = elapsedMillis;
                                        lastDigitKey = -1;
                                    }
                                    continue;
                                }
                            default:
                                break;
                        }

                        if (isKeyInGroup(key, 43)) {
                            if (menuDepth == 0) {
                                if (rootMenuMode) {
                                    menuHandleSelection_NoWrap(11, 1);
                                } else {
                                    menuHandleSelection_NoWrap(5, 1);
                                }
                            } else {
                                menuHandleSelection_NoWrap(13, 1);
                            }
                        }
                    }
                } else {
                    confirmKeyPressed = isKeyInGroup(key, 196637);
                    pauseKeyPressed = isKeyInGroup(key, 131104);
                    anyKeyPressed = isKeyInGroup(key, 327690);
                    if (pauseKeyPressed && !confirmKeyPressed && stageState != 10) {
                        paused = true;
                        openPauseMenu();
                    } else if (gamePhase != 9 && gamePhase != 10 && gamePhase != 8) {
                        byte stageType = stageTypes[stageIndex];
                        if (gamePhase == 6) {
                            if (helpTextHeight > helpTextTop && (stageState == 1 || stageState == 9 || stageState == 6 || stageState == 7 || stageState == 8 || gamePhase == 8
                                    || gamePhase == 9)) {
                                if (isKeyDown(131097) && helpScroll > 0) {
                                    helpScroll--;
                                }
                                if (isKeyDown(131099) && helpScroll < maxPage) {
                                    helpScroll++;
                                }
                            }

                            if (stageState != 9 && stageState != 1) {
                                if (stageState == 2 && anyKeyPressed) {
                                    stageState = 3;
                                    inputTaken = false;
                                    stateStartTime = gameTime;
                                } else if (stageState == 4 && !pauseKeyPressed) {
                                    switch (stageType) {
                                        case 1:
                                            {
                                                boolean leftHit = isKeyInGroup(key, 131095);
                                                boolean rightHit = isKeyInGroup(key, 131093);
                                                if (inputPhase == 1 && (leftHit || rightHit)) {
                                                    inputTaken = true;
                                                    if ((leftHit && expectedKey == 0 || rightHit && expectedKey == 1) && canHit) {
                                                        playSound(8, 1);
                                                        if (speed < 9.28F) {
                                                            speed = 9.28F;
                                                        } else if ((speed += 1.74F) > 26.68F) {
                                                            speed = 26.68F;
                                                        }
                                                        targetStates[currentTarget] = 1;
                                                        animFrom = hitAnimFrom;
                                                        animTo = hitAnimTo;
                                                        effectDuration = 1.5F;
                                                        effectTime = 0.0F;
                                                        lastHitSuccess = true;
                                                        lastHitTarget = currentTarget;
                                                        hitProgress = 0.0F;
                                                        inputPhase = 0;
                                                    } else {
                                                        float distance;
                                                        if ((distance = targetPositions[currentTarget][2] - playerZ) < hitRange * 0.8F) {
                                                            if ((speed -= 4.64F) < 9.28F) {
                                                                speed = 9.28F;
                                                            }
                                                            vibrate(100);
                                                            playSound(9, 1);
                                                            targetStates[currentTarget] = 2;
                                                            animFrom = missAnimFrom;
                                                            animTo = missAnimTo;
                                                            effectDuration = 1.5F;
                                                            effectTime = 0.0F;
                                                            lastHitSuccess = false;
                                                            // swap the target for a copy of the miss mesh
                                                            world.removeChild(targetMeshes[currentTarget]);
                                                            targetMeshes[currentTarget] = (Mesh) missMesh.duplicate();
                                                            world.addChild(targetMeshes[currentTarget]);
                                                            targetMeshes[currentTarget].setRenderingEnable(true);
                                                            targetMeshes[currentTarget].setScale(1.0F * 2.2F, 1.0F * 2.2F * 0.5F, 1.0F * 2.2F);
                                                            targetMeshes[currentTarget].setTranslation(targetPositions[currentTarget][2] + 1.0F * -22.5F,
                                                                    targetPositions[currentTarget][0], targetPositions[currentTarget][1]);
                                                            inputPhase = 0;
                                                        }
                                                    }
                                                } else if (inputPhase == 2 && currentPrompt >= 0) {
                                                    int digit;
                                                    if ((digit = digitKeyIndex(key)) != -1 && expectedKey == digit - 1) {
                                                        playSound(13, 1);
                                                        vibrate(100);
                                                        promptStates[currentPrompt] = 1;
                                                        promptAngles[currentPrompt] = -1.0F;
                                                        promptTimes[currentPrompt] = gameTime;
                                                        animFrom = successAnimFrom;
                                                        animTo = successAnimTo;
                                                        effectDuration = 3.0F;
                                                        effectTime = 0.0F;
                                                        nextPrompt();
                                                    } else {
                                                        promptStates[currentPrompt] = 2;
                                                        promptAngles[currentPrompt] = nextRandom() % 360;
                                                        playSound(14, 1);
                                                        missCount++;
                                                        promptTimes[currentPrompt] = gameTime;
                                                        animFrom = failAnimFrom;
                                                        animTo = failAnimTo;
                                                        effectDuration = 3.0F;
                                                        effectTime = 0.0F;
                                                        nextPrompt();
                                                    }
                                                }
                                                resetKeyBuffer();
                                                break;
                                            }
                                        case 3:
                                            {
                                                actionKeyHeld = isKeyInGroup(key, 131106);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                } else if (stageState == 11 && anyKeyPressed) {
                                    startNextRound();
                                } else if (gameMode == 3 && (stageState == 4 || stageState == 11)) {
                                    if (isKeyInGroup(key, 44)) {
                                        finishRound(!stageCleared || menuChoice == -1);
                                        returnToMap();
                                    } else if (isKeyInGroup(key, 43)) {
                                        quitRequested = true;
                                    }
                                } else if (stageState == 10) {
                                    if (isKeyInGroup(key, 44)) {
                                        finishRound(!stageCleared || menuChoice == -1);
                                        returnToMap();
                                    } else if (isKeyInGroup(key, 43)) {
                                        quitRequested = true;
                                    }
                                } else if (!confirmKeyPressed && pauseKeyPressed || stageState != 6 && stageState != 8 && stageState != 7) {
                                    if (pauseKeyPressed) {
                                        paused = true;
                                        openPauseMenu();
                                    }
                                } else {
                                    processKey(key);
                                    resetKeyBuffer();
                                }
                            } else if (confirmKeyPressed) {
                                closeMessage();
                                // the stage help is shown once, or every time in mode 3
                                if (stageState == 1 && (gameMode == 3 || saveData[stageType + 4 - 1] == 0)) {
                                    showMessage(0, labels[stageType + 61 - 1], 210, 319 - fontHeight(1024) - 20 - 81, true);
                                    helpScroll = 0;
                                    stageState = 9;
                                    saveData[stageType + 4 - 1] = 1;
                                } else {
                                    returnToMap();
                                    if (!stageCleared) {
                                        comboCount = 0;
                                    }
                                }
                            }
                        }
                    } else if (!confirmKeyPressed && pauseKeyPressed) {
                        paused = true;
                        openPauseMenu();
                    } else if (gamePhase == 10 && anyKeyPressed) {
                        gamePhase = 8;
                        stageState = 0;
                        resetRound();
                    } else {
                        processKey(key);
                    }
                }
            } else if (keyBuffer[key]) {
                keyBuffer[key] = false;
            }
        }

        keyTypedCount = 0;
    }

    // values of 65536 and above hold a key count in the high half and an offset into dataTable in the low half
    private static boolean isKeyDown(int index) {
        if (index < 65536) {
            return index < 110 ? keyBuffer[index] : false;
        } else {
            for (int i = 0; i < index >> 16; ++i) {
                short key;
                if ((key = dataTable[(index & '\uffff') + i]) < 110 && keyBuffer[key]) {
                    return true;
                }
            }

            return false;
        }
    }

    private static boolean isKeyInGroup(int key, int index) {
        if (index < 65536) {
            if (key == index) {
                return true;
            } else {
                return false;
            }
        } else {
            for (int i = 0; i < index >> 16; ++i) {
                if (dataTable[(index & '\uffff') + i] == key) {
                    return true;
                }
            }

            return false;
        }
    }

    private static int digitKeyIndex(int key) {
        int keyIndex;
        if ((keyIndex = key - 98) >= 0 && keyIndex <= 9) {
            return keyIndex;
        } else {
            return -1;
        }
    }

    private void refresh() {
        repaintFlag = false;
        frameReady = true;
        super.repaint();
        super.serviceRepaints();
    }
}
