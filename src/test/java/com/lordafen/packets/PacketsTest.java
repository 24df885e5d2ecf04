/*
 * Tests the UDP server end to end over loopback. Helpers pick a port, start a Server directly or
 * through Packets, answer its input dialogs by finding the Swing option panes and clicking them,
 * and collect every datagram a socket gets until half a second passes with none. The tests check
 * the startup console text, join replies and refusal codes, and leave notices. They also check
 * input-line editing through the key listener, and that closing the window sends 000 to each
 * online player.
 */
package com.lordafen.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class PacketsTest {

	/**
	 * Binds an ephemeral UDP port, reads its number and releases it for a server to take.
	 */
	static int freePort() throws Exception {
		try(DatagramSocket s = new DatagramSocket()) {
			return s.getLocalPort();
		}
	}

	/**
	 * The Game gets no server for its window handler, and tests read port, seed, onlinePlayers and
	 * game back from the returned Server.
	 */
	static Server server(int maxPlayers) throws Exception {
		Server server = new Server(new Game(null), maxPlayers, freePort());
		server.start();
		return server;
	}

	static DatagramSocket player() throws Exception {
		// The socket is bound to loopback so replies come back here, and its 500 ms timeout is
		// what ends received.
		DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		s.setSoTimeout(500);
		return s;
	}

	static void send(DatagramSocket s, int port, String message) throws Exception {
		// The char count is used as the byte count, so messages are expected to be single-byte
		// ASCII as they are here.
		s.send(new DatagramPacket(message.getBytes(), message.length(), InetAddress.getLoopbackAddress(), port));
	}

	// what the socket receives until nothing comes for half a second
	static List<String> received(DatagramSocket s) throws Exception {
		List<String> got = new ArrayList<String>();
		try {
			while(true) {
				// Each datagram gets its own 1024-byte buffer, and only getLength bytes are
				// decoded, so unused buffer bytes never reach the string.
				DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
				s.receive(packet);
				got.add(new String(packet.getData(), 0, packet.getLength()));
			}
		} catch (SocketTimeoutException e) {
			// The timeout is the only way out of the loop, so an empty list means nothing arrived
			// within 500 ms.
			return got;
		}
	}

	static List<String> ask(DatagramSocket s, int port, String message) throws Exception {
		send(s, port, message);
		return received(s);
	}

	/**
	 * Searches the component tree depth-first, and a child matching the type is returned before
	 * its own children are searched; null means no match anywhere.
	 */
	static <T> T find(Container c, Class<T> type) {
		for(Component child : c.getComponents()) {
			if(type.isInstance(child)) {
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type) : null;
			if(found != null) {
				return found;
			}
		}
		return null;
	}

	// waits for the input dialog asking the question, types the answer and presses OK
	static void answer(String question, String answer) throws Exception {
		// Polls up to 200 times at 50 ms, about ten seconds, for a showing dialog whose option
		// pane message equals the question.
		for(int tries = 0; tries < 200; tries++) {
			for(Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((JDialog) w, JOptionPane.class) : null;
				if(pane != null && question.equals(pane.getMessage())) {
					// The text is set and the first button in the pane clicked on the event
					// thread, and invokeAndWait blocks until both are done.
					SwingUtilities.invokeAndWait(() -> {
						find(pane, JTextField.class).setText(answer);
						find(pane, JButton.class).doClick();
					});
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog asked " + question);
	}

	// starts a server in a new window, answering the dialogs with the default max players and the port
	static Game start(int port) throws Exception {
		Game game = new Game(null);
		// Packets.start runs on its own thread so this one is free to answer the dialogs it shows.
		new Thread(() -> new Packets().start(game)).start();
		// An empty answer makes the console report an invalid max and fall back to 4.
		answer("Max Players?", "");
		answer("Server Port?", port + "");
		// Waits up to 100 times 50 ms for the eight startup lines, indexes 0 to 7, that the tests
		// read.
		for(int tries = 0; tries < 100 && game.console.size() < 8; tries++) {
			Thread.sleep(50);
		}
		return game;
	}

	@Test
	public void startAsksMaxPlayersAndPortThenAnswersPingOnThatPort() throws Exception {
		int port = freePort();
		Game game = start(port);
		try(DatagramSocket s = player()) {
			assertEquals(List.of("pong"), ask(s, port, "ping"));
		}
		assertTrue(game.console.get(0).startsWith("Your LOCAL server ip is: "));
		assertEquals(List.of("", "This server is compatible with GNSP v0.6a-ALPHA or Build 07!",
				"Other client versions will not work with this server!", "",
				"Not valid max players. Setting to 4.", "Port set to " + port + ".", "Running on port " + port + "..."),
				game.console.subList(1, 8));
		// a second server on the same port says it can't open it, and doesn't say it runs
		assertEquals(List.of("Port set to " + port + ".", "Could not open port " + port + ": Address already in use"),
				start(port).console.subList(6, 8));
	}

	@Test
	public void joinTellsEachSideOfTheOtherAndSendsTheSeed() throws Exception {
		Server server = server(4);
		try(DatagramSocket alice = player(); DatagramSocket bob = player()) {
			// A join is 000 followed by 06 and the name, and the joiner gets 019 followed by the
			// server seed.
			assertEquals(List.of("019" + server.seed), ask(alice, server.port, "00006alice"));
			// Bob first hears 005 with the name already online, then the seed reply, while alice
			// is told 005bob.
			assertEquals(List.of("005alice", "019" + server.seed), ask(bob, server.port, "00006bob"));
			assertEquals(List.of("005bob"), received(alice));
			assertTrue(server.game.console.get(3).startsWith("bob[/127.0.0.1:" + bob.getLocalPort() + "] has joined!"));
		}
	}

	@Test
	public void joinRefusesOtherBuildsNamesOnlineAndAFullServer() throws Exception {
		Server server = server(2);
		try(DatagramSocket alice = player(); DatagramSocket bob = player(); DatagramSocket other = player()) {
			ask(alice, server.port, "00006alice");
			// A bare 000 with nothing after it gets no reply.
			assertEquals(List.of(), ask(other, server.port, "000"));
			// 07 gets 004 and 05 gets 003, and a name already online gets 001 even in another
			// letter case.
			assertEquals(List.of("004"), ask(other, server.port, "00007bob"));
			assertEquals(List.of("003"), ask(other, server.port, "00005bob"));
			assertEquals(List.of("001"), ask(other, server.port, "00006ALICE"));
			ask(bob, server.port, "00006bob");
			// With a maximum of 2 and two players online, a third join gets 002.
			assertEquals(List.of("002"), ask(other, server.port, "00006carol"));
			assertEquals(List.of("alice", "bob"), server.onlinePlayers);
		}
	}

	@Test
	public void leaveFromTheJoinedAddressTellsTheOthers() throws Exception {
		Server server = server(4);
		try(DatagramSocket alice = player(); DatagramSocket bob = player()) {
			ask(alice, server.port, "00006alice");
			ask(bob, server.port, "00006bob");
			received(alice);
			// A leave for alice sent from bob's address gets no reply and leaves the list
			// unchanged.
			assertEquals(List.of(), ask(bob, server.port, "001alice"));
			assertEquals(List.of("alice", "bob"), server.onlinePlayers);
			send(alice, server.port, "001alice");
			// The leave from alice's own address removes her and tells the others 006 with her
			// name.
			assertEquals(List.of("006alice"), received(bob));
			assertEquals(List.of("bob"), server.onlinePlayers);
			assertTrue(server.game.console.get(4).startsWith("alice[/127.0.0.1:" + alice.getLocalPort() + "] has disconnected."));
		}
	}

	@Test
	public void typingAddsToTheInputLineAndLessThanRemovesTheLast() throws Exception {
		Game game = new Game(null);
		// Trace: < on empty text changes nothing, ab then < leaves a, c then < leaves a again, <
		// empties it, and d gives d.
		for(char c : "<ab<c<<d".toCharArray()) {
			game.getKeyListeners()[0].keyTyped(new KeyEvent(game, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
		}
		assertEquals("d", game.text);
		// No blink thread was started, so showLine being true comes from the key handling.
		assertTrue(game.showLine);
	}

	@Test
	public void closingTheWindowSendsZeroToEveryPlayerOnline() throws Exception {
		int port = freePort();
		new Thread(() -> Packets.main(new String[0])).start();
		answer("Max Players?", "2");
		answer("Server Port?", port + "");
		try(DatagramSocket alice = player(); DatagramSocket bob = player()) {
			// Pings for up to ten half-second rounds until the server, started on another thread,
			// answers.
			for(int tries = 0; tries < 10 && ask(alice, port, "ping").isEmpty(); tries++);
			ask(alice, port, "00006alice");
			ask(bob, port, "00006bob");
			received(alice);
			// The first showing frame is taken as the server window.
			Frame closed = Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
			// windowClosing ends in System.exit(0): refuse it, so that this JVM lives on
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission perm) {}

				@Override
				public void checkExit(int status) {
					throw new SecurityException("exit " + status);
				}
			});
			try {
				// Dispatching WINDOW_CLOSING runs the window listener on this thread, so the
				// refused exit surfaces here as a SecurityException.
				assertThrows(SecurityException.class, () -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
			} finally {
				System.setSecurityManager(null);
			}
			// Each online player got 000 before the exit call was refused.
			assertEquals(List.of("000"), received(alice));
			assertEquals(List.of("000"), received(bob));
		}
	}

}
