import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] pixels;
    private static int readOffset;
    private static int readLength;
    private static byte[] IEND = "IEND".getBytes();
    private static byte[] IDAT = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static int bytePosition;
    private static byte[] gBTMP = new byte[7671];
    private static Font font = Font.getFont(64, 1, 16);
    private static Graphics backBuffer = null;
    private static int clipOffsetY = 0;
    private static int elapsedMillis;
    private static int now;
    private static int dt;
    private static int[] colorChannels = new int[4];
    private static short[] dataTable;
    private static byte mode;
    private static DataInputStream dataInput;
    private static String[] labels = new String[97];
    private static boolean[] keyDown = new boolean[110];
    private static Graphics graphics;
    private static boolean hasSubmenu;
    private static boolean gameOver;
    private static boolean dirty;
    private static boolean firstRun;
    private static boolean dialogOpen;
    private static int[] levelCodes = new int[5];
    private static int bonusCount;
    private static int rowIndex;
    private static int lastKey;
    private static int gameMode;
    private static int menuSubType;
    private static int menuTop;
    private static int menuItems;
    private static int menuOffset;
    private static int bottomY;
    private static int editMode;
    private static int[] scoreData;
    private static String[] labels2;
    private static short[] trigTable;
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleKind;
    private static MenuEntry[] entries;
    private static int selectedEntry;
    private static byte playMode;
    private static byte[] levelOrder;
    private static byte scriptPos;
    private static byte iconIndex;
    private static byte gameState;
    private static byte difficulty;
    private static int startTime;
    private static int bestTime;
    private static String displayMessage;
    private static int scrollOffset;
    private static boolean exitRequested;
    private static int menuState;
    private static byte pendingChoice;
    private static float[] filterAlphas;
    private static float[] filterDenominators;
    private static float[] filterSpans;
    private static float[] inverseSquares;
    private static float[] filterScales;
    private static float[] inverseSpans;
    private static int filterCount;
    private static float[] maxStep;
    private static Mesh[] meshes;
    private static int meshCount;
    private static float[] cameraTarget;
    private static int canvasWidth;
    private static int canvasHeight;
    private static World world;
    private static Background background;
    private static Light light;
    private static Camera camera;
    private static float fieldOfView;
    private static float aspectRatio;
    private static boolean sceneBuilt;

    private static void showResultScreen()
    {
        if (playMode == 1)
        {
            writeRecord("pwgcontinue", loadSaveBytes());
        }

        saveOptions();
        gameState = 11;
        menuState = 0;
        final StringBuffer buffer = new StringBuffer(entries[selectedEntry].label);
        buffer.append("\n").append(displayMessage);
        buffer.append("\n");

        if (levelOrder[scriptPos] == 3)
        {
            if (difficulty == 1)
            {
                buffer.append('\026');

                if (entries[selectedEntry].right > bestTime)
                {
                    buffer.append(labels[49]);
                }
                else
                {
                    buffer.append(labels[48]).append(": ").append(bestTime).append(labels[71]);
                }
            }
        }
        else if (-entries[selectedEntry].right < bestTime)
        {
            buffer.append(labels[49]);
        }
        else
        {
            buffer.append(labels[48]).append(": ").append(formatNumber(bestTime));
        }

        wrapText(0, buffer.toString(), 210, 319 - getFontHeight(1024) - 20 - 10, true);
    }

    private static void showConfirmScreen()
    {
        resetKeyBuffer();
        final StringBuffer buffer = new StringBuffer(200);
        buffer.append(entries[selectedEntry].label);

        if (difficulty != -1)
        {
            buffer.append("\n").append(labels[79 + difficulty]);
        }

        buffer.append("\n").append(labels[91]).append("\n");
        menuState = 0;
        wrapText(0, buffer.toString(), 210, 319 - getFontHeight(1024) - 81, true);
        stopAllSounds();
        gameState = 2;
    }

    private static void drawScrollingBackground()
    {
        scrollOffset -= dt << 10 >> 8;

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
        if (sceneBuilt)
        {
            graphics.setColor(15658734);

            for (int i = 0; i < 40; i++)
            {
                particleX[i] -= dt * (1 + particleKind[i] << 2);
                particleY[i] += dt * particleKind[i] + (240 - (particleX[i] >> 8) >> 4);

                if (particleX[i] < -15360 || particleY[i] >= 81920)
                {
                    particleX[i] = 61440;
                    particleY[i] = (nextRandom() % 320 << 8);
                    particleKind[i] = (byte) (nextRandom() % 4);
                }

                drawSprite(66 + particleKind[i], (particleX[i] >> 8) + (trigTable[((elapsedMillis >> 2) + (i << 4)) % 360] * 7 >> 15), particleY[i] >> 8, 20, 0);
            }
        }

        /*
         * Highlight bar
         */
        if (!hasSubmenu || !gameOver && hasSubmenu)
        {
            if (!dialogOpen && !firstRun && (gameMode == 0 || gameMode == 3))
            {
                if ((gameMode == 3) && (editMode == 2))
                {
                    graphics.setColor(11669796);
                }
                else
                {
                    graphics.setColor(6781074);
                }

                graphics.fillRect(0, bottomY - 1, 240, bottomY + getFontHeight(0) - bottomY + 1);
            }
        }

        /*
         * Title text or header sprite
         */
        if (!gameOver && hasSubmenu)
        {
            graphics.setColor(0);
            drawText(0, labels[menuSubType], 120, 30, 17);
        }
        else
        {
            int i;

            if (!exitRequested && !dialogOpen && levelCodes[bonusCount] == 16)
            {
                i = 61 + rowIndex + 1;
            }
            else if (gameState == 1 || gameState == 6 || gameState == 7)
            {
                i = 61 + levelOrder[scriptPos];
            }
            else if (levelCodes[bonusCount] == 8)
            {
                i = 61 + iconIndex;
            }
            else
            {
                i = 61;
            }

            drawSprite(i, 120, 10, 17, 0);
        }
    }

    private static void showLevelResults()
    {
        gameState = 1;
        pendingChoice = -1;
        byte i = (byte) (levelOrder[scriptPos] - 1);
        isFlagSet(i + 1);
        String s2;
        String s3;
        bestTime = scoreData[0];

        if (i + 1 == 3)
        {
            s2 = "" + scoreData[0];
            s3 = "" + formatDistance(scoreData[20] >> 16);
        }
        else
        {
            s2 = "" + scoreData[20];
            s3 = "" + formatNumber(-scoreData[0]);
            bestTime = -bestTime;
        }

        final String[] strings =
            {
                labels[i + 55], labels[i + 65], labels2[0], s2, s3
            };
        wrapText(0, replacePlaceholders(labels[76], strings), 210, 319 - getFontHeight(1024) - 20 - 81, true);
        menuState = 0;
        resetKeyBuffer();
        startTime = now;
        dirty = true;
        stopAllSounds();
        playSound(3, 1);
    }

    private static void setEntryData(int r, int t, int b, String l)
    {
        entries[selectedEntry].right = r;
        entries[selectedEntry].top = t;
        entries[selectedEntry].title = l;
        entries[selectedEntry].bottom = b;
    }

    private static void advanceEntry(int e)
    {
        entries[e].left += entries[e].top;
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
        final int count = filterCount;
        int ix = 0;
        final float key = small ? -f : f;

        for (int i = 0; i < count; i++)
        {
            if (key <= (small ? -inverseSquares[i] : filterAlphas[i]))
            {
                ix = i;
                break;
            }
        }

        float res;

        if (ix >= count - 1)
        {
            res = small ? filterSpans[count - 1] : inverseSpans[count - 1];
        }
        else
        {
            float knot = small ? inverseSquares[ix] : filterAlphas[ix];
            float scale = small ? filterScales[ix] : filterDenominators[ix];
            float value = small ? filterSpans[ix] : inverseSpans[ix];
            float previous = ix < 1 ? 1.f : small ? filterSpans[ix - 1] : inverseSpans[ix - 1];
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
        maxStep[0] = x * invMod;
        maxStep[1] = y * invMod;
        maxStep[2] = z * invMod;
        return invMod * mod2;
    }

    private static float normalizeVec2(float x, float y)
    {
        float mod2 = x * x + y * y;
        float invMod = mod2 != 0 ? invSqrt(mod2) : 0;
        maxStep[0] = x * invMod;
        maxStep[1] = y * invMod;
        maxStep[2] = 0;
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
        clearGroup(((Group) world));
        world = null;
        collectGarbage();
    }

    private static void setupScene()
    {
        Transform t = new Transform();
        camera.setTransform(t);
        world.addChild(camera);
        world.setActiveCamera(camera);
        world.setBackground(background);
        world.addChild(light);
        collectGarbage();
    }

    private static World loadWorld(String ext)
    {
        Object3D objects[] = null;
        World tempWorld = null;

        try
        {
            objects = Loader.load(ext);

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

    private static boolean duplicateMeshes(Mesh[][] destGroups, float[][] outOffsets, Mesh[] a, float[][] b, float[] c, float[] origin, float[][] d, int[] segmentIds, World m, int e, int f, int g, int h, int variant)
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
                for (k = 0; k < len && (src = (Mesh) m.find(id)) != null; k++)
                {
                    destGroups[i][k] = (Mesh) src.duplicate();
                    src.setUserID(src.getUserID() + 256);
                }

                while (--k >= 0 && (src = (Mesh) m.find(id + 256)) != null)
                {
                    src.setUserID(src.getUserID() - 256);
                }

                outOffsets[i][0] = curX;
                outOffsets[i][1] = curY;
                outOffsets[i][2] = curZ;
                curX += d[i][0];
                curY += d[i][1];
                curZ += d[i][2];
            }

            c[0] = curX;
            c[1] = curY;
            c[2] = curZ;
        }
        catch (final Exception err2)
        {
            return false;
        }

        return true;
    }

    private static boolean buildTrail(float[][] out, float[] a, float[] origin, float[][] b, int[] routeIds, float[][][] curves, float[] c, boolean d, float[] startPoint, boolean e, boolean f, int variant)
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
                            out[idx][k] = curves[curveId][j][k] + c[k] + cur[k];
                        }

                        idx++;
                        --j;
                    }

                    for (int k = 0; k < 3; k++)
                    {
                        cur[k] += b[i][k];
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

    private static Image2D loadImage(final String ext)
    {
        Object3D[] objects = null;
        Image2D i = null;

        try
        {
            objects = Loader.load(ext);
            i = (Image2D) objects[0];
            return i;
        }
        catch (final Exception err4)
        {
            return null;
        }
    }

    private static void setupRenderState(String imageName, int mul)
    {
        try
        {
            background.setColorClearEnable(true);
            background.setDepthClearEnable(true);
            background.setColor(mul);
            background.setImageMode(Background.REPEAT, Background.BORDER);
        }
        catch (final Exception err5)
        {
            // ignored
        }
    }

    private static void cropBackground()
    {
        int cropw, cropx = 0, croph;

        if (background.getImage() != null)
        {
            croph = (int) (float) background.getImage().getHeight();
            cropw = (int) (background.getImage().getWidth() * fieldOfView * aspectRatio * 0.0027777778f);
            cropx = (int) (0f * background.getImage().getWidth());
            background.setCrop(cropx, 0, cropw, croph);
        }
    }

    private static void setPerspective(float f, float n, float fa)
    {
        fieldOfView = f;
        aspectRatio = (float) canvasWidth / canvasHeight;
        camera.setPerspective(fieldOfView, aspectRatio, n, fa);
    }

    private static void alignCamera(Node m)
    {
        camera.setAlignment(m, Node.ORIGIN, world, Node.Z_AXIS);
        camera.align(m);
        rotateNode(camera, 180, 0, 180);
    }

    private static void copyTranslation(Node dest, Node src)
    {
        src.getTranslation(cameraTarget);
        dest.setTranslation(cameraTarget[0], cameraTarget[1], cameraTarget[2]);
    }

    private static void setRotation(Node m, float x, float y, float z)
    {
        m.setOrientation(x, 1.0f, 0, 0);
        m.postRotate(y, 0, 1.0f, 0);
        m.postRotate(z, 0, 0, 1.0f);
    }

    private static void rotateNode(Node m, float x, float y, float z)
    {
        m.postRotate(x, 1.0f, 0, 0);
        m.postRotate(y, 0, 1.0f, 0);
        m.postRotate(z, 0, 0, 1.0f);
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

    private static float segmentValue(float[] axisValues, float[] vals, float axisValue, int segment)
    {
        final int N = axisValues.length;

        if (segment < 0 || segment >= N - 1)
        {
            return Float.NaN;
        }

        float tau = (axisValue - axisValues[segment]) * vals[segment];
        return tau;
    }
}
