/*
 * Fills the area from a bottom edge up to the top with copies of the c1 image, shifted sideways by
 * a scroll value so the pattern can move.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledBackground {
    private int width;
    private int height;
    private Image tile;
    private int tileWidth;
    private int tileHeight;

    public TiledBackground(int mode, int width, int height) {
        this.tile = RaceCanvas2.loadImage("c1");
        this.tileWidth = this.tile.getWidth();
        this.tileHeight = this.tile.getHeight();
        this.width = width;
        this.height = height;
    }

    public void release() {
    }

    public void drawTiles(Graphics graphics, int scrollX, int bottomY) {
        for (int i = bottomY; i >= 0; i -= this.tileHeight) {
            // Starting one tile left of scrollX % tileWidth and ending a tile past the width
            // leaves no gap at either edge; tile 16 and scroll 20 start at -12.
            for (int j = -this.tileWidth + scrollX % this.tileWidth; j <= this.width + this.tileWidth; j += this.tileWidth) {
                graphics.drawImage(this.tile, j, i, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }
}
