package com.almedor.mer_owolk;

/**
 * How the player reaches its tracks.
 */
public enum PlayerType {
    STREAM
}
