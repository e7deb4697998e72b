/*
 * Stand-in for the photo service that unnamed.SinaAlbumClient talks to, for runs and tests on this
 * machine. Accounts come from the command line (name, password, nickname); albums and photos are
 * kept in memory. The client reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>,
 * so a request names the service's own host and the contexts match on the path.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PhotoService {

    private static final String PATH = "/prog/wapsite/photo/i/";
    private static final String OK = "A00006";

    private static class Account {
        String name, password, nickname, uid, pass;
        List<Album> albums = new ArrayList<Album>();
    }

    private static class Album {
        String id, name, memo, visible, ctime;
        List<Photo> photos = new ArrayList<Photo>();
    }

    private static class Photo {
        String id, title, memo, ctime;
        byte[] data;
    }

    /** A refused request: its error code. */
    private static class Refused extends Exception {
        Refused(String code) {
            super(code);
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Photo> photos = new HashMap<String, Photo>();
    private int lastId = 0;

    /** Serves on a loopback port (0 picks a free one); accounts holds name, password, nickname triples. */
    public PhotoService(int port, String... accounts) throws IOException {
        for (int i = 0; i + 2 < accounts.length; i += 3) {
            Account account = new Account();
            account.name = accounts[i];
            account.password = accounts[i + 1];
            account.nickname = accounts[i + 2];
            account.uid = String.valueOf(1001 + i / 3);
            this.accounts.put(account.name, account);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        String[] accounts = new String[args.length - 1];
        System.arraycopy(args, 1, accounts, 0, accounts.length);
        PhotoService service = new PhotoService(Integer.parseInt(args[0]), accounts);
        System.err.println("photo service on 127.0.0.1:" + service.getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        String type = "application/json; charset=utf-8";
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            if ("POST".equals(exchange.getRequestMethod())) {
                parseMultipart(exchange, params);
            }
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH;
            if (path.equals(PATH + "pic.php")) {
                Photo photo = photos.get(String.valueOf(params.get("pid")));
                if (photo == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                answer = photo.data;
                type = "image/jpeg";
            } else {
                answer = json(OK, answer(path, params, host)).getBytes("UTF-8");
            }
        } catch (Refused refused) {
            answer = json(refused.getMessage(), new LinkedHashMap<String, Object>()).getBytes("UTF-8");
        } catch (IllegalArgumentException unknownPath) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream os = exchange.getResponseBody();
        os.write(answer);
        os.close();
    }

    private Map<String, Object> answer(String path, Map<String, Object> params, String views) throws Refused {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        if (path.equals(PATH + "login.php")) {
            require(params, "fr", "uname", "passwd", "ctype");
            Account account = accounts.get(params.get("uname"));
            if (account == null || !account.password.equals(params.get("passwd"))) {
                throw new Refused("W00003");
            }
            account.pass = UUID.randomUUID().toString().replace("-", "");
            data.put("uid", account.uid);
            data.put("pass", account.pass);
            data.put("nk_name", account.nickname);
        } else if (path.equals(PATH + "add_ctg.php")) {
            Account account = signedIn(params, "category");
            Album album = new Album();
            album.id = String.valueOf(++lastId);
            album.name = (String) params.get("category");
            album.memo = value(params, "memo");
            album.visible = "1".equals(params.get("is_pw")) ? "private" : "public";
            album.ctime = now();
            account.albums.add(album);
            data.put("ctg_id", album.id);
        } else if (path.equals(PATH + "query_categories.php")) {
            Account account = signedIn(params, "page", "pagesize");
            List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
            for (Album album : page(account.albums, params)) {
                Map<String, Object> record = new LinkedHashMap<String, Object>();
                record.put("ctg_id", album.id);
                record.put("category", album.name);
                record.put("memo", album.memo);
                record.put("ctime", album.ctime);
                record.put("ctg_cover", album.photos.isEmpty() ? "" : view(views, album.photos.get(0), "thumbnail"));
                record.put("is_visible", album.visible);
                records.add(record);
            }
            data.put("count", account.albums.size());
            data.put("record", records);
        } else if (path.equals(PATH + "query_category_photos.php")) {
            Album album = album(signedIn(params, "page", "pagesize", "ctg_id"), params);
            List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
            for (Photo photo : page(album.photos, params)) {
                Map<String, Object> record = new LinkedHashMap<String, Object>();
                record.put("pic_id", photo.id);
                record.put("title", photo.title);
                record.put("memo", photo.memo);
                record.put("ctg_id", album.id);
                record.put("tag", "");
                record.put("ctime", photo.ctime);
                putViews(record, views, photo);
                records.add(record);
            }
            data.put("count", album.photos.size());
            data.put("record", records);
        } else if (path.equals(PATH + "upload_pic.php")) {
            Album album = album(signedIn(params, "ctg_id", "title", "pic_type", "pic_data"), params);
            Photo photo = new Photo();
            photo.id = String.valueOf(++lastId);
            photo.title = (String) params.get("title");
            photo.memo = value(params, "memo");
            photo.ctime = now();
            photo.data = (byte[]) params.get("pic_data");
            album.photos.add(photo);
            photos.put(photo.id, photo);
            data.put("pid", photo.id);
            putViews(data, views, photo);
        } else {
            throw new IllegalArgumentException(path);
        }
        return data;
    }

    private static void putViews(Map<String, Object> record, String views, Photo photo) {
        for (String size : new String[] {"thumbnail", "small", "middle"}) {
            record.put(size + "_view", view(views, photo, size));
        }
    }

    /** The URL at which this server answers with the photo's bytes. */
    private static String view(String views, Photo photo, String size) {
        return views + "pic.php?pid=" + photo.id + "&size=" + size;
    }

    /** The parameters that each request takes, then fr; fr, uid and pass come with every one. */
    private static void require(Map<String, Object> params, String... names) throws Refused {
        for (String name : names) {
            if (value(params, name).isEmpty()) {
                throw new Refused("A00005");
            }
        }
        if (!"se".equals(params.get("fr"))) {
            throw new Refused("W00002");
        }
    }

    private Account signedIn(Map<String, Object> params, String... names) throws Refused {
        require(params, "fr", "uid", "pass");
        require(params, names);
        for (Account account : accounts.values()) {
            if (account.uid.equals(params.get("uid")) && account.pass != null && account.pass.equals(params.get("pass"))) {
                return account;
            }
        }
        throw new Refused("W00003");
    }

    private static Album album(Account account, Map<String, Object> params) throws Refused {
        for (Album album : account.albums) {
            if (album.id.equals(params.get("ctg_id"))) {
                return album;
            }
        }
        throw new Refused("P00001");
    }

    /** page is the index of the first record, pagesize the most records to give. */
    private static <T> List<T> page(List<T> all, Map<String, Object> params) throws Refused {
        try {
            int first = Math.min(Integer.parseInt(value(params, "page")), all.size());
            int size = Integer.parseInt(value(params, "pagesize"));
            return all.subList(first, (int) Math.min((long) first + size, all.size()));
        } catch (RuntimeException ex) {
            throw new Refused("A00005");
        }
    }

    private static String value(Map<String, Object> params, String name) {
        Object value = params.get(name);
        return value == null ? "" : value instanceof byte[] ? "file" : (String) value;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static void parseForm(String query, Map<String, Object> params) throws IOException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Form fields arrive URL-encoded, as the client writes them; pic_data is kept as its bytes. */
    private static void parseMultipart(HttpExchange exchange, Map<String, Object> params) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.indexOf("boundary=") < 0) {
            return;
        }
        byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes("ISO-8859-1");
        byte[] body = ("\r\n" + new String(readAll(exchange.getRequestBody()), "ISO-8859-1")).getBytes("ISO-8859-1");
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headers = start + delimiter.length + 2;
            int end = indexOf(body, delimiter, headers);
            int blank = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headers);
            if (end < 0 || blank < 0 || blank > end) {
                return;
            }
            String head = new String(body, headers, blank - headers, "UTF-8");
            int nameAt = head.indexOf("name=\"") + 6;
            String name = head.substring(nameAt, head.indexOf('"', nameAt));
            byte[] content = new byte[end - blank - 4];
            System.arraycopy(body, blank + 4, content, 0, content.length);
            if (head.indexOf("filename=") >= 0) {
                params.put(name, content);
            } else {
                params.put(name, URLDecoder.decode(new String(content, "UTF-8"), "UTF-8"));
            }
            start = end;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String json(String code, Map<String, Object> data) {
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put("code", code);
        root.put("data", data);
        StringBuilder out = new StringBuilder();
        write(out, root);
        return out.toString();
    }

    /** Writes maps, lists, numbers and strings; control characters as \\u escapes. */
    @SuppressWarnings("unchecked")
    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            String comma = "";
            out.append('{');
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                out.append(comma);
                write(out, entry.getKey());
                out.append(':');
                write(out, entry.getValue());
                comma = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            String comma = "";
            out.append('[');
            for (Object item : (List<Object>) value) {
                out.append(comma);
                write(out, item);
                comma = ",";
            }
            out.append(']');
        } else if (value instanceof Number) {
            out.append(value);
        } else {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }
}
