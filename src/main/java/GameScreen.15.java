import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static int[] actorValues;
	private static int game_difficulty_level;
	private static int pause_interval;
	private static byte gameMode;
	
	private static int touchPrevX;
	private static int touchPrevY;
	private static int touchCurrY;
	
	// path control points used to build the centerline
	private static int[] pathX;
	private static int[] pathY;
	
	private static World world;
	
	private static short[] faceIndices0;
	private static short[] faceIndices1;
	private static byte[] faceFlags0;
	private static short[] tile_int_strip;
	private static float[] pointX0;
	private static float[] pointY0;
	
	private static VertexArray surfacePositionArray;
	private static VertexArray normals0;
		
	private static VertexArray surfaceColorArray;
	private static VertexArray texCoordsA;
	
	private static int[] positionX0;
	private static int[] positionY0;
	
	private static short[] cannon_fire_vertices;
	private static short[] cannon_fire_sound;
	private static byte[] crazy_dash_flag;
	private static short[] cannon_fire_strip;
	private static float[] cannon_fire_pointX;
	private static float[] cannon_fire_pointY;
	
	private static VertexArray cannon_fire_vertex_array;
	private static VertexArray ship_state_array;
	private static VertexArray crazy_dash_array;
	
	private static int[] frameList;
	private static int[] cannon_fire_frame;
	
	private static short[] vertexData2;
	private static short[] normalData2;
	private static byte[] colorData2;
	private static short[] stripData2;
	private static float[] pointX2;
	private static float[] pointY2;
	
	private static VertexArray vertexArray2;
	private static VertexArray normalArray2;
	private static VertexArray colorArray2;
	
	private static int[] positionX2;
	private static int[] positionY2;
	
	// meshes
	private static Mesh[] obstacleMeshes; // Indices = 0, 1, 2

	private static Mesh[] decorMeshes; // Indices = 0, 1
	
	private static float[][] centerline;
	
	// Meshes
	private static Mesh crowdMeshB;
	private static Mesh backdropMesh;
	private static Mesh backMesh;
	private static Mesh extraMesh;
	
	private static float stepSize;
	private static float curveScale;
	private static float curveDepth;
	
	private static float offsetX;
	private static float offsetY;
	private static float offsetZ;
	
	// ======================================================================
	// Scene setup
	// ======================================================================
	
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
		Mesh cloud = null;
		
		decorSource = (Mesh)importedWorld.find(18);
		if (decorSource != null) 
		{
			importedWorld.removeChild(decorSource);

			decorMeshes = new Mesh[2];
			for (int i = 0; i < decorMeshes.length; i++) 
			{
				decorMeshes[i] = (Mesh)((Object3D)decorSource).duplicate();
				((Group)world).addChild(decorMeshes[i]);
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
				obstacleMeshes[i] = (Mesh)((Object3D)obstacleSource).duplicate();
				((Group)world).addChild(obstacleMeshes[i]);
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

		cloud = (Mesh)importedWorld.find(31);
		if (cloud != null) 
		{
			importedWorld.removeChild(cloud);
			((Group)world).addChild(cloud);
			cloud.setTranslation(0.0f, 0.0f, 0.0f);

			final Appearance appearance = cloud.getAppearance(0);

			final CompositingMode compositing = new CompositingMode();
			compositing.setDepthTestEnable(true);
			compositing.setDepthWriteEnable(true);
			appearance.setCompositingMode(compositing);

			final PolygonMode polyMode = new PolygonMode();
			polyMode.setPerspectiveCorrectionEnable(true);
			appearance.setPolygonMode(polyMode);

			cloud.setScale(4.5f, 4.5f, 4.5f);
		}
		crowdMeshB = cloud;

		// background layers: drawn first, without depth test
		cloud = (Mesh)importedWorld.find(15);
		if (cloud != null) 
		{
			importedWorld.removeChild(cloud);
			((Group)world).addChild(cloud);
			cloud.setTranslation(0.0f, 0.0f, 0.0f);

			final Appearance appearance = cloud.getAppearance(0);

			final CompositingMode compositing = new CompositingMode();
			compositing.setDepthTestEnable(false);
			compositing.setDepthWriteEnable(false);
			appearance.setLayer(-10);
			appearance.setCompositingMode(compositing);

			final PolygonMode polyMode = new PolygonMode();
			polyMode.setPerspectiveCorrectionEnable(false);
			appearance.setPolygonMode(polyMode);

			cloud.setScale(1.5f, 1.5f, 1.5f);
		}
		backMesh = cloud;

		cloud = (Mesh)importedWorld.find(16);
		if (cloud != null) 
		{
			importedWorld.removeChild(cloud);
			((Group)world).addChild(cloud);
			cloud.setTranslation(0.0f, 0.0f, 0.0f);

			final Appearance appearance = cloud.getAppearance(0);

			final CompositingMode compositing = new CompositingMode();
			compositing.setDepthTestEnable(false);
			compositing.setDepthWriteEnable(false);
			appearance.setLayer(-10);
			appearance.setCompositingMode(compositing);

			final PolygonMode polyMode = new PolygonMode();
			polyMode.setPerspectiveCorrectionEnable(false);
			appearance.setPolygonMode(polyMode);

			cloud.setScale(1.5f, 1.5f, 1.5f);
		}
		extraMesh = cloud;

		cloud = (Mesh)importedWorld.find(17);
		if (cloud != null) 
		{
			importedWorld.removeChild(cloud);
			((Group)world).addChild(cloud);
			cloud.setTranslation(0.0f, 0.0f, 0.0f);

			final Appearance appearance = cloud.getAppearance(0);

			final CompositingMode compositing = new CompositingMode();
			compositing.setDepthTestEnable(true);
			compositing.setDepthWriteEnable(true);
			appearance.setCompositingMode(compositing);

			final PolygonMode polyMode = new PolygonMode();
			polyMode.setPerspectiveCorrectionEnable(true);
			appearance.setPolygonMode(polyMode);

			cloud.setScale(4.5f, 4.5f, 4.5f);
		}
		backdropMesh = cloud;
	}
	
	private static void clearBuffers() 
	{
		positionX0 = null;
		positionY0 = null;
		
		faceIndices0 = null;
		surfacePositionArray = null;
		
		faceIndices1 = null;
		normals0 = null;
		
		faceFlags0 = null;
		surfaceColorArray = null;
		
		tile_int_strip = null;
		texCoordsA = null;
		
		pointX0 = null;
		pointY0 = null;
		
		frameList = null;
		cannon_fire_frame = null;
		
		cannon_fire_vertices = null;
		cannon_fire_vertex_array = null;
		
		cannon_fire_sound = null;
		ship_state_array = null;
		
		crazy_dash_flag = null;
		crazy_dash_array = null;
		
		cannon_fire_strip = null;
		
		cannon_fire_pointX = null;
		cannon_fire_pointY = null;
		
		positionX2 = null;
		positionY2 = null;
		
		vertexData2 = null;
		vertexArray2 = null;
		
		normalData2 = null;
		normalArray2 = null;
		
		colorData2 = null;
		colorArray2 = null;
		
		stripData2 = null;
		
		pointX2 = null;
		pointY2 = null;
	}
	
	/**
	 * Fills the centerline by interpolating pos points between consecutive path control points.
	 */
	private static void buildCurve(final int[] pack, final int count, int pos, final float R, final float T) 
	{
		if (pos < 1) 
		{
			pos = 1;
		}
		
		final float scale = 3.0f;
		float lastX = pack[0];
		float lastY = pack[1];
		float lastZ = pack[2];
		
		stepSize = R / (float)pos;
		curveScale = 1.0f / stepSize;
		curveDepth = T / 16.0f;
		
		centerline[0][0] = lastX;
		centerline[0][1] = lastY;
		centerline[0][2] = lastZ;
		int index = 1;
		
		for (int i = 1; i < count; i++) 
		{
			final float prevX = lastX;
			final float prevY = lastY;
			final float prevZ = lastZ;
			
			lastX = pathX[i] / T * scale;
			lastY = -pathY[i] / T * scale + i * 0.0f / T;
			lastZ = i * R / T;
			
			final float dx = (lastX - prevX) / (float)pos;
			final float dy = (lastY - prevY) / (float)pos;
			final float dz = (lastZ - prevZ) / (float)pos;
			
			for (int j = 1; j <= pos; j++) 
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
}
