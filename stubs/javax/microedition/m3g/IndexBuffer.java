/* Plain stand-in for JSR-184 M3G IndexBuffer: the Mesh parameter type; not the real renderer. */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
