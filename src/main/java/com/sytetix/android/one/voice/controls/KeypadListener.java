package com.sytetix.android.one.voice.controls;

/**
 * Hears the keys of a {@link KeypadView}.
 */
public interface KeypadListener {

    /**
     * @param keypadType 0 for the dialer's keypad, 1 for the in-call keypad, 2 for a long press
     *                   (0 then stands for plus, star for the pause comma)
     * @param key        0 to 9, 10 for star, 11 for hash
     */
    void keyPressed(int keypadType, int key);
}
