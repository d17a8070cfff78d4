/* Plain stand-in for JSR-184 M3G TriangleStripArray: indices ignored; not the real renderer. */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    /**
     * Unchecked, while real M3G throws on bad arrays.
     */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
    }
}
