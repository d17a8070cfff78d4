/* Plain stand-in for JSR-184 M3G World: camera and background kept; a blank loaded world invents the meshes looked up; not the real renderer. */
package javax.microedition.m3g;

public class World extends Group {
    boolean blank;
    Background background;
    private Camera camera;

    public void setActiveCamera(Camera camera) {
        this.camera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        if (found == null && blank) {
            SkinnedMesh mesh = new SkinnedMesh();
            mesh.setUserID(userID);
            addChild(mesh);
            found = mesh;
        }
        return found;
    }
}
