import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Resource n of the jar is the file named n; the layout resource holds pairs of
 * unsigned 16-bit values, an id and its value.
 */
public class BowlingGame extends MIDlet {
    public boolean soundsEnabled = true;
    // 7 while loading, 2 in play
    public int screen = 7;
    public int phase = 7;
    public boolean boardBuilt;
    BowlingCanvas canvas;

    public static byte[] loadData(int id) {
        try {
            InputStream in = BowlingGame.class.getResourceAsStream("/" + id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }

            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public Image loadImage(int id) {
        byte[] data = loadData(id);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    public int readLayout(int id) {
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/layout"));

            while (in.readUnsignedShort() != id) {
                in.readUnsignedShort();
            }

            int value = in.readUnsignedShort();
            in.close();
            return value;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The sounds ship as WAV, which BowlingCanvas plays as type 4.
     */
    public int getSoundType() {
        return 4;
    }

    /**
     * Status 1 starts a game on a fresh board in a new game loop.
     */
    public void setStatus(int status) {
        this.phase = status;
        this.screen = 2;
        this.canvas.restart();
        this.canvas.startNewGame();
    }

    public void exitGame() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new BowlingCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startThread();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.stopAll();
    }
}
