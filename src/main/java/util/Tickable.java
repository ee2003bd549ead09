package util;

/**
 * The common type of the canvas and the level in play; Sound keeps the one it is given.
 */
public interface Tickable {
}
