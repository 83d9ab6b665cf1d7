/*
 * Immutable wrapper holding one boolean value that is fixed at construction.
 */
package app.mdm;

public final class FlagHolder {
    public final boolean value;

    public FlagHolder(boolean value) {
        this.value = value;
    }
}
