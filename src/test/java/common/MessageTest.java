/*
 * Checks that a message keeps a value with spaces and ';' whole, gives null and 0 for a missing
 * key, and reads the id in front of a trailing '&'.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MessageTest {
    @Test
    public void missingKeysGiveNullAndZero() {
        Message message = new Message("519&idx=2&fanstr=平胡 2番;自摸 2番");
        assertEquals(519, message.getId());
        assertEquals("平胡 2番;自摸 2番", message.getString("fanstr"));
        assertEquals(2, message.getInt("idx"));
        assertNull(message.getString("can_i_hu"));
        assertEquals(0, message.getInt("can_i_hu"));
        assertEquals(25, new Message("25&").getId());
    }
}
