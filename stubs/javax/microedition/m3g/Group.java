/* Plain stand-in for JSR-184 M3G Group: a list of child nodes; not the real renderer. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private Vector<Node> children = new Vector<Node>();

    // A child that already has a parent is moved here (JSR-184 would throw instead).
    public void addChild(Node child) {
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (children.removeElement(child)) {
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++) {
            found = children.elementAt(i).find(userID);
        }
        return found;
    }

    public Object3D duplicate() {
        Group copy = (Group) super.duplicate();
        copy.children = new Vector<Node>();
        for (Node child : children) {
            copy.addChild((Node) child.duplicate());
        }
        return copy;
    }
}
