/*
 * Runs the handler in a child JVM with a working folder and a home folder, after placing small
 * shell scripts named by its three task constants under home/unpack or working/unpack. Each script
 * touches <task>.ran in the folder it is given and then exits with a chosen code. The tests read
 * the child's exit status, home/extractionTimeDetails.properties, and the single parallelUnzip_
 * log under logs/ in dir.
 */
package build.javatask;

import static build.javatask.AMConcurrentExtractionUnpackHandler.UNZIP_CLASSES;
import static build.javatask.AMConcurrentExtractionUnpackHandler.UNZIP_OTHERS;
import static build.javatask.AMConcurrentExtractionUnpackHandler.UNZIP_PGSQL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AMConcurrentExtractionUnpackHandlerTest {

	@TempDir
	Path dir;

	private Path home;
	private Path working;

	@BeforeEach
	void folders() throws IOException {
		// Both names contain a space, so each path arrives intact only if it is passed as one
		// argument. home itself is not created here; script() creates it when a test writes one.
		home = dir.resolve("home dir");
		working = Files.createDirectories(dir.resolve("working dir"));
	}

	/** Writes an unpack script under home/folder that leaves <task>.ran in the folder it is handed. */
	private void script(String folder, String task, String rest) throws IOException {
		Path script = Files.createDirectories(home.resolve(folder)).resolve(task);
		// Because "$1" is quoted, the marker lands in the folder the handler passes, which the
		// tests expect to be the working folder.
		Files.writeString(script, "#!/bin/sh\ntouch \"$1/" + task + ".ran\"\n" + rest + "\n");
		assertTrue(script.toFile().setExecutable(true));
	}

	private int run() throws Exception {
		// The working folder comes before the home folder, and the child runs in dir, which is
		// where its logs/ folder is looked up.
		return ChildJvm.run(dir, AMConcurrentExtractionUnpackHandler.class, working.toString(), home.toString());
	}

	private Properties record() throws IOException {
		Properties record = new Properties();
		try (Reader reader = Files.newBufferedReader(home.resolve("extractionTimeDetails.properties"))) {
			record.load(reader);
		}
		return record;
	}

	private String log() throws IOException {
		try (Stream<Path> logs = Files.list(dir.resolve("logs"))) {
			List<Path> files = logs.filter(f -> f.getFileName().toString().startsWith("parallelUnzip_")).collect(Collectors.toList());
			assertEquals(1, files.size());
			return Files.readString(files.get(0));
		}
	}

	@Test
	void runsAllThreeScriptsPreferringWorkingUnpackAndRecordsSuccess() throws Exception {
		// The home/unpack copy of UNZIP_CLASSES exits 9, so an overall 0 shows that the
		// working/unpack copy was chosen. UNZIP_PGSQL exists only under home/unpack, so it checks
		// the fallback.
		script("unpack", UNZIP_PGSQL, "exit 0");
		script("unpack", UNZIP_CLASSES, "exit 9");
		script("working/unpack", UNZIP_CLASSES, "exit 0");
		script("working/unpack", UNZIP_OTHERS, "exit 0");

		assertEquals(0, run());

		for (String task : new String[] { UNZIP_PGSQL, UNZIP_CLASSES, UNZIP_OTHERS }) {
			assertTrue(Files.exists(working.resolve(task + ".ran")), task);
		}
		assertEquals("SUCCESS", record().getProperty("PARALLEL_EXTRACTION_STATUS"));
		assertTrue(log().contains("Parallel extraction completed"));
	}

	@Test
	void failureOfTheLastTaskIsRecordedAndEndsWithItsCode() throws Exception {
		script("working/unpack", UNZIP_PGSQL, "exit 0");
		// The one-second sleep makes UNZIP_CLASSES end after the other two tasks, so code 7 and
		// its task name come from the last task to finish.
		script("working/unpack", UNZIP_CLASSES, "sleep 1; exit 7");
		script("working/unpack", UNZIP_OTHERS, "exit 0");

		assertEquals(7, run());

		Properties record = record();
		assertEquals("FAILED", record.getProperty("PARALLEL_EXTRACTION_STATUS"));
		assertEquals("7", record.getProperty("PARALLEL_EXTRACTION_ERRORCODE"));
		assertEquals(UNZIP_CLASSES, record.getProperty("PARALLEL_EXTRACTION_FAILEDTASK"));
		assertFalse(log().contains("Parallel extraction completed"));
	}

	@Test
	void normalInstallationMarkerRecordsFailureWithoutRunningAnything() throws Exception {
		script("working/unpack", UNZIP_PGSQL, "exit 0");
		Files.createFile(working.resolve("normalInstallationProcess"));

		// An exit status keeps only its low eight bits, so the recorded 5555 comes back as 5555 &
		// 255 = 179.
		assertEquals(5555 & 0xFF, run());

		assertEquals("5555", record().getProperty("PARALLEL_EXTRACTION_ERRORCODE"));
		assertFalse(Files.exists(working.resolve(UNZIP_PGSQL + ".ran")));
	}

	@Test
	void tooFewArgumentsExitOne() throws Exception {
		assertEquals(1, ChildJvm.run(dir, AMConcurrentExtractionUnpackHandler.class, working.toString()));
	}
}
