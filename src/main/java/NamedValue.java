/**
 * Fixed name and value pair submitted with a form.
 */
public final class NamedValue implements NamedField {

    private final String name;
    private final String value;

    /**
     * The value never changes and is sent as given with each submission.
     */
    public NamedValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }
}
