import javax.microedition.lcdui.Graphics;

/**
 * A sprite that a layer draws at an offset. The ball sprites are PinSprites.
 */
public interface Ball {
    void draw(Graphics g, int offsetX, int offsetY);
}
