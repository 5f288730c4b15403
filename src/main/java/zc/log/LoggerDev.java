/*
 * A static logger that opens its files when the class is initialized and writes each entry to a
 * timestamped log file and to System.out. Exceptions are also copied to a separate exception file.
 * log, logException and error prefix entries with a descriptor of the calling frame (time, class,
 * method and line) taken from a fresh stack trace. Those three writers and run share the
 * LoggerDev.class lock, so entries do not interleave and run can swap the files with no writer in
 * between.
 */
package zc.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LoggerDev {

	static {
		// Runs during class initialization. The static fields below have no initializers, so the
		// values assigned here are not overwritten afterwards, and BT_LOG_FOLDER is a compile-time
		// constant, so it is already usable here.
		setupPrinters();
	}

    private static final String BT_LOG_FOLDER = "C:/bt-log";

    private static File logFile;
    private static File excpFile;
    private static FileOutputStream writer;
    private static FileOutputStream excpWriter;
    private static PrintStream excpPrinter;
    private static ArrayList<PrintStream> printers;

    public static String timeStampForFileName() {
        SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyyMMddHHmmss");
        return dateformat1.format(new Date());
    }

    private static void setupPrinters() {
        String timeStamp = timeStampForFileName();
        File dir = new File(BT_LOG_FOLDER, "logger");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        logFile = new File(dir, "log."+timeStamp+".txt");
        excpFile = new File(dir, "exp."+timeStamp+".txt");
        try {
            ArrayList<PrintStream> newPrinters = new ArrayList<PrintStream>();
            writer = new FileOutputStream(logFile);
            PrintStream printer = new PrintStream(writer);
            newPrinters.add(printer);
            newPrinters.add(System.out);
            printers = newPrinters;

            excpWriter = new FileOutputStream(excpFile);
            excpPrinter = new PrintStream(excpWriter);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Without its files the log still goes to System.out and System.err, so later calls
            // do not fail.
            if (printers == null) {
                printers = new ArrayList<PrintStream>();
                printers.add(System.out);
            }
            if (excpPrinter == null) {
                excpPrinter = System.err;
            }
        }
    }

    public static void flushAndclose() {
        if (writer != null) {
            try {
                writer.flush();
                writer.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (excpWriter != null) {
            try {
                excpWriter.flush();
                excpWriter.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String subLogFolder(String relativeFolder) {
        return BT_LOG_FOLDER + File.separator + relativeFolder;
    }

    /**
     * Yields text such as [<timestamp>, com.example.Foo.bar(LN-42)]; the line number is negative
     * when the frame has none.
     */
    private static String logDescriptor(StackTraceElement logEnv) {
        String clas = logEnv.getClassName();
        String method = logEnv.getMethodName();
        int line = logEnv.getLineNumber();
        String time = timeStampForFileName();
        return "["+time+", "+clas+"."+method+"(LN-"+line+")"+"]";
    }

    private static void printersPrint(String line) {
        for (int i=0;i<printers.size();i++) {
            printers.get(i).println(line);
        }
    }

    public static void log(String log) {
  		synchronized (LoggerDev.class) {
	   		// Index 0 is this method's own frame, so index 1 is the caller whose class, method and
	   		// line go into the descriptor.
	   		StackTraceElement env = new Exception().getStackTrace()[1];
			printersPrint(logDescriptor(env));
			printersPrint(log);
			printersPrint("  ");
		}
    }

    public static void logException(Throwable e) {
   		synchronized (LoggerDev.class) {
	   		StackTraceElement env = new Exception().getStackTrace()[1];
			printersPrint("--EXCEPTION--" + logDescriptor(env));
			// The trace goes to every printer, that is the log file and System.out, and is then
			// written a second time to the exception file below.
			for (int i=0;i<printers.size();i++) {
				e.printStackTrace(printers.get(i));
			}
			printersPrint("-------------");

			excpPrinter.println("--EXCEPTION--" + logDescriptor(env));
			e.printStackTrace(excpPrinter);
			excpPrinter.println("-------------");
		}
    }

    /**
     * Writes only to System.out, takes no lock and adds no caller descriptor.
     */
    public static void debug(String debug) {
          System.out.println("[Logger.debug]"+debug);
    }

    public static void error(String err) {
      synchronized (LoggerDev.class) {
	   		StackTraceElement env = new Exception().getStackTrace()[1];
			printersPrint("**** ****" + logDescriptor(env) + err);
			printersPrint("**** ****");
		}
    }

    /**
     * After 30 minutes this closes the files and opens new ones, under the lock the loggers hold.
     */
    public void run() {
        try {
            Thread.sleep(1800000);
            synchronized (LoggerDev.class) {
                flushAndclose();
                setupPrinters();
            }
        }
        catch (Exception e) {
            // An interrupted sleep lands here, and the files are then left as they were.
            logException(e);
        }
    }
}
