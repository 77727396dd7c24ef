// Stand-in for a Circe server, which is not available here; pandoc converts. Start: main(PORT APP_ID API_KEY)
package circe;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.UUID;

import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class CirceServer {

	public static void main(String[] args) throws IOException {
		File jobs = FileUtils.getTempDirectory();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/job/", exchange -> {
			try {
				String uuid = exchange.getRequestURI().getPath().substring(5);
				boolean post = exchange.getRequestMethod().equals("POST");
				byte[] body = post ? IOUtils.toByteArray(exchange.getRequestBody()) : uuid.getBytes("UTF-8");
				if (!(args[1] + " " + new HmacUtils("HmacSHA256", args[2]).hmacHex(body)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					exchange.sendResponseHeaders(403, -1);
					exchange.close();
					return;
				}
				File dir = new File(jobs, post ? UUID.randomUUID().toString() : uuid);
				if (post) {
					FileUtils.writeByteArrayToFile(new File(dir, "job.tar.gz"), body);
					run(dir, "tar", "xzf", "job.tar.gz").waitFor();
					new File(dir, "out").mkdir();
					ObjectMapper mapper = new ObjectMapper();
					String log = "";
					for (File file : dir.listFiles((folder, name) -> name.matches("(?i).*\\.(docx|doc|odt)"))) {
						for (String format : mapper.readTree(new File(dir, "job.json")).findValuesAsText("name")) {
							Process pandoc = run(dir, "pandoc", "-s", "-t", format, "-o", "out/" + file.getName().replaceFirst("\\.\\w+$", ".xml"), file.getName());
							String message = IOUtils.toString(pandoc.getInputStream(), "UTF-8").trim();
							log += mapper.createObjectNode().put("level", pandoc.waitFor() != 0 ? "ERROR" : message.isEmpty() ? "INFO" : "WARNING").put("message", file.getName() + " : " + message) + "\n";
						}
					}
					FileUtils.writeStringToFile(new File(dir, "out/out.log"), log, "UTF-8");
					run(dir, "tar", "czf", "result.tar.gz", "-C", "out", ".").waitFor();
					body = dir.getName().getBytes("UTF-8");
				} else {
					body = FileUtils.readFileToByteArray(new File(dir, "result.tar.gz"));
				}
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		server.start();
	}

	private static Process run(File dir, String... command) throws IOException {
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
	}

}
