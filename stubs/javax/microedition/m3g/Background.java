/* Plain stand-in for JSR-184 M3G Background: keeps the clear colour, has no image; not the real renderer. */
package javax.microedition.m3g;

public class Background extends Object3D {
    public static final int BORDER = 32;
    public static final int REPEAT = 33;

    int color;

    public void setColor(int argb) {
        color = argb;
    }

    public Image2D getImage() {
        return null;
    }

    /**
     * Ignored, while real M3G then leaves the colour uncleared.
     */
    public void setColorClearEnable(boolean enable) {
    }

    public void setDepthClearEnable(boolean enable) {
    }

    public void setImageMode(int modeX, int modeY) {
    }

    public void setCrop(int x, int y, int width, int height) {
    }
}
