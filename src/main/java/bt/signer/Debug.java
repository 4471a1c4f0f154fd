/*
 * Writes timestamped, level-tagged log lines to stderr, to an append-only file named by the
 * btsigner.logFile system property when it is set, and to any registered java.util.logging
 * handlers. log drops messages below the current level before it builds the line, although the
 * public methods have already applied the format arguments by then. log is synchronized on the
 * class, so lines from several threads do not interleave and the file writer is only opened,
 * switched or written under that lock.
 */
package bt.signer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The project's log. Lines go to stderr and, when the system property {@code btsigner.logFile}
 * is set, are appended to that file. Never to stdout: stdout carries the host's protocol lines.
 */
public final class Debug {

	public enum LogLevel { DEBUG, INFO, WARN, ERROR }

	/**
	 * volatile, so a level set on one thread is seen by the others. The INFO default hides debug
	 * messages.
	 */
	private static volatile LogLevel logLevel = LogLevel.INFO;
	/**
	 * Copy-on-write, so a handler can be added while log is iterating over the list.
	 */
	private static final List<Handler> handlers = new CopyOnWriteArrayList<>();
	/**
	 * The writer is opened lazily by logFile and replaced when the property changes. It and
	 * filePath are only touched from inside the synchronized log.
	 */
	private static PrintWriter fileWriter;
	private static String filePath;

	private Debug() {
	}

	public static void setLogLevel(LogLevel level) {
		logLevel = level;
	}

	public static void addHandler(Handler handler) {
		handlers.add(handler);
	}

	public static void println(String message) {
		log(LogLevel.INFO, message);
	}

	public static void debug(String format, Object... args) {
		log(LogLevel.DEBUG, format(format, args));
	}

	public static void info(String format, Object... args) {
		log(LogLevel.INFO, format(format, args));
	}

	public static void warn(String format, Object... args) {
		log(LogLevel.WARN, format(format, args));
	}

	public static void error(String format, Object... args) {
		log(LogLevel.ERROR, format(format, args));
	}

	/** A message without arguments is taken as it is, so a plain '%' cannot break it. */
	private static String format(String format, Object... args) {
		if (args == null || args.length == 0) {
			return format;
		}
		try {
			return String.format(format, args);
		} catch (IllegalFormatException e) {
			// A format that does not match its arguments still gets logged: the raw text is
			// written with the arguments listed after it.
			return format + " " + java.util.Arrays.toString(args);
		}
	}

	private static synchronized void log(LogLevel level, String message) {
		// Example: at level WARN (ordinal 2), an INFO message (1) is dropped and an ERROR message
		// (3) is written.
		if (level.ordinal() < logLevel.ordinal()) {
			return;
		}
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] "
				+ message;
		System.err.println(line);
		PrintWriter file = logFile();
		if (file != null) {
			file.println(line);
			// Each line is flushed at once, so the file holds every line written so far even if
			// the process ends abruptly.
			file.flush();
		}
		if (!handlers.isEmpty()) {
			LogRecord record = new LogRecord(toJulLevel(level), message);
			for (Handler handler : handlers) {
				handler.publish(record);
			}
		}
	}

	/** Opens the log file named by btsigner.logFile, again when the property changes. */
	private static PrintWriter logFile() {
		String path = System.getProperty("btsigner.logFile");
		if (path == null || path.isEmpty()) {
			return null;
		}
		// The property is reread for each line. When it names a new path, the old writer is closed
		// and the new file is opened in append mode. If opening fails, filePath already holds the
		// new path, so the attempt is not repeated until the property changes again.
		if (!path.equals(filePath)) {
			if (fileWriter != null) {
				fileWriter.close();
			}
			filePath = path;
			try {
				File file = new File(path);
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				fileWriter = new PrintWriter(
						new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
			} catch (Exception e) {
				System.err.println("Debug: cannot open log file " + path + ": " + e.getMessage());
				fileWriter = null;
			}
		}
		return fileWriter;
	}

	/**
	 * Maps each level to the nearest java.util.logging level; INFO falls through to the default.
	 */
	private static Level toJulLevel(LogLevel level) {
		switch (level) {
		case DEBUG:
			return Level.FINE;
		case WARN:
			return Level.WARNING;
		case ERROR:
			return Level.SEVERE;
		default:
			return Level.INFO;
		}
	}
}
