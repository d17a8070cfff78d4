/* Plain stand-in for JSR-184 M3G Transform: the matrix is not computed; not the real renderer. */
package javax.microedition.m3g;

public class Transform {
    public void setIdentity() {
    }

    /**
     * Ignored, while the real Transform multiplies in a translation.
     */
    public void postTranslate(float x, float y, float z) {
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }
}
