/* Plain stand-in for JSR-184 M3G Camera: projection ignored; not the real renderer. */
package javax.microedition.m3g;

public class Camera extends Node {
    /**
     * Ignored, while the real Camera sets its projection.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
