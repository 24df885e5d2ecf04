/*
 * Shows a server console in a fixed 640 by 480 black window, with lines passed to addToConsole
 * drawn above the typed input line. The constructor builds the window and wires keys and window
 * events to handlers. Calling start then shows the window and runs a thread that flips showLine
 * every half second, so the underscore cursor blinks.
 */
package com.lordafen.packets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Game extends JPanel implements Runnable {
	
	JFrame frame;
	WindowHandler windowHandler;
	List<String> console = new ArrayList<String>();
	volatile String text = "";
	volatile boolean showLine = false;
	
	public Game(Server server) {
		setPreferredSize(new Dimension(640, 480));
		setBackground(Color.BLACK);
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		setFocusable(true);
		addKeyListener(new InputHandler(this));
		frame = new JFrame("Packets Server");
		frame.add(this);
		frame.pack();
		frame.setResizable(false);
		frame.setLocationRelativeTo(null);
		windowHandler = new WindowHandler(this, server);
		frame.addWindowListener(windowHandler);
	}
	
	public void start() {
		frame.setVisible(true);
		requestFocusInWindow();
		new Thread(this).start();
	}
	
	@Override
	public void run() {
		while(true) {
			showLine = !showLine;
			repaint();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
	
	public void addToConsole(String line) {
		synchronized(console) {
			console.add(line);
		}
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setColor(Color.WHITE);
		int lineHeight = g.getFontMetrics().getHeight();
		// One row is kept back for the input line, so a 480-pixel panel with 16-pixel lines gives
		// 480/16 - 1 = 29 console rows.
		int rows = getHeight() / lineHeight - 1;
		int y = lineHeight;
		synchronized(console) {
			// Only the newest rows lines are drawn, and max keeps the start at 0 when there are
			// fewer lines than rows.
			for(String line : console.subList(Math.max(0, console.size() - rows), console.size())) {
				g.drawString(line, 4, y);
				y += lineHeight;
			}
		}
		g.drawString(text + (showLine ? "_" : ""), 4, y);
	}
	
	public int stringtoint(String s) {
		return new Packets().stringtoint(s);
	}

}
