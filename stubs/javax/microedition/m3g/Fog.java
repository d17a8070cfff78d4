/* Plain stand-in for JSR-184 M3G Fog: settings ignored; not the real renderer. */
package javax.microedition.m3g;

public class Fog extends Object3D {
    public void setColor(int rgb) {
    }

    /**
     * Ignored, while real Fog sets linear distances.
     */
    public void setLinear(float near, float far) {
    }
}
