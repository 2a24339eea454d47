/*
 * Shared state and helpers for the game: startApp creates the menu canvas, loads its settings and
 * scores and shows it. Static methods draw text and four-digit numbers from bitmap font sheets
 * sized by the FlyberCanvas width tables, and drive vibration and the backlight from FlyberCanvas2
 * flags. All fields are static, so every canvas reaches the same resources, menu and game. exit
 * destroys the app, saving the game first if one exists, then passes control to WRAPPER.launch.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet: shows the menu canvas, draws bitmap text and numbers,
 * and controls vibration and the backlight.
 */
public class BrowserMidlet extends MIDlet {

    /**
     * Set only by loadLogo, and startApp, the vibration methods and exit all use it, so loadLogo
     * must run before startApp.
     */
    static BrowserMidlet instance;
    private static Random random;
    static PieceLoader resources;
    static Image logo;
    static int piecesLoaded = 0;
    static int pieceCount = 1;
    static FlyberCanvas2 pendingMenu;
    static FlyberCanvas2 menu;
    static FlyberCanvas game;

    static {
        random = new Random();
    }

    public final void loadLogo() {
        instance = this;
        try {
            logo = Image.createImage("/l.png");
        } catch (Exception e) {
        }
    }

    public void startApp() {
        menu = new FlyberCanvas2();
        FlyberCanvas2.loadSettings();
        menu.loadScores();

        Display.getDisplay(instance).setCurrent(menu);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // State is saved only when a game canvas exists.
        if (game != null) {
            FlyberCanvas.saveState(false);
        }
    }

    public static void exit() {
        instance.destroyApp(true);
        // launch starts the browser again for a WRAPPER and otherwise ends the MIDlet; instance is
        // cleared only after it returns.
        WRAPPER.launch(instance);
        instance = null;
    }


    static int randomInt(int bound) {
        // nextInt can be negative, so the remainder lies in -bound..bound: for bound 5, results
        // run from -5 to 5, which randomByte folds to 0..5.
        return random.nextInt() % (bound + 1);
    }

    static byte randomByte(int bound) {
        return (byte) Math.abs(randomInt(bound));
    }

    static void drawNumber(int number, int x, int y, Image image, Graphics graphics) {
        int[] places = {1, 10, 100, 1000, 10000};

        // Digits are always drawn on the row at y = 10.
        for (int p = 4; p > 0; --p) {
            // Only places[3] down to places[0] are used, so exactly four digits are drawn with
            // leading zeros: 305 gives 0, 3, 0, 5. number must stay within 0..9999 so each digit
            // indexes digitWidths.
            int digit = number / places[p - 1];
            number -= digit * places[p - 1];

            // The clip shows one digit's width; shifting the strip left by the widths of all lower
            // digits brings that digit under x.
            graphics.setClip(x, 10, FlyberCanvas.digitWidths[digit], image.getHeight());
            int off = 0;
            for (int k = 0; k < digit; ++k) {
                off = off + FlyberCanvas.digitWidths[k];
            }
            graphics.drawImage(image, x - off, 10, Graphics.TOP | Graphics.LEFT);
            // Advancing by width minus one overlaps neighbouring digits by a pixel.
            x = x + FlyberCanvas.digitWidths[digit] - 1;
        }
    }

    static int measureText(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            // The 65 characters form five rows of 13 on the font sheet: 'z' at index 25 is row 1,
            // column 12. Characters not found, such as space, count 3 pixels.
            int idx = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789ABCDEFGHIJKLM".indexOf(text.charAt(i));
            if (idx < 0) {
                width = width + 3;
            } else {
                // Subtracting one matches the advance in drawText, so drawCentered centres the
                // text it draws.
                width = width + FlyberCanvas.glyphWidths[idx / 13][idx % 13] - 1;
            }
        }
        return width;
    }

    static void drawCentered(String text, int y, Graphics graphics, Canvas canvas) {
        drawText(text, (canvas.getWidth() - measureText(text)) / 2, y, graphics);
    }

    static void drawText(String text, int x, int y, Graphics graphics) {
        // Image 1 of resources is the font sheet, each row 12 pixels high.
        Image image = resources.getImage(1);
        for (int i = 0; i < text.length(); ++i) {
            int idx = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789ABCDEFGHIJKLM".indexOf(text.charAt(i));
            if (idx < 0) {
                x = x + 3;
            } else {
                int row = idx / 13;
                int col = idx % 13;

                graphics.setClip(x, y, FlyberCanvas.glyphWidths[row][col], 12);
                int off = 0;
                for (int k = 0; k < col; ++k) {
                    off = off + FlyberCanvas.glyphWidths[row][k];
                }
                // Moving the sheet up by row * 12 and left by the preceding glyph widths puts the
                // wanted glyph inside the clip at x, y.
                graphics.drawImage(image, x - off, y - row * 12, Graphics.TOP | Graphics.LEFT);
                x = x + FlyberCanvas.glyphWidths[row][col] - 1;
            }
        }
    }

    static void vibrateOnHit() {
        if (FlyberCanvas2.vibrationOn) {
            try {
                // Exceptions from the platform are swallowed.
                Display.getDisplay(instance).vibrate(100);
            } catch (Exception e) {
            }
        }
    }

    static void vibrateOnSink() {
        if (FlyberCanvas2.vibrationOn) {
            try {
                Display.getDisplay(instance).vibrate(100);
            } catch (Exception e) {
            }
        }
    }

    static void setLights() {
        if (FlyberCanvas2.backlightsOn) {
            try {
                // Light 0 is set to 100 or 0 according to backlightsOn; call again after that
                // setting changes.
                DeviceControl.setLights(0, 100);
            } catch (Exception e) {
            }
        } else {
            try {
                DeviceControl.setLights(0, 0);
            } catch (Exception e) {
            }
        }
    }
}
