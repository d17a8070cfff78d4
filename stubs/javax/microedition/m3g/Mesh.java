/* Plain stand-in for JSR-184 M3G Mesh: one submesh, keeps only its appearance; not the real renderer. */
package javax.microedition.m3g;

public class Mesh extends Node {
    private final Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        appearances = new Appearance[] {appearance};
    }

    public int getSubmeshCount() {
        return appearances.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }
}
