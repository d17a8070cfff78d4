import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable {

    // -------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------

    private static int[]        m_pixels;
    private static int          m_width;
    private static int          m_height;
    private static byte[]       plteChunk = {'P', 'L', 'T', 'E'};  // "PLTE" chunk type bytes
    private static int          fpsCounter;
    private static Image[]      m_images = new Image[76];
    private static int          fpsDisplay;
    private static Graphics     g = null;
    private static int          frameDelta;

    private static byte[]       saveData;

    private static byte mode;

    private static String[]     levelNames = new String[97];
    private static ByteArrayOutputStream imageStream;

    // input
    private static int          lastKey;
    private static int          lastKey2;

    private static int          viewX;
    private static int          viewY;
    private static int          viewWidth;
    private static int          viewHeight;

    // loading progress step
    private static int          dirtyFlag;
    private static boolean      running2;

    // meshes loaded from the player model
    private static Mesh         galleryHighlight;
    private static Mesh         spring;
    private static Mesh         guy;

    private static float        distanceTravelled2;
    private static float        tickRate;
    private static float        tickMillis;
    private static int          lapCode;
    private static float[]      tmpQ;

    // ---- M3G scene graph ----------------------------------------------------
    private static World        world;
    private static Mesh         hillMesh;

    // speed simulation state
    private static int          countdownFrames;
    private static int          distanceTravelled;
    private static int          filterState;
    private static int          frameD;

    private static int[]        phaseOffsets;
    private static boolean[]    checkpointFlags;
    private static byte[]       bodyData;
    private static boolean      inPit;

    private static float        lineY;
    private static float        lineZ;
    private static float        lineLen;

    private static Mesh         carMeshA;
    private static Mesh         carTemplate;
    private static Mesh         carBase;
    private static Mesh         poleTemplate;
    private static Mesh         gateCopyC;
    private static Mesh         gateCopyD;
    private static Mesh         extraPole;

    private static int          gaugePos0;
    private static int          gaugeLen0;
    private static int          gaugePos1;
    private static int          gaugeLen1;
    private static int          gaugePos2;
    private static int          gaugeLen2;
    private static int          gaugePos3;
    private static int          gaugeLen3;
    private static int          gaugePos4;
    private static int          gaugeLen4;
    private static int          gaugePos5;
    private static int          gaugeLen5;

    private static Mesh[][]     gateMeshGrid;
    private static Mesh[]       markerMeshes;
    private static int[]        levelData;
    private static int          laneCount;
    private static boolean[]    dialogCodeMesh;
    private static float[][]    mapPoints;
    private static float[][]    markerPositions;
    private static float[][][]  trackData;
    private static Mesh[]       poleMeshes;
    private static float[][]    roadStart;
    private static boolean[]    roadFlags;
    private static float[][]    roadPoints;
    private static float[]      zArr;
    private static float[]      yArr;
    private static float[]      xArr;
    private static int          currentGate;

    private static boolean      leftKeyDown;
    private static boolean      miniMapHidden;
    private static boolean      readyC;

    private static float        miniRotY;
    private static float        miniRotX;
    private static float        miniRotZ;
    private static float        startY;
    private static float        startZ;
    private static float        startX;

    // =========================================================================
    // Initialization — main data setup and scene creation
    // =========================================================================

    private static void initialize() {
        dirtyFlag = 0;
        // default settings when none are stored yet
        if (saveData[12] == 0) {
            saveData[12] = 15; saveData[13] = 50;
            saveData[14] = 25; saveData[15] = 80;
            saveData[16] = 37; saveData[17] = 70;
        }
        loadFrame(0);
        phaseOffsets = new int[32]; checkpointFlags = new boolean[32];
        bodyData = loadBlock(1, 0, 32, (byte[]) null);
        int randSign = 0;
        for (int ii = 0; ii < 32; ++ii) {
            if (ii % 8 == 0) randSign = ((nextRandom() % 2) << 1) - 1;
            phaseOffsets[ii] = bodyData[ii] * randSign << 3;
        }
        flushFrame();

        dirtyFlag++;

        flushFrame();
        {
            laneCount = 2;
            int[] order = new int[3];
            order[0] = 1;
            order[1] = 2;
            order[2] = 0;
            if (laneCount < 1) laneCount = 1;
            levelData      = new int[8];
            dialogCodeMesh = new boolean[8];
            gateMeshGrid   = new Mesh[8][1];
            mapPoints      = new float[8][3];
            for (int sfIdx = 0; sfIdx < 8; sfIdx++) {
                levelData[sfIdx] = laneCount == 1 ? 0 : (sfIdx % laneCount);
            }

            short[] pShIn  = unpackShorts(1, 32,  72, (short[]) null);
            short[] pShOut = unpackShorts(1, 104, 72, (short[]) null);
            trackData = new float[laneCount][][];
            trackData[0] = unpackFloatMatrix(pShIn,  order, 3, 3, 0.1f, 0.0f);
            trackData[1] = unpackFloatMatrix(pShOut, order, 3, 3, 0.1f, 0.0f);
            int total = 0;
            for (int li = 0; li < 8; li++) {
                int lane = levelData[li];
                total += trackData[lane].length;
            }
            total += 2;
            roadPoints      = new float[total][3];
            zArr            = new float[total];
            yArr            = new float[total];
            xArr            = new float[total];
            markerMeshes    = new Mesh[4];
            markerPositions = new float[4][3];
            roadStart       = new float[28][3];
            roadFlags       = new boolean[28];
        }
        dirtyFlag++;
        flushFrame();

        String pathPurple = "/slalomscene.m3g";
        disposeScene();                       // dispose old world and all content
        world = new World();
        setupScene();
        {
            // Shuffle the gate types for this run
            for (int ri = 0; ri < 8; ri++) {
                int swap = nextRandom() % 8;
                int tmp = levelData[ri]; levelData[ri] = levelData[swap]; levelData[swap] = tmp;
            }
            World scene = loadWorld(pathPurple);
            hillMesh = (Mesh) scene.find(1);
            Mesh meshRed2 = (Mesh) scene.find(2);   // start point
            Mesh meshLine1 = (Mesh) scene.find(4);
            Mesh meshLine2 = (Mesh) scene.find(5);

            float[] startPoint = new float[3];
            float[] lineDelta = new float[3];
            meshRed2.getTranslation(tmpQ);
            startY = tmpQ[1]; startZ = tmpQ[2];
            startX = tmpQ[0];
            startPoint[0] = startY; startPoint[1] = startZ; startPoint[2] = startX;
            meshLine1.getTranslation(tmpQ);
            float x1 = tmpQ[0], y1 = tmpQ[1], z1 = tmpQ[2];
            meshLine2.getTranslation(tmpQ);
            lineDelta[0] = tmpQ[1] - y1;
            lineDelta[1] = tmpQ[2] - z1;
            lineDelta[2] = tmpQ[0] - x1;
            lineY = lineDelta[1]; lineZ = lineDelta[2];
            lineLen = 8.0f * lineZ;

            // same spacing between consecutive gates for every gate
            float[][] pivots = new float[levelData.length][3];
            for (int li = 0; li < levelData.length; li++) {
                pivots[li][0] = lineDelta[0]; pivots[li][1] = lineDelta[1]; pivots[li][2] = lineDelta[2];
            }

            carBase = null;
            carTemplate = null;

            if ((carMeshA = (Mesh) scene.find(2)) != null) scene.removeChild(carMeshA);
            Mesh meshC1;
            if ((meshC1 = (Mesh) scene.find(18)) != null) {
                scene.removeChild(meshC1);
                carBase = (Mesh) meshC1.duplicate();
                carTemplate = (Mesh) carBase.duplicate();
                carTemplate.scale(0.5f, 0.5f, 0.5f);
            }

            float[] finishPoint = new float[3];
            launchGrid(gateMeshGrid, mapPoints, null, null, finishPoint, startPoint, pivots, levelData, scene,
                       -1, 0, 0, 10, 256);
            // position every gate mesh at its computed point
            for (int pathIdx = 0; pathIdx < gateMeshGrid.length; pathIdx++) {
                for (int segIdx = 0; segIdx < gateMeshGrid[0].length; segIdx++) {
                    if (gateMeshGrid[pathIdx][segIdx] != null) {
                        Mesh meshC = gateMeshGrid[pathIdx][segIdx];
                        meshC.setTranslation(mapPoints[pathIdx][2], mapPoints[pathIdx][0], mapPoints[pathIdx][1]);
                        gateMeshGrid[pathIdx][segIdx].setScale(1.0f, 1.0f, 1.0f);
                    }
                }
            }

            Mesh trackFirst;
            if ((trackFirst = (Mesh) scene.find(3)) != null) { scene.removeChild(trackFirst); world.addChild(trackFirst); trackFirst.setTranslation(finishPoint[2], finishPoint[0], finishPoint[1]); }
            Mesh poleSource;
            if ((poleSource = (Mesh) scene.find(19)) != null) scene.removeChild(poleSource);
            poleTemplate = poleSource;
            float gateOffset = -1450.0f;
            Mesh gateFirst;
            if ((gateFirst = (Mesh) scene.find(15)) != null) { scene.removeChild(gateFirst); world.addChild(gateFirst); gateFirst.setTranslation(startX, startY, startZ + gateOffset); }
            gateCopyC   = gateFirst;
            Mesh helmLeft;
            if ((helmLeft = (Mesh) scene.find(16)) != null) { scene.removeChild(helmLeft); world.addChild(helmLeft); helmLeft.setTranslation(startX, startY, startZ + gateOffset); }
            gateCopyD   = helmLeft;
            detachNode(hillMesh);
            detachNode(meshRed2); detachNode(meshLine1); detachNode(meshLine2);
            for (int pathIdx0 = 0; pathIdx0 < laneCount; pathIdx0++) detachNode((Mesh) scene.find(pathIdx0 + 10));

            poleMeshes = new Mesh[5];
            for (int pi = 0; pi < poleMeshes.length; pi++) {
                poleMeshes[pi] = (Mesh) poleTemplate.duplicate();
                world.addChild(poleMeshes[pi]);
                poleMeshes[pi].setScale(1.0f, 1.35f, 1.35f);
                poleMeshes[pi].setRenderingEnable(false);
            }

            int lastPoint = trackData[0].length - 1;
            float[] trackEnd = new float[3];
            trackEnd[0] = -trackData[0][lastPoint][0];
            trackEnd[1] = -trackData[0][lastPoint][1];
            trackEnd[2] = -trackData[0][lastPoint][2];
            float[] hillPoint = new float[3];
            hillMesh.getTranslation(tmpQ);
            hillPoint[0] = tmpQ[1];
            hillPoint[1] = tmpQ[2];
            hillPoint[2] = tmpQ[0] - 10.0f;
            buildTrail(roadPoints, null, startPoint, pivots, levelData, trackData,
                    trackEnd, true, hillPoint, true, true, 3);
            for (int cgi = 0; cgi < roadPoints.length; cgi++) zArr[cgi] = roadPoints[cgi][2];
            computeSplineCoefficients(yArr, xArr,
                    null, null,
                    roadPoints, zArr,
                    2, 1);
            dirtyFlag++;
            flushFrame();

            loadSceneMeshes("/playman.m3g", 0.02f);
            galleryHighlight.setRenderingEnable(false);
            spring.setRenderingEnable(false);
            guy.setRenderingEnable(false);
            dirtyFlag++;
            flushFrame();

            tickRate = 6.25f;
            tickMillis = 1000.0f / tickRate;
            gaugePos0 = 345;
            gaugeLen0 = 20;
            gaugePos1 = 402;
            gaugeLen1 = 17;
            gaugePos2 = 365;
            gaugeLen2 = 14;
            gaugePos3 = 382;
            gaugeLen3 = 17;
            gaugePos4 = 420;
            gaugeLen4 = 15;
            gaugePos5 = 440;
            gaugeLen5 = 14;
            if (poleTemplate != null) {
                extraPole = (Mesh) poleTemplate.duplicate();
                extraPole.setRenderingEnable(false);
                world.addChild(extraPole);
            }
            setCaption((String) null, 431358);
            initCamera(67.0f, 5.0f, 7000.0f);
            dirtyFlag++;
            flushFrame();
        }
        running2 = true;

    }

    // -------------------------------------------------------------------------
    // Speed and track position
    // -------------------------------------------------------------------------

    private static void updateSpeed() {
        // Runs as many fixed 20 ms sub-steps as fit into the elapsed time.
        frameD += frameDelta;
        int vxLat = 0;
        if (leftKeyDown) { if (isKeyDown(131093)) vxLat += 32; if (isKeyDown(131095)) vxLat -= 32; }
        while (frameD > 0) {
            int swayCount = 4080 - absoluteValue((filterState = (filterState += vxLat * distanceTravelled >> 16) * 990 >> 10) * filterState * filterState >> 21);
            if (inPit)      swayCount = swayCount * 31 >> 5;
            if (swayCount < 128) swayCount = 128;
            if (readyC) { if ((distanceTravelled -= distanceTravelled > 32000 ? 2048 : 512) < 0) distanceTravelled = 0; if ((nextRandom() % 1000) > (1000 - (distanceTravelled >> 7))) {} }
            else distanceTravelled += 350;
            distanceTravelled = distanceTravelled * swayCount >> 12; countdownFrames += distanceTravelled >> 10; frameD -= 20;
            if (!inPit) { nextRandom();
            }
        }
    }

    private static void updateTrackPosition() {
        int outerIdx = roadPoints.length - 1;
        if (distanceTravelled2 > roadPoints[0][2])        { miniRotZ = 0;  miniRotX = roadPoints[0][1];        miniRotY = roadPoints[0][0];        miniMapHidden = false; return; }
        if (distanceTravelled2 < roadPoints[outerIdx][2]) { miniRotZ = 0;  miniRotX = roadPoints[outerIdx][1]; miniRotY = roadPoints[outerIdx][0]; miniMapHidden = false; return; }
        int ri;
        if ((ri = findSegment(zArr, distanceTravelled2, lapCode)) >= 0) {
            float paV = segmentValue(zArr, yArr, distanceTravelled2, ri);
            miniRotY = interpolateGrid(roadPoints, null, null, paV, ri, 0);        // x
            miniRotX = interpolateGrid(roadPoints, null, null, paV, ri, 1);        // y
            miniRotZ = interpolateSeries(xArr, paV, ri) + 90.0f;
            lapCode = ri; miniMapHidden = true;
        } else { miniMapHidden = false; }
    }

    // -------------------------------------------------------------------------
    // Gates
    // -------------------------------------------------------------------------

    private static void advanceGate() {
        int cleared = currentGate;
        if (dialogCodeMesh[cleared]) {
            for (int ci = 0; ci < gateMeshGrid[currentGate].length; ci++)
                world.removeChild(gateMeshGrid[currentGate][ci]);
            dialogCodeMesh[cleared] = false;
        }
        int incoming = ++currentGate + 2 - 1;
        if (incoming >= 0 && incoming < gateMeshGrid.length && !dialogCodeMesh[incoming]) {
            for (int ci = 0; ci < gateMeshGrid[incoming].length; ci++)
                world.addChild(gateMeshGrid[incoming][ci]);
            dialogCodeMesh[incoming] = true;
        }
    }
}
