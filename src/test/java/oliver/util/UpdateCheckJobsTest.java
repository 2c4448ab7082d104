/*
 * Tests UpdateChecker against a local HTTP server that serves whatever text the projectInfo field
 * holds, pointing the checker at it through the oliver.projectInfoUrl system property. A
 * dateupdated after the build time must report an update, an older one must not, and a non-numeric
 * or missing one must throw. A helper repacks the checker into a freshly built jar to test how it
 * reads that jar's build time.
 */
package oliver.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class UpdateCheckJobsTest {

	/**
	 * Volatile because the server's handler thread reads it while the test thread rewrites it
	 * between calls.
	 */
	private volatile String projectInfo;

	@Test
	void updateCheckAnswersFromTheProjectInfoFile() throws Exception {
		// Port 0 lets the system pick a free port, read back when building the URL.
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
			assertFalse(isUpdateAvailableInAJarBuiltJustNowInNewYork(), "run in UTC, the jar's time moves forward to UTC");
		} finally {
			// Cleared so later tests are not pointed at the stopped server.
			System.clearProperty("oliver.projectInfoUrl");
			server.stop(0);
		}
	}

	/**
	 * Asks the checker, loaded from a jar, while the default time zone is UTC. The manifest holds
	 * the wall-clock time of a build in US Eastern daylight time (UTC-4) at the online date.
	 */
	private boolean isUpdateAvailableInAJarBuiltJustNowInNewYork() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Path jar = Files.createTempFile("oliver", ".jar");
		try {
			long built = System.currentTimeMillis();
			projectInfo = "dateupdated: " + built + "\n";
			String classFile = UpdateChecker.class.getName().replace('.', '/') + ".class";
			try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
				ZipEntry manifest = new ZipEntry("META-INF/MANIFEST.MF");
				// Zip entries store a local date-time converted with the default zone, here UTC,
				// so the stored clock reads four hours behind, as a New York clock would.
				manifest.setTime(built - 4 * 3600_000L);
				out.putNextEntry(manifest);
				out.write("Manifest-Version: 1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				out.putNextEntry(new ZipEntry(classFile));
				out.write(UpdateChecker.class.getClassLoader().getResourceAsStream(classFile).readAllBytes());
			}
			ClassLoader app = getClass().getClassLoader();
			// A null parent makes this loader define its own copy of the checker from the jar, so
			// that copy reads this jar's manifest.
			try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, null) {
				@Override
				protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
					return name.equals(UpdateChecker.class.getName()) ? super.loadClass(name, resolve) : app.loadClass(name);
				}
			}) {
				return (Boolean) loader.loadClass(UpdateChecker.class.getName()).getMethod("isUpdateAvailable").invoke(null);
			}
		} finally {
			// The default zone is JVM-wide, so it is restored even on failure.
			TimeZone.setDefault(zone);
			Files.delete(jar);
		}
	}
}
