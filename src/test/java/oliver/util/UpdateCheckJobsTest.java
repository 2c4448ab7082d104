package oliver.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class UpdateCheckJobsTest {

	private volatile String projectInfo;

	@Test
	void updateCheckAnswersFromTheProjectInfoFile() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/projectinfo.yml", x -> {
			byte[] body = projectInfo.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		System.setProperty("oliver.projectInfoUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/projectinfo.yml");
		try {
			// run from classes, the build time is "now"
			projectInfo = "name: oliver\ndateupdated: " + (System.currentTimeMillis() + 3600_000L) + "\n";
			assertTrue(UpdateChecker.isUpdateAvailable());
			projectInfo = "dateupdated: 1500000000000\n";
			assertFalse(UpdateChecker.isUpdateAvailable());
			projectInfo = "dateupdated: soon\n";
			assertThrows(Exception.class, UpdateChecker::isUpdateAvailable);
			projectInfo = "name: oliver\n";
			assertThrows(Exception.class, UpdateChecker::isUpdateAvailable);
		} finally {
			System.clearProperty("oliver.projectInfoUrl");
			server.stop(0);
		}
	}
}
