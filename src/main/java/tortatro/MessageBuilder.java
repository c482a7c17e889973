/*
 * Builds outgoing command strings and holds the fields of an incoming one. A sender calls append
 * for each section and then finish. parseAll instead fills the fields of the shared
 * ScriptParser.reader for each command line, lets ScriptParser.processCommand consume them, and
 * then empties the reader again.
 */
package tortatro;

public final class MessageBuilder {

    public StringBuffer buffer;
    private String[] fields;

    public MessageBuilder() {
        buffer = new StringBuffer();
    }

    protected final void clear() {
        buffer.delete(0, buffer.length());
    }

    public final void append(String section) {
        // Each section is followed by one space, so the player id added by finish comes after a
        // separator.
        buffer.append(section).append(' ');
    }

    /**
     * For example, append("poll") then finish("7") gives C, poll, a space, 7 and char 0x7E.
     */
    public final String finish(String playerId) {
        buffer.append(playerId).append((char)0x7E);
        buffer.insert(0, 'C');
        return buffer.toString();
    }

    public final int fieldCount() {
        return fields.length;
    }

    /**
     * Only lines longer than 3 characters that start with C are split on '=' and processed. Every
     * entry, processed or not, is set to null afterwards.
     */
    public static void parseAll(String[] lines) {
        int count = lines.length;
        for (int i = 0; i < count; ++i) {
            if (lines[i].length() > 3 && lines[i].charAt(0) == 'C') {
                MessageBuilder reader = ScriptParser.reader;
                String line = lines[i];
                MessageBuilder current = reader;
                reader.buffer = null;
                current.fields = GameUtil.splitString(
                        line, '=');
                ScriptParser.processCommand();
                MessageBuilder cleared;
                (cleared = ScriptParser.reader).fields = null;
                cleared.buffer = null;
            }
            lines[i] = null;
        }
    }

    /**
     * Returns the trimmed field, or "-1" when no fields are loaded or idx is past the end.
     */
    public final String getField(int idx) {
        if (this.fields != null && this.fields.length > idx) {
            return this.fields[idx].trim();
        }
        return "-1";
    }

    /**
     * Rejoins the fields with '=' in a fresh buffer and drops the trailing separator; returns null
     * when no fields are loaded.
     */
    public final String toString() {
        if (this.fields == null) {
            return null;
        }
        this.buffer = null;
        this.buffer = new StringBuffer();
        for (int i = 0; i < this.fields.length; ++i) {
            this.buffer.append(this.fields[i]).append('=');
        }
        this.buffer.deleteCharAt(this.buffer.length() - 1);
        return this.buffer.toString();
    }
}
