/*
 * Item command listener that, whenever its command fires, asks the page to navigate to the stored
 * URL and target; the command and item passed in are not used.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Hyperlink navigation command for anchor items.
 */
public final class LinkAction implements ItemCommandListener {

    private final Browser page;
    private final String url;
    private final String target;

    public LinkAction(Browser page, String url, String target) {
        this.page = page;
        this.url = url;
        this.target = target;
    }

    public final void commandAction(Command command, Item item) {
        page.navigate(url, target);
    }
}
