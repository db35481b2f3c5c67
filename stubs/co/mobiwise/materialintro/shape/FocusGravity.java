/*
 * Stand-in for MaterialIntroView: where on the target the focus circle sits; CENTER is the
 * target's middle. Written for this project; not the real library.
 */
package co.mobiwise.materialintro.shape;

public enum FocusGravity {
    CENTER
}
