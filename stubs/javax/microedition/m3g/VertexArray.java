/* Plain stand-in for JSR-184 M3G VertexArray: values ignored; not the real renderer. */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    /**
     * Unchecked, while real M3G throws outside 2–4 components or 1–2 bytes.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
    }

    public void set(int firstVertex, int numVertices, short[] values) {
    }
}
