import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intBuffer;
    private static int entryCount;
    private static int bestScore;
    private static int score;
    private static Image[] sprites = new Image[76];
    private static int tickCount;
    private static int elapsedMillis;
    private static int currentTime;
    private static int frameDelta;
    private static byte[] saveData;
    private static String[] labels = new String[97];
    private static ByteArrayOutputStream byteStream;
    private static int activeCount;
    private static int missCount;
    private static int hitCount;
    private static int missCount2;
    private static int bonusCount2;
    private static int lateralVelocity;
    private static int combo;
    private static int accumulator;
    private static int hintState;
    private static int nextEventTime;
    private static boolean offTrack;
    private static int[] deltaTable;
    private static String overlayText;
    private static String detailText;
    private static String timeText;
    private static boolean loaded;
    private static Mesh bodyMesh;
    private static float jumperZ;
    private static float altitude;
    private static float distanceTravelled2;
    private static float camTargetY;
    private static float camTargetZ;
    private static float camTargetX;
    private static int competitorCount;
    private static byte gameMode2;
    private static byte gameState;
    private static boolean finished;
    private static String timeText2;
    private static int startTime;
    private static int checkpointTime;
    private static int bonus;
    private static int elapsedTime;
    private static String displayMessage;
    private static float[] maxStep;
    private static float[] interpBuffer;
    private static int interpolationMode;
    private static World world;
    private static Camera camera;
    private static Mesh aheadMesh;
    private static Mesh markerCopy;
    private static float[][] centerline;
    private static Mesh[][] meshes2;
    private static float[][] meshOffsets;
    private static boolean[] obstacleVisible;
    private static Mesh arrowMesh;
    private static float[][] leftCurve;
    private static float[][] heightCurve;
    private static float[][] rangeNormals;
    private static float[] arcLengths;
    private static float[] cameraY;
    private static float[] cameraZ;
    private static float steerScale;
    private static float curveScale;
    private static float curveDepth;
    private static float curveRateA;
    private static float curveRateB;
    private static float normalX;
    private static float normalY;
    private static float normalZ;
    private static float targetX;
    private static float targetY;
    private static float targetZ;
    private static float pivotX;
    private static float pivotY;
    private static float pivotZ;
    private static float targetPitch;
    private static float targetYaw;
    private static float targetRoll;
    private static float pitch;
    private static float rotY;
    private static float roll;
    private static int phase2;
    private static int obstacleCount;
    private static boolean doneA;
    private static boolean doneB;
    private static boolean doneC;

    // ---- Game update ----

    private static void updateGame() {
        if (!loaded)
            return;
        if (gameState == 3 && currentTime - startTime > 2000) {
            gameState = 4;
            checkpointTime = currentTime;
            doneB = true;
        }
        if (gameState != 4 && !doneC && !doneB)
            return;
        if (doneB && !doneA)
            updateTimeText();
        if (elapsedTime >= 0x3e8)
            finished = true;
        if (doneC) {
            checkpointTime = currentTime;
        } else {
            accumulator += frameDelta;
            int steer = 0;
            if (isKeyDown(131095))
                steer -= 20;
            if (isKeyDown(131093))
                steer += 20;
            // fixed 20 ms simulation steps
            for (; accumulator > 0; accumulator -= 20) {
                int pull = (combo * 12 >> 3) - bonusCount2;
                lateralVelocity += steer + (pull >> 4);
                lateralVelocity = lateralVelocity * 990 >> 10;
                bonusCount2 += lateralVelocity >> 4;
                int drift = combo - bonusCount2;
                drift = drift * drift >> 12;
                drift = 0xff0 - (drift + (drift * drift >> 12));
                if (offTrack)
                    drift = drift * 7 >> 3;
                if (drift < 128)
                    drift = 128;
                missCount2 += 400;
                missCount2 = missCount2 * drift >> 12;
                hitCount += missCount2 >> 10;
            }
        }
        int trackPos = hitCount - 7168 - 512;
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
        combo = -(slope * (missCount2 >> 7) >> 18);
        if (bonusCount2 > 900 || bonusCount2 < -900) {
            if (!offTrack) {
                vibrate(400);
                playSound(11, 1);
                nextEventTime = elapsedMillis + 1000;
            }
            offTrack = true;
            if (bonusCount2 < 0)
                bonusCount2 = -900;
            else
                bonusCount2 = 900;
        } else {
            offTrack = false;
            if (absoluteValue(combo - bonusCount2) > 256 && elapsedMillis - nextEventTime > 1000) {
                nextEventTime = elapsedMillis;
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
        float posNow = hitCount;
        float posNext = hitCount + 1.0F;
        float posBehind = hitCount - 550.0F;
        float posAhead = hitCount + 500.0F;
        float posFar = hitCount + 1500.0F;
        float depth = curveDepth;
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
                normalize(pointX - startX, pointY - startY, pointZ - startZ);
                normalX = maxStep[0];
                normalY = maxStep[1];
                normalZ = maxStep[2];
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
        normalize(aheadX - startX, aheadY - startY, aheadZ - startZ);
        float dirX = maxStep[0];
        float dirY = maxStep[1];
        float dirZ = maxStep[2];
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
            float offset = -bonusCount2;
            if (pass == 1)
                offset = -combo;
            int mirrored = 0;
            float lookup = 0.000977F * offset;
            lookup *= steerScale;
            if (lookup < 0.0F) {
                mirrored = 1;
                lookup = -lookup;
            }
            int curveIndex = findSegment(arcLengths, lookup, -1);
            float lateral;
            float height;
            float angle;
            if (curveIndex >= 0) {
                float blend = segmentValue(arcLengths, cameraY, lookup, curveIndex);
                int rows = leftCurve.length;
                int columns = leftCurve[0].length;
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
                                float p0 = leftCurve[curveIndex][column];
                                float p1 = leftCurve[curveIndex + 1][column];
                                float m0 = heightCurve[curveIndex][column];
                                float m1 = rangeNormals[curveIndex + 1][column];
                                interpBuffer[column] = p0 + h01 * (p1 - p0) + 0.5F * (h10 * m0 + h11 * m1);
                            }
                        }
                    } else {
                        // linear interpolation
                        for (int column = 0; column < columns; column++) {
                            float p0 = leftCurve[curveIndex][column];
                            float p1 = leftCurve[curveIndex + 1][column];
                            interpBuffer[column] = p0 + blend * (p1 - p0);
                        }
                    }
                }
                lateral = interpBuffer[0];
                height = interpBuffer[1];
                angle = 90F - interpolateSeries(cameraZ, blend, curveIndex);
            } else {
                lateral = leftCurve[leftCurve.length - 1][0];
                height = leftCurve[leftCurve.length - 1][1];
                angle = 90F - cameraZ[leftCurve.length - 1];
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
        targetYaw = atan2Deg(-normalZ, normalX) + 180F;
        targetPitch = atan2Deg(normalZ, normalY) - 90F;
        targetRoll = bodyAngle;
        if (!doneC) {
            float smoothing = 5F * ((float) frameDelta * 0.001F);
            if (smoothing < 0.1F)
                smoothing = 0.1F;
            if (smoothing > 1.0F)
                smoothing = 1.0F;
            jumperZ += (targetX - jumperZ) * smoothing;
            altitude += (targetY - altitude) * smoothing;
            distanceTravelled2 += (targetZ - distanceTravelled2) * smoothing;
            camTargetY += (pivotX - camTargetY) * smoothing;
            camTargetZ += (pivotY - camTargetZ) * smoothing;
            camTargetX += (pivotZ - camTargetX) * smoothing;
            pitch += (targetPitch - pitch) * smoothing;
            rotY += (targetYaw - rotY) * smoothing;
            roll += (targetRoll - roll) * smoothing;
        } else {
            jumperZ = targetX;
            altitude = targetY;
            distanceTravelled2 = targetZ;
            camTargetY = pivotX;
            camTargetZ = pivotY;
            camTargetX = pivotZ;
            pitch = targetPitch;
            rotY = targetYaw;
            roll = targetRoll;
            doneC = false;
        }
        float targetOffsetX = curveRateA * targetLateral;
        float targetOffsetY = curveRateB * targetHeight;
        aheadMesh.setTranslation(aheadZ, aheadX + targetOffsetX, aheadY + targetOffsetY + 5.0F);
        setRotation(aheadMesh, 0.0F, aheadPitch, aheadYaw);
        aheadMesh.postRotate(-targetAngle, 0.0F, 1.0F, 0.0F);
        float yawOffset = 0.15F * -bodyAngle;
        float bodyOffsetX = curveRateA * bodyLateral;
        float bodyOffsetY = curveRateB * bodyHeight;
        float arrowOffsetX = bodyOffsetX;
        float arrowOffsetY = bodyOffsetY + 5.0F;
        float cameraOffsetX = 0.9F * bodyOffsetX;
        float cameraOffsetY = 0.9F * bodyOffsetY + 32.5F;
        float cameraRoll = bodyAngle * 0.1F;
        arrowMesh.setTranslation(distanceTravelled2, jumperZ + arrowOffsetX, altitude + arrowOffsetY);
        setRotation(arrowMesh, 0.0F, pitch, rotY + yawOffset);
        arrowMesh.postRotate(-roll, 0.0F, 1.0F, 0.0F);
        copyTranslation(bodyMesh, arrowMesh);
        setRotation(bodyMesh, 0.0F, pitch, rotY + yawOffset);
        bodyMesh.postRotate(-roll, 0.0F, 1.0F, 0.0F);
        camera.setTranslation(camTargetX, camTargetY + cameraOffsetX, camTargetZ + cameraOffsetY);
        if (markerCopy != null) {
            markerCopy.setTranslation(farZ, farX, farY);
            alignCamera(markerCopy);
        }
        rotateNode(camera, 2.5F, 0.0F, 0.0F);
        camera.postRotate(-cameraRoll, 0.0F, 1.0F, 0.0F);
        // swap obstacle groups in and out as the camera passes them
        if (meshes2 != null) {
            float cameraDepth = camTargetX;
            if (phase2 < 0) {
                phase2 = 0;
            } else if (phase2 + 1 < meshes2.length && cameraDepth > meshOffsets[phase2 + 1][2]) {
                if (phase2 >= 0 && phase2 < meshes2.length) {
                    for (int i4 = 0; i4 < meshes2[phase2].length; i4++)
                        if (meshes2[phase2][i4] != null)
                            world.removeChild(meshes2[phase2][i4]);
                }
                obstacleVisible[phase2] = false;
                phase2++;
                int j4 = (phase2 + obstacleCount) - 1;
                if (j4 <= phase2)
                    j4 = phase2;
                if (j4 >= 0 && j4 < meshes2.length && !obstacleVisible[j4]) {
                    for (int j3 = 0; j3 < meshes2[j4].length; j3++)
                        if (meshes2[j4][j3] != null)
                            world.addChild(meshes2[j4][j3]);

                    obstacleVisible[j4] = true;
                }
            }
        }
        if (trackPos > 198656) {
            if (!doneA) {
                int remaining = 65000 - elapsedTime;
                if (remaining <= 0)
                    bonus = 0;
                else
                    bonus = remaining / 50;
                displayMessage = timeText2;
                String s;
                if (elapsedTime < 60000) {
                    s = timeText2.substring(3, timeText2.length());
                } else {
                    s = timeText2;
                }
                recordResult(-elapsedTime, bonus, 0, s);
                showResultScreen();
                stopAllSounds();
                playSound(2, 1);
                doneA = true;
            }
            float seconds = (float) frameDelta * 0.001F;
            missCount2 -= (int) (65000F * seconds);
            if (missCount2 < 3500)
                missCount2 = 3500;
            if (trackPos > 201906)
                doneB = false;
            return;
        }
        if (segment % 64 >= 7 && segment % 64 <= 12 && overlayText == null) {
            int checkpoint = segment >> 6;
            if (checkpoint > 0 && checkpoint < 3) {
                playSound(10, 1);
                hintState = 1;
                overlayText = replacePlaceholder(labels[94], "" + checkpoint, 1);
                detailText = "" + timeText2;
                int time = elapsedTime;
                int diff = saveData[8 + ((checkpoint - 1) << 1)] * 1000 + saveData[8 + ((checkpoint - 1 << 1) + 1)] * 10 - time;
                if (diff > 0) {
                    byte seconds = (byte) (time / 1000);
                    byte hundredths = (byte) (time / 10 % 100);
                    saveData[8 + ((checkpoint - 1) << 1)] = seconds;
                    saveData[8 + ((checkpoint - 1 << 1) + 1)] = hundredths;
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
        } else if (hintState == 1 && segment % 64 > 12 && segment % 64 <= 17) {
            if (gameMode2 == 1 && competitorCount > 1) {
                hintState = 3;
                overlayText = null;
                detailText = null;
            } else {
                overlayText = timeText;
                detailText = null;
                hintState = 2;
            }
        } else if (hintState == 2 && segment % 64 > 15) {
            hintState = 3;
            overlayText = null;
            detailText = null;
        }
    }
}
