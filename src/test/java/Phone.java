import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Vector;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Starts the real MIDlet once per test JVM, as the emulator does, against the stub site that the
 * build starts, and drives its screens as a user does.
 */
final class Phone {

    /** What the emulator logged; the URLs handed to the phone are among it. */
    static final Vector<String> log = new Vector<>();
    /**
     * This stays null until midlet() has run. The log and the other helpers read it directly, so
     * midlet() must be called first.
     */
    static S60TubeMidlet midlet;
    /** The first screen that the MIDlet showed. */
    static Displayable firstScreen;

    /**
     * Synchronized so that callers arriving together start only one emulator.
     */
    static synchronized S60TubeMidlet midlet() throws Exception {
        if (midlet == null) {
            // Up to 601 attempts 100 ms apart, about 60 s, for the site on port 443, after which
            // the last failure is thrown.
            for (int tries = 0; ; tries++) {
                try (Socket stubSite = new Socket("127.0.0.1", 443)) {
                    break;
                } catch (IOException notYet) {
                    if (tries == 600) throw notYet;
                    Thread.sleep(100);
                }
            }
            // The appender is added before the emulator starts, so messages logged during startup
            // are captured too.
            Logger.addAppender(event -> log.add(event.getMessage()));
            Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "S60TubeMidlet"});
            midlet = (S60TubeMidlet) MIDletBridge.getCurrentMIDlet();
            // This returns the first screen that is not null.
            firstScreen = waitFor(() -> midlet.getDisplay().getCurrent());
        }
        return midlet;
    }

    static Displayable current() {
        return midlet.getDisplay().getCurrent();
    }

    /** Polls until the value is there (neither null nor false), for at most 20 s. */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // 400 polls of 50 ms give the 20 s limit. A Boolean false counts as not there, so both
        // conditions and lookups that may return null can be awaited.
        for (int i = 0; i < 400; i++) {
            T found = value.get();
            if (found != null && !Boolean.FALSE.equals(found)) return found;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits until the emulator shows that the MIDlet handed this URL to the phone. */
    static void assertHandedToThePhone(String url) throws InterruptedException {
        waitFor(() -> log.contains("Message: info: MIDlet requests that the device handle the following URL: " + url));
    }

    /** Waits until the phone shows a screen of this type, and returns it. */
    static <T> T shown(Class<T> type) throws InterruptedException {
        return waitFor(() -> type.isInstance(current()) ? type.cast(current()) : null);
    }

    /** Selects a row of the main menu, as the select key does, and returns the screen it opens. */
    static <T> T open(int row, Class<T> type) throws Exception {
        // Showing the main menu first makes the row refer to it, whatever screen is current.
        midlet().showMainMenu();
        select(shown(MainMenu.class), row);
        return shown(type);
    }

    static void select(List list, int row) {
        // Selecting the row and then sending SELECT_COMMAND to the list's own listener is what the
        // select key does.
        list.setSelectedIndex(row, true);
        ((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
    }

    /** Fires one of the screen's own commands, found by its field name. */
    static void fire(Displayable screen, String command, Displayable source) throws Exception {
        ((CommandListener) screen).commandAction((Command) field(screen, command), source);
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Waits, for at most 20 s, until the list shows these rows, and asserts them. */
    static void assertRows(java.util.List<String> expected, List list) throws InterruptedException {
        // After polling, the final assertEquals reports the rows that differ instead of a bare
        // timeout.
        for (int i = 0; i < 400 && !expected.equals(rows(list)); i++) Thread.sleep(50);
        assertEquals(expected, rows(list));
    }

    /** How many sockets this JVM holds open. */
    static long sockets() throws IOException {
        // This relies on /proc, so it works only on Linux. A descriptor that closes while being
        // listed gives "" and is not counted.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString();
                } catch (IOException closed) {
                    return "";
                }
            }).filter(target -> target.startsWith("socket:")).count();
        }
    }

    static java.util.List<String> rows(List list) {
        java.util.List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) rows.add(list.getString(i));
        return rows;
    }

    /** The texts of a form's string items and text fields. */
    static java.util.List<String> texts(Form form) {
        java.util.List<String> texts = new ArrayList<>();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem) texts.add(((StringItem) item).getText());
            if (item instanceof TextField) texts.add(((TextField) item).getString());
        }
        return texts;
    }
}
