/*
 * Checks that a CacheEntry of a timestamp and a 32-character hash comes back unchanged through
 * toBytes. It also checks that a hash of any other length becomes null, and that three bytes of
 * input give timestamp 0 and no hash.
 */
package com.sonyericsson.sinaalbum;

import static org.junit.Assert.*;

import org.junit.Test;

public class CacheEntryTest {

    private static final String HASH = "0123456789abcdef0123456789abcdef";

    @Test
    public void bytesGiveTheEntryBack() {
        CacheEntry entry = new CacheEntry(new CacheEntry(1234567890123L, HASH).toBytes());
        assertEquals(1234567890123L, entry.getTimestamp());
        assertEquals(HASH, entry.getHash());
    }

    @Test
    public void aHashOfAnyOtherLengthIsDropped() {
        // The 33-character hash is dropped by the constructor itself.
        assertNull(new CacheEntry(5L, HASH + "0").getHash());
        CacheEntry entry = new CacheEntry(new CacheEntry(5L, "short").toBytes());
        assertEquals(5L, entry.getTimestamp());
        assertNull(entry.getHash());
    }

    @Test
    public void shortDataGivesAnEmptyEntry() {
        CacheEntry entry = new CacheEntry(new byte[] {0, 0, 1});
        assertEquals(0L, entry.getTimestamp());
        assertNull(entry.getHash());
    }
}
