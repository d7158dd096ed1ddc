import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame of a strip of frames laid side by side in one image. Copies share the image and
 * the frame size.
 */
public class PinSprite implements Ball {
    Image image;
    int frameWidth;
    int frameHeight;
    int x;
    int y;
    int frame;
    boolean visible = true;

    public PinSprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public PinSprite(PinSprite template) {
        this(template.image, template.frameWidth, template.frameHeight);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Clips to the frame at the position plus the offset, and leaves the clip as it found it.
     */
    public void draw(Graphics g, int offsetX, int offsetY) {
        if (this.visible) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int left = this.x + offsetX;
            int top = this.y + offsetY;
            g.clipRect(left, top, this.frameWidth, this.frameHeight);
            g.drawImage(this.image, left - this.frame * this.frameWidth, top, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
}
