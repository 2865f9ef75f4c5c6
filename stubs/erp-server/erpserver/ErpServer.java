/*
 * Stands for: the company's ERP server, which the app reaches over HTTP with JSON at the saved
 * server URL + "V1/...". That server is not to be had; this is a small working replacement of it,
 * for runs and tests. It serves every V1 path that com.solrinix.genesis_core.control.ERPConnection
 * calls, from a data file loaded at start (stubs/erp-server/data.json) and kept in memory: searches
 * filter and page for real, saves (pick slips, order status, photos) are kept and answer later
 * calls. Its licence endpoint always refuses. It listens on 127.0.0.1 only.
 *
 * Answers are JSON objects {"CODE": "0" | error code, "MESSAGE", "DATA", "PAGE", "TOTAL_PAGES"};
 * CODE "404" means "not found". Every request carries client, appid, co, branch and user as query
 * parameters; the client code must be the data file's CLIENT_CODE (PING excepted).
 *
 * Standalone: java -cp <classes>:<org.json jar> erpserver.ErpServer PORT DATA_FILE
 */
package erpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ErpServer {
    private static final Set<String> POSTS = new HashSet<>(Arrays.asList(
            "REGISTER", "SIGNIN", "SIGNOUT", "ORDER-STATUS", "PICKSLIP-SAVE", "POD-SAVE"));
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final HttpServer http;
    private final ExecutorService pool;
    private final JSONObject db;

    private ErpServer(HttpServer http, ExecutorService pool, JSONObject db) {
        this.http = http;
        this.pool = pool;
        this.db = db;
    }

    /** Loads the data file and listens on 127.0.0.1:port (0 = a free port). */
    public static ErpServer start(int port, Path data) throws IOException {
        JSONObject db;
        try {
            db = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new IOException("Cannot read ERP data file " + data + ": " + ex.getMessage(), ex);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "erp-server");
            t.setDaemon(true);
            return t;
        });
        ErpServer server = new ErpServer(http, pool, db);
        http.createContext("/V1/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The live in-memory state (the data file's layout); tests may read or change it between calls. */
    public JSONObject data() {
        return db;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/erp-server/data.json");
        ErpServer server = start(port, data);
        System.out.println("ERP server replacement listening on http://127.0.0.1:" + server.port() + "/ (data " + data + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String[] seg = path.substring("/V1/".length()).split("/");
            String name = seg[0].toUpperCase(Locale.ROOT);
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            byte[] raw = readAll(exchange.getRequestBody());
            if (name.equals("LOCAL-IMAGE")) {
                byte[] image = image(seg, q);
                if (image == null) send(exchange, 404, fail("404", "Image Not Found").toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
                else send(exchange, 200, image, "image/jpeg");
                return;
            }
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            JSONObject answer = answer(exchange.getRequestMethod().toUpperCase(Locale.ROOT), name, q, body);
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            try {
                send(exchange, 500, fail("E-500", "Server Error: " + msg).toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            } catch (Exception ignored) {
                // the client has gone
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream src = in) {
            return src.readAllBytes();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---------------------------------------------------------------- routing

    private synchronized JSONObject answer(String method, String name, Map<String, String> q, JSONObject b) throws Exception {
        if (name.equals("PING")) return ok().put("MESSAGE", "pong").put("TIME", LocalDateTime.now().toString());
        if (POSTS.contains(name) && !method.equals("POST")) return fail("E-405", "[" + name + "] Needs POST");
        String client = q.getOrDefault("client", "");
        if (!client.equalsIgnoreCase(db.optString("CLIENT_CODE", ""))) {
            return fail(name.equals("REGISTER") ? "E-101" : "E-100", "Client Code [" + client + "] Is Not Registered On This Server");
        }
        switch (name) {
            case "REGISTER": return register(q);
            case "SIGNIN": return signIn(b);
            case "SIGNOUT": return signOut(q);
            case "LICENCE": return fail("LIC-001", "App <b>" + q.getOrDefault("licapp", "") + "</b> Is Not Licensed For User <b>"
                    + q.getOrDefault("licuser", "") + "</b>. Please Contact Your Administrator.");
            case "USER-PARAMETERS": return userParameters(q);
            case "CODEMASTERS": return codeMasters(q);
            case "ORDERS": return orders(q);
            case "ORDER": return order(q);
            case "ORDER-LINES": return orderLines(q);
            case "ORDER-STATUS": return orderStatus(q, b);
            case "PICKSLIPS": return pickSlips(q);
            case "PICKSLIP": return pickSlip(q);
            case "PICKSLIP-SUMS": return slipSums(q);
            case "PICKSLIP-LINES": return slipLines(q);
            case "PICKSLIP-SERIAL": return slipSerial(q);
            case "PICKSLIP-SAVE": return savePicking(q, b);
            case "STOCK": return stock(q);
            case "STOCK-MASTER": return stockMaster(q);
            case "STOCK-BALANCE": return stockBalance(q);
            case "STOCK-KITS": return stockKits(q);
            case "SERIAL": return serial(q);
            case "BRANCH-SHARE": return branchShare(q);
            case "POD-SAVE": return savePod(q, b);
            case "POD-FILES": return podFiles(q);
            default: return fail("E-PATH", "Unknown Request [" + name + "]");
        }
    }

    // ---------------------------------------------------------------- app, users, parameters

    private JSONObject register(Map<String, String> q) throws Exception {
        String app = q.getOrDefault("appid", "");
        if (!contains(db.optJSONArray("APP_IDS"), app)) return fail("E-102", "App [" + app + "] Is Not Allowed For This Client");
        return ok().put("MESSAGE", "App <b>" + app + "</b> Registered For Client <b>" + db.optString("CLIENT_CODE") + "</b>");
    }

    private JSONObject user(String code) throws Exception {
        for (JSONObject u : table("USERS")) if (same(s(u, "USERCODE"), code)) return u;
        return null;
    }

    private JSONObject signIn(JSONObject b) throws Exception {
        JSONObject u = user(s(b, "USERCODE"));
        if (u == null || !s(u, "PASSWORD").equals(s(b, "PASSWORD"))) return fail("E-201", "Invalid User Code Or Password");
        JSONObject data = new JSONObject();
        for (String k : new String[]{"USERCODE", "USERID", "USERNAME", "CO", "BRANCH", "ACCOUNT"}) data.put(k, s(u, k));
        u.put("SIGNED_IN", "Y").put("SIGN_TIME", LocalDateTime.now().toString());
        return ok().put("MESSAGE", "Welcome " + s(u, "USERNAME")).put("DATA", data);
    }

    private JSONObject signOut(Map<String, String> q) throws Exception {
        JSONObject u = user(q.getOrDefault("user", ""));
        if (u == null) return fail("E-201", "User [" + q.getOrDefault("user", "") + "] Not Found");
        u.put("SIGNED_IN", "N");
        return ok().put("MESSAGE", "Signed Out");
    }

    private JSONObject userParameters(Map<String, String> q) throws Exception {
        JSONObject u = user(q.getOrDefault("user", ""));
        if (u == null) return fail("E-201", "User [" + q.getOrDefault("user", "") + "] Not Found");
        String co = q.getOrDefault("co", "").isEmpty() ? s(u, "CO") : q.get("co");
        String br = q.getOrDefault("branch", "").isEmpty() ? s(u, "BRANCH") : q.get("branch");
        JSONObject params = null;
        for (JSONObject p : table("BRANCH_PARAMS")) if (same(s(p, "CO"), co) && same(s(p, "BRANCH"), br)) params = p.optJSONObject("PARAMS");
        if (params == null) return fail("E-301", "No Parameters For Branch " + co + "/" + br);
        String state = s(u, "STATE").isEmpty() ? "0" : s(u, "STATE");
        String msg = s(u, "STATE_MESSAGE").isEmpty() ? "User Active" : s(u, "STATE_MESSAGE");
        JSONObject til = u.optJSONObject("TIL_PARAM");
        return new JSONObject().put("CODE", state).put("MESSAGE", msg)
                .put("BR_PARAM", copy(params)).put("TIL_PARAM", til == null ? new JSONObject() : copy(til));
    }

    // ---------------------------------------------------------------- code masters and orders

    private JSONObject codeMasters(Map<String, String> q) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : table("CODEMASTERS")) {
            if (inBranch(r, "CO", "BRANCH", q) && same(s(r, "CODETYPE"), q.get("type"))
                    && words(q.get("words"), s(r, "Code"), s(r, "Description"))) rows.add(copy(r));
        }
        return page(rows, q);
    }

    private JSONObject orders(Map<String, String> q) throws Exception {
        Set<String> types = csv(q.get("txtp"));
        Set<String> statuses = csv(q.get("status"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject o : table("ORDERS")) {
            if (inBranch(o, "CO", "BRANCH", q)
                    && (types.isEmpty() || types.contains(s(o, "TXTP").toUpperCase(Locale.ROOT)))
                    && (statuses.isEmpty() || statuses.contains(s(o, "STATUS").toUpperCase(Locale.ROOT)))
                    && words(q.get("words"), s(o, "DOCNO"), s(o, "TXTP"), s(o, "ACCOUNT"), s(o, "NAME"), s(o, "REFERENCE"))) {
                rows.add(withLineCount(o));
            }
        }
        return page(rows, q);
    }

    private JSONObject findOrder(String co, String br, String txtp, String docNo) throws Exception {
        for (JSONObject o : table("ORDERS")) {
            if (same(s(o, "CO"), co) && same(s(o, "BRANCH"), br) && same(s(o, "TXTP"), txtp) && same(s(o, "DOCNO"), docNo)) return o;
        }
        return null;
    }

    private List<JSONObject> linesOf(String co, String br, String txtp, String docNo) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject l : table("ORDER_LINES")) {
            if (same(s(l, "CO"), co) && same(s(l, "BRANCH"), br) && same(s(l, "TXTP"), txtp) && same(s(l, "DOCNO"), docNo)) rows.add(l);
        }
        return rows;
    }

    private JSONObject withLineCount(JSONObject o) throws Exception {
        return copy(o).put("DETAILLINES", String.valueOf(linesOf(s(o, "CO"), s(o, "BRANCH"), s(o, "TXTP"), s(o, "DOCNO")).size()));
    }

    private JSONObject order(Map<String, String> q) throws Exception {
        JSONObject o = findOrder(q.get("co"), q.get("branch"), q.get("txtp"), q.get("docno"));
        return o == null ? notFound("Order") : ok().put("DATA", withLineCount(o));
    }

    /** The order's lines in order; PickQty = picked on all its slips, QTYBALANCE = ordered less invoiced. */
    private JSONObject orderLines(Map<String, String> q) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject l : linesOf(q.get("co"), q.get("branch"), q.get("txtp"), q.get("docno"))) {
            double picked = 0;
            for (JSONObject d : slipLinesOf(s(l, "CO"), s(l, "BRANCH"), s(l, "TXTP"), s(l, "DOCNO"))) {
                if (sameLine(d, s(l, "STOCKCODE"), s(l, "LINKCODE"), n(l, "QUANTITY"))) picked += n(d, "PickQty");
            }
            out.put(copy(l).put("PickQty", picked).put("QTYBALANCE", n(l, "QUANTITY") - n(l, "QTYINVOICE")));
        }
        return ok().put("DATA", out).put("PAGE", 1).put("TOTAL_PAGES", 0);
    }

    private JSONObject orderStatus(Map<String, String> q, JSONObject b) throws Exception {
        JSONObject o = findOrder(q.get("co"), q.get("branch"), s(b, "TXTP"), s(b, "DOCNO"));
        if (o == null) return fail("E-401", "Order <b>" + s(b, "TXTP") + "-" + s(b, "DOCNO") + "</b> Not Found");
        if (s(b, "STATUS").isEmpty()) return fail("E-400", "No Status Given");
        o.put("STATUS", s(b, "STATUS")).put("PICK_FLAG", s(b, "FLAG"));
        return ok().put("MESSAGE", "Order " + s(o, "TXTP") + "-" + s(o, "DOCNO") + " Status Set To " + s(b, "STATUS"));
    }

    // ---------------------------------------------------------------- pick slips

    private JSONObject findSlip(String co, String br, int slip) throws Exception {
        for (JSONObject h : table("PICKSLIP_HDR")) {
            if (same(s(h, "CO"), co) && same(s(h, "Branch"), br) && h.optInt("PickSlipNo", 0) == slip) return h;
        }
        return null;
    }

    private List<JSONObject> slipLinesOf(String co, String br, String txtp, String docNo) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject d : table("PICKSLIP_DET")) {
            if (same(s(d, "CO"), co) && same(s(d, "Branch"), br) && same(s(d, "TxTp"), txtp) && same(s(d, "DocNo"), docNo)) rows.add(d);
        }
        return rows;
    }

    private static boolean sameLine(JSONObject d, String stock, String link, double qty) {
        return same(s(d, "StockCode"), stock) && same(s(d, "LinkCode"), link) && Math.abs(n(d, "OrdQty") - qty) < 0.0005;
    }

    private JSONObject pickSlips(Map<String, String> q) throws Exception {
        Set<String> statuses = csv(q.get("status"));
        boolean ofOrder = q.containsKey("docno");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject h : table("PICKSLIP_HDR")) {
            if (!inBranch(h, "CO", "Branch", q)) continue;
            boolean match = ofOrder
                    ? same(s(h, "TxTp"), q.get("txtp")) && same(s(h, "DocNo"), q.get("docno"))
                    : (statuses.isEmpty() || statuses.contains(s(h, "Status").toUpperCase(Locale.ROOT)))
                      && words(q.get("words"), s(h, "PickSlipNo"), s(h, "DocNo"), s(h, "TxTp"), s(h, "Picker"), s(h, "Account"));
            if (match) rows.add(copy(h));
        }
        return page(rows, q);
    }

    private JSONObject pickSlip(Map<String, String> q) throws Exception {
        JSONObject h = findSlip(q.get("co"), q.get("branch"), i(q.get("slip")));
        return h == null ? notFound("Picking Slip") : ok().put("DATA", copy(h));
    }

    /** Totals per order line over the order's slips other than "slip": one line when stock/link/qty are given. */
    private JSONObject slipSums(Map<String, String> q) throws Exception {
        int slip = i(q.get("slip"));
        Map<String, JSONObject> sums = new LinkedHashMap<>();
        for (JSONObject d : slipLinesOf(q.get("co"), q.get("branch"), q.get("txtp"), q.get("docno"))) {
            if (d.optInt("PickSlipNo", 0) == slip) continue;
            String key = (s(d, "StockCode") + "|" + s(d, "LinkCode") + "|" + n(d, "OrdQty")).toLowerCase(Locale.ROOT);
            JSONObject sum = sums.get(key);
            if (sum == null) {
                sum = copy(d).put("PickSlipNo", 0).put("PickQty", 0d).put("AlreadyPicked", 0d);
                sums.put(key, sum);
            }
            sum.put("PickQty", n(sum, "PickQty") + n(d, "PickQty"));
        }
        if (q.containsKey("stock")) {
            for (JSONObject sum : sums.values()) {
                if (sameLine(sum, q.get("stock"), q.get("link"), d(q.get("qty")))) return ok().put("DATA", sum);
            }
            return notFound("Slip Line");
        }
        return ok().put("DATA", new JSONArray(sums.values())).put("PAGE", 1).put("TOTAL_PAGES", 0);
    }

    /** A slip's own lines: one line when stock/link/qty are given. */
    private JSONObject slipLines(Map<String, String> q) throws Exception {
        int slip = i(q.get("slip"));
        JSONArray out = new JSONArray();
        for (JSONObject d : slipLinesOf(q.get("co"), q.get("branch"), q.get("txtp"), q.get("docno"))) {
            if (d.optInt("PickSlipNo", 0) != slip) continue;
            if (q.containsKey("stock")) {
                if (sameLine(d, q.get("stock"), q.get("link"), d(q.get("qty")))) return ok().put("DATA", copy(d));
            } else {
                out.put(copy(d));
            }
        }
        if (q.containsKey("stock")) return notFound("Slip Line");
        return ok().put("DATA", out).put("PAGE", 1).put("TOTAL_PAGES", 0);
    }

    /** The slip serial row holding this serial on a slip other than "slip", or 404. */
    private JSONObject slipSerial(Map<String, String> q) throws Exception {
        int slip = i(q.get("slip"));
        for (JSONObject r : table("PICKSLIP_SERIALS")) {
            if (same(s(r, "CO"), q.get("co")) && same(s(r, "SerialNo"), q.get("serial")) && same(s(r, "StockCode"), q.get("stock"))
                    && r.optInt("PickSlipNo", 0) != slip) return ok().put("DATA", copy(r));
        }
        return notFound("Serial On Slip");
    }

    /**
     * Saves a slip. PickSlipNo <= 0 creates one numbered from the SOURCE counter; else the stored
     * open slip is updated (header fields only when HDR_UPDATE is "Y"). Its lines and serials are
     * replaced by those sent; kit rows are replaced when some are sent.
     */
    private JSONObject savePicking(Map<String, String> q, JSONObject b) throws Exception {
        JSONObject h = b.optJSONObject("HEADER");
        if (h == null) return fail("E-400", "No Picking Slip Header Sent");
        String co = s(h, "CO"), br = s(h, "Branch"), txtp = s(h, "TxTp"), docNo = s(h, "DocNo");
        if (findOrder(co, br, txtp, docNo) == null) return fail("E-401", "Order <b>" + txtp + "-" + docNo + "</b> Not Found On Branch " + co + "/" + br);
        int slip = h.optInt("PickSlipNo", 0);
        boolean isNew = slip <= 0;
        JSONObject stored = null;
        if (!isNew) {
            stored = findSlip(co, br, slip);
            if (stored == null) return fail("E-404", "Picking Slip <b>#" + slip + "</b> Not Found");
            if (!same(s(stored, "DocNo"), docNo) || !same(s(stored, "TxTp"), txtp)) return fail("E-400", "Picking Slip <b>#" + slip + "</b> Belongs To Another Order");
            if (s(stored, "Status").equals("5")) return fail("E-403", "Picking Slip <b>#" + slip + "</b> Is Already Closed");
        }
        JSONArray lines = arr(b, "LINES"), serials = arr(b, "SERIALS"), kits = arr(b, "KITS");
        for (int k = 0; k < serials.length(); k++) {
            JSONObject sn = serials.getJSONObject(k);
            JSONObject master = null;
            for (JSONObject m : table("SERIALS")) if (same(s(m, "CO"), co) && same(s(m, "SerialNo"), s(sn, "SerialNo"))) master = m;
            if (master == null) return fail("E-402", "Serial Number <b>" + s(sn, "SerialNo") + "</b> Not Found");
            for (JSONObject r : table("PICKSLIP_SERIALS")) {
                if (same(s(r, "CO"), co) && same(s(r, "SerialNo"), s(sn, "SerialNo")) && (isNew || r.optInt("PickSlipNo", 0) != slip)) {
                    return fail("E-402", "Serial Number <b>" + s(sn, "SerialNo") + "</b> Is Already On Slip <b>" + r.optInt("PickSlipNo", 0) + "</b>");
                }
            }
        }
        String now = LocalDateTime.now().format(DATE), time = LocalDateTime.now().format(TIME), user = q.getOrDefault("user", "");
        if (isNew) {
            String source = s(b, "SOURCE").isEmpty() ? "3" : s(b, "SOURCE");
            JSONObject counters = db.optJSONObject("SLIP_COUNTERS");
            if (counters == null || !counters.has(source)) return fail("E-406", "Unknown Slip Number Source [" + source + "]");
            slip = counters.optInt(source, 1);
            for (JSONObject o : table("PICKSLIP_HDR")) slip = Math.max(slip, o.optInt("PickSlipNo", 0) + 1);
            counters.put(source, slip + 1);
            stored = copy(h).put("PickSlipNo", slip).put("CreateDate", now).put("CreateTime", time).put("CreateUser", user);
            arr(db, "PICKSLIP_HDR").put(stored);
        } else if (s(b, "HDR_UPDATE").equalsIgnoreCase("Y")) {
            Iterator<String> keys = h.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (!k.equals("PickSlipNo") && !k.startsWith("Create")) stored.put(k, h.get(k));
            }
        }
        if (s(stored, "Status").equals("5")) stored.put("CloseDate", now).put("CloseTime", time).put("CloseUser", user);
        final int no = slip;
        replace("PICKSLIP_DET", r -> same(s(r, "CO"), co) && same(s(r, "Branch"), br) && r.optInt("PickSlipNo", 0) == no, lines, no, "PickSlipNo");
        replace("PICKSLIP_SERIALS", r -> same(s(r, "CO"), co) && same(s(r, "Branch"), br) && r.optInt("PickSlipNo", 0) == no, serials, no, "PickSlipNo");
        if (kits.length() > 0) {
            replace("PICKSLIP_KITS", r -> same(s(r, "CO"), co) && same(s(r, "BRANCH"), br) && same(s(r, "DOCNO"), String.valueOf(no)), kits, String.valueOf(no), "DOCNO");
        }
        String done = s(stored, "Status").equals("5") ? "Closed" : "Saved";
        return ok().put("MESSAGE", "Picking Slip <b>#" + slip + "</b> " + done + ".").put("SLIPNO", String.valueOf(slip));
    }

    private interface Match {
        boolean test(JSONObject row);
    }

    /** Drops a table's rows that match and appends the new rows, each stamped with stampKey = stamp. */
    private void replace(String table, Match drop, JSONArray rows, Object stamp, String stampKey) throws Exception {
        JSONArray kept = new JSONArray();
        for (JSONObject r : table(table)) if (!drop.test(r)) kept.put(r);
        for (int k = 0; k < rows.length(); k++) {
            JSONObject r = rows.optJSONObject(k);
            if (r != null) kept.put(copy(r).put(stampKey, stamp));
        }
        db.put(table, kept);
    }

    // ---------------------------------------------------------------- stock

    private String shareBranch(String co, String br) throws Exception {
        for (JSONObject r : table("SYSBRSHARE")) if (same(s(r, "CO"), co) && same(s(r, "BRANCH"), br) && !s(r, "SHSTK").isEmpty()) return s(r, "SHSTK");
        return br;
    }

    /** On hand (stock units) of a stock item in one warehouse ("" = all), or null when no balance row exists. */
    private Double onHand(String co, String br, String wh, String stock) throws Exception {
        String shared = shareBranch(co, br);
        Double total = null;
        for (JSONObject r : table("BALANCES")) {
            if (same(s(r, "CO"), co) && same(s(r, "BRANCH"), shared) && same(s(r, "StockCode"), stock) && (wh.isEmpty() || same(s(r, "WH"), wh))) {
                total = (total == null ? 0d : total) + n(r, "OnHand");
            }
        }
        return total;
    }

    /** A stock master row as answered: company/branch of the request and OnHand in the row's units. */
    private JSONObject stockRow(JSONObject r, Map<String, String> q, String wh) throws Exception {
        JSONObject out = copy(r).put("CO", q.getOrDefault("co", "")).put("Branch", q.getOrDefault("branch", ""));
        Double on = onHand(q.getOrDefault("co", ""), q.getOrDefault("branch", ""), wh, s(r, "StockCode"));
        double units = d(s(r, "Units"));
        return out.put("OnHand", on == null ? 0d : on / (units > 0 ? units : 1));
    }

    private JSONObject stock(Map<String, String> q) throws Exception {
        String word = q.getOrDefault("words", "").trim();
        boolean exact = "Y".equalsIgnoreCase(q.get("exact"));
        boolean inStock = "Y".equalsIgnoreCase(q.get("instock"));
        boolean balance = "Y".equalsIgnoreCase(q.get("balance"));
        String wh = q.getOrDefault("wh", "");
        List<JSONObject> rows = new ArrayList<>();
        for (int pass = exact ? 0 : 1; pass < 2 && rows.isEmpty(); pass++) {
            // pass 0: a stock, link or bar code equals the word; pass 1: every word appears in the codes or description
            for (JSONObject r : table("STOCK")) {
                if (!same(s(r, "CO"), q.get("co"))) continue;
                boolean match = pass == 0
                        ? !word.isEmpty() && (same(s(r, "StockCode"), word) || same(s(r, "LinkCode"), word) || same(s(r, "BarCode"), word))
                        : words(word, s(r, "StockCode"), s(r, "LinkCode"), s(r, "BarCode"), s(r, "Description1"));
                if (!match) continue;
                JSONObject row = stockRow(r, q, wh);
                if (inStock && n(row, "OnHand") <= 0) continue;
                if (!balance) row.put("OnHand", 0d);
                rows.add(row);
            }
        }
        return page(rows, q);
    }

    private JSONObject stockMaster(Map<String, String> q) throws Exception {
        for (JSONObject r : table("STOCK")) {
            if (same(s(r, "CO"), q.get("co")) && same(s(r, "StockCode"), q.get("stock")) && same(s(r, "LinkCode"), q.get("link"))) {
                JSONObject row = stockRow(r, q, "");
                if (!"Y".equalsIgnoreCase(q.get("balance"))) row.put("OnHand", 0d);
                return ok().put("DATA", row);
            }
        }
        return notFound("Stock Item");
    }

    private JSONObject stockBalance(Map<String, String> q) throws Exception {
        String wh = q.getOrDefault("wh", "");
        Double on = onHand(q.getOrDefault("co", ""), q.getOrDefault("branch", ""), wh, q.getOrDefault("stock", ""));
        if (on == null) return notFound("Stock Balance");
        return ok().put("DATA", new JSONObject().put("StockCode", q.getOrDefault("stock", "")).put("WH", wh).put("OnHand", on));
    }

    private JSONObject stockKits(Map<String, String> q) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject k : table("KITS")) {
            if (inBranch(k, "CO", "BRANCH", q) && same(s(k, "StockCode"), q.get("stock"))) out.put(copy(k));
        }
        return ok().put("DATA", out).put("PAGE", 1).put("TOTAL_PAGES", 0);
    }

    private JSONObject serial(Map<String, String> q) throws Exception {
        for (JSONObject r : table("SERIALS")) {
            if (same(s(r, "CO"), q.get("co")) && same(s(r, "SerialNo"), q.get("serial"))) return ok().put("DATA", copy(r));
        }
        return notFound("Serial Number");
    }

    private JSONObject branchShare(Map<String, String> q) throws Exception {
        String co = q.getOrDefault("co", ""), br = q.getOrDefault("branch", "");
        return ok().put("DATA", new JSONObject().put("CO", co).put("BRANCH", br).put("SHSTK", shareBranch(co, br)));
    }

    // ---------------------------------------------------------------- photos

    private JSONObject savePod(Map<String, String> q, JSONObject b) throws Exception {
        String co = s(b, "CO").isEmpty() ? q.getOrDefault("co", "") : s(b, "CO");
        String br = s(b, "BRANCH").isEmpty() ? q.getOrDefault("branch", "") : s(b, "BRANCH");
        String type = s(b, "DOCTYPE"), docNo = s(b, "DOCNO");
        if (type.isEmpty() || docNo.isEmpty()) return fail("E-501", "No Document Given For The Images");
        JSONArray images = arr(b, "IMAGES");
        List<byte[]> bytes = new ArrayList<>();
        for (int k = 0; k < images.length(); k++) {
            try {
                byte[] data = Base64.getDecoder().decode(s(images.getJSONObject(k), "DATA"));
                if (data.length == 0) return fail("E-502", "Image " + (k + 1) + " Is Empty");
                bytes.add(data);
            } catch (IllegalArgumentException ex) {
                return fail("E-502", "Image " + (k + 1) + " Is Not Base64");
            }
        }
        if ("Y".equalsIgnoreCase(s(b, "REPLACE"))) {
            replace("POD", r -> same(s(r, "CO"), co) && same(s(r, "BRANCH"), br) && same(s(r, "DOCTYPE"), type) && same(s(r, "DOCNO"), docNo),
                    new JSONArray(), "", "DOCNO");
        }
        JSONArray ids = new JSONArray();
        for (int k = 0; k < bytes.size(); k++) {
            int recId = db.optInt("NEXT_RECID", 1);
            db.put("NEXT_RECID", recId + 1);
            JSONObject row = new JSONObject().put("RECID", recId).put("CO", co).put("BRANCH", br).put("DOCTYPE", type).put("DOCNO", docNo)
                    .put("ACCOUNT", s(b, "ACCOUNT")).put("REFERENCE", s(b, "REFERENCE")).put("DATE", s(b, "DATE"))
                    .put("DESCRIPTION", s(images.getJSONObject(k), "DESCRIPTION")).put("SIZE", bytes.get(k).length)
                    .put("DATA", s(images.getJSONObject(k), "DATA"));
            arr(db, "POD").put(row);
            ids.put(recId);
        }
        return ok().put("MESSAGE", bytes.size() + " Image(s) Saved For " + type + " " + docNo).put("RECIDS", ids);
    }

    private JSONObject podFiles(Map<String, String> q) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject r : table("POD")) {
            if (inBranch(r, "CO", "BRANCH", q) && same(s(r, "DOCTYPE"), q.get("doctype")) && same(s(r, "DOCNO"), q.get("docno"))) {
                JSONObject row = copy(r);
                row.remove("DATA");
                out.put(row);
            }
        }
        return ok().put("DATA", out).put("PAGE", 1).put("TOTAL_PAGES", 0);
    }

    /** V1/LOCAL-IMAGE/{appid}/SYSDOCIMGDETAILS/{recid}?client=..&co=..&branch=..: the stored bytes, or null. */
    private synchronized byte[] image(String[] seg, Map<String, String> q) throws Exception {
        if (seg.length < 4 || !seg[2].equalsIgnoreCase("SYSDOCIMGDETAILS")) return null;
        if (!q.getOrDefault("client", "").equalsIgnoreCase(db.optString("CLIENT_CODE", ""))) return null;
        if (!contains(db.optJSONArray("APP_IDS"), seg[1])) return null;
        int recId = i(seg[3]);
        for (JSONObject r : table("POD")) {
            if (r.optInt("RECID", -1) == recId && (q.getOrDefault("co", "").isEmpty() || same(s(r, "CO"), q.get("co")))
                    && (q.getOrDefault("branch", "").isEmpty() || same(s(r, "BRANCH"), q.get("branch")))) {
                return Base64.getDecoder().decode(s(r, "DATA"));
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private List<JSONObject> table(String name) throws Exception {
        JSONArray a = arr(db, name);
        List<JSONObject> rows = new ArrayList<>(a.length());
        for (int k = 0; k < a.length(); k++) {
            JSONObject o = a.optJSONObject(k);
            if (o != null) rows.add(o);
        }
        return rows;
    }

    private static JSONArray arr(JSONObject o, String key) throws Exception {
        JSONArray a = o.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            o.put(key, a);
        }
        return a;
    }

    /** The asked page of the rows (paged=Y and pagemax > 0), with PAGE and TOTAL_PAGES; else all rows, TOTAL_PAGES 0. */
    private static JSONObject page(List<JSONObject> rows, Map<String, String> q) throws Exception {
        int max = i(q.get("pagemax"));
        if (!"Y".equalsIgnoreCase(q.get("paged")) || max <= 0) {
            return ok().put("DATA", new JSONArray(rows)).put("PAGE", 1).put("TOTAL_PAGES", 0).put("TOTAL_ROWS", rows.size());
        }
        int pages = (rows.size() + max - 1) / max;
        int page = Math.max(1, i(q.get("page")));
        JSONArray out = new JSONArray();
        for (int k = (page - 1) * max; k < Math.min(rows.size(), page * max); k++) out.put(rows.get(k));
        return ok().put("DATA", out).put("PAGE", page).put("TOTAL_PAGES", pages).put("TOTAL_ROWS", rows.size());
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("CODE", "0").put("MESSAGE", "OK");
    }

    private static JSONObject fail(String code, String msg) throws Exception {
        return new JSONObject().put("CODE", code).put("MESSAGE", msg);
    }

    private static JSONObject notFound(String what) throws Exception {
        return fail("404", what + " Not Found");
    }

    private static JSONObject copy(JSONObject o) throws Exception {
        return new JSONObject(o.toString());
    }

    private static String s(JSONObject o, String key) {
        Object v = o.opt(key);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    private static double n(JSONObject o, String key) {
        return o.optDouble(key, 0d);
    }

    private static int i(String v) {
        try {
            return (int) Double.parseDouble(v == null ? "" : v.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static double d(String v) {
        try {
            return Double.parseDouble(v == null ? "" : v.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static boolean same(String a, String b) {
        return (a == null ? "" : a.trim()).equalsIgnoreCase(b == null ? "" : b.trim());
    }

    private static boolean inBranch(JSONObject r, String coKey, String brKey, Map<String, String> q) {
        return same(s(r, coKey), q.get("co")) && same(s(r, brKey), q.get("branch"));
    }

    private static boolean contains(JSONArray a, String v) {
        if (a == null) return false;
        for (int k = 0; k < a.length(); k++) if (same(a.optString(k, ""), v)) return true;
        return false;
    }

    private static Set<String> csv(String v) {
        Set<String> out = new HashSet<>();
        if (v != null) for (String p : v.split(",")) if (!p.trim().isEmpty()) out.add(p.trim().toUpperCase(Locale.ROOT));
        return out;
    }

    /** True when every word (space separated, ignoring case) appears in one of the fields. */
    private static boolean words(String words, String... fields) {
        String text = String.join(" ", fields).toLowerCase(Locale.ROOT);
        if (words == null) return true;
        for (String w : words.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!w.isEmpty() && !text.contains(w)) return false;
        }
        return true;
    }
}
