/*
 * Shows a fixed About form made of plain text strings, all appended once in the constructor, with
 * a single Back command that returns to the midlet's shared main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class AboutScreen extends Form implements CommandListener {

    private S60TubeMidlet midlet;

    private Command backCmd = new Command("Back", Command.BACK, 1);

    public AboutScreen(S60TubeMidlet midlet) {
        super("About");

        this.midlet = midlet;

        // Each append adds a separate string item to the form, and the trailing blank lines are
        // the only thing that separates one section from the next.
        append("S60Tube Plus\n\n");
        append("Config: CLDC 1.1\n");
        append("MIDP: 2.0\n\n");

        append("Created by:\n");
        append("RiverStone42\n\n");

        append("Testers:\n");
        append("> Sam Ortiz (S60v3 FP1)\n");
        append("> River Stone (Belle)\n");
        append("> Kito (E72)\n\n");

        append("Devices tested on:\n");
        append("Nokia E63, Nokia E72, Nokia E6, Nokia 701, Nokia N95 8gb\n");


        append("Important info:\n");
        append("=> Popular and Trending features may fail on low memory devices and unsteady network connections.\n");
        append("=> To make a Search lonng press on the screen and you will see a query field! Enter Query and proceed.\n");
        append("=> It's normal if you see [No Data] when you open search. Just follow the step written above.\n\n");

        append("For suggestions:\n");
        append("Telegram channel\n");
        append("t.me/RiverStone42\n");

        addCommand(backCmd);
        setCommandListener(this);
    }

    /**
     * The form is its own listener and carries only backCmd, so every other command is ignored,
     * and the menu shown is the single instance the midlet keeps rather than a new one.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCmd) {
            midlet.showMainMenu();
        }
    }
}
