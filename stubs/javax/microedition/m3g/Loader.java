/* Plain stand-in for JSR-184 M3G Loader: a PNG gives a sized Image2D, anything else a blank World; not the real renderer. */
package javax.microedition.m3g;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class Loader {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in != null) {
            DataInputStream data = new DataInputStream(in);
            try {
                byte[] head = new byte[16];
                data.readFully(head);
                boolean png = true;
                for (int i = 0; i < PNG.length; i++) {
                    png &= head[i] == PNG[i];
                }
                if (png) {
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
}
