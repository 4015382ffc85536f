/*
 * Runs an external program on its own thread and copies its output to the log. A constructor
 * records the command, an optional single argument and a working directory, and run(), normally
 * reached through Thread.start(), resolves the directory, launches the process, drains its error
 * stream to System.err on a helper thread and logs each line of its standard output until that
 * stream ends. run() overwrites directory and dir, so after a run they hold the values that were
 * actually used.
 */
package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import lorvovik.Environment;

public class CallExternal extends Thread {
    /**
     * Empty means "no argument": run() then passes only the command to exec.
     */
    private String argument = "";
    private String cmd = "";
    private File dir;
    /**
     * Empty means "not given": when Resources.flag is false, run() replaces it with the
     * environment's last access directory.
     */
    private String directory = "";
    
    /**
     * The absolute path becomes the command only when Resources.flag is false and the file exists;
     * otherwise cmd stays empty.
     */
    public CallExternal(final File file) {
        if (!Resources.flag && file.exists()) {
            this.cmd = file.getAbsolutePath();
        }
    }
    
    public CallExternal(final String cmd) {
        this.cmd = cmd;
    }
    
    /**
     * wD is the working directory; an empty arg or wD is resolved later in run() as described for
     * the fields.
     */
    public CallExternal(final String cmd, final String arg, final String wD) {
        this.cmd = cmd;
        this.directory = wD;
        this.argument = arg;
    }
    
    public void run() {
        final Runtime runtime = Runtime.getRuntime();
        if (!Resources.flag) {
            if (this.directory.equals("")) {
                this.directory = Environment.getLastAccessDir();
            }
        }
        // Kept in a field so the log line below can report the directory's absolute path.
        this.dir = new File(this.directory);
        try {
            // Passing an array keeps the command and the argument as single tokens even if they
            // contain spaces; the null environment makes the child inherit this process's
            // environment.
            final Process exec = runtime.exec(this.argument.equals("") ? new String[] {this.cmd} : new String[] {this.cmd, this.argument}, null, this.dir);
            // Logs the command, argument and resolved directory, joined by separator strings from
            // decodeString.
            Logger.log(String.valueOf(new StringBuffer(decodeString("")).append(this.cmd).append(decodeString("")).append(this.argument).append(decodeString("")).append(this.dir.getAbsolutePath())));
            // The error stream is drained on a separate thread so a child that fills its error
            // pipe cannot stall while this thread blocks reading standard output.
            new Thread(() -> {
                try {
                    exec.getErrorStream().transferTo(System.err);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(exec.getInputStream()));
            String line;
            // Blocks until the child closes its standard output; run() never waits for or checks
            // the exit code.
            while ((line = bufferedReader.readLine()) != null) {
                Logger.log(line);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Reverses the XOR obfuscation applied to string constants.
    private static String decodeString(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int beginIndex = 0;
        while (beginIndex < length) {
            final char c = charArray[beginIndex];
            char c2 = '\0';
            // The key character depends on the position modulo 5, so it repeats every five
            // characters; index 7 gives 7 % 5 = 2 and key ';', and remainder 4 falls to the
            // default branch. XOR with the same key undoes itself.
            switch (beginIndex % 5) {
                default: {
                    c2 = 'l';
                    break;
                }
                case 0: {
                    c2 = '\u0015';
                    break;
                }
                case 1: {
                    c2 = ':';
                    break;
                }
                case 2: {
                    c2 = ';';
                    break;
                }
                case 3: {
                    c2 = '5';
                    break;
                }
            }
            charArray[beginIndex] = (char)(c ^ c2);
            ++beginIndex;
        }
        return new String(charArray);
    }
}
