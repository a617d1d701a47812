/*
 * Callbacks through which CircleBar reports swept angle over maximum sweep on press, drag and
 * release.
 */
package com.dalverio.mp3cutterjoiner.amplier;

public interface OnCircleBarRotatingListener {
    void selected(float progress);
    void onStart(float progress);
    void onRelease(float progress);
}
