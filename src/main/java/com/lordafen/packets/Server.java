/*
 * Runs a UDP listener thread that reads text datagrams on one port and acts on their prefix: "000"
 * joins, "001" leaves and "ping" gets "pong". Online players live in three parallel lists (name,
 * address, port as text) that share one index and are changed together. A join is checked for
 * build, capacity and name clash; then newcomer and existing players learn of each other through
 * "005", and a leave sends "006" to those remaining.
 */
package com.lordafen.packets;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Server extends Thread {
	
	DatagramSocket socket;
	Game game;
	List<String> onlinePlayers = new ArrayList<String>();
	List<InetAddress> onlinePlayersIP = new ArrayList<InetAddress>();
	List<String> onlinePlayersPort = new ArrayList<String>();
	int maxPlayers = 4;
	int minPlayers = 2;
	int port;
	int clientBuild = 6;
	int seed = 4;
	
	public Server(Game game,int maxPlayers, int port) {
		this.game = game;
		this.maxPlayers = maxPlayers;
		this.port = port;
		Random random = new Random();
		int range = 1999999999;
		// nextInt(1999999999) yields 0 to 1999999998, so subtracting 999999999 gives a seed from
		// -999999999 to 999999999.
		seed = random.nextInt(range) - 999999999;
		try {
			// If binding fails socket stays null; Packets checks that and never starts this
			// thread.
			socket = new DatagramSocket(port);
		} catch (SocketException e) {
			e.printStackTrace();
			game.addToConsole("Could not open port " + port + ": " + e.getMessage());
		}
	}
	
	@Override
	public void run() {
		while(true) {
			byte[] data = new byte[1024];
			DatagramPacket packet = new DatagramPacket(data, data.length);
			// If receive throws, the buffer stays all zero, the trimmed message is empty and no
			// branch below matches.
			try {
				socket.receive(packet);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// trim strips the trailing zero bytes left in the unused part of the 1024-byte buffer,
			// as well as surrounding spaces.
			String message = new String(packet.getData()).trim();
			// The length check keeps substring(3,5) in range; for "00006Bob" the build is "06" and
			// the name "Bob".
			if(message.startsWith("000") && message.length()>=5) {
				System.out.println("CLIENT[" + packet.getAddress() + ":" + packet.getPort() + "] " + "is attempting to join.");
				game.addToConsole("CLIENT[" + packet.getAddress() + ":" + packet.getPort() + "] " + "is attempting to join.");
				// A build that is not a number parses to -256, which is below clientBuild, so the
				// client gets "003".
				if(game.stringtoint(message.substring(3,5))>clientBuild) {
					System.out.println("CLIENT[" + packet.getAddress() + ":" + packet.getPort() + "] " + "forced disconnect, outdated server.");
					game.addToConsole("CLIENT[" + packet.getAddress() + ":" + packet.getPort() + "] " + "forced disconnect, outdated server");
					sendData("004".getBytes(), packet.getAddress(), packet.getPort());
				} else if(game.stringtoint(message.substring(3,5))<clientBuild) {
					System.out.println("CLIENT[" + packet.getAddress() + ":" + packet.getPort() + "] " + "forced disconnect, outdated client.");
					game.addToConsole("CLIENT[" + packet.getAddress() + ":" + packet.getPort() + "] " + "forced disconnect, outdated client.");
					sendData("003".getBytes(), packet.getAddress(), packet.getPort());
				} else {
					// Capacity is checked before the name, so a full server answers "002" even to
					// a duplicate name.
					if(onlinePlayers.size()<maxPlayers) {
						boolean isOnline = false;
						for(String s : onlinePlayers) {
							if(message.substring(5).equalsIgnoreCase(s)) {
								isOnline = true;
								break;
							}
						}
						if(isOnline) {
							System.out.println("CLIENT[" + packet.getAddress() + ":" + packet.getPort() + "] " + "is already online!");
							game.addToConsole("CLIENT[" + packet.getAddress() + ":" + packet.getPort() + "] " + "is already online!");
							sendData("001".getBytes(),packet.getAddress(),packet.getPort());
						} else {
							System.out.println(message.substring(5) + "[" + packet.getAddress() + ":" + packet.getPort() + "] " + "has joined!");
							game.addToConsole(message.substring(5) + "[" + packet.getAddress() + ":" + packet.getPort() + "] " + "has joined!");
							// Runs before the newcomer is added, so each existing player learns
							// the new name and the newcomer learns every existing name but never
							// its own.
							for(int i=0;i<onlinePlayers.size();i++) {
								sendData(("005"+message.substring(5)).getBytes(),onlinePlayersIP.get(i),game.stringtoint(onlinePlayersPort.get(i)));
								sendData(("005"+onlinePlayers.get(i)).getBytes(),packet.getAddress(),packet.getPort());
							}
							sendData(("019"+seed).getBytes(),packet.getAddress(),packet.getPort());
							onlinePlayers.add(message.substring(5));
							onlinePlayersIP.add(packet.getAddress());
							onlinePlayersPort.add(packet.getPort()+"");
						}
					} else {
						System.out.println("CLIENT[" + packet.getAddress() + ":" + packet.getPort() + "] " + "forced disconnect, too many players.");
						game.addToConsole("CLIENT[" + packet.getAddress() + ":" + packet.getPort() + "] " + "forced disconnect, too many players.");
						sendData("002".getBytes(),packet.getAddress(),packet.getPort());
					}
				}
			}  else if(message.startsWith("001")) {
				int index = -1;
				for(int i=0;i<onlinePlayers.size();i++) {
					// A leave must match the name exactly plus the registered address and port, so
					// only a datagram from that address and port removes the entry.
					if(onlinePlayers.get(i).equals(message.substring(3))
							&& onlinePlayersIP.get(i).equals(packet.getAddress())
							&& onlinePlayersPort.get(i).equals(packet.getPort()+"")) {
						index = i;
						break;
					}
				}
				if(index!=-1) {
					System.out.println(message.substring(3) + "[" + packet.getAddress() + ":" + packet.getPort() + "] " + "has disconnected.");
					game.addToConsole(message.substring(3) + "[" + packet.getAddress() + ":" + packet.getPort() + "] " + "has disconnected.");
					onlinePlayers.remove(index);
					onlinePlayersIP.remove(index);
					onlinePlayersPort.remove(index);
					if(onlinePlayers.size()>=1 && onlinePlayersIP.size()>=1 && onlinePlayersPort.size()>=1) {
						for(int i=0;i<onlinePlayers.size();i++) {
							sendData(("006"+message.substring(3)).getBytes(),onlinePlayersIP.get(i),game.stringtoint(onlinePlayersPort.get(i)));
						}
					}
				}
			}
			if(message.trim().equalsIgnoreCase("ping")) {
				sendData("pong".getBytes(),packet.getAddress(),packet.getPort());
			}
		}
	}
	
	/**
	 * Send failures are printed and swallowed, so callers get no error.
	 */
	public void sendData(byte[] data, InetAddress ipAddress, int port) {
		DatagramPacket packet = new DatagramPacket(data,data.length,ipAddress,port);
		try {
			socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
