/*
 * Builds projector replies byte by byte and runs CompositeParser over them with an
 * InputSourceParser visitor, checking which input source is read: the value of the item with the
 * input source code, nothing when the projector status fails, the earlier items when the last is
 * cut short, and a value whose size takes two bytes.
 */
package com.dradania.uart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The projector control link's replies, as CompositeParser and its visitors read them. */
@RunWith(RobolectricTestRunner.class)
public class CompositeParserTest {

    /** A reply: 13-byte packet header, 9-byte serial message, then items of code, type, size, values. */
    static byte[] reply(int projectorStatus, int[]... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Eight zero bytes, then command id, status and projector status, then eleven zero bytes
        // make 22 bytes: the 13-byte header plus the 9-byte message.
        out.write(new byte[3 + 5], 0, 8);
        out.write(0x01);               // command id
        out.write(0x01);               // status: success
        out.write(projectorStatus);
        out.write(new byte[2 + 9], 0, 11);
        for (int[] item : items) {
            out.write(item[0]);        // command code, low byte first
            out.write(0);
            out.write(0);              // value type
            // The size's low byte is the value count and its high byte zero, so this builder holds
            // at most 255 values per item; {0x0A, 0x03, 0x00} becomes 0A 00 00 02 00 03 00.
            out.write(item.length - 1);
            out.write(0);
            for (int i = 1; i < item.length; i++) out.write(item[i]);
        }
        return out.toByteArray();
    }

    @Test
    public void inputSourceIsReadFromTheItemWithItsCommandCode() {
        // The item with code 0x0A holds 03 00, read as 3; the 0x05 item before it is passed over.
        byte[] data = reply(0x01, new int[] {0x05, 0x07}, new int[] {0x0A, 0x03, 0x00});
        InputSourceParser visitor = new InputSourceParser();
        new CompositeParser(data, data.length).visitNode(visitor);
        assertEquals(3, visitor.getInputSource());
    }

    @Test
    public void failedProjectorStatusLeavesTheVisitorUntouched() {
        byte[] data = reply(0x00, new int[] {0x0A, 0x03});
        InputSourceParser visitor = new InputSourceParser();
        new CompositeParser(data, data.length).visitNode(visitor);
        assertNull(visitor.mValues);
    }

    @Test
    public void anItemLongerThanTheReplyEndsTheGroupKeepingEarlierItems() {
        byte[] data = reply(0x01, new int[] {0x0A, 0x04}, new int[] {0x0B, 1, 2, 3});
        // Cutting 2 bytes leaves only the first of the 0x0B item's 3 declared values.
        byte[] cut = java.util.Arrays.copyOf(data, data.length - 2);
        InputSourceParser visitor = new InputSourceParser();
        new CompositeParser(cut, cut.length).visitNode(visitor);
        assertEquals(4, visitor.getInputSource());
    }

    @Test
    public void aValueOfMoreThan255BytesIsReadWholeByItsTwoByteSize() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = reply(0x01);
        out.write(head, 0, head.length);
        // Read as one byte, the size would be 0x2C, 44, and the parser would land inside the 300
        // zeros instead of on the 0x0A item holding 6.
        out.write(new byte[] {0x0F, 0, 0, 0x2C, 0x01}, 0, 5); // a long input list: size 300, low byte first
        out.write(new byte[300], 0, 300);
        out.write(new byte[] {0x0A, 0, 0, 1, 0, 0x06}, 0, 6);
        byte[] data = out.toByteArray();
        InputSourceParser visitor = new InputSourceParser();
        new CompositeParser(data, data.length).visitNode(visitor);
        assertEquals(6, visitor.getInputSource());
    }
}
