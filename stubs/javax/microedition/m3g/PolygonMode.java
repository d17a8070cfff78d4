/* Plain stand-in for JSR-184 M3G PolygonMode: settings ignored; not the real renderer. */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;

    /**
     * Ignored, while real M3G culls the chosen faces.
     */
    public void setCulling(int mode) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
