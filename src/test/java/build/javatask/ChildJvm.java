/*
 * Launches a separate java process for a main class, so a test sees the program's real exit status
 * and its effects on disk.
 */
package build.javatask;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a program of this project in a child JVM, as its users do, with stubs/ first on PATH.
 */
final class ChildJvm {

	private ChildJvm() {
	}

	/** Runs the main class from the given folder and returns its exit status. */
	static int run(Path folder, Class<?> mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", Paths.get(mainClass.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
				mainClass.getName()));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(folder.toFile())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		// stubs is resolved against the test JVM's current folder, not the child's folder.
		builder.environment().put("PATH", Paths.get("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process process = builder.start();
		assertTrue(process.waitFor(2, TimeUnit.MINUTES), "child JVM did not end");
		return process.exitValue();
	}
}
