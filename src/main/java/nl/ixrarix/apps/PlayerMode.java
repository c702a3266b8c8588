/*
 * Player mode with a single constant, STREAM.
 */
package nl.ixrarix.apps;

public enum PlayerMode {
    STREAM
}
