/*
 * Stand-in for the inverter's Wi-Fi link (the device itself is not on this machine). JDK only.
 *
 *   java stubs/InverterStandIn.java [port] [key=value ...]
 *
 * Listens on 127.0.0.1 only (port 8080 by default, 0 for a free one) and serves every connection on
 * its own thread; all connections share one state. Requests are "S" (status) and frames
 * "#:CC:VVV:~", with or without spaces or newlines between them. Each answer is one line of
 * colon-separated fields, made from the state:
 *
 *   S   l1in:l1out:load:s4:s5:l2in:l2out:mode:error:l2load:battery
 *   35  035:charge:absorb:ah:eq:chmode:battype:r35a:r35b:float:bulk
 *   36  036:r36a:r36b:r36c:region:r36d:r36e:ready:batteries:lowbat:autoon
 *   37  037:lowline:highline:r37a:r37b:r37c:r37d:r37e:r37f:r37g:r37h
 *   38  038:lbco:lbx:lbci:lbcih:r38a:r38b:r38c:r38d:r38e:r38f
 *   70  070:model:dc:ac:firmware:ip1:ip2:ip3:ip4:port:~
 *
 * Every name above (the settings) can be set with key=value, e.g. ac=120 battery=21.5 error=001
 * l1in=80. The state starts as a running 24 V, 240 V inverter. Writes 01 to 19 change the field
 * that the matching read reports (02 03 06 08 come in tenths and read back with one decimal, 10 11
 * come in tenths and read back in whole volts; 14 also sets the status mode, 16 clears the error)
 * and are answered "#:CC:001:~"; a value that is not a whole number from 0 to 999 is answered
 * "#:CC:000:~" and changes nothing. 61 and unknown codes get no answer.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class InverterStandIn {

    private static final Map<String, String[]> REPLIES = new HashMap<>();
    static {
        REPLIES.put("S", "l1in l1out load s4 s5 l2in l2out mode error l2load battery".split(" "));
        REPLIES.put("35", "035 charge absorb ah eq chmode battype r35a r35b float bulk".split(" "));
        REPLIES.put("36", "036 r36a r36b r36c region r36d r36e ready batteries lowbat autoon".split(" "));
        REPLIES.put("37", "037 lowline highline r37a r37b r37c r37d r37e r37f r37g r37h".split(" "));
        REPLIES.put("38", "038 lbco lbx lbci lbcih r38a r38b r38c r38d r38e r38f".split(" "));
        REPLIES.put("70", "070 model dc ac firmware ip1 ip2 ip3 ip4 port ~".split(" "));
    }

    /** Write code: the field it sets, and how its value is kept ("" as is, "t" tenths, "v" volts). */
    private static final String[][] WRITES = {
            {"01", "charge", ""}, {"02", "float", "t"}, {"03", "bulk", "t"}, {"04", "lowline", ""},
            {"05", "highline", ""}, {"06", "lowbat", "t"}, {"07", "absorb", ""}, {"08", "autoon", "t"},
            {"09", "ah", ""}, {"10", "lbci", "v"}, {"11", "lbcih", "v"}, {"12", "lbco", ""},
            {"13", "lbx", ""}, {"14", "ready", ""}, {"15", "eq", ""}, {"16", "error", "0"},
            {"18", "battype", ""}, {"19", "region", ""}};

    private final Map<String, String> state = new HashMap<>();
    private final ServerSocket server;
    private final List<Socket> links = new CopyOnWriteArrayList<>();

    private InverterStandIn(int port, String... settings) throws IOException {
        for (String[] fields : REPLIES.values()) {
            for (String field : fields) {
                if (!literal(field)) {
                    state.put(field, "000");
                }
            }
        }
        set("l1in=120 l1out=120 load=035 l2in=120 l2out=120 mode=001 error=000 l2load=30.0"
                + " battery=26.4 charge=003 absorb=002 ah=004 eq=000 chmode=000 battype=001"
                + " float=27.0 bulk=28.8 region=000 ready=001 batteries=002 lowbat=21.0 autoon=25.0"
                + " lowline=090 highline=135 lbco=005 lbx=000 lbci=025 lbcih=002"
                + " model=025 dc=24 ac=240 firmware=012 ip1=127 ip2=0 ip3=0 ip4=1");
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        state.put("port", String.valueOf(server.getLocalPort()));
        for (String setting : settings) {
            set(setting);
        }
        daemon(new Runnable() {
            public void run() {
                accept();
            }
        });
    }

    /** Starts a stand-in on 127.0.0.1:port (0 for a free port) with key=value settings. */
    public static InverterStandIn start(int port, String... settings) throws IOException {
        return new InverterStandIn(port, settings);
    }

    public static void main(String[] args) throws IOException {
        int first = args.length > 0 && !args[0].contains("=") ? 1 : 0;
        InverterStandIn standIn = start(first == 1 ? Integer.parseInt(args[0]) : 8080,
                Arrays.copyOfRange(args, first, args.length));
        System.out.println("inverter stand-in on 127.0.0.1:" + standIn.getPort());
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException stop) {
            standIn.close();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized String get(String key) {
        return state.get(key);
    }

    /** Closes the listening socket and every link. */
    public void close() throws IOException {
        server.close();
        for (Socket link : links) {
            link.close();
        }
    }

    private synchronized void set(String settings) {
        for (String setting : settings.trim().split("\\s+")) {
            int eq = setting.indexOf('=');
            if (eq < 0 || !state.containsKey(setting.substring(0, eq))) {
                throw new IllegalArgumentException("unknown setting: " + setting);
            }
            state.put(setting.substring(0, eq), setting.substring(eq + 1));
        }
    }

    private void accept() {
        try {
            while (true) {
                final Socket link = server.accept();
                links.add(link);
                if (server.isClosed()) {
                    link.close(); // accepted while close() ran
                }
                daemon(new Runnable() {
                    public void run() {
                        serve(link);
                    }
                });
            }
        } catch (IOException closed) {
            // close() was called
        }
    }

    private void serve(Socket link) {
        try {
            InputStream in = link.getInputStream();
            OutputStream out = link.getOutputStream();
            StringBuilder frame = null;
            int c;
            while ((c = in.read()) != -1) {
                String reply = null;
                if (frame != null) {
                    frame.append((char) c);
                    if (c == '~') {
                        reply = answer(frame.toString().replaceAll("\\s", ""));
                        frame = null;
                    }
                } else if (c == '#') {
                    frame = new StringBuilder("#");
                } else if (c == 'S') {
                    reply = line("S");
                }
                if (reply != null) {
                    out.write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            }
        } catch (IOException closed) {
            // the app or close() ended the link
        } finally {
            links.remove(link);
            try {
                link.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** The reply to one frame "#:CC:VVV:~", or null where the inverter gives none. */
    private synchronized String answer(String frame) {
        String[] parts = frame.split(":");
        if (parts.length != 4) {
            return null;
        }
        String code = parts[1];
        String value = parts[2];
        if (REPLIES.containsKey(code)) {
            return line(code);
        }
        for (String[] write : WRITES) {
            if (write[0].equals(code)) {
                if (!value.matches("\\d{1,3}")) {
                    return "#:" + code + ":000:~";
                }
                int v = Integer.parseInt(value);
                String kept = write[2].equals("t") ? String.format(Locale.US, "%.1f", v / 10f)
                        : write[2].equals("v") ? String.format("%03d", Math.round(v / 10f))
                        : write[2].equals("0") ? "000" : String.format("%03d", v);
                state.put(write[1], kept);
                if (code.equals("14")) {
                    state.put("mode", v == 0 ? "000" : "001");
                }
                return "#:" + code + ":001:~";
            }
        }
        return null;
    }

    private synchronized String line(String reply) {
        StringBuilder line = new StringBuilder();
        for (String field : REPLIES.get(reply)) {
            line.append(line.length() == 0 ? "" : ":").append(literal(field) ? field : state.get(field));
        }
        return line.toString();
    }

    /** The fixed first (or last) field of a reply. */
    private static boolean literal(String field) {
        return field.matches("0\\d\\d|~");
    }

    private static void daemon(Runnable job) {
        Thread thread = new Thread(job);
        thread.setDaemon(true);
        thread.start();
    }
}
