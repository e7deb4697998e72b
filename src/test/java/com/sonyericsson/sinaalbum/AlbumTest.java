/*
 * Tests the album service end to end, using helpers that sign in, send invocations and read named
 * values from the answers. The tests cover adding an album and listing albums and photos over a
 * range of entries. They also cover the caps on how many entries one list returns, the cached
 * answer to a repeated list and its files, and that lists leave no file connection open.
 */
package com.sonyericsson.sinaalbum;

import static com.sonyericsson.sinaalbum.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class AlbumTest {

    /**
     * Builds the list args: the album item type, the start and end entries, then any extra args
     * such as force-refresh.
     */
    private static String listAlbums(String context, String start, String end, String... more) throws Exception {
        String[] args = new String[3 + more.length];
        args[0] = "item:type=album";
        args[1] = "list:start-entry=" + start;
        args[2] = "list:end-entry=" + end;
        System.arraycopy(more, 0, args, 3, more.length);
        return sendTo(context, "list", args);
    }

    @Test
    public void addAnAlbum() throws Exception {
        signIn("albums", "pw");
        // The title and description hold non-ASCII text and an '&', and must come back unchanged
        // in the answer.
        String answer = send("add", "item:type=album", "album:title=Trip 旅行", "album:description=sea & sun",
                "album:access=private");
        assertTrue(answer, answer.startsWith("result=ok\nitem:type=album\nalbum:id="));
        assertTrue(answer.contains("\nalbum:title=Trip 旅行\nalbum:description=sea & sun\nalbum:timestamp="));
        assertTrue(Long.parseLong(value(answer, "album:timestamp=")) > 0);
        // Adding anything other than an album is answered as not supported, along with the context
        // URL.
        assertEquals("result=not supported\nurl=" + CONTEXT + "\n", send("add", "item:type=content"));
    }

    @Test
    public void listAlbumsOverARange() throws Exception {
        String id = addAlbum("covers", "covered");
        upload(id, "cover");
        // Sent to the context with a trailing slash, the list gives the cover image as a plain
        // URL. Without the slash, below, the URL is percent-encoded and followed by its type and
        // size.
        String raw = listAlbums(CONTEXT + "/", "0", "100", "force-refresh=true");
        assertTrue(raw, raw.contains(" | resource:cover-image=http://3g.sina.com.cn/prog/wapsite/photo/i/pic.php?pid="));
        String answer = listAlbums(CONTEXT, "0", "100", "force-refresh=true");
        assertTrue(answer, answer.startsWith("result=ok\nlist:entry-count=1\nlist:start-entry=0\nlist:end-entry=1\n"));
        assertTrue(answer, value(answer, "part 1: ").matches("item:type=album \\| album:id=" + id + " \\| "
                + "album:timestamp=\\d+ \\| album:title=covered \\| album:description=about covered \\| "
                + "album:access=public \\| resource:cover-image=http%3A%2F%2F[^ ]+pic.php%3Fpid%3D\\d+%26size%3Dthumbnail"
                + "&type=image/jpeg&width=72&height=72"));
        // An empty end entry, or one that is not past the start entry, is an invalid request.
        assertEquals("result=invalid request\nurl=" + CONTEXT + "\n", listAlbums(CONTEXT, "5", ""));
        assertEquals("result=invalid request\nurl=" + CONTEXT + "\n", listAlbums(CONTEXT, "5", "5"));
    }

    @Test
    public void listThePhotosOfAnAlbum() throws Exception {
        String id = addAlbum("photos", "listed");
        String photoId = value(upload(id, "a view 海景"), "content:id=");
        String answer = listPhotos(id, "0", "10", "force-refresh=true");
        assertTrue(answer, answer.startsWith("result=ok\nlist:entry-count=1\nlist:start-entry=0\nlist:end-entry=1\n"));
        String part = value(answer, "part 1: ");
        // Each part joins its fields with " | ". The content is the small size at 320 by 240, and
        // the thumbnail is 72 by 54.
        assertTrue(part, part.matches("item:type=content \\| content:id=" + photoId + " \\| content:timestamp=\\d+ \\| "
                + "content:description=a view 海景 \\| content:title=photo.jpg \\| content:medium=image \\| "
                + "resource:content=http%3A%2F%2F[^ ]+%26size%3Dsmall&type=image/jpeg&width=320&height=240 \\| "
                + "resource:thumbnail=http%3A%2F%2F[^ ]+%26size%3Dthumbnail&type=image/jpeg&width=72&height=54"));
    }

    @Test
    public void theSecondListOfARangeComesFromTheCache() throws Exception {
        String id = albumWithPhotos("cache", "cached", 2);
        String first = listPhotos(id, "0", "10", "force-refresh=true");
        upload(id, "three, not yet in the cache");
        // Without force-refresh the same range is answered from the cache, so the third upload is
        // still missing.
        assertEquals(first, listPhotos(id, "0", "10"));
        // The cached range is kept as a file under sina_data whose name holds the album id.
        assertTrue(new File(filesystem, "c:/system/webalbum/sina_data/C_" + id + "_0_3_0").isFile());
        String refreshed = listPhotos(id, "0", "10", "force-refresh=true");
        assertTrue(refreshed, refreshed.contains("content:description=three"));
    }

    @Test
    public void aCappedPageAsksForThePageLimitOnly() throws Exception {
        for (int i = 0; i < 8; i++) {
            addAlbum("paging", "album " + i);
        }
        // With eight albums and a request for entries 2 to 20, end-entry is 7 and five parts come
        // back, so one page holds at most five albums.
        String answer = listAlbums(CONTEXT, "2", "20", "force-refresh=true");
        assertEquals("7", value(answer, "list:end-entry="));
        assertEquals(5, parts(answer));
    }

    @Test
    public void photosAreCappedByThePhotoLimit() throws Exception {
        String id = albumWithPhotos("photos", "five", 5);
        String answer = listPhotos(id, "0", "10", "force-refresh=true");
        // entry-count gives all five photos, yet the list ends at entry 3 when starting at 0 and
        // at 4 when starting at 1: three photos per page.
        assertEquals("5", value(answer, "list:entry-count="));
        assertEquals("3", value(answer, "list:end-entry="));
        assertEquals("4", value(listPhotos(id, "1", "10", "force-refresh=true"), "list:end-entry="));
    }

    @Test
    public void aCachedPageOfALargerAlbumListsItsOwnPhotos() throws Exception {
        String id = albumWithPhotos("cache", "large", 11);
        String fresh = listPhotos(id, "0", "10", "force-refresh=true");
        // Eleven photos still give three parts, and the cached answer must match the fresh one
        // exactly.
        assertEquals(3, parts(fresh));
        assertEquals(fresh, listPhotos(id, "0", "10"));
    }

    @Test
    public void listsLeaveNoFileConnectionOpen() throws Exception {
        String id = albumWithPhotos("cache", "closed", 1);
        listPhotos(id, "0", "10", "force-refresh=true");
        // The count is taken after a first list, so each later list, fresh or cached, must close
        // every connection it opens.
        int open = openFileConnections();
        listAlbums(CONTEXT, "0", "5", "force-refresh=true");
        listAlbums(CONTEXT, "0", "5");
        listPhotos(id, "0", "10", "force-refresh=true");
        listPhotos(id, "0", "10");
        assertEquals(open, openFileConnections());
    }

    @Test
    public void anAddedAlbumShowsInTheNextList() throws Exception {
        signIn("albums", "pw");
        listAlbums(CONTEXT, "0", "5", "force-refresh=true");
        String id = addAlbum("albums", "newest");
        // After the add, no cache file remains for the range 0 to 5, so the next list without
        // force-refresh shows the new album.
        assertFalse(new File(filesystem, "c:/system/webalbum/sina_data/ALBUM__0_5_0").exists());
        String answer = listAlbums(CONTEXT, "0", "5");
        assertTrue(answer, answer.contains(" | album:id=" + id + " | "));
    }
}
