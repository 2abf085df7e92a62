/*
 * Entry point of the midlet, holding the shared Display, the single MainMenu every screen returns
 * to, and the watched store that screens update when a video is opened. startApp shows the splash
 * screen, which then switches to the menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class S60TubeMidlet extends MIDlet {

    private Display display;
    private MainMenu mainMenu;

    // Watched video store
    public WatchedStore watchedStore = new WatchedStore();

    public S60TubeMidlet() {
        display = Display.getDisplay(this);
        mainMenu = new MainMenu(this);
    }

    /**
     * This is called again when the midlet resumes after a pause, so the splash screen is shown
     * then as well.
     */
    public void startApp() {
        display.setCurrent(new SplashScreen(this));
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public Display getDisplay() {
        return display;
    }

    public void showMainMenu() {
        display.setCurrent(mainMenu);
    }

    // ===== Watched helpers =====
    public void addIfNew(String videoId, String title, String thumbUrl) {
        watchedStore.addIfNew(videoId, title, thumbUrl);
    }

    public void clearWatched() {
        watchedStore.clear();
    }

    public void openWeb(String url) {
        try {
            // A failed platformRequest has its stack trace printed and is otherwise ignored.
            platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
