/*
 * Runs a search the user types in. The list starts empty with a Search command that opens a
 * TextBox, and confirming a non-empty query returns to the list with a placeholder and starts a
 * thread that fetches an HTML results page. That thread parses up to 20 video links and appends
 * each one with its thumbnail as it is found. The list and the TextBox share this one listener and
 * the same two commands, and the displayable argument tells them apart. Selecting a result records
 * it in the watched store and opens a PlaybackScreen.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class SearchScreen extends List implements CommandListener, Runnable {

    private S60TubeMidlet midlet;
    private Command backCmd = new Command("Back", Command.BACK, 1);
    private Command searchCmd = new Command("Search", Command.OK, 1);

    private TextBox searchBox;
    /**
     * The worker thread reads this field in run, and each confirmed search overwrites it before
     * starting that thread.
     */
    private String query;

    private String[] videoIds = new String[20];
    private String[] titles   = new String[20];
    private Image[] thumbs = new Image[20];
    private int count = 0;

    public SearchScreen(S60TubeMidlet midlet) {
        super("Search", List.IMPLICIT);
        this.midlet = midlet;

        addCommand(searchCmd);
        addCommand(backCmd);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // A new TextBox is built each time, so it starts empty, and because it carries the same
        // command objects as the list, d decides which branch runs.
        if (c == searchCmd && d == this) {
            searchBox = new TextBox("Search", "", 50, TextField.ANY);
            searchBox.addCommand(searchCmd);
            searchBox.addCommand(backCmd);
            searchBox.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(searchBox);
            return;
        }

        if (c == searchCmd && d == searchBox) {
            query = searchBox.getString();
            // An empty or null query does nothing and leaves the TextBox on screen.
            if (query != null && query.length() > 0) {
                deleteAll();
                count = 0;
                append("Loading...", null);
                Display.getDisplay(midlet).setCurrent(this);
                new Thread(this).start();
            }
            return;
        }

        // Back from either the list or the TextBox goes to the main menu.
        if (c == backCmd) {
            midlet.showMainMenu();
            return;
        }

        if (c == List.SELECT_COMMAND) {
            int idx = getSelectedIndex();
            // count is 0 while the placeholder or the No videos row is showing, so those rows are
            // ignored, and rows added during parsing match their array index because append and
            // count++ happen together.
            if (idx < 0 || idx >= count) return;

            midlet.watchedStore.addIfNew(
                    videoIds[idx],
                    titles[idx],
                    "http://img.youtube.com/vi/" + videoIds[idx] + "/mqdefault.jpg"
            );

            midlet.getDisplay().setCurrent(new PlaybackScreen(midlet, videoIds[idx]));
        }
    }

    /**
     * Synchronized so that a search confirmed while another still loads waits for it, and then
     * replaces its list.
     */
    public synchronized void run() {
        HttpConnection c = null;
        InputStream in = null;
        try {
            String url = "http://s60tube.io.vn/search?q=" + encode(query);
            c = (HttpConnection) Connector.open(url);

            in = c.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) != -1) bos.write(ch);
            in.close();
            c.close();

            String html = new String(bos.toByteArray(), "UTF-8");
            parse(html);

        } catch (Exception e) {
            try { if (in != null) in.close(); } catch (Exception ignore) {}
            try { if (c != null) c.close(); } catch (Exception ignore) {}
            // Any failure of the request or of parsing replaces the rows with a single failure
            // message.
            deleteAll();
            append("Search failed", null);
        }
    }

    private void parse(String html) {
        // Clears the placeholder and resets count, so the list and the arrays start over for each
        // search.
        deleteAll();
        count = 0;

        int pos = 0;
        while (true) {
            int vpos = html.indexOf("/video/", pos);
            // Parsing stops at 20 results, the size of the arrays.
            if (vpos == -1 || count >= 20) break;

            int s = vpos + 7;
            int e = html.indexOf("\"", s);
            if (e == -1) break;

            String id = html.substring(s, e);

            // skip duplicates
            if (alreadyAdded(id)) {
                // Duplicates resume just after the id, while rejected titles below resume after
                // their closing </a> instead.
                pos = e;
                continue;
            }

            // title
            int ts = html.indexOf(">", e);
            // If no > follows the id, ts is -1 and this search starts at 0, and the check below
            // catches either miss.
            int te = html.indexOf("</a>", ts);
            if (ts == -1 || te == -1) {
                pos = e;
                continue;
            }

            String title = stripTags(html.substring(ts + 1, te)).trim();
            if (title.length() == 0 || title.startsWith("http")) {
                pos = te;
                continue;
            }

            // thumbnail
            String thumbUrl = "http://img.youtube.com/vi/" + id + "/mqdefault.jpg";
            // This download blocks the worker thread, and a null image gives a row without an
            // icon.
            Image img = ImageLoader.load(thumbUrl);

            // Appending here shows each result as soon as its thumbnail has been fetched, rather
            // than after the whole page.
            append(title, img);

            videoIds[count] = id;
            titles[count]   = title;
            thumbs[count]   = img;
            count++;

            pos = te;
        }

        if (count == 0) {
            append("No videos found", null);
        }
    }

    private boolean alreadyAdded(String id) {
        for (int i = 0; i < count; i++) {
            if (videoIds[i].equals(id)) return true;
        }
        return false;
    }

    private String stripTags(String s) {
        StringBuffer sb = new StringBuffer();
        boolean tag = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '<') tag = true;
            else if (ch == '>') tag = false;
            else if (!tag) sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Escapes the query: a space becomes +, letters, digits, - _ . ~ and any character of code 128
     * or more pass unchanged, and every other character becomes %XX in upper-case hex. For
     * example, "a&b c" becomes a%26b+c, and a tab (code 9) becomes %09 because of the leading
     * zero.
     */
    private String encode(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') sb.append('+');
            else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || c >= 128) sb.append(c);
            else {
                // percent-escape reserved ASCII so it cannot alter the query string
                sb.append('%');
                if (c < 16) sb.append('0');
                sb.append(Integer.toHexString(c).toUpperCase());
            }
        }
        return sb.toString();
    }
}
