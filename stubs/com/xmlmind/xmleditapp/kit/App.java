// Stand-in for XMLmind XML Editor, which is not available here.
package com.xmlmind.xmleditapp.kit;

import java.io.File;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;

public class App extends JFrame {

	public App() {
		setSize(800, 600);
		setVisible(true);
	}

	public App getHostComponent() {
		return this;
	}

	public App getOpenDocumentService() {
		return this;
	}

	public void openDocument(URL url, boolean readOnly, Object options) {
		try {
			File file = new File(url.toURI());
			setContentPane(new JTextArea(FileUtils.readFileToString(file, "UTF-8")));
			setTitle(file.getPath());
			validate();
		} catch (Exception e) {
		}
	}

}
