/*
 * Tests the pack program's winzip, linuxzip and unzip commands in a child JVM against a temporary
 * product folder of real deflated jars. jar() remembers each jar's entries, so results can be
 * compared entry by entry and checked to be stored rather than deflated. The real 7za found on
 * PATH builds input archives and opens the .7z files the program produces.
 */
package build.javatask;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProductPackCreatorTest {

	/**
	 * This is the first name in the program's exclusion list; productFolder() places it at the
	 * pack root.
	 */
	private static final String EXCLUDED = ProductPackCreator.jarsToExcludeFromUltraLevelCompression.get(0);

	@TempDir
	Path dir;

	private final Map<Path, Map<String, String>> jars = new TreeMap<>();

	/** Writes a deflated jar whose entries name the jar and its folder, and remembers its content. */
	private void jar(Path path) throws IOException {
		Map<String, String> entries = Map.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n",
				"a/" + path.getParent().getFileName() + "/" + path.getFileName() + ".txt", "line of text\n".repeat(500) + path);
		Files.createDirectories(path.getParent());
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(path))) {
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue().getBytes(UTF_8));
			}
		}
		jars.put(path, entries);
	}

	/** Returns the file entries of a jar, asserting that each is stored uncompressed. */
	private static Map<String, String> storedEntries(Path path) throws IOException {
		Map<String, String> entries = new TreeMap<>();
		try (ZipFile zip = new ZipFile(path.toFile())) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				// Directory entries are skipped, so only the file contents that jar() wrote are
				// compared.
				if (!entry.isDirectory()) {
					assertEquals(ZipEntry.STORED, entry.getMethod(), path + "!" + entry.getName());
					entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), UTF_8));
				}
			}
		}
		return entries;
	}

	/** A product folder: jars at several depths, two of one name, the excluded jar, a broken jar, classes/ and lib/. */
	private Path productFolder() throws IOException {
		Path pack = dir.resolve("pack");
		jar(pack.resolve("one.jar"));
		jar(pack.resolve("nested/deep/two.jar"));
		jar(pack.resolve("nested/one.jar"));
		jar(pack.resolve("lib/three.jar"));
		jar(pack.resolve(EXCLUDED));
		// This is a text file with a .jar name; it is not in jars, and the program must leave it
		// unchanged.
		Files.writeString(pack.resolve("broken.jar"), "not an archive");
		Files.createDirectories(pack.resolve("classes/x"));
		Files.writeString(pack.resolve("classes/x/C.class"), "class bytes");
		Files.writeString(pack.resolve("lib/l.txt"), "lib text");
		return pack;
	}

	private static String sevenza() {
		return Stream.of(System.getenv("PATH").split(File.pathSeparator)).map(p -> Paths.get(p, "7za"))
				.filter(Files::isExecutable).findFirst().orElseThrow().toString();
	}

	/** Runs the real 7za with the given command and arguments, asserting that it succeeds. */
	private static void sevenza(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(sevenza()));
		command.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
	}

	private Path extract(Path archive) throws Exception {
		Path out = dir.resolve("out-" + archive.getFileName());
		// x extracts with full paths into out-<archive name> under dir.
		sevenza("x", archive.toString(), "-o" + out);
		return out;
	}

	@Test
	void winzipStoresEveryJarUnderTheFolderButTheExcludedAndUnreadableOnes() throws Exception {
		Path pack = productFolder();
		byte[] excluded = Files.readAllBytes(pack.resolve(EXCLUDED));

		assertEquals(0, ChildJvm.run(dir, ProductPackCreator.class, "winzip", "pack"));

		for (Path jar : jars.keySet()) {
			if (!jar.endsWith(EXCLUDED)) {
				assertEquals(jars.get(jar), storedEntries(jar), jar.toString());
			}
		}
		// The excluded jar must match its earlier bytes exactly, not just entry by entry.
		assertArrayEquals(excluded, Files.readAllBytes(pack.resolve(EXCLUDED)));
		assertEquals("not an archive", Files.readString(pack.resolve("broken.jar")));
		assertFalse(Files.exists(pack.resolve("_TEMP")));
	}

	@Test
	void linuxzipAlsoPacksClassesAndLibAndEmptiesThem() throws Exception {
		Path pack = productFolder();

		assertEquals(0, ChildJvm.run(dir, ProductPackCreator.class, "linuxzip", "pack"));

		assertEquals(jars.get(pack.resolve("nested/deep/two.jar")), storedEntries(pack.resolve("nested/deep/two.jar")));
		assertFalse(Files.exists(pack.resolve("_TEMP")));
		assertEquals("class bytes", Files.readString(extract(pack.resolve("classes.7z")).resolve("x/C.class")));
		Path lib = extract(pack.resolve("lib.7z"));
		assertEquals("lib text", Files.readString(lib.resolve("l.txt")));
		// three.jar read from lib.7z must already be stored, so the jars in lib are repacked
		// before lib is archived.
		assertEquals(jars.get(pack.resolve("lib/three.jar")), storedEntries(lib.resolve("three.jar")));
		for (String folder : new String[] { "classes", "lib" }) {
			try (Stream<Path> left = Files.list(pack.resolve(folder))) {
				// Files.list throws on a missing folder, so both folders must still exist, and
				// they must be empty.
				assertEquals(0, left.count(), folder);
			}
		}
	}

	@Test
	void linuxzipWhose7zaCannotPackKeepsEveryJarAndFolderAndExitsWithItsCode() throws Exception {
		Path pack = productFolder();
		Map<Path, byte[]> before = new TreeMap<>();
		for (Path jar : jars.keySet()) {
			before.put(jar, Files.readAllBytes(jar));
		}
		Path failingAdd = Files.writeString(dir.resolve("7za-without-add"),
				"#!/bin/sh\n[ \"$1\" = a ] && exit 2\nexec '" + sevenza() + "' \"$@\"\n");
		assertTrue(failingAdd.toFile().setExecutable(true));

		assertEquals(2, ChildJvm.run(dir, ProductPackCreator.class, "linuxzip", "pack", failingAdd.toString()));

		for (Path jar : jars.keySet()) {
			// Every jar, including those outside classes and lib, keeps its bytes when adding
			// fails.
			assertArrayEquals(before.get(jar), Files.readAllBytes(jar), jar.toString());
		}
		assertEquals("class bytes", Files.readString(pack.resolve("classes/x/C.class")));
		assertFalse(Files.exists(pack.resolve("classes.7z")));
	}

	@Test
	void unzipExtractsBesideTheArchiveAndDeletesItButKeepsAnEmptyOrBrokenOne() throws Exception {
		Path content = dir.resolve("content");
		Files.createDirectories(content.resolve("sub"));
		Files.writeString(content.resolve("a.txt"), "first");
		Files.writeString(content.resolve("sub/b.txt"), "second");
		sevenza("a", dir.resolve("pack.7z").toString(), content + "/*");

		assertEquals(0, ChildJvm.run(dir, ProductPackCreator.class, "unzip", "pack.7z", sevenza()));

		assertEquals("first", Files.readString(dir.resolve("pack/a.txt")));
		assertEquals("second", Files.readString(dir.resolve("pack/sub/b.txt")));
		assertFalse(Files.exists(dir.resolve("pack.7z")));

		Path empty = Files.createFile(dir.resolve("empty.7z"));
		// The empty and broken archives are passed as absolute paths without a 7za path, and each
		// failure keeps its archive.
		assertEquals(255, ChildJvm.run(dir, ProductPackCreator.class, "unzip", empty.toString()));
		assertTrue(Files.exists(empty));

		Path broken = Files.writeString(dir.resolve("broken.7z"), "not an archive");
		assertEquals(2, ChildJvm.run(dir, ProductPackCreator.class, "unzip", broken.toString()));
		assertTrue(Files.exists(broken));
	}

	@Test
	void wrongUseExitsWithItsCode() throws Exception {
		assertEquals(1, ChildJvm.run(dir, ProductPackCreator.class, "winzip"));
		// An unknown command, here pack, exits 2, while winzip without a folder exits 1.
		assertEquals(2, ChildJvm.run(dir, ProductPackCreator.class, "pack", dir.toString()));
	}
}
