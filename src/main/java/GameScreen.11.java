import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] sharedTable;
	private static int sharedValue;
	private static int sharedIndex;
	private static byte[] pngIendChunk = "IEND".getBytes();
	private static byte[] pngIdatChunk = "IDAT".getBytes();
	private static Graphics graphics = null;
	private static int canvasSize = 240;
	private static ByteArrayOutputStream byteStream;
	private static DataOutputStream dataStream;
	private static int auxCount;
	private static int auxIndex;
	private static int auxValue;
	private static float[] splinePoint;
	private static float[] maxStep;
	private static float[] stateA;
	private static float[] stateB;
	private static float[] suspensionVelocities;
	private static float[] position;
	private static int[] keyframeIndex;
	private static int[] highIndex;
	private static int[] prevIndex;
	private static float[] segmentPhase;
	private static float[] speed;
	private static float[] minDistance;
	private static float[] maxDistance;
	private static int activeCount;
	private static float[] translationBuffer;
	private static World world;
	private static int animationTime;
	private static Mesh baseMesh;
	private static Mesh altMesh;
	private static float[][] keyframes;
	private static Mesh[] laneMeshes;
	private static boolean[] laneMeshVisible;


	/**
	 * Interpolate column col of a point grid inside one segment.
	 * Mode 0 and 1 are linear, mode 2 is Hermite using the tangent grids.
	 * @return the interpolated value, or NaN for an invalid segment or mode
	 */
	private static float interpolateGrid(float[][] value, float[][] valuePlus, float[][] valueMinus, float frac, int segment, int col) {

		if(segment < 0 || segment >= value.length - 1)
			return Float.NaN;
		if(0 == activeCount || 1 == activeCount) {
			return value[segment][col] + frac * (value[segment + 1][col] - value[segment][col]);
		}
		if(2 == activeCount) {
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
		if(0 == activeCount)
			return value[segment];
		if(1 == activeCount || 2 == activeCount)
			return value[segment] + frac * (value[segment + 1] - value[segment]);
		return Float.NaN;
	}

	/**
	 * Build per-segment inverse lengths and direction data for a polyline.
	 * @param frac per-segment inverse length output
	 * @param angle per-segment angle output
	 * @param weight first tangent output, may be null
	 * @param consumer second tangent output, may be null
	 * @param value input point array
	 * @param span accumulated distances along the points
	 * @param axis coordinate index used as the first direction component
	 * @param dims unused
	 * @return true when the curve data was successfully built
	 */
	private static boolean computeSplineCoefficients(float[] frac, float[] angle, float[][] weight, float[][] consumer, float[][] value, float[] span, int axis, int dims) {
		try {
			for(int i = 0; i < - 1 + value.length; i++) {
				float retval = value[i + 1][axis] - value[i][axis];
				float ip = value[i + 1][1] - value[i][1];
				float l = span[i + 1] - span[i];
				frac[i] = l != 0.0F ? 1.0F / l : 0.0F;
				angle[i] = atan2Deg(retval, ip);
			}
			frac[-1 + value.length] = 0.0F;
			angle[-1 + value.length] = angle[-1 + (-1 + value.length)];
			return weight == null || consumer == null || computeTangents(value, weight, consumer);
		}
		catch(Exception e) {
			return false;
		}
	}

	/**
	 * Accumulate segment distances along the polyline, using the first two components.
	 * @param left          accumulated distance output
	 * @param right         input point array
	 * @param moveDirection unused
	 */
	private static boolean computeArcLength(float[] left, float[][] right, int moveDirection) {
		try {
			left[0] = 0.0F;
			for(int i = 1; i < right.length; i++) {
				float dist = 0.0F;
				for(int j = 0; j < 2; j++) {
					float temp = right[i][j] - right[i - 1][j];
					dist += temp * temp;
				}
				left[i] = left[i - 1] + sqrtf(dist);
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
	 * @param distances per-point first tangent output
	 * @param direction per-point second tangent output
	 */
	private static boolean computeTangents(float[][] value, float[][] distances, float[][] direction) {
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

				float invNext = sqrtf(currDist);
				float invPrev = prevDist > 0.0F ? invSqrt(prevDist) : 0.0F;
				float invAfter = nextDist > 0.0F ? invSqrt(nextDist) : 0.0F;
				float scalePrev = invNext * invPrev;
				float scaleNext = invNext * invAfter;

				for(int j = 0; j < cols; j++) {
					float curr = value[i][j];
					float next = i < value.length - 1 ? value[i + 1][j] : value[i][j];
					float prev = i > 0 ? value[i - 1][j] : value[i][j];
					float afterAfter = i < value.length - 2 ? value[i + 2][j] : value[i][j];
					distances[i][j] = scalePrev * (curr - prev) + (next - curr);
					direction[i][j] = scaleNext * (afterAfter - next) + (next - curr);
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
	 * @param A          output grid to fill, clamped to the source width
	 * @param sign       first tangent output
	 * @param value      second tangent output
	 * @param cocat      source point grid
	 * @param control    unused
	 * @param rowPadding unused
	 * @param dropping   unused
	 * @return number of filled rows, or 0 on failure
	 */
	private static int fillPaddedGrid(float[][] A, float[][] sign, float[][] value, float[][] cocat,
									  float[] control, float[] rowPadding, boolean dropping) {
		int amount = cocat.length + 2;

		try {
			int cols = A[0].length;
			if(cols > cocat[0].length)
				cols = cocat[0].length;

			for(int i = 0; i < amount; i++) {
				for(int j = 0; j < cols; j++) {
					if(i == 0)
						A[i][j] = cocat[0][j];
					else if(i == amount - 1)
						A[i][j] = cocat[cocat.length - 1][j];
					else
						A[i][j] = cocat[i - 1][j];

					A[i][j] = A[i][j];
					A[i][j] = A[i][j];
				}
			}
		} catch(Exception e) {
			return 0;
		}

		return computeTangents(A, sign, value) ? amount : 0;
	}

	/**
	 * Move the scene node along the spline through the given points.
	 * The segment state is always kept in slot 0.
	 * @param id            unused
	 * @param scene         node to move
	 * @param weight        step weight; a negative value takes it from the fourth component or 1
	 * @param stepScale     step scale; 0 only updates the segment state
	 * @param points        point array
	 * @param startTangents first tangent grid
	 * @param endTangents   second tangent grid
	 * @param factor        unused
	 * @return false when the end was reached, or on failure
	 */
	private static boolean moveNodeAlongSpline(int id, Node scene, float weight, float stepScale, float[][] points, float[][] startTangents, float[][] endTangents, float factor) {
		try {
			int axis = points[0].length;
			int first = keyframeIndex[0];
			int last = highIndex[0];

			if(prevIndex[0] < 0) {
				float x = points[first][0];
				float y = points[first][1];
				float z = axis >= 3 ? points[first][2] : 0.0F;
				scene.setTranslation(x, y, z);
				setRotation(scene, 0.0F, 0.0F, 0.0F);
				prevIndex[0] = first + 1;
				return true;
			}

			if(prevIndex[0] < last) {
				if(speed[0] == 0.0F)
					speed[0] = 0.1F;
				segmentPhase[0] += speed[0];
				if(segmentPhase[0] > 1.0F) {
					prevIndex[0]++;
					segmentPhase[0] -= 1.0F;
				}
			}

			float sweight = weight;
			float px, py, pz;

			if(prevIndex[0] >= last) {
				px = points[last][0];
				py = points[last][1];
				pz = axis >= 3 ? points[last][2] : 0.0F;
				if(sweight < 0.0F) sweight = axis >= 4 ? points[last][3] : 1.0F;
			} else {
				float t = segmentPhase[0];
				int idx = prevIndex[0];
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
				pz = axis >= 3 ? splinePoint[2] : 0.0F;
				if(sweight < 0.0F) sweight = axis >= 4 ? splinePoint[3] : 1.0F;
			}

			if(stepScale != 0.0F) {
				scene.getTranslation(translationBuffer);
				float dx = px - translationBuffer[0];
				float dy = py - translationBuffer[1];
				float dz = pz - translationBuffer[2];
				float dist = axis >= 3 ? normalizeVec3(dx, dy, dz) : normalizeVec2(dx, dy);
				float step = sweight * stepScale;
				float stepX = maxStep[0] * step;
				float stepY = maxStep[1] * step;
				float stepZ = axis >= 3 ? maxStep[2] * step : 0.0F;
				// Speed up the segment advance while the node is close to its target
				if(dist < step) {
					if(prevIndex[0] >= last)
						return false;
					speed[0] *= 5.0F;
				} else if(dist < 1.5F * step) {
					speed[0] *= 3.5F;
				} else if(dist < step * 2.0F) {
					speed[0] *= 2.5F;
				} else if(dist < 3.0F * step) {
					speed[0] *= 1.5F;
				} else if(dist < minDistance[0]) {
					speed[0] *= 1.02F;
				} else if(dist > maxDistance[0]) {
					speed[0] *= 0.98F;
				}
				scene.translate(stepX, stepY, stepZ);
			}
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Initialize spring k (if k in range).
	 * @param k             spring k
	 * @param tent          coefficient applied to the spring state
	 * @param weightCreate  damping coefficient
	 * @param weightPatient unused
	 * @param snowLine      unused
	 */
	private static boolean initSpring(int k, float tent, float weightCreate, float weightPatient, float snowLine) {
		if(k >= 0 && k < 4) {
			stateA[k] = tent;
			stateB[k] = weightCreate;
			suspensionVelocities[k] = 0.0F;
			position[k] = 0.0F;
			return true;
		}
		return false;
	}

	/**
	 * Add an impulse to spring k.
	 * @param k   spring k
	 * @param Fex amount added
	 */
	private static boolean addSpringForce(int k, float Fex) {
		if(k >= 0 && k < 4) {
			position[k] += Fex;
			return true;
		}
		return false;
	}

	/**
	 * Advance spring k by one time step.
	 * @param k spring k
	 * @param d time step
	 */
	private static float stepSpring(int k, float d) {
		if(k >= 0 && k < 4) {
			float vr = stateA[k];
			float z = stateB[k];
			float vv = suspensionVelocities[k];
			float b = position[k];
			position[k] += (vr * vv - z * b) * d;
			suspensionVelocities[k] -= position[k] * d;
			return suspensionVelocities[k];
		}
		return Float.NaN;
	}

	private static void animateObject(Object3D object, float a, int f, int min, float p) {
		animationTime = (int) (p * (f + a * min));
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

	private static float inverseLerpClamped(float a, float b, float value) {
		float r = (value - a) / b;
		if(r < 0.0F) return 0.0F;
		return r > 1.0F ? 1.0F : r;
	}


	private static void releaseMeshes() {
		if(laneMeshVisible != null) {
			for(int i = 0; i < laneMeshVisible.length; i++) {
				if(laneMeshVisible[i] && i < laneMeshes.length && laneMeshes[i] != null)
					world.removeChild(laneMeshes[i]);
				laneMeshes[i] = null;
				laneMeshVisible[i] = false;
			}
		}
	}

	private static void spawnMesh(int id) {
		if(animIds[id] == 0)
			laneMeshes[id] = (Mesh) baseMesh.duplicate();
		else
			laneMeshes[id] = (Mesh) altMesh.duplicate();
		world.addChild(laneMeshes[id]);
		laneMeshes[id].setRenderingEnable(true);

		float spawnStyle = 1.0F * 2.2F;
		laneMeshes[id].setScale(spawnStyle, spawnStyle * 0.5F, spawnStyle);
		float xPos = keyframes[id][2] + 1.0F * -22.5F;
		laneMeshes[id].setTranslation(xPos, keyframes[id][0], keyframes[id][1]);
		laneMeshVisible[id] = true;
	}


	private static int bonusSlot;
	private static int comboCount2;
	private static int[] animIds;
	private static int[] bonusIcons;
	private static int[] pickCounter;

	private static void resetPicks() {
		for(int i = 0; i < 5; i++) {
			bonusIcons[i] = nextRandom() % 9;
			pickCounter[i] = 0;
		}
		bonusSlot = 0;
	}


	private static void advanceStep() {
		bonusSlot++;
		if(bonusSlot >= 5) {
			bonusSlot = -1;
			if(comboCount2 == 0)
				playSound(15, 1);
		}
	}



}
