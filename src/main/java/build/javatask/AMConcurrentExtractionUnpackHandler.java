/*
 * Runs three Windows batch scripts as concurrent `cmd` child processes, passing each one the
 * working directory. It logs all their output to a timestamped file and records the outcome in a
 * properties file under the home directory. `main` configures logging, reads the arguments and
 * checks for a marker file before `startProcessAndWait` launches the processes.
 * `startProcessAndWait` starts one watcher thread per process and blocks on a latch until every
 * script has exited. The static `homeDir`, `workingDir` and `startTime` are shared with those
 * threads, so they must be set before any process starts.
 */
package build.javatask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class AMConcurrentExtractionUnpackHandler {

	static final String UNZIP_PGSQL = "unzipPgsql.bat";
	static final String UNZIP_CLASSES = "unzipClasses.bat";
	static final String UNZIP_OTHERS = "unzipOthers.bat";
	/**
	 * Used by `logIt` to prefix each message with a second-resolution timestamp, in addition to
	 * the logger's own formatting.
	 */
	static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set once in `main` from `args[1]`; both task-path resolution and the properties file
	 * location depend on it.
	 */
	static String homeDir;
	static String workingDir;
	/**
	 * Set just before the processes launch and read by watcher threads to compute elapsed time
	 * when a task fails.
	 */
	static long startTime;

	public static void main(String[] args) {
		try {
			 // Logging is configured first so that even the usage message reaches the log file.
			 initializeFileLogging();
			if (args.length < 2) {
				logIt("USAGE: ConcurrentExtractionUnpackHandler_AM <Working directory> <Home directory> ");
				System.exit(1);
			}
			// The first argument is the working directory and the second the home directory, the
			// reverse of the field order here.
			homeDir = args[1];
			workingDir = args[0];
			// When the marker exists, no script runs: FAILED with code 5555 and zero time is
			// stored, and 5555 also becomes the process exit status.
			if(checkAndProceedNormalExtractionMode(workingDir))
			{
				logIt("[INFO] || Proceeding for normal extraction and unpacking..");
				writeToTheFile(0,"FAILED",5555,"Proceeding directly for Normal Extraction because of problem in previous installation");
				System.exit(5555);
			}
			logIt("[INFO] || Parallel extraction started for AppManager..");
			startTime = System.currentTimeMillis();
			startProcessAndWait();
			long timeTaken = System.currentTimeMillis() - startTime;
			logIt("[INFO] || Execution completed. Time taken: " + timeTaken / 1000 + " seconds");
			// `timeTaken` spans from just before the first process start to the release of the
			// latch.
			writeToTheFile(timeTaken,"SUCCESS",0,"AppManagerParallelExtraction");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void startProcessAndWait() {
		// Array order links each `Process` to its task name by index, which the watcher threads
		// rely on for logging and failure records.
		String[] unzipTasks = { UNZIP_PGSQL, UNZIP_CLASSES, UNZIP_OTHERS };
		Process[] unzipProcesses = new Process[unzipTasks.length];
		// The latch count equals the task count; each task that exits with 0 counts it down once.
		CountDownLatch unzipLatch = new CountDownLatch(unzipTasks.length);

		try {
			// Start processes first
			for (int i = 0; i < unzipTasks.length; i++) {
				// All three are launched before any waiting begins, so the scripts run
				// concurrently.
				unzipProcesses[i] = startProcess(unzipTasks[i]);
			}

			// Monitor processes
			for (int j = 0; j < unzipProcesses.length; j++) {

				// `j` changes on each loop pass, so its value is copied into `i` for the lambda to
				// capture.
				int i = j;
				new Thread(() -> {
					try {
						int exitValue = unzipProcesses[i].waitFor();
						String completedTask = unzipTasks[i];
						logIt("[INFO] || " + completedTask + " completed. Exit value:" + exitValue);

						// The latch is released only after the exit value is checked, so a failing
						// task records and exits before main can write SUCCESS.
						if (exitValue != 0) {
							logIt("[ERROR] || " + completedTask + " file execution failed.");
							writeToTheFile(System.currentTimeMillis() - startTime, "FAILED", exitValue, completedTask);
							System.exit(exitValue);
						}
						logIt("[INFO] || " + completedTask + " file execution successfully");
						unzipLatch.countDown();
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}).start();
			}
			logIt("[INFO] || Waiting for parallel extraction to complete...");
			// Blocks `main` until all three tasks have exited with status 0.
			unzipLatch.await();
			logIt("[INFO] || Parallel extraction completed ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Process startProcess(String task) throws Exception {
		logIt("[INFO] || Starting " + task);
		String taskPath = resolveTaskPath(task);
		ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/c", "\"" + taskPath + "\" \"" + workingDir + "\"");
		// Merging stderr into stdout lets one reader thread drain everything, so the child cannot
		// stall on an unread error pipe.
		processBuilder.redirectErrorStream(true);
		Process p = processBuilder.start();
		new Thread(() -> readStream(p.getInputStream(), task)).start();
		logIt("[INFO] || Started " + task);
		return p;
	}

	/**
	 * Prefers `homeDir/working/unpack/<task>` and otherwise returns `homeDir/unpack/<task>`
	 * without checking that the fallback exists.
	 */
	private static String resolveTaskPath(String task) {
		String workingUnpackTaskPath = homeDir + File.separator + "working" + File.separator + "unpack"
				+ File.separator + task;
		File workingUnpackTask = new File(workingUnpackTaskPath);
		if (workingUnpackTask.exists()) {
			logIt("[INFO] || " + task + " found at: " + workingUnpackTaskPath);
			return workingUnpackTaskPath;
		}
		String unpackTaskPath = homeDir + File.separator + "unpack" + File.separator + task;
		logIt("[ERROR] || " + task + " not found at: " + workingUnpackTaskPath + "Hence Defaulting to "
				+ unpackTaskPath);
		return unpackTaskPath;
	}

	/**
	 * Loops until the child closes its output, tagging every line with the task name so
	 * interleaved output from the three scripts stays attributable.
	 */
	private static void readStream(InputStream inputStream, String task) {
		logIt("[LOG] || [" + task + "] | Reading stream...");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				logIt("[LOG] || [" + task + "] | " + line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static final Logger LOGGER = Logger.getLogger(AMConcurrentExtractionUnpackHandler.class.getName());

    private static void initializeFileLogging() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            Date date = new Date();
            // The name carries a second-resolution timestamp, so each run normally gets a new file
            // under `<user.dir>/logs`.
            File logFile = new File(System.getProperty("user.dir") + File.separator+"logs"+ File.separator+"parallelUnzip_"+sdf.format(date)+".txt");
            File logDir = logFile.getParentFile();
            if (!logDir.exists()) {
                logDir.mkdirs(); // Create "logs" directory if it doesn't exist
            }
            // `true` appends if a file with that name already exists.
            FileHandler fileHandler = new FileHandler(logFile.getAbsolutePath(), true);
            fileHandler.setFormatter(new SimpleFormatter());
            LOGGER.addHandler(fileHandler);
            // Without this, each message would also go to the console through the root logger's
            // handler.
            LOGGER.setUseParentHandlers(false);
            logIt("[INFO] || File logging initialized: " + logFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	private static void logIt(String message) {
		LOGGER.info("[" + LocalDateTime.now().format(formatter) + "] | " + message);
	}
	/**
	 * Returns false both when the marker is absent and when checking it throws.
	 */
	private static boolean checkAndProceedNormalExtractionMode(String workingDir)
	{
		try {
			File normalInstallationMarker = new File(workingDir + File.separator + "normalInstallationProcess");
			boolean fileExists = normalInstallationMarker.exists();
			logIt("normalInstallationProcess file exists ? " + fileExists);

			return fileExists;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Loads any existing properties and rewrites the file, so unrelated keys are kept. FAILED also
	 * stores the error code and task name, while SUCCESS leaves any earlier error keys untouched.
	 */
	private static void writeToTheFile(long timeTaken, String status, int exitValue, String task) {
		FileOutputStream fos = null;
		String fileName = homeDir + File.separator + "extractionTimeDetails.properties";
		try {
			Properties propertyToUpdate = new Properties();
			File propsFile = new File(fileName);

			if(propsFile.exists()) {
				try(FileInputStream fs = new FileInputStream(propsFile))
				{
					propertyToUpdate.load(fs);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			else {
				propsFile.createNewFile();
			}
			String time = "";
			// Times under one second are shown in milliseconds, otherwise in whole seconds
			// truncated: 999 gives "999ms" and 61500 gives "61s".
			if(timeTaken < 1000) {
				time = timeTaken + "ms";
			}
			else {
				time = (timeTaken / 1000) +"s";
			}
			propertyToUpdate.setProperty("PARALLEL_EXTRACTION_TIMETAKEN", time);
			propertyToUpdate.setProperty("PARALLEL_EXTRACTION_STATUS", status);
			if ("FAILED".equals(status)) {
				propertyToUpdate.setProperty("PARALLEL_EXTRACTION_ERRORCODE", exitValue+"");
				propertyToUpdate.setProperty("PARALLEL_EXTRACTION_FAILEDTASK", task);
				
			}
			fos = new FileOutputStream(propsFile);
			propertyToUpdate.store(fos, null);
			logIt("[INFO] | Extraction details updated to extractionTimeDetails.properties");
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
			// Closing happens in `finally` so the file handle is released even when `store`
			// throws.
			if(fos!=null) {fos.close();}
			}catch(Exception ex) {
					ex.printStackTrace();
			}
		}
	}
	
	
}
