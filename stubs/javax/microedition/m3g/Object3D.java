/* Plain stand-in for JSR-184 M3G (javax.microedition.m3g) Object3D: user id, find and duplicate only; not the real renderer. */
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
    private int userID;

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getUserID() {
        return userID;
    }

    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    public int animate(int time) {
        return 0;
    }

    public Object3D duplicate() {
        try {
            return (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
