/*
 * Builds a list of popular videos by fetching one HTML search page on a background thread,
 * scanning it for video links and their anchor text, and downloading a thumbnail for each, up to
 * 20 entries. Three parallel arrays hold the id, title and thumbnail at the same index as the list
 * row, and loaded marks when that holds. Selecting a row records it in the midlet's watched store
 * and opens a PlaybackScreen for that id.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class PopularScreen extends List implements CommandListener, Runnable {

    private S60TubeMidlet midlet;
    private Command backCmd = new Command("Back", Command.BACK, 1);

    /**
     * These are parallel arrays filled at indexes 0 to count-1, and once loading succeeds, index i
     * is also list row i.
     */
    private String[] videoIds = new String[20];
    private String[] titles   = new String[20];
    private Image[]  thumbs   = new Image[20];

    private int count = 0;
    /** Set once the rows show the parsed videos, so "Loading..." is never taken for a video. */
    private boolean loaded = false;

    public PopularScreen(S60TubeMidlet midlet) {
        super("Popular", List.IMPLICIT);
        this.midlet = midlet;

        addCommand(backCmd);
        setCommandListener(this);

        append("Loading...", null);
        new Thread(this).start();
    }

    public void run() {
        load();
    }

    private void load() {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection)
                    Connector.open("http://s60tube.io.vn/search?q=Popular+Videos");

            in = c.openInputStream();
            String html = readAll(in);
            in.close();
            c.close();

            parse(html);

            // Rows are replaced only after parsing has finished, including every thumbnail
            // download, so the placeholder stays on screen until then.
            deleteAll();
            for (int i = 0; i < count; i++) {
                append(titles[i], thumbs[i]);
            }
            if (count == 0) append("No videos", null);
            loaded = true;

        } catch (Exception e) {
            try { if (in != null) in.close(); } catch (Exception ignore) {}
            try { if (c != null) c.close(); } catch (Exception ignore) {}
            deleteAll();
            append("Load failed", null);
        }
    }

    private String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) bos.write(c);
        return new String(bos.toByteArray(), "UTF-8");
    }

    private void parse(String html) {
        count = 0;
        int pos = 0;

        while (true) {
            // Each pass finds the next link from pos, and the id runs from after the seven
            // characters of /video/ up to the next double quote. For href="/video/abc">Cat</a>,
            // the id is abc and the title is Cat.
            int a = html.indexOf("/video/", pos);
            if (a == -1 || count >= 20) break;

            int s = a + 7;
            int e = html.indexOf("\"", s);
            if (e == -1) break;

            String id = html.substring(s, e);

            // An id already taken is skipped, and scanning resumes just after it.
            if (alreadyAdded(id)) {
                pos = e;
                continue;
            }

            // The title is the text between the first > after the id and the next </a>, and a -1
            // from the first search makes the second start at 0, which is why both values are
            // checked.
            int t1 = html.indexOf(">", e);
            int t2 = html.indexOf("</a>", t1);
            if (t1 == -1 || t2 == -1) {
                pos = e;
                continue;
            }

            String title = stripTags(html.substring(t1 + 1, t2)).trim();
            // Empty titles and titles that are themselves URLs are rejected, and scanning resumes
            // after the id, so a later link with the same id can still be taken.
            if (title.length() == 0 || title.startsWith("http")) {
                pos = e;
                continue;
            }

            String thumbUrl = "http://img.youtube.com/vi/" + id + "/mqdefault.jpg";
            // This thumbnail fetch blocks the loading thread once per entry, and a null image
            // gives a row with no icon.
            Image img = ImageLoader.load(thumbUrl);

            videoIds[count] = id;
            titles[count]   = title;
            thumbs[count]   = img;
            count++;

            pos = t2;
        }
    }

    private boolean alreadyAdded(String id) {
        for (int i = 0; i < count; i++) {
            if (videoIds[i].equals(id)) return true;
        }
        return false;
    }

    /**
     * Drops everything from each < through the following >, keeping only text outside tags, while
     * entities such as &amp; stay as written.
     */
    private String stripTags(String s) {
        StringBuffer sb = new StringBuffer();
        boolean tag = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') tag = true;
            else if (c == '>') tag = false;
            else if (!tag) sb.append(c);
        }
        return sb.toString();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCmd) {
            midlet.showMainMenu();
            return;
        }

        if (c == List.SELECT_COMMAND) {
            int idx = getSelectedIndex();
            // While parsing runs, count already grows but row 0 still reads Loading..., so loaded
            // is needed along with the range check to stop placeholder or message rows from being
            // opened as videos.
            if (!loaded || idx < 0 || idx >= count) return;

            midlet.watchedStore.addIfNew(
                    videoIds[idx],
                    titles[idx],
                    "http://img.youtube.com/vi/" + videoIds[idx] + "/mqdefault.jpg"
            );

            midlet.getDisplay().setCurrent(new PlaybackScreen(midlet, videoIds[idx]));
        }
    }
}
