/*
 * Runs an external command given as an argument array, blocks until it exits and returns its exit
 * code. Two background threads read the child's standard output and standard error line by line
 * and log them at debug and error level while the calling thread waits. An IOException or
 * InterruptedException is passed to the window's error log when a window is given, then rethrown
 * wrapped in a RuntimeException.
 */
package com.zalrorel.download.process;

import com.zalrorel.download.MainWindow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessRunner {
	private static Logger log = LoggerFactory.getLogger(ProcessRunner.class);

	public static int execute(String[] cmdarray, MainWindow mw) {
		try {
			final Process child = Runtime.getRuntime().exec(cmdarray);

			// Log standard output and error of the process
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Both pipes are drained at the same time so that the child cannot stall on a
					// full pipe buffer while waitFor is pending.
					InputStream in = child.getInputStream();
					BufferedReader rd = new BufferedReader(new InputStreamReader(in));

					String s = "";
					while (s != null) {
						try {
							// Resetting s before each read means a failed readLine leaves it null,
							// so an IOException ends the loop instead of repeating it.
							s = null;
							s = rd.readLine();
							if (s != null)
								log.debug("Output: {}", s);
						} catch (IOException e) {
						}
					}
				}
			}).start();

			new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream errin = child.getErrorStream();
					BufferedReader rd = new BufferedReader(new InputStreamReader(errin));

					String s = "";
					while (s != null) {
						try {
							s = null;
							s = rd.readLine();
							if (s != null)
								log.error("Err: {}", s);
						} catch (IOException e) {
						}
					}
				}
			}).start();

			child.waitFor();

			return child.exitValue();
		} catch (IOException e) {
			if (mw != null)
				mw.logError(e.getMessage());
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			if (mw != null)
				mw.logError(e.getMessage());
			throw new RuntimeException(e);
		}
	}
}
