import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] intBuffer;
	private static int tickCount;
	private static int physicsUpdateTimer;
	private static int aiUpdateTimer;
	private static float[] maxStep;
	private static short[] faceIndices0;
	private static short[] faceIndices1;
	private static byte[] faceFlags0;
	private static short[] faceIndices2;
	private static float[] pointX0;
	private static float[] pointY0;
	private static VertexArray surfacePositionArray;
	private static VertexArray normals0;
	private static VertexArray surfaceColorArray;
	private static VertexArray colors0;
	private static int[] rawX0;
	private static int[] rawY0;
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
	private static short[] faceIndices6;
	private static short[] faceIndices7;
	private static byte[] faceFlags2;
	private static short[] faceIndices8;
	private static float[] markerOffsets;
	private static float[] markerUvOffsets;
	private static VertexArray markerPositionArray;
	private static VertexArray markerTexCoordArray;
	private static VertexArray markerColorArray;
	private static int[] markerStripIndices;
	private static int[] markerStripLengths;
	private static float[][] centerline;
	private static Mesh[][] meshes2;
	private static float[][] meshOffsets;
	private static float[][] curvePoints;
	private static float cameraHeight;
	private static float cameraOffset;
	private static Appearance iceAppearance;
	private static Appearance edgeAppearance;
	private static Appearance markerAppearance;

	private static int buildSegment(int segmentIndex, int[] origin, int startIndex, int segmentCount, float scale, float[] spare) {
		Appearance iceLocal = iceAppearance;
		Appearance edgeLocal = edgeAppearance;
		Appearance markerLocal = markerAppearance;
		int stride0 = (curvePoints.length << 1) - 1 << 1;
		int stride1 = (curvePoints.length << 1) - 2 << 1;
		int edgeVertsPerSeg = 8;
		int edgeStripsPerSeg = 4;
		int markerVertsPerSeg = 3;
		int markerStripsPerSeg = 1;
		int surfaceVertexCount = segmentCount * stride0;
		int surfaceTriangleCount = segmentCount * stride1;
		int edgeVertexCount = segmentCount * edgeVertsPerSeg;
		int edgeTriangleCount = segmentCount * edgeStripsPerSeg;
		int markerVertexCount = segmentCount * markerVertsPerSeg;
		int markerTriangleCount = segmentCount * markerStripsPerSeg;
		rawX0 = new int[surfaceTriangleCount * 3];
		rawY0 = new int[surfaceTriangleCount];
		faceIndices0 = new short[surfaceVertexCount * 3];
		surfacePositionArray = new VertexArray(surfaceVertexCount, 3, 2);
		faceIndices1 = new short[surfaceVertexCount << 1];
		normals0 = new VertexArray(surfaceVertexCount, 2, 2);
		faceFlags0 = new byte[surfaceVertexCount << 2];
		surfaceColorArray = new VertexArray(surfaceVertexCount, 4, 1);
		faceIndices2 = new short[surfaceVertexCount * 3];
		colors0 = new VertexArray(surfaceVertexCount, 3, 2);
		pointX0 = new float[surfaceVertexCount * 3];
		pointY0 = new float[surfaceVertexCount << 1];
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
		faceIndices6 = new short[markerVertexCount * 3];
		markerPositionArray = new VertexArray(markerVertexCount, 3, 2);
		faceIndices7 = new short[markerVertexCount << 1];
		markerTexCoordArray = new VertexArray(markerVertexCount, 2, 2);
		faceFlags2 = new byte[markerVertexCount << 2];
		markerColorArray = new VertexArray(markerVertexCount, 4, 1);
		faceIndices8 = new short[markerVertexCount * 3];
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
		int spareA = 0;
		int spareB = 0;
		int pos;
		for (pos = startIndex; pos < startIndex + segmentCount; pos++) {
			boolean isLast = pos + 1 == startIndex + segmentCount;
			boolean isFirst = pos == 0;
			int local = pos - startIndex;
			float heightCur = cameraHeight;
			float offsetCur = cameraOffset;
			float heightBase = heightCur;
			float offsetBase = offsetCur;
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
				offsetCur *= taperA;
				heightCur *= 1.0f + (1.0f - taperA) * 2.0f;
				float taperB;
				if ((taperB = 1.0f - 0.15f * (centerIndex + 1 - 200)) < 0.0f) {
					taperB = 0.0f;
				}
				if (taperB > 1.0f) {
					taperB = 1.0f;
				}
				offsetBase *= taperB;
				heightBase *= 1.0f + (1.0f - taperB) * 2.0f;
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
			float hx = maxStep[0];
			float hy = maxStep[1];
			float hz = maxStep[2];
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
			float perpX = maxStep[1];
			float perpZ = -maxStep[0];
			float tiltX = perpX;
			float tiltZ = perpZ;
			if (centerIndex + 2 < centerline.length) {
				float segX = centerline[centerIndex + 1][0];
				float segY = 0.0f;
				float segZ = centerline[centerIndex + 1][2];
				float nextDx = centerline[centerIndex + 2][0] - segX;
				float nextDz = centerline[centerIndex + 2][2] - segZ;
				normalizeVec2(nextDx, nextDz);
				tiltX = maxStep[1];
				tiltZ = -maxStep[0];
			}
			// part 0: road surface, part 1: edge strips, part 2: markers
			for (int part = 0; part < 3; part++) {
				if (part == 0) {
					shortPositions = faceIndices0;
					shortTexCoords = faceIndices1;
					colorBytes = faceFlags0;
					shortNormals = faceIndices2;
					floatPositions = pointX0;
					floatTexCoords = pointY0;
					stripIndices = rawX0;
					stripLengths = rawY0;
					vertsPerSeg = stride0;
					stripsPerSeg = stride1;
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
					shortPositions = faceIndices6;
					shortTexCoords = faceIndices7;
					colorBytes = faceFlags2;
					shortNormals = faceIndices8;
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
						float dirX = side == 0 ? tiltX : perpX;
						float dirZ = side == 0 ? tiltZ : perpZ;
						float du = 2.0f * pointCount - 2.0f;
						float uScale = 32767.0f / du;
						float vCoord = side == 0 ? 0.0f : 32767.0f;
						short edgeFlag = (short) vCoord;
						float sideCamH = side == 0 ? heightBase : heightCur;
						float sideCamOff = side == 0 ? offsetBase : offsetCur;
						float scaleH = sideCamH / curvePoints[curvePoints.length - 1][0];
						float scaleOff = sideCamOff / curvePoints[curvePoints.length - 1][1];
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
							shortTexCoords[(rowBase + vertex << 1) + 1] = edgeFlag;
							++vertex;
						}
					}
					int colorBase = vertsPerSeg * local << 2;
					for (int c = 0; c < vertsPerSeg << 2; c++) {
						colorBytes[colorBase + c] = -1;
					}
					int normalBase = vertsPerSeg * local * 3;
					for (int n = 0; n < vertsPerSeg * 3; n++) {
						faceIndices2[normalBase + n] = 0;
					}
					int floatBase = vertsPerSeg * local * 3;
					for (int f = 0; f < vertsPerSeg * 3; f++) {
						pointX0[floatBase + f] = 0.0f;
					}
					int uvBase = vertsPerSeg * local << 1;
					for (int u = 0; u < vertsPerSeg << 1; u++) {
						pointY0[uvBase + u] = 0.0f;
					}
					for (side = 0; side < rowWidth - 1; side++) {
						int triIndex = local * stripsPerSeg + (side << 1);
						int vertIndex = local * vertsPerSeg + side;
						rawX0[triIndex * 3] = vertIndex;
						rawX0[triIndex * 3 + 1] = vertIndex + 1;
						rawX0[triIndex * 3 + 2] = vertIndex + rowWidth;
						rawX0[triIndex * 3 + 3] = vertIndex + 1;
						rawX0[triIndex * 3 + 4] = vertIndex + rowWidth + 1;
						rawX0[triIndex * 3 + 5] = vertIndex + rowWidth;
						rawY0[triIndex] = 3;
						rawY0[triIndex + 1] = 3;
					}
				} else if (part == 1) {
					float sideWidth = 700.0f;
					int vCount;
					int vertexGroup = vCount = 0;
					for (vCount = 0; vCount < 2; vCount++) {
						float sx = vCount == 0 ? nextX : pointX;
						float sy = vCount == 0 ? nextY : pointY;
						float sz = vCount == 0 ? nextZ : pointZ;
						float dX = vCount == 0 ? tiltX : perpX;
						float dZ = vCount == 0 ? tiltZ : perpZ;
						float vf = vCount == 0 ? 0.0f : 32767.0f;
						short edgeFlag = (short) vf;
						float camH = vCount == 0 ? heightBase : heightCur;
						float camOff = vCount == 0 ? offsetBase : offsetCur;
						float negW = -sideWidth - camH;
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3] = (short) (sx + negW * dX - origin[0]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 1] = (short) (sy + camOff - origin[1]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 2] = (short) (sz + negW * dZ - origin[2]);
						shortTexCoords[vertsPerSeg * local + vertexGroup << 1] = 0;
						shortTexCoords[(vertsPerSeg * local + vertexGroup << 1) + 1] = edgeFlag;
						++vertexGroup;
						negCam = -camH;
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3] = (short) (sx + negCam * dX - origin[0]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 1] = (short) (sy + camOff - origin[1]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 2] = (short) (sz + negCam * dZ - origin[2]);
						shortTexCoords[vertsPerSeg * local + vertexGroup << 1] = 32767;
						shortTexCoords[(vertsPerSeg * local + vertexGroup << 1) + 1] = edgeFlag;
						++vertexGroup;
						float camH2 = camH;
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3] = (short) (sx + camH2 * dX - origin[0]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 1] = (short) (sy + camOff - origin[1]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 2] = (short) (sz + camH2 * dZ - origin[2]);
						shortTexCoords[vertsPerSeg * local + vertexGroup << 1] = 32767;
						shortTexCoords[(vertsPerSeg * local + vertexGroup << 1) + 1] = edgeFlag;
						++vertexGroup;
						float posW = camH + sideWidth;
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3] = (short) (sx + posW * dX - origin[0]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 1] = (short) (sy + camOff - origin[1]);
						shortPositions[(vertsPerSeg * local + vertexGroup) * 3 + 2] = (short) (sz + posW * dZ - origin[2]);
						shortTexCoords[vertsPerSeg * local + vertexGroup << 1] = 0;
						shortTexCoords[(vertsPerSeg * local + vertexGroup << 1) + 1] = edgeFlag;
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
					float tabX = heightCur + 20.0f * (local & 7);
					if ((local & 1) == 0) {
						negCam = -tabX;
						tabX = negCam - tabWidth;
					}
					int vb = local * vertsPerSeg;
					float tabX2 = tabX;
					shortPositions[vb * 3] = (short) (pointX + tabX2 * perpX - origin[0]);
					shortPositions[vb * 3 + 1] = (short) (pointY + offsetCur - origin[1]);
					shortPositions[vb * 3 + 2] = (short) (pointZ + tabX2 * perpZ - origin[2]);
					shortTexCoords[vb << 1] = 26200;
					shortTexCoords[(vb << 1) + 1] = 0;
					float midX = tabX + 0.5f * tabWidth;
					shortPositions[(vb + 1) * 3] = (short) (pointX + midX * perpX - origin[0]);
					shortPositions[(vb + 1) * 3 + 1] = (short) (pointY + offsetCur + tabHeight - origin[1]);
					shortPositions[(vb + 1) * 3 + 2] = (short) (pointZ + midX * perpZ - origin[2]);
					shortTexCoords[vb + 1 << 1] = 32767;
					shortTexCoords[(vb + 1 << 1) + 1] = '\u1000';
					float endX = tabX + tabWidth;
					shortPositions[(vb + 2) * 3] = (short) (pointX + endX * perpX - origin[0]);
					shortPositions[(vb + 2) * 3 + 1] = (short) (pointY + offsetCur - origin[1]);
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
		TriangleStripArray ts = new TriangleStripArray(rawX0, rawY0);
		VertexBuffer surfaceBuffer;
		(surfaceBuffer = new VertexBuffer()).setDefaultColor(-1);
		surfacePositionArray.set(0, surfaceVertexCount, faceIndices0);
		surfaceBuffer.setPositions(surfacePositionArray, scale / 16.0f, pointX0);
		normals0.set(0, surfaceVertexCount, faceIndices1);
		surfaceBuffer.setTexCoords(0, normals0, 3.0518044E-5f, pointY0);
		surfaceColorArray.set(0, surfaceVertexCount, faceFlags0);
		surfaceBuffer.setColors(surfaceColorArray);
		colors0.set(0, surfaceVertexCount, faceIndices2);
		surfaceBuffer.setNormals(colors0);
		TriangleStripArray tsEdge = new TriangleStripArray(edgeStripIndices, edgeStripLengths);
		VertexBuffer edgeBuffer;
		(edgeBuffer = new VertexBuffer()).setDefaultColor(-1);
		edgePositionArray.set(0, edgeVertexCount, edgePositions);
		edgeBuffer.setPositions(edgePositionArray, scale / 16.0f, edgeOffsets);
		edgeTexCoordArray.set(0, edgeVertexCount, edgeTexCoords);
		edgeBuffer.setTexCoords(0, edgeTexCoordArray, 3.0518044E-5f, edgeUvOffsets);
		edgeColorArray.set(0, edgeVertexCount, edgeColors);
		edgeBuffer.setColors(edgeColorArray);
		TriangleStripArray tsMarker = new TriangleStripArray(markerStripIndices, markerStripLengths);
		VertexBuffer markerBuffer;
		(markerBuffer = new VertexBuffer()).setDefaultColor(-1);
		markerPositionArray.set(0, markerVertexCount, faceIndices6);
		markerBuffer.setPositions(markerPositionArray, scale / 16.0f, markerOffsets);
		markerTexCoordArray.set(0, markerVertexCount, faceIndices7);
		markerBuffer.setTexCoords(0, markerTexCoordArray, 3.0518044E-5f, markerUvOffsets);
		markerColorArray.set(0, markerVertexCount, faceFlags2);
		markerBuffer.setColors(markerColorArray);
		if (segmentIndex >= 0 && segmentIndex < meshes2.length && segmentIndex < meshOffsets.length) {
			meshOffsets[segmentIndex][0] = offsetX;
			meshOffsets[segmentIndex][1] = offsetY;
			meshOffsets[segmentIndex][2] = offsetZ;
			meshes2[segmentIndex][0] = new Mesh(surfaceBuffer, ts, iceLocal);
			meshes2[segmentIndex][1] = new Mesh(edgeBuffer, tsEdge, edgeLocal);
			meshes2[segmentIndex][2] = new Mesh(markerBuffer, tsMarker, markerLocal);
			for (int meshIndex = 0; meshIndex < meshes2[segmentIndex].length; meshIndex++) {
				if (meshes2[segmentIndex][meshIndex] != null) {
					Transformable transformable = meshes2[segmentIndex][meshIndex];
					float offsetZ2 = meshOffsets[segmentIndex][2];
					float offsetX2 = meshOffsets[segmentIndex][0];
					float offsetY2 = meshOffsets[segmentIndex][1];
					float transX = offsetX2;
					float transZ = offsetZ2;
					Mesh mesh = (Mesh) transformable;
					transformable.setTranslation(transZ, transX, offsetY2);
					setRotation(meshes2[segmentIndex][meshIndex], 0.0f, 90.0f, 90.0f);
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

}
