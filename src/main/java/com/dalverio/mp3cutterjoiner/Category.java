/*
 * Categories chosen by grid position, so their order must match MainActivity's list.
 */
package com.dalverio.mp3cutterjoiner;

public enum Category {
    CUTTER,
    MERGER,
    AMPLIFIER,
    CONVERTER,
    FETCH_DATA
}
