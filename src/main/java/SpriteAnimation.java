import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animation of the battle scene. Its .sprite file holds decimal numbers: the frame count,
 * then for each frame the source rectangle in the image (x, y, width, height) and the position it
 * is drawn at.
 */
public final class SpriteAnimation {

    private Image image;

    private int[][] frames;

    private int frame;

    public SpriteAnimation(String spritePath, String imagePath) throws IOException {
        image = Image.createImage(imagePath);
        // The numbers are read with the game's own reader, which reads GameCanvas.dataStream.
        GameCanvas game = GameCanvas.instance;
        game.dataStream = new DataInputStream(getClass().getResourceAsStream(spritePath));
        frames = new int[game.readNumber()][6];
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 6; j++) {
                frames[i][j] = game.readNumber();
            }
        }
        game.dataStream.close();
        game.dataStream = null;
    }

    public void draw(Graphics g) {
        int[] f = frames[frame];
        g.setClip(f[4], f[5], f[2], f[3]);
        g.drawImage(image, f[4] - f[0], f[5] - f[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Moves on to the next frame, and from the last back to the first. The battle scene holds a
     * strike on its first frame for four frames, then calls this once per frame.
     */
    public void reset() {
        frame = (frame + 1) % frames.length;
    }
}
