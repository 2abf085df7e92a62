/*
 * Full-screen splash canvas that draws a centred logo on black with a Loading label. A thread
 * started in the constructor waits two seconds and then switches to the main menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas implements Runnable {

    private S60TubeMidlet midlet;
    private Image logo;

    public SplashScreen(S60TubeMidlet midlet) {
        this.midlet = midlet;

        try {
            // A missing or unreadable resource leaves logo null, and paint then draws only the
            // text.
            logo = Image.createImage("/logo.png");
        } catch (Exception e) {
            logo = null;
        }

        new Thread(this).start();
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);

        if (logo != null) {
            // Centres the logo, so a 240x320 screen and an 80x60 logo give x = 80 and y = 130.
            int x = (w - logo.getWidth()) / 2;
            int y = (h - logo.getHeight()) / 2;
            g.drawImage(logo, x, y, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(0xFFFFFF);
        g.drawString("Loading...",
                     w / 2,
                     h - 30,
                     Graphics.BOTTOM | Graphics.HCENTER);
    }

    public void run() {
        try {
            Thread.sleep(2000); // 2 seconds
        } catch (Exception e) {}
        // The switch still happens after the delay even if the sleep is interrupted.
        midlet.showMainMenu();
    }

    protected void keyPressed(int keyCode) {
        // ignore key press on splash
    }
}
