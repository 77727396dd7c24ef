/*
 * Lets the user pick one .docx, .doc or .odt file and builds a job with that file and one
 * transformation named by pipelineId, which CirceClient.sendJob processes. The gzipped tar result
 * is unpacked into an "XML" folder beside the input file's parent folder. The XML file named after
 * the input is then opened in the editor, and any ERROR or WARNING lines from out.log are shown in
 * an alert. The four configuration fields are read directly by doIt, so they must be set through
 * their setters before it runs. Any exception in this flow is logged and reported in an error
 * alert.
 */
package fr.lorvetor.certic.xml.xxe.circe;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.xmlmind.guiutil.Alert;
import com.xmlmind.xmleditapp.kit.AppAction;

import fr.lorvetor.certic.circe.CirceClient;
import fr.lorvetor.certic.circe.CirceJob;
import fr.lorvetor.certic.circe.CirceTransformation;

import java.awt.Cursor;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FilenameUtils;

public class CirceAction extends AppAction {

	/**
	 * Name of the folder created next to the input file's parent folder, where the result archive
	 * is unpacked.
	 */
	private static final String CIRCE_RESULT_FOLDER = "XML";

	private String endPoint;
	private String apiKey;
	private String appId;
	private String pipelineId;

	@Override
	public void doIt() {

		Logger.getLogger(CirceAction.class.getName()).log(Level.INFO, endPoint + "/" + appId + "/" + pipelineId);
		try {
			Logger.getLogger(CirceAction.class.getName()).log(Level.INFO, "Circe Action");
			JFileChooser jfc = new JFileChooser();
			jfc.setMultiSelectionEnabled(false);
			jfc.setFileFilter(new FileFilter() {
				@Override
				public boolean accept(File f) {
					// Matches on the bare suffix with no dot, so a name such as "xdoc" also
					// passes; directories are accepted so the dialog can browse into them.
					return f.getName().toLowerCase().endsWith("docx") || f
							.getName()
							.toLowerCase()
							.endsWith("doc") || f
									.getName()
									.toLowerCase()
									.endsWith("odt") || f.isDirectory();
				}

				@Override
				public String getDescription() {
					return ".docx, .doc, .odt";
				}
			});
			int choice = jfc.showOpenDialog(null);
			if (choice == JFileChooser.APPROVE_OPTION) {

				// Sets the wait cursor later, on the Swing event thread; the default cursor is put
				// back only after the alert step below.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						app.getHostComponent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					}
				});

				File inputFile = jfc.getSelectedFile();
				Logger.getLogger(CirceAction.class.getName()).log(Level.INFO, "selected input file " + inputFile.getAbsolutePath());
				CirceClient circeClient = new CirceClient(endPoint, apiKey, appId);
				CirceJob job = circeClient.makeNewJob();
				job.addTransformation(new CirceTransformation(pipelineId));
				job.addFile(inputFile);
				// The result archive goes to a fresh temporary path, and the job then exposes it
				// through getResultFile.
				circeClient.sendJob(job, File.createTempFile("circe-job", ".tar.gz").getAbsolutePath(), true);
				File resultFile = job.getResultFile();
				Logger.getLogger(CirceAction.class.getName()).log(Level.INFO, resultFile.getAbsolutePath());
				// Grandparent of the input file plus the result folder: for
				// /home/u/docs/in/report.docx this gives /home/u/docs/XML, and the XML opened
				// below is /home/u/docs/XML/report.xml.
				String extractDest = inputFile
						.getParentFile()
						.getParent() + File.separator + CIRCE_RESULT_FOLDER;
				extractCirceResult(resultFile, extractDest);
				String xmlResultFilePath = extractDest + File.separator + FilenameUtils.removeExtension(inputFile.getName()) + ".xml";
				openXMLResultFile(xmlResultFilePath);
				String logFilePath = extractDest + File.separator + "out.log";

				List<LogEntry> logs = readLogEntries(logFilePath);

				List<String> logMessages = new ArrayList<String>();

				// The alert appears only when at least one ERROR or WARNING entry was read.
				if (!logs.isEmpty()) {
					for (LogEntry l : logs) {
						logMessages.add(l.toString());
					}

					Alert.showError(null, "Échec de l'import", logMessages.toArray(new String[0]));
				}

				app.getHostComponent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			}

		} catch (Exception e) {
			Logger.getLogger(CirceAction.class.getName()).log(Level.SEVERE, e.getMessage());
			Alert.showError(null, "Une erreur est survenue", new String[] {e.getMessage()});
		}

	}

	private void openXMLResultFile(String filePath) throws MalformedURLException {
		File f = new File(filePath);
		this.app.getOpenDocumentService().openDocument(f.toURI().toURL(), false, null);
	}

	private void extractCirceResult(File archive, String dest) throws IOException {

		// Gunzips first, then reads tar entries.
		TarArchiveInputStream tarInput = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(archive)));
		TarArchiveEntry currentEntry = tarInput.getNextTarEntry();
		// The canonical form is used so the containment check compares resolved paths.
		File destDir = new File(dest).getCanonicalFile();
		File destFile = null;
		while (currentEntry != null) {
			destFile = new File(dest, currentEntry.getName());
			// An entry that resolves outside the destination, such as "../x", stops the whole
			// extraction, but files written before it are kept.
			if (!isInsideFolder(destDir, destFile)) {
				tarInput.close();
				throw new IOException("Archive entry is outside of the target folder: " + currentEntry.getName());
			}
			if (currentEntry.isDirectory()) {
				destFile.mkdirs();

			} else {
				// Expects the entry's parent directory to exist already, so a directory entry must
				// come before the files inside it.
				destFile.createNewFile();

				byte[] buffer = new byte[2048];
				BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(destFile));
				int len = 0;
				// read returns -1 at the end of the current entry, not at the end of the archive.
				while ((len = tarInput.read(buffer)) != -1) {
					bout.write(buffer, 0, len);
				}
				bout.close();

			}
			currentEntry = tarInput.getNextTarEntry();
		}
		tarInput.close();

	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as /a/XML2 from counting as inside /a/XML.
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.equals(folderPath) || filePath.startsWith(prefix);
	}

	/**
	 * Parses each line as one JSON LogEntry; a missing file or a line that fails to parse ends
	 * reading and returns the entries gathered so far.
	 */
	private List<LogEntry> readLogEntries(String logFilePath) {
		List<LogEntry> logEntries = new ArrayList<>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(logFilePath));
			String line;
			while ((line = br.readLine()) != null) {

				// each line of the log is a JSON object
				ObjectMapper mapper = new ObjectMapper();
				LogEntry log = mapper.readValue(line, LogEntry.class);

				// Levels are compared exactly and case-sensitively; every other level is dropped.
				if (log.getLevel().equals("ERROR") || log.getLevel().equals("WARNING")) {
					logEntries.add(log);
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return logEntries;

	}

	/**
	 * Left empty, so the action's enabled state is never changed here.
	 */
	@Override
	public void updateEnabled() {
	}

	public String getEndPoint() {
		return endPoint;
	}

	/**
	 * Passed to the CirceClient constructor together with apiKey and appId.
	 */
	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getPipelineId() {
		return pipelineId;
	}

	public void setPipelineId(String pipelineId) {
		this.pipelineId = pipelineId;
	}

}
