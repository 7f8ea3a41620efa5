/*
 * Declaration order fixes the ordinals, Red 0, Yellow 1, Green 2.
 */
package Controller;

public enum LightState {
    Red,
    Yellow,
    Green
}
