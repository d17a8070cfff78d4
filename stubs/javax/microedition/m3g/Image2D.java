/* Plain stand-in for JSR-184 M3G Image2D: only the size of a loaded PNG; not the real renderer. */
package javax.microedition.m3g;

public class Image2D extends Object3D {
    private final int width, height;

    /**
     * Package-private, while the real Image2D constructors are public.
     */
    Image2D(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
