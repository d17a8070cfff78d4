/* Plain stand-in for JSR-184 M3G CompositingMode: settings ignored; not the real renderer. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;

    public void setAlphaWriteEnable(boolean enable) {
    }

    /**
     * Ignored, while real M3G applies the blending mode.
     */
    public void setBlending(int mode) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }
}
