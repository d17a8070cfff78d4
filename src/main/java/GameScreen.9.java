import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] lookupTable;
    private static int frameCount;
    private static int frameLimit;
    private static byte[] resourceData = new byte[7671];
    private static int loadProgress;
    private static Graphics g = null;
    private static int clipOffsetY = 0;
    private static int screenWidth = 240;
    private static int currentTime;
    private static int xCursor;
    private static short[] image;
    private static int scrollOffset = 0;
    private static boolean dirty;
    private static int menuIndex;
    private static int menuCount;
    private static int itemIndex;
    private static int itemCount;
    private static int hitCount;
    private static int missCount2;
    private static int bonusCount2;
    private static int lateralVelocity;
    private static int comboCount;
    private static int accumulator;
    private static int hintState;
    private static int nextEventTime;
    private static String overlayText;
    private static String detailText;
    private static int stateTimer;
    private static boolean jumpPressed;
    private static SkinnedMesh playerMesh;
    private static Mesh hullMesh;
    private static float jumperZ;
    private static float altitude;
    private static float distanceTravelled2;
    private static float hillY;
    private static float hillZ;
    private static float hillX;
    private static float camTargetY;
    private static float camTargetZ;
    private static float camTargetX;
    private static float fpsScale;
    private static float phaseProgress;
    private static int lastEventId;
    private static float clearance;
    private static float jumpTimer2;
    private static float speedC;
    private static int phase;
    private static Entry[] entries;
    private static int competitorCount;
    private static int selectedEntry;
    private static byte gameMode2;
    private static byte[] levelOrder;
    private static byte scriptPos;
    private static byte gameState;
    private static String timeText2;
    private static byte difficulty;
    private static int checkpointTime;
    private static byte bestResult;
    private static int bestTime;
    private static boolean hasSaved;
    private static int[] searchFrom;
    private static int[] searchTo;
    private static int[] searchHit;
    private static float[] searchStep;
    private static float[] searchTolerance;
    private static float[] searchLow;
    private static float[] searchHigh;
    private static int activeCount;
    private static float[] translationBuffer;
    private static World world;
    private static Camera camera;
    private static Mesh hillMesh;
    private static Mesh finishMarker;
    private static float cameraDrop;
    private static int activeObject;
    private static float highlightProgress;
    private static Mesh[][] segmentMeshes;
    private static boolean[] segmentVisible;
    private static int hiddenSegmentIndex;
    private static int segmentCursor;
    private static int cameraMode;
    private static int gateX;
    private static int gateY;
    private static int animStart;
    private static int animEnd;
    private static float animSpeed;
    private static boolean flagH;
    private static boolean flagI;
    private static boolean flagJ;
    private static boolean canJump;
    private static boolean flagL;
    private static boolean flagM;
    private static boolean flagN;
    private static boolean bonusPending;
    private static boolean flagP;
    private static float cameraAngle;
    private static float currentSpeed;
    private static float bodyRoll;
    private static float trackStartX;
    private static int checkpoint;
    private static int bonusSlot;
    private static int bonusStep;
    private static int phaseElapsed;
    private static float lastRoll;
    private static int[] keyframeIndex;
    private static int[] highIndex;
    private static int pivotX2;
    private static int pivotY2;
    private static int cursorIndex;
    private static boolean flagQ;
    private static boolean flagR;
    private static boolean flagS;
    private static boolean flagT;
    private static boolean flagU;
    private static boolean flagV;
    private static boolean flagW;
    private static boolean flagX;
    private static boolean gateOpen;
    private static float airDrag;
    private static int jumpCount;
    private static int jumpPhase;
    private static float jumpDistance;
    private static float bestDistance;
    private static float jumperX;
    private static float landingScore;
    private static float jumperVelX;
    private static float tiltAngle;
    private static float steerA;
    private static float bodyAngle;
    private static float armAngle;
    private static float brakeB;
    private static float boostA;
    private static float gravity;
    private static float drag;
    private static boolean airborne;
    private static float[][] currentPath;
    private static float[] currentX;
    private static float[] currentY;
    private static float[] currentZ;
    private static float[][] connectorPoints;
    private static float coastRate;
    private static float throttle;
    private static Mesh[][] meshes2;
    private static boolean[] obstacleVisible;
    private static Mesh arrowMesh;
    private static float[][] curvePoints;
    private static float curveDepth;
    private static float cameraHeight;
    private static float cameraOffset;
    private static float curveRateA;
    private static float curveRateB;
    private static float pitch;
    private static float rotY;
    private static float roll;
    private static int obstacleLimit;
    private static int obstacleCount;
    private static boolean doneA;
    private static boolean doneB;
    private static boolean doneC;
    private static int gateScore;
    private static int gateMisses;
    private static int penaltyCount;
    private static int bonusCount;
    private static int[] laneOffsets;
    private static boolean inPit;
    private static float lineSpan;
    private static Mesh carMeshA;
    private static Mesh carMeshB;
    private static Mesh carTemplate;
    private static int camPivotX;
    private static int camPivotY;
    private static Mesh[][] gateMeshGrid;
    private static Mesh[] gateMeshes;
    private static boolean[] gateHit;
    private static float[][] ghostPos;
    private static Mesh[] flagCopies;
    private static float[][] centerRoadSegments;
    private static boolean[] ghostVisible;
    private static float[][] hudPositions;
    private static float[] hudX;
    private static float[] hudY;
    private static boolean courseDone;
    private static float prevPitch;
    private static float prevYaw;
    private static int sectorStart;
    private static float roll2;
    private static int sectorIndex;
    private static String hudLine1;
    private static String hudLine2;
    private static String hudLine3;
    private static float hudX2;
    private static float hudY2;
    private static float hudZ2;
    private static int currentGate;
    private static int rankB;
    private static int rankC;
    private static boolean leftKeyDown;
    private static boolean onTrack;
    private static boolean readyC;
    private static boolean readyD;
    private static boolean readyE;

    private static void runScriptStep() {
        if (gameMode2 == 3) {
            gameState = 10;
            return;
        }

        byte level;
        if ((level = levelOrder[scriptPos]) == 3) {
            if (difficulty >= 2) {
                difficulty = 0;
                byte result;
                if ((result = (byte) (getEntryValue(3))) != -1) {
                    if (result < bestResult || bestResult == -1) {
                        bestResult = result;
                    }
                    if (result == 0) {
                        bestTime = entries[selectedEntry].right;
                    }
                }

                advanceEntry(selectedEntry);

                if (++selectedEntry < competitorCount) {
                    enterState((hasSaved == false) || difficulty == -1);
                    showConfirmScreen();
                } else {
                    gameState = 6;
                }
            } else {
                enterState(false);
                showConfirmScreen();
            }
        } else {
            byte result = (byte) (getEntryValue(level));
            if (result != -1) {
                if (result < bestResult || bestResult == -1) {
                    bestResult = result;
                }
                if (result == 0) {
                    bestTime = -entries[selectedEntry].right;
                }
            }

            advanceEntry(selectedEntry);

            if (++selectedEntry < competitorCount) {
                enterState((hasSaved == false) || difficulty == -1);
                showConfirmScreen();
            } else {
                gameState = 6;
            }
        }

        if (gameState == 6) {
            resetRun();
            drawEntryList();
            dirty = true;
            resetKeyBuffer();
        }

        if (gameMode2 == 1) {
            writeRecord("pwgcontinue", loadSaveBytes());
        }

        hasSaved = false;
    }

    private static void enterState(boolean reset) {

        if (levelOrder[scriptPos] != 3) {
            difficulty = -1;
        }

        switch (levelOrder[scriptPos]) {

        case 1:
            phase = 1;
            timeText2 = "00:00.00";

            releaseMeshes();

            for (int i = 0; i < 48; i++) {
                keyframeIndex[i] = nextRandom()
                        % 2;
                highIndex[i] = 0;
            }

            for (int i = 0; i < 3; i++) {
                spawnMesh(i);
            }
            resetPicks();

            for (int i = 0; i < segmentMeshes.length; i++) {
                for (int j = 0; j < segmentMeshes[i].length; j++) {
                    if (segmentMeshes[i][j] != null) {
                        ((Group) world).removeChild(segmentMeshes[i][j]);
                    }
                }
                segmentVisible[i] = false;
            }

            for (int i = 0; i < segmentMeshes[0].length; i++) {
                if (segmentMeshes[0][i] != null) {
                    ((Group) world).addChild(segmentMeshes[0][i]);
                    ((Node) segmentMeshes[0][i])
                            .setRenderingEnable(true);
                }
            }

            segmentVisible[0] = true;
            hiddenSegmentIndex = 0;
            segmentCursor = 0;
            bonusSlot = 0;
            activeObject = -1;
            highlightProgress = 0;
            bonusStep = 0;
            bodyRoll = 0;

            hillMesh.getTranslation(translationBuffer);
            hillY = translationBuffer[1];
            hillZ = translationBuffer[2];
            hillX = trackStartX;

            jumperZ = hillY;
            altitude = hillZ;
            distanceTravelled2 = hillX;

            float jumperScaleZ = 1 * 26.7f;
            playerMesh.setTranslation(
                    distanceTravelled2 + 1 * -25f,
                    jumperZ + 1 * 15f, altitude + jumperScaleZ);
            setRotation(playerMesh, 0.0F, 0.0F, 0.0F
                    + bodyRoll);
            animateObject(playerMesh, 0.0F,
                    gateX, gateY, fpsScale);

            if (finishMarker != null) {
                finishMarker.getTranslation(translationBuffer);
            }

            phase = 0;
            cameraMode = 0;

            camTargetY = jumperZ
                    + 1 * -200f;
            camTargetZ = altitude + 1 * 60f;
            camTargetX = distanceTravelled2 + 1 * 40f;
            cameraAngle = 0;

            camera.setTranslation(camTargetX,
                    camTargetY, camTargetZ);
            setRotation(camera, 90.0F, 0.0F, 0.0F);

            rotateNode(camera, 0.0F, 0.0F, 0.0F);

            checkpoint = -1;
            flagH = false;
            flagI = true;
            flagJ = false;
            canJump = false;
            flagL = false;
            flagM = false;
            flagN = false;
            bonusPending = false;
            flagP = false;

            animStart = -1;
            animEnd = 0;
            animSpeed = 0;

            phaseProgress = 0;

            currentSpeed = 0;
            phaseElapsed = 0;
            lastRoll = currentSpeed;

            cameraDrop = -22;

            return;

        case 2:
            timeText2 = "00:00.00";

            for (int i = 0; i < ghostVisible.length; i++) {
                ghostVisible[i] = false;
            }

            float f0 = lineSpan / 33;

            int iii = 0;
            int jjj = 0;
            int kkk = 0;

            // every eighth step places a gate, the others store a road segment
            for (int i = 0; i < 32; i++) {
                float zzz = startZ + (i + 1) * f0;
                float yyy;

                int ypre = findSegment(hudX, zzz, -1);

                if (ypre >= 0) {
                    float sv1 = segmentValue(hudX, hudY, zzz,
                            ypre);
                    yyy = interpolateGrid(
                            hudPositions, null,
                            null, sv1, ypre, 1);
                } else {
                    yyy = startY;
                }

                if (((i + 1) % 8) == 0) {
                    ghostPos[iii][0] = startX;
                    ghostPos[iii][1] = yyy;
                    ghostPos[iii][2] = zzz;

                    gateMeshes[iii] = (Mesh) ((Object3D) carTemplate)
                            .duplicate();

                    ((Group) world).addChild(gateMeshes[iii]);
                    gateMeshes[iii].setTranslation(
                            zzz,
                            startX,
                            yyy);

                    iii++;
                    kkk++;
                } else {
                    float xoffset = laneOffsets[kkk]
                            / 1024.0F * 54.0F;

                    centerRoadSegments[jjj][0] = xoffset;
                    centerRoadSegments[jjj][1] = yyy;
                    centerRoadSegments[jjj][2] = zzz;

                    kkk++;
                    jjj++;
                }
            }

            for (int i = 0; i < 5; i++) {
                flagCopies[i % flagCopies.length].setTranslation(
                        centerRoadSegments[i][2],
                        centerRoadSegments[i][0],
                        centerRoadSegments[i][1]);
                ((Node) flagCopies[i % flagCopies.length])
                        .setRenderingEnable(true);
                ghostVisible[i] = true;
            }

            activeCount = 1;

            hillMesh.getTranslation(translationBuffer);
            hillY = translationBuffer[1];
            hillZ = translationBuffer[2];
            hillX = translationBuffer[0];

            jumperZ = hillY;
            altitude = hillZ;
            distanceTravelled2 = hillX;

            jumperScaleZ = 4.65f;
            playerMesh.setTranslation(
                    distanceTravelled2,
                    jumperZ, altitude + jumperScaleZ);
            setRotation(playerMesh, 0.0F, 0.0F,
                    180f);

            phaseProgress = 0;

            animateObject(playerMesh, 0.0F,
                    camPivotX, camPivotY, fpsScale);

            courseDone = false;
            gateScore = 0;
            gateMisses = 0;
            penaltyCount = 0;
            bonusCount = 0;
            phase = 0;
            sectorStart = 0;

            camTargetY = hillY;
            camTargetZ = hillZ;
            camTargetX = hillX;
            sectorIndex = 0;

            hudLine1 = null;
            hudLine2 = null;
            hudLine3 = null;
            hudX2 = 0; hudY2 = 0; hudZ2 = 0;
            lastEventId = -1;
            currentGate = -1;
            rankB = -2;
            rankC = -2;
            leftKeyDown = false;
            readyC = false;
            onTrack = false;
            inPit = false;
            readyD = false;
            readyE = true;
            rollBlend = 0;
            pitchBlend = 0;
            speedBlend = 0;
            lateralBlend = 0;
            sideOffset = 0;
            heightOffset = 0;
            yawBlend = 0;

            startDistance = distanceTravelled2;

            startHeight = -120;

            prevYaw = 0;
            prevPitch = 0;
            roll2 = 0;

            for (int i = 0; i < gateMeshGrid.length; i++) {
                for (int j = 0; j < gateMeshGrid[i].length; j++) {
                    ((Group) world).removeChild(gateMeshGrid[i][j]);
                }
                gateHit[i] = false;
            }

            int startGateNums = gateMeshGrid.length >= 2 ? 2
                    : gateMeshGrid.length;

            for (int i = 0; i < startGateNums; i++) {
                for (int j = 0; j < gateMeshGrid[i].length; j++) {
                    ((Group) world).addChild(gateMeshGrid[i][j]);
                }
                gateHit[i] = true;
            }

            if (carMeshA != null) {
                ((Group) world).removeChild(carMeshA);
                ((Group) world).addChild(carMeshA);
                carMeshA.setTranslation(startZ,
                        startX, startY);
            }

            if (carMeshB != null) {
                ((Group) world).removeChild(carMeshB);
                ((Group) world).addChild(carMeshB);
                carMeshB.setTranslation(
                        hillX - 15, hillY,
                        hillZ);
            }

            break;

        case 3:
            if (reset && (hasSaved == false || (selectedEntry == 0
                    && difficulty == -1))) {
                difficulty = 0;
                jumpCount = 0;
                bestDistance = 0;
            }

            timeText2 = "00.00m";
            checkpointTime = currentTime;

            activeCount = 1;

            setRotation(playerMesh, 0.0F, 0.0F, 0.0F);

            hillMesh.getTranslation(translationBuffer);
            hillY = translationBuffer[1];
            hillZ = translationBuffer[2];
            hillX = translationBuffer[0];

            jumperZ = hillY;
            altitude = hillZ;
            distanceTravelled2 = hillX - 1.25f;

            playerMesh.setTranslation(
                    distanceTravelled2,
                    jumperZ, altitude + 2);

            ((Node) hullMesh).setRenderingEnable(false);

            animateObject(playerMesh, 0.0F, pivotX2,
                    pivotY2, fpsScale);

            phase = 0;

            cursorIndex = -1;

            flagQ = false;
            flagR = false;
            flagS = false;
            flagT = false;
            flagU = true;
            flagW = false;
            airDrag = 0;
            drag = 0;
            airborne = false;
            clearance = 0;
            flagV = false;
            flagX = true;
            gateOpen = false;

            currentPath = null;
            currentX = null;
            currentY = null;
            currentZ = null;

            lastEventId = -1;

            throttle = 0;
            coastRate = 0;
            jumpTimer2 = 0;
            speedC = 0;
            steerA = 0;
            bodyAngle = 0;
            jumperVelX = 0;
            tiltAngle = 0;
            landingScore = 0;
            armAngle = 0;
            brakeB = 0;
            boostA = 0;

            phaseProgress = 0;

            gravity = -1;
            jumpDistance = -1;
            jumpPhase = 0;
            jumpPressed = false;

            resetKeyBuffer();

            jumperX = 250.0f;

            // search range over the connector points, without the first and the last one
            float[][] knots2 = connectorPoints;
            int rangeFirst = 1;
            int rangeLast = knots2.length - 2;
            if (1 > rangeLast) {
                rangeFirst = rangeLast;
                rangeLast = 1;
            }
            searchFrom[0] = rangeFirst;
            searchTo[0] = rangeLast;
            searchHit[0] = -1;
            searchStep[0] = 0.1f;
            searchTolerance[0] = 0.01f;
            searchLow[0] = 300.0f;
            searchHigh[0] = 400.0f;

            updateJumperPose(playerMesh);

            break;

        case 4:
            hitCount = 0;
            missCount2 = 0;
            lateralVelocity = 0;
            bonusCount2 = 0;
            comboCount = 0;
            accumulator = 0;
            overlayText = null;
            detailText = null;
            hintState = 0;
            nextEventTime = 0;

            if (meshes2 != null) {
                for (int i = 0; i < meshes2.length; i++) {

                    if (obstacleVisible[i]) {

                        for (int j = 0; j < meshes2[0].length; j++) {

                            if (meshes2[i][j] != null) {
                                ((Group) world)
                                        .removeChild(meshes2[i][j]);
                            }
                        }

                        obstacleVisible[i] = false;
                    }
                }

                int ojfn = (obstacleCount > meshes2.length) ?
                        meshes2.length : obstacleCount;

                for (int i = 0; i < ojfn; i++) {
                    for (int j = 0; j < meshes2[i].length; j++) {
                        if (meshes2[i][j] != null) {
                            ((Group) world).addChild(
                                    meshes2[i][j]);
                        }
                    }
                    obstacleVisible[i] = true;
                }
            }

            activeCount = 1;

            hillY = 0;
            hillZ = 0;
            hillX = 0;

            jumperZ = hillY;
            altitude = hillZ;
            distanceTravelled2 = hillX;

            arrowMesh.setTranslation(
                    distanceTravelled2,
                    jumperZ, altitude);
            setRotation(arrowMesh, 0.0F, 0.0F, 90.0F);

            copyTranslation(hullMesh, arrowMesh);
            setRotation(hullMesh, 0.0F, 0.0F, 90.0F);

            pitch = 0;

            rotY = 90;

            roll = 0;

            camTargetY = hillY;
            camTargetZ = hillZ;

            camTargetX = hillX;

            camera.setTranslation(camTargetX,
                    camTargetY, camTargetZ);
            setRotation(camera, 0.0F, 0.0F, 0.0F);

            curveRateA = cameraHeight
                    / curvePoints[curvePoints.length - 1][0];
            curveRateB = cameraOffset
                    / curvePoints[curvePoints.length - 1][0];

            curveRateA *= curveDepth;
            curveRateB *= curveDepth;

            obstacleLimit = -1;
            doneA = false;
            doneB = false;
            doneC = true;

            timeText2 = "00:00.00";

            break;

        default:
            return;
        }

        stateTimer = 0;

    }

}
