import com.nokia.mid.sound.Sound;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] workInts;
  private static int counter;
  private static int counterLimit;
  private static boolean enabled;
  private static Sound[] sounds;
  private static boolean active = false;
  private static int tickCount;
  private static Graphics screenGraphics = null;
  private static int clipX = 0;
  private static int clipY = 0;
  private static int clipWidth = 240;
  private static int clipHeight = 320;
  private static Graphics3D graphics3D;
  private static int currentTime;
  private static byte[] saveData;
  private static byte currentByte;
  private static DataInputStream dataInput;
  private static String[] texts = new String[97];
  private static Graphics backBuffer;
  private static ByteArrayOutputStream byteOutput;
  private static int auxValue;
  private static int auxOffset;
  private static int auxLimit;
  private static int auxTotal;
  private static byte[] player_cursor;
  private static int[] heightX;
  private static int[] heightY;
  private static int[] ray_cursor;
  private static int loadStep;
  private static boolean ready;
  private static boolean loaded;
  private static Mesh sleighOverlay;
  private static float width;
  private static int lStart;
  private static int mode;
  private static byte gameState;
  private static int startTime;
  private static int viewX;
  private static int viewY;
  private static int canvasWidth;
  private static int canvasHeight;
  private static World world;
  private static int raceStage;
  private static boolean bool;
  private static boolean flagR;
  private static boolean flagS;
  private static boolean bool4;
  private static boolean flagV;
  private static boolean flagW;
  private static float distMin;
  private static float startY;
  private static float progressValue;
  private static byte[] rankings;
  private static float[][] currentPath;
  private static float[] currentX;
  private static float[] currentY;
  private static float[] currentZ;
  private static float progressScale;
  private static Image2D iceImage;
  private static Texture2D iceTexture;
  private static Image2D iceImageB;
  private static Texture2D iceTextureB;
  private static Image2D rockImage;
  private static Texture2D rockTexture;
  private static Mesh bLogo;
  private static Mesh bLogoCopy;
  private static Mesh[] tileProto;
  private static Mesh[] decoProto;
  private static float[][] curvePoints;
  private static Mesh[][] aPlayer_y;
  private static float[][] vSkin_movex;
  private static boolean[] boolArr;
  private static Mesh sleighArrow;
  private static Mesh statusFlag;
  private static Mesh twinFlag;
  private static Mesh backMesh;
  private static Mesh extraMesh;
  private static float[][] profilePoints;
  private static float[][] splineCoeffsA;
  private static float[][] splineCoeffsB;
  private static float[] arcLengths;
  private static float[] cameraY;
  private static float[] cameraZ;
  private static float totalArcLength;
  private static float[][] textRightAngles;
  private static float curveSide;
  private static float curveLimit;
  private static float cameraHeight;
  private static float cameraOffset;
  private static int tileCount;
  private static int sleighX;
  private static float scale;
  private static int[] iceTile;
  private static int tilesPlaced;
  private static int tileCursor;
  private static Appearance iceAppearance;
  private static Appearance edgeAppearance;
  private static Appearance markerAppearance;

  private static void updateSegment() {
    int Slot = -1;
    if (currentPath != null) {
      Slot = findSegment(currentX, width, lStart);
    }
    if (Slot >= 0) {
      float l = segmentValue(currentX, currentY, width, Slot);
      distMin = interpolateGrid(currentPath, null, null, l, Slot, 1);
      startY = interpolateSeries(currentZ, l, Slot);
      lStart = Slot;
    }
  }

  private static void draw() {
    if (!ready) {
      return;
    }
    bindTarget(viewX, viewY, canvasWidth, canvasHeight);

    graphics3D.render(world);

    graphics3D.releaseTarget();

    if (bool) {
      drawSprite(11, 28, 160, 40, 0);
      drawSprite(12, 212, 160, 36, 0);
    }

    if (raceStage == 0) {
      drawSprite(10, 111, 215, 20, 0);
    } else if (raceStage == 1) {
      drawSprite(10, 111, 183, 20, 0);
    }

    if (raceStage > 0) {
      float fill = (progressValue - -550.0F) * progressScale;
      drawSprite(8, 81, 106, 36, 0);
      int barWidth = (int) (fill * 95.0F);
      int barX = 81 - anchorOffsetX(36, barWidth);
      int barY = 106 - anchorOffsetY(36, 29);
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
        backBuffer.setClip(left, top, right - left, bottom - top);
        drawSprite(9, barX, barY, 0, 0);
        resetClip();
      }
    }

    if (bool4) {
      drawMaskedInput("000.00m", -1);
    }

    if (flagV && flagR && flagW) {
      drawSprite(10, 111, 215, 20, 0);
    }
    if (flagV && !flagS) {
      backBuffer.setColor(13369344);
      backBuffer.fillRect(0, 0, 240, 7);
      backBuffer.fillRect(0, 313, 240, 7);
      backBuffer.fillRect(0, 7, 7, 306);
      backBuffer.fillRect(233, 7, 7, 306);
    }

    if (mode == 12) {
      int timeSec;
      if ((timeSec = (currentTime - startTime) / 500) > 5 || gameState == 10 || gameState == 11) {
        timeSec = 5;
        if (gameState != 11 && gameState != 10) {
          showResultScreen();
        }
      }

      int boxWidth = 40 + textWidth("00.0");
      int boxX = 237 - boxWidth;
      int boxY = 32;

      for (int i2 = 0; i2 < timeSec; ++i2) {
        String rankStr = "";
        if (rankings[i2] < 10) {
          rankStr = new StringBuffer().append(rankStr).append("*").toString();
        }
        rankStr = new StringBuffer().append(rankStr).append(rankings[i2]).toString();
        rankStr = new StringBuffer().append(rankStr).append(".0").toString();
        backBuffer.setColor(0);
        backBuffer.fillRect(boxX, boxY, boxWidth, 20);
        drawSprite(i2 + 3, boxX + 1, boxY + 1, 20, 0);

        drawText(rankStr, boxX + 28 + 6, boxY + 1 + 9, 6);
        boxY += 27;
      }
    }
  }

  private static void loadScene2() {
    loadStep = 0;
    player_cursor = readBytes(0, 0, 128, (byte[]) null);
    heightX = new int[256];
    heightY = new int[256];
    ray_cursor = new int[256];

    if (saveData[8] == 0) {
      saveData[8] = 20;
      saveData[9] = 60;
      saveData[10] = 35;
      saveData[11] = 55;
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
        prevValue = player_cursor[prevSegment << 1] * prevSign;
        nextValue = player_cursor[segment << 1] * sign;
        prevStep = player_cursor[(prevSegment << 1) + 1];
        nextStep = player_cursor[(segment << 1) + 1];
      }

      int delta = prevValue * inverse + nextValue * frac;
      sumX += delta;
      sumY += prevStep * inverse + nextStep * frac;

      heightX[step] = sumX >> 1;
      heightY[step] = sumY >> 2;
      ray_cursor[step] = delta;
      prevSign = sign;
    }

    player_cursor = null;
    refreshProgress();

    tileCount = 4;
    sleighX = 2;

    tileProto = null;
    statusFlag = null;
    twinFlag = null;
    backMesh = null;
    extraMesh = null;

    int[] aint = {0, 1, 0};

    short[] aword = readShortArray(0, 128, 20, (short[]) null);

    profilePoints = unpackFloatMatrix(aword, aint, 2, 2, 0.1F, 0.0F);

    float f2 = profilePoints[0][0];
    float f3 = profilePoints[0][1];
    for (int l2 = 0; l2 < profilePoints.length; ++l2) {
      profilePoints[l2][0] -= f2;
      profilePoints[l2][1] -= f3;
    }
    splineCoeffsA = new float[profilePoints.length][2];
    splineCoeffsB = new float[profilePoints.length][2];

    arcLengths = new float[profilePoints.length];

    cameraY = new float[profilePoints.length];
    cameraZ = new float[profilePoints.length];

    computeArcLength(arcLengths, profilePoints, 2);
    computeSplineCoefficients(cameraY, cameraZ, splineCoeffsA, splineCoeffsB, profilePoints, arcLengths, 0, 1);

    totalArcLength = arcLengths[arcLengths.length - 1];

    int cornerCount = profilePoints.length - 1;
    textRightAngles = new float[cornerCount][2];

    // copy the points, skipping the second one
    int k = 0;
    for (int j = 0; j < cornerCount; ++j) {
      if (j == 1) {
        ++k;
      }
      textRightAngles[j][0] = profilePoints[k][0];
      textRightAngles[j][1] = profilePoints[k][1];
      ++k;
    }

    cameraHeight = 50.0F;
    cameraOffset = 55.0F;

    int tiles = tileCount;

    scale = 16.0F;
    clearBuffers();

    iceAppearance = null;
    edgeAppearance = null;
    markerAppearance = null;

    {
      iceImage = loadImage("/iceice.png");
      Appearance useImage = new Appearance();
      iceTexture = new Texture2D(iceImage);

      useImage.setTexture(0, iceTexture);
      CompositingMode compositingmode = new CompositingMode();

      compositingmode.setDepthTestEnable(true);
      compositingmode.setDepthWriteEnable(true);
      useImage.setCompositingMode(compositingmode);
      PolygonMode polygonmode = new PolygonMode();

      polygonmode.setCulling(160);
      polygonmode.setPerspectiveCorrectionEnable(true);
      useImage.setPolygonMode(polygonmode);
      iceAppearance = useImage;
      useImage.setLayer(3);
    }

    {
      iceImageB = loadImage("/iceice.png");
      Appearance useImage1 = new Appearance();
      iceTextureB = new Texture2D(iceImageB);

      useImage1.setTexture(0, iceTextureB);
      CompositingMode compositingmode1 = new CompositingMode();

      compositingmode1.setDepthTestEnable(true);
      compositingmode1.setDepthWriteEnable(true);
      useImage1.setCompositingMode(compositingmode1);
      PolygonMode polygonmode1 = new PolygonMode();

      polygonmode1.setCulling(160);
      polygonmode1.setPerspectiveCorrectionEnable(false);
      useImage1.setPolygonMode(polygonmode1);
      edgeAppearance = useImage1;
      useImage1.setLayer(2);
    }

    {
      rockImage = loadImage("/wg_untiled.png");
      Appearance useImage2 = new Appearance();
      rockTexture = new Texture2D(rockImage);

      useImage2.setTexture(0, rockTexture);
      CompositingMode compositingmode2 = new CompositingMode();

      compositingmode2.setDepthTestEnable(true);
      compositingmode2.setDepthWriteEnable(true);
      useImage2.setCompositingMode(compositingmode2);
      PolygonMode polygonmode2 = new PolygonMode();

      polygonmode2.setPerspectiveCorrectionEnable(false);
      useImage2.setPolygonMode(polygonmode2);
      markerAppearance = useImage2;
      useImage2.setLayer(2);
    }

    int rows = 224;
    int columns = 1;

    int[] aint2 = {(int) (0.0F / (scale / 16.0F)), (int) (0.0F / (scale / 16.0F)),
        (int) (0.0F / (scale / 16.0F))};

    curvePoints = new float[rows * columns][3];
    buildCurve(aint2, rows, columns, 1024.0F, scale);

    aPlayer_y = new Mesh[tiles][3];
    vSkin_movex = new float[tiles][3];
    boolArr = new boolean[tiles];

    for (int i2 = 0; i2 < boolArr.length; ++i2) {
      boolArr[i2] = false;
    }

    iceTile = new int[3];
    iceTile[0] = (int) curvePoints[0][0];
    iceTile[1] = (int) curvePoints[0][1];
    iceTile[2] = (int) curvePoints[0][2];

    tilesPlaced = 0;
    tileCursor = 0;

    for (int iX = 0; iX < tiles; ++iX) {
      int segNum = aPlayer_y.length;
      int segLen = (curvePoints.length - 1) / segNum;

      if (tilesPlaced < tileCount) {
        tileCursor = placeTile(tilesPlaced++, iceTile, tileCursor, segLen, scale, null);
      }
      loadStep++;
      refreshProgress();
    }

    clearBuffers();

    loadScene("/bobsleighscene.m3g");
    loadStep++;
    refreshProgress();

    int lastPoint = curvePoints.length - 1;

    // place decorations, tiles and the two flags along the track
    for (int objType1 = 0; objType1 < 4; ++objType1) {
      Mesh[] protoSet = null;
      int protoLen = 0;
      float offX = -1.0F;
      float offStepX = 0.0F;
      float relFixLen = 0.0F;

      if (objType1 == 0) {
        protoSet = decoProto;
        protoLen = protoSet != null ? protoSet.length : 0;
        relFixLen = 0.0F;
      } else if (objType1 == 1) {
        protoSet = tileProto;
        protoLen = protoSet != null ? protoSet.length : 0;
        offX = 5000.0F;
        offStepX = 50000.0F;
        relFixLen = 45.0F;
      } else if (objType1 == 2) {
        protoLen = 1;
        relFixLen = 0.0F;
      } else if (objType1 == 3) {
        protoLen = 1;
        relFixLen = 0.0F;
      }

      for (int ignore3 = 0; ignore3 < protoLen; ++ignore3) {
        float distance = -1.0F;
        if (objType1 == 0) {
          if (ignore3 == 0) {
            distance = 73900.0F;
          } else if (ignore3 == 1) {
            distance = 141500.0F;
          }
        } else if (objType1 == 1) {
          distance = offX + ignore3 * offStepX;
        } else if (objType1 == 2) {
          distance = 207500.0F;
        } else if (objType1 == 3) {
          distance = 212000.0F;
        }
        int pointIndex = (int) (distance * curveSide);
        if (distance >= 0.0F && pointIndex < lastPoint - 1) {
          float pointX = curvePoints[pointIndex][0];
          float pointY = curvePoints[pointIndex][1];
          float pointZ = curvePoints[pointIndex][2];
          float d4 = curvePoints[pointIndex + 1][0] - pointX;
          float d5 = curvePoints[pointIndex + 1][1] - pointY;
          float d6 = curvePoints[pointIndex + 1][2] - pointZ;

          float objX = pointX * curveLimit;
          float objY = pointY * curveLimit;
          float objZ = pointZ * curveLimit;

          float angle1 = atan2Degrees(d6, d5) - 90.0F;
          float angle2 = 90.0F - atan2Degrees(d6, d4);

          if (objType1 < 2 && protoSet != null) {
            if (protoSet[ignore3] != null) {
              protoSet[ignore3].setTranslation(objZ, objX, objY + relFixLen);
              orientMesh(protoSet[ignore3], 0.0F, angle1, angle2);
            }
          } else {
            if (objType1 == 2 && twinFlag != null) {
              twinFlag.setTranslation(objZ, objX, objY + relFixLen);
              orientMesh(twinFlag, 0.0F, angle1, angle2);
            }

            if (objType1 == 3 && statusFlag != null) {
              statusFlag.setTranslation(objZ, objX, objY + relFixLen);
              orientMesh(statusFlag, 0.0F, angle1, angle2);
            }
          }
        }
      }
    }

    loadStep++;
    refreshProgress();

    setupRenderState((String) null, 431358);

    setPerspective(70.0F, 5.0F, 3000.0F);

    float markerScale = 0.2F;
    World markerWorld = loadWorld("/marker.m3g");
    bLogo = (Mesh) markerWorld.find(48);
    bLogo.setScale(markerScale, markerScale, markerScale);

    Appearance overlayAppearance = new Appearance();
    CompositingMode cmpmode = new CompositingMode();

    cmpmode.setAlphaWriteEnable(false);
    cmpmode.setDepthWriteEnable(false);
    cmpmode.setDepthTestEnable(false);
    overlayAppearance.setCompositingMode(cmpmode);
    overlayAppearance.setLayer(20);

    markerWorld.removeChild(bLogo);
    world.addChild(bLogo);

    if (bLogo != null) {
      bLogoCopy = (Mesh) bLogo.duplicate();
      world.addChild(bLogoCopy);
      bLogoCopy.setRenderingEnable(false);
    }

    loadStep++;
    refreshProgress();

    float sleighScale = 0.05F;
    World sleighWorld = loadWorld("/sleigh.m3g");

    sleighArrow = (Mesh) sleighWorld.find(64);
    sleighWorld.removeChild(sleighArrow);
    world.addChild(sleighArrow);
    sleighArrow.setScale(sleighScale, sleighScale, sleighScale);

    Appearance sleighAppearance = sleighArrow.getAppearance(0);
    CompositingMode cmpmode1 = new CompositingMode();

    cmpmode1.setDepthTestEnable(true);
    cmpmode1.setDepthWriteEnable(true);
    sleighAppearance.setCompositingMode(cmpmode1);

    PolygonMode plgnmode1 = new PolygonMode();

    plgnmode1.setCulling(160);
    sleighAppearance.setPolygonMode(plgnmode1);

    sleighAppearance.setLayer(2);

    sleighOverlay = (Mesh) sleighWorld.find(68);
    sleighWorld.removeChild(sleighOverlay);
    world.addChild(sleighOverlay);
    sleighOverlay.setScale(sleighScale, sleighScale, sleighScale);
    sleighOverlay.getAppearance(0).setLayer(3);

    loadStep++;
    refreshProgress();

    loaded = true;
  }
}
