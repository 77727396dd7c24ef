/*
 * Runs CirceAction against the local CirceServer, started once on port 18765 with app id test-app
 * and key test-key. importFile copies chapter.docx under a chosen name into a temporary book/DOCX
 * folder. A Swing timer polls every 200 ms and answers the dialog the action shows: a file chooser
 * gets that file selected and approved. A message pane has its title and joined lines stored in
 * alerts, and its window is closed. importsDocx expects a TEI book/XML/chapter.xml shown in the
 * App with no alert. reportsFailures expects one alert for a .doc input and one for the 403 caused
 * by a wrong key.
 */
package fr.lorvetor.certic.xml.xxe.circe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import circe.CirceServer;
import com.xmlmind.xmleditapp.kit.App;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.*;

import org.apache.commons.io.FileUtils;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class CirceActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<String> alerts = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		CirceServer.main(new String[] {"18765", "test-app", "test-key"});
	}

	@Test
	public void importsDocx() throws Exception {
		App app = importFile("chapter.docx", "test-key");
		File xml = new File(tmp.getRoot(), "book/XML/chapter.xml");
		String text = FileUtils.readFileToString(xml, "UTF-8");
		assertTrue(text, text.contains("<TEI") && text.contains("Hello Circe world."));
		assertEquals(xml.getPath(), app.getTitle());
		assertEquals(0, alerts.size());
	}

	@Test
	public void reportsFailures() throws Exception {
		importFile("old.doc", "test-key");
		importFile("chapter.docx", "wrong-key");
		assertTrue(alerts.get(0), alerts.get(0).startsWith("Échec de l'import ERROR : old.doc : Unknown input format doc"));
		assertTrue(alerts.get(1), alerts.get(1).startsWith("Une erreur est survenue Server returned HTTP response code: 403"));
	}

	private App importFile(String name, String apiKey) throws Exception {
		File file = new File(tmp.getRoot(), "book/DOCX/" + name);
		// The bytes are always those of chapter.docx, so old.doc is rejected only for its .doc
		// name.
		FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("/chapter.docx"), file);
		CirceAction action = new CirceAction();
		action.setEndPoint("http://localhost:18765");
		action.setApiKey(apiKey);
		action.setAppId("test-app");
		action.setPipelineId("tei");
		App app = new App();
		action.setApp(app);
		Timer timer = new Timer(200, event -> {
			for (Window window : Window.getWindows()) {
				// Only the first component of a showing dialog's content pane is checked for a
				// chooser or message pane.
				Object dialog = window.isShowing() && window instanceof JDialog ? ((JDialog) window).getContentPane().getComponent(0) : null;
				if (dialog instanceof JFileChooser) {
					((JFileChooser) dialog).setSelectedFile(file);
					((JFileChooser) dialog).approveSelection();
				} else if (dialog instanceof JOptionPane) {
					alerts.add(((JDialog) window).getTitle() + " " + String.join(" ", (String[]) ((JOptionPane) dialog).getMessage()));
					window.dispose();
				}
			}
		});
		timer.start();
		action.doIt();
		timer.stop();
		return app;
	}

}
