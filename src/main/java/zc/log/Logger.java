/*
 * Keeps logging state in static fields. setupPrinters creates a fixed log folder, opens a
 * timestamped log file and exception file, and pairs the log file's stream with System.out;
 * flushAndclose flushes and closes the two file streams. Within this class, setupPrinters is
 * reached only from run after a 30-minute sleep, so until then the stream fields stay null.
 */
package zc.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Logger {

    private static final String BT_LOG_FOLDER = "C:/bt-log";

    private static File logFile;
    private static File excpFile;
    private static FileOutputStream writer;
    private static FileOutputStream excpWriter;
    private static PrintStream excpPrinter;
    private static ArrayList<PrintStream> printers;

    /**
     * Builds a new SimpleDateFormat on each call because that class is not thread-safe. The result
     * is fourteen digits from year to second with no separators, so two calls in the same second
     * give the same file names.
     */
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
            // The list is built aside and assigned in one step, and only after the log file opens,
            // so a failure keeps the earlier list, or null.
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
        }
    }

    /**
     * Each stream is closed in its own try, so a failure on the first still closes the second; the
     * fields are not cleared afterwards.
     */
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

    /**
     * Joins with the platform separator, so on Windows subLogFolder("reports") gives
     * C:/bt-log\reports.
     */
    public static String subLogFolder(String relativeFolder) {
        return BT_LOG_FOLDER + File.separator + relativeFolder;
    }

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
    }

    public static void logException(Throwable e) {
    }

    public static void debug(String debug) {
    }

    public static void error(String err) {
    }

    public void run() {
        try {
            Thread.sleep(1800000);
            setupPrinters();
        }
        catch (Exception e) {
            // Failures, such as an interrupted sleep, go to LoggerDev; its first use runs its
            // static initializer, which opens its own files.
            LoggerDev.logException(e);
        }
    }
}
