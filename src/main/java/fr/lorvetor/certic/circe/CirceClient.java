/*
 * Packs a CirceJob into an in-memory gzip-compressed tar holding a job.json and each input file,
 * posts it to the server's job/ path, and can then poll for the result. Every request carries an
 * Authorization header of the app id, a space, and a hex HMAC-SHA256 keyed by the API key. That
 * HMAC covers the request body for the POST and the job id for each poll. With wait set, sendJob
 * asks for job/<id> once a second until a 200, whose body it saves to the destination file and
 * records on the job.
 */
package fr.lorvetor.certic.circe;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class CirceClient {

	private String endPoint;
	private String apiKey;
	private String appId;

	public CirceClient(String endPoint, String apiKey, String appId) {
		this.endPoint = endPoint.endsWith("/") ? endPoint : endPoint + "/";
		this.apiKey = apiKey;
		this.appId = appId;
	}

	public CirceJob makeNewJob() {
		return new CirceJob();
	}

	public void sendJob(CirceJob job, String destinationFilePath, boolean wait) throws IOException, InterruptedException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(body))) {
			// Jackson builds job.json from the transformations' getters, e.g.
			// {"transformations":[{"name":"tei"}]}.
			addEntry(tar, "job.json", new ObjectMapper().writeValueAsBytes(Collections.singletonMap("transformations", job.transformations)));
			for (File file : job.files) {
				// Entries use only the file name, so two input files with the same name in
				// different folders give duplicate entries.
				addEntry(tar, file.getName(), FileUtils.readFileToByteArray(file));
			}
		}
		HttpURLConnection post = connect("job/", body.toByteArray());
		post.setDoOutput(true);
		post.getOutputStream().write(body.toByteArray());
		String uuid = IOUtils.toString(post.getInputStream(), "UTF-8");
		// With wait false, the server's job id is read and dropped, and resultFile stays null.
		while (wait) {
			HttpURLConnection get = connect("job/" + uuid, uuid.getBytes("UTF-8"));
			if (get.getResponseCode() == 200) {
				job.resultFile = new File(destinationFilePath);
				FileUtils.copyInputStreamToFile(get.getInputStream(), job.resultFile);
				return;
			}
			// 202 means the job is still running; any other code ends polling with an error.
			if (get.getResponseCode() != 202) {
				throw new IOException("Circe answered " + get.getResponseCode());
			}
			Thread.sleep(1000);
		}
	}

	private HttpURLConnection connect(String path, byte[] signed) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(endPoint + path).openConnection();
		connection.setRequestProperty("Authorization", appId + " " + new HmacUtils("HmacSHA256", apiKey).hmacHex(signed));
		return connection;
	}

	private static void addEntry(TarArchiveOutputStream tar, String name, byte[] data) throws IOException {
		TarArchiveEntry entry = new TarArchiveEntry(name);
		entry.setSize(data.length);
		tar.putArchiveEntry(entry);
		tar.write(data);
		tar.closeArchiveEntry();
	}

}
