/*
 * Names three light phases as enum constants: red, yellow, green.
 */
package Controller;

public enum State {
    REDLIGHT,
    YELLOWLIGHT,
    GREENLIGHT
}
