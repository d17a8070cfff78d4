/* Plain stand-in for JSR-184 M3G Texture2D: the image is ignored; not the real renderer. */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    /**
     * The real Texture2D throws on a null or non-power-of-two image.
     */
    public Texture2D(Image2D image) {
    }
}
