// Stand-in server host: all printing goes through here, to System.out and to a transcript that
// in-process tests can watch.
package standin.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.*;
import java.util.regex.Pattern;
import org.bukkit.ChatColor;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();
    private static final Formatter FORMAT = new SimpleFormatter();

    private Out() {}

    public static void println(String line) {
        synchronized (LINES) {
            System.out.println(line);
            LINES.add(line);
            LINES.notifyAll();
        }
    }

    /** The transcript's length, to pass to since or await. */
    public static int mark() {
        synchronized (LINES) { return LINES.size(); }
    }

    public static List<String> since(int mark) {
        synchronized (LINES) { return new ArrayList<>(LINES.subList(mark, LINES.size())); }
    }

    /** The first line printed after the mark in which the regex is found. */
    public static String await(int fromMark, String regex, long timeoutMs) {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (LINES) {
            for (int i = fromMark; ; i++) {
                while (i >= LINES.size()) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) throw new RuntimeException("timed out waiting for: " + regex);
                    try {
                        LINES.wait(left);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                if (p.matcher(LINES.get(i)).find()) return LINES.get(i);
            }
        }
    }

    /** A message to a player or the console: "[who] text", a line per line, colours stripped. */
    static void to(String who, String message) {
        for (String l : String.valueOf(message).split("\n", -1)) println("[" + who + "] " + ChatColor.stripColor(l));
    }

    /** "[LEVEL] message", then the stack trace if any. */
    public static void log(Level level, String message, Throwable thrown) {
        println("[" + level.getName() + "] " + message);
        if (thrown == null) return;
        StringWriter w = new StringWriter();
        thrown.printStackTrace(new PrintWriter(w));
        for (String l : w.toString().split("\\R")) println(l);
    }

    /** A plug-in's logger: "[LEVEL] [name] message". */
    public static Logger logger(String name) {
        Logger l = new Logger(name, null) {};
        l.setUseParentHandlers(false);
        l.setLevel(Level.INFO);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) { log(r.getLevel(), "[" + name + "] " + FORMAT.formatMessage(r), r.getThrown()); }
            @Override
            public void flush() {}
            @Override
            public void close() {}
        });
        return l;
    }
}
