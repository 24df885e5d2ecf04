/*
 * On window close, sends "000" to every online player through the server's socket, then ends the
 * JVM; while server is still null nothing is sent.
 */
package com.lordafen.packets;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class WindowHandler extends WindowAdapter {
	
	Game game;
	Server server;
	
	public WindowHandler(Game game, Server server) {
		this.game = game;
		this.server = server;
	}
	
	@Override
	public void windowClosing(WindowEvent e) {
		if(server!=null) {
			for(int i=0;i<server.onlinePlayers.size();i++) {
				server.sendData("000".getBytes(),server.onlinePlayersIP.get(i),game.stringtoint(server.onlinePlayersPort.get(i)));
			}
		}
		System.exit(0);
	}

}
