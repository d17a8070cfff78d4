import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int intBuffer[];

	private static int tickCount;

	private static int phase2;

	private static int screenWidth = 240;

	private static Graphics3D graphics3D;

	private static int currentTime;

	private static int frameDelta;

	private static int colorChannels[] = new int[4];

	private static String labels[] = new String[97];

	private static int bonusCount;

	private static int lastKey;

	private static int cellCountY;

	private static int bestScore;

	private static int editMode;

	private static boolean gameRunning;

	private static SkinnedMesh playerMesh;

	private static float jumperZ;

	private static float altitude;

	private static float distanceTravelled2;

	private static float camTargetY;

	private static float camTargetZ;

	private static float camTargetX;

	private static float fpsScale;

	private static float phaseProgress;

	private static int phase;

	private static byte gameState;

	private static String timeText2;

	private static int startTime;

	private static int checkpointTime;

	private static int bonus;

	private static int elapsedTime;

	private static String displayMessage;

	private static float translationBuffer[];

	private static int viewX;

	private static int viewY;

	private static int canvasWidth;

	private static int canvasHeight;

	private static World world;

	private static javax.microedition.m3g.Camera camera;

	private static Mesh obstacleTemplate;
	private static Mesh finishMarker;

	private static Mesh overlayMesh;
	private static float cameraDrop;
	private static int activeObject;
	private static float highlightProgress;

	private static float keyframes[][];

	private static Mesh laneMeshes[];

	private static boolean laneMeshVisible[];

	private static float segmentPositions[][];

	private static Mesh segmentMeshes[][];
	private static int segmentTypes[];
	private static boolean segmentVisible[];
	private static int hiddenSegmentIndex;
	private static int activeSegmentIndex;
	private static int cameraMode;
	private static int animMode;
	private static int startRow;
	private static int startCol;
	private static int jumpTargetRow;
	private static int jumpTargetCol;
	private static int landingRow;
	private static int landingCol;
	private static int crashRow;
	private static int crashCol;
	private static int animStart;
	private static int animEnd;
	private static float animSpeed;
	private static boolean jumpArcActive;
	private static boolean beforeJumpWindow;
	private static boolean raceFinished;
	private static boolean canJump;
	private static boolean showComboBonus;
	private static boolean showBonusIcons;
	private static boolean showPicksGauge;
	private static boolean bonusPending;
	private static boolean showTimer;
	private static float jumpOffset;
	private static float screenDistance;
	private static float currentSpeed;
	private static float bodyRoll;
	private static float distanceOffset;
	private static float laneSpacing;
	private static int checkpoint;
	private static int currentSegment;
	private static int bonusSlot;
	private static int comboCount2;
	private static float arcScaleX;
	private static float arcScaleY;
	private static float inverseDuration;
	private static float decelerationFactor;
	private static int phaseElapsed;
	private static float lastRoll;
	private static int pendingAnimId;
	private static int animIds[];
	private static int holdTicks[];
	private static int bonusIcons[];
	private static int pickCounter[];
	private static int objectTimes[];
	private static float angles[];
	private static float finishDistance;

	private static void updateRace() {
		int animiTarget;
		float dt;
		float e;
		int duration;
		float cameraTilt;

		if (!gameRunning) {
			return;
		}

		if ((gameState == 3) && ((currentTime - startTime) > 2000)) {
			gameState = 4;
			phase = 1;
		}

		if (gameState != 4) {
			return;
		}

		if (phase < 7) {
			// Update only if race is being done
			updateTimeText();
		}

		dt = ((float) frameDelta) * 0.001f;

		cameraMode = 2;
		pendingAnimId = -1;
		showComboBonus = false;
		showPicksGauge = false;
		showBonusIcons = false;
		animiTarget = -1;

		switch (phase) {
		case 1:
			showTimer = true;
			animStart = -1;
			animEnd = 0;
			animSpeed = 0.0f;
			phaseProgress = 0.0f;
			phaseElapsed = 0;
			lastRoll = currentSpeed;
			jumpArcActive = false;
			beforeJumpWindow = true;
			cameraDrop = -22.0f;
			animateObject(playerMesh, 0.0f, startRow, startCol, fpsScale);
			animiTarget = 3;
			checkpointTime = currentTime;
			break;

		case 3:
			cameraMode = 2;
			phaseElapsed += frameDelta;
			if (bonusPending) {
				bonusPending = false;
				animStart = jumpTargetRow;
				animEnd = jumpTargetCol;
				animSpeed = 1.5f;
				phaseProgress = 0.0f;
				phaseElapsed = 0;
				lastRoll = currentSpeed;
				resetPicks();
				animiTarget = 4;
				cameraMode = 3;
			} else if (raceFinished) {
				stopAllSounds();
				playSound(2, 1);
				animStart = crashRow;
				animEnd = crashCol;
				animSpeed = 1.5f;
				phaseProgress = 0.0f;
				phaseElapsed = 0;
				lastRoll = currentSpeed;
				animiTarget = 7;
			} else {
				if ((holdTicks[currentSegment] == 0) && !beforeJumpWindow) {
					animMode = 1;
					pendingAnimId = animIds[currentSegment];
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
			showPicksGauge = true;
			if (phaseElapsed <= 1000) {
				e = ((float) phaseElapsed) * inverseDuration;
				cameraDrop = -22.0f + (e * 132.0f);
				currentSpeed = lastRoll * (1f - e);
				if (((distanceTravelled2 + (currentSpeed * dt) * 10.4f) >= (segmentPositions[checkpoint][2] + (laneSpacing * 0.3f)))) {
					currentSpeed = 0.0f;
				}
				bodyRoll = e * 35f;
				animMode = 0;
			} else {
				currentSpeed = 0.0f;
				phaseElapsed = 0;
				lastRoll = currentSpeed;
				cameraDrop = 110.0f;
				animiTarget = 5;
				cameraMode = 4;
			}
			break;

		case 5:
			cameraMode = 4;
			phaseElapsed += frameDelta;
			showPicksGauge = true;
			showBonusIcons = true;
			bodyRoll = 35f;
			if (bonusSlot >= 0) {
				animMode = 2;
				pendingAnimId = bonusIcons[bonusSlot];
			} else {
				checkpointTime = checkpointTime - ((comboCount2 * 5) * 1000);
				showTimer = true;
				currentSpeed = 11.6f;
				animStart = landingRow;
				animEnd = landingCol;
				animSpeed = 1.5f;
				phaseProgress = 0.0f;
				phaseElapsed = 0;
				lastRoll = currentSpeed;
				animiTarget = 6;
				cameraMode = 5;
			}
			break;

		case 6:
			cameraMode = 5;
			phaseElapsed += frameDelta;
			showPicksGauge = true;
			showComboBonus = (comboCount2 > 0);
			animMode = 1;
			pendingAnimId = animIds[currentSegment];
			if (phaseElapsed <= 1000) {
				e = ((float) phaseElapsed) * inverseDuration;
				cameraDrop = 110.0f + (e * -232.0f);
				if (currentSpeed < 11.6f) {
					currentSpeed = 11.6f;
				}
				bodyRoll = (1f - e) * 35f;
			} else {
				showTimer = true;
				lastRoll = currentSpeed;
				jumpArcActive = false;
				beforeJumpWindow = true;
				cameraDrop = -22.0f;
				animateObject(playerMesh, 0.0f, startRow, startCol, fpsScale);
				comboCount2 = 0;
				showComboBonus = false;
				animiTarget = 3;
				cameraMode = 2;
			}
			break;

		case 7:
			cameraMode = 2;
			phaseElapsed += frameDelta;
			if (phaseElapsed <= 2000) {
				currentSpeed = lastRoll * (2000 - phaseElapsed) * decelerationFactor;
			} else {
				// finished: count bonus
				duration = 95000 - elapsedTime;
				if (duration <= 0) {
					bonus = 0;
				} else {
					bonus = duration / 148;
				}

				displayMessage = timeText2;
				setEntryData(-elapsedTime, bonus, 0,
						(elapsedTime < 60000) ? timeText2.substring(3, timeText2.length())
								: timeText2);
				showResultScreen();

				currentSpeed = 0.0f;
				phaseElapsed = 0;
				lastRoll = currentSpeed;
				animiTarget = 8;
				cameraMode = 6;
			}
			break;

		case 8:
			cameraMode = 6;
			phaseElapsed += frameDelta;
			break;
		}

		if (animiTarget >= 0) {
			phase = animiTarget;
		}

		distanceTravelled2 += (currentSpeed * dt) * 10.4f;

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

		/* calculate player position on the racecourse */	
		screenDistance = absf(distanceTravelled2 - distanceOffset);
		float segmentZ = absf(keyframes[currentSegment][2] - distanceOffset);
		e = screenDistance - segmentZ;

		canJump = (e >= -70f) && (e <= 0);

		beforeJumpWindow = false;
		if (e > 0) {
			if (currentSegment + 1 < keyframes.length) {
				if ((currentSegment != 0) && (holdTicks[currentSegment] == 0)) {
					/* penalty */
					currentSpeed -= 2.32f;
					if (currentSpeed < 9.28f) {
						currentSpeed = 9.28f;
					}

					/* mark as damaged */
					holdTicks[currentSegment] = 2;
					animStart = -1;
					animEnd = 0;
					animSpeed = 0.0f;
					phaseProgress = 0.0f;
					world.removeChild(laneMeshes[currentSegment]);
					laneMeshes[currentSegment] = (Mesh) obstacleTemplate.duplicate();
					world.addChild(laneMeshes[currentSegment]);			
					laneMeshes[currentSegment].setRenderingEnable(true);
					laneMeshes[currentSegment].setScale(1.0f * 2.2f, (1.0f * 2.2f) * 0.5f, 1.0f * 2.2f);
					laneMeshes[currentSegment].setTranslation(
							keyframes[currentSegment][2] + (1.0f * -22.5f),
							keyframes[currentSegment][0], 
							keyframes[currentSegment][1]);
				}

				currentSegment++;
				animMode = 1;

				/* free the preceding segment */
				duration = currentSegment - 2;
				if ((duration >= 0) && (duration < laneMeshes.length)) {
					world.removeChild(laneMeshes[duration]);
					laneMeshes[duration] = null;
					laneMeshVisible[duration] = false;
				}

				/* prepare the next segment if necessary */
				duration = currentSegment + 2;
				if ((duration >= 0) && (duration < laneMeshes.length)) {
					spawnMesh(duration);
				}
			}
		} else if ((e < -70f) && (currentSegment > 0)) {
			beforeJumpWindow = true;
		}

		/* pulse the highlighted mesh */
		if ((activeObject >= 0) && (activeObject < laneMeshes.length) && laneMeshes[activeObject] != null) {
			e = (1.0f * 2.2f) * (1f + 0.5f * sinDeg(highlightProgress * 180f));
			laneMeshes[activeObject].setScale(e, e * 0.5f, e);

			highlightProgress += 4.0f * dt;
			if (highlightProgress >= 1.0f) {
				laneMeshes[activeObject].setScale(1.0f * 2.2f, (1.0f * 2.2f) * 0.5f, 1.0f * 2.2f);
				activeObject = -1;
				highlightProgress = 0.0f;
			}
		}

		/* if race is complete */
		raceFinished = (screenDistance >= finishDistance);

		/* hide level parts located well behind of the onscreen view */
		boolean hide = false;
		if (hiddenSegmentIndex >= 0) {
			if (hiddenSegmentIndex + 1 < segmentPositions.length) {
				hide = (screenDistance - (1.0f * 350f))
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
				if ((screenDistance + (1.0f * 450f))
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

		if (!bonusPending) {
			for (int i = checkpoint + 1; i < activeSegmentIndex; i++) {
				/* check for the checkpoint #i */
				if (segmentTypes[i] == 1) {
					if (screenDistance >= absf(segmentPositions[i][2] - distanceOffset)) {
						bonusPending = true;
						checkpoint = i;
					}
				}
			}
		}

		playerMesh.setTranslation(distanceTravelled2 + (1.0f * -25.0f) + jumpOffset,
				jumperZ + (1.0f * 15.0f), altitude + (1.0f * 26.7f));
		setRotation(playerMesh, 0.0f, 0.0f, 0.0f + bodyRoll);

		dt = 0.0f;
		cameraTilt = 0.0f;
		if ((cameraMode != 0) && (cameraMode != 1)) {
			if ((cameraMode >= 2) && (cameraMode <= 5)) {
				float startA = 0f, startB = 0f, startC = 0f, endA = 0f, endB = 0f,
						endC = 0f;
				e = -1.0f;
				if (cameraMode == 2) {
					/* track position of the object */
					startA = 1.0f * -200.0f;
					startB = 1.0f * 60.0f;
					startC = 1.0f * 40.0f;
					e = 0.0f;
				}
				if (cameraMode == 3) {
					startA = 1.0f * -200f;
					startB = 1.0f * 60f;
					startC = 1.0f * 40f;
					endA = 1.0f * -100f;
					endB = 1.0f * 50f;
					endC = 1.0f * 20f;
					e = phaseElapsed * inverseDuration;
				} else if (cameraMode == 4) {
					startA = 1.0f * -100f;
					startB = 1.0f * 50f;
					startC = 1.0f * 20f;
					e = 0f;
				} else if (cameraMode == 5) {
					startA = 1.0f * -100f;
					startB = 1.0f * 50f;
					startC = 1.0f * 20f;
					endA = 1.0f * -200f;
					endB = 1.0f * 60f;
					endC = 1.0f * 40f;
					e = phaseElapsed * inverseDuration;
				}
				if (e < 0.0f) { e = 0.0f; }
				if (e > 1.0f) { e = 1.0f; }
				if (e == 0.0f) {
					camTargetY = jumperZ + startA;
					camTargetZ = altitude + startB;
					camTargetX = distanceTravelled2 + startC;
					dt = 0.0f;
					cameraTilt = 0.0f;
					camera.setTranslation(camTargetX, camTargetY, camTargetZ);
				} else if (e > 0.0f) {
					camTargetY = jumperZ + smoothStep(e, startA, endA);
					camTargetZ = altitude + smoothStep(e, startB, endB);
					camTargetX = distanceTravelled2 + smoothStep(e, startC, endC);				
					dt = smoothStep(e, 0.0f, 0.0f);
					cameraTilt = smoothStep(e, 0.0f, 0.0f);
					camera.setTranslation(camTargetX, camTargetY, camTargetZ);
				}
			} else if (cameraMode == 6) {
				dt = 0.0f;
				cameraTilt = 0.0f;
				camera.setTranslation(distanceTravelled2 + (1.0f * 40f), 
						jumperZ + (1.0f * -200f), altitude + (1.0f * 60f));
			}
		}

		setRotation(camera, 90f, 0.0f, 0.0f);
		rotateNode(camera, cameraTilt, dt, 0.0f);
	}

	private static void renderFrame() {
		int r;

		if (!gameRunning) {
			return;
		}

		if (finishMarker != null) {
			float x = altitude + 1.0f * 5580.0f;
			finishMarker.getTranslation(translationBuffer);
			finishMarker.setTranslation(translationBuffer[0], x, translationBuffer[2]);
			if (overlayMesh != null)
				copyTranslation(overlayMesh, finishMarker);
		}

		cropBackground();

		setViewport(viewX, viewY, canvasWidth, canvasHeight);
		{
			graphics3D.render(world);
			graphics3D.releaseTarget();

			/* display the picks gauge */
			if (showPicksGauge) {
				int n = 36;
				int m = (int) cameraDrop;
				drawFramedRect(n, m - 22, 168, 44, 0xFFFFFF, 0x848484, 1);
				n += 12;
				for (r = 0; r < 5; r++) {
					int k = pickCounter[r];
					int s, t;
					drawSprite(26, n, m, 6, 0);
					if (showBonusIcons && (k == 0)) {
						drawSprite(16 + bonusIcons[r], n + 12, m, 3, 0);
					} else if (k == 2) {
						t = 16;
						drawSprite(25, n + 12 + (int) (cosDeg(angles[r]) * t), m + (int) (sinDeg(angles[r]) * t), 3, 0);
					}
					t = 28;
					int p = currentTime - objectTimes[r];
					if (k == 1) {
						if (p >= 1000) {
							p = 1000;
							t += 2;
						} else {
							t = 28 + (int) ((p * 3) * arcScaleY);
						}
						drawSprite(27, n + 12, m, 3, 0);
					}
					drawSprite(t, n, m + 22, 36, 0);
					if ((k == 1) && (p < 500)) {
						n += 12;
						float innerRadius = 12.0f + (p * 36) * arcScaleX;
						float outerRadius = 12.0f + (p * 60) * arcScaleX;
						for (s = 0; s < 360; s += 72) {
							if ((p <= 165.0f) || (p >= 335.0f)) {
								float cos = cosDeg((float) s);
								float sin = sinDeg((float) s);
								drawSprite(33, (int) (n + cos * innerRadius), (int) (m + sin * innerRadius), 3, 0);
								drawSprite(35, (int) (n + cos * outerRadius), (int) (m + sin * outerRadius), 3, 0);
							}
						}
						n -= 12;
					}
					n += 30;
				}
			}

			if (showTimer) {
				drawMaskedInput("00:00.00", -1);
			}
			if (showComboBonus) {
				String text = replacePlaceholder(labels[92],
						new StringBuffer().append("").append(comboCount2 * 5).toString(), 1);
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
}
