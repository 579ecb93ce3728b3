/*
 * Drives the external `7za` tool for three command-line actions. "winzip" and "linuxzip" walk a
 * source tree and rewrite every jar, except those named in an exclusion list, as an uncompressed
 * archive by extracting it into a `_TEMP` scratch folder and rebuilding it. "linuxzip" then packs
 * the `classes` and `lib` folders into maximum-compression `.7z` archives and empties those
 * folders. "unzip" extracts a `.7z` archive into a sibling folder named after it and deletes the
 * archive on success. An optional third argument gives the `7za` executable; otherwise `7za` is
 * looked up on the PATH. Exit status is 1 for too few arguments, 2 for an unknown action, or the
 * failing `7za` exit code.
 */
package build.javatask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductPackCreator {
	
	 private static final Logger LOGGER = Logger.getLogger(ProductPackCreator.class.getName());

	/**
	 * Pairs a path with a byte size; `toString` renders, for example, "Path : lib/a.jar Size :
	 * 42".
	 */
	static class FileInfo {
		Path relativePath;
		long size;

		FileInfo(Path relativePath, long size) {
			this.relativePath = relativePath;
			this.size = size;
		}

		@Override
		public String toString() {
			return "Path : " + relativePath.toString() + " Size : " + size;
		}
	}

	public static void main(String[] args) throws IOException {
		
		if (args.length < 2) {
			LOGGER.log(Level.SEVERE,"Please provide the action type and source directory path as an argument.");
			System.exit(1);
		}

		LOGGER.log(Level.INFO,"Action Type : {0}", args[0]);
		LOGGER.log(Level.INFO,"Source directory path : {0}" , args[1]);
		
		String sevenzaPath = null;
		
		// The executable path is read only when exactly three arguments are given; with four or
		// more, `sevenzaPath` stays null.
		if (args.length == 3) {
             sevenzaPath = args[2];
            LOGGER.log(Level.INFO,"7za Path : {0}" , sevenzaPath);
         }

		if ("winzip".equalsIgnoreCase(args[0]) || "linuxzip".equalsIgnoreCase(args[0])) {
			Path source = Paths.get(args[1]);
			
			// The scratch folder lives inside the source tree and is deleted at the end of
			// `compressAllJarsToZeroLevel`.
			Path tmpPathToExtract = Paths.get(source.toFile().getAbsolutePath() + File.separator + "_TEMP");
			tmpPathToExtract.toFile().mkdirs();
			
			compressAllJarsToZeroLevel(source, tmpPathToExtract, sevenzaPath);

			if ("linuxzip".equalsIgnoreCase(args[0])) {
				// Each folder is archived beside itself, so `<source>/classes` becomes
				// `<source>/classes.7z`.
				compressFolderWithCleanup(source.resolve("classes"), "classes", sevenzaPath);
				compressFolderWithCleanup(source.resolve("lib"), "lib", sevenzaPath);
			}
		} else if ("unzip".equalsIgnoreCase(args[0])) {
			Path zipFile = Paths.get(args[1]).toAbsolutePath();
			// The destination is the archive path with ".7z" removed, so `/p/classes.7z` extracts
			// into `/p/classes`; `replace` removes every occurrence of ".7z" in the name.
			Path destDir = Paths
					.get(zipFile.toFile().getParent() + File.separator + zipFile.getFileName().toString().replace(".7z", ""));
			if (!Files.exists(destDir)) {
				Files.createDirectories(destDir);
			}
			int status = unzipWith7ZA(zipFile, destDir, sevenzaPath);
			// The archive is deleted only after a clean extraction; on failure, `7za`'s code
			// becomes the exit status.
			if (status == 0) {
				LOGGER.log(Level.INFO,"File deletion status : {0}" , zipFile.toFile().delete());
			} else {
				LOGGER.log(Level.SEVERE,"Extraction failed with exit code: {0}" , status);
				System.exit(status);
			}

		} else {
			LOGGER.log(Level.SEVERE,"INVALID action type provided.");
			System.exit(2);
		}
	}

	/**
	 * Matched against the jar's bare file name exactly; listed jars keep their existing
	 * compression.
	 */
	static List<String> jarsToExcludeFromUltraLevelCompression = List.of("AdventNetUpdateManagerInstaller.jar");

	/**
	 * Returns the `7za` exit code, or -1 when the archive is empty or `7za` could not be started
	 * or waited on.
	 */
	private static int unzipWith7ZA(Path zipFile, Path destDir, String sevenzaPath) {
		int exitCode = -1;
		try {
			LOGGER.log(Level.INFO,"Going to extract file {0} to {1}" , new Object[]{zipFile.toFile().getName(), destDir.toFile().getCanonicalPath()});
			try {
				File archiveFile = zipFile.toFile();
				LOGGER.log(Level.INFO,"Archive size : {0}" , archiveFile.length());
				if (archiveFile.length() != 0) {
					// `x` extracts with full paths, `-o` takes the output directory with no space
					// after it, and `-y` answers yes to every prompt, such as overwriting files.
					ProcessBuilder builder = new ProcessBuilder(sevenzaPath != null ? sevenzaPath : "7za", "x", archiveFile.getCanonicalPath(),
							"-o" + destDir.toFile().getCanonicalPath(), "-y");
					builder.redirectErrorStream(true);
					LOGGER.log(Level.INFO,"CMD TO EXECUTE : {0} " ,  builder.command() );
					Process process = builder.start();

					// Output is drained to the end before `waitFor` so the child cannot block on a
					// full pipe.
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
						String line;
						while ((line = reader.readLine()) != null) {
							LOGGER.log(Level.INFO,"[INFO - 7za Output] {0}" ,  line);
						}
					}

					exitCode = process.waitFor();
					if (exitCode == 0) {
						LOGGER.log(Level.INFO,"Extraction successful for: {0}" , archiveFile.getName());
						return exitCode;
					} else {
						LOGGER.log(Level.WARNING,"Extraction failed with code {0}" , exitCode);
						return exitCode;
					}
				} else {
					LOGGER.log(Level.SEVERE,"Archive file is empty (0 bytes). This may indicate a compression failure: {0}" , archiveFile.getCanonicalPath());
					return -1;
				}

			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"Invoking 7za for extraction failed...!", e);
				return exitCode;
			}

		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Invoking 7za for extraction failed...!", e);
			return exitCode;
		}

	
	}

	/**
	 * Throws unless the path is a directory or its last element is "classes". The one exception
	 * returns quietly: a missing `lib` whose parent ends in "classes", for example
	 * `/x/classes/lib`.
	 */
	public static void compressFolderWithCleanup(Path folderPath, String archiveName, String sevenzaPath) {
		 if (!folderPath.endsWith("classes") && !Files.isDirectory(folderPath)) {
			 if(folderPath.getParent().endsWith("classes") && archiveName.equals("lib")) {
				 LOGGER.log(Level.INFO,"Skipping lib folder compression as it is not required for classes compression.");
				 return;
			 }
	        throw new IllegalArgumentException("Provided path is not a directory: " + folderPath);
	    }

	    Path archiveFile = folderPath.getParent().resolve(archiveName + ".7z");

	    try {
	        ProcessBuilder builder = new ProcessBuilder(sevenzaPath!=null ? sevenzaPath : "7za",
	                "a", archiveFile.toAbsolutePath().toString(), folderPath.toAbsolutePath().toString()+"/*", "-mx9");
	        builder.directory(folderPath.toFile());
	        builder.redirectErrorStream(true);
	        Process process = builder.start();

	        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
	            String line;
	            while ((line = reader.readLine()) != null) {
	                LOGGER.log(Level.INFO,"[INFO - 7z Output] {0}", line);
	            }
	        }

	        int exitCode = process.waitFor();
	        if (exitCode == 0) {
	            LOGGER.log(Level.INFO,"Compression successful: {0}" , archiveFile);

	            // On success the folder's contents are deleted while the folder itself is kept.
	            try (DirectoryStream<Path> stream = Files.newDirectoryStream(folderPath)) {
	                for (Path path : stream) {
	                    if (!path.equals(archiveFile)) {
	                        cleanupRecursively(path);
	                    }
	                }
	            }
	        } else {
	            LOGGER.log(Level.SEVERE,"Compression failed with exit code: {0}" , exitCode);
	            // A compression failure ends the JVM with `7za`'s exit code.
	            System.exit(exitCode);
	        }
	    } catch (Exception e) {
	        LOGGER.log(Level.SEVERE,"Error during compression", e);
	    }
	}

	/**
	 * Depth-first: children are removed before their directory, since `Files.delete` fails on a
	 * non-empty directory. Failures are logged rather than thrown, so removal continues with
	 * sibling entries.
	 */
	private static void cleanupRecursively(Path path) {
		try {
			LOGGER.log(Level.INFO,"Going to delete :: {0}" , path);
			if (Files.isDirectory(path)) {
				try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
					for (Path entry : entries) {
						cleanupRecursively(entry);
					}
				}
			}
			Files.delete(path);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while trying to delete ", e);
		}
	}
	
	
	/**
	 * Each jar is extracted to <temp>/<name>_TMP, rebuilt with -mx0 (stored, no compression) as
	 * <temp>/<name>_TMP.jar, then moved over the original. For example, app.jar uses app_TMP.
	 */
	private static void compressAllJarsToZeroLevel(Path source, Path tempPathToExtract, String sevenzaPath) throws IOException {
		String tempPath = tempPathToExtract.toFile().getAbsolutePath();
		// The `.jar` suffix test is case-sensitive, so a file ending in `.JAR` is not rewritten.
		Files.walk(source)
			.filter(path -> path.toFile().getAbsolutePath().endsWith(".jar"))
			.forEach(jarFilePath -> {
		        String jarFileName = jarFilePath.getFileName().toString();
				LOGGER.log(Level.INFO,"JAR FILE NAME : " + jarFileName);
		        if(!jarsToExcludeFromUltraLevelCompression.contains(jarFileName)) {
					String extractJarToTmpFolder = tempPath + File.separator
							+ jarFileName.substring(0, jarFileName.lastIndexOf(".")) + "_TMP";
					LOGGER.log(Level.INFO,"DESTINATION DIR : " + extractJarToTmpFolder);
					new File(extractJarToTmpFolder).mkdirs();
					Path extractJarToTmpFolderPath = new File(extractJarToTmpFolder).toPath();
					int status = unzipWith7ZA(jarFilePath, extractJarToTmpFolderPath, sevenzaPath);
					String rebuiltJar = extractJarToTmpFolder + ".jar";
					// The rebuilt jar replaces the original only if 7za built it cleanly.
					if (status == 0 && compressJar(extractJarToTmpFolderPath, rebuiltJar, sevenzaPath) == 0) {
						// The original is deleted first so the rebuilt jar can be renamed into its
						// exact path.
						boolean res = jarFilePath.toFile().delete();
						LOGGER.log(Level.INFO,"File deletion status : " + res);
						new File(rebuiltJar).renameTo(jarFilePath.toFile());
					} 
					// Jars of the same name share these scratch paths, so they are cleared for the next one.
					cleanupRecursively(extractJarToTmpFolderPath);
					new File(rebuiltJar).delete();
		        }
		        else {
		        	LOGGER.log(Level.INFO,"Skipping {0} jar from ultra level compression ..", jarFileName);
		        }
		    });
		// The scratch folder is removed once, after every jar has been processed.
		deleteRecursively(Paths.get(tempPath));
	}
	
	/**
	 * Returns `7za`'s exit code, or -1 if the tool could not be started or waited on. `-mx0`
	 * stores entries without compression.
	 */
	private static int compressJar(Path compressFolder, String destinationPath, String sevenzaPath) {
		int exitCode = -1;
		try {
			LOGGER.log(Level.INFO,"Going to compress folder {0} to {1}" , new Object[] {compressFolder,destinationPath});
			try {
				File archiveFile = new File(destinationPath);

				ProcessBuilder builder = new ProcessBuilder(sevenzaPath != null ? sevenzaPath : "7za", "a", archiveFile.getAbsolutePath(),
						compressFolder.toFile().getAbsolutePath()+"/*", "-mx0");
				builder.redirectErrorStream(true);
				Process process = builder.start();
				LOGGER.log(Level.INFO,"CMD TO EXECUTE : {0} " ,  builder.command() );
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						LOGGER.log(Level.INFO,"[INFO - 7za Output] {0}" ,  line);
					}
				}

				exitCode = process.waitFor();
				if (exitCode == 0) {
					LOGGER.log(Level.INFO,"Compression successful for: {0}" , archiveFile.getName());
				} else {
					LOGGER.log(Level.WARNING,"Compression failed with code {0}" , exitCode);
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"Invoking 7za for compression failed...!", e);

			}

		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Invoking 7za for compression failed...!", e);

		}
		return exitCode;
	}
	private static void deleteRecursively(Path path) throws IOException {
        // A missing path is a no-op, and reverse ordering puts deeper paths before their parents.
        if (Files.exists(path)) {
            Files.walk(path)
                    .sorted(Comparator.reverseOrder()) // first delete children
                    .forEach(p -> {
                        try {
                            Files.delete(p);
                        } catch (IOException e) {
                            LOGGER.log(Level.SEVERE,"Failed to delete: " + p + " - " + e.getMessage());
                        }
                    });
        }
    }
}
