/* Plain stand-in for JSR-184 M3G Light: settings ignored; not the real renderer. */
package javax.microedition.m3g;

public class Light extends Node {
    public void setColor(int rgb) {
    }

    public void setIntensity(float intensity) {
    }

    /**
     * Ignored, while the real Light changes its type.
     */
    public void setMode(int mode) {
    }
}
