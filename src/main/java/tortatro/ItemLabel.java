/*
 * Mutable record pairing a label string with a short count and a byte kind.
 */
package tortatro;

final class ItemLabel {
    public String label;
    public short count;
    public byte kind;
}
