/* Plain stand-in for JSR-184 M3G Appearance: settings ignored; not the real renderer. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    /**
     * Ignored, while the real Appearance keeps each component.
     */
    public void setCompositingMode(CompositingMode mode) {
    }

    public void setLayer(int layer) {
    }

    public void setPolygonMode(PolygonMode mode) {
    }

    public void setTexture(int index, Texture2D texture) {
    }
}
