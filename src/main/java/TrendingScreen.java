/*
 * Shows up to 20 trending videos as an implicit list by fetching a search page over HTTP and
 * scraping it for video links. The constructor shows a placeholder row and starts a thread whose
 * run calls load, which reads the page, has parse fill the parallel videoIds, titles and thumbs
 * arrays up to count, then replaces the rows. Choosing a row records it in the midlet's watched
 * store and opens a PlaybackScreen for that id.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class TrendingScreen extends List
        implements CommandListener, Runnable {

    private S60TubeMidlet midlet;
    private Command backCmd = new Command("Back", Command.BACK, 1);
    /**
     * Parallel arrays indexed 0 to count-1, where list row i shows titles[i] with thumbs[i]; their
     * size of 20 must match the cap in parse.
     */
    private String[] videoIds = new String[20];
    private String[] titles = new String[20];
    private Image[] thumbs = new Image[20];
    private int count = 0;
    /** Set once the rows show the parsed videos, so "Loading..." is never taken for a video. */
    private boolean loaded = false;

    public TrendingScreen(S60TubeMidlet midlet) {
        super("Trending", Choice.IMPLICIT);
        this.midlet = midlet;
        addCommand(backCmd);
        setCommandListener(this);
        append("Loading...", null);
        new Thread(this).start();
    }

    public void run() { load(); }

    private void load() {
        HttpConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpConnection) Connector.open(
                    "http://videohub.example/search?q=Trending+Videos");
            is = conn.openInputStream();
            String html = readAll(is);
            is.close(); conn.close();
            parse(html);
            // deleteAll removes the "Loading..." row before the results are appended.
            deleteAll();
            for (int i = 0; i < count; i++)
                append(titles[i], thumbs[i]);
            if (count == 0) append("No videos", null);
            loaded = true;
        } catch (Exception e) {
            try { if (is != null) is.close(); } catch (Exception ignore) {}
            try { if (conn != null) conn.close(); } catch (Exception ignore) {}
            deleteAll();
            append("Load failed", null);
        }
    }

    private String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != -1) baos.write(b);
        return new String(baos.toByteArray(), "UTF-8");
    }

    private void parse(String html) {
        int pos = 0;
        count = 0;
        // Each pass finds the next "/video/" link, and pos only moves forward, so scanning ends at
        // 20 videos or when no link or closing quote remains.
        while (count < 20) {
            int a = html.indexOf("/video/", pos);
            if (a == -1) break;
            // 7 is the length of "/video/". For href="/video/abc123">My clip</a> the id is abc123
            // and the title is the text between the next '>' and "</a>", here "My clip".
            int idStart = a + 7;
            int idEnd = html.indexOf("\"", idStart);
            if (idEnd == -1) break;
            String vid = html.substring(idStart, idEnd);
            if (alreadyAdded(vid)) { pos = idEnd; continue; }
            int titleStart = html.indexOf(">", idEnd);
            int titleEnd = html.indexOf("</a>", titleStart);
            // Duplicate ids, links without anchor text and texts starting with "http" are skipped,
            // with pos moved only to the id's closing quote.
            if (titleStart == -1 || titleEnd == -1) { pos = idEnd; continue; }
            String title = stripTags(
                    html.substring(titleStart + 1, titleEnd)).trim();
            if (title.length() == 0 || title.startsWith("http")) {
                pos = idEnd; continue;
            }
            Image thumb = ImageLoader.load(
                    "http://img.youtube.com/vi/" + vid +
                    "/mqdefault.jpg");
            videoIds[count] = vid;
            titles[count] = title;
            thumbs[count] = thumb;
            count++;
            pos = titleEnd;
        }
    }

    private boolean alreadyAdded(String vid) {
        for (int i = 0; i < count; i++)
            if (videoIds[i].equals(vid)) return true;
        return false;
    }

    private String stripTags(String s) {
        // Drops everything from '<' to '>', so "<b>Hi</b> there" becomes "Hi there".
        StringBuffer sb = new StringBuffer();
        boolean inTag = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') inTag = true;
            else if (c == '>') inTag = false;
            else if (!inTag) sb.append(c);
        }
        return sb.toString();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCmd) { midlet.showMainMenu(); return; }
        if (c == SELECT_COMMAND) {
            int index = getSelectedIndex();
            // Guards against the "Loading...", "No videos" or "Load failed" rows, which are shown
            // before loading ends or lie at or past count.
            if (!loaded || index < 0 || index >= count) return;
            midlet.watchedStore.addIfNew(videoIds[index], titles[index], "http://img.youtube.com/vi/" + videoIds[index] + "/mqdefault.jpg");
            midlet.getDisplay().setCurrent(
                    new PlaybackScreen(midlet, videoIds[index]));
        }
    }
}
