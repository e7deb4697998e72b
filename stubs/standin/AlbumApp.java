/*
 * Stand-in for the phone's web-album application, the caller of the content handler. It reads
 * requests, one a line as ACTION|URL|arg|arg..., sends each as an invocation through the stand-in
 * registry, and prints the answer's args, its URL and each part's args. Like the phone, it starts
 * the handler MIDlet under MicroEmulator, in this JVM, whenever a request waits and the MIDlet is
 * not running.
 */
package standin;

import com.sonyericsson.content.InvocationPart;
import com.sonyericsson.content.MultipartInvocationFactory;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class AlbumApp {

    private static final long ANSWER_TIMEOUT_MILLIS = 120 * 1000;

    private final String[] emulatorArgs;
    private final String handler;
    private final Registry registry = Registry.getRegistry(AlbumApp.class.getName());

    /** emulatorArgs are MicroEmulator's, ending with the handler MIDlet's class name. */
    public AlbumApp(String... emulatorArgs) {
        this.emulatorArgs = emulatorArgs;
        this.handler = emulatorArgs[emulatorArgs.length - 1];
    }

    /** Sends one request line; gives the answer's args, "url=" and "part N:" lines. */
    public synchronized String send(String line) throws InterruptedException {
        String[] fields = line.split("\\|", -1);
        Invocation invocation = new Invocation(fields[1], null, handler);
        invocation.setAction(fields[0]);
        invocation.setArgs(Arrays.copyOfRange(fields, 2, fields.length));
        registry.invoke(invocation);
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MILLIS;
        Invocation answer;
        while ((answer = registry.getResponse(false)) == null) {
            if (!isRunning()) {
                Headless.main(emulatorArgs);
            }
            if (System.currentTimeMillis() > deadline) {
                return "no answer\n";
            }
            Thread.sleep(20);
        }
        StringBuilder out = new StringBuilder();
        for (String arg : answer.getArgs()) {
            out.append(arg).append('\n');
        }
        out.append("url=").append(answer.getURL()).append('\n');
        InvocationPart[] parts = MultipartInvocationFactory.getInstance(answer).getInvocationParts();
        for (int i = 0; i < parts.length; i++) {
            out.append("part ").append(i + 1).append(": ").append(String.join(" | ", parts[i].getArgs())).append('\n');
        }
        return out.toString();
    }

    public boolean isRunning() {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        return current != null && current.getClass().getName().equals(handler);
    }

    public static void main(String[] args) throws Exception {
        AlbumApp app = new AlbumApp(args);
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        // The emulator's and the MIDlet's console lines go to standard error, the answers alone out.
        System.setOut(System.err);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.indexOf('|') > 0) {
                out.println("> " + line);
                out.print(app.send(line));
            }
        }
        System.exit(0);
    }
}
