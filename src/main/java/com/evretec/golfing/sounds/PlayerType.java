/*
 * Kinds of player; STREAM is the single constant defined.
 */
package com.evretec.golfing.sounds;

public enum PlayerType {
    STREAM
}
