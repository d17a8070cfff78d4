import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[]                   intBuffer;
    private static int                     bitBuffer;
    private static int                     bitCount;
    private static byte[]                  plteChunk           = "PLTE".getBytes();
    private static byte[]                  iendChunk           = "IEND".getBytes();
    private static byte[]                  idatChunk           = "IDAT".getBytes();
    private static byte[]                  inflateBuffer       = new byte[4096];
    private static byte[]                  imageBuffer         = new byte[7671];
    private static byte[]                  tempBuffer          = new byte[7671];
    private static Player[]                players;
    private static int                     currentSound;
    private static int                     soundVolume;
    private static Font                    font                = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static int                     clipOffsetX;
    private static int                     clipOffsetY         = 0;
    private static Graphics3D              graphics3D;
    private static int                     lastFrameTime;
    private static int                     frameTime;
    private static int                     frameDelta;
    private static int                     averageDelta;
    private static int                     missCount;
    private static int                     frameCount;
    private static int                     sleepTime;
    private static int[]                   keyCodes            = new int[4];
    private static byte[]                  saveData;
    private static byte[]                  headerBytes;
    private static short[]                 dataTable;
    private static int[]                   dataOffsets;
    private static boolean                 initialized;
    private static byte                    mode;
    private static DataInputStream         dataInput;
    private static String[]                labels              = new String[97];
    private static int                     frameIndex          = 0;
    private static boolean                 inputPending;
    private static boolean                 frameReady;
    private static ByteArrayInputStream    loadBuffer;
    private static boolean                 hasSubmenu;
    private static boolean                 gameOver;
    private static boolean                 paused;
    private static boolean                 redrawRequested;
    private static boolean                 repaintNeeded;
    public static Thread                   gameThread;
    private static GameScreen              instance;
    private static boolean                 firstRun;
    private static boolean                 dialogOpen;
    private static boolean                 sceneLoaded;
    private static boolean                 introDone;
    private static String                  dialogText;
    private static int                     menuX;
    private static int                     menuY;
    private static int                     menuSubType;
    private static int                     aimY;
    private static int                     lastKey;
    private static int                     bottomY;
    private static int                     menuWidth;
    private static int                     menuHeight;
    private static int                     entryCount;
    private static int                     pendingCommand;
    private static int                     scrollOffset;
    private static int                     scrollLimit;
    private static int                     loadingTextX;
    private static int                     loadingTextY;
    private static int                     loadingTextAnchor;
    private static String                  loadingText;
    private static short[]                 trigTable;
    private static boolean                 gameRunning;
    private static boolean                 running2;
    private static boolean                 ready;
    private static boolean                 loaded;
    private static SkinnedMesh             playerMesh;
    private static Mesh                    skiMesh;
    private static Mesh                    rightArmMesh;
    private static Mesh                    leftArmMesh;
    private static float                   posY;
    private static float                   posZ;
    private static float                   posX;
    private static float                   startY;
    private static float                   trackOffsetX;
    private static float                   camY;
    private static float                   camZ;
    private static float                   camX;
    private static float                   poseTime;
    private static float                   poseBlend;
    private static int                     terrainStart;
    private static float                   clearance;
    private static float                   runSpeed;
    private static int                     runPhase;
    private static int                     stageTimer;
    private static byte                    sfxState;
    private static byte                    gamePhase;
    private static int                     competitorCount;
    private static int                     currentCompetitor;
    private static byte                    gameMode;
    private static byte[]                  eventSchedule;
    private static byte                    scriptPos;
    private static byte                    iconIndex;
    private static byte                    raceState;
    private static boolean                 timerRunning;
    private static String                  resultText;
    private static int                     stateStartTime;
    private static int                     raceStartTime;
    private static int                     bonusPoints;
    private static int                     raceTime;
    private static byte                    menuChoice;
    private static String                  finalResultText;
    private static boolean                 quitRequested;
    private static boolean                 continuing;
    private static byte[]                  levelData;
    private static boolean                 actionPressed;
    private static boolean                 actionReleased;
    private static boolean                 exitRequested;
    private static int                     menuState;
    private static float[]                 filterAlphas;
    private static float[]                 filterDenominators;
    private static float[]                 filterSpans;
    private static float[]                 inverseSquares;
    private static float[]                 filterScales;
    private static float[]                 inverseSpans;
    private static int                     filterCount;
    private static float[]                 blendBuffer;
    private static float[]                 maxStep;
    private static float[]                 stateA;
    private static float[]                 stateB;
    private static float[]                 suspensionVelocities;
    private static float[]                 position;
    private static int[]                   keyframeIndex;
    private static int[]                   highIndex;
    private static int[]                   prevIndex;
    private static float[]                 segmentPhase;
    private static float[]                 speed;
    private static float[]                 minDistance;
    private static float[]                 maxDistance;
    private static float[]                 interpBuffer;
    private static VertexArray             positionArray;
    private static VertexArray             texCoordArray;
    private static VertexArray             normalArray;
    private static VertexArray             colorArray;
    private static VertexBuffer            vertexBuffer;
    private static Mesh[]                  meshes;
    private static int                     meshCount;
    private static int                     activeCount;
    private static float[]                 translationBuffer;
    private static float[]                 cameraTarget;
    private static int                     viewX;
    private static int                     viewY;
    private static int                     canvasWidth;
    private static int                     canvasHeight;
    private static World                   world;
    private static Background              background;
    private static Light                   light;
    private static Camera                  camera;
    private static int                     animTime;
    private static boolean                 sceneBuilt;
    private static int                     cameraMode;
    private static boolean                 crouched;
    private static boolean                 flying;
    private static boolean                 jumpReset;
    private static boolean                 onRamp;
    private static float                   jumpDistance;
    private static float                   balance;
    private static float                   bodyLean;
    private static float                   leanRate;
    private static float                   lastPosY;
    private static float                   lastPosZ;
    private static float                   pitchAngle;
    private static float                   bodyTilt;
    private static float                   wobbleBody;
    private static float                   wobbleLeftArm;
    private static float                   wobbleRightArm;
    private static float                   skiHeight;
    private static float                   skiAngle;
    private static float                   acceleration;
    private static float                   approachOffset;
    private static float                   approachRate;
    private static float                   takeoffBlend;
    private static float                   zoomAmount;
    private static boolean                 zoomLocked;
    private static float                   cameraYaw;
    private static float                   cameraPitch;
    private static float                   followOffset;
    private static float                   approachCamScale;
    private static float                   flightCamScale;
    private static float                   zoomThreshold;
    private static float                   invClearance;
    private static int                     trackProgress;
    private static int                     speedReading;
    private static int                     steering;
    private static boolean[]               gatePassed;
    private static boolean                 atTrackEdge;
    private static Mesh                    startGateMesh;
    private static Mesh                    startBannerMesh;
    private static Mesh                    backdropMesh;
    private static int                     startPoseFrom;

    public final void run() {
        initialized = false;

        pendingCommand = -1;
        frameReady = true;
        try {
            openResource("i", 0L);
            headerBytes = new byte[18];
            readFully(0, 18, headerBytes);
            dataTable = new short[378];

            for (int i = 0; i < 378; i++) {
                dataTable[i] = dataInput.readShort();
            }

            dataOffsets = new int[40];

            for (int i = 0; i < 40; i++) {
                dataOffsets[i] = dataInput.readInt();
            }

            closeStream();
        } catch (IOException _ex) {
        }

        if (graphics3D == null) {
            graphics3D = Graphics3D.getInstance();
        }

        if (!initialized) {
            if ((saveData = readRecord("ropt")) != null && saveData.length == 18) {
            } else {
                saveData = new byte[18];

                for (int i = 0; i < 18; i++) {
                    saveData[i] = 0;
                }

                saveData[0] = 1;
                saveData[1] = 1;
                saveData[2] = 0;
            }

            mode = saveData[2];
            saveData[2] = 0;
            loadSound(1);
            loadStringRange(1);
            initialized = true;

            loadFrame(4);
            firstRun = true;

            aimY = -1;
            sceneLoaded = false;
            introDone = false;

            menuSubType = -1;
            lastKey = -1;
            bottomY = -1;
            dialogOpen = false;

            entryCount = 1;
            sfxState = 0;
            menuState = 0;

            if (trigTable == null) {
                // Fixed-point cosine table built with cos((n+1)x) = 2cos(x)cos(nx) - cos((n-1)x)
                int[] tableValues = new int[360];

                long prevA = 1073741824L;
                long curA = 1073578287L;
                tableValues[0] = (int) (prevA >> 14);
                tableValues[1] = (int) (curA >> 14);
                for (int i = 2; i < 90; i++) {
                    long nextA = (curA * 2147156574L >> 30) - prevA;
                    tableValues[i] = (int) (nextA >> 14);
                    prevA = curA;
                    curA = nextA;
                }
                tableValues[90] = 0;
                for (int i = 89; i > 0; i--) {
                    tableValues[i + 90] = -tableValues[90 - i];
                }
                tableValues[180] = -65536;
                for (int i = 179; i > 0; i--) {
                    tableValues[i + 180] = tableValues[180 - i];
                }
                trigTable = new short[360];
                for (int i = 0; i < 360; i++)
                {
                    trigTable[i] = (short) (tableValues[(i + 270) % 360] >> 2);
                }
            }

            exitRequested = false;
            sceneBuilt = false;
            levelData = null;
            iconIndex = 0;
            scriptPos = -1;
            competitorCount = 1;

            filterCount = 32;
            filterAlphas = new float[32];
            filterDenominators = new float[filterCount];
            filterSpans = new float[filterCount];
            inverseSquares = new float[filterCount];
            filterScales = new float[filterCount];
            inverseSpans = new float[filterCount];

            float step = 2.0F;
            float prevStep = 1.0F;
            for (int i = 0; i < filterCount; i++) {
                filterAlphas[i] = step * step;
                filterDenominators[i] = 1.0F / (step * step - prevStep * prevStep);
                filterSpans[i] = step;
                inverseSquares[i] = 1.0F / (step * step);
                filterScales[i] = 1.0F / (1.0F / (step * step) - 1.0F / (prevStep * prevStep));
                inverseSpans[i] = 1.0F / step;
                prevStep = step;
                step *= 2.0F;
            }

            blendBuffer = new float[10];
            maxStep = new float[3];
            gameRunning = false;
            running2 = false;
            ready = false;
            loaded = false;
            stateA = new float[4];
            stateB = new float[4];
            suspensionVelocities = new float[4];
            position = new float[4];
            keyframeIndex = new int[4];
            highIndex = new int[4];
            prevIndex = new int[4];
            segmentPhase = new float[4];
            speed = new float[4];
            minDistance = new float[4];
            maxDistance = new float[4];
            interpBuffer = new float[10];
            meshes = new Mesh[64];
            meshCount = 0;
            short[] quadPositions = {-1000, -1000, 0, 1000, -1000, 0, 1000, 1000, 0, -1000, 1000, 0};
            short[] quadTexCoords = {0, 0, 0x7FFF, 0, 0x7FFF, 0x7FFF, 0, 0x7FFF};
            short[] quadNormals = {0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127};
            byte[] quadColors = new byte[16];
            for (int i = 0; i < 16; i++) {
                quadColors[i] = -1;
            }
            int[] stripIndices = {0, 1, 3, 1, 2, 3};
            int[] stripLengths = {3, 3};
            float[] zeroVec = {0.0F, 0.0F, 0.0F, 0.0F};
            float[] scaleVec = {1.5259022e-05F, 1.5259022e-05F, 1.5259022e-05F, 1.5259022e-05F};
            positionArray = new VertexArray(4, 3, 2);
            texCoordArray = new VertexArray(4, 2, 2);
            normalArray = new VertexArray(4, 3, 2);
            colorArray = new VertexArray(4, 4, 1);
            positionArray.set(0, 4, quadPositions);
            texCoordArray.set(0, 4, quadTexCoords);
            normalArray.set(0, 3, quadNormals);
            colorArray.set(0, 4, quadColors);
            vertexBuffer = new VertexBuffer();
            vertexBuffer.setPositions(positionArray, 0.0005F, zeroVec);
            vertexBuffer.setTexCoords(0, texCoordArray, 3.0518044e-05F, scaleVec);
            vertexBuffer.setNormals(normalArray);
            vertexBuffer.setColors(colorArray);
            vertexBuffer.setDefaultColor(-1);
            new TriangleStripArray(stripIndices, stripLengths);
            translationBuffer = new float[3];
            cameraTarget = new float[3];
            world = null;
            background = new Background();
            camera = new Camera();
            light = new Light();
            light.setMode(128);
            light.setColor(0x00FFFFFF);
            light.setIntensity(1.0F);
            viewX = 0;
            viewY = 0;
            canvasWidth = 240;
            canvasHeight = 320;
            activeCount = 0;
            animTime = -10000;
        }

        hasSubmenu = false;
        gameOver = false;
        paused = false;
        redrawRequested = false;
        repaintNeeded = true;
        loadMenu();
        resetKeyBuffer();
        while (gameThread != null) {
            updateTiming();
            handleInput();
            if (gameThread == null) {
                return;
            }

            if (gameOver) {
                exitRequested = false;
                if (repaintNeeded) {
                    redrawRequested = true;
                }

                boolean keepPlaying;
                if (quitRequested) {
                    if (gameMode == 1) {
                        saveProgress();
                    }
                    stageTimer = 0;
                    keepPlaying = false;
                } else if (gamePhase == 8 || gamePhase == 10 || gamePhase == 9 || raceState == 7) {
                    redrawRequested = true;
                    keepPlaying = true;
                } else if (gamePhase == 6) {
                    if (raceState == 4 && !timerRunning && raceTime > 1000) {
                        timerRunning = true;
                    }
                    switch (eventSchedule[scriptPos]) {
                        case 1:
                            updateFirstDiscipline();
                            break;
                        case 2:
                            if (running2) {
                                if (raceState == 3 && frameTime - stateStartTime > 2000) {
                                    raceState = 4;
                                    raceStartTime = frameTime;
                                    raceActive = true;
                                    hudMessageType = 0;
                                    break;
                                }
                                if (raceState != 4) {
                                    if (!raceStarting && !raceActive) {
                                        break;
                                    }
                                } else {
                                    updateRaceTimer();
                                    if (raceTime >= 1000) {
                                        timerRunning = true;
                                    }
                                }
                                if (raceStarting) {
                                    poseBlend = 0.0F;
                                    runPhase = 1;
                                    hudCounter = 0;
                                }
                                float dt = frameDelta * 0.001F;
                                float positionBlend;
                                if ((positionBlend = 1.5F * dt) < 0.1F) {
                                    positionBlend = 0.1F;
                                }
                                if (positionBlend > 1.0F) {
                                    positionBlend = 1.0F;
                                }
                                float cameraBlend;
                                if ((cameraBlend = 5.0F * dt) < 0.1F) {
                                    cameraBlend = 0.1F;
                                }
                                if (cameraBlend > 0.65F) {
                                    cameraBlend = 0.65F;
                                }
                                float pitchBlend;
                                if ((pitchBlend = 5.0F * dt) < 0.1F) {
                                    pitchBlend = 0.1F;
                                }
                                if (pitchBlend > 1.0F) {
                                    pitchBlend = 1.0F;
                                }
                                if (hudMessageType != 0) {
                                    if (messageTimer > 0.0F) {
                                        messageTimer -= dt;
                                    } else {
                                        hudMessageType = 1;
                                    }
                                }
                                int nextPhase = -1;
                                if (runPhase == 1) {
                                    if (!raceStarting) {
                                        updateTrackPosition();
                                    }
                                    posX = trackStartX - trackProgress * 0.0475F;
                                    updateTrackHeight();
                                    targetPitch = trackSlope;
                                    leanValue = 0.0F;
                                    displaySpeed = 0.0F;
                                    posY = trackY;
                                    posZ = trackZ;
                                    if (poseBlend < 1.0F) {
                                        blendPose(playerMesh, poseBlend, startPoseFrom, startPoseTo, poseTime);
                                        poseBlend += 1.5F * dt;
                                    } else if (startPressed) {
                                        poseBlend = 0.0F;
                                        blendPose(playerMesh, 0.0F, basePoseFrom, basePoseTo, poseTime);
                                        raceStartTime = frameTime;
                                        hudMessageType = 1;
                                        terrainStart = -1;
                                        sectionIndex = -1;
                                        splitIndex = -2;
                                        gateIndex = -2;
                                        finishReached = false;
                                        skiing = true;
                                        updateTrackHeight();
                                        displaySpeed = 0.0F;
                                        nextPhase = 2;
                                    }
                                } else if (runPhase == 2) {
                                    if (finishReached) {
                                        skiing = false;
                                        hudMessageType = 0;
                                        nextPhase = 3;
                                    }
                                } else if (runPhase == 3) {
                                    // after the finish line the skier turns around and stops
                                    if (!spinDone) {
                                        if (turnAngle > 20.0F) {
                                            turnRate = 90.0F;
                                        } else if (turnAngle < -180.0F) {
                                            finishSpin();
                                            blendPose(playerMesh, 0.0F, startPoseFrom, startPoseTo, poseTime);
                                            turnRate = 0.0F;
                                            turnAngle = -180.0F;
                                            spinDone = true;
                                        } else if (turnAngle < -170.0F) {
                                            turnRate = 60.0F;
                                        } else if (turnAngle < -90.0F) {
                                            turnRate = 240.0F;
                                        }
                                    }
                                    if (turnAngle < -150.0F) {
                                        cameraBack -= 6.0F * dt;
                                        if ((cameraLift -= dt * 2.0F) < -5.0F) {
                                            cameraLift = -5.0F;
                                        }
                                    } else {
                                        cameraBack += 10.0F * dt;
                                    }
                                    if (spinDone && cameraBack < 4.0F) {
                                        cameraBack = 4.0F;
                                        targetPitch = 0.0F;
                                        turnRate = 0.0F;
                                        turnAngle = 180.0F;
                                        blendPose(playerMesh, 0.0F, startPoseFrom, startPoseTo, poseTime);
                                        nextPhase = 4;
                                    } else if (!spinDone) {
                                        updateTrackPosition();
                                        posX = trackStartX - trackProgress * 0.0475F;
                                        trackSlope = 0.0F;
                                        trackZ = finishZ;
                                        trackY = finishY;
                                        targetPitch = trackSlope;
                                        posY += (trackY - posY) * positionBlend;
                                        posZ += (trackZ - posZ) * pitchBlend;
                                        turnAngle -= turnRate * dt;
                                        boolean fast = (displaySpeed = (displaySpeed = speedReading) + (speedReading - displaySpeed) * positionBlend) > 25000.0F;
                                        int poseFrom = basePoseFrom;
                                        int poseTo = basePoseTo;
                                        if (fast) {
                                            poseBlend = (displaySpeed - 25000.0F) * 2.5e-05F;
                                        } else {
                                            poseFrom = leftPoseFrom;
                                            poseTo = leftPoseTo;
                                            if (turnAngle > 0.0F) {
                                                poseFrom = rightPoseFrom;
                                                poseTo = rightPoseTo;
                                            }
                                            poseBlend = turnAngle * 0.01F;
                                        }
                                        if (poseBlend < 0.0F) {
                                            poseBlend = 0.0F;
                                        }
                                        if (poseBlend > 1.0F) {
                                            poseBlend = 1.0F;
                                        }
                                        blendPose(playerMesh, poseBlend, poseFrom, poseTo, poseTime);
                                    }
                                } else if (runPhase == 4) {
                                    raceActive = false;
                                }
                                if (nextPhase >= 0) {
                                    runPhase = nextPhase;
                                }
                                sway = 0.0F;
                                if (skiing) {
                                    updateTrackPosition();
                                    posX = trackStartX - trackProgress * 0.0475F;
                                    posY += steering * 1.75F * 0.0475F * dt;
                                    updateTrackHeight();
                                    targetPitch = trackSlope;
                                    leanValue += (-steering - leanValue) * pitchBlend;
                                    displaySpeed += (speedReading - displaySpeed) * pitchBlend;
                                    posZ = trackZ;
                                    boolean fast = displaySpeed > 25000.0F;
                                    boolean veryFast = displaySpeed > 45000.0F;
                                    int poseFrom = basePoseFrom;
                                    int poseTo = basePoseTo;
                                    if (leanValue > 5.0F) {
                                        poseFrom = veryFast ? leftFastPoseFrom : leftPoseFrom;
                                        poseTo = veryFast ? leftFastPoseTo : leftPoseTo;
                                        poseBlend = (leanValue - 5.0F) * 0.0025F;
                                    } else if (leanValue < -5.0F) {
                                        poseFrom = veryFast ? rightFastPoseFrom : rightPoseFrom;
                                        poseTo = veryFast ? rightFastPoseTo : rightPoseTo;
                                        poseBlend = (-leanValue - 5.0F) * 0.0025F;
                                    } else if (fast) {
                                        poseBlend = (displaySpeed - 25000.0F) * 2.5e-05F;
                                    } else {
                                        poseBlend = 0.0F;
                                    }
                                    if (poseBlend < 0.0F) {
                                        poseBlend = 0.0F;
                                    } else if (poseBlend > 1.0F) {
                                        poseBlend = 1.0F;
                                    }
                                    blendPose(playerMesh, poseBlend, poseFrom, poseTo, poseTime);
                                    if ((sway = -steering * 0.001F) < -2.0F) {
                                        sway = -2.0F;
                                    }
                                    if (sway > 2.0F) {
                                        sway = 2.0F;
                                    }
                                    float travelled = abs(posX - trackOffsetX);
                                    float maxLateral = 85.0F;
                                    float lateral;
                                    if ((lateral = posY - trackY) < -maxLateral) {
                                        posY = trackY - maxLateral;
                                        atTrackEdge = true;
                                    } else if (lateral > maxLateral) {
                                        posY = trackY + maxLateral;
                                        atTrackEdge = true;
                                    } else {
                                        atTrackEdge = false;
                                    }
                                    if (sectionIndex < 0) {
                                        sectionIndex = 0;
                                    } else if (sectionIndex + 1 < sectionPositions.length && travelled - 50.0F > abs(sectionPositions[sectionIndex + 1][2] - trackOffsetX)) {
                                        if (sectionIndex == 0) {
                                            if (startGateMesh != null) {
                                                world.removeChild(startGateMesh);
                                            }
                                            if (startBannerMesh != null) {
                                                world.removeChild(startBannerMesh);
                                            }
                                        }
                                        nextSection();
                                    }
                                    if (splitIndex < -1) {
                                        splitIndex = -1;
                                    } else if (splitIndex + 1 < splitPositions.length && travelled > abs(splitPositions[splitIndex + 1][2] - trackOffsetX)) {
                                        if (++splitIndex + 1 >= splitPositions.length) {
                                            finishReached = true;
                                            finishY = trackY;
                                            finishZ = trackZ;
                                            int remaining;
                                            if ((remaining = 75000 - raceTime) <= 0) {
                                                bonusPoints = 0;
                                            } else {
                                                bonusPoints = remaining / 110;
                                            }
                                            finalResultText = resultText;
                                            setEntryData(-raceTime, bonusPoints, 0, raceTime < 60000 ? resultText.substring(3, resultText.length()) : resultText);
                                            stopSound();
                                            playSound(2, 1);
                                        } else {
                                            int split = splitIndex;
                                            int splitNumber = split + 1;
                                            messageLine1 = replacePlaceholder(labels[94], "" + splitNumber, 1);
                                            messageLine2 = "" + resultText;
                                            hudMessageType = 2;
                                            messageDuration = 2.0F;
                                            invMessageDuration = 1.0F / messageDuration;
                                            messageTimer = messageDuration;
                                            int time = raceTime;
                                            int difference = 0;
                                            if (split >= 0 && split <= 2) {
                                                // best split times are kept in the options record as seconds and hundredths
                                                if ((difference = saveData[12 + (split << 1)] * 1000 + saveData[12 + ((split << 1) + 1)] * 10
                                                        - time) > 0) {
                                                    byte seconds = (byte) (time / 1000);
                                                    byte hundredths = (byte) (time / 10 % 100);
                                                    saveData[12 + (split << 1)] = seconds;
                                                    saveData[12 + ((split << 1) + 1)] = hundredths;
                                                    splitDiffText = "- ";
                                                } else {
                                                    difference = -difference;
                                                    splitDiffText = "+ ";
                                                }
                                            }
                                            byte seconds = (byte) (difference / 1000);
                                            byte hundredths = (byte) (difference / 10 % 100);
                                            if (seconds < 10) {
                                                splitDiffText = splitDiffText + "0";
                                            }
                                            splitDiffText = splitDiffText + seconds + ":";
                                            if (hundredths < 10) {
                                                splitDiffText = splitDiffText + "0";
                                            }
                                            splitDiffText = splitDiffText + hundredths;
                                            playSound(10, 1);
                                        }
                                    }
                                    if (gateIndex < -1) {
                                        gateIndex = -1;
                                    } else if (gateIndex + 1 < gatePositions.length && travelled > abs(gatePositions[gateIndex + 1][2] - trackOffsetX)) {
                                        // gate meshes are reused in a ring: hide the one behind, show the one ahead
                                        int hideIndex = gateIndex - 1;
                                        int hideSlot = hideIndex % gateMeshes.length;
                                        if (hideIndex >= 0 && hideIndex < gateVisible.length) {
                                            ((Node) gateMeshes[hideSlot]).setRenderingEnable(false);
                                            gateVisible[hideIndex] = false;
                                        }
                                        int showIndex = ++gateIndex + 5 - 2;
                                        int showSlot = showIndex % gateMeshes.length;
                                        if (showIndex > gateIndex && showIndex < gateVisible.length && !gateVisible[showIndex] && gateMeshes[showSlot] != null) {
                                            ((Node) gateMeshes[showSlot]).setRenderingEnable(true);
                                            Transformable gate = gateMeshes[showSlot];
                                            gate.setTranslation(gatePositions[showIndex][2], gatePositions[showIndex][0], gatePositions[showIndex][1]);
                                            gateVisible[showIndex] = true;
                                        }
                                        float gateOffset;
                                        if ((gateOffset = posY - gatePositions[gateIndex][0]) >= -11.1375F && gateOffset <= 11.1375F) {
                                            hudMessageType = 3;
                                            messageDuration = 1.0F;
                                            invMessageDuration = 1.0F / messageDuration;
                                            messageTimer = messageDuration;
                                            if (gateIndex % 7 == 0) {
                                                messageLine1 = splitDiffText;
                                                messageLine2 = null;
                                            } else {
                                                messageLine1 = null;
                                                messageLine2 = null;
                                            }
                                            playSound(5, 1);
                                            gatePassed[gateIndex] = true;
                                        } else {
                                            // missed gate: five second penalty
                                            hudMessageType = 4;
                                            messageDuration = 1.0F;
                                            invMessageDuration = 1.0F / messageDuration;
                                            messageTimer = messageDuration;
                                            messageLine1 = replacePlaceholder(labels[92], "5", 1);
                                            messageLine2 = null;
                                            raceStartTime -= 5000;
                                            playSound(11, 1);
                                            vibrate(200);
                                            gatePassed[gateIndex] = false;
                                        }
                                    }
                                }
                                float offsetZ = cosDeg(trackSlope) * 4.65F;
                                float offsetX = sinDeg(trackSlope) * 4.65F;
                                float currentPitch = pitch += (targetPitch - pitch) * pitchBlend;
                                float heading = turnAngle;
                                playerMesh.setTranslation(posX + offsetX, posY, posZ + offsetZ);
                                setRotation(playerMesh, 0.0F, currentPitch, heading + 180.0F);
                                skiMesh.setTranslation(posX, posY, trackZ + 1.0F);
                                setRotation(skiMesh, 0.0F, trackSlope, heading + 180.0F);
                                cameraTargetY = posY;
                                cameraTargetZ = posZ + 11.0F;
                                camX = posX + 11.0F + cameraBack;
                                int segment;
                                if ((segment = findSegment(terrainSamples, camX, terrainStart - 3)) >= 0) {
                                    float sample = segmentValue(terrainSamples, terrainValues, camX, segment);
                                    float groundZ = interpolateGrid(terrainGrid, null, null, sample, segment, 1);
                                    if (cameraTargetZ < groundZ + 6.0F) {
                                        cameraTargetZ = groundZ + 6.0F;
                                    }
                                }
                                if (!raceStarting) {
                                    if (startPressed) {
                                        cameraTargetY -= sway * 15.0F;
                                    }
                                    camY += (cameraTargetY - camY) * cameraBlend;
                                    camZ = cameraTargetZ;
                                } else {
                                    camY = cameraTargetY;
                                    camZ = cameraTargetZ;
                                    raceStarting = false;
                                }
                                camera.setTranslation(camX, camY, camZ + cameraLift);
                                float cameraTilt = cameraBack * 0.25F - cameraLift * 2.75F;
                                backdropMesh.setTranslation(posX - 500.0F, posY, posZ + 100.0F);
                                alignCamera(backdropMesh);
                                rotateNode(camera, cameraTilt + -25.0F, 0.0F, 0.0F);
                            }
                            break;
                        case 3:
                            if (ready) {
                                if (raceState == 3) {
                                    raceState = 4;
                                    timerRunning = true;
                                    stateStartTime = frameTime;
                                }
                                if (raceState != 4 && !jumpReset) {
                                    break;
                                }
                                if (jumpReset) {
                                    runPhase = 1;
                                }
                                float dt;
                                updateJump(dt = frameDelta * 0.001F);
                                if (approachRate != 0.0F) {
                                    approachOffset += approachRate * dt;
                                }
                                if (approachOffset < -550.0F) {
                                    approachOffset = -550.0F;
                                }
                                if (approachOffset > 1550.0F) {
                                    approachOffset = 1550.0F;
                                }
                                if (leanRate != 0.0F) {
                                    bodyLean += leanRate * dt;
                                }
                                if (acceleration != 0.0F) {
                                    runSpeed += acceleration * dt;
                                }
                                if (runSpeed > 19.9F) {
                                    runSpeed = 19.9F;
                                }
                                if (runSpeed != 0.0F) {
                                    posY -= runSpeed * dt;
                                }
                                updateJumpState();
                                if (flying) {
                                    pitchAngle = -90.0F;
                                    if (jumpDistance >= 0.0F) {
                                        float deltaY = posY - lastPosY;
                                        float deltaZ = skiHeight - lastPosZ;
                                        jumpDistance = jumpDistance + sqrt(deltaY * deltaY + deltaZ * deltaZ) * 0.36F;
                                    } else {
                                        jumpDistance = 1.0F;
                                    }
                                    lastPosY = posY;
                                    lastPosZ = skiHeight;
                                    resultText = formatDistance((int) (jumpDistance * 100.0F));
                                } else if (onRamp) {
                                    posZ = skiHeight;
                                    float angle;
                                    if (takeoffBlend < 0.0F) {
                                        angle = skiAngle;
                                    } else {
                                        float flat = -90.0F;
                                        angle = flat + takeoffBlend * (skiAngle - flat);
                                    }
                                    pitchAngle = angle;
                                } else {
                                    pitchAngle = -90.0F;
                                }
                                float bodyAngle = -(pitchAngle + 90.0F);
                                float bodyWobble = 0.0F;
                                float leftArmWobble = 0.0F;
                                float rightArmWobble = 0.0F;
                                if (flying) {
                                    float wobble;
                                    bodyWobble = (wobble = 0.25F * abs(balance)) * wobbleBody;
                                    float armWobble;
                                    leftArmWobble = (armWobble = wobble * 2.0F) * wobbleLeftArm;
                                    rightArmWobble = armWobble * wobbleRightArm;
                                }
                                float offsetY = -cosDeg(bodyAngle - 90.0F) * 2.0F;
                                float offsetZ = -sinDeg(bodyAngle - 90.0F) * 2.0F;
                                float tilt = bodyAngle + (bodyTilt - 35.0F);
                                if (crouched && cameraMode == 6) {
                                    offsetZ -= 0.5F;
                                }
                                if (jumpReset) {
                                    jumpReset = false;
                                }
                                playerMesh.setTranslation(posX, posY + offsetY, posZ + offsetZ);
                                setRotation(playerMesh, tilt, bodyLean, -90.0F);
                                skiMesh.setTranslation(posX, posY - 1.5F, skiHeight);
                                setRotation(skiMesh, 90.0F - skiAngle, 0.0F, 0.0F);
                                setRotation(leftArmMesh, 0.0F, 0.0F, leftArmWobble);
                                setRotation(rightArmMesh, 0.0F, 0.0F, rightArmWobble);
                                playerMesh.postRotate(bodyWobble, 0.0F, 1.0F, 0.5F);
                                if (cameraMode == 0) {
                                    float step = dt * 2.0F;
                                    if (cameraPitch > step) {
                                        cameraPitch -= step;
                                    } else if (cameraPitch < -step) {
                                        cameraPitch += step;
                                    } else {
                                        cameraPitch = 0.0F;
                                    }
                                    if (cameraYaw > step) {
                                        cameraYaw -= step;
                                    } else if (cameraYaw < -step) {
                                        cameraYaw += step;
                                    } else {
                                        cameraYaw = 0.0F;
                                    }
                                } else if (cameraMode != 1) {
                                    if (cameraMode >= 2 && cameraMode <= 5) {
                                        float blend = -1.0F;
                                        float fromY = 0.0F;
                                        float fromZ = 0.0F;
                                        float fromX = 0.0F;
                                        float toY = 0.0F;
                                        float toZ = 0.0F;
                                        float toX = 0.0F;
                                        float fromYaw = 0.0F;
                                        float toYaw = 0.0F;
                                        if (cameraMode == 2) {
                                            fromY = 9.0F;
                                            fromZ = 15.0F;
                                            fromX = -5.0F;
                                            fromYaw = 0.0F;
                                            toY = 5.0F;
                                            toZ = 5.0F;
                                            toX = -5.0F;
                                            toYaw = 0.0F;
                                            blend = abs(posY - startY) * approachCamScale;
                                        } else if (cameraMode == 3) {
                                            fromY = 5.0F;
                                            fromZ = 5.0F;
                                            fromX = -5.0F;
                                            fromYaw = 0.0F;
                                            toY = -1.0F;
                                            toZ = 3.5F;
                                            toX = -12.5F;
                                            toYaw = -16.0F;
                                            blend = poseBlend;
                                        } else if (cameraMode == 4) {
                                            fromY = -1.0F;
                                            fromZ = 3.5F;
                                            fromX = -12.5F;
                                            fromYaw = -16.0F;
                                            blend = 0.0F;
                                        } else if (cameraMode == 5) {
                                            fromY = -1.0F;
                                            fromZ = 3.5F;
                                            fromX = -12.5F;
                                            fromYaw = -16.0F;
                                            toY = -8.5F;
                                            toZ = 9.0F;
                                            toX = -12.5F;
                                            toYaw = -10.0F;
                                            blend = abs(abs(posY - startY) - followOffset) * flightCamScale;
                                        }
                                        if (blend < 0.0F) {
                                            blend = 0.0F;
                                        }
                                        if (blend > 1.0F) {
                                            blend = 1.0F;
                                        }
                                        if (blend == 0.0F) {
                                            camY = posY + fromY;
                                            camZ = posZ + fromZ;
                                            camX = posX + fromX;
                                            cameraYaw = fromYaw;
                                        } else if (blend > 0.0F) {
                                            camY = posY + lerp(blend, fromY, toY);
                                            camZ = posZ + lerp(blend, fromZ, toZ);
                                            camX = posX + lerp(blend, fromX, toX);
                                            cameraYaw = lerp(blend, fromYaw, toYaw);
                                        }
                                    } else if (cameraMode == 6) {
                                        camY = posY + -12.5F;
                                        camZ = posZ + 7.5F;
                                        camX = posX + -7.0F;
                                        cameraYaw = 0.0F;
                                        cameraPitch = 10.0F;
                                    }
                                }
                                if (!zoomLocked && jumpDistance > 35.0F && clearance < zoomThreshold) {
                                    invClearance = 1.0F / clearance;
                                    zoomLocked = true;
                                }
                                if (zoomLocked) {
                                    if ((zoomAmount = 1.0F - clearance * invClearance) < 0.0F) {
                                        zoomAmount = 0.0F;
                                    }
                                } else if (zoomAmount > 0.0F) {
                                    zoomAmount -= dt * 1.0F;
                                } else {
                                    zoomAmount = 0.0F;
                                }
                                if (cameraMode == 1) {
                                    alignCamera(playerMesh);
                                    break;
                                }
                                float zoomOffset = 0.0F;
                                if (cameraMode != 6) {
                                    if (cameraMode >= 4 && camZ < skiHeight + 4.0F) {
                                        camZ = skiHeight + 4.0F;
                                    }
                                    zoomOffset = zoomAmount * 4.5F;
                                }
                                camera.setTranslation(camX - zoomOffset, camY, camZ + zoomOffset * 0.5F);
                                alignCamera(playerMesh);
                                rotateNode(camera, cameraPitch, cameraYaw, 0.0F);
                            }
                            break;
                        case 4:
                            updateFourthDiscipline();
                            break;
                        default:
                            break;
                    }
                    if (gamePhase != 8 && gamePhase != 9 && raceState != 6 && raceState != 8) {
                        redrawRequested = true;
                    }
                    keepPlaying = true;
                } else {
                    keepPlaying = false;
                }
                if (!keepPlaying) {
                    if (gameThread == null) {
                        return;
                    }
                    stopSound();
                    raceState = -1;
                    unloadScene();
                    releaseImages(5);
                    releaseSounds(2);
                    releaseText(2);
                    if (gameMode == 1 && competitorCount >= 3) {
                        releaseImages(2);
                        releaseSounds(0);
                    }
                    System.gc();
                    freeResources();
                    hasSubmenu = false;
                    gameOver = false;
                    repaintNeeded = true;
                    redrawRequested = false;
                    loadMenu();
                    resetKeyBuffer();
                }
            } else if (!prepareScene()) {
                if (gameThread == null) {
                    return;
                }
                redrawRequested = false;
                repaintNeeded = true;
                gameOver = true;
                if (!hasSubmenu) {
                    releaseText(0);
                    dialogText = null;
                    freeResources();
                    hasSubmenu = true;
                    System.gc();
                    loadFrame(5);
                    loadSound(2);
                    loadStringRange(2);
                    resetMenu(0);
                    menuChoice = -1;
                    initTournament();
                    if (continuing) {
                        if (currentCompetitor >= competitorCount) {
                            nextCompetitor();
                        }
                        restoreEvent();
                        loadEvent();
                        System.gc();
                        resetKeyBuffer();
                    } else {
                        initSeason();
                        scriptPos = -1;
                        nextCompetitor();
                    }
                    System.gc();
                    quitRequested = false;
                    exitRequested = true;
                    actionPressed = false;
                    actionReleased = false;
                } else if (loadingText != null) {
                    wrapText(loadingTextX, loadingText, loadingTextY, loadingTextAnchor, false);
                }
                resetKeyBuffer();
            }

            if (gameThread == null) {
                return;
            }

            if (redrawRequested) {
                instance.refresh();
                do {
                    inputPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception _ex) {
                    }
                } while (!frameReady || inputPending);
                redrawRequested = false;
                continue;
            }

            if (gameThread == null) {
                return;
            }

            try {
                Thread.yield();
            } catch (Exception _ex) {
            }
        }
    }

}
