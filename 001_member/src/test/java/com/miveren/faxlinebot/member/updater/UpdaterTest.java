/*
 * Runs the updater in a separate JVM for each check, using the test class path plus the JavaFX
 * modules found on it. The update files are served over HTTPS from the update-server folder.
 * runUpdater writes the served version file, which holds an open flag, Y or N, and a package name.
 * It then starts the child in updater-work with a PATH led by a taskkill script, and waits for the
 * child to exit. After each run the test checks the unpacked files, the local_version row in the
 * child's SQLite database, and the arguments taskkill received.
 */
package com.miveren.faxlinebot.member.updater;

import static org.junit.jupiter.api.Assertions.*;

import com.miveren.faxlinebot.member.client.ClientTestSupport;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The updater as its own process (it ends with System.exit) against an update server on
 * https://pic.updates.example/update/.
 */
class UpdaterTest {

	static final Path SERVED = Path.of("update-server"), WORK = Path.of("updater-work");

	static void runUpdater(String version) throws Exception {
		Files.writeString(SERVED.resolve("update/version"), version);
		List<String> modules = new ArrayList<String>();
		// Only class path entries containing openjfx go on the module path, because the child
		// loads javafx.controls as a module.
		for (String entry : System.getProperty("surefire.test.class.path").split(File.pathSeparator)) {
			if (entry.contains("openjfx")) {
				modules.add(entry);
			}
		}
		// The child gets the same hosts file and trusts the test keystore, which its HTTPS
		// download from the update host needs.
		ProcessBuilder updater = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
				"-Djavax.net.ssl.trustStore=" + ClientTestSupport.KEYSTORE, "-Djavax.net.ssl.trustStorePassword=changeit",
				"--module-path", String.join(File.pathSeparator, modules), "--add-modules", "javafx.controls",
				"-cp", System.getProperty("surefire.test.class.path"), Startup.class.getName())
				.directory(WORK.toFile()).inheritIO();
		// Windows' taskkill, as a script in the working folder that notes its arguments
		Files.writeString(WORK.resolve("taskkill"), "#!/bin/sh\necho \"$*\" >> killed\n");
		WORK.resolve("taskkill").toFile().setExecutable(true);
		// Putting WORK first on PATH makes the child find this script before any other taskkill.
		updater.environment().put("PATH", WORK.toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		updater.start().waitFor();
	}

	static String localVersion() throws Exception {
		// Reads the version the updater recorded, or null when no row exists.
		try (ResultSet rs = DriverManager.getConnection("jdbc:sqlite:" + WORK.resolve("FaxLinebotMember.db")).createStatement()
				.executeQuery("SELECT config_value FROM system_config WHERE config_key = 'local_version'")) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	void anOpenNewVersionIsUnpackedOnceAndAClosedOneIsSkipped() throws Exception {
		FileUtils.deleteDirectory(WORK.toFile());
		FileUtils.deleteDirectory(SERVED.toFile());
		Files.createDirectories(WORK);
		Files.createDirectories(SERVED.resolve("update"));
		// The package is a zip named after the version part, holding one text file whose presence
		// shows whether it was unpacked.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(SERVED.resolve("update/Client-241201")))) {
			zip.putNextEntry(new ZipEntry("new-client.txt"));
			zip.write("241201".getBytes());
		}
		HttpsServer server = ClientTestSupport.httpsServer(443, SERVED);
		try {
			// First run: with Y and a new version, the updater unpacks the package, records
			// 241201, removes update.zip and version, and kills the two processes in this order.
			runUpdater("Y_Client-241201");
			assertEquals("241201", Files.readString(WORK.resolve("new-client.txt")));
			assertEquals("241201", localVersion());
			assertFalse(Files.exists(WORK.resolve("update.zip")) || Files.exists(WORK.resolve("version")));
			assertEquals(List.of("/F /IM FaxLinebotMemberClient.exe", "/F /IM javaw.exe"), Files.readAllLines(WORK.resolve("killed")));

			// The same version again unpacks nothing.
			Files.delete(WORK.resolve("new-client.txt"));
			runUpdater("Y_Client-241201");
			assertFalse(Files.exists(WORK.resolve("new-client.txt")), "same version: skipped");

			// N with a newer version is skipped even though the package is served, and the
			// recorded version stays the same.
			Files.move(SERVED.resolve("update/Client-241201"), SERVED.resolve("update/Client-241202"));
			runUpdater("N_Client-241202");
			assertFalse(Files.exists(WORK.resolve("new-client.txt")), "not open: skipped");
			assertEquals("241201", localVersion());
		} finally {
			server.stop(0);
		}
	}
}
