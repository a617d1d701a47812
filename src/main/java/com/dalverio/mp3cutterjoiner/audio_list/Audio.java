/*
 * Declares an empty class with no fields or methods.
 */
package com.dalverio.mp3cutterjoiner.audio_list;

public class Audio {
}
