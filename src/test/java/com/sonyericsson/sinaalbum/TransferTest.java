package com.sonyericsson.sinaalbum;

import static com.sonyericsson.sinaalbum.Phone.*;
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

public class TransferTest {

    @Test
    public void uploadAPictureToAnAlbum() throws Exception {
        String id = addAlbum("transfer", "uploads");
        String answer = upload(id, "holiday");
        assertTrue(answer, answer.matches("result=ok\nitem:type=content\ncontent:id=\\d+\nurl=" + CONTEXT + "\n"));
        String list = listPhotos(id, "0", "10", "force-refresh=true");
        assertTrue(list, list.contains(" | content:id=" + value(answer, "content:id=") + " | "));
    }

    @Test
    public void anUploadToAMissingAlbumOrFileAnswersTheError() throws Exception {
        String id = addAlbum("transfer", "errors");
        // The service refuses album 999, which the signed-in user does not own, and its detail
        // text is passed through; a missing local file gives service error with no detail.
        assertEquals("result=service error\ndetailed-result=传入格式不正确\nurl=" + CONTEXT + "\n", upload("999", "x"));
        assertEquals("result=service error\nurl=" + CONTEXT + "\n", send("upload", "item:type=content", "album:id=" + id,
                "content:description=x", "resource:content=file:///c:/pictures/missing.jpg"));
        assertEquals("result=ok\nurl=" + CONTEXT + "\n", send("cancel"));
    }

    @Test
    public void downloadContentAndThumbnailInBothForms() throws Exception {
        String id = addAlbum("transfer", "downloads");
        upload(id, "down");
        String encoded = value(listPhotos(id, "0", "1", "force-refresh=true"), "part 1: ");
        // The same list sent with a context URL ending in '/' gives the resource URLs unencoded.
        // Field 6 of the encoded part is the content URL and field 7 of the raw part is the
        // thumbnail URL, so both resource kinds get downloaded.
        String raw = value(sendTo(CONTEXT + "/", "list", "item:type=content", "list:start-entry=0", "list:end-entry=1",
                "force-refresh=true", "album:id=" + id), "part 1: ");
        String[] resources = {encoded.split(" \\| ")[6], raw.split(" \\| ")[7]};
        assertTrue(resources[0], resources[0].startsWith("resource:content=http%3A%2F%2F"));
        assertTrue(resources[1], resources[1].startsWith("resource:thumbnail=http://"));
        for (String resource : resources) {
            String answer = send("download", resource);
            assertTrue(answer, answer.startsWith("result=ok\nurl=" + CONTEXT + "/"));
            // Each download lands under the context folder and must equal the uploaded icon bytes.
            assertArrayEquals(icon(), Files.readAllBytes(file(value(answer, "url=")).toPath()));
        }
    }
}
