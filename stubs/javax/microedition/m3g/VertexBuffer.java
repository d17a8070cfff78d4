/* Plain stand-in for JSR-184 M3G VertexBuffer: arrays ignored; not the real renderer. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    /**
     * Ignored, while real M3G requires three-component positions.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }

    public void setNormals(VertexArray normals) {
    }

    public void setColors(VertexArray colors) {
    }

    public void setDefaultColor(int argb) {
    }
}
