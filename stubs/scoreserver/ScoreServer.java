/*
 * Stand-in for the live cricket score server that cannot be had (http://app.example/autumn/action).
 * It answers the program's POSTs "jc=<code>&..." in the reply layouts that the program reads,
 * computing every reply from the request's parameters and from the plain text files in the data
 * folder (default stubs/data, see stubs/data/README.txt). Files are read again on every request,
 * so an edited file changes what the program shows at its next request.
 * jc=45 (ads, parameters in the query string) is a plain stand-in for the separate ad service: it
 * serves the ads listed in data/ads.txt; the ad service itself is not rebuilt.
 * Wire encoding (shared with unnamed.StreamReader): int = 4 bytes big-endian, string =
 * DataOutputStream.writeUTF, image = int length + bytes. Every reply carries "issimpledata: Y".
 * Start: java scoreserver.ScoreServer <port, 0 = any free> [data folder]; prints "port=<n>".
 */
package scoreserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScoreServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private volatile File dir;
    /** Votes cast through jc=19 while this server runs, per poll id (added to the file's counts). */
    private final Map<Integer, int[]> votes = new ConcurrentHashMap<Integer, int[]>();
    /** "uc|item id" of user messages (channel U) already fetched with jc=17. */
    private final Set<String> delivered = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** The parameters of the last request per jc (tests: what the program sent). */
    public final Map<String, Map<String, String>> seen = new ConcurrentHashMap<String, Map<String, String>>();

    public static void main(String[] args) throws IOException {
        ScoreServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("port=" + server.getPort());
        System.out.flush();
    }

    public static ScoreServer start(int port, File dataDir) throws IOException {
        return new ScoreServer(port, dataDir);
    }

    private ScoreServer(int port, File dataDir) throws IOException {
        dir = dataDir;
        // Binds to the loopback address only, so only programs on this machine can reach it, while
        // the server it stands in for is addressed by a remote host name.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "scoreserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        // The context "/" matches every path, so a request reaches handle whatever path it
        // carries, not only the action path in the real server's address.
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Serves another data folder from the next request on (tests: empty lists, other cards). */
    public void setData(File dataDir) {
        dir = dataDir;
    }

    /** Milliseconds each reply is held back (tests: a slow network keeps the loader up). */
    public volatile long delay;

    /** Bytes of the replies sent to POSTs, the program's requests (the ad service's GETs aside). */
    public final AtomicInteger postReplyBytes = new AtomicInteger();

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        int status = 200;
        Map<String, String> p = new HashMap<String, String>();
        try {
            Thread.sleep(delay);
            params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            params(ex.getRequestURI().getRawQuery(), p);
            seen.put(String.valueOf(p.get("jc")), p);
            Headers h = ex.getResponseHeaders();
            h.set("issimpledata", "Y");
            h.set("Content-Type", "application/octet-stream");
            reply = answer(p, h);
            System.err.println("scoreserver: " + p.get("jc") + " mi=" + p.get("mi") + " -> " + reply.length + " bytes");
        } catch (Exception e) {
            e.printStackTrace();
            reply = ("score stand-in failed: " + e).getBytes(StandardCharsets.UTF_8);
            status = 500;
        }
        if (ex.getRequestMethod().equals("POST")) postReplyBytes.addAndGet(reply.length);
        ex.sendResponseHeaders(status, reply.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** Values arrive without URL encoding: split on '&', then on the first '='; the first wins. */
    private static void params(String s, Map<String, String> p) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0 && !p.containsKey(pair.substring(0, i).trim())) p.put(pair.substring(0, i).trim(), pair.substring(i + 1));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    private byte[] answer(Map<String, String> p, Headers h) throws IOException {
        int jc = num(p.get("jc"), -1);
        String mi = p.containsKey("mi") ? p.get("mi").trim() : "";
        switch (jc) {
            case 1: return live(mi, p, h);
            case 2: return schedule(p.get("tz"));
            case 3: return graph(mi, p.get("gc"));
            case 7: case 9: return scorecard(mi);
            case 8: return matchList(false);
            case 10: return notice(10) != null ? notice(10) : matchList(true);
            case 15: return tour(p.get("tourid"), p.get("type"));
            case 16: return seriesList();
            case 21: return profile(p.get("pid"));
            case 26: return squad(mi, p.get("tn"));
            case 40: return catalogPage(p.get("cid"), p.get("pn"));
            // Answers with a line of text in place of the item's content, so nothing is actually
            // downloaded.
            case 41: return ("Stand-in: item " + p.get("fid") + " would download here.").getBytes(StandardCharsets.UTF_8);
            case 42: return categories();
            case 44: return register(p, h);
            case 45: return ads(p.get("sp_id"));
            case 17: case 18: case 19: case 22: case 24: case 29: case 30: case 31: case 32: case 33: case 34:
                return notifier(jc, mi, p);
            default: return new W().i(0).notice("Info", "Unknown request jc=" + p.get("jc") + ".").bytes();
        }
    }

    // ---------------------------------------------------------------- encoding

    /** Reply writer: i = 4-byte int, s = writeUTF string, img = int length + bytes. */
    static final class W {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(buf);
        W i(int v) throws IOException { out.writeInt(v); return this; }
        W s(String v) throws IOException { out.writeUTF(v == null ? "" : v); return this; }
        W img(byte[] b) throws IOException { out.writeInt(b.length); out.write(b); return this; }
        /** The program's notice block with code 5 (no extra string): code, title, text. */
        W notice(String title, String text) throws IOException { return i(5).s(title).s(text); }
        byte[] bytes() { return buf.toByteArray(); }
    }

    // ---------------------------------------------------------------- data files

    /** A data file: "key=value" lines in order; blank lines and lines starting with '#' are skipped. */
    static final class Rec {
        final List<String[]> lines = new ArrayList<String[]>();
        Rec(File f) throws IOException {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                int i = line.indexOf('=');
                if (line.trim().startsWith("#") || i < 0) continue;
                lines.add(new String[] {line.substring(0, i).trim(), line.substring(i + 1).trim()});
            }
        }
        String get(String key) {
            for (String[] l : lines) if (l[0].equals(key)) return l[1];
            return "";
        }
        /** All values of a repeated key, each split on '|'. */
        List<String[]> rows(String key) {
            List<String[]> r = new ArrayList<String[]>();
            for (String[] l : lines) if (l[0].equals(key)) r.add(fields(l[1]));
            return r;
        }
    }

    static String[] fields(String v) {
        String[] f = v.split("\\|", -1);
        for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
        return f;
    }

    static int num(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    static String f2(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private Rec rec(String name) throws IOException {
        File f = new File(dir, name);
        return f.isFile() ? new Rec(f) : null;
    }

    /** Files "<folder>/<number>.txt", in number order. */
    private List<Integer> ids(String folder) {
        List<Integer> ids = new ArrayList<Integer>();
        String[] names = new File(dir, folder).list();
        if (names != null) for (String n : names) if (n.matches("\\d+\\.txt")) ids.add(Integer.valueOf(n.substring(0, n.length() - 4)));
        Collections.sort(ids);
        return ids;
    }

    // ---------------------------------------------------------------- matches

    /** One innings: batters name|dismissal|runs|balls|4s|6s, bowlers name|overs|maidens|runs|wickets|wides|noballs[|*]. */
    static final class Inn {
        String team;
        final List<String[]> bat = new ArrayList<String[]>(), bowl = new ArrayList<String[]>();
        String[] extras = {"0", "0", "0", "0"};
        String fow = "";
        int runs, wkts, balls;
        String score() { return wkts >= 10 ? "" + runs : runs + "/" + wkts; }
        String overs() { return oversText(balls); }
    }

    static final class Match {
        int id, state, maxOvers;
        String status;
        Rec r;
        String[] a, b; // code|full name of each team
        final List<Inn> inns = new ArrayList<Inn>();
        String get(String k) { return r.get(k); }
        String vs() { return a[0] + " v " + b[0]; }
        String other(String team) { return team.equalsIgnoreCase(a[0]) ? b[0] : a[0]; }
        String scores(String team) {
            StringBuilder s = new StringBuilder();
            for (Inn i : inns) if (i.team.equalsIgnoreCase(team)) s.append(s.length() > 0 ? " & " : "").append(i.score());
            return s.toString();
        }
        int total(String team) {
            int t = 0;
            for (Inn i : inns) if (i.team.equalsIgnoreCase(team)) t += i.runs;
            return t;
        }
    }

    static int balls(String overs) {
        String[] p = overs.split("\\.");
        return num(p[0], 0) * 6 + (p.length > 1 ? num(p[1], 0) : 0);
    }

    static String oversText(int balls) {
        return balls / 6 + "." + balls % 6;
    }

    static String sr(String[] bat) {
        int balls = num(bat[3], 0);
        return balls == 0 ? "-" : f2(num(bat[2], 0) * 100.0 / balls);
    }

    static String economy(String[] bowl) {
        int balls = balls(bowl[1]);
        return balls == 0 ? "-" : f2(num(bowl[3], 0) * 6.0 / balls);
    }

    /** Reads matches/<id>.txt; totals, wickets and overs of each innings are computed from its rows. */
    private Match match(String id) throws IOException {
        if (!id.matches("\\d{1,9}")) return null;
        Rec r = rec("matches/" + Integer.parseInt(id) + ".txt");
        if (r == null) return null;
        Match m = new Match();
        m.id = Integer.parseInt(id);
        m.r = r;
        m.status = r.get("status");
        m.state = num(r.get("state"), 0);
        m.maxOvers = num(r.get("overs"), 50);
        m.a = fields(r.get("teamA") + "|");
        m.b = fields(r.get("teamB") + "|");
        Inn cur = null;
        for (String[] l : r.lines) {
            if (l[0].equals("innings")) m.inns.add(cur = new Inn());
            if (cur == null) continue;
            String[] f = fields(l[1]);
            if (l[0].equals("innings")) cur.team = l[1];
            else if (l[0].equals("bat")) cur.bat.add(pad(f, 6));
            else if (l[0].equals("bowl")) cur.bowl.add(pad(f, 8));
            else if (l[0].equals("extras")) cur.extras = pad(f, 4);
            else if (l[0].equals("fow")) cur.fow = l[1];
        }
        for (Inn i : m.inns) {
            for (String x : i.extras) i.runs += num(x, 0);
            for (String[] bt : i.bat) {
                i.runs += num(bt[2], 0);
                if (!bt[1].equals("") && !bt[1].equalsIgnoreCase("not out")) i.wkts++;
            }
            for (String[] bw : i.bowl) i.balls += balls(bw[1]);
        }
        return m;
    }

    static String[] pad(String[] f, int n) {
        if (f.length >= n) return f;
        String[] r = new String[n];
        for (int i = 0; i < n; i++) r[i] = i < f.length ? f[i] : "";
        return r;
    }

    private List<Match> matches(String... status) throws IOException {
        List<Match> list = new ArrayList<Match>();
        for (int id : ids("matches")) {
            Match m = match("" + id);
            for (String s : status) if (m.status.equals(s)) list.add(m);
        }
        return list;
    }

    /** Start "yyyy-MM-dd HH:mm", or "+<days> HH:mm" counted from today, in the given zone. */
    static Calendar start(Match m, TimeZone tz) {
        String s = m.get("start");
        Calendar c = Calendar.getInstance(tz, Locale.ENGLISH);
        String[] dt = s.split("\\s+");
        String[] hm = (dt.length > 1 ? dt[1] : "0:0").split(":");
        if (dt[0].startsWith("+")) {
            c.add(Calendar.DATE, num(dt[0].substring(1), 0));
        } else {
            String[] ymd = dt[0].split("-");
            c.set(num(ymd[0], 2000), num(ymd[1], 1) - 1, num(ymd[2], 1));
        }
        c.set(Calendar.HOUR_OF_DAY, num(hm[0], 0));
        c.set(Calendar.MINUTE, num(hm[1], 0));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static String dateText(Calendar c) {
        SimpleDateFormat f = new SimpleDateFormat("EEE d MMM yyyy, HH:mm z", Locale.ENGLISH);
        f.setTimeZone(c.getTimeZone());
        return f.format(c.getTime());
    }

    /** Why a match has no live card (null: it has one). */
    private String notLive(String mi, Match m) {
        if (m == null) return "There is no match with id " + mi + ".";
        if (m.status.equals("finished")) return m.vs() + ": " + m.get("result");
        if (m.status.equals("scheduled")) return m.vs() + " starts " + dateText(start(m, TimeZone.getTimeZone("UTC"))) + ".";
        return null;
    }

    // jc=1: live card. Headers upc, alertCount, tckr and newReq/newGAlert/newUMessage.
    private byte[] live(String mi, Map<String, String> p, Headers h) throws IOException {
        W w = new W();
        Match m = match(mi);
        String why = notLive(mi, m);
        String[] alert = null;
        int alc = num(p.get("alc"), -1), pending = 0;
        if (why != null) {
            w.i(2).i(1).notice("Info", why);
        } else if (m.inns.isEmpty()) {
            w.i(3); // no card yet: the program shows "Live scorecard is not available"
        } else {
            Inn cur = m.inns.get(m.inns.size() - 1);
            String bowling = m.other(cur.team);
            String req = "", tckr = m.get("tckr");
            int need = 0, left = m.maxOvers * 6 - cur.balls;
            if (m.state == 0 && m.inns.size() == 2) {
                need = m.inns.get(0).runs + 1 - cur.runs;
                if (need > 0 && left > 0) req = f2(need * 6.0 / left);
            }
            if (tckr.isEmpty() && need > 0 && left > 0) tckr = cur.team + " need " + need + " runs from " + left + " balls";
            if (tckr.isEmpty() && m.state == 1 && m.inns.size() > 1) {
                int lead = m.total(cur.team) - m.total(bowling);
                tckr = lead == 0 ? "Scores level" : cur.team + (lead > 0 ? " lead by " : " trail by ") + Math.abs(lead) + " runs";
            }
            h.set("tckr", tckr.isEmpty() ? m.get("info") : tckr);
            w.i(1).s(m.vs()).s(m.get("info")).s(m.a[1]).s(m.b[1]).s(cur.team).s(bowling)
                .s(m.scores(cur.team)).s(m.scores(bowling)).s(cur.overs())
                .s(cur.balls == 0 ? "0.00" : f2(cur.runs * 6.0 / cur.balls)).s(req);
            String[] events = m.get("last").isEmpty() ? new String[0] : fields(m.get("last"));
            w.i(events.length);
            for (String e : events) w.s(e);
            List<String[]> atCrease = new ArrayList<String[]>(), now = new ArrayList<String[]>();
            for (String[] bt : cur.bat) if (bt[1].equalsIgnoreCase("not out")) atCrease.add(bt);
            w.i(atCrease.size());
            for (String[] bt : atCrease) {
                w.s(bt[0]).s("").i(0).i(0).i(num(bt[2], 0)).i(num(bt[3], 0)).i(num(bt[4], 0)).i(num(bt[5], 0)).s("not out");
            }
            for (String[] bw : cur.bowl) if (bw[7].equals("*")) now.add(bw);
            if (now.isEmpty() && !cur.bowl.isEmpty()) now.add(cur.bowl.get(cur.bowl.size() - 1));
            w.i(now.size());
            for (String[] bw : now) {
                w.s(bw[0]).i(0).s(oversText(balls(bw[1]))).s(bw[2]).s(bw[3]).s(bw[4]).s(economy(bw)).s(bw[5]).s(bw[6]);
            }
            for (String[] a : m.r.rows("alert")) { // seq|type|title|text or batter name
                if (num(a[0], 0) <= alc) continue;
                if (alert == null) alert = pad(a, 4); else pending++;
            }
        }
        if (alert != null) {
            w.i(1).i(num(alert[1], 5)).s(alert[2]).s(alertText(m, alert));
            alc = num(alert[0], 0);
        } else {
            w.i(0);
        }
        h.set("alertCount", "" + Math.max(alc, 0));
        if (why == null) {
            String[] poll = next(mi, "P", p.get("pid")), quiz = next(mi, "Q", p.get("qid")), msg = next(mi, "M", p.get("mid"));
            if (poll != null || quiz != null || msg != null) h.set("newReq", poll != null ? "P" : quiz != null ? "Q" : "M");
            if (next(mi, "G", p.get("aid")) != null) h.set("newGAlert", "G");
            if (nextUser(mi, p.get("uc")) != null) h.set("newUMessage", "U");
            for (String c : new String[] {"P", "Q", "M"}) if (next(mi, c, p.get(c.toLowerCase() + "id")) != null) pending++;
        }
        h.set("upc", "" + pending);
        return w.bytes();
    }

    /** Types 1-4 naming a batter get the program's "%" fields computed from that batter's row. */
    private static String alertText(Match m, String[] a) {
        int type = num(a[1], 5);
        if (type < 1 || type > 4) return a[3];
        for (int k = m.inns.size() - 1; k >= 0; k--) {
            for (String[] bt : m.inns.get(k).bat) {
                if (!bt[0].equalsIgnoreCase(a[3])) continue;
                String f = bt[0] + "%" + bt[2] + "%" + bt[3] + "%";
                return f + (type == 1 ? bt[1] + "%" : "") + bt[4] + "%" + bt[5] + "%" + sr(bt) + "%";
            }
        }
        return a[3];
    }

    // jc=7 and jc=9: full scorecard.
    private byte[] scorecard(String mi) throws IOException {
        W w = new W();
        Match m = match(mi);
        if (m == null || m.inns.isEmpty()) {
            return w.i(0).notice("Info", m == null ? "There is no match with id " + mi + "."
                : "The scorecard of " + m.vs() + " is not available before the match starts.").bytes();
        }
        w.i(m.inns.size());
        for (Inn in : m.inns) {
            w.s(in.team).i(in.bat.size());
            for (String[] bt : in.bat) {
                w.s(bt[0]).s(bt[1]).i(0).i(0).i(num(bt[2], 0)).i(num(bt[3], 0)).i(num(bt[4], 0)).i(num(bt[5], 0)).s(sr(bt));
            }
            w.s(in.extras[0]).s(in.extras[1]).s(in.extras[2]).s(in.extras[3]).s("0");
            w.s("" + in.runs).s("" + in.wkts).s(in.overs()).s(in.balls == 0 ? "0.00" : f2(in.runs * 6.0 / in.balls));
            w.i(in.bowl.size());
            for (String[] bw : in.bowl) {
                w.s(bw[0]).i(0).s(oversText(balls(bw[1]))).s(bw[2]).s(bw[3]).s(bw[4]).s(bw[6]).s(bw[5]).s(economy(bw));
            }
            w.s(in.fow);
        }
        return w.bytes();
    }

    /** notices.txt: notice=jc|code|title|text|url; such a request gets this error block instead of its list. */
    private byte[] notice(int jc) throws IOException {
        Rec r = rec("notices.txt");
        for (String[] n : r == null ? new ArrayList<String[]>() : r.rows("notice")) {
            if (num(n[0], -1) != jc) continue;
            n = pad(n, 5);
            W w = new W().i(0).i(num(n[1], 5)).s(n[2]).s(n[3]);
            return (num(n[1], 5) == 12 || num(n[1], 5) == 22 ? w.s(n[4]) : w).bytes();
        }
        return null;
    }

    // jc=10 (live matches) and jc=8 (recent: finished and live matches).
    private byte[] matchList(boolean liveOnly) throws IOException {
        W w = new W();
        List<Match> list = liveOnly ? matches("live") : matches("finished", "live");
        if (list.isEmpty()) {
            return w.i(0).notice("Info", liveOnly ? "No match is live right now. Please see the schedule." : "There are no recent matches.").bytes();
        }
        w.i(list.size());
        for (Match m : list) {
            if (liveOnly) {
                w.i(m.id).i(m.state).s(m.get("series")).s(m.get("note")).s(m.get("venue")).s(m.a[0]).s(m.b[0]).s(m.get("format"));
            } else {
                String team = m.inns.isEmpty() ? "" : m.inns.get(m.inns.size() - 1).team;
                String note = m.status.equals("finished") ? m.get("result") : m.inns.isEmpty() ? m.get("note") : "Live: " + team + " " + m.scores(team);
                w.i(m.id).i(m.state).s(m.get("title")).s(m.get("series")).s(note).s(m.get("venue")).s(m.a[0]).s(m.b[0]).s(m.get("format"));
            }
        }
        return w.bytes();
    }

    // jc=2: scheduled matches that have not started, times in the requested zone.
    private byte[] schedule(String tzId) throws IOException {
        TimeZone tz = TimeZone.getTimeZone(tzId == null || tzId.trim().isEmpty() ? "UTC" : tzId.trim());
        long now = System.currentTimeMillis();
        List<Match> list = new ArrayList<Match>();
        for (Match m : matches("scheduled")) if (start(m, tz).getTimeInMillis() > now) list.add(m);
        W w = new W().s("" + now).i(list.size());
        if (list.isEmpty()) return w.notice("Info", "No matches are scheduled at the moment.").bytes();
        for (Match m : list) {
            Calendar c = start(m, tz);
            w.i(m.id).i(c.get(Calendar.DATE)).i(c.get(Calendar.MONTH) + 1).i(c.get(Calendar.YEAR))
                .i(c.get(Calendar.HOUR_OF_DAY)).i(c.get(Calendar.MINUTE)).i(c.get(Calendar.SECOND))
                .s(m.get("title")).s(m.a[0]).s(m.b[0]).s(m.get("series")).s(m.get("venue")).s(dateText(c));
        }
        return w.bytes();
    }

    // jc=3: graphs/<match>_<gc>.png (gc 1-4 innings, 5 run rate).
    private byte[] graph(String mi, String gc) throws IOException {
        File f = new File(dir, "graphs/" + num(mi, -1) + "_" + num(gc, -1) + ".png");
        if (!f.isFile()) return new W().i(0).notice("Info", "This graph is not available yet.").bytes();
        return new W().i(1).img(Files.readAllBytes(f.toPath())).bytes();
    }

    // ---------------------------------------------------------------- series, squads, profiles

    // jc=16: series/<id>.txt, keys name and type (0 ODI, 1 Test, 2 both).
    private byte[] seriesList() throws IOException {
        W w = new W();
        List<Integer> ids = ids("series");
        if (ids.isEmpty()) return w.i(0).notice("Info", "No series results are available.").bytes();
        w.i(ids.size());
        for (int id : ids) {
            Rec s = rec("series/" + id + ".txt");
            w.i(id).s(s.get("name")).i(num(s.get("type"), 0));
        }
        return w.bytes();
    }

    // jc=15: results (result=type|title|text) and points table (points=type|group|team|P|W|L|T|Pt|NR).
    private byte[] tour(String tourId, String type) throws IOException {
        W w = new W();
        Rec s = num(tourId, -1) < 0 ? null : rec("series/" + num(tourId, -1) + ".txt");
        List<String[]> results = new ArrayList<String[]>();
        Map<String, List<String[]>> groups = new LinkedHashMap<String, List<String[]>>();
        if (s != null) {
            for (String[] r : s.rows("result")) if (num(r[0], -1) == num(type, 0)) results.add(pad(r, 3));
            for (String[] r : s.rows("points")) {
                if (num(r[0], -1) != num(type, 0)) continue;
                if (!groups.containsKey(r[1])) groups.put(r[1], new ArrayList<String[]>());
                groups.get(r[1]).add(pad(r, 9));
            }
        }
        w.i(results.size());
        if (results.isEmpty()) return w.bytes(); // the program shows its own "not available" notice
        for (String[] r : results) w.s(r[1]).s(r[2]);
        if (groups.isEmpty()) return w.i(0).bytes();
        w.i(1).i(groups.size());
        for (Map.Entry<String, List<String[]>> g : groups.entrySet()) {
            w.s(g.getKey()).i(g.getValue().size());
            for (String[] r : g.getValue()) for (int k = 2; k < 9; k++) w.s(r[k]);
        }
        return w.bytes();
    }

    /** players.txt: player=id|team|short|full|matches|inns|notout|runs|balls|100|50|hs|wkts|bowlruns|best|catches */
    private List<String[]> players() throws IOException {
        Rec r = rec("players.txt");
        List<String[]> list = new ArrayList<String[]>();
        if (r != null) for (String[] f : r.rows("player")) list.add(pad(f, 16));
        return list;
    }

    // jc=26: the squad of team tn (a team name or code of match mi, or a team code).
    private byte[] squad(String mi, String tn) throws IOException {
        String team = tn == null ? "" : tn.trim();
        Match m = match(mi);
        if (m != null) for (String[] t : new String[][] {m.a, m.b}) if (team.equalsIgnoreCase(t[0]) || team.equalsIgnoreCase(t[1])) team = t[0];
        List<String[]> squad = new ArrayList<String[]>();
        for (String[] pl : players()) if (pl[1].equalsIgnoreCase(team)) squad.add(pl);
        W w = new W();
        if (squad.isEmpty()) return w.i(0).notice("Info", "No squad is available for " + team + ".").bytes();
        w.i(squad.size());
        for (String[] pl : squad) w.s("" + num(pl[0], 0)).s(pl[3]);
        return w.bytes();
    }

    // jc=21: the 18 profile strings; averages and strike rate are computed.
    private byte[] profile(String pid) throws IOException {
        for (String[] f : players()) {
            if (num(f[0], -1) != num(pid, -2)) continue;
            int inns = num(f[5], 0), no = num(f[6], 0), runs = num(f[7], 0), balls = num(f[8], 0), wkts = num(f[12], 0);
            String avg = inns - no > 0 ? f2(runs / (double) (inns - no)) : "-";
            String sr = balls > 0 ? f2(runs * 100.0 / balls) : "-";
            String bowlAvg = wkts > 0 ? f2(num(f[13], 0) / (double) wkts) : "-";
            W w = new W().i(1).s(f[2]).s(f[3]).s(f[4]).s(f[5]).s(f[6]).s(f[7]).s(f[9]).s(f[10]).s(f[8]);
            return w.s(avg).s(f[11]).s(f[15]).s(f[12]).s(bowlAvg).s(sr).s(f[14]).s(f[13]).s("").bytes();
        }
        return new W().i(0).notice("Info", "There is no profile for player " + pid + ".").bytes();
    }

    // ---------------------------------------------------------------- downloads, registration, ads

    // jc=42: downloads.txt, category=id|name|layout mode.
    private byte[] categories() throws IOException {
        Rec r = rec("downloads.txt");
        List<String[]> cats = r == null ? new ArrayList<String[]>() : r.rows("category");
        W w = new W();
        if (cats.isEmpty()) return w.i(0).notice("Downloads", "No downloads are available.").bytes();
        w.i(cats.size());
        for (String[] c : cats) w.i(num(c[0], 0)).s(c[1]).i(num(pad(c, 3)[2], 0));
        return w.bytes();
    }

    // jc=40: one page of category cid (item=category|id|label|thumbnail file), pagesize from the file.
    private byte[] catalogPage(String cid, String pn) throws IOException {
        Rec r = rec("downloads.txt");
        String[] cat = null;
        List<String[]> items = new ArrayList<String[]>();
        if (r != null) {
            for (String[] c : r.rows("category")) if (num(c[0], -1) == num(cid, -2)) cat = pad(c, 3);
            for (String[] it : r.rows("item")) if (num(it[0], -1) == num(cid, -2)) items.add(pad(it, 4));
        }
        int size = Math.max(1, r == null ? 1 : num(r.get("pagesize"), 4)), page = num(pn, 1);
        int from = (page - 1) * size, to = Math.min(items.size(), from + size);
        W w = new W();
        if (cat == null) return w.i(0).notice("Downloads", "There is no download category " + cid + ".").bytes();
        if (page < 1 || from >= items.size()) return w.i(0).notice("Downloads", "There is no page " + pn + " in " + cat[1] + ".").bytes();
        int mode = num(cat[2], 0);
        w.i(1).i(to - from).i(items.size()).i(size);
        for (String[] it : items.subList(from, to)) {
            w.i(num(it[1], 0)).s(it[2]);
            if (mode == 2 || mode == 3) w.img(Files.readAllBytes(new File(dir, it[3]).toPath()));
        }
        return w.bytes();
    }

    // jc=44: status 1 and a user code made from the name and phone number (also sent as header uc).
    private byte[] register(Map<String, String> p, Headers h) throws IOException {
        String name = p.containsKey("name") ? p.get("name").trim() : "";
        String digits = p.containsKey("phone") ? p.get("phone").replaceAll("\\D", "") : "";
        if (name.isEmpty()) return new W().i(0).notice("Register", "Please enter your name.").bytes();
        String letters = (name.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT) + "XXXX").substring(0, 4);
        String tail = digits.length() >= 4 ? digits.substring(digits.length() - 4)
            : String.format(Locale.ROOT, "%04d", Math.abs(name.hashCode() % 10000));
        h.set("uc", letters + tail);
        return new W().i(1).s(letters + tail).bytes();
    }

    // jc=45: ads.txt, ad=sp_id|name|title|text|owner|version|type|smsText|image file (own layout, DataInputStream).
    private byte[] ads(String spId) throws IOException {
        Rec r = rec("ads.txt");
        List<String[]> list = new ArrayList<String[]>();
        if (r != null) for (String[] a : r.rows("ad")) if (num(a[0], -1) == num(spId, -2)) list.add(pad(a, 9));
        W w = new W();
        if (list.isEmpty()) return w.i(0).bytes();
        w.i(1).i(list.size());
        for (String[] a : list) {
            w.s(a[1]).s(a[2]).s(a[3]).s(a[4]).i(num(a[5], 1)).i(num(a[6], 1));
            if (num(a[6], 1) == 2) w.s(a[7]);
            w.img(Files.readAllBytes(new File(dir, a[8]).toPath()));
        }
        return w.bytes();
    }

    // ---------------------------------------------------------------- polls, questions, messages

    /** messages.txt: item=id|match|channel (P poll, Q question, M message, G game item, U user message)|type|title|text|... */
    private List<String[]> items() throws IOException {
        Rec r = rec("messages.txt");
        List<String[]> list = new ArrayList<String[]>();
        if (r != null) for (String[] f : r.rows("item")) list.add(pad(f, 6));
        return list;
    }

    /** The first item of a channel for the match with an id above the one the program last saw. */
    private String[] next(String mi, String channel, String seen) throws IOException {
        for (String[] it : items()) {
            if (it[1].equals(mi) && it[2].equals(channel) && num(it[0], 0) > num(seen, -1)) return it;
        }
        return null;
    }

    /** The first user message not yet fetched with this user code; type 23 (register) only without one. */
    private String[] nextUser(String mi, String uc) throws IOException {
        for (String[] it : items()) if (it[1].equals(mi) && it[2].equals("U") && !delivered.contains(uc + "|" + it[0])
                && !(it[3].equals("23") && uc != null && !uc.isEmpty())) return it;
        return null;
    }

    private String[] item(String id, String channel) throws IOException {
        for (String[] it : items()) if (it[0].equals(id == null ? "" : id.trim()) && it[2].equals(channel)) return it;
        return null;
    }

    /** Notifier layout: present, type, title, body, record number, [sub type for 10,14,18-21]. */
    private static byte[] message(int type, String title, String body, int record, int subType) throws IOException {
        W w = new W().i(1).i(type).s(title).s(body).i(record);
        if (type == 10 || type == 14 || (type >= 18 && type <= 21)) w.i(subType);
        return w.bytes();
    }

    /** The item's text; polls list their options "name=votes", questions "correct|option|option...". */
    private static String text(String[] it) {
        StringBuilder t = new StringBuilder(it[5]);
        int first = it[2].equals("P") ? 6 : it[2].equals("Q") ? 7 : it.length;
        for (int k = first; k < it.length; k++) t.append('\n').append(k - first + 1).append(". ").append(it[k].split("=")[0]);
        return t.toString();
    }

    private byte[] notifier(int jc, String mi, Map<String, String> p) throws IOException {
        String qi = p.get("qi"), ua = p.containsKey("ua") ? p.get("ua").trim() : "";
        if (jc == 17 || jc == 18 || jc == 22 || jc == 24 || jc == 30) {
            if (match(mi) == null) return message(6, "Info", "There is no match with id " + mi + ".", 0, 0);
            String[] it = jc == 17 ? nextUser(mi, p.get("uc")) : next(mi, jc == 18 ? "P" : jc == 24 ? "Q" : jc == 22 ? "M" : "G", qi);
            if (it == null) return new W().i(0).bytes();
            if (jc == 17) delivered.add(p.get("uc") + "|" + it[0]);
            return message(num(it[3], 5), it[4], text(it), num(it[0], 0), 0);
        }
        if (jc == 19) {
            String[] poll = item(qi, "P");
            if (poll == null) return message(6, "Poll", "This poll is closed.", 0, 0);
            int n = poll.length - 6, choice = num(ua, 0), id = num(poll[0], 0);
            if (choice < 1 || choice > n) return message(6, "Poll", "Please reply with an option number from 1 to " + n + ".", 0, 0);
            int[] added = votes.computeIfAbsent(id, k -> new int[n]);
            int[] v = new int[n];
            int total = 0;
            synchronized (added) {
                if (added.length == n) added[choice - 1]++;
                for (int k = 0; k < n; k++) total += v[k] = num(pad(poll[6 + k].split("="), 2)[1], 0) + (added.length == n ? added[k] : 0);
            }
            StringBuilder body = new StringBuilder();
            for (int k = 0, left = 100; k < n; k++) {
                int pct = k == n - 1 ? left : Math.round(v[k] * 100f / Math.max(total, 1));
                left -= pct;
                body.append(k > 0 ? "\n" : "").append(poll[6 + k].split("=")[0].trim()).append(' ').append(pct);
            }
            return message(10, poll[4] + " result", body.toString(), id, 1);
        }
        if (jc == 29) {
            String[] quiz = item(qi, "Q");
            if (quiz == null) return message(6, "Question", "This question is closed.", 0, 0);
            int right = num(pad(quiz, 7)[6], 0);
            String answer = right + ". " + (right >= 1 && 6 + right < quiz.length ? quiz[6 + right] : "");
            String body = num(ua, -1) == right ? "Correct! The answer is " + answer + "." : "Sorry, the answer is " + answer + ".";
            return message(14, quiz[4], body, num(quiz[0], 0), 1);
        }
        // 31, 32, 33, 34: answers to game items
        String email = p.containsKey("email") ? p.get("email").trim() : "";
        return message(6, "Thank you", "Thanks" + (email.isEmpty() ? "" : " " + email) + "! We got your answer: " + ua, num(qi, 0), 0);
    }
}
