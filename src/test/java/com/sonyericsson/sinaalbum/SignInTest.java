package com.sonyericsson.sinaalbum;

import static com.sonyericsson.sinaalbum.Phone.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

public class SignInTest {

    @Test
    public void signInAnswersTheNameAndNickname() throws Exception {
        assertEquals("result=ok\nauth:status=authorized\nuser:name=wang\nuser:nickname=王小明\nurl=" + CONTEXT + "\n",
                signIn("wang", "secret"));
    }

    @Test
    public void aWrongPasswordOrAnEmptyLoginIsNotAuthorized() throws Exception {
        assertEquals("result=not authorized\ndetailed-result=非有效用户\nurl=" + CONTEXT + "\n", signIn("wang", "wrong"));
        // An empty login fails the service's required-parameter check, so its detail text differs
        // from the one for a wrong password.
        assertEquals("result=not authorized\ndetailed-result=参数不完整\nurl=" + CONTEXT + "\n", signIn("", "secret"));
    }

    @Test
    public void infoFollowsSignInAndSignOut() throws Exception {
        signIn("wang", "secret");
        assertTrue(send("info").contains("\nuser:name=wang\nuser:nickname=王小明\n"));
        assertEquals("result=ok\nurl=" + CONTEXT + "\n", send("sign-out"));
        String info = send("info");
        assertTrue(info, info.contains("\nvideo:max-length=3600\n"));
        assertFalse(info.contains("user:name="));
    }

    @Test
    public void aSessionTakenOverElsewhereSignsThePhoneOut() throws Exception {
        signIn("session", "pw");
        // Another sign-in of the same account gives the service a new session key.
        URL login = new URL("http://3g.sina.com.cn/prog/wapsite/photo/i/login.php?fr=se&uname=session&passwd=pw&ctype=x");
        // Logging in straight to the service through its proxy port gives the account a new pass,
        // so the key the phone holds no longer matches.
        try (InputStream in = login.openConnection(new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress("127.0.0.1", service.getPort()))).getInputStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("\"A00006\""));
        }
        // The service refuses the old key, and the phone answers service error and drops its
        // signed-in user, as the next assertion shows.
        String answer = send("list", "item:type=album", "list:start-entry=0", "list:end-entry=5", "force-refresh=true");
        assertEquals("result=service error\ndetailed-result=非有效用户\nurl=" + CONTEXT + "\n", answer);
        assertFalse(send("info").contains("user:name="));
    }
}
