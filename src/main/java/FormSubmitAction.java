/*
 * Holds a form's items as Vector elements and, when the submit command fires, encodes each
 * NamedField among them through Browser.appendParam, skipping other elements, then replaces the
 * page with a wait message and sends the result.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Collects form field values and submits them either as GET or POST.
 */
public final class FormSubmitAction extends Vector implements ItemCommandListener {

    private final Browser page;
    private final String method;
    private final String action;

    public FormSubmitAction(Browser page, String method, String action) {
        this.page = page;
        this.method = method;
        this.action = action;
    }

    public final void commandAction(Command command, Item item) {
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < size(); ++i) {
            Object field = elementAt(i);
            if (field instanceof NamedField) {
                NamedField nf = (NamedField) field;
                Browser.appendParam(body, nf.getName(), nf.getValue());
            }
        }
        page.deleteAll();
        page.append("Please wait.");
        // The method check ignores case; null or anything but post sends a GET, appending ? even
        // when the body is empty.
        if (method != null && method.toLowerCase().equals("post")) {
            page.post(action, body.toString());
        } else {
            page.load(action + "?" + body.toString());
        }
    }
}
