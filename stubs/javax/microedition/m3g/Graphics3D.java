/* Plain stand-in for JSR-184 M3G Graphics3D: render only fills the viewport with the background colour; not the real renderer. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;

    private Graphics target;
    private int x, y, width, height;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Called before bindTarget or after releaseTarget, this throws NullPointerException, unlike
     * M3G, which throws IllegalStateException.
     */
    public void render(World world) {
        int color = world.background == null ? 0x000000 : world.background.color;
        target.setColor(color & 0xFFFFFF);
        target.fillRect(x, y, width, height);
    }

    public void releaseTarget() {
        target = null;
    }
}
