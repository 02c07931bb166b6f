/*
 * MIDlet entry point: it builds a RaceCanvas2 at construction and shows it on start unless that
 * canvas's gameScreen is already current. It clears the display on destroy, and exit then tells
 * the platform it has finished.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Start extends MIDlet{
    public Display display;
    public Canvas canvas;

    public Start() {
        display = Display.getDisplay(this);

        canvas = new RaceCanvas2(this, display);
    }

    public void startApp() {
        if (display.getCurrent()!=((RaceCanvas2)canvas).gameScreen)
   	   		display.setCurrent(canvas);
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
    }

    public void exit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
