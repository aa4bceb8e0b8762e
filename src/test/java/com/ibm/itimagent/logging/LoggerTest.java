/*
 * Builds a logging properties file from the shipped one plus a DEBUG_MAX trace level for com.acme,
 * points enrole.logging at it, and captures System.err while Logger logs from two packages.
 * com.acme.sub.Tool takes the com.acme level through its prefix, so its debug text appears, while
 * com.other.Tool gets only its error.
 */
package com.ibm.itimagent.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.log.Level;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class LoggerTest {

	/**
	 * The shipped settings plus a trace level for one package, named by enrole.logging.
	 */
	@Test
	public void levelsComeFromTheLongestConfiguredPrefix() throws Exception {
		File props = File.createTempFile("logging", ".properties");
		props.deleteOnExit();
		FileWriter w = new FileWriter(props);
		// The shipped file is read by a path relative to the working directory, so the test
		// expects to run from the project root.
		w.write(new String(Files.readAllBytes(Paths.get("src/main/resources/enRoleLogging.properties"))));
		w.write("\nlogger.trace.com.acme.level=DEBUG_MAX\n");
		w.close();
		System.setProperty("enrole.logging", props.getPath());
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// System.err is swapped for a buffer and put back in finally, so later tests write to the
		// real stream.
		PrintStream oldErr = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			Logger logger = Logger.getInstance();
			logger.logText(Level.DEBUG_MAX, "com.acme.sub.Tool", "run", "acme debug");
			logger.logText(Level.DEBUG_MAX, "com.other.Tool", "run", "other debug");
			logger.logText(Level.ERROR, "com.other.Tool", "run", "other error");
		} finally {
			System.setErr(oldErr);
		}
		String out = err.toString();
		assertTrue(out, out.contains("acme debug"));
		assertFalse(out, out.contains("other debug"));
		assertTrue(out, out.contains("other error"));
		assertFalse(out, out.contains("getLogManager"));
	}
}
