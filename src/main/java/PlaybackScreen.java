/*
 * Shows the details of one video id. The constructor puts up a placeholder and starts a thread
 * that fetches JSON, cuts out the entry for that id, downloads its thumbnail and then rebuilds the
 * form with title, channel, views, duration, description and an editable playback URL. The parser
 * writes the fields and buildUI reads them afterwards on the same thread. The Full Access button
 * passes whatever the URL field holds to the midlet's openWeb.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class PlaybackScreen extends Form
        implements CommandListener, ItemCommandListener, Runnable {

    private S60TubeMidlet midlet;

    private String videoId;

    private Command backCmd = new Command("Back", Command.BACK, 1);
    private Command openCmd = new Command("Full Access", Command.ITEM, 1);

    private Image thumbnail;

    private String title = "";
    private String channel = "";
    private String timestamp = "";
    private long views = 0;
    private String description = "";

    private TextField urlField;
    private StringItem fullAccessBtn;

    public PlaybackScreen(S60TubeMidlet midlet, String id) {

        super("Loading video...");

        this.midlet = midlet;
        this.videoId = id;

        append("Please wait...");

        addCommand(backCmd);
        setCommandListener(this);

        new Thread(this).start();
    }

    public void run() {

        HttpConnection c = null;
        InputStream in = null;

        try {

            // Full API URL
            String apiUrl =
                "https://apidl.example/api/search/yt?query=" + videoId;

            // Encode for glype
            String encoded = encode(apiUrl);

            // The API URL, with only its spaces escaped, becomes the u parameter of the URL that
            // is actually opened, and the video id goes in unescaped apart from spaces.
            String finalUrl =
                "http://nnp.nnchan.ru/glype/browse.php?u=" + encoded;

            c = (HttpConnection) Connector.open(finalUrl);

            in = c.openInputStream();

            ByteArrayOutputStream bos =
                new ByteArrayOutputStream();

            int ch;
            while ((ch = in.read()) != -1) {
                bos.write(ch);
            }

            in.close();
            c.close();

            String json =
                new String(bos.toByteArray(), "UTF-8");

            // Order matters here: parseJson fills the fields, loadThumbnail blocks on a second
            // download, and only then does buildUI replace the placeholder, so the screen shows
            // Please wait until both requests finish.
            parseJson(json);

            loadThumbnail();

            buildUI();

        } catch (Exception e) {
            try { if (in != null) in.close(); } catch (Exception ignore) {}
            try { if (c != null) c.close(); } catch (Exception ignore) {}
            // Only failures of the JSON request or its parsing land here. A missing entry leaves
            // the fields empty and a failed thumbnail only leaves thumbnail null, and both cases
            // still reach buildUI.
            deleteAll();
            append("Failed to load video.");
        }
    }

    private void buildUI() {

        deleteAll();

        setTitle("Playback");

        // A null thumbnail, from a failed download or decode, means no image item is added.
        if (thumbnail != null) {
            append(new ImageItem("", thumbnail,
                    ImageItem.LAYOUT_CENTER, null));
            append("\n");
        }

        append(new StringItem("", title));
        append("\n");

        // --- Info Section ---
        append(new StringItem("", "----- Video Info -----"));

        append(new StringItem("",
                "Channel: " + channel));

        append(new StringItem("",
                "Views: " + views));

        append(new StringItem("",
                "Duration: " + timestamp));

        append("\n");

        // --- Description ---
        append(new StringItem("", "----- Description -----"));

        append(new StringItem("", description));

        append("\n");

        // The field is editable and holds up to 200 characters, and its current text, not the
        // value built here, is what openCmd opens.
        urlField = new TextField("Playback URL",
                "http://s60tube.io.vn/video/" + videoId,
                200,
                TextField.ANY);

        fullAccessBtn =
                new StringItem("", "Full Access", StringItem.BUTTON);

        fullAccessBtn.setDefaultCommand(openCmd);
        fullAccessBtn.setItemCommandListener(this);

        append(urlField);
        append("\n");
        append(fullAccessBtn);
    }

    private void parseJson(String json) {

        // Finds the entry whose id equals videoId exactly, and if the response has none, every
        // field keeps its earlier value, which on first load is the empty default.
        int pos = json.indexOf("\"id\":\"" + videoId + "\"");
        if (pos == -1) return;

        // The block ends at the next id key, so later searches only see this entry, and starting
        // at pos + 5 skips the match at pos itself. For example, with pos 100 and the next id key
        // at 900, block is json.substring(100, 900).
        int next = json.indexOf("\"id\":\"", pos + 5);
        String block = (next != -1)
                ? json.substring(pos, next)
                : json.substring(pos);

        title = extractBefore(block, "\"title\":\"", "\"");
        timestamp = extract(block, "\"timestamp\":\"", "\"", 0);

        description = extract(block, "\"description\":\"", "\"", 0);
        if (description == null) description = "";

        // Limit description
        if (description.length() > 250) {
            description = description.substring(0, 250) + "...";
        }

        // The number is read up to the next comma, and if the key is missing, extract returns an
        // empty string, parseLong throws and views becomes 0.
        String viewStr = extract(block, "\"views\":", ",", 0);
        try {
            views = Long.parseLong(viewStr.trim());
        } catch (Exception e) {
            views = 0;
        }

        // The channel is the first name string in the block, whichever object inside the entry it
        // belongs to.
        channel = extract(block, "\"name\":\"", "\"", 0);
    }

    /**
     * Returns the text between startToken and the next endChar after it, or an empty string when
     * either one is absent.
     */
    private String extractBefore(String src,
                                 String startToken,
                                 String endChar) {

        int s = src.indexOf(startToken);
        if (s == -1) return "";

        s += startToken.length();

        int e = src.indexOf(endChar, s);
        if (e == -1) return "";

        return src.substring(s, e);
    }

    private void loadThumbnail() {

        String imgUrl =
            "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";

        thumbnail = ImageLoader.load(imgUrl);
    }

    /**
     * Works like extractBefore but starts searching at from, and every call here passes 0.
     */
    private String extract(String src,
                           String startToken,
                           String endChar,
                           int from) {

        int s = src.indexOf(startToken, from);
        if (s == -1) return "";

        s += startToken.length();

        int e = src.indexOf(endChar, s);
        if (e == -1) return "";

        return src.substring(s, e);
    }

    /**
     * Escapes only spaces, as %20, and passes every other character through unchanged.
     */
    private String encode(String text) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (c == ' ') {
                sb.append("%20");
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    public void commandAction(Command c, Displayable d) {

        if (c == backCmd) {
            midlet.showMainMenu();
        }
    }

    public void commandAction(Command c, Item item) {

        if (c == openCmd) {
            midlet.openWeb(urlField.getString());
        }
    }
}
