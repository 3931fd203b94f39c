package com.velronia.syncrify.client;

import javax.swing.JFrame;

/**
 * The client's main window, the parent of its dialogs. This program opens none, so dialogs
 * shown from here have no parent frame.
 */
public class MainWindow {

	private static JFrame frame = null;

	/**
	 * @return the open main frame, null while none is open
	 */
	public static JFrame getFrame() {
		return frame;
	}
}
