/*
 * Starts the game window, then builds the UDP server from dialog answers, printing the local
 * address and falling back to 4 players or port 5005 when an answer is not an integer. The server
 * is handed to game.windowHandler so closing the window can reach it, and its thread starts only
 * if its socket opened.
 */
package com.lordafen.packets;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;

public class Packets {

	private static Server socketServer;
	private Client socketClient;
	private Client client;
	private boolean runServer = true;
	
	public static void main(String[] args) {
		// socketServer is still null here, so Game gets null; start attaches the real server to
		// the window handler later.
		Game game = new Game(socketServer);
		game.start();
		new Packets().start(game);
	}
	
	public void start(Game game) {
		String input = "y";
		if(input.equalsIgnoreCase("y")) {
			runServer = true;
			try {
				InetAddress thisIp = InetAddress.getLocalHost();
				System.out.println("Your LOCAL server ip is: "+thisIp);
				game.addToConsole("Your LOCAL server ip is: " + thisIp);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		} else {
			runServer = false;
		}
		game.addToConsole("");
		game.addToConsole("This server is compatible with GNSP v0.6a-ALPHA or Build 07!");
		game.addToConsole("Other client versions will not work with this server!");
		game.addToConsole("");
		int maxPlayers = stringtoint(JOptionPane.showInputDialog("Max Players?"));
		if(maxPlayers==-256) {
			game.addToConsole("Not valid max players. Setting to 4.");
			maxPlayers = 4;
		} else {
			game.addToConsole("Max players set to " + maxPlayers + ".");
		}
		int port = stringtoint(JOptionPane.showInputDialog("Server Port?"));
		if(port==-256) {
			game.addToConsole("Not valid port. Setting to 5005.");
			port = 5005;
		} else {
			game.addToConsole("Port set to " + port + ".");
		}
		socketServer = new Server(game,maxPlayers,port);
		game.windowHandler.server = socketServer;
		if(socketServer.socket==null) {
			return;
		}
		if(runServer) {
			socketServer.start();
		}
		System.out.println("Running on port "+port+"...");
		game.addToConsole("Running on port "+port+"...");
	}
	
	/**
	 * Any unparsable text, including null from a cancelled dialog, becomes -256, which callers
	 * treat as invalid; a typed "-256" is treated the same.
	 */
	public int stringtoint(String s) {
		int i;
		try
		{
			i = Integer.parseInt(s);
		}
		catch (NumberFormatException exception)
		{
			i = -256;
		}
		return i;
	}

}
