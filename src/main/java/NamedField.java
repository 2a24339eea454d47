/**
 * A form field that is submitted under a name.
 */
interface NamedField {

    /**
     * Name and value become one name=value pair of a submitted form.
     */
    String getName();

    String getValue();
}
