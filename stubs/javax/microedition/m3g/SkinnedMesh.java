/* Plain stand-in for JSR-184 M3G SkinnedMesh: a blank mesh with an empty skeleton group; not the real renderer. */
package javax.microedition.m3g;

public class SkinnedMesh extends Mesh {
    private Group skeleton = new Group();

    /**
     * The real class requires vertices and a skeleton.
     */
    SkinnedMesh() {
        super(null, null, new Appearance());
    }

    public Group getSkeleton() {
        return skeleton;
    }

    public Object3D duplicate() {
        SkinnedMesh copy = (SkinnedMesh) super.duplicate();
        copy.skeleton = (Group) skeleton.duplicate();
        return copy;
    }
}
