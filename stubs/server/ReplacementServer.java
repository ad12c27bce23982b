// A replacement for the bank's servers used by the app, for local runs and tests, on loopback
// (127.0.0.1) only. Every host the app names maps to this one server with the path kept. It keeps
// clients, sessions, cards, the piggy bank, rules, SMS codes and reports in memory, seeded from a
// JSON file (stubs/server/data.json), and answers in the shapes the app's parsers read.
package server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.imageio.ImageIO;

public class ReplacementServer {

    static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    static final Set<String> RULE_TYPES = Set.of("amt_in", "prc_in", "amt_out", "prc_out", "round", "rpay", "balround");
    static final Map<String, String> LINK_TEXTS = Map.of(
            "UNKNOWN_PHONE", "This phone number is not registered",
            "WRONG_OTP", "The confirmation code is wrong",
            "WRONG_PASS", "The password is wrong",
            "BAD_PARAMS", "The request is incomplete");

    // ---- seed data (data.json); public fields so Jackson can fill them ----
    public static class Card {
        public String card, cardInfo, comiss; // comiss: the commission in percent, none when null
        public BigDecimal balance = BigDecimal.ZERO; // the bank gives no balance when null
        public Map<String, String> regular; // the rpay rule when this card makes the regular payment
    }

    public static class Contract {
        public String refContr, nameContr, rlIn = "Y", rlOut = "Y", rlReg = "Y", rlRoundBal = "Y";
        public List<Card> cards = new ArrayList<>();
        public List<Map<String, String>> rules = new ArrayList<>();
    }

    public static class Income {
        public int daysAgo;
        public BigDecimal amnt;
        LocalDate date;
    }

    public static class PiggyBank {
        public String panKop, refKop, cur = "UAH";
        public BigDecimal balance = BigDecimal.ZERO, ratePct = new BigDecimal(15), accrued = BigDecimal.ZERO;
        public int openedDaysAgo, termDaysLeft;
        LocalDate since, termEnd;
        String ruleId, shakePan;
        BigDecimal shakeMin, shakeMax;
    }

    public static class Client {
        public String phone, password;
        public boolean inheritance; // payout is refused with code 80
        public PiggyBank kop;
        public List<Contract> contracts = new ArrayList<>();
        public List<Income> incomes = new ArrayList<>();
        String pinHash;
    }

    public static class Data {
        public List<Client> clients = new ArrayList<>();
        public Map<String, String> incut = new HashMap<>();
    }

    static class Session {
        final Client client;
        boolean otpOk, active;
        Session(Client client, boolean active) { this.client = client; this.active = active; }
    }

    // ---- in-memory state ----
    private final Data data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> inbox = new HashMap<>();       // phone -> last SMS code
    private final Map<String, String> linkedDevices = new HashMap<>(); // imei -> phone (phone link)
    private final Map<String, String> gcmIds = new HashMap<>();      // phone -> GCM id
    private final List<String> msgReports = new ArrayList<>();
    private final List<Map<String, String>> feedbacks = new ArrayList<>();
    private final Map<String, Integer> pings = new HashMap<>();
    private final List<String> failNext = new ArrayList<>();
    private HttpServer http;
    private byte[] icon;

    public ReplacementServer(String dataFile) throws IOException {
        data = JSON.readValue(new File(dataFile), Data.class);
        LocalDate today = LocalDate.now();
        for (Client c : data.clients) {
            for (Income i : c.incomes) i.date = today.minusDays(i.daysAgo);
            if (c.kop != null) {
                c.kop.since = today.minusDays(c.kop.openedDaysAgo);
                c.kop.termEnd = today.plusDays(c.kop.termDaysLeft);
            }
        }
    }

    public static ReplacementServer start(int port, String dataFile) {
        try {
            ReplacementServer s = new ReplacementServer(dataFile);
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.http.createContext("/", s::handle);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the replacement server: " + e.getMessage(), e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ReplacementServer s = start(port, args.length > 1 ? args[1] : "stubs/server/data.json");
        System.out.println("ReplacementServer listening on " + s.url());
    }

    // ---- accessors for tests ----
    public synchronized String smsCode(String phone) { return inbox.get(phone); }

    public synchronized List<String> msgReports() { return new ArrayList<>(msgReports); }

    public synchronized void dropSessions() { sessions.clear(); }

    /** Sets the client's inheritance flag, under which payout answers code 80. */
    public synchronized void inheritance(String phone, boolean on) { client(phone).inheritance = on; }

    public synchronized void failNext(String pathSuffix) { failNext.add(pathSuffix); }

    public synchronized Map<String, String> gcmIds() { return new HashMap<>(gcmIds); }

    public synchronized List<Map<String, String>> feedbacks() { return new ArrayList<>(feedbacks); }

    /** kind: "onload" or "onclick". */
    public synchronized int bannerPings(String kind) { return pings.getOrDefault(kind, 0); }

    public synchronized String pinHash(String phone) {
        Client c = client(phone);
        return c == null ? null : c.pinHash;
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            String path = ex.getRequestURI().getPath();
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = params(ex.getRequestURI().getRawQuery(), raw);
            synchronized (this) {
                String failing = failNext.stream().filter(path::endsWith).findFirst().orElse(null);
                if (failing != null) {
                    failNext.remove(failing);
                    status = 500;
                    reply = "Internal error (requested by failNext)";
                } else {
                    reply = route(path, p, raw);
                }
            }
            if (reply == null) {
                status = 404;
                reply = "Not found: " + path;
            }
        } catch (Exception e) {
            status = 500;
            reply = "Internal error: " + e;
        }
        String type = "application/json; charset=utf-8";
        byte[] body;
        if (reply instanceof byte[]) {
            type = "image/png";
            body = (byte[]) reply;
        } else if (reply instanceof String) {
            type = ((String) reply).startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
            body = ((String) reply).getBytes(StandardCharsets.UTF_8);
        } else {
            body = JSON.writeValueAsBytes(reply);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Query parameters, then a JSON object body or a form body (an XML body is left raw). */
    static Map<String, String> params(String query, String body) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(query, p);
        String b = body.trim();
        if (b.startsWith("{")) {
            JSON.readTree(b).fields().forEachRemaining(e -> {
                JsonNode v = e.getValue();
                if (!v.isNull()) p.put(e.getKey(), v.isValueNode() ? v.asText() : v.toString());
            });
        } else if (!b.startsWith("<")) {
            parseForm(b, p);
        }
        return p;
    }

    static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(dec(pair.substring(0, i)), dec(pair.substring(i + 1)));
        }
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private Object route(String path, Map<String, String> p, String raw) throws IOException {
        switch (path) {
            case "/dms/commonSMART/init": return init(p);
            case "/dms/commonSMART/p24checkOTP": return checkOtp(p);
            case "/dms/commonSMART/p24checkStatPass": return checkPass(p);
            case "/iapi2/link_phone_prp": return linkPhone(p);
            case "/iapi2/link_phone_cmt": return linkConfirm(p);
            case "/iapi2/chpass": return linkPass(p);
            case "/iapi2/get_errtext": {
                String code = p.getOrDefault("code", "");
                return obj("text", LINK_TEXTS.getOrDefault(code, "Unknown error " + code));
            }
            case "/dms/mobileLogger/feedBack": return feedback(p);
            case "/MSG": msgReports.add(raw); return "ok";
            case "/service/Incut": return incut(p);
            case "/service/ping/onload": case "/service/ping/onclick":
                pings.merge(path.substring(path.lastIndexOf('/') + 1), 1, Integer::sum);
                return "ok";
            case "/stub/inbox": return obj("code", inbox.get(phone(p.get("phone"))));
            case "/stub/msg": return new ArrayList<>(msgReports);
            case "/stub/icon.png": return icon();
            case "/stub/page": return "<html><body><h1>" + data.incut.get("title") + "</h1><p>"
                    + data.incut.get("text") + "</p></body></html>";
        }
        if (!path.startsWith("/dms/kopilka/") && !path.startsWith("/dms/pin/") && !path.equals("/dms/commonSMART/regGCM"))
            return null;
        Session s = sessions.get(p.get("sid"));
        if (s == null || !s.active) return err("NS", "The session has ended, please log in again");
        Client c = s.client;
        switch (path) {
            case "/dms/kopilka/balance": return c.kop == null ? noKop() : state(c.kop);
            case "/dms/kopilka/getClientPANInfo": return depInfo(c);
            case "/dms/kopilka/changeConditions": return changeRule(c, p);
            case "/dms/kopilka/adjunction": return c.kop == null ? noKop() : putMoney(c, p);
            case "/dms/kopilka/posibleToGetMoney": return c.kop == null ? noKop() : financeInfo(c);
            case "/dms/kopilka/payout": return c.kop == null ? noKop() : payout(c, p);
            case "/dms/kopilka/shakeEdit": return c.kop == null ? noKop() : shakeEdit(c, p);
            case "/dms/kopilka/getIncomesData": return c.kop == null ? noKop() : incomes(c, p.get("grafPr"));
            case "/dms/commonSMART/regGCM": {
                String gcm = p.get("gcm");
                if (gcm == null || gcm.isEmpty()) return err("BAD", "No GCM id");
                gcmIds.put(c.phone, gcm);
                return obj("sid", p.get("sid"));
            }
            case "/dms/pin/verify": case "/dms/pin/new": case "/dms/pin/change": return pin(c, path, p);
        }
        return null;
    }

    // ---- login by SMS code and password (answers read with org.json: "sid" or top-level code/msg) ----
    private Object init(Map<String, String> p) {
        Client c = client(p.get("msisdn"));
        String sidExt = p.get("sid_ext");
        if (sidExt != null) { // login by a phone link: the phone was linked to this device by link_phone_cmt
            if (c == null || !c.phone.equals(linkedDevices.get(sidExt)))
                return err("NS", "The phone is not linked to this device");
            return obj("sid", newSession(c, true));
        }
        if (c == null) return obj("code", "PHONE", "msg", "Unknown phone number");
        String sid = newSession(c, false);
        inbox.put(c.phone, newCode());
        return obj("sid", sid);
    }

    private Object checkOtp(Map<String, String> p) {
        Session s = sessions.get(p.get("sid"));
        if (s == null) return obj("code", "NS", "msg", "Unknown session");
        if (!inbox.getOrDefault(s.client.phone, "").equals(p.get("valOTP")))
            return obj("code", "OTP", "msg", "Wrong SMS code");
        s.otpOk = true;
        return obj("sid", p.get("sid"));
    }

    private Object checkPass(Map<String, String> p) {
        Session s = sessions.get(p.get("sid"));
        if (s == null) return obj("code", "NS", "msg", "Unknown session");
        if (!s.otpOk) return obj("code", "OTP", "msg", "The SMS code is not confirmed");
        if (!s.client.password.equals(p.get("pass"))) return obj("code", "PASS", "msg", "Wrong password");
        s.active = true;
        return obj("sid", p.get("sid"));
    }

    private String newSession(Client c, boolean active) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, new Session(c, active));
        return sid;
    }

    private String newCode() {
        int digits = 4 + random.nextInt(3);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < digits; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    // ---- phone link by SMS code, iapi2 (GET; {"st":"ok"} or {"st":"fail","err":CODE}) ----
    private Object linkPhone(Map<String, String> p) {
        if (missing(p, "appkey", "imei", "phone")) return linkFail("BAD_PARAMS");
        Client c = client(phone(p.get("phone")));
        if (c == null) return linkFail("UNKNOWN_PHONE");
        inbox.put(c.phone, newCode());
        return obj("st", "ok");
    }

    private Object linkConfirm(Map<String, String> p) {
        if (missing(p, "appkey", "imei", "phone", "otp")) return linkFail("BAD_PARAMS");
        String phone = phone(p.get("phone"));
        if (client(phone) == null) return linkFail("UNKNOWN_PHONE");
        if (!p.get("otp").equals(inbox.get(phone))) return linkFail("WRONG_OTP");
        linkedDevices.put(p.get("imei"), phone);
        return obj("st", "ok");
    }

    private Object linkPass(Map<String, String> p) {
        if (missing(p, "appkey", "imei", "phone", "pass")) return linkFail("BAD_PARAMS");
        Client c = client(phone(p.get("phone")));
        if (c == null) return linkFail("UNKNOWN_PHONE");
        return c.password.equals(p.get("pass")) ? obj("st", "ok") : linkFail("WRONG_PASS");
    }

    static Object linkFail(String code) { return obj("st", "fail", "err", code); }

    static boolean missing(Map<String, String> p, String... keys) {
        for (String k : keys) if (p.get(k) == null || p.get(k).isEmpty()) return true;
        return false;
    }

    /** A "+" in a query string decodes to a space; phone numbers never hold spaces. */
    static String phone(String s) { return s == null ? null : s.replace(' ', '+'); }

    // ---- piggy bank ----
    private Object state(PiggyBank k) {
        BigDecimal proc = interest(k);
        Map<String, Object> m = obj("panKop", k.panKop, "refKop", k.refKop, "balContract", k.balance.add(proc),
                "balDeposit", k.balance, "balProc", proc, "cur", k.cur);
        if (k.ruleId != null)
            m.putAll(obj("ruleId", k.ruleId, "regularPan", k.shakePan, "minRuleAmt", k.shakeMin, "maxRuleAmt", k.shakeMax));
        return m;
    }

    /** Interest so far: the accrued part plus ratePct a year on the balance since its last change. */
    static BigDecimal interest(PiggyBank k) {
        long days = ChronoUnit.DAYS.between(k.since, LocalDate.now());
        return k.accrued.add(k.balance.multiply(k.ratePct).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(36500), 2, RoundingMode.HALF_UP));
    }

    /** Books the interest so far before the balance changes. */
    static void settle(PiggyBank k) {
        k.accrued = interest(k);
        k.since = LocalDate.now();
    }

    private Object depInfo(Client c) {
        List<Object> contracts = new ArrayList<>();
        boolean hasRules = false;
        for (Contract ct : c.contracts) {
            List<Object> cards = new ArrayList<>();
            for (Card cd : ct.cards)
                cards.add(obj("card", cd.card, "cardBal", cd.balance == null ? null : money(cd.balance),
                        "comiss", cd.comiss, "cardInfo", cd.cardInfo, "regular", cd.regular));
            hasRules |= !ct.rules.isEmpty();
            contracts.add(obj("refContr", ct.refContr, "nameContr", ct.nameContr, "rlId", ct.refContr,
                    "rlReg", ct.rlReg, "rlIn", ct.rlIn, "rlRoundBal", ct.rlRoundBal, "rlOut", ct.rlOut,
                    "pan", cards, "rules", ct.rules));
        }
        return obj("refKop", c.kop == null ? null : c.kop.refKop, "panKop", c.kop == null ? null : c.kop.panKop,
                "hasRules", hasRules, "contract", contracts);
    }

    static String group(String rlType) {
        switch (rlType) {
            case "amt_in": case "prc_in": return "credit";
            case "amt_out": case "prc_out": case "round": return "debit";
            default: return rlType; // rpay = regular, balround = round
        }
    }

    private Object changeRule(Client c, Map<String, String> p) {
        String action = p.getOrDefault("action", ""), type = p.getOrDefault("rlType", "").toLowerCase();
        Contract ct = contractOf(c, p.get("pan"));
        if (ct == null) return err("RULE", "Unknown card");
        if (!RULE_TYPES.contains(type)) return err("RULE", "Unknown rule type");
        if (!action.equals("ch") && !action.equals("del")) return err("RULE", "Unknown action");
        if (action.equals("ch") && p.get("rlAmnt") != null && number(p.get("rlAmnt")) == null)
            return err("RULE", "Wrong amount");
        ct.rules.removeIf(r -> group(r.get("rlType")).equals(group(type)));
        if (type.equals("rpay")) for (Card cd : ct.cards) cd.regular = null;
        if (action.equals("ch")) {
            Map<String, String> rule = new LinkedHashMap<>();
            rule.put("rlType", type);
            for (String[] f : new String[][]{{"roundScl", "roundScl"}, {"rlCur", "cur"}, {"rlAmnt", "rlAmnt"},
                    {"dtActv", "dtActv"}, {"dtDeactv", "dtDeactv"}})
                if (p.get(f[1]) != null) rule.put(f[0], f[0].startsWith("dt") ? dmy(p.get(f[1])) : p.get(f[1]));
            ct.rules.add(rule);
            if (type.equals("rpay")) card(c, p.get("pan")).regular = rule;
        }
        return new LinkedHashMap<>(p);
    }

    /** yyyy-MM-dd (as the app sends) becomes dd.MM.yyyy (as the app reads); others stay. */
    static String dmy(String d) {
        try {
            return LocalDate.parse(d).format(DMY);
        } catch (Exception e) {
            return d;
        }
    }

    private Object putMoney(Client c, Map<String, String> p) {
        if (!c.kop.refKop.equals(p.get("refKop"))) return err("88", "Unknown piggy bank");
        Card cd = card(c, p.get("panDonor"));
        BigDecimal amnt = number(p.get("amnt"));
        if (cd == null || amnt == null || amnt.signum() <= 0) return err("88", "Wrong sum or card");
        if (amnt.compareTo(cd.balance) > 0)
            return err("87", "Not enough money on the card: " + money(cd.balance) + " " + c.kop.cur);
        cd.balance = cd.balance.subtract(amnt);
        settle(c.kop);
        c.kop.balance = c.kop.balance.add(amnt);
        Income i = new Income();
        i.amnt = amnt;
        i.date = LocalDate.now();
        c.incomes.add(i);
        return obj("ans", "ok");
    }

    private Map<String, Object> financeInfo(Client c) {
        PiggyBank k = c.kop;
        BigDecimal proc = interest(k), total = k.balance.add(proc);
        long dtc = Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), k.termEnd));
        // Taken before the term ends, half of the interest is lost.
        BigDecimal penalty = dtc > 0 ? proc.divide(BigDecimal.valueOf(2), 2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        Card first = firstCard(c);
        return obj("refKop", k.refKop, "cur", k.cur, "pan", k.panKop, "contSum", money(total),
                "perSum", money(proc), "penaltySum", money(penalty), "allwSum", money(total.subtract(penalty)),
                "dfo", LocalDate.now().toString(), "dtc", String.valueOf(dtc),
                "panToPayout", first == null ? null : first.card);
    }

    private Object payout(Client c, Map<String, String> p) {
        if (c.inheritance) return err("80", "The piggy bank is under an inheritance case");
        BigDecimal allowed = new BigDecimal((String) financeInfo(c).get("allwSum"));
        BigDecimal amnt = "Y".equalsIgnoreCase(p.get("action")) ? allowed : number(p.get("amnt"));
        Card cd = p.get("panToPayout") == null ? firstCard(c) : card(c, p.get("panToPayout"));
        if (cd == null || amnt == null || amnt.signum() <= 0) return err("87", "Wrong sum or card");
        if (amnt.compareTo(allowed) > 0)
            return err("60", "The sum is over the allowed " + money(allowed) + " " + c.kop.cur);
        cd.balance = cd.balance.add(amnt);
        c.kop.balance = allowed.subtract(amnt); // the kept interest joins what stays
        c.kop.accrued = BigDecimal.ZERO;
        c.kop.since = LocalDate.now();
        return financeInfo(c);
    }

    private Object shakeEdit(Client c, Map<String, String> p) {
        PiggyBank k = c.kop;
        if ("D".equalsIgnoreCase(p.get("action"))) {
            k.ruleId = k.shakePan = null;
            k.shakeMin = k.shakeMax = null;
        } else if ("I".equalsIgnoreCase(p.get("action"))) {
            BigDecimal min = number(p.getOrDefault("lowerLimitNormal", p.get("lowerLimit")));
            BigDecimal max = number(p.get("upperLimit"));
            if (card(c, p.get("pan")) == null) return err("BAD", "Unknown card");
            if (min == null || max == null || min.signum() < 0 || max.compareTo(min) < 0)
                return err("BAD", "Wrong limits");
            k.ruleId = "SHAKE-" + k.refKop;
            k.shakePan = p.get("pan");
            k.shakeMin = min;
            k.shakeMax = max;
        } else {
            return err("BAD", "Unknown action");
        }
        return obj("sid", p.get("sid"));
    }

    /** Weeks of the last month or months of the last half-year; each interval ends where the next starts. */
    private Object incomes(Client c, String period) {
        boolean month = "month".equals(period);
        if (!month && !"half-year".equals(period)) return err("BAD", "Unknown period");
        LocalDate today = LocalDate.now();
        List<LocalDate> bounds = new ArrayList<>();
        for (LocalDate d = month ? today.minusMonths(1) : today.minusMonths(5).withDayOfMonth(1);
             !d.isAfter(today); d = month ? d.plusWeeks(1) : d.plusMonths(1))
            bounds.add(d);
        bounds.add(today);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i + 1 < bounds.size(); i++) {
            LocalDate st = bounds.get(i), end = bounds.get(i + 1);
            boolean last = i + 2 == bounds.size();
            BigDecimal sum = BigDecimal.ZERO;
            for (Income in : c.incomes)
                if (!in.date.isBefore(st) && (in.date.isBefore(end) || last && in.date.equals(end)))
                    sum = sum.add(in.amnt);
            items.add(obj("index", String.valueOf(i + 1), "stDt", st.toString(), "endDt", end.toString(),
                    "totalAmnt", money(sum)));
        }
        return obj("grafPr", period, "actualDt", today.toString(), "cur", c.kop.cur,
                "count", String.valueOf(items.size()), "totalIncomes", items);
    }

    static Object noKop() { return err("71", "You have no piggy bank yet"); }

    // ---- PIN checked by the server (lowercase hex SHA-256) ----
    private Object pin(Client c, String path, Map<String, String> p) {
        String pin = p.getOrDefault("PIN", "");
        if (!path.endsWith("/new")) {
            if (c.pinHash == null) return err("PIN", "No PIN is set");
            if (!c.pinHash.equals(pin)) return err("PIN", "Wrong PIN");
            if (path.endsWith("/verify")) return obj("sid", p.get("sid"));
            pin = p.getOrDefault("PINnew", "");
        }
        if (!pin.matches("[0-9a-f]{64}")) return err("PIN", "The PIN must be a SHA-256 hex digest");
        c.pinHash = pin;
        return obj("sid", p.get("sid"));
    }

    // ---- feedback and banner ----
    private Object feedback(Map<String, String> p) {
        if (p.getOrDefault("text", "").trim().isEmpty()) return err("EMPTY", "The feedback text is empty");
        Map<String, String> f = new LinkedHashMap<>();
        for (String k : new String[]{"t", "appId", "keyId", "text", "rate"}) if (p.get(k) != null) f.put(k, p.get(k));
        feedbacks.add(f);
        return obj("guid", UUID.randomUUID().toString());
    }

    private Object incut(Map<String, String> p) {
        Map<String, String> in = data.incut;
        String id = URLEncoder.encode(p.getOrDefault("id", ""), StandardCharsets.UTF_8);
        return obj("icon", abs(in.get("icon")), "title", in.get("title"), "text", in.get("text"),
                "link", abs(in.get("link")), "onload", url() + "/service/ping/onload?id=" + id,
                "onclick", url() + "/service/ping/onclick?id=" + id);
    }

    private String abs(String link) { return link != null && link.startsWith("/") ? url() + link : link; }

    private byte[] icon() throws IOException {
        if (icon == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics g = img.getGraphics();
            g.setColor(new Color(0xE9, 0x7A, 0x9A));
            g.fillOval(4, 8, 56, 48);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            icon = out.toByteArray();
        }
        return icon;
    }

    // ---- helpers ----
    private Client client(String phone) {
        for (Client c : data.clients) if (c.phone.equals(phone)) return c;
        return null;
    }

    private static Card card(Client c, String pan) {
        for (Contract ct : c.contracts) for (Card cd : ct.cards) if (cd.card.equals(pan)) return cd;
        return null;
    }

    private static Contract contractOf(Client c, String pan) {
        for (Contract ct : c.contracts) for (Card cd : ct.cards) if (cd.card.equals(pan)) return ct;
        return null;
    }

    private static Card firstCard(Client c) {
        for (Contract ct : c.contracts) if (!ct.cards.isEmpty()) return ct.cards.get(0);
        return null;
    }

    static BigDecimal number(String s) {
        try {
            return s == null ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String money(BigDecimal b) { return b.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    /** The error shape JacksonRequest reads. */
    static Map<String, Object> err(String code, String msg) { return obj("err", obj("code", code, "msg", msg)); }

    /** An ordered JSON object from key/value pairs; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
