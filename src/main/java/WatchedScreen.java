/*
 * Lists watched videos from the midlet's watched store beneath a fixed first row that clears the
 * history. load rebuilds the rows and must be called to fill the list; selecting a video row reads
 * the store again and opens that video's page through the midlet.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class WatchedScreen extends List implements CommandListener {

    private S60TubeMidlet midlet;
    private Command backCmd = new Command("Back", Command.BACK, 1);

    public WatchedScreen(S60TubeMidlet midlet) {
        super("Watched", Choice.IMPLICIT);
        this.midlet = midlet;
        addCommand(backCmd);
        setCommandListener(this);
    }

    public void load() {
        deleteAll();
        append("[ Clear watched history ]", null);
        String[] watched = midlet.watchedStore.getAll();
        if (watched.length == 0) {
            append("No watched videos", null);
            return;
        }
        for (int i = 0; i < watched.length; i++) {
            String item = watched[i];
            int p1 = item.indexOf('|');
            int p2 = item.lastIndexOf('|');
            // For "id|title|thumbUrl" the text between the first and last '|' is the title, so a
            // '|' inside the title is kept.
            if (p1 != -1 && p2 != -1)
                append(item.substring(p1 + 1, p2), null);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCmd) {
            midlet.showMainMenu();
            return;
        }
        if (c == SELECT_COMMAND) {
            int index = getSelectedIndex();
            if (index == 0) {
                midlet.watchedStore.clear();
                load();
                return;
            }
            String[] watched = midlet.watchedStore.getAll();
            // Row 0 is the clear action, so list row n maps to stored record n-1.
            index = index - 1;
            if (index < 0 || index >= watched.length) return;
            String item = watched[index];
            int p1 = item.indexOf('|');
            if (p1 == -1) return;
            String videoId = item.substring(0, p1);
            midlet.openWeb("http://videohub.example/video/" + videoId);
        }
    }
}
