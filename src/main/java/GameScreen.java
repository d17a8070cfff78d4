import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    // PNG encoder state
    private static int[] crcTable;
    private static int crc;
    private static int pngPos;
    private static int pngEnd;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean dataLoaded = false;
    private static byte[] chunkData = new byte[4096];
    private static byte[] pngBuffer = new byte[7671];
    private static int paletteIndex;
    private static boolean swapDimensions;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] tempBuffer = new byte[7671];
    private static int pixelDataBase;
    private static Image[] sprites = new Image[76];
    private static int[] spriteTransforms = new int[76];
    private static int pixelDataOffset;

    // Audio
    private static boolean[] soundGroupLoaded;
    private static VolumeControl volumeControl;
    private static Player[] players;
    private static PlayerListener playerListener = new SoundListener();
    private static int currentMusic;
    private static Sound[] sounds;
    private static int currentSound;
    private static boolean soundsInitialized = false;

    // Fonts
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font mediumFont = Font.getFont(64, 1, 0);
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font plainSmallFont = Font.getFont(0, 0, 8);
    private static int textFlags;
    private static int lastFontKey = -1;
    private static int lastFontFrame = -1;
    private static Graphics lastFontTarget = null;

    // Clipping/viewport state
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = 240;
    private static int clipHeight = 320;
    private static Graphics3D graphics3D;
    private static int frame;
    private static int elapsedMillis;
    private static int gameTime;
    private static int frameDelta;
    private static boolean blinkPhase;
    private static int blinkTimestamp;
    private static boolean stopped;
    private static int clockTime;
    private static int previousElapsed;
    private static int timeSampleCount;
    private static int averageDelta;
    private static int clockStart;
    private static int[] timeSamples = new int[4];
    private static byte[] settings;
    private static byte[] soundTypes;
    private static short[] dataTable;
    private static int[] dataOffsets;
    private static boolean initialized;
    private static byte savedVolume;
    private static DataInputStream dataInput;
    private static String[] labels = new String[97];
    private static int[] keyTypedBuffer = new int[20];
    private static boolean[] keyDown = new boolean[110];
    private static boolean[] keyPressedBuffer = new boolean[20];
    private static int keyTypedCount = 0;
    private static boolean inputPending;
    private static Graphics graphics;
    private static boolean repaintIssued = false;
    private static boolean frameReady;
    private static ByteArrayOutputStream byteOutput;
    private static DataOutputStream dataWriter;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream loadReader;
    private static boolean resumeGame;
    private static boolean interactMode;
    private static boolean redrawRequested;
    private static boolean repaintNeeded;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean leaveMenu;
    private static boolean firstRun;
    private static boolean dialogOpen;
    private static boolean sceneLoaded;
    private static boolean menuPrepared;
    private static int pendingIndex;
    private static String dialogText;
    private static int[] menuStack = new int[5];
    private static int[] savedRows = new int[5];
    private static int[] menuItemIds = new int[9];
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
    private static int nameCursor;
    private static int nameEntryMode;
    private static int lastDigitKey;
    private static int lastDigitTime;
    private static byte charCycleIndex;
    private static int nameTopRow;
    private static int visibleNameRows;
    private static int playerCount;
    private static int maxPlayers;
    private static int currentPage;
    private static int highScoreTable;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static int linesPerPage;
    private static int lineCount;
    private static int pageCount;
    private static int maxScrollLine;
    private static int[] lineFlags = new int[100];
    private static String[] lines = new String[100];
    private static String[] lineValues = new String[100];
    private static int[] lineMarks = new int[100];
    private static int maxLineWidth;
    private static int pageIndex;
    private static int wrapWidth;
    private static int savedWrapFont;
    private static int savedWrapWidth;
    private static int savedWrapHeight;
    private static String savedWrapText;
    private static short[] trigTable;
    private static Random random;
    private static int sleighDistance;
    private static int sleighSpeed;
    private static int lateralOffset;
    private static int lateralVelocity;
    private static int targetOffset;
    private static int accumulator;
    private static int checkpointState;
    private static int driftSoundTime;
    private static boolean offTrack;
    private static byte[] trackControlBytes;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] deltaTable;
    private static String overlayText;
    private static String detailText;
    private static String timeText;
    private static int loadStep;
    private static boolean biathlonLoaded;
    private static boolean slalomLoaded;
    private static boolean skiJumpLoaded;
    private static boolean bobsleighLoaded;
    private static boolean actionKeyPressed;

    // 3D scene
    private static SkinnedMesh playerMesh;
    private static Mesh shadowMesh;
    private static Mesh rightArmMesh;
    private static Mesh leftArmMesh;
    private static Mesh armMesh;
    private static Mesh bannerMesh;
    private static Mesh footMesh;
    private static Mesh skateboardMesh;
    private static Mesh eyeMesh;
    private static float posY;
    private static float posZ;
    private static float posX;
    private static float startPosY;
    private static float startPosZ;
    private static float startPosX;
    private static float frameMillis;
    private static float camY;
    private static float camZ;
    private static float camX;
    private static float fpsScale;
    private static float phaseProgress;
    private static int terrainStart;
    private static float clearance;
    private static float runSpeed;
    private static int runPhase;
    private static int lastAnimTime;
    private static byte animFrame;
    private static int[] flakeX;
    private static int[] flakeY;
    private static byte[] flakeType;
    private static byte gamePhase;
    private static Record[] competitors;
    private static Record[] sortedCompetitors;
    private static int competitorCount;
    private static int currentCompetitor;
    private static byte playMode;
    private static byte[] eventSchedule;
    private static byte stageIndex;
    private static byte resultPage;
    private static String lastMessage;
    private static byte pendingStage;
    private static byte stageState;
    private static boolean timerRunning;
    private static String resultText;
    private static byte jumpRound;
    private static int stateStartTime;
    private static int raceStartTime;
    private static int bonusPoints;
    private static int raceTime;
    private static byte bestResult;
    private static int bestTime;
    private static byte bestRank;
    private static String finalResultText;
    private static int clearColor;
    private static int scrollOffset;
    private static boolean quitRequested;
    private static boolean continuing;
    private static byte[] levelData;
    private static int backAction;
    private static int menuAction;
    private static boolean pauseKeyPressed;
    private static boolean confirmKeyPressed;
    private static boolean anyKeyPressed;
    private static boolean paused;
    private static int helpScroll;
    private static byte pendingChoice;
    private static float[] invSqrtKnots;
    private static float[] invSqrtKnotScales;
    private static float[] invSqrtSmallValues;
    private static float[] invSqrtSmallKnots;
    private static float[] invSqrtSmallKnotScales;
    private static float[] invSqrtValues;
    private static int invSqrtTableSize;
    private static float[] splinePoint;
    private static float[] unitVector;
    private static float[] springStiffness;
    private static float[] springDamping;
    private static float[] springOffsets;
    private static float[] springVelocities;
    private static int[] splineFirstIndex;
    private static int[] splineLastIndex;
    private static int[] splineSegmentIndex;
    private static float[] segmentPhase;
    private static float[] segmentPhaseStep;
    private static float[] minDistance;
    private static float[] maxDistance;
    private static float[] interpBuffer;
    private static VertexArray positionArray;
    private static VertexArray texCoordArray;
    private static VertexArray normalArray;
    private static VertexArray colorArray;
    private static VertexBuffer vertexBuffer;
    private static Mesh[] meshes;
    private static int meshCount;
    private static int interpolationMode;
    private static float[] translationBuffer;
    private static float[] translationCopy;
    private static int viewX;
    private static int viewY;
    private static int canvasWidth;
    private static int canvasHeight;
    private static World world;
    private static Background background;
    private static Light light;
    private static Camera camera;
    private static float fieldOfView;
    private static float aspectRatio;
    private static Mesh hillMesh;
    private static int animationTime;
    private static boolean sceneReady;
    private static Transform cameraTransform;
    private static Node firstMarker;
    private static Node secondMarker;
    private static Node[] slopeSegments;
    private static int moveTimer;
    private static float segmentStepX;
    private static float segmentStepZ;
    private static float segmentStepY;
    private static Mesh targetTemplate;
    private static Mesh rightTargetTemplate;
    private static Mesh missedTargetTemplate;
    private static Mesh finishMarker;
    private static Mesh overlayMesh;
    private static float rangePanelY;
    private static int highlightedTarget;
    private static float highlightProgress;
    private static float[][] targetPositions;
    private static Mesh[] targetMeshes;
    private static boolean[] targetMeshVisible;
    private static Mesh[] sideMeshes;
    private static Mesh[] frontMeshes;
    private static Mesh[] backMeshes;
    private static float[][] segmentPositions;
    private static Mesh[][] segmentMeshes;
    private static int courseSegmentCount;
    private static int[] segmentTypes;
    private static boolean[] segmentVisible;
    private static int hiddenSegmentIndex;
    private static int activeSegmentIndex;
    private static int cameraMode;
    private static int inputPhase;
    private static int hitAnimFrom;
    private static int hitAnimTo;
    private static int skiPoseFrom;
    private static int skiPoseTo;
    private static int downAnimation;
    private static int downAnimationEnd;
    private static int rangeStopAnimFrom;
    private static int rangeStopAnimTo;
    private static int hitShotAnimation;
    private static int hitShotAnimationEnd;
    private static int missedShotAnimation;
    private static int missedShotAnimationEnd;
    private static int rangeLeaveAnimFrom;
    private static int rangeLeaveAnimTo;
    private static int finishAnimFrom;
    private static int finishAnimTo;
    private static int animStart;
    private static int animEnd;
    private static float animSpeed;
    private static boolean jumpArcActive;
    private static boolean beforeJumpWindow;
    private static boolean raceFinished;
    private static boolean canJump;
    private static boolean showPenaltyTime;
    private static boolean showPromptDigits;
    private static boolean showRangePanel;
    private static boolean rangeReached;
    private static boolean showTimer;
    private static float cameraAngle;
    private static float jumpOffset;
    private static float courseDistance;
    private static float currentSpeed;
    private static float bodyRoll;
    private static float skierX;
    private static float skierY;
    private static float distanceOffset;
    private static float targetSpacing;
    private static int checkpoint;
    private static int currentTarget;
    private static int currentPrompt;
    private static int missCount;
    private static float inverseBurstDuration;
    private static float inverseHitAnimDuration;
    private static float inverseDuration;
    private static float decelerationFactor;
    private static int phaseElapsed;
    private static float phaseStartSpeed;
    private static int expectedKey;
    private static int[] targetKeys;
    private static int[] targetStates;
    private static int[] promptDigits;
    private static int[] promptStates;
    private static int[] promptTimes;
    private static float[] promptAngles;
    private static float finishDistance;
    private static int jumpStartPoseFrom;
    private static int jumpStartPoseTo;
    private static int jumpCameraMode;
    private static int raceStage;
    private static boolean crouched;
    private static boolean flagR;
    private static boolean telemarkLanding;
    private static boolean flying;
    private static boolean jumpReset;
    private static boolean landingWindow;
    private static boolean flagW;
    private static boolean onGround;
    private static boolean gateOpen;
    private static float airDrag;
    private static int jumpPoints;
    private static int jumpPhase;
    private static float jumpDistance;
    private static float bestDistance;
    private static float jumperX;
    private static float balance;
    private static float bodyLean;
    private static float leanRate;
    private static float lastPosY;
    private static float lastGroundHeight;
    private static float pitchAngle;
    private static float bodyTilt;
    private static float wobbleBody;
    private static float wobbleLeftArm;
    private static float wobbleRightArm;
    private static float groundHeight;
    private static float slopeAngle;
    private static float acceleration;
    private static float balanceGauge;
    private static float gaugeDriftRate;
    private static float takeoffBlend;
    private static float zoomAmount;
    private static boolean zoomLocked;
    private static float[][] takeoffPath;
    private static float[][] landingPath;
    private static float[][] hillProfile;
    private static byte[] judgeMarks;
    private static float[][] currentPath;
    private static float[] takeoffKnots;
    private static float[] takeoffInvLengths;
    private static float[] takeoffAngles;
    private static float[] landingKnots;
    private static float[] landingInvLengths;
    private static float[] landingAngles;
    private static float[] currentKnots;
    private static float[] currentInvLengths;
    private static float[] currentAngles;
    private static float[][] inrunPoints;
    private static float[][] inrunStartTangents;
    private static float[][] inrunEndTangents;
    private static float cameraYaw;
    private static float cameraPitch;
    private static float lipDistance;
    private static float approachCamScale;
    private static float flightCamScale;
    private static float zoomThreshold;
    private static float invClearance;
    private static float gaugeScale;
    private static Image2D iceImage;
    private static Texture2D iceTexture;
    private static Image2D edgeImage;
    private static Texture2D edgeTexture;
    private static Image2D rockImage;
    private static Texture2D rockTexture;
    private static short[] surfacePositions;
    private static short[] surfaceTexCoords;
    private static byte[] surfaceColors;
    private static short[] surfaceNormals;
    private static float[] surfaceOffsets;
    private static float[] surfaceUvOffsets;
    private static VertexArray surfacePositionArray;
    private static VertexArray surfaceTexCoordArray;
    private static VertexArray surfaceColorArray;
    private static VertexArray surfaceNormalArray;
    private static int[] surfaceStripIndices;
    private static int[] surfaceStripLengths;
    private static short[] edgePositions;
    private static short[] edgeTexCoords;
    private static byte[] edgeColors;
    private static short[] edgeNormals;
    private static float[] edgeOffsets;
    private static float[] edgeUvOffsets;
    private static VertexArray edgePositionArray;
    private static VertexArray edgeTexCoordArray;
    private static VertexArray edgeColorArray;
    private static int[] edgeStripIndices;
    private static int[] edgeStripLengths;
    private static short[] markerVertexPositions;
    private static short[] markerTexCoords;
    private static byte[] markerColors;
    private static short[] markerNormals;
    private static float[] markerOffsets;
    private static float[] markerUvOffsets;
    private static VertexArray markerPositionArray;
    private static VertexArray markerTexCoordArray;
    private static VertexArray markerColorArray;
    private static int[] markerStripIndices;
    private static int[] markerStripLengths;
    private static Mesh aheadMesh;
    private static Mesh markerCopy;
    private static Mesh[] obstacleMeshes;
    private static Mesh[] decorMeshes;
    private static float[][] centerline;
    private static Mesh[][] trackSegmentMeshes;
    private static float[][] meshOffsets;
    private static boolean[] trackSegmentVisible;
    private static Mesh sleighMesh;
    private static Mesh statusFlag;
    private static Mesh twinFlag;
    private static Mesh backMesh;
    private static Mesh extraMesh;
    private static float[][] profilePoints;
    private static float[][] splineCoeffsA;
    private static float[][] splineCoeffsB;
    private static float[] arcLengths;
    private static float[] profileInvLengths;
    private static float[] profileAngles;
    private static float totalArcLength;
    private static float[][] curvePoints;
    private static float stepSize;
    private static float curveScale;
    private static float centerlineScale;
    private static float offsetX;
    private static float offsetY;
    private static float offsetZ;
    private static float trackHalfWidth;
    private static float trackWallHeight;
    private static float lateralScale;
    private static float heightScale;
    private static float forwardX;
    private static float forwardY;
    private static float forwardZ;
    private static float targetX;
    private static float targetY;
    private static float targetZ;
    private static float pivotX;
    private static float pivotY;
    private static float pivotZ;
    private static float sleighTargetPitch;
    private static float targetYaw;
    private static float targetRoll;
    private static float sleighPitch;
    private static float rotY;
    private static float roll;
    private static int tileCount;
    private static int cameraSegment;
    private static int visibleSegmentCount;
    private static float scale;
    private static int[] segmentOrigin;
    private static int tilesPlaced;
    private static int tileCursor;
    private static boolean finishHandled;
    private static boolean runActive;
    private static boolean snapPending;
    private static Appearance iceAppearance;
    private static Appearance edgeAppearance;
    private static Appearance markerAppearance;
    private static int trackProgress;
    private static int speedReading;
    private static int steering;
    private static int pendingStepTime;
    private static int[] gateOffsets;
    private static boolean[] gatePassed;
    private static byte[] rawGateOffsets;
    private static boolean atTrackEdge;
    private static float lineY;
    private static float lineZ;
    private static float courseLength;
    private static Mesh startGateMesh;
    private static Mesh startBannerMesh;
    private static Mesh markerTemplate;
    private static Mesh poleTemplate;
    private static Mesh backdropMesh;
    private static Mesh sceneryMesh;
    private static Mesh extraPole;
    private static int startPoseFrom;
    private static int startPoseLength;
    private static int straightPoseFrom;
    private static int straightPoseLength;
    private static int leftTurnPoseFrom;
    private static int leftTurnPoseLength;
    private static int fastLeftTurnPoseFrom;
    private static int fastLeftTurnPoseLength;
    private static int rightTurnPoseFrom;
    private static int rightTurnPoseLength;
    private static int fastRightTurnPoseFrom;
    private static int fastRightTurnPoseLength;
    private static Mesh[][] slopeSegmentMeshes;
    private static Mesh[] markerMeshes;
    private static int[] slopeSegmentTypes;
    private static int slopeSegmentTypeCount;
    private static boolean[] slopeSegmentShown;
    private static float[][] slopeSegmentPositions;
    private static float[][] markerPositions;
    private static float[][][] slopeSegmentCurves;
    private static Mesh[] poleMeshes;
    private static float[][] gatePositions;
    private static boolean[] gateShown;
    private static float[][] roadPoints;
    private static float[] roadX;
    private static float[] roadInvLengths;
    private static float[] roadSlopeAngles;
    private static boolean courseDone;
    private static float prevPitch;
    private static float prevYaw;
    private static int sectorStart;
    private static int sectorIndex;
    private static String hudLine1;
    private static String hudLine2;
    private static String splitDifferenceText;
    private static int currentSlopeSegment;
    private static int lastMarkerIndex;
    private static int lastGateIndex;
    private static boolean steeringEnabled;
    private static boolean onTrack;
    private static boolean finishReached;
    private static boolean pushedOff;
    private static boolean firstRunFrame;
    private static float trackY;
    private static float trackZ;
    private static float trackPitch;
    private static float startY;
    private static float startZ;
    private static float startX;
    private static int hudCounter;
    private static int hudMessageType;
    private static float cameraBack;
    private static float cameraLift;
    private static float cameraTargetY;
    private static float cameraTargetZ;
    private static float displaySpeed;
    private static float finishY;
    private static float finishZ;
    private static float invMessageDuration;
    private static float leanValue;
    private static float messageDuration;
    private static float messageTimer;
    private static float pitch;
    private static float sway;
    private static float targetPitch;
    private static float turnAngle;
    private static float turnRate;
    private static boolean raceActive;
    private static float startDistance;

    static {
        cameraTransform = new Transform();
    }

    public GameScreen(MainMidlet m) {
        super(false);
        midlet = m;
        instance = this;
        gameThread = new Thread(this);
        setFullScreenMode(true);
        resetTiming();
    }

    public void paint(Graphics g) {
        graphics = g;
        if (!interactMode) {
            if (dialogOpen || (firstRun ? sceneLoaded : menuPrepared)) {
                paintFrame();
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
        } else if (gamePhase == 6 && (stageState == 3 || stageState == 4)) {
            switch (eventSchedule[stageIndex]) {
                case 1:
                    drawBiathlon();
                    break;
                case 2:
                    drawSlalom();
                    break;
                case 3:
                    drawSkiJump();
                    break;
                default:
                    drawBobsleigh();
                    break;
            }
        } else if (gamePhase == 10) {
            drawPodium();
        } else {
            drawScreen();
            drawSoftKeys(backAction, menuAction);
        }
        frameReady = true;
    }

    private static void reportProgress() {
        instance.refresh();
    }

    private static final class SoundListener implements PlayerListener {
        public void playerUpdate(Player player, String event, Object data) {
        }
    }

    // Feeds bytes into the running PNG CRC-32, building the lookup table on first use
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int entry = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((entry & 1) != 0) {
                        entry = 0xedb88320 ^ entry >>> 1;
                    } else {
                        entry >>>= 1;
                    }
                }
                crcTable[n] = entry;
            }
        }
        for (int n = 0; n < length; n++) {
            crc = crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8;
        }
    }

    private static void putChunkInt(int offset, int value) {
        chunkData[offset] = (byte) (value >> 24);
        chunkData[offset + 1] = (byte) (value >>> 16);
        chunkData[offset + 2] = (byte) (value >>> 8);
        chunkData[offset + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int length) {
        for (int n = 0; n < length; n++) {
            pngBuffer[pngPos++] = data[n];
        }
    }

    private static void appendInt(int value) {
        pngBuffer[pngPos++] = (byte) (value >> 24);
        pngBuffer[pngPos++] = (byte) (value >>> 16);
        pngBuffer[pngPos++] = (byte) (value >>> 8);
        pngBuffer[pngPos++] = (byte) value;
    }

    // Writes one PNG chunk: length, type, the first bytes of chunkData, CRC
    private static void writeChunk(byte[] type, int length) {
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        appendInt(~crc);
    }

    // Builds an indexed PNG in pngBuffer from the raw pixels at offset; returns the offset after them
    private static int buildPng(int offset) {
        pngPos = 0;
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        int width = swapDimensions ? imageHeight : imageWidth;
        int height = swapDimensions ? imageWidth : imageHeight;
        int palette = paletteIndex;
        putChunkInt(0, width);
        putChunkInt(4, height);
        chunkData[8] = 8;
        chunkData[9] = 3;
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(chunkIhdr, 13);
        // RGB565 palette entries expanded to 8-bit RGB
        for (int entry = 1; entry < palettes[palette].length; entry++) {
            short rgb = palettes[palette][entry];
            int red = rgb >> 11 & 0x1f;
            chunkData[entry * 3] = (byte) ((red << 3) + (red >> 2));
            int green = rgb >> 5 & 0x3f;
            chunkData[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = rgb & 0x1f;
            chunkData[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(chunkPlte, palettes[palette].length * 3 + 3);
        writeChunk(chunkTrns, 1);
        pixelDataOffset = offset - pixelDataBase;
        // zlib header
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(chunkIdat, 2);
        int adlerLow = 1;
        int adlerHigh = 0;
        int remaining = (width + 1) * height;
        int written = 0;
        // Uncompressed deflate blocks; each row starts with filter byte 0
        do {
            int blockSize = remaining;
            if (remaining > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            for (int n = 0; n < blockSize; n++) {
                int pixel = 0;
                if (written % (width + 1) != 0) {
                    pixel = pngBuffer[offset];
                    offset++;
                }
                written++;
                chunkData[n + 5] = (byte) pixel;
                if (pixel < 0) {
                    pixel += 256;
                }
                int sumLow = adlerLow + pixel;
                int sumHigh = adlerHigh + sumLow;
                adlerLow = sumLow % 65521;
                adlerHigh = sumHigh % 65521;
            }
            if (remaining == 0) {
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            chunkData[1] = (byte) blockSize;
            chunkData[2] = (byte) (blockSize >>> 8);
            chunkData[3] = (byte) (65535 - blockSize);
            chunkData[4] = (byte) (65535 - blockSize >>> 8);
            writeChunk(chunkIdat, blockSize + 5);
        } while (remaining > 0);
        putChunkInt(0, (adlerHigh << 16) + adlerLow);
        writeChunk(chunkIdat, 4);
        writeChunk(chunkIend, 0);
        pngEnd = pngPos;
        return offset;
    }

    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

	// Copies the saved pixels back into the image buffer, mirrored horizontally and/or vertically.
	private static void copyFlipped(boolean flipX, boolean flipY) {
		swapDimensions = false;
		int delta = 1;
		int rowSkip = 0;
		int dst = pixelDataBase + pixelDataOffset;
		int src = pixelDataOffset;
		if (flipX) {
			delta = -1;
			dst += imageWidth - 1;
			if (!flipY) {
				rowSkip = imageWidth << 1;
			}
		}

		if (flipY) {
			dst += imageWidth * (imageHeight - 1);
			if (!flipX) {
				rowSkip = -imageWidth << 1;
			}
		}

		for (int row = 0; row < imageHeight; ++row) {
			for (int col = 0; col < imageWidth; ++col) {
				pngBuffer[dst] = tempBuffer[src];
				dst += delta;
				++src;
			}

			dst += rowSkip;
		}

	}

	// Copies the saved pixels back into the image buffer with rows and columns swapped.
	private static void copyTransposed(boolean flipX, boolean flipY) {
		swapDimensions = true;
		int step = imageHeight;
		int rowSkip = -imageHeight * imageWidth + 1;
		int dstPos = pixelDataBase + pixelDataOffset;
		int srcPos = pixelDataOffset;
		if (flipX && flipY) {
			step = -imageHeight;
			rowSkip = imageHeight * imageWidth - 1;
			dstPos += imageHeight * imageWidth - 1;
		} else if (flipX) {
			rowSkip = -imageHeight * imageWidth - 1;
			dstPos += imageHeight - 1;
		} else if (flipY) {
			rowSkip = imageHeight * imageWidth + 1;
			step = -imageHeight;
			dstPos += imageHeight * (imageWidth - 1);
		}

		for (int row = 0; row < imageHeight; ++row) {
			for (int col = 0; col < imageWidth; ++col) {
				pngBuffer[dstPos] = tempBuffer[srcPos];
				dstPos += step;
				++srcPos;
			}

			dstPos += rowSkip;
		}

	}

	private static int findGlyph(int index, int code) {
		int pos = dataTable[index + 57];
		if (code != 0) {
			int flag;
			while ((flag = spriteTransforms[pos]) != 15) {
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

	private static void loadSpriteGroup(int index) {
		int start = dataTable[index + 49];
		if (!dataLoaded) {
			try {
				openResource("p", 0L);
				int count;
				if ((count = dataInput.readByte()) < 0) {
					count += 256;
				}

				palettes = new short[count][];

				for (int i = 0; i < count; ++i) {
					int len;
					if ((len = dataInput.readByte()) < 0) {
						len += 256;
					}

					palettes[i] = new short[len];

					for (int j = 1; j < len; ++j) {
						palettes[i][j] = dataInput.readShort();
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
			openResource("g" + index, 0L);
			int slot = start;

			while (slot < dataTable[49 + (index + 1)]) {
				tick(2, slot);
				slot = decodeFrame(slot);
			}

			closeStream();
		} catch (Exception e) {
		}

	}

	private static void unloadSpriteGroup(int index) {
		for (int slot = dataTable[index + 49]; slot < dataTable[49 + (index + 1)]; ++slot) {
			sprites[slot] = null;
		}

	}

	private static int decodeFrame(int slot) {
		try {
			imageWidth = dataInput.readUnsignedShort();
			imageHeight = dataInput.readUnsignedShort();
			int size = ((paletteIndex = dataInput.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
			int start = 7671 - size - 1;
			readFully(start, size, pngBuffer);
			swapDimensions = false;
			pixelDataBase = start;

			// keep an untransformed copy for the derived frames below
			for (int i = 0; i < size; ++i) {
				tempBuffer[i] = pngBuffer[i + start];
			}

			buildPng(start);
			sprites[slot] = createImage(pngBuffer, 0, pngEnd);
			int numOps;
			if ((numOps = dataInput.readByte() & 15) > 0) {
				int[] ops = new int[numOps];

				for (int i = 0; i < numOps; ++i) {
					ops[i] = dataInput.readByte();
				}

				for (int i = 0; i < numOps; ++i) {
					int op = ops[i];

					for (int j = 0; j < pixelDataOffset; ++j) {
						pngBuffer[j + pixelDataBase] = tempBuffer[j];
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

					buildPng(pixelDataBase);
					sprites[slot + 1] = createImage(pngBuffer, 0, pngEnd);
					spriteTransforms[slot] = ops[i];
					++slot;
				}

				spriteTransforms[slot] = 15;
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
				volumeControl = (VolumeControl) players[player].getControl("VolumeControl");
				volumeControl.setLevel(vol);
			} catch (Exception e) {
			}

		}
	}

	private static void loadSoundGroup(int soundGroup) {
		if (!soundsInitialized) {
			soundGroupLoaded = new boolean[3];
			players = new Player[5];
			currentMusic = -1;
			sounds = new Sound[13];
			currentSound = -1;
			for (int i = 0; i < 3; ++i) {
				soundGroupLoaded[i] = false;
			}

			soundsInitialized = true;
		}

		if (soundGroupLoaded[soundGroup]) {
			return;
		}

		short start = dataTable[soundGroup + 132];
		short count = dataTable[soundGroup + 129];

		openResource("s", dataOffsets[start + 4]);

		for (int idx = start; idx < start + count; ++idx) {
			tick(3, idx);
			byte type = soundTypes[idx];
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

		soundGroupLoaded[soundGroup] = true;
	}

	private static void unloadSoundGroup(int soundGroup) {
		if (soundsInitialized) {
			stopSoundGroup(soundGroup);
			if (soundGroupLoaded[soundGroup]) {
				short start = dataTable[soundGroup + 132];
				short count = dataTable[soundGroup + 129];

				int idx;
				for (idx = start; idx < start + count; ++idx) {
					byte type;
					if ((type = soundTypes[idx]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
						if (players[dataTable[idx + 135]] != null) {
							players[dataTable[idx + 135]].close();
							players[dataTable[idx + 135]] = null;
						}
					}

					if (type == 2) {
						sounds[dataTable[idx + 135]] = null;
					}
				}

				soundGroupLoaded[soundGroup] = false;
			}
		}
	}

	private static void playSound(int index, int loops) {
		byte type = soundTypes[index];
		if (settings[0] == 0) {
			return;
		}

		stopAllSounds();
		short slot = dataTable[index + 135];
		if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
			if (currentMusic != -1) {
				stopSound(currentMusic);
			}

			try {
				setPlayerVolume(settings[2], slot);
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

	private static void stopSound(int soundIndex) {
		short slot = dataTable[soundIndex + 135];
		byte type;
		if (((type = soundTypes[soundIndex]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) && soundIndex ==
				currentMusic) {
			currentMusic = -1;

			try {
				players[slot].stop();
			} catch (Exception e) {
			}
		}

		if (type == 2 && soundIndex == currentSound) {
			currentSound = -1;

			try {
				sounds[slot].stop();
			} catch (Exception e) {
			}
		}

	}

	private static void stopSoundGroup(int group) {
		if (soundGroupLoaded[group]) {
			short start = dataTable[group + 132];
			short count = dataTable[group + 129];

			for (int i = start; i < start + count; ++i) {
				stopSound(i);
			}
		}

	}

	private static void stopAllSounds() {
		if (soundsInitialized) {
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
		Graphics target = graphics;
		int fontKey = flags & 127;
		if (lastFontTarget != target || lastFontFrame != frame || lastFontKey != fontKey) {
			lastFontTarget = target;
			lastFontFrame = frame;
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
		return getFont(flags).stringWidth(text);
	}

	private static Font getFont(int fontKey) {
		switch (fontKey & 127) {
			case 0:
				return smallFont;
			case 1:
				return mediumFont;
			case 2:
				return largeFont;
			case 16:
				return plainSmallFont;
			default:
				return null;
		}
	}

	private static int getFontHeight(int fontKey) {
		switch (fontKey & 127) {
			case 0:
				return smallFont.getHeight();
			case 1:
				return mediumFont.getHeight();
			case 2:
				return largeFont.getHeight();
			case 16:
				return plainSmallFont.getHeight();
			default:
				return -1;
		}
	}

	private static void setClip(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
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
		clockTime = 0;
		previousElapsed = 0;
		timeSampleCount = 0;
		clockStart = (int) System.currentTimeMillis();
		frameDelta = 0;
		gameTime = 0;
		elapsedMillis = 0;
		stopped = false;

		for (int i = 0; i < 4; ++i) {
			timeSamples[i] = 0;
		}

		blinkPhase = true;
		blinkTimestamp = 0;
	}

	private static void updateTiming() {
		++frame;
		previousElapsed = elapsedMillis;
		int drift;
		// resynchronise when the clock jumped by more than a second
		if ((drift = (clockTime = (int) System.currentTimeMillis() - clockStart) - previousElapsed) < -1000 || drift > 1000) {
			clockStart += drift;
			clockTime = (int) System.currentTimeMillis() - clockStart;
		}

		for (int i = 0; i < 3; ++i) {
			timeSamples[i] = timeSamples[i + 1];
		}

		timeSamples[3] = clockTime;
		if (timeSampleCount < 4) {
			++timeSampleCount;
		}

		averageDelta = (clockTime - timeSamples[4 - timeSampleCount]) / timeSampleCount;
		elapsedMillis = elapsedMillis + averageDelta;
		elapsedMillis += clockTime - elapsedMillis >> 2;
		frameDelta = elapsedMillis - previousElapsed;
		if (interactMode) {
			gameTime += frameDelta;
		}

		if (elapsedMillis - blinkTimestamp > 300) {
			blinkPhase = !blinkPhase;
			blinkTimestamp = elapsedMillis;
		}

	}

	private static void saveOptions() {
		writeRecord("ropt", settings);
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

			reportProgress();
			lastAnimTime = elapsedMillis;
		}

		repaintNeeded = true;
	}

	public final void hideNotify() {
		repaintNeeded = true;
		stopAllSounds();
		if (interactMode) {
			enterMenu();
		}

	}

	public final void showNotify() {
		resetKeyBuffer();
		repaintNeeded = true;
		redrawRequested = true;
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
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));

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
			openResource("b" + blockIndex, 0L);
			readFully(0, dataSize, block);
			closeStream();
		} catch (IOException e) {
		}

		return block;
	}

    private static short[] readShorts(int fileIndex, int offset, int byteCount, short[] target) {
        short[] values = new short[byteCount >> 1];

        try {
            openResource("b" + fileIndex, offset);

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
        if (settings[1] != 0) {
            MainMidlet.display.vibrate(time);
        }
    }

    private static void clearStringRange(int stringGroup) {
        for (int j = dataTable[44 + stringGroup]; j < dataTable[44 + (stringGroup + 1)]; ++j) {
            labels[j] = null;
        }
    }

    private static void loadStringRange(int stringGroup) {
        if (labels[dataTable[44 + stringGroup]] != null) {
            ; // already loaded
        } else {
            try {
                openResource("l", dataOffsets[stringGroup]);

                for (int j = dataTable[44 + stringGroup]; j < dataTable[44 + (stringGroup + 1)]; ++j) {
                    labels[j] = dataInput.readUTF();
                }

                closeStream();
            } catch (Exception ex1) {
            }
        }
    }

    private static String replacePlaceholder(String text, String replacement, int placeholder) {
        int placeholderPos;
        if ((placeholderPos = text.indexOf("%" + placeholder)) == -1) {
            return text;
        }
        else {
            return text.substring(0, placeholderPos) + replacement + text.substring(placeholderPos + 2, text.length());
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
            keyDown[i] = false;
        }

        keyTypedCount = 0;
    }

    public final synchronized void keyPressed(int keyCode) {
        if (keyCode + 50 >= 110 | keyCode < -50) {
            ;
        } else {
            inputPending = true;
            if (keyTypedCount >= 19) {
                resetKeyBuffer();
            }

            keyCode += 50;
            keyTypedBuffer[keyTypedCount] = keyCode;
            keyPressedBuffer[keyTypedCount] = true;
            ++keyTypedCount;
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 | keyCode < -50) {
            ;
        } else {
            inputPending = true;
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
        int queueIndex;
        for (queueIndex = 0; queueIndex < keyTypedCount; ++queueIndex) {
            int key = keyTypedBuffer[queueIndex];
            if (keyPressedBuffer[queueIndex]) {
                keyDown[key] = true;
                if (!interactMode) {
                    final byte[] multiTapStarts = new byte[]{0, 2, 17, 21, 25, 29, 33, 37, 42, 46, 51};
                    final char[] multiTapChars = new char[]{' ', '0', '.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>', 'a', 'b', 'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r', 's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'};

                    if (dialogOpen) {
                        if (isKeyInGroup(key, 262148)) {
                            activateItem(14, 1);
                        }

                        if (isKeyInGroup(key, 43)) {
                            activateItem(15, 1);
                        }

                        if (isKeyInGroup(key, 131072) && --currentPage < 0) {
                            currentPage = 0;
                        }

                        if (isKeyInGroup(key, 131074) && ++currentPage >= pageCount - 1) {
                            currentPage = pageCount - 1;
                        }
                    } else if (firstRun) {
                        if (isKeyInGroup(key, 327690)) {
                            firstRun = false;
                            unloadSpriteGroup(6);
                            clearStringRange(3);
                            openMenu();
                            resetKeyBuffer();
                        }
                    } else {
                        switch (menuType) {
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
                                        blinkPhase = true;
                                        blinkTimestamp = elapsedMillis;
                                        if ((selectedRow += dir) < 0) {
                                            selectedRow = itemCount - 1;
                                        }

                                        if (selectedRow >= itemCount) {
                                            selectedRow = 0;
                                        }

                                        if (dataTable[258 + ((menuItemIds[selectedRow] << 2) + 2)] == 0) {
                                            dir = 0;
                                        }
                                    }

                                    int action = menuItemIds[selectedRow];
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

                                    activateItem(action, selectionType);
                                    break;
                                }
                            case 1: // text pages
                                {
                                    int page = menuStack[menuDepth];
                                    boolean handled;
                                    if (page == 6) {
                                        if (isKeyInGroup(key, 131074)) {
                                            if (pageIndex < maxScrollLine) {
                                                scrollText(2);
                                            }
                                        } else if (isKeyInGroup(key, 131072)) {
                                            if (pageIndex > 0) {
                                                scrollText(4);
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
                                        if (textScroll > maxScrollLine) {
                                            textScroll = maxScrollLine;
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
                                        activateItem(13, 1);
                                    } else if (page == 8) {
                                        handleResultsKey(key);
                                    }

                                    if (!isKeyInGroup(key, 131072) && !isKeyInGroup(key, 131074)) {
                                        continue;
                                    }

                                    blinkPhase = true;
                                    blinkTimestamp = elapsedMillis;
                                    continue;
                                }
                            case 3: // player names
                                {
                                    if (nameEntryMode == 1) {
                                        if (isKeyInGroup(key, 43)) {
                                            activateItem(13, 1);
                                            continue;
                                        }

                                        if (isKeyInGroup(key, 131072)) {
                                            if (--nameCursor < -2) {
                                                nameCursor = playerCount - 1;
                                            }
                                            blinkPhase = true;
                                            continue;
                                        }

                                        if (isKeyInGroup(key, 131074)) {
                                            if (++nameCursor == playerCount) {
                                                nameCursor = -2;
                                            }
                                            blinkPhase = true;
                                            continue;
                                        }

                                        // row -1 changes the number of players
                                        if (nameCursor == -1) {
                                            if (isKeyInGroup(key, 131089)) {
                                                if (--playerCount == 0) {
                                                    playerCount = maxPlayers;
                                                }
                                                blinkPhase = true;
                                                continue;
                                            }

                                            if (!isKeyInGroup(key, 131087) && !isKeyInGroup(key, 262148)) {
                                                continue;
                                            }

                                            if (++playerCount > maxPlayers) {
                                                playerCount = 1;
                                            }
                                            blinkPhase = true;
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
                                                            name = "playman" + (i + 1);
                                                        }
                                                        output.writeUTF(name);
                                                    }
                                                } catch (Exception ex) {
                                                }

                                                writeRecord("mrgdefnames", stream.toByteArray());
                                                activateItem(menuItemIds[0], 1);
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
                                            if (++charCycleIndex == multiTapStarts[digit + 1] - multiTapStarts[digit]) {
                                                charCycleIndex = 0;
                                            }
                                            if (name.length() > 0) {
                                                name = name.substring(0, name.length() - 1);
                                            }
                                            playerNames[nameCursor] = name + multiTapChars[multiTapStarts[digit] + charCycleIndex];
                                        } else if (lastDigitKey != digit || elapsedMillis - lastDigitTime >= 1000) {
                                            charCycleIndex = 0;
                                            if (name.length() == 8) {
                                                name = name.substring(0, name.length() - 1);
                                            }
                                            playerNames[nameCursor] = name + multiTapChars[multiTapStarts[digit] + charCycleIndex];
                                        }

                                        lastDigitTime = elapsedMillis;
                                        lastDigitKey = digit;
                                        continue;
                                    }

                                    if (isKeyInGroup(key, 262148)) {
                                        if (playerNames[nameCursor].length() == 0) {
                                            playerNames[nameCursor] = "playman" + (nameCursor + 1);
                                        }
                                        nameEntryMode = 1;
                                        blinkPhase = true;
                                        continue;
                                    }

                                    if (isKeyInGroup(key, 131091)) {
                                        if (playerNames[nameCursor].length() > 0) {
                                            playerNames[nameCursor] = playerNames[nameCursor].substring(0, playerNames[nameCursor].length() - 1);
                                            charCycleIndex = 0;
                                            blinkPhase = true;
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
                                if (resumeGame) {
                                    activateItem(11, 1);
                                } else {
                                    activateItem(5, 1);
                                }
                            } else {
                                activateItem(13, 1);
                            }
                        }
                    }
                } else {
                    confirmKeyPressed = isKeyInGroup(key, 196637);
                    pauseKeyPressed = isKeyInGroup(key, 131104);
                    anyKeyPressed = isKeyInGroup(key, 327690);
                    if (pauseKeyPressed && !confirmKeyPressed && stageState != 10) {
                        paused = true;
                        enterMenu();
                    } else if (gamePhase != 9 && gamePhase != 10 && gamePhase != 8) {
                        byte stageType = eventSchedule[stageIndex];
                        if (gamePhase == 6) {
                            if (lineCount > linesPerPage && (stageState == 1 || stageState == 9 || stageState == 6 || stageState == 7 || stageState == 8 || gamePhase == 8
                                    || gamePhase == 9)) {
                                if (isKeyDown(131097) && helpScroll > 0) {
                                    helpScroll--;
                                }
                                if (isKeyDown(131099) && helpScroll < maxScrollLine) {
                                    helpScroll++;
                                }
                            }

                            if (stageState != 9 && stageState != 1) {
                                if (stageState == 2 && anyKeyPressed) {
                                    stageState = 3;
                                    timerRunning = false;
                                    stateStartTime = gameTime;
                                } else if (stageState == 4 && !pauseKeyPressed) {
                                    switch (stageType) {
                                        case 1:
                                            {
                                                boolean leftHit = isKeyInGroup(key, 131095);
                                                boolean rightHit = isKeyInGroup(key, 131093);
                                                if (inputPhase == 1 && (leftHit || rightHit)) {
                                                    timerRunning = true;
                                                    if ((leftHit && expectedKey == 0 || rightHit && expectedKey == 1) && canJump) {
                                                        playSound(8, 1);
                                                        if (currentSpeed < 9.28F) {
                                                            currentSpeed = 9.28F;
                                                        } else if ((currentSpeed += 1.74F) > 26.68F) {
                                                            currentSpeed = 26.68F;
                                                        }
                                                        targetStates[currentTarget] = 1;
                                                        animStart = hitAnimFrom;
                                                        animEnd = hitAnimTo;
                                                        animSpeed = 1.5F;
                                                        phaseProgress = 0.0F;
                                                        jumpArcActive = true;
                                                        highlightedTarget = currentTarget;
                                                        highlightProgress = 0.0F;
                                                        inputPhase = 0;
                                                    } else {
                                                        float distance;
                                                        if ((distance = targetPositions[currentTarget][2] - posX) < targetSpacing * 0.8F) {
                                                            if ((currentSpeed -= 4.64F) < 9.28F) {
                                                                currentSpeed = 9.28F;
                                                            }
                                                            vibrate(100);
                                                            playSound(9, 1);
                                                            targetStates[currentTarget] = 2;
                                                            animStart = downAnimation;
                                                            animEnd = downAnimationEnd;
                                                            animSpeed = 1.5F;
                                                            phaseProgress = 0.0F;
                                                            jumpArcActive = false;
                                                            // swap the target for a copy of the miss mesh
                                                            world.removeChild(targetMeshes[currentTarget]);
                                                            targetMeshes[currentTarget] = (Mesh) missedTargetTemplate.duplicate();
                                                            world.addChild(targetMeshes[currentTarget]);
                                                            targetMeshes[currentTarget].setRenderingEnable(true);
                                                            targetMeshes[currentTarget].setScale(2.2F, 2.2F * 0.5F, 2.2F);
                                                            targetMeshes[currentTarget].setTranslation(targetPositions[currentTarget][2] - 22.5F,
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
                                                        animStart = hitShotAnimation;
                                                        animEnd = hitShotAnimationEnd;
                                                        animSpeed = 3.0F;
                                                        phaseProgress = 0.0F;
                                                        advancePrompt();
                                                    } else {
                                                        promptStates[currentPrompt] = 2;
                                                        promptAngles[currentPrompt] = nextRandom() % 360;
                                                        playSound(14, 1);
                                                        missCount++;
                                                        promptTimes[currentPrompt] = gameTime;
                                                        animStart = missedShotAnimation;
                                                        animEnd = missedShotAnimationEnd;
                                                        animSpeed = 3.0F;
                                                        phaseProgress = 0.0F;
                                                        advancePrompt();
                                                    }
                                                }
                                                resetKeyBuffer();
                                                break;
                                            }
                                        case 2:
                                            {
                                                // a key in the start pose pushes off
                                                if (runPhase == 1) {
                                                    pushedOff = true;
                                                }
                                                break;
                                            }
                                        case 3:
                                            {
                                                actionKeyPressed = isKeyInGroup(key, 131106);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                } else if (stageState == 11 && anyKeyPressed) {
                                    finishRun();
                                } else if (playMode == 3 && (stageState == 4 || stageState == 11)) {
                                    if (isKeyInGroup(key, 44)) {
                                        enterState(!continuing || jumpRound == -1);
                                        showConfirmScreen();
                                    } else if (isKeyInGroup(key, 43)) {
                                        quitRequested = true;
                                    }
                                } else if (stageState == 10) {
                                    if (isKeyInGroup(key, 44)) {
                                        enterState(!continuing || jumpRound == -1);
                                        showConfirmScreen();
                                    } else if (isKeyInGroup(key, 43)) {
                                        quitRequested = true;
                                    }
                                } else if (!confirmKeyPressed && pauseKeyPressed || stageState != 6 && stageState != 8 && stageState != 7) {
                                    if (pauseKeyPressed) {
                                        paused = true;
                                        enterMenu();
                                    }
                                } else {
                                    handleResultsKey(key);
                                    resetKeyBuffer();
                                }
                            } else if (confirmKeyPressed) {
                                stopAllSounds();
                                // the stage help is shown once, or every time in mode 3
                                if (stageState == 1 && (playMode == 3 || settings[stageType + 4 - 1] == 0)) {
                                    wrapText(0, labels[stageType + 61 - 1], 210, 319 - getFontHeight(1024) - 20 - 81, true);
                                    helpScroll = 0;
                                    stageState = 9;
                                    settings[stageType + 4 - 1] = 1;
                                } else {
                                    showConfirmScreen();
                                    if (!continuing) {
                                        currentCompetitor = 0;
                                    }
                                }
                            }
                        }
                    } else if (!confirmKeyPressed && pauseKeyPressed) {
                        paused = true;
                        enterMenu();
                    } else if (gamePhase == 10 && anyKeyPressed) {
                        gamePhase = 8;
                        stageState = 0;
                        buildResultsText();
                    } else {
                        handleResultsKey(key);
                    }
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
            }
        }

        // a key queued after the loop's last look at the queue waits for the next call, not dropped
        synchronized (instance) {
            int left = Math.max(keyTypedCount - queueIndex, 0);
            System.arraycopy(keyTypedBuffer, queueIndex, keyTypedBuffer, 0, left);
            System.arraycopy(keyPressedBuffer, queueIndex, keyPressedBuffer, 0, left);
            keyTypedCount = left;
        }
    }

    // values of 65536 and above hold a key count in the high half and an offset into dataTable in the low half
    private static boolean isKeyDown(int index) {
        if (index < 65536) {
            return index < 110 ? keyDown[index] : false;
        } else {
            for (int i = 0; i < index >> 16; ++i) {
                short key;
                if ((key = dataTable[(index & '\uffff') + i]) < 110 && keyDown[key]) {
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
        frameReady = false;
        repaintIssued = true;
        super.repaint();
        super.serviceRepaints();
    }

    public final void run() {
        initialized = false;

        highScoreTable = -1;
        frameReady = true;
        try {
            openResource("i", 0L);
            soundTypes = new byte[18];
            readFully(0, 18, soundTypes);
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
            if ((settings = readRecord("ropt")) != null && settings.length == 18) {
            } else {
                settings = new byte[18];

                for (int i = 0; i < 18; i++) {
                    settings[i] = 0;
                }

                settings[0] = 1;
                settings[1] = 1;
                settings[2] = 0;
            }

            savedVolume = settings[2];
            settings[2] = 0;
            loadSoundGroup(1);
            loadStringRange(1);
            initialized = true;

            loadSpriteGroup(4);
            firstRun = true;

            startMenu = -1;
            sceneLoaded = false;
            menuPrepared = false;

            menuTitle = -1;
            resumeMenu = -1;
            cursorY = -1;
            dialogOpen = false;

            playerCount = 1;
            animFrame = 0;
            helpScroll = 0;

            if (trigTable == null) {
                // Fixed-point cosine table built with cos((n+1)x) = 2cos(x)cos(nx) - cos((n-1)x)
                int[] tableValues = new int[360];

                long prevCos = 1073741824L;
                long curCos = 1073578287L;
                tableValues[0] = (int) (prevCos >> 14);
                tableValues[1] = (int) (curCos >> 14);
                for (int i = 2; i < 90; i++) {
                    long nextCos = (curCos * 2147156574L >> 30) - prevCos;
                    tableValues[i] = (int) (nextCos >> 14);
                    prevCos = curCos;
                    curCos = nextCos;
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

            paused = false;
            sceneReady = false;
            levelData = null;
            resultPage = 0;
            stageIndex = -1;
            competitorCount = 1;

            invSqrtTableSize = 32;
            invSqrtKnots = new float[32];
            invSqrtKnotScales = new float[invSqrtTableSize];
            invSqrtSmallValues = new float[invSqrtTableSize];
            invSqrtSmallKnots = new float[invSqrtTableSize];
            invSqrtSmallKnotScales = new float[invSqrtTableSize];
            invSqrtValues = new float[invSqrtTableSize];

            float step = 2.0F;
            float prevStep = 1.0F;
            for (int i = 0; i < invSqrtTableSize; i++) {
                invSqrtKnots[i] = step * step;
                invSqrtKnotScales[i] = 1.0F / (step * step - prevStep * prevStep);
                invSqrtSmallValues[i] = step;
                invSqrtSmallKnots[i] = 1.0F / (step * step);
                invSqrtSmallKnotScales[i] = 1.0F / (1.0F / (step * step) - 1.0F / (prevStep * prevStep));
                invSqrtValues[i] = 1.0F / step;
                prevStep = step;
                step *= 2.0F;
            }

            splinePoint = new float[10];
            unitVector = new float[3];
            biathlonLoaded = false;
            slalomLoaded = false;
            skiJumpLoaded = false;
            bobsleighLoaded = false;
            springStiffness = new float[4];
            springDamping = new float[4];
            springOffsets = new float[4];
            springVelocities = new float[4];
            splineFirstIndex = new int[4];
            splineLastIndex = new int[4];
            splineSegmentIndex = new int[4];
            segmentPhase = new float[4];
            segmentPhaseStep = new float[4];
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
            float[] texCoordBias = {1.5259022e-05F, 1.5259022e-05F, 1.5259022e-05F, 1.5259022e-05F};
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
            vertexBuffer.setTexCoords(0, texCoordArray, 3.0518044e-05F, texCoordBias);
            vertexBuffer.setNormals(normalArray);
            vertexBuffer.setColors(colorArray);
            vertexBuffer.setDefaultColor(-1);
            new TriangleStripArray(stripIndices, stripLengths);
            translationBuffer = new float[3];
            translationCopy = new float[3];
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
            interpolationMode = 0;
            animationTime = -10000;
        }

        resumeGame = false;
        interactMode = false;
        redrawRequested = false;
        repaintNeeded = true;
        openMenu();
        resetKeyBuffer();
        while (gameThread != null) {
            updateTiming();
            handleInput();
            if (gameThread == null) {
                return;
            }

            if (interactMode) {
                paused = false;
                if (repaintNeeded) {
                    redrawRequested = true;
                }

                boolean keepPlaying;
                if (quitRequested) {
                    if (playMode == 1) {
                        saveProgress();
                    }
                    lastAnimTime = 0;
                    keepPlaying = false;
                } else if (gamePhase == 8 || gamePhase == 10 || gamePhase == 9 || stageState == 7) {
                    redrawRequested = true;
                    keepPlaying = true;
                } else if (gamePhase == 6) {
                    if (stageState == 4 && !timerRunning && raceTime > 1000) {
                        timerRunning = true;
                    }
                    switch (eventSchedule[stageIndex]) {
                        case 1:
                            updateBiathlon();
                            break;
                        case 2:
                            if (slalomLoaded) {
                                if (stageState == 3 && gameTime - stateStartTime > 2000) {
                                    stageState = 4;
                                    raceStartTime = gameTime;
                                    raceActive = true;
                                    hudMessageType = 0;
                                    break;
                                }
                                if (stageState != 4) {
                                    if (!firstRunFrame && !raceActive) {
                                        break;
                                    }
                                } else {
                                    updateTimeText();
                                    if (raceTime >= 1000) {
                                        timerRunning = true;
                                    }
                                }
                                if (firstRunFrame) {
                                    phaseProgress = 0.0F;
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
                                    if (!firstRunFrame) {
                                        updateSpeed();
                                    }
                                    posX = startX - trackProgress * 0.0475F;
                                    updateTrackPosition();
                                    targetPitch = trackPitch;
                                    leanValue = 0.0F;
                                    displaySpeed = 0.0F;
                                    posY = trackY;
                                    posZ = trackZ;
                                    if (phaseProgress < 1.0F) {
                                        animateObject(playerMesh, phaseProgress, startPoseFrom, startPoseLength, fpsScale);
                                        phaseProgress += 1.5F * dt;
                                    } else if (pushedOff) {
                                        phaseProgress = 0.0F;
                                        animateObject(playerMesh, 0.0F, straightPoseFrom, straightPoseLength, fpsScale);
                                        raceStartTime = gameTime;
                                        hudMessageType = 1;
                                        terrainStart = -1;
                                        currentSlopeSegment = -1;
                                        lastMarkerIndex = -2;
                                        lastGateIndex = -2;
                                        finishReached = false;
                                        steeringEnabled = true;
                                        updateTrackPosition();
                                        displaySpeed = 0.0F;
                                        nextPhase = 2;
                                    }
                                } else if (runPhase == 2) {
                                    if (finishReached) {
                                        steeringEnabled = false;
                                        hudMessageType = 0;
                                        nextPhase = 3;
                                    }
                                } else if (runPhase == 3) {
                                    // after the finish line the skier turns around and stops
                                    if (!courseDone) {
                                        if (turnAngle > 20.0F) {
                                            turnRate = 90.0F;
                                        } else if (turnAngle < -180.0F) {
                                            finishSpin();
                                            animateObject(playerMesh, 0.0F, startPoseFrom, startPoseLength, fpsScale);
                                            turnRate = 0.0F;
                                            turnAngle = -180.0F;
                                            courseDone = true;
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
                                    if (courseDone && cameraBack < 4.0F) {
                                        cameraBack = 4.0F;
                                        targetPitch = 0.0F;
                                        turnRate = 0.0F;
                                        turnAngle = 180.0F;
                                        animateObject(playerMesh, 0.0F, startPoseFrom, startPoseLength, fpsScale);
                                        nextPhase = 4;
                                    } else if (!courseDone) {
                                        updateSpeed();
                                        posX = startX - trackProgress * 0.0475F;
                                        trackPitch = 0.0F;
                                        trackZ = finishZ;
                                        trackY = finishY;
                                        targetPitch = trackPitch;
                                        posY += (trackY - posY) * positionBlend;
                                        posZ += (trackZ - posZ) * pitchBlend;
                                        turnAngle -= turnRate * dt;
                                        boolean fast = (displaySpeed = (displaySpeed = speedReading) + (speedReading - displaySpeed) * positionBlend) > 25000.0F;
                                        int poseFrom = straightPoseFrom;
                                        int poseTo = straightPoseLength;
                                        if (fast) {
                                            phaseProgress = (displaySpeed - 25000.0F) * 2.5e-05F;
                                        } else {
                                            poseFrom = leftTurnPoseFrom;
                                            poseTo = leftTurnPoseLength;
                                            if (turnAngle > 0.0F) {
                                                poseFrom = rightTurnPoseFrom;
                                                poseTo = rightTurnPoseLength;
                                            }
                                            phaseProgress = turnAngle * 0.01F;
                                        }
                                        if (phaseProgress < 0.0F) {
                                            phaseProgress = 0.0F;
                                        }
                                        if (phaseProgress > 1.0F) {
                                            phaseProgress = 1.0F;
                                        }
                                        animateObject(playerMesh, phaseProgress, poseFrom, poseTo, fpsScale);
                                    }
                                } else if (runPhase == 4) {
                                    raceActive = false;
                                    showResultScreen();
                                }
                                if (nextPhase >= 0) {
                                    runPhase = nextPhase;
                                }
                                sway = 0.0F;
                                if (steeringEnabled) {
                                    updateSpeed();
                                    posX = startX - trackProgress * 0.0475F;
                                    posY += steering * 1.75F * 0.0475F * dt;
                                    updateTrackPosition();
                                    targetPitch = trackPitch;
                                    leanValue += (-steering - leanValue) * pitchBlend;
                                    displaySpeed += (speedReading - displaySpeed) * pitchBlend;
                                    posZ = trackZ;
                                    boolean fast = displaySpeed > 25000.0F;
                                    boolean veryFast = displaySpeed > 45000.0F;
                                    int poseFrom = straightPoseFrom;
                                    int poseTo = straightPoseLength;
                                    if (leanValue > 5.0F) {
                                        poseFrom = veryFast ? fastLeftTurnPoseFrom : leftTurnPoseFrom;
                                        poseTo = veryFast ? fastLeftTurnPoseLength : leftTurnPoseLength;
                                        phaseProgress = (leanValue - 5.0F) * 0.0025F;
                                    } else if (leanValue < -5.0F) {
                                        poseFrom = veryFast ? fastRightTurnPoseFrom : rightTurnPoseFrom;
                                        poseTo = veryFast ? fastRightTurnPoseLength : rightTurnPoseLength;
                                        phaseProgress = (-leanValue - 5.0F) * 0.0025F;
                                    } else if (fast) {
                                        phaseProgress = (displaySpeed - 25000.0F) * 2.5e-05F;
                                    } else {
                                        phaseProgress = 0.0F;
                                    }
                                    if (phaseProgress < 0.0F) {
                                        phaseProgress = 0.0F;
                                    } else if (phaseProgress > 1.0F) {
                                        phaseProgress = 1.0F;
                                    }
                                    animateObject(playerMesh, phaseProgress, poseFrom, poseTo, fpsScale);
                                    if ((sway = -steering * 0.001F) < -2.0F) {
                                        sway = -2.0F;
                                    }
                                    if (sway > 2.0F) {
                                        sway = 2.0F;
                                    }
                                    float travelled = absf(posX - startPosX);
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
                                    if (currentSlopeSegment < 0) {
                                        currentSlopeSegment = 0;
                                    } else if (currentSlopeSegment + 1 < slopeSegmentPositions.length && travelled - 50.0F > absf(slopeSegmentPositions[currentSlopeSegment + 1][2] - startPosX)) {
                                        if (currentSlopeSegment == 0) {
                                            if (startGateMesh != null) {
                                                world.removeChild(startGateMesh);
                                            }
                                            if (startBannerMesh != null) {
                                                world.removeChild(startBannerMesh);
                                            }
                                        }
                                        advanceSlopeSegment();
                                    }
                                    if (lastMarkerIndex < -1) {
                                        lastMarkerIndex = -1;
                                    } else if (lastMarkerIndex + 1 < markerPositions.length && travelled > absf(markerPositions[lastMarkerIndex + 1][2] - startPosX)) {
                                        if (++lastMarkerIndex + 1 >= markerPositions.length) {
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
                                            setCompetitorResult(-raceTime, bonusPoints, 0, raceTime < 60000 ? resultText.substring(3, resultText.length()) : resultText);
                                            stopAllSounds();
                                            playSound(2, 1);
                                        } else {
                                            int split = lastMarkerIndex;
                                            hudLine1 = replacePlaceholder(labels[94], "" + (split + 1), 1);
                                            hudLine2 = "" + resultText;
                                            hudMessageType = 2;
                                            messageDuration = 2.0F;
                                            invMessageDuration = 1.0F / messageDuration;
                                            messageTimer = messageDuration;
                                            int time = raceTime;
                                            int difference = 0;
                                            if (split >= 0 && split <= 2) {
                                                // best split times are kept in the options record as seconds and hundredths
                                                if ((difference = settings[12 + (split << 1)] * 1000 + settings[12 + ((split << 1) + 1)] * 10
                                                        - time) > 0) {
                                                    byte seconds = (byte) (time / 1000);
                                                    byte hundredths = (byte) (time / 10 % 100);
                                                    settings[12 + (split << 1)] = seconds;
                                                    settings[12 + ((split << 1) + 1)] = hundredths;
                                                    splitDifferenceText = "- ";
                                                } else {
                                                    difference = -difference;
                                                    splitDifferenceText = "+ ";
                                                }
                                            }
                                            byte seconds = (byte) (difference / 1000);
                                            byte hundredths = (byte) (difference / 10 % 100);
                                            if (seconds < 10) {
                                                splitDifferenceText = splitDifferenceText + "0";
                                            }
                                            splitDifferenceText = splitDifferenceText + seconds + ":";
                                            if (hundredths < 10) {
                                                splitDifferenceText = splitDifferenceText + "0";
                                            }
                                            splitDifferenceText = splitDifferenceText + hundredths;
                                            playSound(10, 1);
                                        }
                                    }
                                    if (lastGateIndex < -1) {
                                        lastGateIndex = -1;
                                    } else if (lastGateIndex + 1 < gatePositions.length && travelled > absf(gatePositions[lastGateIndex + 1][2] - startPosX)) {
                                        // gate meshes are reused in a ring: hide the one behind, show the one ahead
                                        int hideIndex = lastGateIndex - 1;
                                        int hideSlot = hideIndex % poleMeshes.length;
                                        if (hideIndex >= 0 && hideIndex < gateShown.length) {
                                            poleMeshes[hideSlot].setRenderingEnable(false);
                                            gateShown[hideIndex] = false;
                                        }
                                        int showIndex = ++lastGateIndex + 5 - 2;
                                        int showSlot = showIndex % poleMeshes.length;
                                        if (showIndex > lastGateIndex && showIndex < gateShown.length && !gateShown[showIndex] && poleMeshes[showSlot] != null) {
                                            poleMeshes[showSlot].setRenderingEnable(true);
                                            poleMeshes[showSlot].setTranslation(gatePositions[showIndex][2], gatePositions[showIndex][0], gatePositions[showIndex][1]);
                                            gateShown[showIndex] = true;
                                        }
                                        float gateOffset;
                                        if ((gateOffset = posY - gatePositions[lastGateIndex][0]) >= -11.1375F && gateOffset <= 11.1375F) {
                                            hudMessageType = 3;
                                            messageDuration = 1.0F;
                                            invMessageDuration = 1.0F / messageDuration;
                                            messageTimer = messageDuration;
                                            if (lastGateIndex % 7 == 0) {
                                                hudLine1 = splitDifferenceText;
                                                hudLine2 = null;
                                            } else {
                                                hudLine1 = null;
                                                hudLine2 = null;
                                            }
                                            playSound(5, 1);
                                            gatePassed[lastGateIndex] = true;
                                        } else {
                                            // missed gate: five second penalty
                                            hudMessageType = 4;
                                            messageDuration = 1.0F;
                                            invMessageDuration = 1.0F / messageDuration;
                                            messageTimer = messageDuration;
                                            hudLine1 = replacePlaceholder(labels[92], "5", 1);
                                            hudLine2 = null;
                                            raceStartTime -= 5000;
                                            playSound(11, 1);
                                            vibrate(200);
                                            gatePassed[lastGateIndex] = false;
                                        }
                                    }
                                }
                                float offsetZ = cosDeg(trackPitch) * 4.65F;
                                float offsetX = sinDeg(trackPitch) * 4.65F;
                                float currentPitch = pitch += (targetPitch - pitch) * pitchBlend;
                                float heading = turnAngle;
                                playerMesh.setTranslation(posX + offsetX, posY, posZ + offsetZ);
                                setRotation(playerMesh, 0.0F, currentPitch, heading + 180.0F);
                                shadowMesh.setTranslation(posX, posY, trackZ + 1.0F);
                                setRotation(shadowMesh, 0.0F, trackPitch, heading + 180.0F);
                                cameraTargetY = posY;
                                cameraTargetZ = posZ + 11.0F;
                                camX = posX + 11.0F + cameraBack;
                                int segment;
                                if ((segment = findSegment(roadX, camX, terrainStart - 3)) >= 0) {
                                    float sample = segmentFraction(roadX, roadInvLengths, camX, segment);
                                    float groundZ = interpolateGrid(roadPoints, null, null, sample, segment, 1);
                                    if (cameraTargetZ < groundZ + 6.0F) {
                                        cameraTargetZ = groundZ + 6.0F;
                                    }
                                }
                                if (!firstRunFrame) {
                                    if (pushedOff) {
                                        cameraTargetY -= sway * 15.0F;
                                    }
                                    camY += (cameraTargetY - camY) * cameraBlend;
                                    camZ = cameraTargetZ;
                                } else {
                                    camY = cameraTargetY;
                                    camZ = cameraTargetZ;
                                    firstRunFrame = false;
                                }
                                camera.setTranslation(camX, camY, camZ + cameraLift);
                                float cameraTilt = cameraBack * 0.25F - cameraLift * 2.75F;
                                backdropMesh.setTranslation(posX - 500.0F, posY, posZ + 100.0F);
                                alignCamera(backdropMesh);
                                rotateNode(camera, cameraTilt - 25.0F, 0.0F, 0.0F);
                            }
                            break;
                        case 3:
                            if (skiJumpLoaded) {
                                if (stageState == 3) {
                                    stageState = 4;
                                    timerRunning = true;
                                    stateStartTime = gameTime;
                                }
                                if (stageState != 4 && !jumpReset) {
                                    break;
                                }
                                if (jumpReset) {
                                    runPhase = 1;
                                }
                                float dt;
                                updateJump(dt = frameDelta * 0.001F);
                                if (gaugeDriftRate != 0.0F) {
                                    balanceGauge += gaugeDriftRate * dt;
                                }
                                if (balanceGauge < -550.0F) {
                                    balanceGauge = -550.0F;
                                }
                                if (balanceGauge > 1550.0F) {
                                    balanceGauge = 1550.0F;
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
                                        float deltaZ = groundHeight - lastGroundHeight;
                                        jumpDistance = jumpDistance + sqrtf(deltaY * deltaY + deltaZ * deltaZ) * 0.36F;
                                    } else {
                                        jumpDistance = 1.0F;
                                    }
                                    lastPosY = posY;
                                    lastGroundHeight = groundHeight;
                                    resultText = formatDistance((int) (jumpDistance * 100.0F));
                                } else if (onGround) {
                                    posZ = groundHeight;
                                    float angle;
                                    if (takeoffBlend < 0.0F) {
                                        angle = slopeAngle;
                                    } else {
                                        float flat = -90.0F;
                                        angle = flat + takeoffBlend * (slopeAngle - flat);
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
                                    bodyWobble = (wobble = 0.25F * absf(balance)) * wobbleBody;
                                    float armWobble;
                                    leftArmWobble = (armWobble = wobble * 2.0F) * wobbleLeftArm;
                                    rightArmWobble = armWobble * wobbleRightArm;
                                }
                                float offsetY = -cosDeg(bodyAngle - 90.0F) * 2.0F;
                                float offsetZ = -sinDeg(bodyAngle - 90.0F) * 2.0F;
                                float tilt = bodyAngle + (bodyTilt - 35.0F);
                                if (crouched && jumpCameraMode == 6) {
                                    offsetZ -= 0.5F;
                                }
                                if (jumpReset) {
                                    jumpReset = false;
                                }
                                playerMesh.setTranslation(posX, posY + offsetY, posZ + offsetZ);
                                setRotation(playerMesh, tilt, bodyLean, -90.0F);
                                shadowMesh.setTranslation(posX, posY - 1.5F, groundHeight);
                                setRotation(shadowMesh, 90.0F - slopeAngle, 0.0F, 0.0F);
                                setRotation(leftArmMesh, 0.0F, 0.0F, leftArmWobble);
                                setRotation(rightArmMesh, 0.0F, 0.0F, rightArmWobble);
                                playerMesh.postRotate(bodyWobble, 0.0F, 1.0F, 0.5F);
                                if (jumpCameraMode == 0) {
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
                                } else if (jumpCameraMode != 1) {
                                    if (jumpCameraMode >= 2 && jumpCameraMode <= 5) {
                                        float blend = -1.0F;
                                        float fromY = 0.0F;
                                        float fromZ = 0.0F;
                                        float fromX = 0.0F;
                                        float toY = 0.0F;
                                        float toZ = 0.0F;
                                        float toX = 0.0F;
                                        float fromYaw = 0.0F;
                                        float toYaw = 0.0F;
                                        if (jumpCameraMode == 2) {
                                            fromY = 9.0F;
                                            fromZ = 15.0F;
                                            fromX = -5.0F;
                                            fromYaw = 0.0F;
                                            toY = 5.0F;
                                            toZ = 5.0F;
                                            toX = -5.0F;
                                            toYaw = 0.0F;
                                            blend = absf(posY - startPosY) * approachCamScale;
                                        } else if (jumpCameraMode == 3) {
                                            fromY = 5.0F;
                                            fromZ = 5.0F;
                                            fromX = -5.0F;
                                            fromYaw = 0.0F;
                                            toY = -1.0F;
                                            toZ = 3.5F;
                                            toX = -12.5F;
                                            toYaw = -16.0F;
                                            blend = phaseProgress;
                                        } else if (jumpCameraMode == 4) {
                                            fromY = -1.0F;
                                            fromZ = 3.5F;
                                            fromX = -12.5F;
                                            fromYaw = -16.0F;
                                            blend = 0.0F;
                                        } else if (jumpCameraMode == 5) {
                                            fromY = -1.0F;
                                            fromZ = 3.5F;
                                            fromX = -12.5F;
                                            fromYaw = -16.0F;
                                            toY = -8.5F;
                                            toZ = 9.0F;
                                            toX = -12.5F;
                                            toYaw = -10.0F;
                                            blend = absf(absf(posY - startPosY) - lipDistance) * flightCamScale;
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
                                            camY = posY + lerp(fromY, toY, blend);
                                            camZ = posZ + lerp(fromZ, toZ, blend);
                                            camX = posX + lerp(fromX, toX, blend);
                                            cameraYaw = lerp(fromYaw, toYaw, blend);
                                        }
                                    } else if (jumpCameraMode == 6) {
                                        camY = posY - 12.5F;
                                        camZ = posZ + 7.5F;
                                        camX = posX - 7.0F;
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
                                    zoomAmount -= dt;
                                } else {
                                    zoomAmount = 0.0F;
                                }
                                if (jumpCameraMode == 1) {
                                    alignCamera(playerMesh);
                                    break;
                                }
                                float zoomOffset = 0.0F;
                                if (jumpCameraMode != 6) {
                                    if (jumpCameraMode >= 4 && camZ < groundHeight + 4.0F) {
                                        camZ = groundHeight + 4.0F;
                                    }
                                    zoomOffset = zoomAmount * 4.5F;
                                }
                                camera.setTranslation(camX - zoomOffset, camY, camZ + zoomOffset * 0.5F);
                                alignCamera(playerMesh);
                                rotateNode(camera, cameraPitch, cameraYaw, 0.0F);
                            }
                            break;
                        case 4:
                            updateBobsleigh();
                            break;
                        default:
                            break;
                    }
                    if (gamePhase != 8 && gamePhase != 9 && stageState != 6 && stageState != 8) {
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
                    stopAllSounds();
                    stageState = -1;
                    gamePhase = 2;
                    continuing = false;
                    releaseStage();
                    unloadSpriteGroup(5);
                    unloadSoundGroup(2);
                    clearStringRange(2);
                    if (playMode == 1 && competitorCount >= 3) {
                        unloadSpriteGroup(2);
                        unloadSoundGroup(0);
                    }
                    System.gc();
                    collectGarbage();
                    resumeGame = false;
                    interactMode = false;
                    repaintNeeded = true;
                    redrawRequested = false;
                    openMenu();
                    resetKeyBuffer();
                }
            } else if (!updateMenu()) {
                if (gameThread == null) {
                    return;
                }
                redrawRequested = false;
                repaintNeeded = true;
                interactMode = true;
                if (!resumeGame) {
                    clearStringRange(0);
                    dialogText = null;
                    collectGarbage();
                    resumeGame = true;
                    System.gc();
                    loadSpriteGroup(5);
                    loadSoundGroup(2);
                    loadStringRange(2);
                    resetMenu(0);
                    bestRank = -1;
                    initTournament();
                    if (continuing) {
                        if (currentCompetitor >= competitorCount) {
                            advanceToNextEvent();
                        }
                        restoreEvent();
                        loadEvent();
                        System.gc();
                        resetKeyBuffer();
                    } else {
                        initSeason();
                        stageIndex = -1;
                        advanceToNextEvent();
                    }
                    System.gc();
                    quitRequested = false;
                    paused = true;
                    pauseKeyPressed = false;
                    confirmKeyPressed = false;
                } else if (savedWrapText != null) {
                    wrapText(savedWrapFont, savedWrapText, savedWrapWidth, savedWrapHeight, false);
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

    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void exitApp() {
        midlet.destroyApp(false);
    }

    private static void enterMenu() {
        interactMode = false;
        repaintNeeded = true;
        openMenu();
    }

    private static void openMenu() {
        if (firstRun) {
            loadSpriteGroup(6);
            loadStringRange(3);
            settings[0] = 0;
            confirmItem(9);
            return;
        }
        visibleRows = (319 - getFontHeight(1024) - 20 - 81) / getFontHeight(0);
        leaveMenu = false;
        menuDepth = -1;
        if (resumeGame) {
            if (resumeMenu != -1) {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadStringRange(0);
        if (!menuPrepared) {
            // hide the "more games" entry when the descriptor has no URL for it
            try {
                String url;
                if ((url = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || url.equals("")) {
                    dataTable[324] = 2;
                }
            } catch (Exception e) {
                dataTable[324] = 2;
            }
            int anchorIndex = findItem(0, 3);
            short mainMenu = dataTable[241];
            short followingItem = dataTable[153 + (mainMenu + 4 + anchorIndex)];
            int insertAt = findItem(0, followingItem);
            // place item 16 where the entry after item 3 stood, shifting the rest down
            for (int i = dataTable[153 + (mainMenu + 2)] - 1; i > insertAt; i--) {
                dataTable[153 + (mainMenu + i + 3)] = dataTable[153 + (mainMenu + i + 2)];
            }
            dataTable[153 + (mainMenu + insertAt + 3)] = 16;
            if (!menuPrepared) {
                unloadSpriteGroup(6);
                if (slopeSegments != null) {
                    for (int i = 0; i < slopeSegments.length; i++) {
                        slopeSegments[i] = null;
                    }
                }
                slopeSegments = null;
                firstMarker = null;
                secondMarker = null;
                cameraTransform = null;
                disposeScene();
                gamePhase = 2;
                loadEntries();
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
        if (firstRun) {
            if (!sceneLoaded && !dialogOpen) {
                loadSpriteGroup(6);
                flakeX = new int[40];
                flakeY = new int[40];
                flakeType = new byte[40];
                for (int i = 0; i < 40; i++) {
                    flakeX[i] = nextRandom() % 360 << 8;
                    flakeY[i] = nextRandom() % 320 << 8;
                    flakeType[i] = (byte) (nextRandom() % 4);
                }
                moveTimer = 0;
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
                detachNode(slope);
                detachNode(slopeEnd);
                detachNode(segmentStartMark);
                detachNode(segmentEndMark);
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
                disposeScene();
                world = new World();
                setupScene();
                setupRenderState(null, 431358);
                setPerspective(90.0F, 2.5F, 5000.0F);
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
                detachNode(firstMarker);
                detachNode(secondMarker);
                detachNode(finishLine);
                detachNode(finishBanner);
                world.addChild(firstMarker);
                world.addChild(secondMarker);
                world.addChild(finishLine);
                world.addChild(finishBanner);
                slopeSegments[last - 1].getTranslation(translationBuffer);
                finishLine.setTranslation(translationBuffer[0] - segmentStepX, translationBuffer[1] - segmentStepY, translationBuffer[2] - segmentStepZ);
                finishBanner.setTranslation(translationBuffer[0] - segmentStepX, translationBuffer[1] - segmentStepY, translationBuffer[2] - segmentStepZ);
                sceneReady = true;
                resetTiming();
                stopAllSounds();
                playSound(1, 1);
                sceneLoaded = true;
            }
            redrawRequested = true;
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
            int lineHeight = getFontHeight(0);
            cursorY = 81 + (selectedRow - topRow) * lineHeight;
        } else if (menuType == 3) {
            while (nameTopRow > nameCursor) {
                nameTopRow--;
            }
            while (nameTopRow + visibleNameRows <= nameCursor) {
                nameTopRow++;
            }
            cursorY = 81 + (nameCursor - nameTopRow) * getFontHeight(0);
        } else {
            cursorY = -1;
        }
        if (dialogOpen) {
            cursorY = -1;
        }
        redrawRequested = true;
        return true;
    }

    // Returns true when the item may run now; otherwise opens its confirmation dialog.
    private static boolean confirmItem(int item) {
        short needsConfirm = dataTable[258 + ((item << 2) + 1)];
        if (!dialogOpen && needsConfirm == 1) {
            dialogOpen = true;
            pendingIndex = item;
            dialogText = replacePlaceholder(labels[24], labels[dataTable[258 + ((item << 2) + 3)]], 1);
            wrapText(0, dialogText, 210, 319 - getFontHeight(1024) - 20 - 81, false);
            currentPage = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short type = dataTable[258 + (item << 2)];
        short value = dataTable[258 + ((item << 2) + 1)];
        if (action == 1 && item == 16) {
            openMoreGames();
        }
        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            settings[value] = (byte) (1 - settings[value]);
            saveOptions();
            if (value == 0) {
                stopAllSounds();
            }
            if (value == 1 && settings[1] != 0) {
                vibrate(200);
            }
        }
        if (type == 5) {
            if (action == 1) {
                changeSetting(value, 100);
            }
            if (action == 2) {
                changeSetting(value, 1);
            }
            if (action == 3) {
                changeSetting(value, -1);
            }
            if (value == 0 && settings[value] == 0) {
                stopAllSounds();
            }
            saveOptions();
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
                int record = highScoreTable;
                for (int i = 0; i < 5; i++) {
                    resetHighScores(i);
                }
                if (record >= 0) {
                    loadHighScores(record);
                }
            }
            if (item == 9) {
                settings[2] = savedVolume;
                if (settings[2] == 0) {
                    settings[2] = 64;
                }
                settings[0] = 1;
                updateMusicVolume(settings[2]);
            }
        }
        if (type == 3 && action == 1 && confirmItem(item)) {
            if (item == 20) {
                competitorCount = playerCount;
                competitors = new Record[playerCount];
                if (playMode != 3) {
                    for (int i = 0; i < playerCount; i++) {
                        competitors[i] = new Record();
                        competitors[i].playerName = playerNames[i];
                        competitors[i].totalPoints = 0;
                        competitors[i].eventPoints = 0;
                        competitors[i].eventScore = 0;
                        competitors[i].resultLabel = "";
                    }
                }
                gamePhase = 6;
                if (playMode == 1) {
                    eventSchedule = new byte[]{1, 2, 3, 4};
                }
                deleteSavedGame();
                leaveMenu = true;
                return;
            }
            if (item == 17) {
                eventSchedule = new byte[]{1, 2, 3, 4};
                playMode = 1;
                gamePhase = 5;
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
                (competitors = new Record[1])[0] = new Record();
                competitors[0].playerName = "playman1";
                competitors[0].eventPoints = 0;
                competitors[0].totalPoints = 0;
                competitors[0].eventScore = 0;
                competitors[0].resultLabel = "";
                competitors[0].bestDistanceCm = 0;
                pushMenu(16);
                return;
            }
            if (item >= 21 && item <= 24) {
                eventSchedule = new byte[]{(byte) (item - 21 + 1)};
                if (playMode != 3) {
                    gamePhase = 5;
                    pushMenu(15);
                    return;
                }
                gamePhase = 6;
                leaveMenu = true;
            } else {
                if (item == 12) {
                    leaveMenu = true;
                    if (playMode == 1 && stageIndex == eventSchedule.length - 1 && currentCompetitor >= competitorCount) {
                        dataTable[260] = 2;
                        deleteRecord("pwgcontinue");
                    } else {
                        loadEntries();
                    }
                    quitRequested = true;
                    paused = false;
                    return;
                }
                if (item == 0) {
                    eventSchedule = new byte[]{1, 2, 3, 4};
                    playMode = 1;
                    gamePhase = 6;
                    continuing = true;
                    leaveMenu = true;
                }
            }
        }
    }

    private static void loadMenu() {
        int menu = menuStack[menuDepth];
        short start = dataTable[menu + 241];
        menuType = dataTable[153 + start];
        menuTitle = dataTable[153 + (start + 1)];
        itemCount = 0;
        topRow = 0;
        if (menuType == 0) {
            // list menu: collect the items that are not hidden
            for (int i = 3; i < dataTable[153 + (start + 2)] + 3; i++) {
                short entry;
                if ((entry = dataTable[153 + (start + i)]) != -1 && dataTable[258 + ((entry << 2) + 2)] != 2) {
                    menuItemIds[itemCount] = entry;
                    itemCount++;
                }
            }
            return;
        }
        if (menuType == 1) {
            String text = "";
            short source = dataTable[153 + (start + 2)];
            short textIndex = dataTable[153 + (start + 3)];
            switch (source) {
                case 1:
                    text = labels[textIndex];
                    if (menu == 3) {
                        text = text + "\n\n" + labels[2];
                    }
                    break;
                case 2:
                    if (textIndex < 256) {
                        text = formatHighScores(textIndex);
                    }
                    break;
                default:
                    break;
            }
            wrapText(0, text, 210, 319 - getFontHeight(1024) - 20 - 81, false);
            textScroll = 0;
            itemCount++;
            return;
        }
        if (menuType == 3) {
            // player name entry
            maxPlayers = dataTable[153 + (start + 2)];
            menuItemIds[itemCount] = dataTable[153 + (start + 4)];
            if (playerNames == null) {
                playerNames = new String[10];
            }
            nameCursor = -2;
            nameEntryMode = 1;
            lastDigitKey = -1;
            lastDigitTime = elapsedMillis;
            nameTopRow = -2;
            visibleNameRows = (319 - getFontHeight(1024) - 20 - 81) / getFontHeight(0);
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
                    playerCount = storedCount;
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
                highScoreTable = -1;
                buildResultsText();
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
        short start = dataTable[menu + 241];
        for (int i = 0; i < dataTable[153 + (start + 2)]; i++) {
            if (dataTable[153 + (start + 3 + i)] == item) {
                return i;
            }
        }
        return -1;
    }

    private static void openMoreGames() {
        if (platformRequestUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            exitApp();
        }
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        int y = 319 - getFontHeight(1024) + (getFontHeight(0) >> 1);
        int height;
        int halfWidth = height = getFontHeight(0) >> 1;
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
            drawTriangleOutline(121 - halfWidth, y - 1, 121, y - height - 1, halfWidth + 121, y - 1);
        }
        if (down) {
            drawTriangleOutline(121 - halfWidth, y + 1, 121, y + height + 1, halfWidth + 121, y + 1);
        }
    }

    private static void drawSoftKeys(int leftText, int rightText) {
        textFlags = 0;
        graphics.setColor(16777215);
        if (leftText != -1) {
            drawText(1024, labels[leftText], 3, 319 - getFontHeight(1024), 20);
        }
        if (rightText != -1) {
            drawText(1024, labels[rightText], 237, 319 - getFontHeight(1024), 24);
        }
    }

/** Paints the current frame: the paged text view, the intro fly-by or the active menu screen. */
	private static void paintFrame() {
		setClip(0, 0, 240, 320);

		if(dialogOpen) {
			drawScrollingBackground();
			graphics.setColor(0x677892);
			drawTextLines(0, 15, 81, currentPage * linesPerPage);
			drawScrollArrows(currentPage > 0, currentPage < pageCount - 1);
			drawSoftKeys(22, 23);
			return;
		}

		if(firstRun) {
			float seq = (moveTimer += frameDelta) / 1000.0f;
			float introColorBlend = inverseLerpClamped(3, 2, seq);
			float tough = inverseLerpClamped(5, 2, seq);
			int introSpriteY = (int) smoothLerp(160, -160, tough);
			int introBackgroundColor = blendColors(0xffffff, 0x0694FE, (int) (introColorBlend*255));
			setupRenderState(null, introBackgroundColor);

			float f3 = inverseLerpClamped(6, 9, seq);
			float wh = inverseLerpClamped(6, 3.8f, seq);
			float m1 = inverseLerpClamped(10, 1.8f, seq);
			float m2 = inverseLerpClamped(11.8f, 1.7f, seq);
			float m3 = inverseLerpClamped(13.5f, 1.5f, seq);

			float m_cx = inverseLerpClamped(10, 5, seq);
			float introPitch;
			if(tough<1) {
				introPitch = lerp(65, -10, tough);
			} else{
				introPitch = lerp(-10, 15, m_cx);
			}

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

			float m_x = lerp(1800, -segmentStepX/1.4f, f3);

			float introYaw;
			float centerView = 0;
			float barrel = 0;
			{
				float swayAngle = f3*780;
				introYaw = lerp(sinDeg(swayAngle)*15, 0, f3);
				centerView = lerp(sinDeg(swayAngle-45)*(segmentStepX/16), 0, f3);
				barrel = smoothLerp(0, segmentStepZ, f3);
			}
			float nodeX = m_x - 1500;

			if(firstMarker!=null) {
				firstMarker.getTranslation(translationBuffer);
				firstMarker.setTranslation(nodeX, translationBuffer[1], translationBuffer[2]);
				secondMarker.setTranslation(nodeX, translationBuffer[1], translationBuffer[2]);
			}

			cameraTransform.setIdentity();
			cameraTransform.postRotate(90.0f, 1, 0, 0);
			cameraTransform.postTranslate(m_x, m_z, centerView+barrel);
			cameraTransform.postRotate(introYaw+90, 0, 1, 0);
			cameraTransform.postRotate(introPitch, 1, 0, 0);

			camera.setTransform(cameraTransform);
			setViewport(0, 0, 240, 320);
			graphics3D.render(world);
			graphics3D.releaseTarget();

			if(seq>1 && seq<7) {
				drawSprite(71, 120, introSpriteY, 3, 0);
			}

			if(seq>17) {
				instance.keyPressed(dataTable[4]-50);
			}

			drawSoftKeys(96, -1);
			return;
		}

		drawScrollingBackground();

		int menuY = 81;
		int menuLeftKey = -1;
		boolean up = false, down = false;
		int menuRightKey;
		if(menuDepth>0) {
			menuRightKey = 26;
		} else if(resumeGame) {
			menuRightKey = 29;
		} else{
			menuRightKey = 28;
		}

		switch (menuType) {
			case 0:
				for (int i = topRow; i < itemCount && i-topRow<visibleRows; i++) {
					int itemOffset = menuItemIds[i] << 2;
					short itemKind = dataTable[itemOffset+258];
					short settingIndex = dataTable[258+(itemOffset+1)];
					short disabled = dataTable[258+(itemOffset+2)];
					short labelId = dataTable[258+(itemOffset+3)];
					String s = labels[labelId];
					int color = 0x677892;

					if(itemKind==4) {
						String prefix = s+" : ";
						if(settings[settingIndex]==1) {
							s = prefix+labels[30];
						} else {
							s = prefix+labels[31];
						}
					}

					int tx = 120;
					if(itemKind==5) {
						s = s+" : ";
						int labelWidth = getTextWidth(0, s);
						int volumeBarX = 120 - (labelWidth+60 >> 1) + labelWidth;
						tx = volumeBarX - (labelWidth>>1);
						if(settingIndex==0) {
							drawVolumeBar(volumeBarX, menuY, 60, getFontHeight(0), settings[2]);
						} else {
							drawVolumeBar(volumeBarX, menuY, 60, getFontHeight(0), settings[settingIndex]);
						}
						if(i==selectedRow) {
							int arrowY = 319 - getFontHeight(1024) + (getFontHeight(0)>>1);
							int half = getFontHeight(0)>>1;
							int arrowSpan = (half&1)!=0 ? half : half+1;
							graphics.setColor(0xffffff);
							fillTriangle(119, arrowY-half, 120-arrowSpan, arrowY, 119, arrowY+half);
							fillTriangle(121, arrowY-half, arrowSpan+120, arrowY, 121, arrowY+half);
							arrowY--;
							graphics.setColor(0x001B48);
							fillTriangle(120, arrowY-half, 121-arrowSpan, arrowY, 120, arrowY+half);
							fillTriangle(122, arrowY-half, arrowSpan+121, arrowY, 122, arrowY+half);
						}
					}

					if(disabled==1) {
						color = 0x999999;
					} else if(i==selectedRow) {
						color = 0xFFFFFF;
						if(itemKind!=4 && itemKind!=5) {
							menuLeftKey = 25;
						} else {
							menuLeftKey = 27;
						}
					}
					textFlags = 0;
					graphics.setColor(color);
					drawText(0, s, tx, menuY, Graphics.HCENTER|Graphics.TOP);
					menuY += getFontHeight(0);
				}
				if(topRow>0) up = true;
				if(topRow<itemCount-visibleRows) down = true;
				drawScrollArrows(up, down);
				drawSoftKeys(menuLeftKey, menuRightKey);
				return;

			case 1:
				graphics.setColor(0x677892);
				drawTextLines(0, 15, 81, textScroll);
				if(textScroll>0) up = true;
				if(textScroll<maxScrollLine) down = true;
				drawScrollArrows(up, down);
				drawSoftKeys(-1, menuRightKey);
				return;

			case 2:
				if(menuStack[menuDepth]==8) {
					drawScreen();
				}
				drawSoftKeys(backAction, menuAction);
				break;

			case 3: {
				int rowY = 81;
				int idx = nameTopRow;
				if(nameTopRow==-2) {
					if(nameCursor==-2) {
						graphics.setColor(0xFFFFFF);
					} else {
						graphics.setColor(0x677892);
					}
					drawText(0, labels[dataTable[258+((menuItemIds[0]<<2)+3)]], 120, 81, Graphics.HCENTER|Graphics.TOP);
					rowY = 81+getFontHeight(0);
					idx++;
				}

				if(nameTopRow<=-1) {
					if(nameCursor==-1) {
						graphics.setColor(0xFFFFFF);
					} else {
						graphics.setColor(0x677892);
					}
					drawText(0, replacePlaceholder(labels[9], ""+playerCount, 1), 120, rowY, Graphics.HCENTER|Graphics.TOP);
					rowY += getFontHeight(0);
					idx++;
				}
				if(idx<0) {
					idx = 0;
				}
				int lastRow = nameTopRow+visibleNameRows;
				for (; idx < maxPlayers && idx < lastRow && rowY < 319-getFontHeight(1024)-20; rowY+=getFontHeight(0), idx++) {
					String rowText = idx < playerCount ? playerNames[idx] : null;

					if(nameEntryMode==2 && idx==nameCursor) {
						rowText += "_";
					} else if(rowText==null) {
						rowText = "--------";
					}
					if(idx==nameCursor) {
						graphics.setColor(0xFFFFFF);
					} else {
						graphics.setColor(0x677892);
					}
					drawText(0, rowText, 120, rowY, Graphics.HCENTER|Graphics.TOP);
				}
				int leftOption = 18;
				if(nameEntryMode==1) {
					leftOption = nameCursor==-2 ? 25 : 27;
				}
				int rightOption = nameEntryMode==1 ? 26 : 19;
				drawScrollArrows(true, true);
				drawSoftKeys(leftOption, rightOption);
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
				if(settings[2]>0) {
					settings[2] = 0;
				} else {
					settings[2] = 64;
				}
			} else if(delta>0) {
				if((settings[2] += 8)>64) {
					settings[2] = 0;
				}
			} else if((settings[2] -= 8)<0) {
				settings[2] = 64;
			}
			if(settings[2]==0) {
				settings[0] = 0;
			} else {
				settings[0] = 1;
			}
			updateMusicVolume(settings[2]);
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
		if((data = readRecord("420"+highScoreTable))!=null) {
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
		return writeRecord("420"+highScoreTable, stream.toByteArray());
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
					if(blinkPhase) {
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
		if(key==2 && ++pageIndex>maxScrollLine) {
			pageIndex = maxScrollLine;
			return false;
		}
		if(key==4 && --pageIndex<0) {
			pageIndex = 0;
			return false;
		}
		return true;
	}

	private static void drawFramedRect(int x, int y, int width, int height, int fillColor, int borderColor, int thickness) {
		graphics.setColor(fillColor);

		graphics.fillRect(x, y, width, height);

		graphics.setColor(borderColor);

		for (int i = 0; i < thickness; i++) {
			graphics.drawRect(x - i, y - i, width + (i << 1), height + (i << 1));
		}

	}

	private static void drawGradient(int x, int y, int width, int height, int colorA, int colorB, int numSteps) {
		if (y >= 320 || y + height < 0 || height < 0) {
			return;
		}

		int h = (height << 8) / 32;
		int stripHeight = (h >> 8) + 1;

		int redLevel = 255 << 8;
		int greenLevel = 255 << 8;
		int blueLevel = 255 << 8;

		for (int yi = y << 8; yi < (y + height) << 8; yi += h) {
			if ((yi >> 8) >= 320) {
				return;
			}

			graphics.setColor((redLevel << 8) & 0xff0000 | greenLevel & 0x00ff00 | (blueLevel >> 8) & 0x0000ff);

			graphics.fillRect(0, yi >> 8, 240, stripHeight);

			redLevel -= 568;
			greenLevel -= 504;
			blueLevel -= 240;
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
					drawSprite(47, x, y, 36, 0);
				}

				drawSprite(glyph, x, y, 36, 0);

				x += width + 2;
			}
		}
	}

	private static int blendColors(int c1, int c2, int value) {

		int r, greenPart, b;

		int i = (256 - (value));
		r = (((c1 & 0x000000FF) * i + (c2 & 0x000000FF) * value) >> 8);
		greenPart = (((c1 >> 8 & 0x000000FF) * i + (c2 >> 8 & 0x000000FF) * value) >> 8 << 8);
		b = (((c1 >> 16 & 0x000000FF) * i + (c2 >> 16 & 0x000000FF) * value) >> 8 << 16);

		return r + greenPart + b;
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
			records[i].playerName = competitors[i].playerName;
			records[i].totalPoints = competitors[i].totalPoints;
			records[i].eventPoints = competitors[i].eventPoints;
			records[i].eventScore = competitors[i].eventScore;
			records[i].bestDistanceCm = competitors[i].bestDistanceCm;
			records[i].resultLabel = competitors[i].resultLabel;
		}

		Record record, nextRecord;
		Record rTmp;
		int sortKey, nextSortKey;

		for (int j = 0; j < competitorCount; j++) {
			for (int i = 0; i < competitorCount - 1; i++) {
				record = records[i];
				nextRecord = records[i + 1];

				if (category == 0 || stageState == 8 || gamePhase == 8) {
					sortKey = record.totalPoints;
					nextSortKey = nextRecord.totalPoints;

				} else {
					sortKey = record.eventScore;
					nextSortKey = nextRecord.eventScore;
				}

				if (sortKey < nextSortKey) {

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

		raceTime = (gameTime - raceStartTime);

		int s = raceTime / 1000;
		int ms = (raceTime % 1000) / 10;

		if (s >= 60) {
			sb.append(s / 60);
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
		resultText = sb.toString();
	}

	private static void drawMessageBox(String text, String secondLine, int boxFillColor, int boxBorderColor, int textColor) {
		int boxY = (160 - getFontHeight(0) * 3) >> 1;

		if (boxY < (getFontHeight(0) >> 1)) {
			boxY = getFontHeight(0) >> 1;
		}

		int textWidth = getTextWidth(0, text);
		int offset = 0;

		if (secondLine != null) {
			offset = getFontHeight(0) >> 1;

			int secondWidth = getTextWidth(0, secondLine);
			if (secondWidth > textWidth) {
				textWidth = secondWidth;
			}
		}

		drawFramedRect(
						120 - (textWidth >> 1) - 15, boxY - offset, textWidth + 30,
						20 + getFontHeight(0) + (offset << 1), boxFillColor,
						boxBorderColor, 2
		);

		graphics.setColor(textColor);

		drawText(0, text, 120, boxY + 10 - offset, 17);

		if (offset != 0) {
			drawText(0, secondLine, 120, boxY + 10 + offset, 17);
		}
	}


	private static void drawResultBox(String widthTemplate, int value) {
		int textWidth = measureText(widthTemplate) + 12;

		int backgroundWidth = textWidth + 22 + 3;

		int xStart = 237 - backgroundWidth;
		graphics.setColor(6844560);

		graphics.fillRect(xStart, 5, backgroundWidth, 21);

		drawSprite(70, xStart + 1, 6, 20, 0);

		graphics.setColor(0);

		graphics.fillRect(xStart + 22 + 2, 6, textWidth, 19);

		drawText(resultText, xStart + 22 + 2 + 6, 11, 20);

		if (value < 0) {
			return;
		}

		if (value > 256) {
			value = 256;
		}

		graphics.setColor(6844560);
		graphics.drawRect(3, 5, xStart - 7, 20);

		graphics.setColor(0);

		graphics.fillRect(4, 6, xStart - 7 - 1, 19);

		graphics.setColor(13171712);

		graphics.fillRect(5, 7, (value * (xStart - 7 - 3)) >> 8, 17);
	}

	private static void loadPlayerModel(String fileName, float scale) {

		World playerWorld = loadWorld(fileName);

		playerMesh = (SkinnedMesh) playerWorld.find(64);
		rightArmMesh = (Mesh) playerWorld.find(66);
		leftArmMesh = (Mesh) playerWorld.find(67);
		armMesh = (Mesh) playerWorld.find(70);
		bannerMesh = (Mesh) playerWorld.find(71);
		footMesh = (Mesh) playerWorld.find(72);
		skateboardMesh = (Mesh) playerWorld.find(73);
		eyeMesh = (Mesh) playerWorld.find(74);

		setRotation(playerMesh.getSkeleton(), -90.0F, 0.0F, 90.0F);

		playerWorld.removeChild(playerMesh);
		world.addChild(playerMesh);

		playerMesh.setScale(scale, scale, scale);

		Appearance app = playerMesh.getAppearance(0);

		CompositingMode cm = new CompositingMode();

		app.setCompositingMode(cm);

		PolygonMode pm = new PolygonMode();

		pm.setCulling(PolygonMode.CULL_BACK);

		app.setPolygonMode(pm);

		app.setLayer(2);

		shadowMesh = (Mesh) playerWorld.find(68);

		playerWorld.removeChild(shadowMesh);
		world.addChild(shadowMesh);
		shadowMesh.setScale(scale, scale, scale);

		app = shadowMesh.getAppearance(0);

		cm = new CompositingMode();
		cm.setBlending(CompositingMode.ALPHA);
		cm.setDepthTestEnable(false);
		cm.setDepthWriteEnable(false);
		app.setCompositingMode(cm);
		app.setLayer(1);

	}

	private static void clearPlayerMeshes() {
		playerMesh = null;
		rightArmMesh = null;
		leftArmMesh = null;
		armMesh = null;
		bannerMesh = null;
		footMesh = null;
		skateboardMesh = null;
		eyeMesh = null;
		shadowMesh = null;
	}
	
	private static float[][] unpackFloatMatrix(short rawValues[], int columnMap[], int columnCount, int dim, float scale, float dt) {
		if (columnCount < 1) {
			return null;		
		}

		if (dim < 1) {
			return null;			
		}

		float rowValues[] = new float[dim];
		float matrix[][] = new float[rawValues.length / dim][columnCount];

		int readPos = 0;
		int sourceColumn = 0;
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < dim; j++) {
				rowValues[j] = rawValues[readPos++];
			}

			for (int n = 0; n < columnCount; n++) {
				sourceColumn = columnMap[n];
				if (sourceColumn < 0 || sourceColumn >= dim) {
					matrix[i][n] = 0;
				} else {
					matrix[i][n] = (rowValues[sourceColumn] * scale);
				}
			}
		}

		return matrix;
	}

	private static byte[] buildSaveBytes() {
		byte[] outBytes = null;

		try {
			byteOutput = new ByteArrayOutputStream();

			dataWriter = new DataOutputStream(byteOutput);
			dataWriter.writeByte(competitorCount);
			dataWriter.writeByte(stageIndex);
			dataWriter.writeByte(currentCompetitor);
			dataWriter.writeByte(jumpRound);

			Record record;

			for (int i = 0; i < competitorCount; i++) {
				record = competitors[i];

				dataWriter.writeUTF(record.playerName);
				dataWriter.writeInt(record.totalPoints);
				dataWriter.writeInt(record.eventPoints);
				dataWriter.writeInt(record.eventScore);
				dataWriter.writeInt(record.bestDistanceCm);
				dataWriter.writeUTF(record.resultLabel);
			}
			outBytes = byteOutput.toByteArray();
		} catch (Exception e) {
		}
		return outBytes;
	}

	private static void loadEntries() {

		levelData = readRecord("pwgcontinue");

		if (levelData == null) {
			return;
		}

		dataTable[260] = 0;

		try {

			loadBuffer = new ByteArrayInputStream(levelData);

			loadReader = new DataInputStream(loadBuffer);

			competitorCount = loadReader.readByte();
			stageIndex = loadReader.readByte();
			currentCompetitor = loadReader.readByte();
			jumpRound = loadReader.readByte();

			competitors = new Record[competitorCount];

			for (int i = 0; i < competitorCount; i++) {
				competitors[i] = new Record();

				competitors[i].playerName = loadReader.readUTF();
				competitors[i].totalPoints = loadReader.readInt();
				competitors[i].eventPoints = loadReader.readInt();
				competitors[i].eventScore = loadReader.readInt();
				competitors[i].bestDistanceCm = loadReader.readInt();
				competitors[i].resultLabel = loadReader.readUTF();
			}
		} catch (Exception e) {
		}
	}

	private static void deleteSavedGame() {
		if (levelData != null) {
			dataTable[260] = 2;
			deleteRecord("pwgcontinue");

			levelData = null;
			continuing = false;
		}
	}

	private static int submitPlayerScore(int category) {
		int playerScore = competitors[currentCompetitor].eventScore;
		int t = competitors[currentCompetitor].eventPoints;
		int dist = competitors[currentCompetitor].bestDistanceCm;

		switch (category) {
		case 3:
			t = (dist << 16) + t;
			break;
		}

		return insertHighScore(category, competitors[currentCompetitor].playerName, playerScore, t, 0, null);

	}

	private static String formatMillis(int millis) {
		int s = millis / 1000;
		int ms = (millis % 1000) / 10;

		StringBuffer sb = new StringBuffer(8);

		if (s >= 60) {
			sb.append(s / 60);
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

	private static void buildResultsText() {
		String[] placeholderArgs = null;
		Record[] records = null;

		if (resumeGame && stageState == 6) {
			stopAllSounds();
			playSound(4, 1);
		}

		if (stageState == 6 || stageState == 8) {
			resultPage = eventSchedule[stageIndex];
		} else if (gamePhase == 8) {
			resultPage = 0;
		}

		if (stageState == 6 || stageState == 8 || gamePhase == 8) {
			records = sortedEntries(resultPage);
		} else {
			loadHighScores(resultPage);
		}

		int count;
		StringBuffer buffer = new StringBuffer(200);
		int val = 0;
		String name;
		int place;
		String field;
		String str;

		if (gamePhase == 8) {
			str = labels[77];
		} else if (stageState == 8) {
			str = labels[89];
		} else {
			str = labels[54 + resultPage];
		}

		buffer.append(str);
		buffer.append("\n\n");

		if (resumeGame && stageState != 7 && gamePhase != 9) {
			count = competitorCount;
		} else {
			count = 10;
		}

		for (int i = 0; i < count; i++) {
			if (stageState == 6 || stageState == 8 || gamePhase == 8) {
				name = records[i].playerName;
				place = i + 1;

				if (stageState == 8 || gamePhase == 8) {
					val = records[i].totalPoints;

					field = Integer.toString(val);
				} else {
					if (resultPage == 1 || resultPage == 2 || resultPage == 4) {
						records[i].eventScore = -records[i].eventScore;
					}

					field = records[i].resultLabel;
				}
			} else {
				val = highScores[i];
				name = highScoreNames[i];
				place = highScores[i + 10];

				int detailValue = highScores[i + 20];
				byte type = resultPage;

				if (type == 1 || type == 4 || type == 2) {
					field = formatMillis(-val);
				} else if (type == 0) {
					field = "" + val;
				} else {
					placeholderArgs = new String[2];
					placeholderArgs[0] = "" + val;
					placeholderArgs[1] = formatDistance(detailValue >> 16);
					field = replacePlaceholders(labels[73], placeholderArgs);
				}
			}

			// marks the entries that belong to the current player
			if (resumeGame) {
				for (int k = 0; k < competitors.length; k++) {
					if (name.equals(competitors[k].playerName)) {
						if (stageState == 7 && val == competitors[k].eventScore || gamePhase == 9 && val == competitors[k].totalPoints) {
							buffer.append('\u0018');
						}
					}
				}
			}

			String format;
			String[] placeholders;

			if (stageState == 6) {
				if (eventSchedule[stageIndex] == 3) {
					records[i].resultLabel = formatDistance(records[i].bestDistanceCm);
				}

				format = labels[75];
				placeholders = new String[4];

				if (place < 10) {
					placeholders[0] = " ";
					placeholders[0] += place;
				} else {
					placeholders[0] = Integer.toString(place);
				}

				placeholders[1] = name;
				placeholders[2] = records[i].resultLabel;
				placeholders[3] = "" + records[i].eventPoints;
			} else {
				format = labels[74];

				placeholders = new String[3];

				if (place < 10) {
					placeholders[0] = " ";
					placeholders[0] += place;
				} else {
					placeholders[0] = Integer.toString(place);
				}

				placeholders[1] = name;
				placeholders[2] = field;
			}

			str = replacePlaceholders(format, placeholders);

			buffer.append(str);
		}

		str = buffer.toString();

		wrapText(0, str,
			210,
			319 - getFontHeight(1024) - 20 - 81, true
		);

		helpScroll = 0;
	}

	private static void drawScreen() {
		drawScrollingBackground();

		if (stageState != 7 && stageState != 6 && stageState != 8 && gamePhase != 8 && gamePhase != 9) {
			backAction = -1;
		} else {
			backAction = 50;
		}

		menuAction = !resumeGame ? 26 : 46;

		graphics.setColor(6781074);
		drawTextLines(0, 15, 81, helpScroll);

		if (lineCount > linesPerPage) {
			drawScrollArrows(helpScroll > 0, helpScroll < (lineCount - linesPerPage));
		}

		if (!resumeGame) {
			drawSprite(46, 28, 35, 6, 0);
			drawSprite(46, 212, 35, 10, 4);
		}
	}

	private static void handleResultsKey(int key) {

		if (isKeyInGroup(key, 196637)) {
			if (stageState == 6) {
				if (bestResult != -1) {

					loadHighScores(resultPage = eventSchedule[stageIndex]);
					repaintNeeded = true;
					stageState = 7;

					helpScroll = 0;
					buildResultsText();
					return;
				} else if (playMode == 2) {
					advanceToNextEvent();
					return;
				} else {
					stageState = 8;
					buildResultsText();
					helpScroll = 0;
					repaintNeeded = true;
					return;
				}
			} else if (stageState == 7) {
				releaseHighScores();
				resultPage = 0;

				if (stageIndex == eventSchedule.length - 1) {
					advanceToNextEvent();

					return;
				} else {
					stageState = 8;
					buildResultsText();
					helpScroll = 0;
					repaintNeeded = true;
					return;
				}
			} else if (stageState == 8) {
				advanceToNextEvent();
				return;
			} else if (gamePhase == 10) {

				gamePhase = 8;
				buildResultsText();

				helpScroll = 0;

				return;
			} else if (gamePhase == 8 || gamePhase == 9) {

				if (gamePhase == 8 && bestRank != -1) {
					gamePhase = 9;
					resultPage = 0;
					buildResultsText();
					helpScroll = 0;
					return;
				}

				stopAllSounds();
				System.gc();
				gamePhase = 3;
				quitRequested = true;
				System.gc();

				return;
			}
		} else {
			if (!resumeGame) {
				if (isKeyInGroup(key, 131095)) {
					resultPage--;
					if (resultPage < 0) {
						resultPage = 4;
					}

					helpScroll = 0;
					buildResultsText();
					blinkPhase = true;
				}

				if (isKeyInGroup(key, 131093)) {
					resultPage++;
					if (resultPage > 4) {
						resultPage = 0;
					}
					helpScroll = 0;
					buildResultsText();
					blinkPhase = true;
				}
			}

			if (lineCount > linesPerPage) {
				if (isKeyInGroup(key, 131097) && helpScroll > 0) {
					helpScroll--;
					repaintNeeded = true;
				}

				if (isKeyInGroup(key, 131099) && helpScroll < (lineCount - linesPerPage)) {
					helpScroll++;
					repaintNeeded = true;
				}
			}
		}

	}

    private static void advanceToNextEvent() {
        resultText = "00:00.00";
        bestResult = -1;

        // Advance to next level
        if (++stageIndex >= eventSchedule.length) {
            // All levels completed
            System.gc();
            deleteRecord("pwgcontinue");
            dataTable[260] = 2;

            if (playMode == 1) {
                for (int i = 0; i < competitorCount; i++) {
                    byte rank;
                    if ((rank = (byte) insertHighScore(0, competitors[i].playerName, competitors[i].totalPoints, 0, 0, null)) != -1 && (rank < bestRank || bestRank == -1)) {
                        bestRank = rank;
                    }
                }

                stageState = 0;
                if (competitorCount >= 3) {
                    sortedCompetitors = sortedEntries(0);
                    stateStartTime = gameTime;
                    gamePhase = 10;
                    loadSpriteGroup(2);
                    loadSoundGroup(0);
                    lastMessage = null;
                    pendingStage = 2;
                    stopAllSounds();
                    playSound(0, 1);
                } else {
                    gamePhase = 8;
                }
                buildResultsText();
            } else {
                quitRequested = true;
            }

            repaintNeeded = true;
            return;
        }

        // More levels to process
        if (!continuing || currentCompetitor == competitorCount) {
            for (byte i = 0; i < competitorCount; i++) {
                competitors[i].eventPoints = 0;
                competitors[i].eventScore = 0;
                competitors[i].resultLabel = "";
            }
        }

        currentCompetitor = 0;
        showEventIntro();
        prepareStage();

        System.gc();
        resetKeyBuffer();

        if (playMode == 1) {
            writeRecord("pwgcontinue", buildSaveBytes());
        }
    }

    private static void prepareStage() {
        switch (eventSchedule[stageIndex]) {
            case 1: {
                loadSpriteGroup(3);
                reportProgress();

                inverseBurstDuration = 0.002F;
                inverseHitAnimDuration = 0.001F;
                inverseDuration = 0.001F;
                decelerationFactor = 0.0005F;
                loadStep++;
                reportProgress();

                courseSegmentCount = 7;
                (segmentTypes = new int[7])[0] = 0;
                segmentTypes[1] = 1;
                segmentTypes[2] = 0;
                segmentTypes[3] = 1;
                segmentTypes[4] = 0;
                segmentTypes[5] = 1;
                segmentTypes[6] = 0;

                segmentPositions = new float[courseSegmentCount][3];
                segmentMeshes = new Mesh[courseSegmentCount][2];
                segmentVisible = new boolean[courseSegmentCount];
                targetKeys = new int[48];
                targetStates = new int[48];
                targetPositions = new float[48][3];
                targetMeshes = new Mesh[48];
                targetMeshVisible = new boolean[48];
                promptDigits = new int[5];
                promptStates = new int[5];
                promptTimes = new int[5];
                promptAngles = new float[5];

                frameMillis = 6.25F;
                fpsScale = 1000.0F / frameMillis;

                hitAnimFrom = 604;
                hitAnimTo = -8;
                skiPoseFrom = 470;
                skiPoseTo = 58;
                downAnimation = 535;
                downAnimationEnd = 40;
                rangeStopAnimFrom = 575;
                rangeStopAnimTo = 60;
                hitShotAnimation = 635;
                hitShotAnimationEnd = 10;
                missedShotAnimation = 635;
                missedShotAnimationEnd = 10;
                rangeLeaveAnimFrom = 645;
                rangeLeaveAnimTo = 30;
                finishAnimFrom = 535;
                finishAnimTo = 40;

                loadStep++;
                reportProgress();

                String scenePath = "/biathlonscene.m3g";
                targetTemplate = null;
                rightTargetTemplate = null;
                missedTargetTemplate = null;
                disposeScene();
                world = new World();
                setupScene();

                World scene = loadWorld(scenePath);
                hillMesh = (Mesh) scene.find(1);
                Transformable startMarker = (Mesh) scene.find(2);
                Mesh originMesh = (Mesh) scene.find(4);
                Mesh stepMeshA = (Mesh) scene.find(5);
                Mesh stepMeshB = (Mesh) scene.find(6);
                targetTemplate = (Mesh) scene.find(20);
                rightTargetTemplate = (Mesh) scene.find(21);
                missedTargetTemplate = (Mesh) scene.find(22);
                finishMarker = null;
                overlayMesh = null;
                float[] startPos = new float[3];
                float[] stepA = new float[3];
                float[] stepB = new float[3];
                originMesh.getTranslation(translationBuffer);
                float originX = translationBuffer[0];
                float originY = translationBuffer[1];
                float originZ = translationBuffer[2];
                // Segment offsets relative to the origin mesh, with axes reordered to (y, z, x)
                stepMeshA.getTranslation(translationBuffer);
                stepA[0] = translationBuffer[1] - originY;
                stepA[1] = translationBuffer[2] - originZ;
                stepA[2] = translationBuffer[0] - originX;
                stepMeshB.getTranslation(translationBuffer);
                stepB[0] = translationBuffer[1] - originY;
                stepB[1] = translationBuffer[2] - originZ;
                stepB[2] = translationBuffer[0] - originX;
                targetSpacing = stepA[2] / 11;
                startMarker.getTranslation(translationBuffer);
                skierX = translationBuffer[1];
                skierY = translationBuffer[2];
                distanceOffset = translationBuffer[0] - targetSpacing;
                startPos[0] = skierX;
                startPos[1] = skierY;
                startPos[2] = distanceOffset + targetSpacing;
                float[] startPosCopy;
                (startPosCopy = new float[3])[0] = startPos[0];
                startPosCopy[1] = startPos[1];
                startPosCopy[2] = startPos[2];

                float[][] segmentSteps = new float[segmentTypes.length][3];

                for (int i = 0; i < segmentTypes.length; i++) {
                    if (segmentTypes[i] == 1) {
                        segmentSteps[i][0] = stepB[0];
                        segmentSteps[i][1] = stepB[1];
                        segmentSteps[i][2] = stepB[2];
                    } else {
                        segmentSteps[i][0] = stepA[0];
                        segmentSteps[i][1] = stepA[1];
                        segmentSteps[i][2] = stepA[2];
                    }
                }

                Mesh mesh;
                if ((mesh = (Mesh) scene.find(2)) != null) {
                    scene.removeChild(mesh);
                    world.addChild(mesh);
                    mesh.setTranslation(distanceOffset + targetSpacing, skierX, skierY);
                }

                if ((mesh = (Mesh) scene.find(7)) != null) {
                    scene.removeChild(mesh);
                    world.addChild(mesh);
                    mesh.setTranslation(distanceOffset, skierX, skierY);
                }

                duplicateMeshes(segmentMeshes, segmentPositions, null, null, startPosCopy, startPos, segmentSteps, segmentTypes, scene, 0, 0, 17, 10, 256);
                for (int i = 0; i < segmentMeshes.length; i++) {
                    for (int j = 0; j < segmentMeshes[0].length; j++) {
                        if (segmentMeshes[i][j] != null) {
                            segmentMeshes[i][j].setTranslation(segmentPositions[i][2], segmentPositions[i][0], segmentPositions[i][1]);
                            segmentMeshes[i][j].setRenderingEnable(true);
                        }
                    }
                }

                if ((mesh = (Mesh) scene.find(3)) != null) {
                    scene.removeChild(mesh);
                    world.addChild(mesh);
                    mesh.setTranslation(startPosCopy[2], startPosCopy[0], startPosCopy[1]);
                }

                if ((mesh = (Mesh) scene.find(17)) != null) {
                    scene.removeChild(mesh);
                    world.addChild(mesh);
                    mesh.setTranslation(startPosCopy[2], startPosCopy[0], startPosCopy[1]);
                }

                if ((mesh = (Mesh) scene.find(15)) != null) {
                    scene.removeChild(mesh);
                    world.addChild(mesh);
                    mesh.setTranslation(distanceOffset, skierX, skierY);
                }

                finishMarker = mesh;
                mesh.translate(0.0F, 0.0F, 800.0F);
                if ((mesh = (Mesh) scene.find(16)) != null) {
                    scene.removeChild(mesh);
                    world.addChild(mesh);
                    mesh.setTranslation(distanceOffset, skierX, skierY);
                }

                overlayMesh = mesh;
                mesh.translate(0.0F, 0.0F, 800.0F);
                detachNode(originMesh);
                detachNode(stepMeshA);
                detachNode(stepMeshB);
                detachNode(targetTemplate);
                detachNode(rightTargetTemplate);
                detachNode(missedTargetTemplate);
                finishDistance = absf(startPosCopy[2] - distanceOffset);
                int count = 0;
                float z = distanceOffset;
                targetPositions[0][0] = skierX + 8.0F;
                targetPositions[0][1] = skierY + 1.0F;
                targetPositions[0][2] = z;
                ++count;
                z += targetSpacing;

                // Place up to 48 keyframes along the segments of type 0
                for (int i = 0; i < segmentTypes.length; i++) {
                    if (segmentTypes[i] == 1) {
                        z += stepB[2];
                    } else {
                        for (int j = 0; j < 12; j++) {
                            if (i != segmentTypes.length - 1 || j != 11) {
                                if (count >= 48) {
                                    break;
                                }

                                targetPositions[count][0] = skierX + 8.0F;
                                targetPositions[count][1] = skierY + 1.0F;
                                targetPositions[count][2] = z + j * targetSpacing;
                                ++count;
                            }
                        }

                        z += stepA[2];
                    }
                }

                for (int i = 0; i < segmentVisible.length; i++) {
                    segmentVisible[i] = false;
                }

                for (int i = 0; i < targetMeshes.length; i++) {
                    targetMeshes[i] = null;
                    targetMeshVisible[i] = false;
                }

                loadStep++;
                reportProgress();
                loadPlayerModel("/playman.m3g", 0.142F);
                rightArmMesh.setRenderingEnable(false);
                leftArmMesh.setRenderingEnable(false);
                loadStep++;
                reportProgress();
                setupRenderState(null, 431358);
                setPerspective(60.0F, 3.5F, 7000.0F);
                loadStep++;
                reportProgress();
                biathlonLoaded = true;
                break;
            }
            case 2:
                loadSlalom();
                break;
            case 3:
                loadStep = 0;
                loadSpriteGroup(1);
                judgeMarks = new byte[5];
                loadSkiJumpScene();
                skiJumpLoaded = true;

                if (jumpRound > 1) {
                    finishRun();
                    if (stageState == 6) {
                        advanceToNextEvent();
                    }
                }
                break;
            case 4:
                loadBobsleighScene();
                break;
            default:
                break;
        }

        enterState(!continuing || jumpRound == -1);
    }

    private static void releaseStage() {
        // release what the current event loaded, before the next state
        if (eventSchedule == null || stageIndex >= eventSchedule.length) {
            return;
        }

        byte stage = eventSchedule[stageIndex];
        System.gc();
        switch (stage) {
            case 1:
                biathlonLoaded = false;
                releaseMeshes();
                sideMeshes = null;
                frontMeshes = null;
                backMeshes = null;
                targetTemplate = null;
                rightTargetTemplate = null;
                missedTargetTemplate = null;
                finishMarker = null;
                overlayMesh = null;
                if (targetMeshes != null) {
                    for (int i = 0; i < targetMeshes.length; i++) {
                        targetMeshes[i] = null;
                    }
                }

                targetMeshes = null;
                if (segmentMeshes != null) {
                    for (int i = 0; i < segmentMeshes.length; i++) {
                        for (int j = 0; j < segmentMeshes[i].length; j++) {
                            segmentMeshes[i][j] = null;
                        }
                    }
                }

                segmentMeshes = null;
                segmentTypes = null;
                segmentPositions = null;
                segmentVisible = null;
                targetKeys = null;
                targetStates = null;
                targetPositions = null;
                targetMeshVisible = null;
                promptDigits = null;
                promptStates = null;
                promptTimes = null;
                promptAngles = null;
                clearPlayerMeshes();
                disposeScene();
                unloadSpriteGroup(3);
                break;
            case 2:
                slalomLoaded = false;
                unloadSpriteGroup(0);
                slopeSegmentTypes = null;
                gateOffsets = null;
                gatePassed = null;
                rawGateOffsets = null;
                startGateMesh = null;
                startBannerMesh = null;
                markerTemplate = null;
                poleTemplate = null;
                backdropMesh = null;
                sceneryMesh = null;
                extraPole = null;
                if (slopeSegmentMeshes != null) {
                    for (int i = 0; i < slopeSegmentMeshes.length; i++) {
                        for (int j = 0; j < slopeSegmentMeshes[i].length; j++) {
                            slopeSegmentMeshes[i][j] = null;
                        }
                    }
                }

                slopeSegmentMeshes = null;
                if (markerMeshes != null) {
                    for (int i = 0; i < markerMeshes.length; i++) {
                        markerMeshes[i] = null;
                    }
                }

                markerMeshes = null;
                if (poleMeshes != null) {
                    for (int i = 0; i < poleMeshes.length; i++) {
                        poleMeshes[i] = null;
                    }
                }

                poleMeshes = null;
                slopeSegmentShown = null;
                slopeSegmentPositions = null;
                slopeSegmentCurves = null;
                roadPoints = null;
                roadX = null;
                roadInvLengths = null;
                roadSlopeAngles = null;
                markerPositions = null;
                gatePositions = null;
                gateShown = null;
                clearPlayerMeshes();
                disposeScene();
                break;
            case 3:
                skiJumpLoaded = false;
                unloadSpriteGroup(1);

                takeoffKnots = null;
                takeoffInvLengths = null;
                takeoffAngles = null;
                landingKnots = null;
                landingInvLengths = null;
                landingAngles = null;
                inrunPoints = null;
                inrunStartTangents = null;
                inrunEndTangents = null;

                takeoffPath = null;
                landingPath = null;
                hillProfile = null;
                judgeMarks = null;
                clearPlayerMeshes();
                disposeScene();
                break;
            case 4:
                bobsleighLoaded = false;
                clearBuffers();
                iceImage = null;
                iceTexture = null;
                edgeImage = null;
                edgeTexture = null;
                rockImage = null;
                rockTexture = null;
                aheadMesh = null;
                markerCopy = null;
                statusFlag = null;
                if (obstacleMeshes != null) {
                    for (int i = 0; i < obstacleMeshes.length; i++) {
                        obstacleMeshes[i] = null;
                    }
                }

                obstacleMeshes = null;
                statusFlag = null;
                backMesh = null;
                extraMesh = null;
                if (decorMeshes != null) {
                    for (int i = 0; i < decorMeshes.length; i++) {
                        decorMeshes[i] = null;
                    }
                }

                decorMeshes = null;
                if (trackSegmentMeshes != null) {
                    for (int i = 0; i < trackSegmentMeshes.length; i++) {
                        for (int j = 0; j < trackSegmentMeshes[i].length; j++) {
                            trackSegmentMeshes[i][j] = null;
                        }
                    }
                }

                trackSegmentMeshes = null;
                sleighMesh = null;
                twinFlag = null;
                iceAppearance = null;
                edgeAppearance = null;
                markerAppearance = null;
                centerline = null;
                meshOffsets = null;
                trackSegmentVisible = null;
                splineCoeffsA = null;
                splineCoeffsB = null;
                arcLengths = null;
                profileInvLengths = null;
                profileAngles = null;
                curvePoints = null;
                profilePoints = null;
                segmentOrigin = null;
                clearPlayerMeshes();
                disposeScene();
                pathX = null;
                pathY = null;
                deltaTable = null;
                break;
            default:
                break;
        }

        System.gc();
    }

    private static void finishRun() {
        if (playMode == 3) {
            stageState = 10;
            return;
        }

        byte level;
        if ((level = eventSchedule[stageIndex]) == 3) {
            if (jumpRound >= 2) {
                jumpRound = 0;
                byte result;
                if ((result = (byte) (submitPlayerScore(3))) != -1) {
                    if (result < bestResult || bestResult == -1) {
                        bestResult = result;
                    }
                    if (result == 0) {
                        bestTime = competitors[currentCompetitor].eventScore;
                    }
                }

                addPointsToTotal(currentCompetitor);

                if (++currentCompetitor < competitorCount) {
                    enterState(!continuing || jumpRound == -1);
                    showConfirmScreen();
                } else {
                    stageState = 6;
                }
            } else {
                enterState(false);
                showConfirmScreen();
            }
        } else {
            byte result = (byte) (submitPlayerScore(level));
            if (result != -1) {
                if (result < bestResult || bestResult == -1) {
                    bestResult = result;
                }
                if (result == 0) {
                    bestTime = -competitors[currentCompetitor].eventScore;
                }
            }

            addPointsToTotal(currentCompetitor);

            if (++currentCompetitor < competitorCount) {
                enterState(!continuing || jumpRound == -1);
                showConfirmScreen();
            } else {
                stageState = 6;
            }
        }

        if (stageState == 6) {
            releaseStage();
            buildResultsText();
            repaintNeeded = true;
            resetKeyBuffer();
        }

        if (playMode == 1) {
            writeRecord("pwgcontinue", buildSaveBytes());
        }

        continuing = false;
    }

    private static void enterState(boolean reset) {

        if (eventSchedule[stageIndex] != 3) {
            jumpRound = -1;
        }

        switch (eventSchedule[stageIndex]) {

        case 1:
            runPhase = 1;
            resultText = "00:00.00";

            releaseMeshes();

            for (int i = 0; i < 48; i++) {
                targetKeys[i] = nextRandom()
                        % 2;
                targetStates[i] = 0;
            }

            for (int i = 0; i < 3; i++) {
                spawnMesh(i);
            }
            resetPrompts();

            for (int i = 0; i < segmentMeshes.length; i++) {
                for (int j = 0; j < segmentMeshes[i].length; j++) {
                    if (segmentMeshes[i][j] != null) {
                        world.removeChild(segmentMeshes[i][j]);
                    }
                }
                segmentVisible[i] = false;
            }

            for (int i = 0; i < segmentMeshes[0].length; i++) {
                if (segmentMeshes[0][i] != null) {
                    world.addChild(segmentMeshes[0][i]);
                    segmentMeshes[0][i]
                            .setRenderingEnable(true);
                }
            }

            segmentVisible[0] = true;
            hiddenSegmentIndex = 0;
            activeSegmentIndex = 0;
            currentTarget = 0;
            highlightedTarget = -1;
            highlightProgress = 0;
            missCount = 0;
            bodyRoll = 0;

            hillMesh.getTranslation(translationBuffer);
            startPosY = translationBuffer[1];
            startPosZ = translationBuffer[2];
            startPosX = distanceOffset;

            posY = startPosY;
            posZ = startPosZ;
            posX = startPosX;

            float playerOffsetZ = 26.7f;
            playerMesh.setTranslation(
                    posX - 25f,
                    posY + 15f, posZ + playerOffsetZ);
            setRotation(playerMesh, 0.0F, 0.0F, 0.0F
                    + bodyRoll);
            animateObject(playerMesh, 0.0F,
                    hitAnimFrom, hitAnimTo, fpsScale);

            if (finishMarker != null) {
                finishMarker.getTranslation(translationBuffer);
            }

            runPhase = 0;
            cameraMode = 0;

            camY = posY
                    - 200f;
            camZ = posZ + 60f;
            camX = posX + 40f;
            cameraAngle = 0;

            camera.setTranslation(camX,
                    camY, camZ);
            setRotation(camera, 90.0F, 0.0F, 0.0F);

            rotateNode(camera, 0.0F, 0.0F, 0.0F);

            checkpoint = -1;
            jumpArcActive = false;
            beforeJumpWindow = true;
            raceFinished = false;
            canJump = false;
            showPenaltyTime = false;
            showPromptDigits = false;
            showRangePanel = false;
            rangeReached = false;
            showTimer = false;

            animStart = -1;
            animEnd = 0;
            animSpeed = 0;

            phaseProgress = 0;

            currentSpeed = 0;
            phaseElapsed = 0;
            phaseStartSpeed = currentSpeed;

            rangePanelY = -22;

            return;

        case 2:
            resultText = "00:00.00";

            for (int i = 0; i < gateShown.length; i++) {
                gateShown[i] = false;
            }

            float sampleSpacing = courseLength / 33;

            int markerIndex = 0;
            int roadIndex = 0;
            int laneIndex = 0;

            // every eighth step places a split marker, the others a gate
            for (int i = 0; i < 32; i++) {
                float sampleZ = startZ + (i + 1) * sampleSpacing;
                float sampleY;

                int sampleSegment = findSegment(roadX, sampleZ, -1);

                if (sampleSegment >= 0) {
                    float segmentFrac = segmentFraction(roadX, roadInvLengths, sampleZ,
                            sampleSegment);
                    sampleY = interpolateGrid(
                            roadPoints, null,
                            null, segmentFrac, sampleSegment, 1);
                } else {
                    sampleY = startY;
                }

                if (((i + 1) % 8) == 0) {
                    markerPositions[markerIndex][0] = startX;
                    markerPositions[markerIndex][1] = sampleY;
                    markerPositions[markerIndex][2] = sampleZ;

                    markerMeshes[markerIndex] = (Mesh) markerTemplate
                            .duplicate();

                    world.addChild(markerMeshes[markerIndex]);
                    markerMeshes[markerIndex].setTranslation(
                            sampleZ,
                            startX,
                            sampleY);

                    markerIndex++;
                    laneIndex++;
                } else {
                    float xoffset = gateOffsets[laneIndex]
                            / 1024.0F * 54.0F;

                    gatePositions[roadIndex][0] = xoffset;
                    gatePositions[roadIndex][1] = sampleY;
                    gatePositions[roadIndex][2] = sampleZ;

                    laneIndex++;
                    roadIndex++;
                }
            }

            for (int i = 0; i < 5; i++) {
                poleMeshes[i % poleMeshes.length].setTranslation(
                        gatePositions[i][2],
                        gatePositions[i][0],
                        gatePositions[i][1]);
                poleMeshes[i % poleMeshes.length]
                        .setRenderingEnable(true);
                gateShown[i] = true;
            }

            interpolationMode = 1;

            hillMesh.getTranslation(translationBuffer);
            startPosY = translationBuffer[1];
            startPosZ = translationBuffer[2];
            startPosX = translationBuffer[0];

            posY = startPosY;
            posZ = startPosZ;
            posX = startPosX;

            playerOffsetZ = 4.65f;
            playerMesh.setTranslation(
                    posX,
                    posY, posZ + playerOffsetZ);
            setRotation(playerMesh, 0.0F, 0.0F,
                    180f);

            phaseProgress = 0;

            animateObject(playerMesh, 0.0F,
                    startPoseFrom, startPoseLength, fpsScale);

            courseDone = false;
            trackProgress = 0;
            speedReading = 0;
            steering = 0;
            pendingStepTime = 0;
            runPhase = 0;
            sectorStart = 0;

            camY = startPosY;
            camZ = startPosZ;
            camX = startPosX;
            sectorIndex = 0;

            hudLine1 = null;
            hudLine2 = null;
            splitDifferenceText = null;
            terrainStart = -1;
            currentSlopeSegment = -1;
            lastMarkerIndex = -2;
            lastGateIndex = -2;
            steeringEnabled = false;
            finishReached = false;
            onTrack = false;
            atTrackEdge = false;
            pushedOff = false;
            firstRunFrame = true;
            leanValue = 0;
            pitch = 0;
            displaySpeed = 0;
            sway = 0;
            cameraBack = 0;
            cameraLift = 0;
            turnAngle = 0;

            startDistance = posX;

            turnRate = -120;

            prevYaw = 0;
            prevPitch = 0;

            for (int i = 0; i < slopeSegmentMeshes.length; i++) {
                for (int j = 0; j < slopeSegmentMeshes[i].length; j++) {
                    world.removeChild(slopeSegmentMeshes[i][j]);
                }
                slopeSegmentShown[i] = false;
            }

            int startGateNums = slopeSegmentMeshes.length >= 2 ? 2
                    : slopeSegmentMeshes.length;

            for (int i = 0; i < startGateNums; i++) {
                for (int j = 0; j < slopeSegmentMeshes[i].length; j++) {
                    world.addChild(slopeSegmentMeshes[i][j]);
                }
                slopeSegmentShown[i] = true;
            }

            if (startGateMesh != null) {
                world.removeChild(startGateMesh);
                world.addChild(startGateMesh);
                startGateMesh.setTranslation(startZ,
                        startX, startY);
            }

            if (startBannerMesh != null) {
                world.removeChild(startBannerMesh);
                world.addChild(startBannerMesh);
                startBannerMesh.setTranslation(
                        startPosX - 15, startPosY,
                        startPosZ);
            }

            break;

        case 3:
            if (reset && (!continuing || (currentCompetitor == 0
                    && jumpRound == -1))) {
                jumpRound = 0;
                jumpPoints = 0;
                bestDistance = 0;
            } else if (jumpRound > 0) {
                jumpPoints = competitors[currentCompetitor].eventScore;
                bestDistance = competitors[currentCompetitor].bestDistanceCm / 100.0F;
            }

            resultText = "00.00m";
            raceStartTime = gameTime;

            interpolationMode = 1;

            setRotation(playerMesh, 0.0F, 0.0F, 0.0F);

            hillMesh.getTranslation(translationBuffer);
            startPosY = translationBuffer[1];
            startPosZ = translationBuffer[2];
            startPosX = translationBuffer[0];

            posY = startPosY;
            posZ = startPosZ;
            posX = startPosX - 1.25f;

            playerMesh.setTranslation(
                    posX,
                    posY, posZ + 2);

            shadowMesh.setRenderingEnable(false);

            animateObject(playerMesh, 0.0F, jumpStartPoseFrom,
                    jumpStartPoseTo, fpsScale);

            runPhase = 0;

            raceStage = -1;

            crouched = false;
            flagR = false;
            telemarkLanding = false;
            flying = false;
            jumpReset = true;
            flagW = false;
            airDrag = 0;
            zoomAmount = 0;
            zoomLocked = false;
            clearance = 0;
            landingWindow = false;
            onGround = true;
            gateOpen = false;

            currentPath = null;
            currentKnots = null;
            currentInvLengths = null;
            currentAngles = null;

            terrainStart = -1;

            cameraPitch = 0;
            cameraYaw = 0;
            runSpeed = 0;
            pitchAngle = 0;
            bodyTilt = 0;
            bodyLean = 0;
            leanRate = 0;
            balance = 0;
            wobbleBody = 0;
            acceleration = 0;
            gaugeDriftRate = 0;

            phaseProgress = 0;

            takeoffBlend = -1;
            jumpDistance = -1;
            jumpPhase = 0;
            actionKeyPressed = false;

            resetKeyBuffer();

            jumperX = 250.0f;

            // search range over the connector points, without the first and the last one
            int rangeFirst = 1;
            int rangeLast = inrunPoints.length - 2;
            if (1 > rangeLast) {
                rangeFirst = rangeLast;
                rangeLast = 1;
            }
            splineFirstIndex[0] = rangeFirst;
            splineLastIndex[0] = rangeLast;
            splineSegmentIndex[0] = -1;
            segmentPhase[0] = 0.1f;
            segmentPhaseStep[0] = 0.01f;
            minDistance[0] = 300.0f;
            maxDistance[0] = 400.0f;

            updateJumperPose(playerMesh);

            break;

        case 4:
            sleighDistance = 0;
            sleighSpeed = 0;
            lateralVelocity = 0;
            lateralOffset = 0;
            targetOffset = 0;
            accumulator = 0;
            overlayText = null;
            detailText = null;
            checkpointState = 0;
            driftSoundTime = 0;

            if (trackSegmentMeshes != null) {
                for (int i = 0; i < trackSegmentMeshes.length; i++) {

                    if (trackSegmentVisible[i]) {

                        for (int j = 0; j < trackSegmentMeshes[0].length; j++) {

                            if (trackSegmentMeshes[i][j] != null) {
                                world
                                        .removeChild(trackSegmentMeshes[i][j]);
                            }
                        }

                        trackSegmentVisible[i] = false;
                    }
                }

                int visibleObstacleCount = (visibleSegmentCount > trackSegmentMeshes.length) ?
                        trackSegmentMeshes.length : visibleSegmentCount;

                for (int i = 0; i < visibleObstacleCount; i++) {
                    for (int j = 0; j < trackSegmentMeshes[i].length; j++) {
                        if (trackSegmentMeshes[i][j] != null) {
                            world.addChild(
                                    trackSegmentMeshes[i][j]);
                        }
                    }
                    trackSegmentVisible[i] = true;
                }
            }

            interpolationMode = 1;

            startPosY = 0;
            startPosZ = 0;
            startPosX = 0;

            posY = startPosY;
            posZ = startPosZ;
            posX = startPosX;

            sleighMesh.setTranslation(
                    posX,
                    posY, posZ);
            setRotation(sleighMesh, 0.0F, 0.0F, 90.0F);

            copyTranslation(shadowMesh, sleighMesh);
            setRotation(shadowMesh, 0.0F, 0.0F, 90.0F);

            sleighPitch = 0;

            rotY = 90;

            roll = 0;

            camY = startPosY;
            camZ = startPosZ;

            camX = startPosX;

            camera.setTranslation(camX,
                    camY, camZ);
            setRotation(camera, 0.0F, 0.0F, 0.0F);

            lateralScale = trackHalfWidth
                    / curvePoints[curvePoints.length - 1][0];
            heightScale = trackWallHeight
                    / curvePoints[curvePoints.length - 1][1];

            lateralScale *= centerlineScale;
            heightScale *= centerlineScale;

            cameraSegment = -1;
            finishHandled = false;
            runActive = false;
            snapPending = true;

            resultText = "00:00.00";

            break;

        default:
            return;
        }

        loadStep = 0;

    }

    private static void showResultScreen()
    {
        if (playMode == 1)
        {
            writeRecord("pwgcontinue", buildSaveBytes());
        }

        saveOptions();
        stageState = 11;
        helpScroll = 0;
        final StringBuffer buffer = new StringBuffer(competitors[currentCompetitor].playerName);
        buffer.append("\n").append(finalResultText);
        buffer.append("\n");

        if (eventSchedule[stageIndex] == 3)
        {
            if (jumpRound == 1)
            {
                buffer.append('\026');

                if (competitors[currentCompetitor].eventScore > bestTime)
                {
                    buffer.append(labels[49]);
                }
                else
                {
                    buffer.append(labels[48]).append(": ").append(bestTime).append(labels[71]);
                }
            }
        }
        else if (-competitors[currentCompetitor].eventScore < bestTime)
        {
            buffer.append(labels[49]);
        }
        else
        {
            buffer.append(labels[48]).append(": ").append(formatMillis(bestTime));
        }

        wrapText(0, buffer.toString(), 210, 319 - getFontHeight(1024) - 20 - 10, true);
    }

    private static void showConfirmScreen()
    {
        resetKeyBuffer();
        final StringBuffer buffer = new StringBuffer(200);
        buffer.append(competitors[currentCompetitor].playerName);

        if (jumpRound != -1)
        {
            buffer.append("\n").append(labels[79 + jumpRound]);
        }

        buffer.append("\n").append(labels[91]).append("\n");
        helpScroll = 0;
        wrapText(0, buffer.toString(), 210, 319 - getFontHeight(1024) - 81, true);
        stopAllSounds();
        stageState = 2;
    }

    private static void drawScrollingBackground()
    {
        scrollOffset -= frameDelta << 10 >> 8;

        graphics.setColor(431358);
        graphics.fillRect(0, 0, 240, 36);
        drawGradient(0, 36, 240, 284, 16777215, 12108001, 32);

        /*
         * Two strips scrolling at different speeds
         */
        int xOffset;

        for (xOffset = (scrollOffset << 7 >> 16) % 130 - 130; xOffset < 240; xOffset += 130)
        {
            drawSprite(44, xOffset, 12, 20, 0);
        }

        for (xOffset = (scrollOffset * 206 >> 16) % 90 - 45; xOffset < 240; xOffset += 90)
        {
            drawSprite(45, xOffset, 36, 20, 0);
        }

        /*
         * Drifting particles, respawned at the right edge
         */
        if (sceneReady)
        {
            graphics.setColor(15658734);

            for (int i = 0; i < 40; i++)
            {
                flakeX[i] -= frameDelta * (1 + flakeType[i] << 2);
                flakeY[i] += frameDelta * flakeType[i] + (240 - (flakeX[i] >> 8) >> 4);

                if (flakeX[i] < -15360 || flakeY[i] >= 81920)
                {
                    flakeX[i] = 61440;
                    flakeY[i] = (nextRandom() % 320 << 8);
                    flakeType[i] = (byte) (nextRandom() % 4);
                }

                drawSprite(66 + flakeType[i], (flakeX[i] >> 8) + (trigTable[((elapsedMillis >> 2) + (i << 4)) % 360] * 7 >> 15), flakeY[i] >> 8, 20, 0);
            }
        }

        /*
         * Highlight bar
         */
        if (!resumeGame || !interactMode && resumeGame)
        {
            if (!dialogOpen && !firstRun && (menuType == 0 || menuType == 3))
            {
                if ((menuType == 3) && (nameEntryMode == 2))
                {
                    graphics.setColor(11669796);
                }
                else
                {
                    graphics.setColor(6781074);
                }

                graphics.fillRect(0, cursorY - 1, 240, cursorY + getFontHeight(0) - cursorY + 1);
            }
        }

        /*
         * Title text or header sprite
         */
        if (!interactMode && resumeGame)
        {
            graphics.setColor(0);
            drawText(0, labels[menuTitle], 120, 30, 17);
        }
        else
        {
            int i;

            if (!paused && !dialogOpen && menuStack[menuDepth] == 16)
            {
                i = 61 + selectedRow + 1;
            }
            else if (stageState == 1 || stageState == 6 || stageState == 7)
            {
                i = 61 + eventSchedule[stageIndex];
            }
            else if (menuStack[menuDepth] == 8)
            {
                i = 61 + resultPage;
            }
            else
            {
                i = 61;
            }

            drawSprite(i, 120, 10, 17, 0);
        }
    }

    private static void showEventIntro()
    {
        stageState = 1;
        pendingChoice = -1;
        byte eventIndex = (byte) (eventSchedule[stageIndex] - 1);
        loadHighScores(eventIndex + 1);
        String recordPoints;
        String recordResult;
        bestTime = highScores[0];

        if (eventIndex + 1 == 3)
        {
            recordPoints = "" + highScores[0];
            recordResult = "" + formatDistance(highScores[20] >> 16);
        }
        else
        {
            recordPoints = "" + highScores[20];
            recordResult = "" + formatMillis(-highScores[0]);
            bestTime = -bestTime;
        }

        final String[] strings =
            {
                labels[eventIndex + 55], labels[eventIndex + 65], highScoreNames[0], recordPoints, recordResult
            };
        wrapText(0, replacePlaceholders(labels[76], strings), 210, 319 - getFontHeight(1024) - 20 - 81, true);
        helpScroll = 0;
        resetKeyBuffer();
        stateStartTime = gameTime;
        repaintNeeded = true;
        stopAllSounds();
        playSound(3, 1);
    }

    private static void setCompetitorResult(int resultScore, int earnedPoints, int bestDistanceCm, String resultString)
    {
        competitors[currentCompetitor].eventScore = resultScore;
        competitors[currentCompetitor].eventPoints = earnedPoints;
        competitors[currentCompetitor].resultLabel = resultString;
        competitors[currentCompetitor].bestDistanceCm = bestDistanceCm;
    }

    private static void addPointsToTotal(int competitorIndex)
    {
        competitors[competitorIndex].totalPoints += competitors[competitorIndex].eventPoints;
    }

    private static float absf(float f)
    {
        return (f >= 0 ? f : -f);
    }

    /* Polynomial arctangent, result in degrees */
    private static float atan2Deg(float y, float x)
    {
        if (y == 0 && x == 0)
        {
            return 0;
        }

        float absy = absf(y);
        float absx = absf(x);
        boolean swap = false;

        if (absx < absy)
        {
            float tmp = absy;
            absy = absx;
            absx = tmp;
            swap = true;
        }

        boolean scaled = false;

        if (absx < absy + absy)
        {
            scaled = true;
            float rotatedY = 0.70710677f * absy;
            float rotatedX = 0.70710677f * absx;
            absx = rotatedY + rotatedX;
            absy = rotatedX - rotatedY;
            swap = !swap;
        }

        float ratio = absy * invSqrt(absx * absx);
        float s = ratio * ratio;
        float term = ratio * s;
        float t = ratio - term * 0.33333334f;
        term *= s;
        t += term * 0.2f;
        term *= s;
        t = t - term * 0.14285715f + term * s * 0.11111111f;
        float deg = t * 57.29578f;

        if (scaled)
        {
            deg += 45.0f;
        }

        if (swap)
        {
            deg = 90.0f - deg;
        }

        if (x < 0)
        {
            deg = 180.0f - deg;
        }

        if (y < 0)
        {
            deg = -deg;
        }

        return deg;
    }

    private static float sinDeg(float f)
    {
        /* Map angle to [0, 360 degrees] by using periodicity of trigonometric functions */
        if (f < 0 || f > 360)
        {
            int turns = (int) (f * 0.0027777778f);

            if (f < 0)
            {
                turns--;
            }

            f -= turns * 360.0f;
        }

        /* Map angle to [0, 180 degrees] by using the fact that sin(x+180) = -sin(x) */
        boolean sign = false;

        if (f >= 180)
        {
            f -= 180;
            sign = true;
        }

        /* Map angle to [0, 90 degrees] by using the fact that sin(180-x) = sin(x) */
        if (f >= 90)
        {
            f = 180 - f;
        }

        float r = f * 0.017453292f;
        float s = r * r;
        float term = r * s;
        float t = r - term * 0.16666667f;
        term *= s;
        t += term * 0.008333334f;
        term *= s;
        t = t - term * 0.0001984127f + term * s * 2.7557319e-06f;

        if (sign)
        {
            t = -t;
        }

        return t;
    }

    private static float cosDeg(float f)
    {
        /* Map angle to [0, 360 degrees] by using periodicity of trigonometric functions */
        if (f < 0 || f > 360)
        {
            int turns = (int) (f * 0.0027777778f);

            if (f < 0)
            {
                turns--;
            }

            f -= turns * 360.0f;
        }

        /* Map angle to [0, 180 degrees] by using the fact that cos(180+x) = -cos(x) */
        boolean sign = false;

        if (f >= 180)
        {
            f -= 180;
            sign = true;
        }

        /* Map angle to [0, 90 degrees] by using the fact that cos(180-x) = -cos(x) */
        if (f >= 90)
        {
            f = 180 - f;
            sign = !sign;
        }

        float r = f * 0.017453292f;
        float s = r * r;
        float t = 1.0f - s * 0.5f;
        float term = s * s;
        t += term * 0.041666668f;
        term *= s;
        t = t - term * 0.0013888889f + term * s * 2.4801588e-05f;

        if (sign)
        {
            t = -t;
        }

        return t;
    }

    /* Inverse square root: table interpolation for a first guess, then four Newton steps */
    private static float invSqrt(float f)
    {
        if (f == 0)
        {
            return Float.POSITIVE_INFINITY;
        }
        else if (f < 0)
        {
            return Float.NaN;
        }

        final float half = 0.5f * f;
        final boolean small = f < 1.f;
        final int count = invSqrtTableSize;
        int ix = 0;
        final float key = small ? -f : f;

        for (int i = 0; i < count; i++)
        {
            if (key <= (small ? -invSqrtSmallKnots[i] : invSqrtKnots[i]))
            {
                ix = i;
                break;
            }
        }

        float res;

        if (ix >= count - 1)
        {
            res = small ? invSqrtSmallValues[count - 1] : invSqrtValues[count - 1];
        }
        else
        {
            float knot = small ? invSqrtSmallKnots[ix] : invSqrtKnots[ix];
            float scale = small ? invSqrtSmallKnotScales[ix] : invSqrtKnotScales[ix];
            float value = small ? invSqrtSmallValues[ix] : invSqrtValues[ix];
            float previous = ix < 1 ? 1.f : small ? invSqrtSmallValues[ix - 1] : invSqrtValues[ix - 1];
            res = value + (knot - f) * scale * (previous - value);
        }

        res = res * (1.5f - half * res * res);
        res = res * (1.5f - half * res * res);
        res = res * (1.5f - half * res * res);
        res = res * (1.5f - half * res * res);
        return res;
    }

    private static float sqrtf(float f)
    {
        if (f == 0)
        {
            return 0;
        }

        return invSqrt(f) * f;
    }

    private static float smoothStep(float alpha, float left, float right)
    {
        float sq = alpha * alpha;
        float cube = sq * alpha;
        return left + (sq + sq + sq - (cube + cube)) * (right - left);
    }

    private static float normalizeVec3(float x, float y, float z)
    {
        float mod2 = x * x + y * y + z * z;
        float invMod = mod2 != 0 ? invSqrt(mod2) : 0;
        unitVector[0] = x * invMod;
        unitVector[1] = y * invMod;
        unitVector[2] = z * invMod;
        return invMod * mod2;
    }

    private static float normalizeVec2(float x, float y)
    {
        float mod2 = x * x + y * y;
        float invMod = mod2 != 0 ? invSqrt(mod2) : 0;
        unitVector[0] = x * invMod;
        unitVector[1] = y * invMod;
        unitVector[2] = 0;
        return invMod * mod2;
    }

    private static void collectGarbage()
    {
        try
        {
            System.gc();
            Thread.sleep(100);
        }
        catch (final Exception e)
        {
            // ignored
        }
    }

    private static void clearGroup(Group g)
    {
        if (g == null)
        {
            return;
        }

        while (g.getChildCount() > 0)
        {
            Node n = g.getChild(0);

            if (n instanceof Group)
            {
                clearGroup((Group) n);
            }

            g.removeChild(n);
        }
    }

    private static void detachNode(Node node)
    {
        if (node == null)
        {
            return;
        }

        Group parent = (Group) node.getParent();

        if (parent == null)
        {
            return;
        }

        parent.removeChild(node);
    }

    private static void disposeScene()
    {
        collectGarbage();

        for (int i = 0; i < 64; i++)
        {
            if (i < 0 && world != null)
            {
                world.removeChild(meshes[i]);
            }

            meshes[i] = null;
        }

        meshCount = 0;
        clearGroup(world);
        world = null;
        collectGarbage();
    }

    private static void setupScene()
    {
        camera.setTransform(new Transform());
        world.addChild(camera);
        world.setActiveCamera(camera);
        world.setBackground(background);
        world.addChild(light);
        collectGarbage();
    }

    private static World loadWorld(String worldPath)
    {
        Object3D objects[] = null;
        World tempWorld = null;

        try
        {
            objects = Loader.load(worldPath);

            for (int i = 0; i < objects.length; i++)
            {
                if (objects[i] != null && objects[i] instanceof World)
                {
                    return (World) objects[i];
                }
            }
        }
        catch (final Exception err1)
        {
            return null;
        }

        return tempWorld;
    }

    private static boolean duplicateMeshes(Mesh[][] destGroups, float[][] outOffsets, Mesh[] a, float[][] b, float[] endPointOut, float[] origin, float[][] segmentOffsets, int[] segmentIds, World sourceScene, int e, int f, int g, int h, int variant)
    {
        try
        {
            final int n = segmentIds.length;
            final int len = destGroups[0].length;
            float curX = origin[0];
            float curY = origin[1];
            float curZ = origin[2];

            for (int i = 0; i < n; i++)
            {
                for (int j = 0; j < len; j++)
                {
                    destGroups[i][j] = null;
                }

                int id = 10 + segmentIds[i];
                Mesh src = null;
                int k;

                // Tag each found mesh so the next find() returns another copy, then undo the tags
                for (k = 0; k < len && (src = (Mesh) sourceScene.find(id)) != null; k++)
                {
                    destGroups[i][k] = (Mesh) src.duplicate();
                    src.setUserID(src.getUserID() + 256);
                }

                while (--k >= 0 && (src = (Mesh) sourceScene.find(id + 256)) != null)
                {
                    src.setUserID(src.getUserID() - 256);
                }

                outOffsets[i][0] = curX;
                outOffsets[i][1] = curY;
                outOffsets[i][2] = curZ;
                curX += segmentOffsets[i][0];
                curY += segmentOffsets[i][1];
                curZ += segmentOffsets[i][2];
            }

            endPointOut[0] = curX;
            endPointOut[1] = curY;
            endPointOut[2] = curZ;
        }
        catch (final Exception err2)
        {
            return false;
        }

        return true;
    }

    private static boolean buildTrail(float[][] out, float[] a, float[] origin, float[][] routeSteps, int[] routeIds, float[][][] curves, float[] curveOffset, boolean d, float[] startPoint, boolean e, boolean f, int variant)
    {
        try
        {
            final int numSegments = routeIds.length;
            float[] cur = new float[3];

            for (int i = 0; i < 3; i++)
            {
                cur[i] = origin[i];
            }

            int idx = 0;

            for (int i = 0; i < 3; i++)
            {
                out[idx][i] = startPoint[i];
            }

            idx++;

            for (int i = 0; i < numSegments; i++)
            {
                int curveId = routeIds[i];
                int pathLen = curves[curveId].length;

                if (pathLen >= 1)
                {
                    int bound = pathLen - 1;
                    int j = bound;

                    // Curve points are added in reverse order
                    while (j >= 0)
                    {
                        for (int k = 0; k < 3; k++)
                        {
                            out[idx][k] = curves[curveId][j][k] + curveOffset[k] + cur[k];
                        }

                        idx++;
                        --j;
                    }

                    for (int k = 0; k < 3; k++)
                    {
                        cur[k] += routeSteps[i][k];
                    }
                }
            }

            for (int k = 0; k < 3; k++)
            {
                out[idx][k] = cur[k];
            }
        }
        catch (final Exception err3)
        {
            return false;
        }

        return true;
    }

    private static Image2D loadImage(final String imagePath)
    {
        Object3D[] objects = null;
        Image2D i = null;

        try
        {
            objects = Loader.load(imagePath);
            i = (Image2D) objects[0];
            return i;
        }
        catch (final Exception err4)
        {
            return null;
        }
    }

    private static void setupRenderState(String imageName, int clearRgb)
    {
        try
        {
            background.setColorClearEnable(true);
            background.setDepthClearEnable(true);
            background.setColor(clearRgb);
            background.setImageMode(Background.REPEAT, Background.BORDER);
        }
        catch (final Exception err5)
        {
            // ignored
        }
    }

    private static void cropBackground()
    {
        int cropw, croph;

        if (background.getImage() != null)
        {
            croph = background.getImage().getHeight();
            cropw = (int) (background.getImage().getWidth() * fieldOfView * aspectRatio * 0.0027777778f);
            background.setCrop(0, 0, cropw, croph);
        }
    }

    private static void setPerspective(float fovDegrees, float nearClip, float farClip)
    {
        fieldOfView = fovDegrees;
        aspectRatio = (float) canvasWidth / canvasHeight;
        camera.setPerspective(fieldOfView, aspectRatio, nearClip, farClip);
    }

    private static void alignCamera(Node alignTarget)
    {
        camera.setAlignment(alignTarget, Node.ORIGIN, world, Node.Z_AXIS);
        camera.align(alignTarget);
        rotateNode(camera, 180, 0, 180);
    }

    private static void copyTranslation(Node dest, Node src)
    {
        src.getTranslation(translationCopy);
        dest.setTranslation(translationCopy[0], translationCopy[1], translationCopy[2]);
    }

    private static void setRotation(Node orientedNode, float x, float y, float z)
    {
        orientedNode.setOrientation(x, 1.0f, 0, 0);
        orientedNode.postRotate(y, 0, 1.0f, 0);
        orientedNode.postRotate(z, 0, 0, 1.0f);
    }

    private static void rotateNode(Node rotatedNode, float x, float y, float z)
    {
        rotatedNode.postRotate(x, 1.0f, 0, 0);
        rotatedNode.postRotate(y, 0, 1.0f, 0);
        rotatedNode.postRotate(z, 0, 0, 1.0f);
    }

    /* Searches cyclically, starting just before the preferred index, for an interval holding the value */
    private static int findSegment(float[] axisValues, float axisValue, int preferredStart)
    {
        final int n = axisValues.length;

        if (n < 1)
        {
            return -1;
        }

        int start = (preferredStart >= 0 && preferredStart < n)
                    ? preferredStart
                    : 0;

        int i = start;
        i = (i > 0 ? i - 1 : i);
        int count = 0;

        for (; count++ < n; )
        {
            int idx = i;
            i++;

            if (i >= n)
            {
                i -= n;
            }

            if (!(idx < i))
            {
                continue;
            }

            float left = axisValues[idx];
            float right = axisValues[i];

            if (!(left <= right))
            {
                if (left >= axisValue && axisValue >= right)
                {
                    return idx;
                }
            }
            else if (left <= axisValue && axisValue <= right)
            {
                return idx;
            }
        }

        return -1;
    }

    private static float segmentFraction(float[] axisValues, float[] segmentInvLengths, float axisValue, int segment)
    {
        final int N = axisValues.length;

        if (segment < 0 || segment >= N - 1)
        {
            return Float.NaN;
        }

        return (axisValue - axisValues[segment]) * segmentInvLengths[segment];
    }

	/**
	 * Interpolate column col of a point grid inside one segment.
	 * Mode 0 and 1 are linear, mode 2 is Hermite using the tangent grids.
	 * @return the interpolated value, or NaN for an invalid segment or mode
	 */
	private static float interpolateGrid(float[][] value, float[][] valuePlus, float[][] valueMinus, float frac, int segment, int col) {

		if(segment < 0 || segment >= value.length - 1)
			return Float.NaN;
		if(0 == interpolationMode || 1 == interpolationMode) {
			return value[segment][col] + frac * (value[segment + 1][col] - value[segment][col]);
		}
		if(2 == interpolationMode) {
			float p0 = value[segment][col];
			float p1 = value[segment + 1][col];
			float m0 = valuePlus[segment][col];
			float m1 = valueMinus[segment][col];
			float t2 = frac * frac;
			float t3 = t2 * frac;
			return p0 + (t2 + t2 + t2 - (t3 + t3)) * (p1 - p0)
					+ 0.5F * ((t3 - (t2 + t2) + frac) * m0 + (t3 - t2) * m1);

		}
		return Float.NaN;
	}


	private static float interpolateSeries(float[] value, float frac, int segment) {
		if (segment < 0 || segment >= value.length - 1)
			return Float.NaN;
		if(0 == interpolationMode)
			return value[segment];
		if(1 == interpolationMode || 2 == interpolationMode)
			return value[segment] + frac * (value[segment + 1] - value[segment]);
		return Float.NaN;
	}

	/**
	 * Build per-segment inverse lengths and direction data for a polyline.
	 * @param invSegLengths per-segment inverse length output
	 * @param angle per-segment angle output
	 * @param outStartTangents first tangent output, may be null
	 * @param outEndTangents second tangent output, may be null
	 * @param value input point array
	 * @param span accumulated distances along the points
	 * @param axis coordinate index used as the first direction component
	 * @param dims unused
	 * @return true when the curve data was successfully built
	 */
	private static boolean computeSplineCoefficients(float[] invSegLengths, float[] angle, float[][] outStartTangents, float[][] outEndTangents, float[][] value, float[] span, int axis, int dims) {
		try {
			for(int i = 0; i < - 1 + value.length; i++) {
				float axisDelta = value[i + 1][axis] - value[i][axis];
				float yDelta = value[i + 1][1] - value[i][1];
				float l = span[i + 1] - span[i];
				invSegLengths[i] = l != 0.0F ? 1.0F / l : 0.0F;
				angle[i] = atan2Deg(axisDelta, yDelta);
			}
			invSegLengths[-1 + value.length] = 0.0F;
			angle[-1 + value.length] = angle[-1 + (-1 + value.length)];
			return outStartTangents == null || outEndTangents == null || computeTangents(value, outStartTangents, outEndTangents);
		}
		catch(Exception e) {
			return false;
		}
	}

	/**
	 * Accumulate segment distances along the polyline, using the first two components.
	 * @param distancesOut          accumulated distance output
	 * @param inputPoints         input point array
	 * @param moveDirection unused
	 */
	private static boolean computeArcLength(float[] distancesOut, float[][] inputPoints, int moveDirection) {
		try {
			distancesOut[0] = 0.0F;
			for(int i = 1; i < inputPoints.length; i++) {
				float dist = 0.0F;
				for(int j = 0; j < 2; j++) {
					float temp = inputPoints[i][j] - inputPoints[i - 1][j];
					dist += temp * temp;
				}
				distancesOut[i] = distancesOut[i - 1] + sqrtf(dist);
			}
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}

	/**
	 * Estimate per-point tangents from neighbouring values.
	 * @param value     input grid of values
	 * @param startTangentsOut per-point first tangent output
	 * @param endTangentsOut per-point second tangent output
	 */
	private static boolean computeTangents(float[][] value, float[][] startTangentsOut, float[][] endTangentsOut) {
		try {
			int rows = value.length;
			int cols = value[0].length;

			for(int i = 0; i < rows; i++) {
				float currDist = 0.0F, prevDist = 0.0F, nextDist = 0.0F;

				for(int j = 0; j < cols; j++) {
					float diffNext = i < rows - 1 ? value[i + 1][j] - value[i][j] : 0.0F;
					float diffPrev = i > 0 ? value[i][j] - value[i - 1][j] : 0.0F;
					float diffAfter = i < rows - 2 ? value[i + 2][j] - value[i + 1][j] : 0.0F;

					currDist += diffNext * diffNext;
					prevDist += diffPrev * diffPrev;
					nextDist += diffAfter * diffAfter;
				}

				float nextLength = sqrtf(currDist);
				float invPrev = prevDist > 0.0F ? invSqrt(prevDist) : 0.0F;
				float invAfter = nextDist > 0.0F ? invSqrt(nextDist) : 0.0F;
				float scalePrev = nextLength * invPrev;
				float scaleNext = nextLength * invAfter;

				for(int j = 0; j < cols; j++) {
					float curr = value[i][j];
					float next = i < value.length - 1 ? value[i + 1][j] : value[i][j];
					float prev = i > 0 ? value[i - 1][j] : value[i][j];
					float afterAfter = i < value.length - 2 ? value[i + 2][j] : value[i][j];
					startTangentsOut[i][j] = scalePrev * (curr - prev) + (next - curr);
					endTangentsOut[i][j] = scaleNext * (afterAfter - next) + (next - curr);
				}
			}

			return true;
		}
		catch(Exception e) {
			return false;
		}
	}

	/**
	 * Build a padded spline grid from source points and compute its tangents.
	 * The first and last source points are repeated at both ends.
	 *
	 * @param paddedGrid          output grid to fill, clamped to the source width
	 * @param startTangentsGrid       first tangent output
	 * @param endTangentsGrid      second tangent output
	 * @param sourcePoints      source point grid
	 * @param control    unused
	 * @param rowPadding unused
	 * @param dropping   unused
	 * @return number of filled rows, or 0 on failure
	 */
	private static int fillPaddedGrid(float[][] paddedGrid, float[][] startTangentsGrid, float[][] endTangentsGrid, float[][] sourcePoints,
									  float[] control, float[] rowPadding, boolean dropping) {
		int amount = sourcePoints.length + 2;

		try {
			int cols = paddedGrid[0].length;
			if(cols > sourcePoints[0].length)
				cols = sourcePoints[0].length;

			for(int i = 0; i < amount; i++) {
				for(int j = 0; j < cols; j++) {
					if(i == 0)
						paddedGrid[i][j] = sourcePoints[0][j];
					else if(i == amount - 1)
						paddedGrid[i][j] = sourcePoints[sourcePoints.length - 1][j];
					else
						paddedGrid[i][j] = sourcePoints[i - 1][j];
				}
			}
		} catch(Exception e) {
			return 0;
		}

		return computeTangents(paddedGrid, startTangentsGrid, endTangentsGrid) ? amount : 0;
	}

	/**
	 * Move the scene node along the spline through the given points.
	 * The segment state is always kept in slot 0.
	 * @param id            unused
	 * @param movedNode         node to move
	 * @param weight        step weight; a negative value takes it from the fourth component or 1
	 * @param stepScale     step scale; 0 only updates the segment state
	 * @param points        point array
	 * @param startTangents first tangent grid
	 * @param endTangents   second tangent grid
	 * @param factor        unused
	 * @return false when the end was reached, or on failure
	 */
	private static boolean moveNodeAlongSpline(int id, Node movedNode, float weight, float stepScale, float[][] points, float[][] startTangents, float[][] endTangents, float factor) {
		try {
			int pointSize = points[0].length;
			int first = splineFirstIndex[0];
			int last = splineLastIndex[0];

			if(splineSegmentIndex[0] < 0) {
				float x = points[first][0];
				float y = points[first][1];
				float z = pointSize >= 3 ? points[first][2] : 0.0F;
				movedNode.setTranslation(x, y, z);
				setRotation(movedNode, 0.0F, 0.0F, 0.0F);
				splineSegmentIndex[0] = first + 1;
				return true;
			}

			if(splineSegmentIndex[0] < last) {
				if(segmentPhaseStep[0] == 0.0F)
					segmentPhaseStep[0] = 0.1F;
				segmentPhase[0] += segmentPhaseStep[0];
				if(segmentPhase[0] > 1.0F) {
					splineSegmentIndex[0]++;
					segmentPhase[0] -= 1.0F;
				}
			}

			float stepWeight = weight;
			float px, py, pz;

			if(splineSegmentIndex[0] >= last) {
				px = points[last][0];
				py = points[last][1];
				pz = pointSize >= 3 ? points[last][2] : 0.0F;
				if(stepWeight < 0.0F) stepWeight = pointSize >= 4 ? points[last][3] : 1.0F;
			} else {
				float t = segmentPhase[0];
				int idx = splineSegmentIndex[0];
				if(idx >= 1 && idx < points.length - 1) {
					float t2 = t * t;
					float t3 = t2 * t;
					float h1 = t2 + t2 + t2 - (t3 + t3);
					float h2 = t3 - (t2 + t2) + t;
					float h3 = t3 - t2;
					int limit = points[0].length;
					if(limit >= 10)
						limit = 10;
					for(int i = 0; i < limit; i++) {
						float p0 = points[idx][i];
						float p1 = points[idx + 1][i];
						float m0 = startTangents[idx][i];
						float m1 = endTangents[idx][i];
						splinePoint[i] = p0 + h1 * (p1 - p0) + 0.5F * (h2 * m0 + h3 * m1);
					}
				}
				px = splinePoint[0];
				py = splinePoint[1];
				pz = pointSize >= 3 ? splinePoint[2] : 0.0F;
				if(stepWeight < 0.0F) stepWeight = pointSize >= 4 ? splinePoint[3] : 1.0F;
			}

			if(stepScale != 0.0F) {
				movedNode.getTranslation(translationBuffer);
				float dx = px - translationBuffer[0];
				float dy = py - translationBuffer[1];
				float dz = pz - translationBuffer[2];
				float dist = pointSize >= 3 ? normalizeVec3(dx, dy, dz) : normalizeVec2(dx, dy);
				float step = stepWeight * stepScale;
				float stepX = unitVector[0] * step;
				float stepY = unitVector[1] * step;
				float stepZ = pointSize >= 3 ? unitVector[2] * step : 0.0F;
				// Speed up the segment advance while the node is close to its target
				if(dist < step) {
					if(splineSegmentIndex[0] >= last)
						return false;
					segmentPhaseStep[0] *= 5.0F;
				} else if(dist < 1.5F * step) {
					segmentPhaseStep[0] *= 3.5F;
				} else if(dist < step * 2.0F) {
					segmentPhaseStep[0] *= 2.5F;
				} else if(dist < 3.0F * step) {
					segmentPhaseStep[0] *= 1.5F;
				} else if(dist < minDistance[0]) {
					segmentPhaseStep[0] *= 1.02F;
				} else if(dist > maxDistance[0]) {
					segmentPhaseStep[0] *= 0.98F;
				}
				movedNode.translate(stepX, stepY, stepZ);
			}
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Initialize spring k (if k in range).
	 * @param k             spring k
	 * @param stiffnessCoef          coefficient applied to the spring state
	 * @param dampingCoef  damping coefficient
	 * @param weightPatient unused
	 * @param snowLine      unused
	 */
	private static boolean initSpring(int k, float stiffnessCoef, float dampingCoef, float weightPatient, float snowLine) {
		if(k >= 0 && k < 4) {
			springStiffness[k] = stiffnessCoef;
			springDamping[k] = dampingCoef;
			springOffsets[k] = 0.0F;
			springVelocities[k] = 0.0F;
			return true;
		}
		return false;
	}

	/**
	 * Add an impulse to spring k.
	 * @param k   spring k
	 * @param impulseAmount amount added
	 */
	private static boolean addSpringForce(int k, float impulseAmount) {
		if(k >= 0 && k < 4) {
			springVelocities[k] += impulseAmount;
			return true;
		}
		return false;
	}

	/**
	 * Advance spring k by one time step.
	 * @param k spring k
	 * @param timeStep time step
	 */
	private static float stepSpring(int k, float timeStep) {
		if(k >= 0 && k < 4) {
			springVelocities[k] += (springStiffness[k] * springOffsets[k] - springDamping[k] * springVelocities[k]) * timeStep;
			springOffsets[k] -= springVelocities[k] * timeStep;
			return springOffsets[k];
		}
		return Float.NaN;
	}

	private static void animateObject(Object3D object, float progress, int startFrame, int frameCount, float frameScale) {
		animationTime = (int) (frameScale * (startFrame + progress * frameCount));
		object.animate(animationTime);
	}

	private static float lerp(float a, float b, float t) {
		return (1.0F - t) * a + t * b;
	}

	// Smoothstep interpolation; t is clamped to [0, 1]
	private static float smoothLerp(float a, float b, float t) {
		if(t < 0.0F) t = 0.0F;
		if(t > 1.0F) t = 1.0F;
		float smooth = -2.0F * t * t * t + 3.0F * t * t;
		return lerp(a, b, smooth);
	}

	private static float inverseLerpClamped(float rangeStart, float rangeLength, float value) {
		float r = (value - rangeStart) / rangeLength;
		if(r < 0.0F) return 0.0F;
		return r > 1.0F ? 1.0F : r;
	}


	private static void releaseMeshes() {
		if(targetMeshVisible != null) {
			for(int i = 0; i < targetMeshVisible.length; i++) {
				if(targetMeshVisible[i] && i < targetMeshes.length && targetMeshes[i] != null)
					world.removeChild(targetMeshes[i]);
				targetMeshes[i] = null;
				targetMeshVisible[i] = false;
			}
		}
	}

	private static void spawnMesh(int id) {
		if(targetKeys[id] == 0)
			targetMeshes[id] = (Mesh) targetTemplate.duplicate();
		else
			targetMeshes[id] = (Mesh) rightTargetTemplate.duplicate();
		world.addChild(targetMeshes[id]);
		targetMeshes[id].setRenderingEnable(true);

		float meshScale = 2.2F;
		targetMeshes[id].setScale(meshScale, meshScale * 0.5F, meshScale);
		float xPos = targetPositions[id][2] - 22.5F;
		targetMeshes[id].setTranslation(xPos, targetPositions[id][0], targetPositions[id][1]);
		targetMeshVisible[id] = true;
	}



	private static void resetPrompts() {
		for(int i = 0; i < 5; i++) {
			promptDigits[i] = nextRandom() % 9;
			promptStates[i] = 0;
		}
		currentPrompt = 0;
	}


	private static void advancePrompt() {
		currentPrompt++;
		if(currentPrompt >= 5) {
			currentPrompt = -1;
			if(missCount == 0)
				playSound(15, 1);
		}
	}

	private static void updateBiathlon() {
		int nextRunPhase;
		float dt;
		float e;
		int duration;
		float cameraTilt;

		if (!biathlonLoaded) {
			return;
		}

		if ((stageState == 3) && ((gameTime - stateStartTime) > 2000)) {
			stageState = 4;
			runPhase = 1;
		}

		if (stageState != 4) {
			return;
		}

		if (runPhase < 7) {
			// Update only if race is being done
			updateTimeText();
		}

		dt = frameDelta * 0.001f;

		cameraMode = 2;
		expectedKey = -1;
		showPenaltyTime = false;
		showRangePanel = false;
		showPromptDigits = false;
		nextRunPhase = -1;

		switch (runPhase) {
		case 1:
			showTimer = true;
			animStart = -1;
			animEnd = 0;
			animSpeed = 0.0f;
			phaseProgress = 0.0f;
			phaseElapsed = 0;
			phaseStartSpeed = currentSpeed;
			jumpArcActive = false;
			beforeJumpWindow = true;
			rangePanelY = -22.0f;
			animateObject(playerMesh, 0.0f, skiPoseFrom, skiPoseTo, fpsScale);
			nextRunPhase = 3;
			raceStartTime = gameTime;
			break;

		case 3:
			cameraMode = 2;
			phaseElapsed += frameDelta;
			if (rangeReached) {
				rangeReached = false;
				animStart = rangeStopAnimFrom;
				animEnd = rangeStopAnimTo;
				animSpeed = 1.5f;
				phaseProgress = 0.0f;
				phaseElapsed = 0;
				phaseStartSpeed = currentSpeed;
				resetPrompts();
				nextRunPhase = 4;
				cameraMode = 3;
			} else if (raceFinished) {
				stopAllSounds();
				playSound(2, 1);
				animStart = finishAnimFrom;
				animEnd = finishAnimTo;
				animSpeed = 1.5f;
				phaseProgress = 0.0f;
				phaseElapsed = 0;
				phaseStartSpeed = currentSpeed;
				nextRunPhase = 7;
			} else {
				if ((targetStates[currentTarget] == 0) && !beforeJumpWindow) {
					inputPhase = 1;
					expectedKey = targetKeys[currentTarget];
				}
			}
			if (jumpArcActive && (phaseProgress > 0.0f)) {
				e = phaseProgress;
				if (e < 0.0f) {
					e = (0.0f);
				} else if (e > 1.0f) {
					e = 1.0f;
				}
				jumpOffset = 1.0f * sinDeg(e * 180.0f) * 10.0f;
				if (jumpOffset < 0.0f) {
					jumpOffset = 0.0f;
				}
			}
			break;

		case 4:
			cameraMode = 3;
			phaseElapsed += frameDelta;
			showRangePanel = true;
			if (phaseElapsed <= 1000) {
				e = phaseElapsed * inverseDuration;
				rangePanelY = -22.0f + (e * 132.0f);
				currentSpeed = phaseStartSpeed * (1f - e);
				if (((posX + (currentSpeed * dt) * 10.4f) >= (segmentPositions[checkpoint][2] + (targetSpacing * 0.3f)))) {
					currentSpeed = 0.0f;
				}
				bodyRoll = e * 35f;
				inputPhase = 0;
			} else {
				currentSpeed = 0.0f;
				phaseElapsed = 0;
				phaseStartSpeed = currentSpeed;
				rangePanelY = 110.0f;
				nextRunPhase = 5;
				cameraMode = 4;
			}
			break;

		case 5:
			cameraMode = 4;
			phaseElapsed += frameDelta;
			showRangePanel = true;
			showPromptDigits = true;
			bodyRoll = 35f;
			if (currentPrompt >= 0) {
				inputPhase = 2;
				expectedKey = promptDigits[currentPrompt];
			} else {
				raceStartTime = raceStartTime - ((missCount * 5) * 1000);
				showTimer = true;
				currentSpeed = 11.6f;
				animStart = rangeLeaveAnimFrom;
				animEnd = rangeLeaveAnimTo;
				animSpeed = 1.5f;
				phaseProgress = 0.0f;
				phaseElapsed = 0;
				phaseStartSpeed = currentSpeed;
				nextRunPhase = 6;
				cameraMode = 5;
			}
			break;

		case 6:
			cameraMode = 5;
			phaseElapsed += frameDelta;
			showRangePanel = true;
			showPenaltyTime = (missCount > 0);
			inputPhase = 1;
			expectedKey = targetKeys[currentTarget];
			if (phaseElapsed <= 1000) {
				e = phaseElapsed * inverseDuration;
				rangePanelY = 110.0f + (e * -232.0f);
				if (currentSpeed < 11.6f) {
					currentSpeed = 11.6f;
				}
				bodyRoll = (1f - e) * 35f;
			} else {
				showTimer = true;
				phaseStartSpeed = currentSpeed;
				jumpArcActive = false;
				beforeJumpWindow = true;
				rangePanelY = -22.0f;
				animateObject(playerMesh, 0.0f, skiPoseFrom, skiPoseTo, fpsScale);
				missCount = 0;
				showPenaltyTime = false;
				nextRunPhase = 3;
				cameraMode = 2;
			}
			break;

		case 7:
			cameraMode = 2;
			phaseElapsed += frameDelta;
			if (phaseElapsed <= 2000) {
				currentSpeed = phaseStartSpeed * (2000 - phaseElapsed) * decelerationFactor;
			} else {
				// finished: count bonus
				duration = 95000 - raceTime;
				if (duration <= 0) {
					bonusPoints = 0;
				} else {
					bonusPoints = duration / 148;
				}

				finalResultText = resultText;
				setCompetitorResult(-raceTime, bonusPoints, 0,
						(raceTime < 60000) ? resultText.substring(3, resultText.length())
								: resultText);
				showResultScreen();

				currentSpeed = 0.0f;
				phaseElapsed = 0;
				phaseStartSpeed = currentSpeed;
				nextRunPhase = 8;
				cameraMode = 6;
			}
			break;

		case 8:
			cameraMode = 6;
			phaseElapsed += frameDelta;
			break;
		}

		if (nextRunPhase >= 0) {
			runPhase = nextRunPhase;
		}

		posX += (currentSpeed * dt) * 10.4f;

		if (animStart >= 0) {
			/* perform pending automation */
			if (phaseProgress < 1.0f) {
				animateObject(playerMesh, phaseProgress, animStart, animEnd, fpsScale);
			} else {
				animateObject(playerMesh, 1.0f, animStart, animEnd, fpsScale);
				animStart = -1;
				phaseProgress = 0.0f;
			}
			phaseProgress += animSpeed * dt;
		}

		/* calculate player springVelocities on the racecourse */	
		courseDistance = absf(posX - distanceOffset);
		float targetDistance = absf(targetPositions[currentTarget][2] - distanceOffset);
		e = courseDistance - targetDistance;

		canJump = (e >= -70f) && (e <= 0);

		beforeJumpWindow = false;
		if (e > 0) {
			if (currentTarget + 1 < targetPositions.length) {
				if ((currentTarget != 0) && (targetStates[currentTarget] == 0)) {
					/* penalty */
					currentSpeed -= 2.32f;
					if (currentSpeed < 9.28f) {
						currentSpeed = 9.28f;
					}

					/* mark as damaged */
					targetStates[currentTarget] = 2;
					animStart = -1;
					animEnd = 0;
					animSpeed = 0.0f;
					phaseProgress = 0.0f;
					world.removeChild(targetMeshes[currentTarget]);
					targetMeshes[currentTarget] = (Mesh) missedTargetTemplate.duplicate();
					world.addChild(targetMeshes[currentTarget]);			
					targetMeshes[currentTarget].setRenderingEnable(true);
					targetMeshes[currentTarget].setScale(2.2f, 2.2f * 0.5f, 2.2f);
					targetMeshes[currentTarget].setTranslation(
							targetPositions[currentTarget][2] - 22.5f,
							targetPositions[currentTarget][0], 
							targetPositions[currentTarget][1]);
				}

				currentTarget++;
				inputPhase = 1;

				/* free the preceding segment */
				duration = currentTarget - 2;
				if ((duration >= 0) && (duration < targetMeshes.length)) {
					world.removeChild(targetMeshes[duration]);
					targetMeshes[duration] = null;
					targetMeshVisible[duration] = false;
				}

				/* prepare the next segment if necessary */
				duration = currentTarget + 2;
				if ((duration >= 0) && (duration < targetMeshes.length)) {
					spawnMesh(duration);
				}
			}
		} else if ((e < -70f) && (currentTarget > 0)) {
			beforeJumpWindow = true;
		}

		/* pulse the highlighted mesh */
		if ((highlightedTarget >= 0) && (highlightedTarget < targetMeshes.length) && targetMeshes[highlightedTarget] != null) {
			e = 2.2f * (1f + 0.5f * sinDeg(highlightProgress * 180f));
			targetMeshes[highlightedTarget].setScale(e, e * 0.5f, e);

			highlightProgress += 4.0f * dt;
			if (highlightProgress >= 1.0f) {
				targetMeshes[highlightedTarget].setScale(2.2f, 2.2f * 0.5f, 2.2f);
				highlightedTarget = -1;
				highlightProgress = 0.0f;
			}
		}

		/* if race is complete */
		raceFinished = (courseDistance >= finishDistance);

		/* hide level parts located well behind of the onscreen view */
		boolean hide = false;
		if (hiddenSegmentIndex >= 0) {
			if (hiddenSegmentIndex + 1 < segmentPositions.length) {
				hide = (courseDistance - 350f)
						> absf(segmentPositions[hiddenSegmentIndex + 1][2] - distanceOffset);
			}
		}
		if (hide) {
			if (segmentVisible[hiddenSegmentIndex]) {
				for (int i = 0; i < segmentMeshes[hiddenSegmentIndex].length; i++) {
					if (segmentMeshes[hiddenSegmentIndex][i] != null) {
						world.removeChild(segmentMeshes[hiddenSegmentIndex][i]);
					}
				}
				segmentVisible[hiddenSegmentIndex] = false;
			}
			hiddenSegmentIndex++;
		}

		/* display additional level parts within the onscreen view */
		if (activeSegmentIndex >= 0) {
			if (activeSegmentIndex + 1 < segmentMeshes.length) {
				if ((courseDistance + 450f)
						> absf(segmentPositions[activeSegmentIndex + 1][2]
								- distanceOffset)) {
					activeSegmentIndex++;
					if (!segmentVisible[activeSegmentIndex]) {			
						for (int i = 0; i < segmentMeshes[activeSegmentIndex].length; i++) {
							if (segmentMeshes[activeSegmentIndex][i] != null) {
								world.addChild(segmentMeshes[activeSegmentIndex][i]);
								segmentMeshes[activeSegmentIndex][i].setRenderingEnable(true);
							}
						}
						segmentVisible[activeSegmentIndex] = true;
					}

				}
			}
		}

		if (!rangeReached) {
			for (int i = checkpoint + 1; i < activeSegmentIndex; i++) {
				/* check for the checkpoint #i */
				if (segmentTypes[i] == 1) {
					if (courseDistance >= absf(segmentPositions[i][2] - distanceOffset)) {
						rangeReached = true;
						checkpoint = i;
					}
				}
			}
		}

		playerMesh.setTranslation(posX - 25.0f + jumpOffset,
				posY + 15.0f, posZ + 26.7f);
		setRotation(playerMesh, 0.0f, 0.0f, 0.0f + bodyRoll);

		dt = 0.0f;
		cameraTilt = 0.0f;
		if ((cameraMode != 0) && (cameraMode != 1)) {
			if ((cameraMode >= 2) && (cameraMode <= 5)) {
				float startOffsetY = 0f, startOffsetZ = 0f, startOffsetX = 0f, endOffsetY = 0f, endOffsetZ = 0f,
						endOffsetX = 0f;
				e = -1.0f;
				if (cameraMode == 2) {
					/* track springVelocities of the object */
					startOffsetY = -200.0f;
					startOffsetZ = 60.0f;
					startOffsetX = 40.0f;
					e = 0.0f;
				}
				if (cameraMode == 3) {
					startOffsetY = -200f;
					startOffsetZ = 60f;
					startOffsetX = 40f;
					endOffsetY = -100f;
					endOffsetZ = 50f;
					endOffsetX = 20f;
					e = phaseElapsed * inverseDuration;
				} else if (cameraMode == 4) {
					startOffsetY = -100f;
					startOffsetZ = 50f;
					startOffsetX = 20f;
					e = 0f;
				} else if (cameraMode == 5) {
					startOffsetY = -100f;
					startOffsetZ = 50f;
					startOffsetX = 20f;
					endOffsetY = -200f;
					endOffsetZ = 60f;
					endOffsetX = 40f;
					e = phaseElapsed * inverseDuration;
				}
				if (e < 0.0f) { e = 0.0f; }
				if (e > 1.0f) { e = 1.0f; }
				if (e == 0.0f) {
					camY = posY + startOffsetY;
					camZ = posZ + startOffsetZ;
					camX = posX + startOffsetX;
					dt = 0.0f;
					cameraTilt = 0.0f;
					camera.setTranslation(camX, camY, camZ);
				} else if (e > 0.0f) {
					camY = posY + smoothStep(e, startOffsetY, endOffsetY);
					camZ = posZ + smoothStep(e, startOffsetZ, endOffsetZ);
					camX = posX + smoothStep(e, startOffsetX, endOffsetX);				
					dt = smoothStep(e, 0.0f, 0.0f);
					cameraTilt = smoothStep(e, 0.0f, 0.0f);
					camera.setTranslation(camX, camY, camZ);
				}
			} else if (cameraMode == 6) {
				dt = 0.0f;
				cameraTilt = 0.0f;
				camera.setTranslation(posX + 40f, 
						posY - 200f, posZ + 60f);
			}
		}

		setRotation(camera, 90f, 0.0f, 0.0f);
		rotateNode(camera, cameraTilt, dt, 0.0f);
	}

	private static void drawBiathlon() {
		int r;

		if (!biathlonLoaded) {
			return;
		}

		if (finishMarker != null) {
			finishMarker.getTranslation(translationBuffer);
			finishMarker.setTranslation(translationBuffer[0], posZ + 5580.0f, translationBuffer[2]);
			if (overlayMesh != null)
				copyTranslation(overlayMesh, finishMarker);
		}

		cropBackground();

		setViewport(viewX, viewY, canvasWidth, canvasHeight);
		{
			graphics3D.render(world);
			graphics3D.releaseTarget();

			/* display the range panel */
			if (showRangePanel) {
				int slotX = 36;
				int panelY = (int) rangePanelY;
				drawFramedRect(slotX, panelY - 22, 168, 44, 0xFFFFFF, 0x848484, 1);
				slotX += 12;
				for (r = 0; r < 5; r++) {
					int shotState = promptStates[r];
					int s, t;
					drawSprite(26, slotX, panelY, 6, 0);
					if (showPromptDigits && (shotState == 0)) {
						drawSprite(16 + promptDigits[r], slotX + 12, panelY, 3, 0);
					} else if (shotState == 2) {
						t = 16;
						drawSprite(25, slotX + 12 + (int) (cosDeg(promptAngles[r]) * t), panelY + (int) (sinDeg(promptAngles[r]) * t), 3, 0);
					}
					t = 28;
					int shotAge = gameTime - promptTimes[r];
					if (shotState == 1) {
						if (shotAge >= 1000) {
							shotAge = 1000;
							t += 2;
						} else {
							t = 28 + (int) ((shotAge * 3) * inverseHitAnimDuration);
						}
						drawSprite(27, slotX + 12, panelY, 3, 0);
					}
					drawSprite(t, slotX, panelY + 22, 36, 0);
					if ((shotState == 1) && (shotAge < 500)) {
						slotX += 12;
						float innerRadius = 12.0f + (shotAge * 36) * inverseBurstDuration;
						float outerRadius = 12.0f + (shotAge * 60) * inverseBurstDuration;
						for (s = 0; s < 360; s += 72) {
							if ((shotAge <= 165.0f) || (shotAge >= 335.0f)) {
								float cos = cosDeg(s);
								float sin = sinDeg(s);
								drawSprite(33, (int) (slotX + cos * innerRadius), (int) (panelY + sin * innerRadius), 3, 0);
								drawSprite(35, (int) (slotX + cos * outerRadius), (int) (panelY + sin * outerRadius), 3, 0);
							}
						}
						slotX -= 12;
					}
					slotX += 30;
				}
			}

			if (showTimer) {
				drawResultBox("00:00.00", -1);
			}
			if (showPenaltyTime) {
				String text = replacePlaceholder(labels[92],
						"" + missCount * 5, 1);
				drawMessageBox(text, null, 0, 0xFF0000, 0xFF0000);
			}
		}
	}

	private static String formatDistance(int cm) {
		if (cm <= 0)
			return "00.00m";
		final StringBuffer sb = new StringBuffer();
		sb.append(cm / 100);
		sb.append(".");
		int r;
		if ((r = cm % 100) < 10)
			sb.append("0");
		sb.append(r);
		sb.append(labels[70]);
		return sb.toString();
	}

  private static void updateSegment() {
    int pathSegment = -1;
    if (currentPath != null) {
      pathSegment = findSegment(currentKnots, posY, terrainStart);
    }
    if (pathSegment >= 0) {
      float segmentFrac = segmentFraction(currentKnots, currentInvLengths, posY, pathSegment);
      groundHeight = interpolateGrid(currentPath, null, null, segmentFrac, pathSegment, 1);
      slopeAngle = interpolateSeries(currentAngles, segmentFrac, pathSegment);
      terrainStart = pathSegment;
    }
  }

  private static void drawSkiJump() {
    if (!skiJumpLoaded) {
      return;
    }
    setViewport(viewX, viewY, canvasWidth, canvasHeight);

    graphics3D.render(world);

    graphics3D.releaseTarget();

    if (crouched) {
      drawSprite(11, 28, 160, 40, 0);
      drawSprite(12, 212, 160, 36, 0);
    }

    if (raceStage == 0) {
      drawSprite(10, 111, 215, 20, 0);
    } else if (raceStage == 1) {
      drawSprite(10, 111, 183, 20, 0);
    }

    if (raceStage > 0) {
      float fill = (balanceGauge - -550.0F) * gaugeScale;
      drawSprite(8, 81, 106, 36, 0);
      int barWidth = (int) (fill * 95.0F);
      int barX = 81 - alignX(36, barWidth);
      int barY = 106 - alignY(36, 29);
      if (barX < 240 && barY < 320 && barX + barWidth >= 0 && barY + 29 >= 0) {
        // clip the filled bar sprite to the current fill width
        int left = barX;
        int top = barY;
        int right = barX + barWidth;
        int bottom = barY + 29;
        if (left < clipX) {
          left = clipX;
        }
        if (top < clipY) {
          top = clipY;
        }
        if (right > clipWidth + clipX) {
          right = clipWidth + clipX;
        }
        if (bottom > clipHeight + clipY) {
          bottom = clipHeight + clipY;
        }
        graphics.setClip(left, top, right - left, bottom - top);
        drawSprite(9, barX, barY, 0, 0);
        applyClip();
      }
    }

    if (flying) {
      drawResultBox("000.00m", -1);
    }

    if (landingWindow && flagR && flagW) {
      drawSprite(10, 111, 215, 20, 0);
    }
    if (landingWindow && !telemarkLanding) {
      graphics.setColor(13369344);
      graphics.fillRect(0, 0, 240, 7);
      graphics.fillRect(0, 313, 240, 7);
      graphics.fillRect(0, 7, 7, 306);
      graphics.fillRect(233, 7, 7, 306);
    }

    if (runPhase == 12) {
      int marksShown;
      if ((marksShown = (gameTime - stateStartTime) / 500) > 5 || stageState == 10 || stageState == 11) {
        marksShown = 5;
        if (stageState != 11 && stageState != 10) {
          showResultScreen();
        }
      }

      int boxWidth = 40 + measureText("00.0");
      int boxX = 237 - boxWidth;
      int boxY = 32;

      for (int judge = 0; judge < marksShown; ++judge) {
        String markText = "";
        if (judgeMarks[judge] < 10) {
          markText += "*";
        }
        markText += judgeMarks[judge];
        markText += ".0";
        graphics.setColor(0);
        graphics.fillRect(boxX, boxY, boxWidth, 20);
        drawSprite(judge + 3, boxX + 1, boxY + 1, 20, 0);

        drawText(markText, boxX + 28 + 6, boxY + 1 + 9, 6);
        boxY += 27;
      }
    }
  }

  private static void loadBobsleighScene() {
    loadStep = 0;
    trackControlBytes = loadBlock(0, 0, 128, null);
    pathX = new int[256];
    pathY = new int[256];
    deltaTable = new int[256];

    if (settings[8] == 0) {
      settings[8] = 20;
      settings[9] = 60;
      settings[10] = 35;
      settings[11] = 55;
    }

    int prevValue = 0;
    int nextValue = 0;
    int sumX = 0;
    byte prevStep = 0;
    byte nextStep = 0;
    int sumY = 0;
    int sign = 1;
    int prevSign = 1;

    // blend the packed control values into 256 interpolated steps, flipping the sign every 32 steps at random
    for (int step = 0; step < 256; step++) {
      int segment = step / 4;
      int frac = step % 4;
      int inverse = 4 - frac;

      if (step % 32 == 0) {
        sign = (nextRandom() % 2 << 1) - 1;
      }

      if (frac == 0) {
        int prevSegment = segment - 1;
        if (prevSegment < 0) {
          prevSegment = 0;
        }
        prevValue = trackControlBytes[prevSegment << 1] * prevSign;
        nextValue = trackControlBytes[segment << 1] * sign;
        prevStep = trackControlBytes[(prevSegment << 1) + 1];
        nextStep = trackControlBytes[(segment << 1) + 1];
      }

      int delta = prevValue * inverse + nextValue * frac;
      sumX += delta;
      sumY += prevStep * inverse + nextStep * frac;

      pathX[step] = sumX >> 1;
      pathY[step] = sumY >> 2;
      deltaTable[step] = delta;
      prevSign = sign;
    }

    trackControlBytes = null;
    reportProgress();

    tileCount = 4;
    visibleSegmentCount = 2;

    obstacleMeshes = null;
    statusFlag = null;
    twinFlag = null;
    backMesh = null;
    extraMesh = null;

    int[] columnMap = {0, 1, 0};

    short[] packedProfile = readShorts(0, 128, 20, null);

    profilePoints = unpackFloatMatrix(packedProfile, columnMap, 2, 2, 0.1F, 0.0F);

    float firstPointX = profilePoints[0][0];
    float firstPointY = profilePoints[0][1];
    for (int profileIndex = 0; profileIndex < profilePoints.length; ++profileIndex) {
      profilePoints[profileIndex][0] -= firstPointX;
      profilePoints[profileIndex][1] -= firstPointY;
    }
    splineCoeffsA = new float[profilePoints.length][2];
    splineCoeffsB = new float[profilePoints.length][2];

    arcLengths = new float[profilePoints.length];

    profileInvLengths = new float[profilePoints.length];
    profileAngles = new float[profilePoints.length];

    computeArcLength(arcLengths, profilePoints, 2);
    computeSplineCoefficients(profileInvLengths, profileAngles, splineCoeffsA, splineCoeffsB, profilePoints, arcLengths, 0, 1);

    totalArcLength = arcLengths[arcLengths.length - 1];

    int cornerCount = profilePoints.length - 1;
    curvePoints = new float[cornerCount][2];

    // copy the points, skipping the second one
    int k = 0;
    for (int j = 0; j < cornerCount; ++j) {
      if (j == 1) {
        ++k;
      }
      curvePoints[j][0] = profilePoints[k][0];
      curvePoints[j][1] = profilePoints[k][1];
      ++k;
    }

    trackHalfWidth = 50.0F;
    trackWallHeight = 55.0F;

    int tiles = tileCount;

    scale = 16.0F;
    clearBuffers();

    iceAppearance = null;
    edgeAppearance = null;
    markerAppearance = null;

    {
      iceImage = loadImage("/iceice.png");
      Appearance newIceAppearance = new Appearance();
      iceTexture = new Texture2D(iceImage);

      newIceAppearance.setTexture(0, iceTexture);
      CompositingMode iceCompositing = new CompositingMode();

      iceCompositing.setDepthTestEnable(true);
      iceCompositing.setDepthWriteEnable(true);
      newIceAppearance.setCompositingMode(iceCompositing);
      PolygonMode icePolygonMode = new PolygonMode();

      icePolygonMode.setCulling(160);
      icePolygonMode.setPerspectiveCorrectionEnable(true);
      newIceAppearance.setPolygonMode(icePolygonMode);
      iceAppearance = newIceAppearance;
      newIceAppearance.setLayer(3);
    }

    {
      edgeImage = loadImage("/iceice.png");
      Appearance newEdgeAppearance = new Appearance();
      edgeTexture = new Texture2D(edgeImage);

      newEdgeAppearance.setTexture(0, edgeTexture);
      CompositingMode edgeCompositing = new CompositingMode();

      edgeCompositing.setDepthTestEnable(true);
      edgeCompositing.setDepthWriteEnable(true);
      newEdgeAppearance.setCompositingMode(edgeCompositing);
      PolygonMode edgePolygonMode = new PolygonMode();

      edgePolygonMode.setCulling(160);
      edgePolygonMode.setPerspectiveCorrectionEnable(false);
      newEdgeAppearance.setPolygonMode(edgePolygonMode);
      edgeAppearance = newEdgeAppearance;
      newEdgeAppearance.setLayer(2);
    }

    {
      rockImage = loadImage("/wg_untiled.png");
      Appearance newMarkerAppearance = new Appearance();
      rockTexture = new Texture2D(rockImage);

      newMarkerAppearance.setTexture(0, rockTexture);
      CompositingMode markerCompositing = new CompositingMode();

      markerCompositing.setDepthTestEnable(true);
      markerCompositing.setDepthWriteEnable(true);
      newMarkerAppearance.setCompositingMode(markerCompositing);
      PolygonMode markerPolygonMode = new PolygonMode();

      markerPolygonMode.setPerspectiveCorrectionEnable(false);
      newMarkerAppearance.setPolygonMode(markerPolygonMode);
      markerAppearance = newMarkerAppearance;
      newMarkerAppearance.setLayer(2);
    }

    int rows = 224;
    int columns = 1;

    int[] curveStart = {(int) (0.0F / (scale / 16.0F)), (int) (0.0F / (scale / 16.0F)),
        (int) (0.0F / (scale / 16.0F))};

    centerline = new float[rows * columns][3];
    buildCurve(curveStart, rows, columns, 1024.0F, scale);

    trackSegmentMeshes = new Mesh[tiles][3];
    meshOffsets = new float[tiles][3];
    trackSegmentVisible = new boolean[tiles];

    for (int i2 = 0; i2 < trackSegmentVisible.length; ++i2) {
      trackSegmentVisible[i2] = false;
    }

    segmentOrigin = new int[3];
    segmentOrigin[0] = (int) centerline[0][0];
    segmentOrigin[1] = (int) centerline[0][1];
    segmentOrigin[2] = (int) centerline[0][2];

    tilesPlaced = 0;
    tileCursor = 0;

    for (int tile = 0; tile < tiles; ++tile) {
      int segLen = (centerline.length - 1) / trackSegmentMeshes.length;

      if (tilesPlaced < tileCount) {
        tileCursor = buildSegment(tilesPlaced++, segmentOrigin, tileCursor, segLen, scale, null);
      }
      loadStep++;
      reportProgress();
    }

    clearBuffers();

    loadScene("/bobsleighscene.m3g");
    loadStep++;
    reportProgress();

    int lastPoint = centerline.length - 1;

    // place decorations, tiles and the two flags along the track
    for (int objectType = 0; objectType < 4; ++objectType) {
      Mesh[] protoSet = null;
      int protoLen = 0;
      float firstDistance = -1.0F;
      float distanceStep = 0.0F;
      float heightOffset = 0.0F;

      if (objectType == 0) {
        protoSet = decorMeshes;
        protoLen = protoSet != null ? protoSet.length : 0;
        heightOffset = 0.0F;
      } else if (objectType == 1) {
        protoSet = obstacleMeshes;
        protoLen = protoSet != null ? protoSet.length : 0;
        firstDistance = 5000.0F;
        distanceStep = 50000.0F;
        heightOffset = 45.0F;
      } else if (objectType == 2) {
        protoLen = 1;
        heightOffset = 0.0F;
      } else if (objectType == 3) {
        protoLen = 1;
        heightOffset = 0.0F;
      }

      for (int objectIndex = 0; objectIndex < protoLen; ++objectIndex) {
        float distance = -1.0F;
        if (objectType == 0) {
          if (objectIndex == 0) {
            distance = 73900.0F;
          } else if (objectIndex == 1) {
            distance = 141500.0F;
          }
        } else if (objectType == 1) {
          distance = firstDistance + objectIndex * distanceStep;
        } else if (objectType == 2) {
          distance = 207500.0F;
        } else if (objectType == 3) {
          distance = 212000.0F;
        }
        int pointIndex = (int) (distance * curveScale);
        if (distance >= 0.0F && pointIndex < lastPoint - 1) {
          float pointX = centerline[pointIndex][0];
          float pointY = centerline[pointIndex][1];
          float pointZ = centerline[pointIndex][2];
          float trackDirX = centerline[pointIndex + 1][0] - pointX;
          float trackDirY = centerline[pointIndex + 1][1] - pointY;
          float trackDirZ = centerline[pointIndex + 1][2] - pointZ;

          float objX = pointX * centerlineScale;
          float objY = pointY * centerlineScale;
          float objZ = pointZ * centerlineScale;

          float angleY = atan2Deg(trackDirZ, trackDirY) - 90.0F;
          float angleZ = 90.0F - atan2Deg(trackDirZ, trackDirX);

          if (objectType < 2 && protoSet != null) {
            if (protoSet[objectIndex] != null) {
              protoSet[objectIndex].setTranslation(objZ, objX, objY + heightOffset);
              setRotation(protoSet[objectIndex], 0.0F, angleY, angleZ);
            }
          } else {
            if (objectType == 2 && twinFlag != null) {
              twinFlag.setTranslation(objZ, objX, objY + heightOffset);
              setRotation(twinFlag, 0.0F, angleY, angleZ);
            }

            if (objectType == 3 && statusFlag != null) {
              statusFlag.setTranslation(objZ, objX, objY + heightOffset);
              setRotation(statusFlag, 0.0F, angleY, angleZ);
            }
          }
        }
      }
    }

    loadStep++;
    reportProgress();

    setupRenderState(null, 431358);

    setPerspective(70.0F, 5.0F, 3000.0F);

    float markerScale = 0.2F;
    World markerWorld = loadWorld("/marker.m3g");
    aheadMesh = (Mesh) markerWorld.find(48);
    aheadMesh.setScale(markerScale, markerScale, markerScale);

    markerWorld.removeChild(aheadMesh);
    world.addChild(aheadMesh);

    if (aheadMesh != null) {
      markerCopy = (Mesh) aheadMesh.duplicate();
      world.addChild(markerCopy);
      markerCopy.setRenderingEnable(false);
    }

    loadStep++;
    reportProgress();

    float sleighScale = 0.05F;
    World sleighWorld = loadWorld("/sleigh.m3g");

    sleighMesh = (Mesh) sleighWorld.find(64);
    sleighWorld.removeChild(sleighMesh);
    world.addChild(sleighMesh);
    sleighMesh.setScale(sleighScale, sleighScale, sleighScale);

    Appearance sleighAppearance = sleighMesh.getAppearance(0);
    CompositingMode sleighCompositing = new CompositingMode();

    sleighCompositing.setDepthTestEnable(true);
    sleighCompositing.setDepthWriteEnable(true);
    sleighAppearance.setCompositingMode(sleighCompositing);

    PolygonMode sleighPolygonMode = new PolygonMode();

    sleighPolygonMode.setCulling(160);
    sleighAppearance.setPolygonMode(sleighPolygonMode);

    sleighAppearance.setLayer(2);

    shadowMesh = (Mesh) sleighWorld.find(68);
    sleighWorld.removeChild(shadowMesh);
    world.addChild(shadowMesh);
    shadowMesh.setScale(sleighScale, sleighScale, sleighScale);
    shadowMesh.getAppearance(0).setLayer(3);

    loadStep++;
    reportProgress();

    bobsleighLoaded = true;
  }

    private static void updateBobsleigh() {
        if (!bobsleighLoaded)
            return;
        if (stageState == 3 && gameTime - stateStartTime > 2000) {
            stageState = 4;
            raceStartTime = gameTime;
            runActive = true;
        }
        if (stageState != 4 && !snapPending && !runActive)
            return;
        if (runActive && !finishHandled)
            updateTimeText();
        if (raceTime >= 0x3e8)
            timerRunning = true;
        if (snapPending) {
            raceStartTime = gameTime;
        } else {
            accumulator += frameDelta;
            int steer = 0;
            if (isKeyDown(131095))
                steer -= 20;
            if (isKeyDown(131093))
                steer += 20;
            // fixed 20 ms simulation steps
            for (; accumulator > 0; accumulator -= 20) {
                int pull = (targetOffset * 12 >> 3) - lateralOffset;
                lateralVelocity += steer + (pull >> 4);
                lateralVelocity = lateralVelocity * 990 >> 10;
                lateralOffset += lateralVelocity >> 4;
                int drift = targetOffset - lateralOffset;
                drift = drift * drift >> 12;
                drift = 0xff0 - (drift + (drift * drift >> 12));
                if (offTrack)
                    drift = drift * 7 >> 3;
                if (drift < 128)
                    drift = 128;
                sleighSpeed += 400;
                sleighSpeed = sleighSpeed * drift >> 12;
                sleighDistance += sleighSpeed >> 10;
            }
        }
        int trackPos = sleighDistance - 7168 - 512;
        int segment = trackPos / 1024;
        int prevSegment = segment - 1;
        if (segment < 0)
            segment = 0;
        if (prevSegment < 0)
            prevSegment = 0;
        if (segment >= 256)
            segment = 255;
        if (prevSegment >= 256)
            prevSegment = 255;
        int fraction = trackPos % 1024;
        int inverse = 1024 - fraction;
        segment += 5;
        prevSegment += 5;
        if (segment >= 256)
            segment = 255;
        if (prevSegment >= 256)
            prevSegment = 255;
        int slope = deltaTable[prevSegment] * inverse + deltaTable[segment] * fraction;
        targetOffset = -(slope * (sleighSpeed >> 7) >> 18);
        if (lateralOffset > 900 || lateralOffset < -900) {
            if (!offTrack) {
                vibrate(400);
                playSound(11, 1);
                driftSoundTime = elapsedMillis + 1000;
            }
            offTrack = true;
            if (lateralOffset < 0)
                lateralOffset = -900;
            else
                lateralOffset = 900;
        } else {
            offTrack = false;
            if (absoluteValue(targetOffset - lateralOffset) > 256 && elapsedMillis - driftSoundTime > 1000) {
                driftSoundTime = elapsedMillis;
                playSound(12, 1);
            }
        }
        // compute position and heading from track
        float startX = 0.0F;
        float startY = 0.0F;
        float startZ = 0.0F;
        float aheadX = 0.0F;
        float aheadY = 0.0F;
        float aheadZ = 0.0F;
        float farX = 0.0F;
        float farY = 0.0F;
        float farZ = 0.0F;
        float posNow = sleighDistance;
        float posNext = sleighDistance + 1.0F;
        float posBehind = sleighDistance - 550.0F;
        float posAhead = sleighDistance + 500.0F;
        float posFar = sleighDistance + 1500.0F;
        float depth = centerlineScale;
        int lastIndex = centerline != null ? centerline.length - 1 : 0;
        int sampleCount = lastIndex > 0 ? 5 : 0;
        for (int sample = 0; sample < sampleCount; sample++) {
            float along = 0.0F;
            if (sample == 0)
                along = posNow;
            else if (sample == 1)
                along = posNext;
            else if (sample == 2)
                along = posBehind;
            else if (sample == 3)
                along = posAhead;
            else if (sample == 4)
                along = posFar;
            int last = centerline.length - 1;
            float scaled = along * curveScale;
            int index = (int) scaled;
            float blend = scaled - index;
            float pointX = 0.0F;
            float pointY = 0.0F;
            float pointZ = 0.0F;
            if (index < last - 1) {
                float curveX = centerline[index][0] + blend * (centerline[index + 1][0] - centerline[index][0]);
                float curveY = centerline[index][1] + blend * (centerline[index + 1][1] - centerline[index][1]);
                float curveZ = centerline[index][2] + blend * (centerline[index + 1][2] - centerline[index][2]);
                pointX = curveX * depth;
                pointY = curveY * depth;
                pointZ = curveZ * depth;
            }
            if (sample == 0) {
                startX = pointX;
                startY = pointY;
                startZ = pointZ;
            } else if (sample == 1) {
                // normalize
                normalizeVec3(pointX - startX, pointY - startY, pointZ - startZ);
                forwardX = unitVector[0];
                forwardY = unitVector[1];
                forwardZ = unitVector[2];
            } else if (sample == 2) {
                pivotX = pointX;
                pivotY = pointY;
                pivotZ = pointZ;
            } else if (sample == 3) {
                aheadX = pointX;
                aheadY = pointY;
                aheadZ = pointZ;
            } else if (sample == 4) {
                farX = pointX;
                farY = pointY;
                farZ = pointZ;
            }
        }
        normalizeVec3(aheadX - startX, aheadY - startY, aheadZ - startZ);
        float dirX = unitVector[0];
        float dirY = unitVector[1];
        float dirZ = unitVector[2];
        targetX = startX;
        targetY = startY;
        targetZ = startZ;
        float bodyLateral = 0.0F;
        float bodyHeight = 0.0F;
        float bodyAngle = 0.0F;
        float targetLateral = 0.0F;
        float targetHeight = 0.0F;
        float targetAngle = 0.0F;
        // pass 0 uses the current offset, pass 1 the target offset
        for (int pass = 0; pass < 2; pass++) {
            float offset = -lateralOffset;
            if (pass == 1)
                offset = -targetOffset;
            int mirrored = 0;
            float lookup = 0.000977F * offset;
            lookup *= totalArcLength;
            if (lookup < 0.0F) {
                mirrored = 1;
                lookup = -lookup;
            }
            int curveIndex = findSegment(arcLengths, lookup, -1);
            float lateral;
            float height;
            float angle;
            if (curveIndex >= 0) {
                float blend = segmentFraction(arcLengths, profileInvLengths, lookup, curveIndex);
                int rows = profilePoints.length;
                int columns = profilePoints[0].length;
                if (columns > 10)
                    columns = 10;
                if (curveIndex >= 0 && curveIndex < rows - 1) {
                    if (0 != interpolationMode && 1 != interpolationMode) {
                        if (2 == interpolationMode) {
                            // cubic Hermite interpolation
                            float square = blend * blend;
                            float cube = square * blend;
                            float h01 = square + square + square - (cube + cube);
                            float h10 = cube - (square + square) + blend;
                            float h11 = cube - square;
                            for (int column = 0; column < columns; column++) {
                                float p0 = profilePoints[curveIndex][column];
                                float p1 = profilePoints[curveIndex + 1][column];
                                float m0 = splineCoeffsA[curveIndex][column];
                                float m1 = splineCoeffsB[curveIndex + 1][column];
                                interpBuffer[column] = p0 + h01 * (p1 - p0) + 0.5F * (h10 * m0 + h11 * m1);
                            }
                        }
                    } else {
                        // linear interpolation
                        for (int column = 0; column < columns; column++) {
                            float p0 = profilePoints[curveIndex][column];
                            float p1 = profilePoints[curveIndex + 1][column];
                            interpBuffer[column] = p0 + blend * (p1 - p0);
                        }
                    }
                }
                lateral = interpBuffer[0];
                height = interpBuffer[1];
                angle = 90F - interpolateSeries(profileAngles, blend, curveIndex);
            } else {
                lateral = profilePoints[profilePoints.length - 1][0];
                height = profilePoints[profilePoints.length - 1][1];
                angle = 90F - profileAngles[profilePoints.length - 1];
            }
            if (mirrored != 0) {
                lateral = -lateral;
                angle = -angle;
            }
            if (pass == 0) {
                bodyLateral = lateral;
                bodyHeight = height;
                bodyAngle = angle;
            } else {
                targetLateral = lateral;
                targetHeight = height;
                targetAngle = angle;
            }
        }

        float aheadYaw = atan2Deg(-dirZ, dirX) + 180F;
        float aheadPitch = (atan2Deg(dirZ, dirY) - 90F) + 30F;
        targetYaw = atan2Deg(-forwardZ, forwardX) + 180F;
        sleighTargetPitch = atan2Deg(forwardZ, forwardY) - 90F;
        targetRoll = bodyAngle;
        if (!snapPending) {
            float smoothing = 5F * (frameDelta * 0.001F);
            if (smoothing < 0.1F)
                smoothing = 0.1F;
            if (smoothing > 1.0F)
                smoothing = 1.0F;
            posY += (targetX - posY) * smoothing;
            posZ += (targetY - posZ) * smoothing;
            posX += (targetZ - posX) * smoothing;
            camY += (pivotX - camY) * smoothing;
            camZ += (pivotY - camZ) * smoothing;
            camX += (pivotZ - camX) * smoothing;
            sleighPitch += (sleighTargetPitch - sleighPitch) * smoothing;
            rotY += (targetYaw - rotY) * smoothing;
            roll += (targetRoll - roll) * smoothing;
        } else {
            posY = targetX;
            posZ = targetY;
            posX = targetZ;
            camY = pivotX;
            camZ = pivotY;
            camX = pivotZ;
            sleighPitch = sleighTargetPitch;
            rotY = targetYaw;
            roll = targetRoll;
            snapPending = false;
        }
        float targetOffsetX = lateralScale * targetLateral;
        float targetOffsetY = heightScale * targetHeight;
        aheadMesh.setTranslation(aheadZ, aheadX + targetOffsetX, aheadY + targetOffsetY + 5.0F);
        setRotation(aheadMesh, 0.0F, aheadPitch, aheadYaw);
        aheadMesh.postRotate(-targetAngle, 0.0F, 1.0F, 0.0F);
        float yawOffset = 0.15F * -bodyAngle;
        float bodyOffsetX = lateralScale * bodyLateral;
        float bodyOffsetY = heightScale * bodyHeight;
        float arrowOffsetY = bodyOffsetY + 5.0F;
        float cameraOffsetX = 0.9F * bodyOffsetX;
        float cameraOffsetY = 0.9F * bodyOffsetY + 32.5F;
        float cameraRoll = bodyAngle * 0.1F;
        sleighMesh.setTranslation(posX, posY + bodyOffsetX, posZ + arrowOffsetY);
        setRotation(sleighMesh, 0.0F, sleighPitch, rotY + yawOffset);
        sleighMesh.postRotate(-roll, 0.0F, 1.0F, 0.0F);
        copyTranslation(shadowMesh, sleighMesh);
        setRotation(shadowMesh, 0.0F, sleighPitch, rotY + yawOffset);
        shadowMesh.postRotate(-roll, 0.0F, 1.0F, 0.0F);
        camera.setTranslation(camX, camY + cameraOffsetX, camZ + cameraOffsetY);
        if (markerCopy != null) {
            markerCopy.setTranslation(farZ, farX, farY);
            alignCamera(markerCopy);
        }
        rotateNode(camera, 2.5F, 0.0F, 0.0F);
        camera.postRotate(-cameraRoll, 0.0F, 1.0F, 0.0F);
        // swap obstacle groups in and out as the camera passes them
        if (trackSegmentMeshes != null) {
            if (cameraSegment < 0) {
                cameraSegment = 0;
            } else if (cameraSegment + 1 < trackSegmentMeshes.length && camX > meshOffsets[cameraSegment + 1][2]) {
                if (cameraSegment >= 0 && cameraSegment < trackSegmentMeshes.length) {
                    for (int i4 = 0; i4 < trackSegmentMeshes[cameraSegment].length; i4++)
                        if (trackSegmentMeshes[cameraSegment][i4] != null)
                            world.removeChild(trackSegmentMeshes[cameraSegment][i4]);
                }
                trackSegmentVisible[cameraSegment] = false;
                cameraSegment++;
                int enteringSegment = (cameraSegment + visibleSegmentCount) - 1;
                if (enteringSegment <= cameraSegment)
                    enteringSegment = cameraSegment;
                if (enteringSegment >= 0 && enteringSegment < trackSegmentMeshes.length && !trackSegmentVisible[enteringSegment]) {
                    for (int j3 = 0; j3 < trackSegmentMeshes[enteringSegment].length; j3++)
                        if (trackSegmentMeshes[enteringSegment][j3] != null)
                            world.addChild(trackSegmentMeshes[enteringSegment][j3]);

                    trackSegmentVisible[enteringSegment] = true;
                }
            }
        }
        if (trackPos > 198656) {
            if (!finishHandled) {
                int remaining = 65000 - raceTime;
                if (remaining <= 0)
                    bonusPoints = 0;
                else
                    bonusPoints = remaining / 50;
                finalResultText = resultText;
                String s;
                if (raceTime < 60000) {
                    s = resultText.substring(3, resultText.length());
                } else {
                    s = resultText;
                }
                setCompetitorResult(-raceTime, bonusPoints, 0, s);
                showResultScreen();
                stopAllSounds();
                playSound(2, 1);
                finishHandled = true;
            }
            float seconds = frameDelta * 0.001F;
            sleighSpeed -= (int) (65000F * seconds);
            if (sleighSpeed < 3500)
                sleighSpeed = 3500;
            if (trackPos > 201906)
                runActive = false;
            return;
        }
        if (segment % 64 >= 7 && segment % 64 <= 12 && overlayText == null) {
            int checkpoint = segment >> 6;
            if (checkpoint > 0 && checkpoint < 3) {
                playSound(10, 1);
                checkpointState = 1;
                overlayText = replacePlaceholder(labels[94], "" + checkpoint, 1);
                detailText = "" + resultText;
                int time = raceTime;
                int diff = settings[8 + ((checkpoint - 1) << 1)] * 1000 + settings[8 + ((checkpoint - 1 << 1) + 1)] * 10 - time;
                if (diff > 0) {
                    byte seconds = (byte) (time / 1000);
                    byte hundredths = (byte) (time / 10 % 100);
                    settings[8 + ((checkpoint - 1) << 1)] = seconds;
                    settings[8 + ((checkpoint - 1 << 1) + 1)] = hundredths;
                    timeText = "- ";
                } else {
                    diff = -diff;
                    timeText = "+ ";
                }
                byte diffSeconds = (byte) (diff / 1000);
                byte diffHundredths = (byte) (diff / 10 % 100);
                if (diffSeconds < 10)
                    timeText += "0";
                timeText += diffSeconds;
                timeText += ":";
                if (diffHundredths < 10)
                    timeText += "0";
                timeText += diffHundredths;
                playSound(10, 1);
            }
        } else if (checkpointState == 1 && segment % 64 > 12 && segment % 64 <= 17) {
            if (playMode == 1 && competitorCount > 1) {
                checkpointState = 3;
                overlayText = null;
                detailText = null;
            } else {
                overlayText = timeText;
                detailText = null;
                checkpointState = 2;
            }
        } else if (checkpointState == 2 && segment % 64 > 15) {
            checkpointState = 3;
            overlayText = null;
            detailText = null;
        }
    }

	/**
	 * Loads the given scene and moves the meshes with user ids 18, 30, 31, 15, 16 and 17
	 * from it into the game world.
	 */
	private static void loadScene(String sceneName) 
	{
		disposeScene();

		world = new World();
		setupScene();
		
		offsetX = 0.0f;
		offsetY = 0.0f;
		offsetZ = 0.0f;

		final World importedWorld = loadWorld(sceneName);

		Mesh decorSource = null;
		Mesh obstacleSource = null;
		Mesh sceneMesh = null;
		
		decorSource = (Mesh)importedWorld.find(18);
		if (decorSource != null) 
		{
			importedWorld.removeChild(decorSource);

			decorMeshes = new Mesh[2];
			for (int i = 0; i < decorMeshes.length; i++) 
			{
				decorMeshes[i] = (Mesh)decorSource.duplicate();
				world.addChild(decorMeshes[i]);
				decorMeshes[i].setTranslation(0.0f, 0.0f, 0.0f);

				final Appearance appearance = decorMeshes[i].getAppearance(0);

				final CompositingMode compositing = new CompositingMode();
				compositing.setDepthTestEnable(true);
				compositing.setDepthWriteEnable(true);
				appearance.setCompositingMode(compositing);

				final PolygonMode polyMode = new PolygonMode();
				polyMode.setPerspectiveCorrectionEnable(true);
				appearance.setPolygonMode(polyMode);

				decorMeshes[i].setScale(4.5f, 4.5f, 4.5f);
			}
		}

		obstacleSource = (Mesh)importedWorld.find(30);
		if (obstacleSource != null) 
		{
			importedWorld.removeChild(obstacleSource);

			obstacleMeshes = new Mesh[3];
			for (int i = 0; i < obstacleMeshes.length; i++) 
			{
				obstacleMeshes[i] = (Mesh)obstacleSource.duplicate();
				world.addChild(obstacleMeshes[i]);
				obstacleMeshes[i].setTranslation(0.0f, 0.0f, 0.0f);

				final Appearance appearance = obstacleMeshes[i].getAppearance(0);

				final CompositingMode compositing = new CompositingMode();
				compositing.setDepthTestEnable(true);
				compositing.setDepthWriteEnable(true);
				appearance.setCompositingMode(compositing);

				final PolygonMode polyMode = new PolygonMode();
				polyMode.setPerspectiveCorrectionEnable(true);
				appearance.setPolygonMode(polyMode);

				obstacleMeshes[i].setScale(4.5f, 4.5f, 4.5f);
			}
		}

		sceneMesh = (Mesh)importedWorld.find(31);
		if (sceneMesh != null) 
		{
			importedWorld.removeChild(sceneMesh);
			world.addChild(sceneMesh);
			sceneMesh.setTranslation(0.0f, 0.0f, 0.0f);

			final Appearance appearance = sceneMesh.getAppearance(0);

			final CompositingMode compositing = new CompositingMode();
			compositing.setDepthTestEnable(true);
			compositing.setDepthWriteEnable(true);
			appearance.setCompositingMode(compositing);

			final PolygonMode polyMode = new PolygonMode();
			polyMode.setPerspectiveCorrectionEnable(true);
			appearance.setPolygonMode(polyMode);

			sceneMesh.setScale(4.5f, 4.5f, 4.5f);
		}
		statusFlag = sceneMesh;

		// background layers: drawn first, without depth test
		sceneMesh = (Mesh)importedWorld.find(15);
		if (sceneMesh != null) 
		{
			importedWorld.removeChild(sceneMesh);
			world.addChild(sceneMesh);
			sceneMesh.setTranslation(0.0f, 0.0f, 0.0f);

			final Appearance appearance = sceneMesh.getAppearance(0);

			final CompositingMode compositing = new CompositingMode();
			compositing.setDepthTestEnable(false);
			compositing.setDepthWriteEnable(false);
			appearance.setLayer(-10);
			appearance.setCompositingMode(compositing);

			final PolygonMode polyMode = new PolygonMode();
			polyMode.setPerspectiveCorrectionEnable(false);
			appearance.setPolygonMode(polyMode);

			sceneMesh.setScale(1.5f, 1.5f, 1.5f);
		}
		backMesh = sceneMesh;

		sceneMesh = (Mesh)importedWorld.find(16);
		if (sceneMesh != null) 
		{
			importedWorld.removeChild(sceneMesh);
			world.addChild(sceneMesh);
			sceneMesh.setTranslation(0.0f, 0.0f, 0.0f);

			final Appearance appearance = sceneMesh.getAppearance(0);

			final CompositingMode compositing = new CompositingMode();
			compositing.setDepthTestEnable(false);
			compositing.setDepthWriteEnable(false);
			appearance.setLayer(-10);
			appearance.setCompositingMode(compositing);

			final PolygonMode polyMode = new PolygonMode();
			polyMode.setPerspectiveCorrectionEnable(false);
			appearance.setPolygonMode(polyMode);

			sceneMesh.setScale(1.5f, 1.5f, 1.5f);
		}
		extraMesh = sceneMesh;

		sceneMesh = (Mesh)importedWorld.find(17);
		if (sceneMesh != null) 
		{
			importedWorld.removeChild(sceneMesh);
			world.addChild(sceneMesh);
			sceneMesh.setTranslation(0.0f, 0.0f, 0.0f);

			final Appearance appearance = sceneMesh.getAppearance(0);

			final CompositingMode compositing = new CompositingMode();
			compositing.setDepthTestEnable(true);
			compositing.setDepthWriteEnable(true);
			appearance.setCompositingMode(compositing);

			final PolygonMode polyMode = new PolygonMode();
			polyMode.setPerspectiveCorrectionEnable(true);
			appearance.setPolygonMode(polyMode);

			sceneMesh.setScale(4.5f, 4.5f, 4.5f);
		}
		twinFlag = sceneMesh;
	}
	
	private static void clearBuffers() 
	{
		surfaceStripIndices = null;
		surfaceStripLengths = null;
		
		surfacePositions = null;
		surfacePositionArray = null;
		
		surfaceTexCoords = null;
		surfaceTexCoordArray = null;
		
		surfaceColors = null;
		surfaceColorArray = null;
		
		surfaceNormals = null;
		surfaceNormalArray = null;
		
		surfaceOffsets = null;
		surfaceUvOffsets = null;
		
		edgeStripIndices = null;
		edgeStripLengths = null;
		
		edgePositions = null;
		edgePositionArray = null;
		
		edgeTexCoords = null;
		edgeTexCoordArray = null;
		
		edgeColors = null;
		edgeColorArray = null;
		
		edgeNormals = null;
		
		edgeOffsets = null;
		edgeUvOffsets = null;
		
		markerStripIndices = null;
		markerStripLengths = null;
		
		markerVertexPositions = null;
		markerPositionArray = null;
		
		markerTexCoords = null;
		markerTexCoordArray = null;
		
		markerColors = null;
		markerColorArray = null;
		
		markerNormals = null;
		
		markerOffsets = null;
		markerUvOffsets = null;
	}
	
	/**
	 * Fills the centerline by interpolating subdivisions points between consecutive path control points.
	 */
	private static void buildCurve(final int[] curveStart, final int count, int subdivisions, final float stepLength, final float trackScale) 
	{
		if (subdivisions < 1) 
		{
			subdivisions = 1;
		}
		
		final float scale = 3.0f;
		float lastX = curveStart[0];
		float lastY = curveStart[1];
		float lastZ = curveStart[2];
		
		stepSize = stepLength / subdivisions;
		curveScale = 1.0f / stepSize;
		centerlineScale = trackScale / 16.0f;
		
		centerline[0][0] = lastX;
		centerline[0][1] = lastY;
		centerline[0][2] = lastZ;
		int index = 1;
		
		for (int i = 1; i < count; i++) 
		{
			final float prevX = lastX;
			final float prevY = lastY;
			final float prevZ = lastZ;
			
			lastX = pathX[i] / trackScale * scale;
			lastY = -pathY[i] / trackScale * scale + i * 0.0f / trackScale;
			lastZ = i * stepLength / trackScale;
			
			final float dx = (lastX - prevX) / subdivisions;
			final float dy = (lastY - prevY) / subdivisions;
			final float dz = (lastZ - prevZ) / subdivisions;
			
			for (int j = 1; j <= subdivisions; j++) 
			{
				if (index < 0 || index >= centerline.length) 
				{
					continue;
				}
				
				centerline[index][0] = prevX + j * dx;
				centerline[index][1] = prevY + j * dy;
				centerline[index][2] = prevZ + j * dz;
				index++;
			}
		}
	}

	private static int buildSegment(int segmentIndex, int[] origin, int startIndex, int segmentCount, float scale, float[] spare) {
		Appearance iceLocal = iceAppearance;
		Appearance edgeLocal = edgeAppearance;
		Appearance markerLocal = markerAppearance;
		int surfaceVertsPerSeg = (curvePoints.length << 1) - 1 << 1;
		int surfaceStripsPerSeg = (curvePoints.length << 1) - 2 << 1;
		int edgeVertsPerSeg = 8;
		int edgeStripsPerSeg = 4;
		int markerVertsPerSeg = 3;
		int markerStripsPerSeg = 1;
		int surfaceVertexCount = segmentCount * surfaceVertsPerSeg;
		int surfaceTriangleCount = segmentCount * surfaceStripsPerSeg;
		int edgeVertexCount = segmentCount * edgeVertsPerSeg;
		int edgeTriangleCount = segmentCount * edgeStripsPerSeg;
		int markerVertexCount = segmentCount * markerVertsPerSeg;
		int markerTriangleCount = segmentCount * markerStripsPerSeg;
		surfaceStripIndices = new int[surfaceTriangleCount * 3];
		surfaceStripLengths = new int[surfaceTriangleCount];
		surfacePositions = new short[surfaceVertexCount * 3];
		surfacePositionArray = new VertexArray(surfaceVertexCount, 3, 2);
		surfaceTexCoords = new short[surfaceVertexCount << 1];
		surfaceTexCoordArray = new VertexArray(surfaceVertexCount, 2, 2);
		surfaceColors = new byte[surfaceVertexCount << 2];
		surfaceColorArray = new VertexArray(surfaceVertexCount, 4, 1);
		surfaceNormals = new short[surfaceVertexCount * 3];
		surfaceNormalArray = new VertexArray(surfaceVertexCount, 3, 2);
		surfaceOffsets = new float[surfaceVertexCount * 3];
		surfaceUvOffsets = new float[surfaceVertexCount << 1];
		edgeStripIndices = new int[edgeTriangleCount * 3];
		edgeStripLengths = new int[edgeTriangleCount];
		edgePositions = new short[edgeVertexCount * 3];
		edgePositionArray = new VertexArray(edgeVertexCount, 3, 2);
		edgeTexCoords = new short[edgeVertexCount << 1];
		edgeTexCoordArray = new VertexArray(edgeVertexCount, 2, 2);
		edgeColors = new byte[edgeVertexCount << 2];
		edgeColorArray = new VertexArray(edgeVertexCount, 4, 1);
		edgeNormals = new short[edgeVertexCount * 3];
		new VertexArray(edgeVertexCount, 3, 2);
		edgeOffsets = new float[edgeVertexCount * 3];
		edgeUvOffsets = new float[edgeVertexCount << 1];
		markerStripIndices = new int[markerTriangleCount * 3];
		markerStripLengths = new int[markerTriangleCount];
		markerVertexPositions = new short[markerVertexCount * 3];
		markerPositionArray = new VertexArray(markerVertexCount, 3, 2);
		markerTexCoords = new short[markerVertexCount << 1];
		markerTexCoordArray = new VertexArray(markerVertexCount, 2, 2);
		markerColors = new byte[markerVertexCount << 2];
		markerColorArray = new VertexArray(markerVertexCount, 4, 1);
		markerNormals = new short[markerVertexCount * 3];
		new VertexArray(markerVertexCount, 3, 2);
		markerOffsets = new float[markerVertexCount * 3];
		markerUvOffsets = new float[markerVertexCount << 1];
		float offsetX = origin[0] * scale / 16.0f;
		float offsetY = origin[1] * scale / 16.0f;
		float offsetZ = origin[2] * scale / 16.0f;
		short[] shortPositions = null;
		short[] shortTexCoords = null;
		short[] shortNormals = null;
		byte[] colorBytes = null;
		float[] floatPositions = null;
		float[] floatTexCoords = null;
		int[] stripIndices = null;
		int[] stripLengths = null;
		int vertsPerSeg = 0;
		int stripsPerSeg = 0;
		int pos;
		for (pos = startIndex; pos < startIndex + segmentCount; pos++) {
			boolean isLast = pos + 1 == startIndex + segmentCount;
			boolean isFirst = pos == 0;
			int local = pos - startIndex;
			float thisHalfWidth = trackHalfWidth;
			float thisWallHeight = trackWallHeight;
			float nextHalfWidth = thisHalfWidth;
			float nextWallHeight = thisWallHeight;
			float endExt = 15.0f;
			float startExt = 150.0f;
			int centerIndex;
			if ((centerIndex = startIndex + local) > 200) {
				float taperA;
				if ((taperA = 1.0f - 0.15f * (centerIndex - 200)) < 0.0f) {
					taperA = 0.0f;
				}
				if (taperA > 1.0f) {
					taperA = 1.0f;
				}
				thisWallHeight *= taperA;
				thisHalfWidth *= 1.0f + (1.0f - taperA) * 2.0f;
				float taperB;
				if ((taperB = 1.0f - 0.15f * (centerIndex + 1 - 200)) < 0.0f) {
					taperB = 0.0f;
				}
				if (taperB > 1.0f) {
					taperB = 1.0f;
				}
				nextWallHeight *= taperB;
				nextHalfWidth *= 1.0f + (1.0f - taperB) * 2.0f;
			}
			float pointX = centerline[centerIndex][0];
			float pointY = centerline[centerIndex][1];
			float pointZ = centerline[centerIndex][2];
			float nextX = centerline[centerIndex + 1][0];
			float nextY = centerline[centerIndex + 1][1];
			float nextZ = centerline[centerIndex + 1][2];
			float dx = centerline[centerIndex + 1][0] - centerline[centerIndex][0];
			float dy = centerline[centerIndex + 1][1] - centerline[centerIndex][1];
			float dz = centerline[centerIndex + 1][2] - centerline[centerIndex][2];
			normalizeVec3(dx, dy, dz);
			float hx = unitVector[0];
			float hy = unitVector[1];
			float hz = unitVector[2];
			if (isFirst) {
				pointX -= hx * startExt;
				pointY -= hy * startExt;
				pointZ -= hz * startExt;
			}
			if (isLast) {
				nextX += hx * endExt;
				nextY += hy * endExt;
				nextZ += hz * endExt;
			}
			normalizeVec2(dx, dz);
			float perpX = unitVector[1];
			float perpZ = -unitVector[0];
			float nextPerpX = perpX;
			float nextPerpZ = perpZ;
			if (centerIndex + 2 < centerline.length) {
				float segX = centerline[centerIndex + 1][0];
				float segZ = centerline[centerIndex + 1][2];
				float nextDx = centerline[centerIndex + 2][0] - segX;
				float nextDz = centerline[centerIndex + 2][2] - segZ;
				normalizeVec2(nextDx, nextDz);
				nextPerpX = unitVector[1];
				nextPerpZ = -unitVector[0];
			}
			// part 0: road surface, part 1: edge strips, part 2: markers
			for (int part = 0; part < 3; part++) {
				if (part == 0) {
					shortPositions = surfacePositions;
					shortTexCoords = surfaceTexCoords;
					colorBytes = surfaceColors;
					shortNormals = surfaceNormals;
					floatPositions = surfaceOffsets;
					floatTexCoords = surfaceUvOffsets;
					stripIndices = surfaceStripIndices;
					stripLengths = surfaceStripLengths;
					vertsPerSeg = surfaceVertsPerSeg;
					stripsPerSeg = surfaceStripsPerSeg;
				} else if (part == 1) {
					shortPositions = edgePositions;
					shortTexCoords = edgeTexCoords;
					colorBytes = edgeColors;
					shortNormals = edgeNormals;
					floatPositions = edgeOffsets;
					floatTexCoords = edgeUvOffsets;
					stripIndices = edgeStripIndices;
					stripLengths = edgeStripLengths;
					vertsPerSeg = edgeVertsPerSeg;
					stripsPerSeg = edgeStripsPerSeg;
				} else if (part == 2) {
					shortPositions = markerVertexPositions;
					shortTexCoords = markerTexCoords;
					colorBytes = markerColors;
					shortNormals = markerNormals;
					floatPositions = markerOffsets;
					floatTexCoords = markerUvOffsets;
					stripIndices = markerStripIndices;
					stripLengths = markerStripLengths;
					vertsPerSeg = markerVertsPerSeg;
					stripsPerSeg = markerStripsPerSeg;
				}
				float negCam;
				if (part == 0) {
					int pointCount;
					int rowWidth = ((pointCount = curvePoints.length) << 1) - 1;
					int side;
					int vertex = 0;
					for (side = 0; side < 2; side++) {
						float sideX = side == 0 ? nextX : pointX;
						float sideY = side == 0 ? nextY : pointY;
						float sideZ = side == 0 ? nextZ : pointZ;
						float dirX = side == 0 ? nextPerpX : perpX;
						float dirZ = side == 0 ? nextPerpZ : perpZ;
						float du = 2.0f * pointCount - 2.0f;
						float uScale = 32767.0f / du;
						float vCoord = side == 0 ? 0.0f : 32767.0f;
						short texV = (short) vCoord;
						float sideHalfWidth = side == 0 ? nextHalfWidth : thisHalfWidth;
						float sideWallHeight = side == 0 ? nextWallHeight : thisWallHeight;
						float scaleH = sideHalfWidth / curvePoints[curvePoints.length - 1][0];
						float scaleOff = sideWallHeight / curvePoints[curvePoints.length - 1][1];
						int rowBase = local * vertsPerSeg;
						for (int k = -pointCount + 1; k < pointCount; k++) {
							int absK = k >= 0 ? k : -k;
							float along = k >= 0 ? curvePoints[absK][0] : -curvePoints[absK][0];
							along *= scaleH;
							float vertY = curvePoints[absK][1];
							vertY *= scaleOff;
							shortPositions[(rowBase + vertex) * 3] = (short) (sideX + along * dirX - origin[0]);
							shortPositions[(rowBase + vertex) * 3 + 1] = (short) (sideY + vertY - origin[1]);
							shortPositions[(rowBase + vertex) * 3 + 2] = (short) (sideZ + along * dirZ - origin[2]);
							shortTexCoords[rowBase + vertex << 1] = (short) ((k + pointCount - 1) * uScale);
							shortTexCoords[(rowBase + vertex << 1) + 1] = texV;
							++vertex;
						}
					}
					int colorBase = vertsPerSeg * local << 2;
					for (int c = 0; c < vertsPerSeg << 2; c++) {
						colorBytes[colorBase + c] = -1;
					}
					int normalBase = vertsPerSeg * local * 3;
					for (int n = 0; n < vertsPerSeg * 3; n++) {
						surfaceNormals[normalBase + n] = 0;
					}
					int floatBase = vertsPerSeg * local * 3;
					for (int f = 0; f < vertsPerSeg * 3; f++) {
						surfaceOffsets[floatBase + f] = 0.0f;
					}
					int uvBase = vertsPerSeg * local << 1;
					for (int u = 0; u < vertsPerSeg << 1; u++) {
						surfaceUvOffsets[uvBase + u] = 0.0f;
					}
					for (side = 0; side < rowWidth - 1; side++) {
						int triIndex = local * stripsPerSeg + (side << 1);
						int vertIndex = local * vertsPerSeg + side;
						surfaceStripIndices[triIndex * 3] = vertIndex;
						surfaceStripIndices[triIndex * 3 + 1] = vertIndex + 1;
						surfaceStripIndices[triIndex * 3 + 2] = vertIndex + rowWidth;
						surfaceStripIndices[triIndex * 3 + 3] = vertIndex + 1;
						surfaceStripIndices[triIndex * 3 + 4] = vertIndex + rowWidth + 1;
						surfaceStripIndices[triIndex * 3 + 5] = vertIndex + rowWidth;
						surfaceStripLengths[triIndex] = 3;
						surfaceStripLengths[triIndex + 1] = 3;
					}
				} else if (part == 1) {
					float sideWidth = 700.0f;
					int vCount;
					int vertexGroup = vCount = 0;
					for (vCount = 0; vCount < 2; vCount++) {
						float sx = vCount == 0 ? nextX : pointX;
						float sy = vCount == 0 ? nextY : pointY;
						float sz = vCount == 0 ? nextZ : pointZ;
						float dX = vCount == 0 ? nextPerpX : perpX;
						float dZ = vCount == 0 ? nextPerpZ : perpZ;
						float vf = vCount == 0 ? 0.0f : 32767.0f;
						short texV = (short) vf;
						float edgeHalfWidth = vCount == 0 ? nextHalfWidth : thisHalfWidth;
						float edgeWallHeight = vCount == 0 ? nextWallHeight : thisWallHeight;
						float negW = -sideWidth - edgeHalfWidth;
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3] = (short) (sx + negW * dX - origin[0]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 1] = (short) (sy + edgeWallHeight - origin[1]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 2] = (short) (sz + negW * dZ - origin[2]);
						shortTexCoords[vertsPerSeg * local + vertexGroup << 1] = 0;
						shortTexCoords[(vertsPerSeg * local + vertexGroup << 1) + 1] = texV;
						++vertexGroup;
						negCam = -edgeHalfWidth;
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3] = (short) (sx + negCam * dX - origin[0]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 1] = (short) (sy + edgeWallHeight - origin[1]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 2] = (short) (sz + negCam * dZ - origin[2]);
						shortTexCoords[vertsPerSeg * local + vertexGroup << 1] = 32767;
						shortTexCoords[(vertsPerSeg * local + vertexGroup << 1) + 1] = texV;
						++vertexGroup;
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3] = (short) (sx + edgeHalfWidth * dX - origin[0]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 1] = (short) (sy + edgeWallHeight - origin[1]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 2] = (short) (sz + edgeHalfWidth * dZ - origin[2]);
						shortTexCoords[vertsPerSeg * local + vertexGroup << 1] = 32767;
						shortTexCoords[(vertsPerSeg * local + vertexGroup << 1) + 1] = texV;
						++vertexGroup;
						float posW = edgeHalfWidth + sideWidth;
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3] = (short) (sx + posW * dX - origin[0]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 1] = (short) (sy + edgeWallHeight - origin[1]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 2] = (short) (sz + posW * dZ - origin[2]);
						shortTexCoords[vertsPerSeg * local + vertexGroup << 1] = 0;
						shortTexCoords[(vertsPerSeg * local + vertexGroup << 1) + 1] = texV;
						++vertexGroup;
					}
					int colorBase = vertsPerSeg * local << 2;
					int c;
					for (c = 0; c < vertsPerSeg << 2; c++) {
						colorBytes[colorBase + c] = -1;
					}
					int floatBase = vertsPerSeg * local * 3;
					for (c = 0; c < vertsPerSeg * 3; c++) {
						floatPositions[floatBase + c] = 0.0f;
					}
					int uvBase = vertsPerSeg * local << 1;
					for (c = 0; c < vertsPerSeg << 1; c++) {
						floatTexCoords[uvBase + c] = 0.0f;
					}
					int triBase = local * stripsPerSeg;
					vCount = local * vertsPerSeg;
					stripIndices[triBase * 3] = vCount;
					stripIndices[triBase * 3 + 1] = vCount + 1;
					stripIndices[triBase * 3 + 2] = vCount + 4;
					stripIndices[triBase * 3 + 3] = vCount + 1;
					stripIndices[triBase * 3 + 4] = vCount + 5;
					stripIndices[triBase * 3 + 5] = vCount + 4;
					stripIndices[triBase * 3 + 6] = vCount + 2;
					stripIndices[triBase * 3 + 7] = vCount + 3;
					stripIndices[triBase * 3 + 8] = vCount + 6;
					stripIndices[triBase * 3 + 9] = vCount + 3;
					stripIndices[triBase * 3 + 10] = vCount + 7;
					stripIndices[triBase * 3 + 11] = vCount + 6;
					stripLengths[triBase] = 3;
					stripLengths[triBase + 1] = 3;
					stripLengths[triBase + 2] = 3;
					stripLengths[triBase + 3] = 3;
				} else if (part == 2) {
					float tabWidth = 20.0f;
					float tabHeight = 30.0f;
					float tabX = thisHalfWidth + 20.0f * (local & 7);
					if ((local & 1) == 0) {
						negCam = -tabX;
						tabX = negCam - tabWidth;
					}
					int vb = local * vertsPerSeg;
					shortPositions[vb * 3] = (short) (pointX + tabX * perpX - origin[0]);
					shortPositions[vb * 3 + 1] = (short) (pointY + thisWallHeight - origin[1]);
					shortPositions[vb * 3 + 2] = (short) (pointZ + tabX * perpZ - origin[2]);
					shortTexCoords[vb << 1] = 26200;
					shortTexCoords[(vb << 1) + 1] = 0;
					float midX = tabX + 0.5f * tabWidth;
					shortPositions[(vb + 1) * 3] = (short) (pointX + midX * perpX - origin[0]);
					shortPositions[(vb + 1) * 3 + 1] = (short) (pointY + thisWallHeight + tabHeight - origin[1]);
					shortPositions[(vb + 1) * 3 + 2] = (short) (pointZ + midX * perpZ - origin[2]);
					shortTexCoords[vb + 1 << 1] = 32767;
					shortTexCoords[(vb + 1 << 1) + 1] = '\u1000';
					float endX = tabX + tabWidth;
					shortPositions[(vb + 2) * 3] = (short) (pointX + endX * perpX - origin[0]);
					shortPositions[(vb + 2) * 3 + 1] = (short) (pointY + thisWallHeight - origin[1]);
					shortPositions[(vb + 2) * 3 + 2] = (short) (pointZ + endX * perpZ - origin[2]);
					shortTexCoords[vb + 2 << 1] = 26200;
					shortTexCoords[(vb + 2 << 1) + 1] = 8192;
					int colorBase = vertsPerSeg * local << 2;
					int c;
					for (c = 0; c < vertsPerSeg << 2; c++) {
						colorBytes[colorBase + c] = -1;
					}
					int floatBase = vertsPerSeg * local * 3;
					for (c = 0; c < vertsPerSeg * 3; c++) {
						floatPositions[floatBase + c] = 0.0f;
					}
					int uvBase = vertsPerSeg * local << 1;
					for (c = 0; c < vertsPerSeg << 1; c++) {
						floatTexCoords[uvBase + c] = 0.0f;
					}
					stripIndices[local * stripsPerSeg * 3] = local * vertsPerSeg;
					stripIndices[local * stripsPerSeg * 3 + 1] = local * vertsPerSeg + 1;
					stripIndices[local * stripsPerSeg * 3 + 2] = local * vertsPerSeg + 2;
					stripLengths[local * stripsPerSeg] = 3;
				}
			}
		}
		TriangleStripArray surfaceStrips = new TriangleStripArray(surfaceStripIndices, surfaceStripLengths);
		VertexBuffer surfaceBuffer;
		(surfaceBuffer = new VertexBuffer()).setDefaultColor(-1);
		surfacePositionArray.set(0, surfaceVertexCount, surfacePositions);
		surfaceBuffer.setPositions(surfacePositionArray, scale / 16.0f, surfaceOffsets);
		surfaceTexCoordArray.set(0, surfaceVertexCount, surfaceTexCoords);
		surfaceBuffer.setTexCoords(0, surfaceTexCoordArray, 3.0518044E-5f, surfaceUvOffsets);
		surfaceColorArray.set(0, surfaceVertexCount, surfaceColors);
		surfaceBuffer.setColors(surfaceColorArray);
		surfaceNormalArray.set(0, surfaceVertexCount, surfaceNormals);
		surfaceBuffer.setNormals(surfaceNormalArray);
		TriangleStripArray edgeStrips = new TriangleStripArray(edgeStripIndices, edgeStripLengths);
		VertexBuffer edgeBuffer;
		(edgeBuffer = new VertexBuffer()).setDefaultColor(-1);
		edgePositionArray.set(0, edgeVertexCount, edgePositions);
		edgeBuffer.setPositions(edgePositionArray, scale / 16.0f, edgeOffsets);
		edgeTexCoordArray.set(0, edgeVertexCount, edgeTexCoords);
		edgeBuffer.setTexCoords(0, edgeTexCoordArray, 3.0518044E-5f, edgeUvOffsets);
		edgeColorArray.set(0, edgeVertexCount, edgeColors);
		edgeBuffer.setColors(edgeColorArray);
		TriangleStripArray markerStrips = new TriangleStripArray(markerStripIndices, markerStripLengths);
		VertexBuffer markerBuffer;
		(markerBuffer = new VertexBuffer()).setDefaultColor(-1);
		markerPositionArray.set(0, markerVertexCount, markerVertexPositions);
		markerBuffer.setPositions(markerPositionArray, scale / 16.0f, markerOffsets);
		markerTexCoordArray.set(0, markerVertexCount, markerTexCoords);
		markerBuffer.setTexCoords(0, markerTexCoordArray, 3.0518044E-5f, markerUvOffsets);
		markerColorArray.set(0, markerVertexCount, markerColors);
		markerBuffer.setColors(markerColorArray);
		if (segmentIndex >= 0 && segmentIndex < trackSegmentMeshes.length && segmentIndex < meshOffsets.length) {
			meshOffsets[segmentIndex][0] = offsetX;
			meshOffsets[segmentIndex][1] = offsetY;
			meshOffsets[segmentIndex][2] = offsetZ;
			trackSegmentMeshes[segmentIndex][0] = new Mesh(surfaceBuffer, surfaceStrips, iceLocal);
			trackSegmentMeshes[segmentIndex][1] = new Mesh(edgeBuffer, edgeStrips, edgeLocal);
			trackSegmentMeshes[segmentIndex][2] = new Mesh(markerBuffer, markerStrips, markerLocal);
			for (int meshIndex = 0; meshIndex < trackSegmentMeshes[segmentIndex].length; meshIndex++) {
				if (trackSegmentMeshes[segmentIndex][meshIndex] != null) {
					Transformable transformable = trackSegmentMeshes[segmentIndex][meshIndex];
					float offsetZ2 = meshOffsets[segmentIndex][2];
					float offsetX2 = meshOffsets[segmentIndex][0];
					float offsetY2 = meshOffsets[segmentIndex][1];
					transformable.setTranslation(offsetZ2, offsetX2, offsetY2);
					setRotation(trackSegmentMeshes[segmentIndex][meshIndex], 0.0f, 90.0f, 90.0f);
				}
			}
		}
		if (pos >= 0 && pos < centerline.length) {
			origin[0] = (int) centerline[pos][0];
			origin[1] = (int) centerline[pos][1];
			origin[2] = (int) centerline[pos][2];
		}
		clearBuffers();
		return pos;
	}

    private static void loadSlalom() {
        loadStep = 0;
        // default settings when none are stored yet
        if (settings[12] == 0) {
            settings[12] = 15; settings[13] = 50;
            settings[14] = 25; settings[15] = 80;
            settings[16] = 37; settings[17] = 70;
        }
        loadSpriteGroup(0);
        gateOffsets = new int[32]; gatePassed = new boolean[32];
        rawGateOffsets = loadBlock(1, 0, 32, null);
        int randSign = 0;
        for (int ii = 0; ii < 32; ++ii) {
            if (ii % 8 == 0) randSign = ((nextRandom() % 2) << 1) - 1;
            gateOffsets[ii] = rawGateOffsets[ii] * randSign << 3;
        }
        reportProgress();

        loadStep++;

        reportProgress();
        {
            slopeSegmentTypeCount = 2;
            int[] axisOrder = new int[3];
            axisOrder[0] = 1;
            axisOrder[1] = 2;
            axisOrder[2] = 0;
            if (slopeSegmentTypeCount < 1) slopeSegmentTypeCount = 1;
            slopeSegmentTypes      = new int[8];
            slopeSegmentShown = new boolean[8];
            slopeSegmentMeshes   = new Mesh[8][1];
            slopeSegmentPositions      = new float[8][3];
            for (int sfIdx = 0; sfIdx < 8; sfIdx++) {
                slopeSegmentTypes[sfIdx] = slopeSegmentTypeCount == 1 ? 0 : (sfIdx % slopeSegmentTypeCount);
            }

            short[] pShIn  = readShorts(1, 32,  72, null);
            short[] pShOut = readShorts(1, 104, 72, null);
            slopeSegmentCurves = new float[slopeSegmentTypeCount][][];
            slopeSegmentCurves[0] = unpackFloatMatrix(pShIn,  axisOrder, 3, 3, 0.1f, 0.0f);
            slopeSegmentCurves[1] = unpackFloatMatrix(pShOut, axisOrder, 3, 3, 0.1f, 0.0f);
            int total = 0;
            for (int li = 0; li < 8; li++) {
                int lane = slopeSegmentTypes[li];
                total += slopeSegmentCurves[lane].length;
            }
            total += 2;
            roadPoints      = new float[total][3];
            roadX            = new float[total];
            roadInvLengths            = new float[total];
            roadSlopeAngles            = new float[total];
            markerMeshes    = new Mesh[4];
            markerPositions = new float[4][3];
            gatePositions       = new float[28][3];
            gateShown       = new boolean[28];
        }
        loadStep++;
        reportProgress();

        String slalomScenePath = "/slalomscene.m3g";
        disposeScene();                       // dispose old world and all content
        world = new World();
        setupScene();
        {
            // Shuffle the slope segment types for this run
            for (int ri = 0; ri < 8; ri++) {
                int swap = nextRandom() % 8;
                int tmp = slopeSegmentTypes[ri]; slopeSegmentTypes[ri] = slopeSegmentTypes[swap]; slopeSegmentTypes[swap] = tmp;
            }
            World scene = loadWorld(slalomScenePath);
            hillMesh = (Mesh) scene.find(1);
            Mesh startPointMesh = (Mesh) scene.find(2);   // start point
            Mesh meshLine1 = (Mesh) scene.find(4);
            Mesh meshLine2 = (Mesh) scene.find(5);

            float[] startPoint = new float[3];
            float[] lineDelta = new float[3];
            startPointMesh.getTranslation(translationBuffer);
            startY = translationBuffer[1]; startZ = translationBuffer[2];
            startX = translationBuffer[0];
            startPoint[0] = startY; startPoint[1] = startZ; startPoint[2] = startX;
            meshLine1.getTranslation(translationBuffer);
            float x1 = translationBuffer[0], y1 = translationBuffer[1], z1 = translationBuffer[2];
            meshLine2.getTranslation(translationBuffer);
            lineDelta[0] = translationBuffer[1] - y1;
            lineDelta[1] = translationBuffer[2] - z1;
            lineDelta[2] = translationBuffer[0] - x1;
            lineY = lineDelta[1]; lineZ = lineDelta[2];
            courseLength = 8.0f * lineZ;

            // same step between consecutive slope segments for every segment
            float[][] slopeSegmentSteps = new float[slopeSegmentTypes.length][3];
            for (int li = 0; li < slopeSegmentTypes.length; li++) {
                slopeSegmentSteps[li][0] = lineDelta[0]; slopeSegmentSteps[li][1] = lineDelta[1]; slopeSegmentSteps[li][2] = lineDelta[2];
            }

            markerTemplate = null;
            startBannerMesh = null;

            if ((startGateMesh = (Mesh) scene.find(2)) != null) scene.removeChild(startGateMesh);
            Mesh markerSource;
            if ((markerSource = (Mesh) scene.find(18)) != null) {
                scene.removeChild(markerSource);
                markerTemplate = (Mesh) markerSource.duplicate();
                startBannerMesh = (Mesh) markerTemplate.duplicate();
                startBannerMesh.scale(0.5f, 0.5f, 0.5f);
            }

            float[] finishPoint = new float[3];
            duplicateMeshes(slopeSegmentMeshes, slopeSegmentPositions, null, null, finishPoint, startPoint, slopeSegmentSteps, slopeSegmentTypes, scene,
                       -1, 0, 0, 10, 256);
            // position every slope segment mesh at its computed point
            for (int pathIdx = 0; pathIdx < slopeSegmentMeshes.length; pathIdx++) {
                for (int segIdx = 0; segIdx < slopeSegmentMeshes[0].length; segIdx++) {
                    if (slopeSegmentMeshes[pathIdx][segIdx] != null) {
                        slopeSegmentMeshes[pathIdx][segIdx].setTranslation(slopeSegmentPositions[pathIdx][2], slopeSegmentPositions[pathIdx][0], slopeSegmentPositions[pathIdx][1]);
                        slopeSegmentMeshes[pathIdx][segIdx].setScale(1.0f, 1.0f, 1.0f);
                    }
                }
            }

            Mesh trackEndMesh;
            if ((trackEndMesh = (Mesh) scene.find(3)) != null) { scene.removeChild(trackEndMesh); world.addChild(trackEndMesh); trackEndMesh.setTranslation(finishPoint[2], finishPoint[0], finishPoint[1]); }
            Mesh poleSource;
            if ((poleSource = (Mesh) scene.find(19)) != null) scene.removeChild(poleSource);
            poleTemplate = poleSource;
            float backdropOffset = -1450.0f;
            Mesh backdrop;
            if ((backdrop = (Mesh) scene.find(15)) != null) { scene.removeChild(backdrop); world.addChild(backdrop); backdrop.setTranslation(startX, startY, startZ + backdropOffset); }
            backdropMesh   = backdrop;
            Mesh scenery;
            if ((scenery = (Mesh) scene.find(16)) != null) { scene.removeChild(scenery); world.addChild(scenery); scenery.setTranslation(startX, startY, startZ + backdropOffset); }
            sceneryMesh   = scenery;
            detachNode(hillMesh);
            detachNode(startPointMesh); detachNode(meshLine1); detachNode(meshLine2);
            for (int segmentType = 0; segmentType < slopeSegmentTypeCount; segmentType++) detachNode((Mesh) scene.find(segmentType + 10));

            poleMeshes = new Mesh[5];
            for (int pi = 0; pi < poleMeshes.length; pi++) {
                poleMeshes[pi] = (Mesh) poleTemplate.duplicate();
                world.addChild(poleMeshes[pi]);
                poleMeshes[pi].setScale(1.0f, 1.35f, 1.35f);
                poleMeshes[pi].setRenderingEnable(false);
            }

            int lastPoint = slopeSegmentCurves[0].length - 1;
            float[] trackEnd = new float[3];
            trackEnd[0] = -slopeSegmentCurves[0][lastPoint][0];
            trackEnd[1] = -slopeSegmentCurves[0][lastPoint][1];
            trackEnd[2] = -slopeSegmentCurves[0][lastPoint][2];
            float[] hillPoint = new float[3];
            hillMesh.getTranslation(translationBuffer);
            hillPoint[0] = translationBuffer[1];
            hillPoint[1] = translationBuffer[2];
            hillPoint[2] = translationBuffer[0] - 10.0f;
            buildTrail(roadPoints, null, startPoint, slopeSegmentSteps, slopeSegmentTypes, slopeSegmentCurves,
                    trackEnd, true, hillPoint, true, true, 3);
            for (int cgi = 0; cgi < roadPoints.length; cgi++) roadX[cgi] = roadPoints[cgi][2];
            computeSplineCoefficients(roadInvLengths, roadSlopeAngles,
                    null, null,
                    roadPoints, roadX,
                    2, 1);
            loadStep++;
            reportProgress();

            loadPlayerModel("/playman.m3g", 0.02f);
            rightArmMesh.setRenderingEnable(false);
            leftArmMesh.setRenderingEnable(false);
            armMesh.setRenderingEnable(false);
            loadStep++;
            reportProgress();

            frameMillis = 6.25f;
            fpsScale = 1000.0f / frameMillis;
            startPoseFrom = 345;
            startPoseLength = 20;
            straightPoseFrom = 402;
            straightPoseLength = 17;
            leftTurnPoseFrom = 365;
            leftTurnPoseLength = 14;
            fastLeftTurnPoseFrom = 382;
            fastLeftTurnPoseLength = 17;
            rightTurnPoseFrom = 420;
            rightTurnPoseLength = 15;
            fastRightTurnPoseFrom = 440;
            fastRightTurnPoseLength = 14;
            if (poleTemplate != null) {
                extraPole = (Mesh) poleTemplate.duplicate();
                extraPole.setRenderingEnable(false);
                world.addChild(extraPole);
            }
            setupRenderState(null, 431358);
            setPerspective(67.0f, 5.0f, 7000.0f);
            loadStep++;
            reportProgress();
        }
        slalomLoaded = true;

    }

    // -------------------------------------------------------------------------
    // Speed and track position
    // -------------------------------------------------------------------------

    private static void updateSpeed() {
        // Runs as many fixed 20 ms sub-steps as fit into the elapsed time.
        pendingStepTime += frameDelta;
        int steerInput = 0;
        if (steeringEnabled) { if (isKeyDown(131093)) steerInput += 32; if (isKeyDown(131095)) steerInput -= 32; }
        while (pendingStepTime > 0) {
            int speedFactor = 4080 - absoluteValue((steering = (steering += steerInput * speedReading >> 16) * 990 >> 10) * steering * steering >> 21);
            if (atTrackEdge)      speedFactor = speedFactor * 31 >> 5;
            if (speedFactor < 128) speedFactor = 128;
            if (finishReached) { if ((speedReading -= speedReading > 32000 ? 2048 : 512) < 0) speedReading = 0; if ((nextRandom() % 1000) > (1000 - (speedReading >> 7))) {} }
            else speedReading += 350;
            speedReading = speedReading * speedFactor >> 12; trackProgress += speedReading >> 10; pendingStepTime -= 20;
            if (!atTrackEdge) { nextRandom();
            }
        }
    }

    private static void updateTrackPosition() {
        int lastIdx = roadPoints.length - 1;
        if (posX > roadPoints[0][2])        { trackPitch = 0;  trackZ = roadPoints[0][1];        trackY = roadPoints[0][0];        onTrack = false; return; }
        if (posX < roadPoints[lastIdx][2]) { trackPitch = 0;  trackZ = roadPoints[lastIdx][1]; trackY = roadPoints[lastIdx][0]; onTrack = false; return; }
        int ri;
        if ((ri = findSegment(roadX, posX, terrainStart)) >= 0) {
            float segmentFrac = segmentFraction(roadX, roadInvLengths, posX, ri);
            trackY = interpolateGrid(roadPoints, null, null, segmentFrac, ri, 0);        // y
            trackZ = interpolateGrid(roadPoints, null, null, segmentFrac, ri, 1);        // z
            trackPitch = interpolateSeries(roadSlopeAngles, segmentFrac, ri) + 90.0f;
            terrainStart = ri; onTrack = true;
        } else { onTrack = false; }
    }

    // -------------------------------------------------------------------------
    // Gates
    // -------------------------------------------------------------------------

    private static void advanceSlopeSegment() {
        int cleared = currentSlopeSegment;
        if (slopeSegmentShown[cleared]) {
            for (int ci = 0; ci < slopeSegmentMeshes[currentSlopeSegment].length; ci++)
                world.removeChild(slopeSegmentMeshes[currentSlopeSegment][ci]);
            slopeSegmentShown[cleared] = false;
        }
        int incoming = ++currentSlopeSegment + 2 - 1;
        if (incoming >= 0 && incoming < slopeSegmentMeshes.length && !slopeSegmentShown[incoming]) {
            for (int ci = 0; ci < slopeSegmentMeshes[incoming].length; ci++)
                world.addChild(slopeSegmentMeshes[incoming][ci]);
            slopeSegmentShown[incoming] = true;
        }
    }

    private static boolean platformRequestUrl(String url) {
        try {
            return midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    private static void saveProgress() {
        if (dataTable[260] == 0) {
            writeRecord("pwgcontinue", buildSaveBytes());
        }
    }

    private static void restoreEvent() {
        if (gamePhase == 6) {
            showEventIntro();
        }
    }

    private static void loadEvent() {
        if (gamePhase == 6) {
            prepareStage();
        }
    }

    private static void initTournament() {
        if (continuing) {
            loadEntries();
        }
    }

    private static void initSeason() {
        jumpRound = -1;
    }

    private static void resetMenu(int menu) {
    }

    private static void pageBack() {
    }

    private static void pageConfirm() {
    }

    private static void selectPageItem() {
    }

    private static void finishSpin() {
        // the turn ends standing still
        speedReading = 0;
        displaySpeed = 0.0F;
    }

    private static void loadSkiJumpScene() {
        disposeScene();
        world = new World();
        setupScene();
        // no scene file holds the hill: its profile is kept here as (y, z) points, the in-run from the
        // start down to the lip, then the landing slope and the outrun
        takeoffPath = new float[][] {{0.0F, 0.0F}, {-10.0F, -6.0F}, {-45.0F, -31.0F}, {-60.0F, -38.0F}, {-68.0F, -39.0F}};
        landingPath = new float[][] {{-68.0F, -47.0F}, {-88.0F, -56.0F}, {-300.0F, -204.0F}, {-360.0F, -239.0F},
                {-440.0F, -249.0F}, {-700.0F, -249.0F}};
        int n = takeoffPath.length;
        takeoffKnots = new float[n];
        takeoffInvLengths = new float[n];
        takeoffAngles = new float[n];
        float[][] start = new float[n][3];
        for (int i = 0; i < n; i++) {
            takeoffKnots[i] = takeoffPath[i][0];
            start[i][0] = -1.25F;
            start[i][1] = takeoffPath[i][0];
            start[i][2] = takeoffPath[i][1] + 2.0F;
        }
        computeSplineCoefficients(takeoffInvLengths, takeoffAngles, null, null, takeoffPath, takeoffKnots, 0, 1);
        inrunPoints = new float[n + 2][3];
        inrunStartTangents = new float[n + 2][3];
        inrunEndTangents = new float[n + 2][3];
        fillPaddedGrid(inrunPoints, inrunStartTangents, inrunEndTangents, start, null, null, false);
        n = landingPath.length;
        landingKnots = new float[n];
        landingInvLengths = new float[n];
        landingAngles = new float[n];
        for (int i = 0; i < n; i++) {
            landingKnots[i] = landingPath[i][0];
        }
        computeSplineCoefficients(landingInvLengths, landingAngles, null, null, landingPath, landingKnots, 0, 1);
        // the start of the in-run
        hillMesh = new Mesh(vertexBuffer, new TriangleStripArray(new int[] {0, 1, 3, 1, 2, 3}, new int[] {3, 3}), null);
        loadStep++;
        reportProgress();
        loadPlayerModel("/playman.m3g", 0.02F);
        frameMillis = 6.25F;
        fpsScale = 1000.0F / frameMillis;
        lipDistance = -takeoffKnots[takeoffKnots.length - 1];
        approachCamScale = 1.0F / lipDistance;
        flightCamScale = 1.0F / (landingKnots[0] - landingKnots[n - 2]);
        zoomThreshold = 6.0F;
        gaugeScale = 1.0F / 2100.0F;
        wobbleLeftArm = 30.0F;
        wobbleRightArm = -30.0F;
        setupRenderState(null, 431358);
        setPerspective(60.0F, 3.5F, 7000.0F);
        loadStep++;
        reportProgress();
    }

    private static void updateJump(float dt) {
        if (runPhase == 1 && stageState == 4) {
            runPhase = 2;
            raceStage = 0;
            acceleration = 8.0F;
        }
        // the action key is taken once per press
        if (actionKeyPressed) {
            actionKeyPressed = false;
            if (runPhase == 2 && takeoffBlend < 0.0F) {
                // take-off: the nearer the lip, the flatter the flight
                float early = posY - takeoffKnots[takeoffKnots.length - 1];
                airDrag = early < 20.0F ? 0.0032F + early * 0.00024F : 0.008F;
                takeoffBlend = 1.0F;
            } else if (runPhase == 3) {
                if (landingWindow) {
                    telemarkLanding = true;
                } else {
                    balanceGauge -= 350.0F;
                }
            }
        }
        if (takeoffBlend > 0.0F && (takeoffBlend -= dt * 3.0F) < 0.0F) {
            takeoffBlend = 0.0F;
        }
        if (runPhase == 3) {
            if (jumpCameraMode == 3 && (phaseProgress += dt * 2.0F) >= 1.0F) {
                jumpCameraMode = 5;
            }
            // the gauge drifts off the middle; out of balance the flight sinks faster
            balance = (balanceGauge - 500.0F) / 1050.0F;
            airDrag += absf(balance) * 0.0002F * dt;
            leanRate = (balance * 30.0F - bodyLean) * 2.0F;
        }
    }

    private static void updateJumpState() {
        if (jumpReset) {
            currentPath = takeoffPath;
            currentKnots = takeoffKnots;
            currentInvLengths = takeoffInvLengths;
            currentAngles = takeoffAngles;
            jumpCameraMode = 2;
        }
        updateSegment();
        if (runPhase == 2 && posY <= takeoffKnots[takeoffKnots.length - 1]) {
            runPhase = 3;
            raceStage = 1;
            onGround = false;
            flying = true;
            if (takeoffBlend < 0.0F) {
                airDrag = 0.008F;
            }
            takeoffBlend = -1.0F;
            acceleration = 0.0F;
            balanceGauge = 500.0F;
            gaugeDriftRate = 700.0F;
            wobbleBody = 20.0F;
            jumpCameraMode = 3;
            shadowMesh.setRenderingEnable(true);
            currentPath = landingPath;
            currentKnots = landingKnots;
            currentInvLengths = landingInvLengths;
            currentAngles = landingAngles;
            terrainStart = -1;
            updateSegment();
        }
        if (runPhase == 3) {
            float ds = absf(posY - startPosY) - lipDistance;
            posZ = takeoffPath[takeoffPath.length - 1][1] - airDrag * ds * ds;
            clearance = posZ - groundHeight;
            // near the ground the key lands the jump in a telemark
            landingWindow = clearance < zoomThreshold;
            if (clearance <= 0.0F) {
                runPhase = 4;
                raceStage = -1;
                flying = false;
                onGround = true;
                crouched = telemarkLanding;
                landingWindow = false;
                gaugeDriftRate = 0.0F;
                leanRate = 0.0F;
                acceleration = -10.0F;
                jumpCameraMode = 6;
            }
        } else if (runPhase == 4 && runSpeed <= 0.0F) {
            runSpeed = 0.0F;
            acceleration = 0.0F;
            // points of a jump: the metres plus the five judges' marks; a competitor's two jumps add up
            int points = (int) jumpDistance;
            for (int i = 0; i < 5; i++) {
                judgeMarks[i] = (byte) (12 + (telemarkLanding ? 5 : 0) + (int) (3.0F * (1.0F - absf(balance))) - nextRandom() % 2);
                points += judgeMarks[i];
            }
            jumpPoints += points;
            if (jumpDistance > bestDistance) {
                bestDistance = jumpDistance;
            }
            finalResultText = replacePlaceholders(labels[73], new String[] {resultText, points + labels[71]});
            setCompetitorResult(jumpPoints, jumpPoints, (int) (bestDistance * 100.0F), resultText);
            jumpRound++;
            runPhase = 12;
            stateStartTime = gameTime;
        }
    }

    private static void updateJumperPose(SkinnedMesh mesh) {
        moveNodeAlongSpline(0, mesh, -1.0F, 0.0F, inrunPoints, inrunStartTangents, inrunEndTangents, 0.0F);
    }

    private static void drawSlalom() {
        if (!slalomLoaded) {
            return;
        }
        setViewport(viewX, viewY, canvasWidth, canvasHeight);
        graphics3D.render(world);
        graphics3D.releaseTarget();

        if (hudMessageType != 0) {
            drawResultBox("00:00.00", -1);
            String speedText = "" + (int) (displaySpeed * 0.001F);
            int boxWidth = measureText("000") + 12;
            graphics.setColor(6844560);
            graphics.fillRect(3, 294, boxWidth + 2, 21);
            graphics.setColor(0);
            graphics.fillRect(4, 295, boxWidth, 19);
            drawText(speedText, 4 + boxWidth - 6, 300, 24);
        }
        if (hudMessageType == 2) {
            drawMessageBox(hudLine1, hudLine2, 0, 6844560, 16777215);
        } else if (hudMessageType == 3 && hudLine1 != null) {
            drawMessageBox(hudLine1, null, 0, 6844560, 16777215);
        } else if (hudMessageType == 4) {
            drawMessageBox(hudLine1, null, 0, 0xFF0000, 0xFF0000);
        }
    }

    private static void drawBobsleigh() {
        if (!bobsleighLoaded) {
            return;
        }
        setViewport(viewX, viewY, canvasWidth, canvasHeight);

        graphics3D.render(world);

        graphics3D.releaseTarget();

        drawResultBox("00:00.00", -1);

        if (overlayText != null) {
            drawMessageBox(overlayText, detailText, 0, 0xFFFFFF, 0xFFFFFF);
        }
    }

    private static void drawPodium() {
        drawScrollingBackground();
        for (int i = 0; i < 3; i++) {
            int x = i == 0 ? 120 : i == 1 ? 48 : 192;
            int top = 200 + i * 30;
            graphics.setColor(6781074);
            graphics.fillRect(x - 34, top, 68, 290 - top);
            drawText(0, sortedCompetitors[i].playerName, x, top - 2 - getFontHeight(0), 33);
            drawText(0, "" + sortedCompetitors[i].totalPoints, x, top - 2, 33);
            graphics.setColor(16777215);
            drawText(1024, "" + (i + 1), x, top + 4, 17);
        }
        drawSoftKeys(50, -1);
    }
}
