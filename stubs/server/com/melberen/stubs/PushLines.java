package com.melberen.stubs;

// Stands in for the push server, which can't be had here: a TCP line protocol (UTF-8, '\n').
// Client commands, each answered by one line ("ok" or "error: ..."):
//   login|<kdnr>|<deviceId>[|<token>|<os>]  logout|<kdnr>|<deviceId>  messageRead|<remoteId>|<millis>  ack|<id>
// Server lines "<key>|<json payload with "id">" wait in state "push" until acknowledged; they are
// written after a login's "ok" and at once while the customer is connected.

import org.json.JSONArray;
import org.json.JSONObject;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.util.*;
import java.util.concurrent.*;

import static com.melberen.stubs.ReplacementServer.o;


class PushLines {
    final ReplacementServer s;
    final ServerSocket server;
    final List<Conn> conns = new CopyOnWriteArrayList<>();

    class Conn {
        final Socket sock;
        final Writer out;
        long kdnr = -1;

        Conn(Socket sock) throws IOException {
            this.sock = sock;
            out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void line(String l) {
            try {
                out.write(l + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            conns.remove(this);
            try {
                sock.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    PushLines(ReplacementServer s, ExecutorService pool) throws IOException {
        this.s = s;
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Conn c = new Conn(server.accept());
                    conns.add(c);
                    pool.execute(() -> serve(c));
                } catch (IOException e) {
                    // closed by close()
                }
            }
        });
    }

    int port() {
        return server.getLocalPort();
    }

    void close() {
        try {
            server.close();
        } catch (IOException e) {
            // nothing to do
        }
        for (Conn c : conns) c.close();
    }

    /** Writes the line to every connection logged in as this customer. */
    void send(long kdnr, String line) {
        for (Conn c : conns) if (c.kdnr == kdnr) c.line(line);
    }

    void serve(Conn c) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.sock.getInputStream(), StandardCharsets.UTF_8))) {
            String l;
            while ((l = in.readLine()) != null) {
                synchronized (s) {
                    c.line(command(c, l.trim().split("\\|")));
                    if (l.startsWith("login|") && c.kdnr > 0) {
                        JSONArray q = s.st.getJSONArray("push");
                        for (int i = 0; i < q.length(); i++) {
                            JSONObject e = q.getJSONObject(i);
                            if (e.getLong("kdnr") == c.kdnr) c.line(e.getString("key") + "|" + e.getJSONObject("payload"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // connection gone
        }
        c.close();
    }

    String command(Conn c, String[] p) throws Exception {
        switch (p[0]) {
            case "login":
            case "logout": {
                JSONObject cust = p.length >= 3 ? s.customer(parse(p[1])) : null;
                if (cust == null) return "error: unknown customer";
                JSONObject logins = cust.optJSONObject("push_logins");
                if (logins == null) cust.put("push_logins", logins = new JSONObject());
                boolean in = p[0].equals("login");
                logins.put(p[2], o("token", p.length > 3 ? p[3] : "", "os", p.length > 4 ? p[4] : "", "logged_in", in, "time", ReplacementServer.now()));
                c.kdnr = in ? cust.getLong("KUNDEN_NUM") : -1;
                return "ok";
            }
            case "messageRead": {
                if (p.length < 3 || parse(p[1]) < 0 || parse(p[2]) < 0) return "error: messageRead|<remoteId>|<millis> expected";
                JSONArray r = s.st.optJSONArray("read_receipts");
                if (r == null) s.st.put("read_receipts", r = new JSONArray());
                r.put(o("remoteId", parse(p[1]), "millis", parse(p[2]), "kdnr", c.kdnr));
                return "ok";
            }
            case "ack": {
                JSONArray q = s.st.getJSONArray("push");
                for (int i = 0; p.length > 1 && i < q.length(); i++)
                    if (q.getJSONObject(i).getJSONObject("payload").getLong("id") == parse(p[1])) {
                        q.remove(i);
                        return "ok";
                    }
                return "error: unknown id";
            }
            default:
                return "error: unknown command";
        }
    }

    static long parse(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
