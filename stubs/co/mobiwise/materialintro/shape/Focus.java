/*
 * Stand-in for MaterialIntroView: how much of the target the focus circle takes in; MINIMUM is a
 * circle just around the target's shorter side. Written for this project; not the real library.
 */
package co.mobiwise.materialintro.shape;

public enum Focus {
    MINIMUM
}
