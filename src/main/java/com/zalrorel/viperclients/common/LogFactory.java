package com.zalrorel.viperclients.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Each call with a new name opens a fresh numbered file in the given directory and also echoes to
 * System.out. Later calls with that name reuse the first logger.
 */
public class LogFactory {
	
	/**
	 * This log factory maintains a list of all loggers it has created.
	 */
	private final static List<Logger> loggers = new ArrayList<Logger>();
	
	/**
	 * Provide functionality to send log output to an PrintStream.
	 * 
	 */
	private static class PrintStreamLogHandler extends Handler {

		/**
		 * The stream this handler is to write to.
		 */
		private final PrintStream stream;
		
		/**
		 * Create a stream handler for the given print stream.
		 * 
		 * @param out	The stream.
		 */
		PrintStreamLogHandler (PrintStream out) {
			
			super();
			
			stream = out;
		}

		/**
		 * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
		 */
		@Override
		public void publish(LogRecord record) {
			
			if (isLoggable(record)) {
				
				// A new formatter is made per record because SimpleDateFormat is not thread-safe
				// and publish may run on several threads. The X pattern appends the zone offset,
				// such as +01 or Z.
				SimpleDateFormat format = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ssX]");
				
				if (record.getMessage() == null) {
					stream.print(format.format(new Date(record.getMillis())));
					stream.println('[' + record.getLevel().getName() + ']');
				} else {
					stream.print(format.format(new Date(record.getMillis())));
					stream.print('[' + record.getLevel().getName() + "] ");
					stream.println(record.getMessage());
				}
				
				if (record.getThrown() != null) {
					// The stack trace follows the message line on the same stream, so file and
					// console show both together.
					record.getThrown().printStackTrace(stream);
				}
			}
		}

		@Override
		public void flush() {
			
			stream.flush();
		}

		@Override
		public void close() {
			
			stream.close();
		}
	}
	
	private static PrintStream newLogFile(String directory) {
		
		PrintStream result = null;
		try {
		    // Retrieves a "Calendar" instance.
		    Calendar cal = Calendar.getInstance();
		    
		    // Retrieve the base log name, incorporating the date.
		    SimpleDateFormat format = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
		    // Names take the form Log-yyMMdd-N.txt, so the sequence restarts at 1 each day.
		    String logNameBase = "Log-" + format.format(cal.getTime()) + "-";
		    
			final int len = logNameBase.length();
			
		    // Figure out what the sequence number should be of the new log file we're creating.
			File dir = new File(directory);
			// This is null when the directory is missing or is not a directory. The loop then
			// throws NullPointerException, which is rethrown unchecked.
			File[] files = dir.listFiles();
		
			// Scan through the log file names and take the next number after the highest one found.
			int newVersionNumber = 0;
			for (File file : files) {
				String name = file.getName();
				if (name.startsWith(logNameBase)) {
					// A matching name without ".txt" makes indexOf return -1, so substring throws.
					// A non-numeric sequence part makes parseInt throw. Either way no logger is
					// created.
					String verStr = name.substring(len, name.indexOf(".txt"));
					int ver = Integer.parseInt(verStr);
					if (ver > newVersionNumber) {
						newVersionNumber = ver;
					}
				}
			}
			// With no file for today the result is 1. If Log-yyMMdd-3.txt exists, the next file is
			// 4.
			newVersionNumber++;
			
			String logFileName = logNameBase + newVersionNumber + ".txt";
			File logFile = new File(dir, logFileName);
			
			FileOutputStream fout = new FileOutputStream(logFile);
			// Autoflush is on, so each println reaches the file without an explicit flush.
			result = new PrintStream(fout, true);
		} catch (Throwable t) {
			// Checked exceptions such as FileNotFoundException leave this method undeclared.
			throw sneakyThrow(t);
		} 
		
		return result;
	}
	
	
	/**
	 * Create a new logger (if one is not already available for the given name)
	 * such that it is not using the global handlers, defining a minimum output 
	 * level (such that messages at a lower level are not output). Messages are 
	 * written to a new log file in the given directory and to the console.
	 * <P>
	 * <B>NOTE:</B> The creation of this logger is essentially an atomic 
	 * operation as we obtain a lock on the LogManager while it occurs.
	 * 
	 * @param loggerName	The name for the logger.
	 * @param logDirectory	The directory to create the log in.
	 * @param level			The level that all logging messages of above this 
	 * level are printed to the logFile.
	 * @return The new logger.
	 */
	public final static Logger getLogger(String loggerName, String logDirectory, Level level) {
		
		LogManager logManager = LogManager.getLogManager();
		Logger newLogger;
		
		//Obtain a lock on the LogManager. We want to do this such that we can
		//force this operation to be atomic.
		synchronized(logManager) {
			
			//Check to see if the logger already exists.
			newLogger = logManager.getLogger(loggerName);
			
			// A logger already registered under this name is returned as is. The directory and
			// level passed here are then ignored, and no handlers are added.
			if (newLogger == null) {
				
				//Create the new logger
				newLogger = Logger.getLogger(loggerName);
				
				//Disable the use of the parent logger hierarchy, thereby not using 
				//the global handlers.
				newLogger.setUseParentHandlers(false);
				
				// The level is set on the logger and on both handlers, so records below it are
				// dropped before formatting.
				newLogger.setLevel(level);
				
				//Add the new log handlers to the logger. One of which
				//outputs to a log file, the other to System.out.
				PrintStreamLogHandler newFileHandler = new PrintStreamLogHandler(newLogFile(logDirectory));
				newFileHandler.setLevel(level);
				newLogger.addHandler(newFileHandler);
				
				//Add our own log handler to redirect all output to System.out.
				PrintStreamLogHandler newConsoleHandler = new PrintStreamLogHandler(System.out);
				newConsoleHandler.setLevel(level);
				newLogger.addHandler(newConsoleHandler);
				
				// The LogManager holds loggers only weakly. This list keeps them, and their open
				// file handlers, from being garbage collected.
				loggers.add(newLogger);
			}
		}
		
		return newLogger;
	}
	
	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so any Throwable, including checked ones, propagates
		// without a throws clause.
		throw (T) thrown;
	}
}
