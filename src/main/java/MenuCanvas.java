/*
 * Shows a response image full screen under a painted title bar, with a numbered command menu
 * toggled from the keypad. loadPart fills the command list from indexed response headers and the
 * title from Title, and decodes the body as the image; commands then reach the listener given to
 * setCommandListener. Selection moves with the up and down game actions, FIRE or a number key runs
 * a command while the menu is open, and paint draws either the open menu or a closed Menu tab.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that shows an image with a toggleable command menu.
 * Commands are chosen with the number keys or by vertical navigation.
 * The title and commands are read from the response headers, the image
 * from the response body.
 */
public final class MenuCanvas extends Canvas implements ContentSink {

    /**
     * Kept sorted by ascending priority; it is never cleared, so commands from several loadPart
     * calls accumulate.
     */
    private Vector commands = new Vector();
    private boolean menuOpen;
    private int selected;
    private Image splash;
    private String title;
    /**
     * Held here because runCommand calls the listener directly.
     */
    private CommandListener commandListener;

    public MenuCanvas(Browser owner) {
        super.setFullScreenMode(true);
    }

    public final void addCommand(Command command) {
        if (!(command instanceof NamedCommand)) {
            return;
        }
        NamedCommand entry = (NamedCommand) command;
        // Inserting before the first strictly greater priority keeps ties in arrival order:
        // priorities 0, 2, then another 2 end up as 0, 2, 2 with the new 2 last.
        for (int i = 0; i < commands.size(); ++i) {
            NamedCommand existing = (NamedCommand) commands.elementAt(i);
            if (existing.getPriority() > entry.getPriority()) {
                commands.insertElementAt(entry, i);
                return;
            }
        }
        commands.addElement(entry);
    }

    private void runCommand(int index) {
        // Runs only with the menu open, a listener set and a valid index; the menu closes after
        // dispatch.
        if (menuOpen && commandListener != null && index >= 0 && index < commands.size()) {
            NamedCommand command = (NamedCommand) commands.elementAt(index);
            commandListener.commandAction(command, this);
            menuOpen = false;
            repaint();
        }
    }

    public final void loadPart(Hashtable headers, String contentType, long length, InputStream stream) {
        // Non-image responses are ignored entirely, headers included.
        if (!contentType.startsWith("image")) {
            return;
        }

        for (int i = 0; i < 10; ++i) {
            String labelText = (String) headers.get("Text" + i);
            String labelUri = (String) headers.get("Uri" + i);
            // The list ends at the first index lacking Text or Uri, so a gap hides every later
            // entry.
            if (labelText == null || labelUri == null) {
                break;
            }

            int type = Browser.parseInt((String) headers.get("Type" + i), -1);
            // Missing or unparsable types give -1; any type outside 1..8, such as 0, becomes 8.
            if (type <= 0 || type > 8) {
                type = 8;
            }

            addCommand(new NamedCommand(null, type,
                    Browser.parseInt((String) headers.get("Priority" + i), 0),
                    labelUri,
                    (String) headers.get("Target" + i),
                    labelText));
        }

        setTitle((String) headers.get("Title"));

        try {
            // If decoding fails, the previous image stays.
            splash = Image.createImage(stream);
        } catch (Exception e) {
        }
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    protected final void keyPressed(int keyCode) {
        // With the menu open, keys 1 to 9 pick the command at that position, matching the numbers
        // paint shows.
        if (menuOpen && keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            int idx = keyCode - KEY_NUM1;
            if (idx >= 0 && idx < commands.size()) {
                runCommand(idx);
                return;
            }
        }
        // Game actions are checked before plain number keys, so on devices that map a number key
        // to a game action, that key moves the selection instead of being ignored.
        switch (getGameAction(keyCode)) {
            case Canvas.DOWN:
                selected++;
                if (selected >= commands.size()) {
                    // With no commands this sets selected to -1, which runCommand rejects.
                    selected = commands.size() - 1;
                }
                repaint();
                return;
            case Canvas.UP:
                selected--;
                if (selected < 0) {
                    selected = 0;
                }
                repaint();
                return;
            case Canvas.LEFT:
            case Canvas.RIGHT:
                return;
            case Canvas.FIRE:
                runCommand(selected);
                return;
        }
        switch (keyCode) {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                return;
        }
        // Any other key toggles the menu.
        menuOpen = !menuOpen;
        repaint();
    }

    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Font font = g.getFont();
        // The title bar, menu rows and Menu tab all use font height plus 6, with text 3 pixels
        // below their top.
        int lineHeight = font.getHeight() + 6;

        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);

        if (splash != null) {
            g.drawImage(splash, (w - splash.getWidth()) / 2, (h - splash.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }

        if (title != null) {
            g.setColor(0x333333);
            g.fillRect(0, 0, w, lineHeight);
            int tw = font.stringWidth(title);
            g.setColor(0xffffff);
            g.drawString(title, (w - tw) / 2, 3, Graphics.TOP | Graphics.LEFT);
        }

        if (menuOpen) {
            int maxLabel = 0;
            int itemHeight = font.getHeight() + 6;
            for (int i = 0; i < commands.size(); ++i) {
                NamedCommand cmd = (NamedCommand) commands.elementAt(i);
                String label = (i + 1) + ".  " + cmd.getLabel();
                int tw = font.stringWidth(label);
                if (tw > maxLabel) {
                    maxLabel = tw;
                }
            }
            // Rows stack up from the bottom edge: three commands with a 14-pixel font give
            // 20-pixel rows starting at h - 60.
            int menuTop = h - commands.size() * itemHeight;
            int y = menuTop;
            for (int i = 0; i < commands.size(); ++i) {
                NamedCommand cmd = (NamedCommand) commands.elementAt(i);
                String label = (i + 1) + ".  " + cmd.getLabel();
                if (selected == i) {
                    g.setColor(0xdddddd);
                } else {
                    g.setColor(0xffffff);
                }
                // Rows are as wide as the longest numbered label plus 10.
                g.fillRect(0, y, maxLabel + 10, itemHeight);
                if (selected == i) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0x888888);
                }
                g.drawRect(0, y, maxLabel + 10, itemHeight - 1);
                if (selected == i) {
                    g.setColor(0x000000);
                } else {
                    g.setColor(0x000000);
                }
                g.drawString(label, 5, y + 3, Graphics.TOP | Graphics.LEFT);
                y += itemHeight;
            }
        } else {
            g.setColor(0x000000);
            g.fillRect(0, h - lineHeight, w, lineHeight);
            int labelWidth = font.stringWidth("Menu");
            g.setColor(0x333333);
            g.fillRect(0, h - lineHeight, labelWidth + 10, lineHeight);
            // The triangle extends the tab 20 pixels to the right.
            g.fillTriangle(labelWidth + 10, h - lineHeight, labelWidth + 10, h, labelWidth + 30, h);
            g.setColor(0xffffff);
            g.drawString("Menu", 5, h - lineHeight + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        this.commandListener = listener;
    }

    public final void setTitle(String title) {
        this.title = title;
        // Passing null to the superclass keeps the platform title empty while the painted bar
        // shows the text.
        super.setTitle(null);
    }
}
