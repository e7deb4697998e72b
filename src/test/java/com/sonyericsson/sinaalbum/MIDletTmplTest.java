package com.sonyericsson.sinaalbum;

import static com.sonyericsson.sinaalbum.Phone.*;
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MIDletTmplTest {

    @Test
    public void endsAfterTheTimeOutAndTheNextRequestStartsItAgain() throws Exception {
        assertTrue(send("cancel").startsWith("result=ok\n"));
        long answered = System.currentTimeMillis();
        // Polls every 100 ms for up to 40 s, well beyond the 21 s TimeOut that Phone writes into
        // the JAD.
        while (app().isRunning() && System.currentTimeMillis() - answered < 40000) {
            Thread.sleep(100);
        }
        long idle = System.currentTimeMillis() - answered;
        assertFalse("still running after " + idle + " ms", app().isRunning());
        // The bound is 20 s rather than 21 s, which leaves a second of slack between the MIDlet's
        // last activity and the moment the test reads the clock.
        assertTrue("ended after " + idle + " ms", idle >= 20000);
        // The request waits in the registry; the new start takes it in startApp.
        assertTrue(send("cancel").startsWith("result=ok\n"));
        assertTrue(app().isRunning());
    }

    @Test
    public void infoSignedOutCopiesTheIconIntoTheContextFolder() throws Exception {
        // Signing out first gives the signed-out info answer, whatever user an earlier test left
        // signed in.
        send("sign-out");
        String answer = send("info");
        assertEquals("result=ok\nauth:enabled=true\n"
                + "auth:sign-up-url=http://3g.sina.com.cn/prog/wapsite/blog/Register.php?imedia=p\n"
                + "video:max-size=104857600\nvideo:max-length=3600\nurl=" + CONTEXT + "/icon.jpg\n", answer);
        // The copy in the context folder must match the icon.jpg test resource byte for byte.
        assertArrayEquals(icon(), Files.readAllBytes(file(CONTEXT + "/icon.jpg").toPath()));
    }

    @Test
    public void capabilitiesOfEachItemType() throws Exception {
        // An item lists its parts, credentials require a password, albums offer optional public
        // access, and content requires an album id; comments are not supported.
        assertTrue(send("capabilities", "item:type=item").contains(
                "capability:item:type=item;entry;credentials;album;content&mandatory=true\n"));
        assertTrue(send("capabilities", "item:type=credentials").contains("capability:user:password=&mandatory=true\n"));
        assertTrue(send("capabilities", "item:type=album").contains("capability:album:access=public&mandatory=false\n"));
        assertTrue(send("capabilities", "item:type=content").contains("capability:album:id=&mandatory=true"));
        assertTrue(send("capabilities", "item:type=comment").startsWith("result=not supported\n"));
    }

    @Test
    public void unsupportedActionsAndCancel() throws Exception {
        assertTrue(send("update", "item:type=album").startsWith("result=not supported\n"));
        assertTrue(send("remove", "item:type=album").startsWith("result=not supported\n"));
        assertTrue(send("get", "item:type=content").startsWith("result=not supported\n"));
        assertTrue(send("list", "item:type=comment", "list:start-entry=0", "list:end-entry=5")
                .startsWith("result=not supported\n"));
        // Cancel succeeds and echoes only the context URL.
        assertEquals("result=ok\nurl=" + CONTEXT + "\n", send("cancel"));
    }

    @Test
    public void aRequestThatFailsIsStillAnsweredAndTransfersGoOn() throws Exception {
        String id = addAlbum("transfer", "after a failure");
        upload(id, "first");
        // Capabilities with no item:type arg gets an answer with no result line, only the URL; the
        // upload after it must still succeed.
        assertEquals("url=" + CONTEXT + "\n", send("capabilities"));
        assertTrue(upload(id, "second").startsWith("result=ok\n"));
    }

    @Test
    public void aResumeKeepsTheClientThatTransfersUse() throws Exception {
        upload(addAlbum("transfer", "before resume"), "before");
        // Calls startApp again on the running MIDlet through MicroEmulator's bridge, as MIDP does
        // on a resume; then a different user must still be able to add an album and upload to it.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        String id = addAlbum("albums", "after resume");
        assertTrue(upload(id, "after").startsWith("result=ok\n"));
    }

    @Test
    public void theLogFileGetsTheLinesLogged() throws Exception {
        addAlbum("albums", "logged");
        // Reads the log from the emulated device folder that Phone created; lines there end in
        // CRLF.
        String log = new String(Files.readAllBytes(file("file:///e:/other/sina.txt").toPath()), "UTF-8");
        assertTrue(log, log.contains("Add album:1\r\n"));
    }
}
