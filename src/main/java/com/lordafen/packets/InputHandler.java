/*
 * Edits the shared game.text buffer from typed characters: '<' deletes the last character, and any
 * character other than '<' or '>' is appended and turns on showLine.
 */
package com.lordafen.packets;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class InputHandler implements KeyListener {
	
	Game game;
	
	public InputHandler(Game game) {
		this.game = game;
	}

	@Override
	public void keyPressed(KeyEvent e) {}

	@Override
	public void keyReleased(KeyEvent e) {}

	@Override
	public void keyTyped(KeyEvent e) {
		if(e.getKeyChar()=='<'||e.getKeyChar()=='>') {
		    // The length check keeps substring from getting an end index of -1 on an empty buffer.
		    if(e.getKeyChar()=='<' && game.text.length()!=0) {
		    	game.text = game.text.substring(0, game.text.length()-1);
		    } else if(e.getKeyChar()=='>') {
		    	int index = game.text.length();
		    }
		} else {
			game.text = game.text + e.getKeyChar();
			game.showLine = true;
		}
	}
	
}
