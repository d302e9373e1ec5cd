/*
 * Wraps one mutable string value, supplied at construction and then read or replaced through the
 * getter and setter.
 */
package unnamed;

public final class TitledValue {
    private String value;

    public TitledValue(final String title, final String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(final String value) {
        this.value = value;
    }
}
