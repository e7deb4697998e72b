package com.sonyericsson.sinaalbum;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.microemu.microedition.ImplFactory;

import standin.AlbumApp;
import standin.PhotoService;

/**
 * One phone for all tests of the JVM: a device folder, the stand-in photo service, and
 * MIDletTmpl under MicroEmulator, reached through the album application's part. Album pages are
 * capped at 5 and photo pages at 3; the MIDlet ends after 21 s idle and is started again by the
 * next request.
 */
final class Phone {

    static final String CONTEXT = "file:///c:/ctx";
    static final String[] USERS = {"albums", "cache", "covers", "photos", "paging", "session", "transfer"};

    static File filesystem;
    static PhotoService service;
    private static AlbumApp app;

    static synchronized AlbumApp app() throws Exception {
        if (app == null) {
            String[] accounts = new String[3 + USERS.length * 3];
            accounts[0] = "wang";
            accounts[1] = "secret";
            accounts[2] = "王小明";
            for (int i = 0; i < USERS.length; i++) {
                accounts[3 + i * 3] = USERS[i];
                accounts[4 + i * 3] = "pw";
                accounts[5 + i * 3] = USERS[i].toUpperCase();
            }
            service = new PhotoService(0, accounts);
            Path home = Files.createTempDirectory("phone");
            filesystem = new File(home.toFile(), ".microemulator/filesystem");
            new File(filesystem, "c:/system/webalbum").mkdirs();
            new File(filesystem, "e:/other").mkdirs();
            new File(filesystem, "c:/pictures").mkdirs();
            Files.write(file("file:///c:/pictures/photo.jpg").toPath(), icon());
            Path jad = home.resolve("test.jad");
            Files.write(jad, "MIDlet-Name: WebAlbum\nTimeOut: 21\n".getBytes("UTF-8"));
            System.setProperty("user.home", home.toString());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
            System.setProperty("WebAlbum-Album-MaxNum", "5");
            System.setProperty("WebAlbum-Photo-MaxNum", "3");
            app = new AlbumApp("--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
                    "--propertiesjad", jad.toString(), MIDletTmpl.class.getName());
        }
        return app;
    }

    /** Sends "ACTION|arg|arg..." with the test context URL. */
    static String send(String action, String... args) throws Exception {
        return sendTo(CONTEXT, action, args);
    }

    static String sendTo(String context, String action, String... args) throws Exception {
        return app().send(action + "|" + context + (args.length > 0 ? "|" + String.join("|", args) : ""));
    }

    static String signIn(String user, String password) throws Exception {
        return send("sign-in", "item:type=credentials", "user:login=" + user, "user:password=" + password);
    }

    /** Signs in as the user and adds an album; gives its id. */
    static String addAlbum(String user, String title) throws Exception {
        signIn(user, "pw");
        return value(send("add", "item:type=album", "album:title=" + title, "album:description=about " + title,
                "album:access=public"), "album:id=");
    }

    /** Signs in as the user and adds an album with that many photos; gives its id. */
    static String albumWithPhotos(String user, String title, int photos) throws Exception {
        String id = addAlbum(user, title);
        for (int i = 0; i < photos; i++) {
            upload(id, "photo " + i);
        }
        return id;
    }

    static String upload(String albumId, String description) throws Exception {
        return send("upload", "item:type=content", "album:id=" + albumId, "content:description=" + description,
                "resource:content=file:///c:/pictures/photo.jpg");
    }

    /** Lists photos; as with albums, a force-refresh arg comes fourth, after the range. */
    static String listPhotos(String albumId, String start, String end, String... more) throws Exception {
        String[] args = new String[4 + more.length];
        args[0] = "item:type=content";
        args[1] = "list:start-entry=" + start;
        args[2] = "list:end-entry=" + end;
        System.arraycopy(more, 0, args, 3, more.length);
        args[args.length - 1] = "album:id=" + albumId;
        return send("list", args);
    }

    /** The value of the answer's first line that starts with the prefix, or null. */
    static String value(String answer, String prefix) {
        for (String line : answer.split("\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    static int parts(String answer) {
        return answer.split("\npart ", -1).length - 1;
    }

    /** The file connections that the phone counts as open. */
    static int openFileConnections() throws Exception {
        Object files = ImplFactory.getCGFImplementation(CONTEXT);
        Field open = files.getClass().getDeclaredField("openConnection");
        open.setAccessible(true);
        return ((List<?>) open.get(files)).size();
    }

    static File file(String url) {
        return new File(filesystem, url.substring("file:///".length()));
    }

    static byte[] icon() throws Exception {
        return Files.readAllBytes(Paths.get(Phone.class.getResource("/icon.jpg").toURI()));
    }
}
