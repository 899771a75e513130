import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Embedded Screenshot. ProcessTask copies this class into a game's JAR, makes the game's canvas
 * extend it in place of Canvas, and renames the game's keyPressed to gameKeyPressed. The dial key
 * saves the canvas as a 24-bit BMP file in the folder that fileconn.dir.photos names, else in the
 * first root; every other key goes on to the game.
 */
public abstract class ScreenshotCanvas extends Canvas {
    protected void keyPressed(int keyCode) {
        // Only this key code saves a screenshot. Every other code, including other negative
        // soft-key codes, goes to gameKeyPressed.
        if (keyCode == -10) {
            saveScreen();
        } else {
            gameKeyPressed(keyCode);
        }
    }

    /**
     * Stands for the game's own keyPressed when the game has none.
     */
    protected void gameKeyPressed(int keyCode) {
    }

    private void saveScreen() {
        int width = getWidth();
        int height = getHeight();
        Image image = Image.createImage(width, height);
        // The canvas paints into an off-screen image so its pixels can be read back with getRGB.
        // paint here is the game's own, reached through the subclass.
        paint(image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        // Rows are stored bottom up, blue green red, each padded to 4 bytes.
        int row = (width * 3 + 3) & ~3;
        // 54 bytes is the 14-byte file header plus the 40-byte info header. For example, 5 × 2
        // pixels give rows of 16 bytes and a file of 54 + 32 = 86 bytes.
        byte[] bmp = new byte[54 + row * height];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, 54);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        // A positive height marks the rows as bottom up, which is why the loop below flips y.
        putInt(bmp, 22, height);
        // This writes 1 plane in the low 16 bits and 24 bits per pixel in the high 16 bits.
        // Compression and the fields after it stay 0.
        putInt(bmp, 26, 1 | 24 << 16);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = 54 + (height - 1 - y) * row + x * 3;
                int color = rgb[y * width + x];
                // getRGB gives 0xAARRGGBB, so the low byte is blue. Alpha is dropped.
                bmp[at] = (byte) color;
                bmp[at + 1] = (byte) (color >> 8);
                bmp[at + 2] = (byte) (color >> 16);
            }
        }
        String folder = System.getProperty("fileconn.dir.photos");
        if (folder == null) {
            folder = "file:///" + FileSystemRegistry.listRoots().nextElement();
        }
        try {
            // The time in the name gives each shot its own file, because create() fails on a name
            // that exists.
            FileConnection file = (FileConnection) Connector.open(folder + "screen" + System.currentTimeMillis() + ".bmp");
            file.create();
            OutputStream out = file.openOutputStream();
            out.write(bmp);
            out.close();
            file.close();
        } catch (IOException e) {
            // A failed save is only printed, and the game goes on.
            System.out.println(e.toString());
        }
    }

    /**
     * Little endian, as every BMP field is.
     */
    private static void putInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[at + i] = (byte) (value >> (8 * i));
        }
    }
}
