/*
 * Callback interface with one method that hands a long status value to its implementer.
 */
package cymetix;

public interface JvpnStatusChange {
    void change(long status);
}
