/*
 * Builds the top-level implicit list of five actions and sends each selection to a newly created
 * screen, so every visit starts that screen from scratch and reloads its data. The midlet creates
 * this menu once, and other screens come back to it through showMainMenu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {

    private S60TubeMidlet midlet;
    private Command exitCmd = new Command("Exit", Command.EXIT, 1);

    public MainMenu(S60TubeMidlet midlet) {
        super("S60Tube Plus", List.IMPLICIT);
        this.midlet = midlet;

        append("Search", null);
        append("Popular", null);
        append("Trending", null);
        append("Watched", null);
        append("About", null);

        addCommand(exitCmd);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            // The case numbers are list positions, so the order of the appends in the constructor
            // must match them, and reordering one without the other opens the wrong screen.
            switch (getSelectedIndex()) {
                case 0:
                    midlet.getDisplay().setCurrent(new SearchScreen(midlet));
                    break;
                case 1:
                    midlet.getDisplay().setCurrent(new PopularScreen(midlet));
                    break;
                case 2:
                    midlet.getDisplay().setCurrent(new TrendingScreen(midlet));
                    break;
                case 3:
                    // The watched screen gets an explicit load call before it is made current.
                    WatchedScreen w = new WatchedScreen(midlet);
                    w.load();
                    midlet.getDisplay().setCurrent(w);
                    break;
                case 4:
                    midlet.getDisplay().setCurrent(new AboutScreen(midlet));
                    break;
            }
        } else if (c == exitCmd) {
            // Exit ends the midlet with notifyDestroyed directly, and MIDP does not call
            // destroyApp on this path.
            midlet.notifyDestroyed();
        }
    }
}
