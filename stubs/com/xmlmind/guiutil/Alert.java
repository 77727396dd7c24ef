// Stand-in for XMLmind XML Editor, which is not available here.
package com.xmlmind.guiutil;

import java.awt.Component;

import javax.swing.JOptionPane;

public class Alert {

	public static void showError(Component parent, String title, String[] messages) {
		JOptionPane.showMessageDialog(parent, messages, title, JOptionPane.ERROR_MESSAGE);
	}

}
