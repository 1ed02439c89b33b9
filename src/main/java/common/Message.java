/*
 * Parses one received line into an integer id and a table of string values that the screens read
 * by key. A missing key gives null from getString and 0 from getInt.
 */
package common;

import java.util.Hashtable;

/**
 * One protocol message. On the wire it is one line of text: the id, then key=value pairs, each
 * after an ampersand, e.g. 513, card=05, LeaveCardsCount=80 and vcard=13.
 */
public final class Message {
    private int id;
    private Hashtable values = new Hashtable();

    public Message(String line) {
        int start = line.indexOf('&');
        // The text before the first '&' (or the whole line, if there is none) is the id. parseInt
        // throws on anything that is not a number.
        id = Integer.parseInt((start == -1 ? line : line.substring(0, start)).trim());
        while (start != -1) {
            int end = line.indexOf('&', start + 1);
            String pair = end == -1 ? line.substring(start + 1) : line.substring(start + 1, end);
            int eq = pair.indexOf('=');
            // A pair is split at its first '=', so a value may itself contain '='. Pairs with no
            // '=' or no key are dropped, and a repeated key keeps its last value.
            if (eq > 0) {
                values.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            start = end;
        }
    }

    public final int getId() {
        return id;
    }

    /** 取值，没有该键时返回 null */
    public final String getString(String key) {
        return (String) values.get(key);
    }

    /** 取整数值，没有该键时返回 0 */
    public final int getInt(String key) {
        String value = getString(key);
        if (value == null)
            return 0;
        return Integer.parseInt(value.trim());
    }
}
