/*
 * Plain stand-in for JSR-184 M3G Loader: a PNG gives a sized Image2D; an M3G file's uncompressed sections give
 * their World and Mesh objects (user IDs, translations, scales, children) with the vertex and index buffers
 * they reference, any other object skipped by its length; a missing file gives a blank World. Not the real
 * renderer.
 */
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Vector;

public class Loader {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final byte[] M3G = {(byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, '\r', '\n', 0x1A, '\n'};

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in != null) {
            DataInputStream data = new DataInputStream(in);
            try {
                byte[] head = new byte[16];
                data.readFully(head, 0, M3G.length);
                if (startsWith(head, M3G)) {
                    return readM3G(data);
                }
                data.readFully(head, M3G.length, 4);
                if (startsWith(head, PNG)) {
                    // IHDR width and height: big-endian ints at bytes 16..23
                    int width = data.readInt();
                    return new Object3D[] {new Image2D(width, data.readInt())};
                }
            } catch (EOFException e) {
                // too short to be a PNG
            } finally {
                data.close();
            }
        }
        World world = new World();
        world.blank = true;
        return new Object3D[] {world};
    }

    private static boolean startsWith(byte[] head, byte[] identifier) {
        for (int i = 0; i < identifier.length; i++) {
            if (head[i] != identifier[i]) {
                return false;
            }
        }
        return true;
    }

    /** Reads the sections after the file identifier; returns the objects that no other object references. */
    private static Object3D[] readM3G(DataInputStream data) throws IOException {
        Vector<Object3D> objects = new Vector<Object3D>();
        objects.addElement(null); // index 0 is null
        HashSet<Object3D> referenced = new HashSet<Object3D>();
        int compression;
        while ((compression = data.read()) >= 0) {
            int sectionLength = readInt(data);
            if (compression != 0) {
                throw new IOException("compressed M3G section");
            }
            readInt(data); // uncompressed length
            byte[] section = new byte[sectionLength - 13];
            data.readFully(section);
            readInt(data); // checksum
            DataInputStream objectData = new DataInputStream(new ByteArrayInputStream(section));
            int type;
            while ((type = objectData.read()) >= 0) {
                byte[] body = new byte[readInt(objectData)];
                objectData.readFully(body);
                objects.addElement(readObject(type, new DataInputStream(new ByteArrayInputStream(body)), objects, referenced));
            }
        }
        Vector<Object3D> roots = new Vector<Object3D>();
        for (Object3D object : objects) {
            if (object != null && !referenced.contains(object)) {
                roots.addElement(object);
            }
        }
        return roots.toArray(new Object3D[roots.size()]);
    }

    /** One object of the types the stand-in keeps; null (the header, and any other type) for the rest. */
    private static Object3D readObject(int type, DataInputStream in, Vector<Object3D> objects, HashSet<Object3D> referenced)
            throws IOException {
        switch (type) {
            case 20: // VertexArray: the values are not kept
                return readObject3D(in, new VertexArray(1, 3, 1), objects, referenced);
            case 21: { // VertexBuffer: the arrays it references are not kept
                Object3D vertices = readObject3D(in, new VertexBuffer(), objects, referenced);
                in.skipBytes(4); // default colour
                reference(in, objects, referenced); // positions
                in.skipBytes(4 * 4); // their bias and scale
                reference(in, objects, referenced); // normals
                reference(in, objects, referenced); // colours
                for (int count = readInt(in); count > 0; count--) {
                    reference(in, objects, referenced); // texture coordinates
                    in.skipBytes(4 * 4);
                }
                return vertices;
            }
            case 11: // TriangleStripArray
                return readObject3D(in, new TriangleStripArray(new int[] {0, 0, 0}, new int[] {3}), objects, referenced);
            case 14: { // Mesh: its node data come first, but the constructor takes what follows them
                in.mark(0);
                readNode(in, new Group(), objects, referenced);
                VertexBuffer vertices = (VertexBuffer) reference(in, objects, referenced);
                in.skipBytes(4); // one submesh
                Mesh mesh = new Mesh(vertices, (IndexBuffer) reference(in, objects, referenced), (Appearance) reference(in, objects, referenced));
                in.reset();
                readNode(in, mesh, objects, referenced);
                return mesh;
            }
            case 22: { // World
                World world = new World();
                readNode(in, world, objects, referenced);
                for (int count = readInt(in); count > 0; count--) {
                    Node child = (Node) reference(in, objects, referenced);
                    if (child != null) { // a child of a skipped type
                        world.addChild(child);
                    }
                }
                world.setActiveCamera((Camera) reference(in, objects, referenced));
                world.setBackground((Background) reference(in, objects, referenced));
                return world;
            }
            default:
                return null;
        }
    }

    private static Object3D readObject3D(DataInputStream in, Object3D object, Vector<Object3D> objects, HashSet<Object3D> referenced)
            throws IOException {
        object.setUserID(readInt(in));
        for (int count = readInt(in); count > 0; count--) {
            reference(in, objects, referenced); // animation tracks
        }
        for (int count = readInt(in); count > 0; count--) {
            readInt(in); // parameter id
            in.skipBytes(readInt(in));
        }
        return object;
    }

    private static void readNode(DataInputStream in, Node node, Vector<Object3D> objects, HashSet<Object3D> referenced)
            throws IOException {
        readObject3D(in, node, objects, referenced);
        if (in.readBoolean()) {
            node.setTranslation(readFloat(in), readFloat(in), readFloat(in));
            node.setScale(readFloat(in), readFloat(in), readFloat(in));
            node.setOrientation(readFloat(in), readFloat(in), readFloat(in), readFloat(in));
        }
        if (in.readBoolean()) {
            in.skipBytes(16 * 4); // general transform
        }
        node.setRenderingEnable(in.readBoolean());
        in.skipBytes(1 + 1 + 4); // picking, alpha factor, scope
        if (in.readBoolean()) {
            in.skipBytes(1 + 1 + 4 + 4); // alignment targets and references
        }
    }

    private static Object3D reference(DataInputStream in, Vector<Object3D> objects, HashSet<Object3D> referenced) throws IOException {
        Object3D object = objects.elementAt(readInt(in));
        if (object != null) {
            referenced.add(object);
        }
        return object;
    }

    private static int readInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static float readFloat(DataInputStream in) throws IOException {
        return Float.intBitsToFloat(readInt(in));
    }
}
