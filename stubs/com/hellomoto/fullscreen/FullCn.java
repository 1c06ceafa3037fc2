package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset maker's full-screen canvas, which no registry serves. It is a plain
 * MIDP Canvas that hands each key code to the game's KEYPRESSED and KEYRELEASED.
 */
public abstract class FullCn extends Canvas {

    public abstract void KEYPRESSED(int code);

    public abstract void KEYRELEASED(int code);

    protected void keyPressed(int code) {
        KEYPRESSED(code);
    }

    protected void keyReleased(int code) {
        KEYRELEASED(code);
    }
}
