/*
 * TextField with an empty label whose submitted name is fixed at construction and whose value is
 * its current text at the moment it is read.
 */
import javax.microedition.lcdui.TextField;

/**
 * TextField that carries an external name, for form submission.
 */
public final class NamedTextField extends TextField implements NamedField {

    private final String name;

    public NamedTextField(String name, String text, int max, int constraints) {
        super("", text, max, constraints);
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return getString();
    }
}
