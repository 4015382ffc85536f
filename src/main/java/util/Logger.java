package util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * This class provides a mechanism for routing program messages to a log file. 
 * For efficiency purposes, messages can be logged and filtered by level of importance:
 * 
 * NOLOG : No messages are logged.
 * DEFAULT : Important messages.
 * DEBUG : Messages to be used when debugging a program.
 * 
 * In addition, when logging to a file, this class keeps one log file per calendar day.
 * If the calendar date changes, logging will continue to a new 'log' file.
 * 
 */
public class Logger {

    public static final int NOLOG = 0;
    public static final int DEFAULT = 10;
    public static final int DEBUG = 20;

    private static PrintWriter    logFile         = null;
    private static boolean        loggingEnabled  = false; 
    private static Hashtable<String, Long>       m_timers        = new Hashtable<String, Long>();
    private static String         fileSeparator   = File.separator; 
    private static String         filePath        = null;
    private static String         fileName        = null;
    private static String         progName        = null; 
    private static String         className       = new Logger().getClass().getName();
    private static String         dateStr         = null;
    private static final String   cutOffClassName = ""; 
    private static final int      cuttOffIndex    = cutOffClassName.length(); 
    private static int            curLogLevel;
    private static boolean        isUnixEnv       = false; 
	
	/** Flag that is set true when using a user specified print stream as the log file */
	private static boolean isStdOut  = false;

    private static SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat(decodeString(""));
    private static SimpleDateFormat formatter_hhmmss   = new SimpleDateFormat(decodeString(""));

    static {
        isUnixEnv = fileSeparator.equals(""); 
    }

    /**
     * Allows the user to initialize the location of the log file as well as provide a prefix for the log file name.
     * 
     * @param filePath the log file will be created in a subdirectory of this directory, which is created if it does not already exist. 
     *        If null or empty, a directory given by a system property is used.
     * @param progName is incoporated into the file name of the log file.
     *        If null, no prefix is given.
     * @param curLogLevel determines what level of log message is written out.  Messages with a level equal to or less would be logged.
     */
    public static void initLog(String filePath, String progName, int curLogLevel) {
        if (logFile != null) return;

        try {
            Logger.progName = progName;
            Logger.curLogLevel = curLogLevel;
            
            File logDir;
            boolean isOK = true; 
            
            if (filePath == null || filePath.length() == 0) {
                filePath = System.getProperty(decodeString(""));
                logDir = new File(filePath);
            }
            else {
                filePath = filePath + fileSeparator + decodeString("");
                logDir = new File(filePath);
                if (!logDir.exists()) {
                    boolean rc = logDir.mkdir();
                    if (!rc)
                        isOK = false; 
                }
            }
            // fall back to a fixed location when the log directory is unusable
            if (!isOK || !logDir.canWrite()) {
                if (isUnixEnv)
                    filePath = decodeString("");
                else
                    filePath = decodeString("");
            }
	        
            dateStr = formatter_yyyyMMdd.format(new Date());
            
            Logger.filePath = filePath;

            fileName = generateLogFileName(filePath, Logger.progName, dateStr);

            logFile = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)));
            loggingEnabled = true;
        } 
        catch (Exception exc) {
            loggingEnabled = false;
        }
    }

    /**
     * Allows the user to initialize the location of the log file as well as provide a prefix for the log file name.
     * 
     * The logging level defaults to DEFAULT. 
     * 
     * @param filePath the log file will be created in a subdirectory of this directory, which is created if it does not already exist. 
     *        If null or empty, a directory given by a system property is used.
     * @param progName is incoporated into the file name of the log file.
     *        If null, no prefix is given.
     */
    public static void initLog(String filePath, String progName) {
        initLog(filePath, progName, DEFAULT);
    }

    /**
     * Allows the user to initialize logging to the specified print stream.
     * 
     * @param pw the print writer that log messages are written to.
     * @param progName the program name.
     * @param curLogLevel determines what level of log message is written out.  Messages with a level equal to or less would be logged.
     */
    public static void initLog(PrintWriter pw, String progName, int curLogLevel) {
        Logger.progName = progName;
        Logger.curLogLevel = curLogLevel;
        
        try {
        	logFile = pw;
        	isStdOut = true;
        	loggingEnabled = true;
        }
        catch (Exception exc) {
            loggingEnabled = false;
        }		
    }

    /**
     * Sets whether log messages should be ouputted to the log file.
     * If logging is disabled, then no messages are logged.
     * The default logging state is logging disabled (false)
     * 
     * @param enabled determines whether the logger should ouput log messages or not.
     */
    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    /**
     * Outputs the log message to the log file.
     * 
     * @param level the level of log messages to be logged.
     * @param msg the log message to outputted to the log file.
     */
    public synchronized static void log(int level, String msg) {
        if (!loggingEnabled || logFile == null) {
		    return;
		}
        if (curLogLevel == NOLOG || level > Logger.curLogLevel) {
		    return;
		}
         	    		
        String currDateStr = null;
        if (!isStdOut) {
	        java.util.Date today = new java.util.Date();
	        currDateStr = formatter_yyyyMMdd.format(today);
	
	        try {
	            if (!currDateStr.equals(dateStr)) {
	                logFile.close();
	                String newFileName = generateLogFileName(filePath, progName, currDateStr);
	                logFile = new PrintWriter(new BufferedWriter(new FileWriter(newFileName, true)));
	                dateStr = currDateStr;
	                fileName = newFileName;
	            }
	        } 
	        catch (Exception exc) {
	            loggingEnabled = false;
	            return;
	        }
	    }
                
        logFile.println(getPrefix() + decodeString("") + msg);
        logFile.flush();
    }
    
    /**
     * Builds the name of a log file based on the program name and date.
     * 
     * @param currDir
     *            the location of the log file
     * @param progName
     *            the program name that will be part of the log file name.
     * @param dateStr
     *            the date that will be within the log file name.
     */
    private static String generateLogFileName(String currDir, String progName, String dateStr) {
        StringBuffer buf = new StringBuffer(
                (currDir == null || currDir.trim().length() == 0) 
                ? "" : currDir + fileSeparator);
        buf.append(decodeString(""));
        String pn = progName == null ? "" 
                : progName.trim().length() != 0 
                ? progName.trim() + "" 
                : "";
        buf.append(pn);
        buf.append(dateStr);
        if (isUnixEnv)
            buf.append("");
        else
            buf.append(decodeString(""));
        return buf.toString();
    }
        
    /**
     * Outputs the DEFAULT log message to the log file.
     * 
     * @param s the program message to be logged.
     */
    public static void log(String s) {
        log(DEFAULT, s);
    }

    /**
     * Dumps the details of the specified exception to the log file.
     * 
     * @param e
     *            the exception that had occured.
     */
    public static void logException(Throwable e) {
        if (e == null) return;
        if (!loggingEnabled) return;
        if (logFile == null) return;

        try {
            logFile.println(getPrefix() + decodeString("") + e.getMessage());
            e.printStackTrace(logFile);
            logFile.flush();
        } 
        catch(Throwable t) {} 
    }

    /**
     * Dumps the details of the specified SQLException and any chained ones to
     * the log file.
     * 
     * @param e
     *            the SQLException that had occured.
     */
    public static void logException(SQLException e) {
        if (e == null) return;
        if (!loggingEnabled) return;
        if (logFile == null) return;

        SQLException currExp = e;
        while (currExp != null) {
            logFile.println(getPrefix() + decodeString("") +
                decodeString("") + currExp.getErrorCode()
                + decodeString("") + currExp.getSQLState()
                + decodeString("") + currExp.getMessage());
            logFile.flush();
            currExp = currExp.getNextException();
        }
    }

    /**
     * Closes the log file.
     */
    public static void endLogging() {
        if (logFile == null) return;

        logFile.close();
    }

    /**
     * Records the start time for the specified operation.
     * 
     * @param op
     *            an identifier for the operation that is being timed.
     */
    public static void logStartTime(String op) {
        try {
            long startTime = System.currentTimeMillis();
            m_timers.remove(op);
            m_timers.put(op, new Long(startTime));
        } 
        catch (java.lang.NullPointerException e) {
            logException(e);
        }
    }

    /**
     * Calculates/logs the total time consumed for the specified operation.
     * 
     * @param op
     *            an identifier for the operation that is being timed.
     */
    public static void logStopTime(String op) {
        long endTime = 0L;
        try {
            endTime = System.currentTimeMillis();
            long startTime = m_timers.get(op).longValue();
            log(op + decodeString("") + (endTime - startTime)
                    + decodeString(""));
        } 
        catch (java.lang.ClassCastException e) {
            log(decodeString("") + op);
            logException(e);
        } 
        catch (java.lang.NullPointerException e) {
            log(decodeString("") + op);
            logException(e);
        }
    }

    /**
     * Builds a prefix to be concatenated to the beginning of a log message.
     * The log prefix is composed of the time, thread name and the
     * "caller/calling class".
     */
    private static String getPrefix() {
        final String time = formatter_hhmmss.format(new java.util.Date());
        String temp = className;

        Class<?>[] cStack = ClassContext.getClassStack();
        final String delim = "";

        for (int i = 0; i < cStack.length; i++) {
            String currCName = cStack[i].getName();

            // check if the caller is the logger class
            if (currCName.equals(temp)) { 
                // the first class after the logger is the calling class
                if (((i + 1) != cStack.length)
                        && ((!cStack[i + 1].getName().equals(temp)))) {
                    temp = cStack[i + 1].getName();
                    // strip the cut off prefix from the calling class's name
                    if (temp.startsWith(cutOffClassName)) {
                        temp = temp.substring(cuttOffIndex);
                    }
                    break;
                } 
            }
        }

        return time + delim + Thread.currentThread().getName() + delim + temp;
    }

    /**
     * Returns the current level of logging for filtering log messages.
     */
    public static int getLogLevel() {
    	return curLogLevel;
    }

    /**
     * Sets the current level of logging for filtering log messages.
     */
    public static void setLogLevel(int level) {
    	curLogLevel = level;
    }
    
    public static void main(String[] args) {

        try {
            Logger l = new Logger();
            l.getClass().getName();

            Logger.setLoggingEnabled(true);

            logStartTime(decodeString(""));
            log(decodeString(""));
            Thread.sleep(100);
            logStopTime(decodeString(""));

            logStartTime(decodeString(""));

            logStartTime(decodeString(""));
            log(decodeString(""));
            Thread.sleep(100);
            logStopTime(decodeString(""));

            Thread.sleep(100);

            logStopTime(decodeString(""));

            log(decodeString(""));

            logStopTime(decodeString(""));

            SQLException sqle = new SQLException(decodeString(""), decodeString(""), 99999);
            Logger.logException(sqle);
        } 
        catch (java.lang.InterruptedException e) {}
      
        
    }

    private static String decodeString(String s1) {
        char a[] = s1.toCharArray();
        char b[] = a;
        for (int i = 0, c = a.length; i < c; i++) {
            switch (i % 5){
                case 0: b[i] ^= 0x3C;
                        break;
                case 1: b[i] ^= 0x0D;
                        break;
                case 2: b[i] ^= 0x39;
                        break;
                case 3: b[i] ^= 0x3A;
                        break;
                default: b[i] ^= 0x7F;
            }
        }
        return new String(a);
    }
}
