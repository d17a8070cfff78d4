/* Plain stand-in for JSR-184 M3G Node: parent and rendering flag, alignment ignored; not the real renderer. */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    public static final int ORIGIN = 145;
    public static final int Z_AXIS = 148;

    Group parent;
    private boolean renderingEnabled = true;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    /**
     * Ignored, while real M3G turns the node to its alignment targets.
     */
    public void align(Node reference) {
    }

    public void setAlignment(Node zReference, int zTarget, Node yReference, int yTarget) {
    }

    public Object3D duplicate() {
        Node copy = (Node) super.duplicate();
        copy.parent = null;
        return copy;
    }
}
