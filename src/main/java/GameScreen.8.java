import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * 主游戏画布 - 管理关卡的加载与释放、3D 场景和游戏状态。
 * <p>
 * 使用 J2ME M3G API 进行 3D 渲染。
 * </p>
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // ============================================================
    // 数据缓冲字段
    // ============================================================
    private static int[] crcTable;
    private static int chunkOffset;
    private static int chunkLength;
    private static int chunkCrc;
    private static byte[] plteChunk = "PLTE".getBytes();      // PNG PLTE 块标签
    private static byte[] idatChunk = "IDAT".getBytes();      // PNG IDAT 块标签
    private static boolean dataLoaded = false;
    private static byte[] tempBuffer = new byte[7671];        // 临时数据缓冲
    private static int frameTime;

    private static Graphics3D graphics3D;  // M3G 图形上下文
    private static int currentTime;

    private static int frameDelta;
    private static int coinCount;
    private static int averageDelta;
    private static int missCount;

    private static short[] dataTable;               // 游戏数据表

    private static byte mode;

    private static String[] labels = new String[97];  // 文本标签数组

    private static int frameIndex = 0;

    private static boolean dirty;

    private static int pendingIndex;

    private static int gameMode;

    private static int aimX;

    private static int aimY;

    private static int cellCountX;

    private static int lastCharIndex;

    private static int elapsedMs;

    private static int maxNameCount;

    private static int dialogLine;

    private static int[] leftTable;
    private static int[] pathY;
    private static int[] deltaTable;

    private static int dirtyFlag;          // 加载进度计数

    // ============================================================
    // 状态标志字段
    // ============================================================
    private static boolean gameRunning;

    private static boolean running2;

    private static boolean ready;

    private static boolean loaded;
    private static Mesh cabinMesh;
    private static Mesh faceMesh;
    private static float frameMillis;            // 帧毫秒数
    private static float fpsScale;               // 每秒帧数

    // ============================================================
    // 游戏状态机字段
    // ============================================================
    private static byte gamePhase;

    private static Record[] entries;             // 参赛者列表
    private static Record[] sortedCompetitors;   // 排序后的参赛者列表

    private static int competitorCount;          // 参赛者数量

    private static int selectedEntry;

    private static byte gameMode2;

    /**
     * 关卡顺序数组
     */
    private static byte[] levelOrder;

    /**
     * 当前关卡索引
     */
    private static byte scriptPos;

    private static String lastMessage;

    private static byte pendingStage;

    private static byte gameState;

    /**
     * 计时文本
     */
    private static String timeText2;

    private static byte difficulty;

    /**
     * 开始时间戳
     */
    private static int startTime;

    private static byte bestResult;

    /**
     * 最佳排名（-1=无记录）
     */
    private static byte bestRank;

    private static boolean confirmed;

    private static boolean hasSaved;

    private static float[] translationBuffer;
    private static World world;   // 3D 场景根节点
    private static Mesh hillMesh;
    private static Mesh baseMesh;
    private static Mesh altMesh;
    private static Mesh obstacleTemplate;
    private static Mesh finishMarker;
    private static Mesh overlayMesh;

    private static float[][] keyframes;

    private static Mesh[] laneMeshes;

    private static boolean[] laneMeshVisible;

    private static Mesh[] sideMeshes;
    private static Mesh[] frontMeshes;
    private static Mesh[] backMeshes;

    private static float[][] segmentPositions;   // 段落 3D 坐标

    private static Mesh[][] segmentMeshes;

    private static int skierCount;

    private static int[] segmentTypes;             // 段落类型数组

    private static boolean[] segmentVisible;   // 段落可见性标志

    private static int gateX;

    private static int gateY;

    private static int startRow;

    private static int startCol;

    private static int downAnimation;

    private static int downAnimationEnd;

    private static int jumpTargetRow;

    private static int jumpTargetCol;

    private static int leftAnimation;

    private static int leftAnimationEnd;

    private static int rightAnimation;

    private static int rightAnimationEnd;

    private static int landingRow;

    private static int landingCol;

    private static int crashRow;

    private static int crashCol;

    private static float skierX;

    private static float skierY;

    private static float distanceOffset;

    private static float laneSpacing;

    private static float arcScaleX;

    private static float arcScaleY;

    private static float inverseDuration;

    private static float decelerationFactor;

    private static int[] animIds;

    private static int[] holdTicks;

    private static int[] bonusIcons;

    private static int[] pickCounter;

    private static int[] objectTimes;

    private static float[] angles;

    private static float finishDistance;

    private static float[][] takeoffPath;

    private static float[][] landingPath;

    private static float[][] hillProfile;

    private static byte[] rankings;              // 排名

    private static float[] takeoffX;

    private static float[] takeoffY;

    private static float[] takeoffZ;

    private static float[] landingX;

    private static float[] landingY;

    private static float[] landingZ;

    private static float[][] bodyPoints;

    private static float[][] bodyNormals;

    private static float[][] bodyColors;

    private static Image2D iceImage;
    private static Texture2D iceTexture;

    private static Image2D iceImageB;

    private static Texture2D iceTextureB;

    private static Image2D rockImage;
    private static Texture2D rockTexture;

    private static Mesh bodyMesh;
    private static Mesh markerCopy;
    private static Mesh[] obstacleMeshes;

    private static Mesh[] decorMeshes;

    private static float[][] centerline;

    private static Mesh[][] meshes2;

    private static float[][] meshOffsets;

    private static boolean[] obstacleVisible;

    private static Mesh arrowMesh;

    private static Mesh crowdMeshB;
    private static Mesh backdropMesh;

    private static Mesh backMesh;

    private static Mesh extraMesh;

    private static float[][] leftCurve;

    private static float[][] rangeNormals;

    private static float[][] heightCurve;

    private static float[] arcLengths;

    private static float[] cameraY;

    private static float[] cameraZ;

    private static float[][] curvePoints;

    private static int[] lastCenter;

    private static Appearance iceAppearance;

    private static Appearance edgeAppearance;

    private static Appearance markerAppearance;

    private static int[] phaseOffsets;

    private static boolean[] checkpointFlags;

    private static byte[] bodyData;

    private static Mesh carMeshA;
    private static Mesh carMeshB;
    private static Mesh carTemplate;

    private static Mesh gateMeshD;

    private static Mesh gateMeshE;
    private static Mesh gateMeshF;

    private static Mesh extraPoleMesh;

    private static Mesh[][] gateMeshGrid;

    private static Mesh[] gateMeshes;

    private static int[] gateOrder;

    private static boolean[] gateHit;

    private static float[][] gatePositions;

    private static float[][] ghostPos;

    private static float[][][] courseCurves;

    private static Mesh[] flagCopies;

    private static float[][] centerRoadSegments;

    private static boolean[] ghostVisible;

    private static float[][] hudPositions;

    private static float[] hudX;

    private static float[] hudY;

    private static float[] hudZ;

    // ~ Navigation ==========================================================

    private static void advanceScript() {
        timeText2 = "00:00.00";
        bestResult = -1;

        // Advance to next level
        if (++scriptPos >= levelOrder.length) {
            // All levels completed
            System.gc();
            deleteRecord("pwgcontinue");
            dataTable[260] = 2;

            if (gameMode2 == 1) {
                for (int i = 0; i < competitorCount; i++) {
                    byte rank;
                    if ((rank = (byte) addHighScore(0, entries[i].label, entries[i].left, 0, 0, null)) < bestRank || bestRank == -1) {
                        bestRank = rank;
                    }
                }

                gameState = 0;
                if (competitorCount >= 3) {
                    sortedCompetitors = sortedEntries(0);
                    startTime = currentTime;
                    gamePhase = 10;
                    loadFrame(2);
                    loadSound(0);
                    lastMessage = null;
                    pendingStage = 2;
                    stopAllSounds();
                    playSound(0, 1);
                } else {
                    gamePhase = 8;
                }
                drawEntryList();
            } else {
                confirmed = true;
            }

            dirty = true;
            return;
        }

        // More levels to process
        if (!hasSaved || selectedEntry == competitorCount) {
            for (byte i = 0; i < competitorCount; i++) {
                entries[i].top = 0;
                entries[i].right = 0;
                entries[i].title = "";
            }
        }

        selectedEntry = 0;
        showLevelResults();
        prepareStage();

        System.gc();
        resetKeyBuffer();

        if (gameMode2 == 1) {
            writeRecord("pwgcontinue", loadSaveBytes());
        }
    }

    private static void prepareStage() {
        switch (levelOrder[scriptPos]) {
            case 1: {
                loadFrame(3);
                reportProgress();

                arcScaleX = 0.002F;
                arcScaleY = 0.001F;
                inverseDuration = 0.001F;
                decelerationFactor = 0.0005F;
                dirtyFlag++;
                reportProgress();

                skierCount = 7;
                (segmentTypes = new int[7])[0] = 0;
                segmentTypes[1] = 1;
                segmentTypes[2] = 0;
                segmentTypes[3] = 1;
                segmentTypes[4] = 0;
                segmentTypes[5] = 1;
                segmentTypes[6] = 0;

                segmentPositions = new float[skierCount][3];
                segmentMeshes = new Mesh[skierCount][2];
                segmentVisible = new boolean[skierCount];
                animIds = new int[48];
                holdTicks = new int[48];
                keyframes = new float[48][3];
                laneMeshes = new Mesh[48];
                laneMeshVisible = new boolean[48];
                bonusIcons = new int[5];
                pickCounter = new int[5];
                objectTimes = new int[5];
                angles = new float[5];

                frameMillis = 6.25F;
                fpsScale = 1000.0F / frameMillis;

                gateX = 604;
                gateY = -8;
                startRow = 470;
                startCol = 58;
                downAnimation = 535;
                downAnimationEnd = 40;
                jumpTargetRow = 575;
                jumpTargetCol = 60;
                leftAnimation = 635;
                leftAnimationEnd = 10;
                rightAnimation = 635;
                rightAnimationEnd = 10;
                landingRow = 645;
                landingCol = 30;
                crashRow = 535;
                crashCol = 40;

                dirtyFlag++;
                reportProgress();

                String scenePath = "/biathlonscene.m3g";
                baseMesh = null;
                altMesh = null;
                obstacleTemplate = null;
                disposeScene();
                world = new World();
                setupScene();

                World scene = loadWorld(scenePath);
                hillMesh = (Mesh) scene.find(1);
                Transformable startMarker = (Mesh) scene.find(2);
                Mesh originMesh = (Mesh) scene.find(4);
                Mesh stepMeshA = (Mesh) scene.find(5);
                Mesh stepMeshB = (Mesh) scene.find(6);
                baseMesh = (Mesh) scene.find(20);
                altMesh = (Mesh) scene.find(21);
                obstacleTemplate = (Mesh) scene.find(22);
                finishMarker = null;
                overlayMesh = null;
                float[] startPos = new float[3];
                float[] stepA = new float[3];
                float[] stepB = new float[3];
                ((Transformable) originMesh).getTranslation(translationBuffer);
                float originX = translationBuffer[0];
                float originY = translationBuffer[1];
                float originZ = translationBuffer[2];
                // Segment offsets relative to the origin mesh, with axes reordered to (y, z, x)
                ((Transformable) stepMeshA).getTranslation(translationBuffer);
                stepA[0] = translationBuffer[1] - originY;
                stepA[1] = translationBuffer[2] - originZ;
                stepA[2] = translationBuffer[0] - originX;
                ((Transformable) stepMeshB).getTranslation(translationBuffer);
                stepB[0] = translationBuffer[1] - originY;
                stepB[1] = translationBuffer[2] - originZ;
                stepB[2] = translationBuffer[0] - originX;
                laneSpacing = stepA[2] / 11;
                startMarker.getTranslation(translationBuffer);
                skierX = translationBuffer[1];
                skierY = translationBuffer[2];
                distanceOffset = translationBuffer[0] - laneSpacing;
                startPos[0] = skierX;
                startPos[1] = skierY;
                startPos[2] = distanceOffset + laneSpacing;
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
                    ((Group) scene).removeChild(mesh);
                    ((Group) world).addChild(mesh);
                    ((Transformable) mesh).setTranslation(distanceOffset + laneSpacing, skierX, skierY);
                }

                if ((mesh = (Mesh) scene.find(7)) != null) {
                    ((Group) scene).removeChild(mesh);
                    ((Group) world).addChild(mesh);
                    ((Transformable) mesh).setTranslation(distanceOffset, skierX, skierY);
                }

                duplicateMeshes(segmentMeshes, segmentPositions, null, null, startPosCopy, startPos, segmentSteps, segmentTypes, scene, 0, 0, 17, 10, 256);
                for (int i = 0; i < segmentMeshes.length; i++) {
                    for (int j = 0; j < segmentMeshes[0].length; j++) {
                        if (segmentMeshes[i][j] != null) {
                            Transformable part = segmentMeshes[i][j];
                            part.setTranslation(segmentPositions[i][2], segmentPositions[i][0], segmentPositions[i][1]);
                            ((Node) segmentMeshes[i][j]).setRenderingEnable(true);
                        }
                    }
                }

                if ((mesh = (Mesh) scene.find(3)) != null) {
                    ((Group) scene).removeChild(mesh);
                    ((Group) world).addChild(mesh);
                    ((Transformable) mesh).setTranslation(startPosCopy[2], startPosCopy[0], startPosCopy[1]);
                }

                if ((mesh = (Mesh) scene.find(17)) != null) {
                    ((Group) scene).removeChild(mesh);
                    ((Group) world).addChild(mesh);
                    ((Transformable) mesh).setTranslation(startPosCopy[2], startPosCopy[0], startPosCopy[1]);
                }

                if ((mesh = (Mesh) scene.find(15)) != null) {
                    ((Group) scene).removeChild(mesh);
                    ((Group) world).addChild(mesh);
                    ((Transformable) mesh).setTranslation(distanceOffset, skierX, skierY);
                }

                finishMarker = mesh;
                ((Transformable) mesh).translate(0.0F, 0.0F, 1.0F * 800.0F);
                if ((mesh = (Mesh) scene.find(16)) != null) {
                    ((Group) scene).removeChild(mesh);
                    ((Group) world).addChild(mesh);
                    ((Transformable) mesh).setTranslation(distanceOffset, skierX, skierY);
                }

                overlayMesh = mesh;
                ((Transformable) mesh).translate(0.0F, 0.0F, 1.0F * 800.0F);
                detachNode(originMesh);
                detachNode(stepMeshA);
                detachNode(stepMeshB);
                detachNode(baseMesh);
                detachNode(altMesh);
                detachNode(obstacleTemplate);
                finishDistance = absf(startPosCopy[2] - distanceOffset);
                int count = 0;
                float z = distanceOffset;
                keyframes[0][0] = skierX + 1.0F * 8.0F;
                keyframes[0][1] = skierY + 1.0F;
                keyframes[0][2] = z;
                ++count;
                z += laneSpacing;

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

                                keyframes[count][0] = skierX + 1.0F * 8.0F;
                                keyframes[count][1] = skierY + 1.0F;
                                keyframes[count][2] = z + j * laneSpacing;
                                ++count;
                            }
                        }

                        z += stepA[2];
                    }
                }

                for (int i = 0; i < segmentVisible.length; i++) {
                    segmentVisible[i] = false;
                }

                for (int i = 0; i < laneMeshes.length; i++) {
                    laneMeshes[i] = null;
                    laneMeshVisible[i] = false;
                }

                dirtyFlag++;
                reportProgress();
                loadSceneMeshes("/playman.m3g", 0.142F);
                ((Node) cabinMesh).setRenderingEnable(false);
                ((Node) faceMesh).setRenderingEnable(false);
                dirtyFlag++;
                reportProgress();
                setupRenderState((String) null, 431358);
                setPerspective(60.0F, 3.5F, 7000.0F);
                dirtyFlag++;
                reportProgress();
                gameRunning = true;
                break;
            }
            case 2:
                initialize();
                break;
            case 3:
                if (difficulty > 1) {
                    runScriptStep();
                    advanceScript();
                    break;
                }

                dirtyFlag = 0;
                loadFrame(1);
                rankings = new byte[5];
                loadScene();
                ready = true;
                break;
            case 4:
                loadScene2();
                break;
            default:
                break;
        }

        enterState(!hasSaved || difficulty == -1);
    }

    private static void releaseStage() {
        // 释放当前关卡使用的资源，便于状态过渡
        if (levelOrder == null || scriptPos >= levelOrder.length) {
            return;
        }

        byte stage = levelOrder[scriptPos];
        System.gc();
        switch (stage) {
            case 1:
                gameRunning = false;
                releaseMeshes();
                sideMeshes = null;
                frontMeshes = null;
                backMeshes = null;
                baseMesh = null;
                altMesh = null;
                obstacleTemplate = null;
                finishMarker = null;
                overlayMesh = null;
                if (laneMeshes != null) {
                    for (int i = 0; i < laneMeshes.length; i++) {
                        laneMeshes[i] = null;
                    }
                }

                laneMeshes = null;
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
                animIds = null;
                holdTicks = null;
                keyframes = null;
                laneMeshVisible = null;
                bonusIcons = null;
                pickCounter = null;
                objectTimes = null;
                angles = null;
                clearMeshes();
                disposeScene();
                unloadFrame(3);
                break;
            case 2:
                running2 = false;
                unloadFrame(0);
                gateOrder = null;
                phaseOffsets = null;
                checkpointFlags = null;
                bodyData = null;
                carMeshA = null;
                carMeshB = null;
                carTemplate = null;
                gateMeshD = null;
                gateMeshE = null;
                gateMeshF = null;
                extraPoleMesh = null;
                if (gateMeshGrid != null) {
                    for (int i = 0; i < gateMeshGrid.length; i++) {
                        for (int j = 0; j < gateMeshGrid[i].length; j++) {
                            gateMeshGrid[i][j] = null;
                        }
                    }
                }

                gateMeshGrid = null;
                if (gateMeshes != null) {
                    for (int i = 0; i < gateMeshes.length; i++) {
                        gateMeshes[i] = null;
                    }
                }

                gateMeshes = null;
                if (flagCopies != null) {
                    for (int i = 0; i < flagCopies.length; i++) {
                        flagCopies[i] = null;
                    }
                }

                flagCopies = null;
                gateHit = null;
                gatePositions = null;
                courseCurves = null;
                hudPositions = null;
                hudX = null;
                hudY = null;
                hudZ = null;
                ghostPos = null;
                centerRoadSegments = null;
                ghostVisible = null;
                clearMeshes();
                disposeScene();
                break;
            case 3:
                ready = false;
                unloadFrame(1);

                takeoffX = null;
                takeoffY = null;
                takeoffZ = null;
                landingX = null;
                landingY = null;
                landingZ = null;
                bodyPoints = null;
                bodyNormals = null;
                bodyColors = null;

                takeoffPath = null;
                landingPath = null;
                hillProfile = null;
                rankings = null;
                clearMeshes();
                disposeScene();
                break;
            case 4:
                loaded = false;
                clearBuffers();
                iceImage = null;
                iceTexture = null;
                iceImageB = null;
                iceTextureB = null;
                rockImage = null;
                rockTexture = null;
                bodyMesh = null;
                markerCopy = null;
                crowdMeshB = null;
                if (obstacleMeshes != null) {
                    for (int i = 0; i < obstacleMeshes.length; i++) {
                        obstacleMeshes[i] = null;
                    }
                }

                obstacleMeshes = null;
                crowdMeshB = null;
                backMesh = null;
                extraMesh = null;
                if (decorMeshes != null) {
                    for (int i = 0; i < decorMeshes.length; i++) {
                        decorMeshes[i] = null;
                    }
                }

                decorMeshes = null;
                if (meshes2 != null) {
                    for (int i = 0; i < meshes2.length; i++) {
                        for (int j = 0; j < meshes2[i].length; j++) {
                            meshes2[i][j] = null;
                        }
                    }
                }

                meshes2 = null;
                arrowMesh = null;
                backdropMesh = null;
                iceAppearance = null;
                edgeAppearance = null;
                markerAppearance = null;
                centerline = null;
                meshOffsets = null;
                obstacleVisible = null;
                rangeNormals = null;
                heightCurve = null;
                arcLengths = null;
                cameraY = null;
                cameraZ = null;
                curvePoints = null;
                leftCurve = null;
                lastCenter = null;
                clearMeshes();
                disposeScene();
                leftTable = null;
                pathY = null;
                deltaTable = null;
                break;
            default:
                break;
        }

        System.gc();
    }
}
