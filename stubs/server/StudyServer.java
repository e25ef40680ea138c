// Stand-in for the Study backend server, which cannot be had: a small in-memory replacement
// speaking the app's TCP line protocol (see README).
//
// One request per connection: the first line is "<M><payload><M>", the reply is one line framed
// by the same marker, then the connection is closed. Exceptions: the study room (■▒) streams bare
// counts, the portrait download (△▽) sends raw bytes, the portrait upload (▲▼) receives raw bytes,
// and add/edit item (☽♀) sends two lines before its one reply.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

public class StudyServer {

    private static final String SEP = "▼";
    private static final String REST = "休息";
    private static final String DIARY_PLACEHOLDER = "新的一天，写下心中所想！";
    private static final String LEARN = "学习";
    private static final String PRACTICE = "练习";
    private static final int CELLS = 126;
    private static final double DAILY_CAP = 12.0;
    private static final int ROOM_PUSH_MILLIS = 2000;
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    private final int requestedPort;
    private volatile boolean running;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private final Set<RoomMember> room = ConcurrentHashMap.newKeySet();

    // All user data below is guarded by lock.
    private final Object lock = new Object();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Set<String> reportUnlocked = new HashSet<>();
    private int nextId = 10001;

    public StudyServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 12033;
        StudyServer server = new StudyServer(port);
        server.start();
        System.out.println("Study stand-in server listening on port " + server.getPort());
        server.acceptThread.join();
    }

    /** Binds the port (all interfaces) and returns; connections are accepted on a daemon thread. */
    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(requestedPort));
        serverSocket = ss;
        running = true;
        acceptThread = new Thread(this::acceptLoop, "study-accept-" + ss.getLocalPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        for (Socket s : openSockets) {
            closeQuietly(s);
        }
        try { // the port is free only once the thread blocked in accept() has left it
            if (acceptThread != null) {
                acceptThread.join(5000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The paid report unlock: only this call (from a test) makes hasreport 1 for the account. */
    public void unlockReport(String account) {
        synchronized (lock) {
            reportUnlocked.add(account);
        }
    }

    public int getPort() {
        ServerSocket ss = serverSocket;
        return ss != null ? ss.getLocalPort() : requestedPort;
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                Thread t = new Thread(() -> serve(s), "study-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket s) {
        openSockets.add(s);
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line == null || line.length() < 2) {
                return;
            }
            String marker = line.substring(0, 2);
            String payload = unframe(line, marker);
            switch (marker) {
                case "■▒":
                    stayInRoom(s, in);
                    return;
                case "△▽":
                    sendPortrait(payload, out);
                    return;
                case "▲▼":
                    receivePortrait(payload, in);
                    return;
                default:
                    break;
            }
            String reply;
            if (marker.equals("☽♀")) {
                String fields = readLine(in);
                reply = answer(() -> saveItem(payload, fields == null ? null : unframe(fields, marker)));
            } else {
                reply = answer(() -> dispatch(marker, payload));
            }
            out.write((marker + reply + marker + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException | RuntimeException e) {
            // A dropped client or a broken line: just close.
        } finally {
            openSockets.remove(s);
            closeQuietly(s);
        }
    }

    private interface Handler {
        String handle();
    }

    /** Runs one request under the data lock; a request it cannot make sense of gets code 10. */
    private String answer(Handler h) {
        try {
            synchronized (lock) {
                return h.handle();
            }
        } catch (RuntimeException e) {
            return "10";
        }
    }

    /** Reads bytes up to '\n' and decodes them as UTF-8, so binary data after the line stays unread. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            buf.write(b);
        }
        if (b == -1 && buf.size() == 0) {
            return null;
        }
        String line = buf.toString(StandardCharsets.UTF_8);
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    /** Strips the 2-character marker from both ends (by characters, not bytes). */
    private static String unframe(String line, String marker) {
        if (line.length() >= 4 && line.endsWith(marker)) {
            return line.substring(2, line.length() - 2);
        }
        return line.substring(Math.min(2, line.length()));
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- study room, portraits

    /** One open room connection; writes may come from its own thread and from others' changes. */
    private static final class RoomMember {
        final OutputStream out;
        volatile boolean gone;

        RoomMember(OutputStream out) {
            this.out = out;
        }

        synchronized void send(int count) {
            if (gone) {
                return;
            }
            try {
                out.write((count + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                gone = true;
            }
        }
    }

    private void pushRoomCount() {
        int count = room.size();
        for (RoomMember m : room) {
            m.send(count);
        }
    }

    /** Counts this connection as present until the client closes it; pushes the count on change and every 2 s. */
    private void stayInRoom(Socket s, InputStream in) throws IOException {
        RoomMember me = new RoomMember(s.getOutputStream());
        room.add(me);
        try {
            pushRoomCount();
            s.setSoTimeout(ROOM_PUSH_MILLIS);
            while (running && !me.gone) {
                try {
                    if (in.read() == -1) {
                        break; // the client closed; anything it sends is ignored
                    }
                } catch (SocketTimeoutException e) {
                    me.send(room.size());
                }
            }
        } finally {
            room.remove(me);
            pushRoomCount();
        }
    }

    private void sendPortrait(String account, OutputStream out) throws IOException {
        byte[] bytes;
        synchronized (lock) {
            User u = users.get(account);
            bytes = u == null ? null : u.portrait;
        }
        if (bytes != null && bytes.length > 0) {
            out.write(bytes);
            out.flush();
        }
    }

    /** Header "account▼size" is already read; then writeUTF(account) and size raw bytes follow. */
    private void receivePortrait(String payload, InputStream in) throws IOException {
        String[] f = payload.split(SEP, -1);
        if (f.length < 2) {
            return;
        }
        int size;
        try {
            size = Integer.parseInt(f[1].trim());
        } catch (NumberFormatException e) {
            return;
        }
        DataInputStream din = new DataInputStream(in);
        din.readUTF(); // the account again; the header's account is used
        byte[] bytes = new byte[size];
        din.readFully(bytes);
        synchronized (lock) {
            User u = users.get(f[0]);
            if (u != null) {
                u.portrait = bytes;
            }
        }
    }

    // ---------------------------------------------------------------- data

    private static final class User {
        final String account;
        final String password;
        final int id;
        final String birthday;
        String nickname;
        String gender = "男";
        String introduction = "";
        int showitem = 1;
        int showaim = 1;
        int showrank = 1;
        int sign = 1;
        byte[] portrait;
        final List<Item> items = new ArrayList<>();
        final List<Rec> records = new ArrayList<>(); // oldest first
        final TreeMap<String, String> diaries = new TreeMap<>();
        final String[] cellTitles = new String[CELLS];
        final String[] cellLights = new String[CELLS];
        final String[] cellColors = new String[CELLS];

        User(String account, String password, int id, String birthday) {
            this.account = account;
            this.password = password;
            this.id = id;
            this.birthday = birthday;
            this.nickname = account;
            for (int i = 0; i < CELLS; i++) {
                clearCell(i);
            }
        }

        void clearCell(int i) {
            cellTitles[i] = REST;
            cellLights[i] = "0";
            cellColors[i] = "0";
        }

        Item item(String title) {
            for (Item it : items) {
                if (it.title.equals(title)) {
                    return it;
                }
            }
            return null;
        }
    }

    private static final class Item {
        String title;
        String start;
        String end;
        String tag;
        int number;
        String color;
        int attribute;
        int practice;
    }

    private static final class Rec {
        String title;
        String tag;
        int attribute;
        String date;
        String type;
        String time;
        double hours;
    }

    /** A user who is not registered reads as an empty new user (nothing is stored). */
    private User userOrBlank(String account) {
        User u = users.get(account);
        return u != null ? u : new User(account, "", 0, today());
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static double round2(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** Hours as a plain decimal: 1.0, 0.4, 3.25. */
    private static String fmt(double v) {
        BigDecimal d = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        if (d.scale() < 1) {
            d = d.setScale(1);
        }
        return d.toPlainString();
    }

    private static double sum(List<Rec> recs, Predicate<Rec> p) {
        double total = 0;
        for (Rec r : recs) {
            if (p.test(r)) {
                total += r.hours;
            }
        }
        return round2(total);
    }

    private static double itemHours(User u, Item it, String type) {
        return sum(u.records, r -> r.title.equals(it.title) && (type == null || r.type.equals(type)));
    }

    private static boolean isComplete(User u, Item it) {
        return itemHours(u, it, null) >= it.number;
    }

    private static List<Item> inProgress(User u) {
        List<Item> open = new ArrayList<>();
        for (Item it : u.items) {
            if (!isComplete(u, it)) {
                open.add(it);
            }
        }
        return open;
    }

    private static boolean hasRecordToday(User u, String title) {
        String today = today();
        for (Rec r : u.records) {
            if (r.title.equals(title) && r.date.equals(today)) {
                return true;
            }
        }
        return false;
    }

    /** Hours per tag of the user's items, in the order the items were added. */
    private static Map<String, Double> tagHours(User u) {
        Map<String, Double> tags = new LinkedHashMap<>();
        for (Item it : u.items) {
            tags.putIfAbsent(it.tag, 0.0);
        }
        for (Rec r : u.records) {
            tags.merge(r.tag, r.hours, Double::sum);
        }
        return tags;
    }

    /** Signs owned: 1 and 5 always, 6..9 at 30, 60, 90 and 120 hours in all. */
    private static List<Integer> ownedSigns(User u) {
        double total = sum(u.records, r -> true);
        List<Integer> owned = new ArrayList<>(List.of(1, 5));
        int[] steps = {30, 60, 90, 120};
        for (int i = 0; i < steps.length; i++) {
            if (total >= steps[i]) {
                owned.add(6 + i);
            }
        }
        return owned;
    }

    /** The sign worn, or 1 when the worn one is no longer owned (hours were undone). */
    private static int wornSign(User u) {
        return ownedSigns(u).contains(u.sign) ? u.sign : 1;
    }

    /** The grade of an item by its target hours, with the steps of AddItemPage.setTask_degree. */
    private static String grade(int n) {
        if (n >= 200) return "SSS级";
        if (n >= 150) return "SS级";
        if (n >= 120) return "S级";
        if (n >= 90) return "A级";
        if (n >= 60) return "B级";
        if (n >= 40) return "C级";
        if (n >= 20) return "D级";
        if (n >= 10) return "E级";
        return "无等级";
    }

    private static String[] fields(String payload) {
        return payload.split(SEP, -1);
    }

    private static JSONObject json(String payload) {
        JSONObject o = JSON.parseObject(payload);
        if (o == null) {
            throw new IllegalArgumentException("empty json");
        }
        return o;
    }

    // ---------------------------------------------------------------- requests

    private String dispatch(String marker, String p) {
        switch (marker) {
            case "【※": return register(p);
            case "●◆": return login(p);
            case "☀☼": return info(p);
            case "§∑": return changeInfo(p);
            case "□○": return titles(p);
            case "▆♤": return deleteItem(p);
            case "◑◐": return itemInfo(p);
            case "▶♠": return itemRecords(p);
            case "☆◇": return addRecord(p);
            case "♡♢": return undoRecord(p);
            case "◇◇": return kindHours(p);
            case "※☺": return overallStats(p);
            case "☀☾": return itemStats(p);
            case "♂♀": return treasures(p);
            case "☽☾": return timetable(p);
            case "✔✘": return setCell(p);
            case "☹♥": return diaries(p);
            case "♧♦": return saveDiary(p);
            case "☀☹": return monthReport(p);
            case "✘✔": return monthAnalysis(p);
            case "☆•": return ranks(p);
            case "▽▽": return userCard(p);
            case "△△": return signs(p);
            case "○○": return wearSign(p);
            case "□□": return settings(p);
            case "☆☆": return saveSettings(p);
            case "△▲": return honours();
            default: return "10";
        }
    }

    // 【※ acc▼pwd
    private String register(String p) {
        String[] f = fields(p);
        if (f.length < 2 || f[0].isEmpty() || f[1].isEmpty()) {
            return "10";
        }
        if (users.containsKey(f[0])) {
            return "2";
        }
        users.put(f[0], new User(f[0], f[1], nextId++, today()));
        return "1";
    }

    // ●◆ acc▼pwd
    private String login(String p) {
        String[] f = fields(p);
        User u = f.length < 2 ? null : users.get(f[0]);
        return u != null && u.password.equals(f[1]) ? "3" : "4";
    }

    // ☀☼ acc
    private String info(String account) {
        JSONObject o = new JSONObject();
        User u = users.get(account);
        if (u != null) {
            o.put("nickname", u.nickname);
            o.put("gender", u.gender);
            o.put("birthday", u.birthday);
            o.put("introduction", u.introduction);
            o.put("id", String.valueOf(u.id));
        }
        return o.toJSONString();
    }

    // §∑ {account, column, info}
    private String changeInfo(String p) {
        JSONObject o = json(p);
        User u = users.get(o.getString("account"));
        String column = o.getString("column");
        String info = o.getString("info");
        if (u == null || column == null || info == null) {
            return "6";
        }
        switch (column) {
            case "nickname":
                if (info.trim().isEmpty()) {
                    return "6";
                }
                u.nickname = info.trim();
                return "5";
            case "gender":
                if (!info.equals("男") && !info.equals("女")) {
                    return "6";
                }
                u.gender = info;
                return "5";
            case "introduction":
                u.introduction = info;
                return "5";
            default:
                return "6";
        }
    }

    // □○ acc
    private String titles(String account) {
        User u = userOrBlank(account);
        String today = today();
        String month = today.substring(0, 7);
        String monday = LocalDate.now().with(DayOfWeek.MONDAY).toString();
        List<String> titles = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (Item it : inProgress(u)) {
            titles.add(it.title);
            marks.add(hasRecordToday(u, it.title) ? "1" : "0");
        }
        Set<String> learnedToday = new HashSet<>();
        for (Rec r : u.records) {
            if (r.date.equals(today)) {
                learnedToday.add(r.title);
            }
        }
        JSONObject o = new JSONObject();
        o.put("titles", String.join(SEP, titles));
        o.put("alreadys", String.join(SEP, marks));
        o.put("todaylearnedtimes", fmt(sum(u.records, r -> r.date.equals(today))));
        o.put("learneditem", String.valueOf(learnedToday.size()));
        o.put("monthlearnedtimes", fmt(sum(u.records, r -> r.date.startsWith(month))));
        o.put("passdays", String.valueOf(LocalDate.now().getDayOfMonth()));
        o.put("weekcount", sum(u.records, r -> r.date.compareTo(monday) >= 0 && r.date.compareTo(today) <= 0));
        return o.toJSONString();
    }

    // ☽♀ line 1: 0▼acc or 1▼acc▼oldTitle; line 2: title▼start▼end▼tag▼itemnumber▼color▼attribute▼practice
    private String saveItem(String modeLine, String fieldLine) {
        String[] m = fields(modeLine);
        User u = m.length < 2 ? null : users.get(m[1]);
        if (u == null || fieldLine == null) {
            return "10";
        }
        boolean edit = m[0].equals("1");
        Item old = null;
        if (edit) {
            old = m.length < 3 ? null : u.item(m[2]);
            if (old == null) {
                return "10";
            }
        }
        String[] f = fields(fieldLine);
        if (f.length < 8 || f[0].trim().isEmpty() || f[3].trim().isEmpty()) {
            return "10";
        }
        Item it = new Item();
        try {
            it.title = f[0];
            it.start = LocalDate.parse(f[1].trim()).toString();
            it.end = LocalDate.parse(f[2].trim()).toString();
            it.tag = f[3];
            it.number = Integer.parseInt(f[4].trim());
            it.color = String.valueOf(Integer.parseInt(f[5].trim()));
            it.attribute = Integer.parseInt(f[6].trim());
            it.practice = Integer.parseInt(f[7].trim()) == 1 ? 1 : 0;
        } catch (RuntimeException e) {
            return "10";
        }
        if (it.number < 1 || it.attribute < 1 || it.attribute > 3) {
            return "10";
        }
        Item same = u.item(it.title);
        if (same != null && same != old) {
            return "7";
        }
        if (!edit) {
            u.items.add(it);
            return "9";
        }
        // Edit in place; the item's records follow its new title, tag and kind, and its
        // timetable cells its new title and colour.
        for (int i = 0; i < CELLS; i++) {
            if (u.cellTitles[i].equals(old.title)) {
                u.cellTitles[i] = it.title;
                u.cellColors[i] = it.color;
            }
        }
        for (Rec r : u.records) {
            if (r.title.equals(old.title)) {
                r.title = it.title;
                r.tag = it.tag;
                r.attribute = it.attribute;
            }
        }
        u.items.set(u.items.indexOf(old), it);
        return "9";
    }

    // ▆♤ acc▼title
    private String deleteItem(String p) {
        String[] f = fields(p);
        User u = users.get(f[0]);
        Item it = u == null || f.length < 2 ? null : u.item(f[1]);
        if (it == null) {
            return "10";
        }
        u.items.remove(it);
        u.records.removeIf(r -> r.title.equals(it.title));
        return "9";
    }

    /** Stands for an item that does not exist (e.g. just deleted), so the page still gets 12 fields. */
    private static Item placeholderItem(String title) {
        Item it = new Item();
        it.title = title;
        it.start = today();
        it.end = today();
        it.tag = "";
        it.number = 1;
        it.color = "0";
        it.attribute = 2;
        it.practice = 0;
        return it;
    }

    private Item itemOrPlaceholder(User u, String[] f) {
        Item it = f.length < 2 ? null : u.item(f[1]);
        return it != null ? it : placeholderItem(f.length < 2 ? "" : f[1]);
    }

    // ◑◐ acc▼title: 12 ▼-joined fields
    private String itemInfo(String p) {
        String[] f = fields(p);
        User u = userOrBlank(f[0]);
        Item it = itemOrPlaceholder(u, f);
        LocalDate start = LocalDate.parse(it.start);
        LocalDate end = LocalDate.parse(it.end);
        LocalDate now = LocalDate.now();
        String weekAgo = now.minusDays(6).toString();
        String today = now.toString();
        double recent = sum(u.records, r -> r.title.equals(it.title)
                && r.date.compareTo(weekAgo) >= 0 && r.date.compareTo(today) <= 0);
        return String.join(SEP,
                it.start,
                it.end,
                it.tag,
                it.color,
                String.valueOf(it.number),
                String.valueOf(it.attribute),
                String.valueOf(it.practice),
                fmt(itemHours(u, it, LEARN)),
                fmt(itemHours(u, it, PRACTICE)),
                String.valueOf(ChronoUnit.DAYS.between(start, end) + 1),
                String.valueOf(ChronoUnit.DAYS.between(start, now) + 1),
                "近7天共" + fmt(recent) + "小时");
    }

    // ▶♠ acc▼title
    private String itemRecords(String p) {
        String[] f = fields(p);
        User u = userOrBlank(f[0]);
        Item it = itemOrPlaceholder(u, f);
        String today = today();
        List<String> dates = new ArrayList<>();
        List<String> types = new ArrayList<>();
        List<String> times = new ArrayList<>();
        List<String> hours = new ArrayList<>();
        for (Rec r : u.records) {
            if (r.title.equals(it.title)) {
                dates.add(r.date);
                types.add(r.type);
                times.add(r.time);
                hours.add(fmt(r.hours));
            }
        }
        List<Item> open = inProgress(u);
        int done = 0;
        for (Item o : open) {
            if (hasRecordToday(u, o.title)) {
                done++;
            }
        }
        double learnToday = sum(u.records, r -> r.title.equals(it.title) && r.date.equals(today) && r.type.equals(LEARN));
        double practiceToday = sum(u.records, r -> r.title.equals(it.title) && r.date.equals(today) && r.type.equals(PRACTICE));
        JSONObject o = new JSONObject();
        o.put("dates", String.join(SEP, dates));
        o.put("types", String.join(SEP, types));
        o.put("times", String.join(SEP, times));
        o.put("hours", String.join(SEP, hours));
        o.put("done", done);
        o.put("total", open.size());
        o.put("learntimesandpracticetimes", fmt(learnToday) + SEP + fmt(practiceToday));
        return o.toJSONString();
    }

    // ☆◇ acc▼title▼learn▼practice▼type▼itemtag▼num
    private String addRecord(String p) {
        String[] f = fields(p);
        User u = users.get(f[0]);
        Item it = u == null || f.length < 7 ? null : u.item(f[1]);
        if (it == null || !(f[4].equals(LEARN) || f[4].equals(PRACTICE))) {
            return "10";
        }
        double num;
        try {
            num = round2(Double.parseDouble(f[6].trim()));
        } catch (NumberFormatException e) {
            return "10";
        }
        if (!(num > 0)) {
            return "10";
        }
        String today = today();
        double todayHours = sum(u.records, r -> r.date.equals(today));
        if (round2(todayHours + num) > DAILY_CAP) {
            return "11";
        }
        // The record ends now and spans its hours.
        LocalTime end = LocalTime.now().withSecond(0).withNano(0);
        LocalTime start = end.minusMinutes(Math.round(num * 60));
        Rec r = new Rec();
        r.title = it.title;
        r.tag = it.tag;
        r.attribute = it.attribute;
        r.date = today;
        r.type = f[4];
        r.time = start.format(HH_MM) + "-" + end.format(HH_MM);
        r.hours = num;
        u.records.add(r);
        return "9";
    }

    // ♡♢ {account, title, learntimes, practicetimes}
    private String undoRecord(String p) {
        JSONObject o = json(p);
        User u = users.get(o.getString("account"));
        String title = o.getString("title");
        if (u == null || title == null || u.item(title) == null) {
            return "10";
        }
        String today = today();
        for (int i = u.records.size() - 1; i >= 0; i--) {
            Rec r = u.records.get(i);
            if (r.title.equals(title) && r.date.equals(today)) {
                u.records.remove(i);
                return "9";
            }
        }
        return "8";
    }

    // ◇◇ acc: health▼knowledge▼tech
    private String kindHours(String account) {
        User u = userOrBlank(account);
        return fmt(sum(u.records, r -> r.attribute == 1)) + SEP
                + fmt(sum(u.records, r -> r.attribute == 2)) + SEP
                + fmt(sum(u.records, r -> r.attribute == 3));
    }

    /** Puts month totals (ascending) and, per month, the day labels and day totals. */
    private static void putByMonth(JSONObject o, List<Rec> recs, String monthsKey, String monthTimesKey,
                                   String daysKey, String dayTimesKey) {
        TreeMap<String, TreeMap<String, Double>> months = new TreeMap<>();
        for (Rec r : recs) {
            months.computeIfAbsent(r.date.substring(0, 7), k -> new TreeMap<>()).merge(r.date, r.hours, Double::sum);
        }
        List<String> monthTimes = new ArrayList<>();
        JSONArray days = new JSONArray();
        JSONArray dayTimes = new JSONArray();
        for (TreeMap<String, Double> byDay : months.values()) {
            double monthTotal = 0;
            List<String> times = new ArrayList<>();
            for (double h : byDay.values()) {
                monthTotal += h;
                times.add(fmt(h));
            }
            monthTimes.add(fmt(monthTotal));
            days.add(String.join(SEP, byDay.keySet()));
            dayTimes.add(String.join(SEP, times));
        }
        o.put(monthsKey, String.join(SEP, months.keySet()));
        o.put(monthTimesKey, String.join(SEP, monthTimes));
        o.put(daysKey, days);
        o.put(dayTimesKey, dayTimes);
    }

    // ※☺ acc
    private String overallStats(String account) {
        User u = userOrBlank(account);
        Map<String, Double> tags = tagHours(u);
        List<String> tagTimes = new ArrayList<>();
        for (double h : tags.values()) {
            tagTimes.add(fmt(h));
        }
        JSONObject o = new JSONObject();
        o.put("tags", String.join(SEP, tags.keySet()));
        o.put("times", String.join(SEP, tagTimes));
        putByMonth(o, u.records, "months", "monthtimes", "days", "daytimes");
        o.put("birthday", u.birthday);
        o.put("today", today());
        o.put("passdays", ChronoUnit.DAYS.between(LocalDate.parse(u.birthday), LocalDate.now()) + 1);
        o.put("itemsnumber", u.items.size());
        o.put("timesnumber", sum(u.records, r -> true));
        return o.toJSONString();
    }

    // ☀☾ {account, type: title|itemtag, title}
    private String itemStats(String p) {
        JSONObject q = json(p);
        User u = userOrBlank(q.getString("account"));
        String type = q.getString("type");
        String key = q.getString("title");
        List<Rec> recs = new ArrayList<>();
        for (Rec r : u.records) {
            if ("title".equals(type) ? r.title.equals(key)
                    : "itemtag".equals(type) ? r.tag.equals(key) : true) {
                recs.add(r);
            }
        }
        JSONObject o = new JSONObject();
        putByMonth(o, recs, "months", "monthtimes", "alldays", "alldaytimes");
        return o.toJSONString();
    }

    // ♂♀ acc: complete items in groups health, knowledge, tech
    private String treasures(String account) {
        User u = userOrBlank(account);
        JSONArray sums = new JSONArray();
        JSONArray means = new JSONArray();
        JSONArray titles = new JSONArray();
        JSONArray degrees = new JSONArray();
        JSONArray ends = new JSONArray();
        for (int kind = 1; kind <= 3; kind++) {
            double total = 0;
            List<String> t = new ArrayList<>();
            List<String> d = new ArrayList<>();
            List<String> e = new ArrayList<>();
            for (Item it : u.items) {
                if (it.attribute == kind && isComplete(u, it)) {
                    total += itemHours(u, it, null);
                    t.add(it.title);
                    d.add(grade(it.number));
                    e.add(it.end);
                }
            }
            sums.add(fmt(total));
            means.add(String.format(Locale.ROOT, "%.2f", t.isEmpty() ? 0.0 : total / t.size()));
            titles.add(String.join(SEP, t));
            degrees.add(String.join(SEP, d));
            ends.add(String.join(SEP, e));
        }
        JSONObject o = new JSONObject();
        o.put("groupsums", sums);
        o.put("groupmeans", means);
        o.put("titles", titles);
        o.put("degrees", degrees);
        o.put("enddates", ends);
        return o.toJSONString();
    }

    // ☽☾ acc
    private String timetable(String account) {
        User u = userOrBlank(account);
        JSONObject o = new JSONObject();
        o.put("titles", List.of(u.cellTitles));
        o.put("lights", List.of(u.cellLights));
        o.put("colors", List.of(u.cellColors));
        return o.toJSONString();
    }

    // ✔✘ {account, location, title}
    private String setCell(String p) {
        JSONObject q = json(p);
        User u = users.get(q.getString("account"));
        Integer loc = q.getInteger("location");
        String title = q.getString("title");
        if (u == null || loc == null || loc < 0 || loc >= CELLS || title == null) {
            return "10";
        }
        if (title.equals(REST)) {
            u.clearCell(loc);
        } else {
            Item it = u.item(title);
            u.cellTitles[loc] = title;
            u.cellLights[loc] = "1";
            u.cellColors[loc] = it != null ? it.color : "0";
        }
        return "9";
    }

    // ☹♥ acc
    private String diaries(String account) {
        User u = userOrBlank(account);
        List<String> dates = new ArrayList<>(u.diaries.keySet());
        List<String> contents = new ArrayList<>(u.diaries.values());
        String today = today();
        if (!u.diaries.containsKey(today)) {
            dates.add(today);
            contents.add(DIARY_PLACEHOLDER);
        }
        JSONObject o = new JSONObject();
        o.put("dates", dates);
        o.put("contents", contents);
        o.put("hasreport", reportUnlocked.contains(account) ? 1 : 0);
        return o.toJSONString();
    }

    // ♧♦ {account, date, content}
    private String saveDiary(String p) {
        JSONObject q = json(p);
        User u = users.get(q.getString("account"));
        String date = q.getString("date");
        String content = q.getString("content");
        if (u == null || date == null || content == null) {
            return "10";
        }
        try {
            date = LocalDate.parse(date.trim()).toString();
        } catch (RuntimeException e) {
            return "10";
        }
        if (content.codePoints().anyMatch(c -> c > 0xFFFF)) {
            return "12";
        }
        u.diaries.put(date, content);
        return "9";
    }

    // ☀☹ acc: {months: newest first, hours}
    private String monthReport(String account) {
        User u = userOrBlank(account);
        TreeMap<String, Double> months = new TreeMap<>(Comparator.reverseOrder());
        for (Rec r : u.records) {
            months.merge(r.date.substring(0, 7), r.hours, Double::sum);
        }
        JSONArray names = new JSONArray();
        JSONArray hours = new JSONArray();
        for (Map.Entry<String, Double> e : months.entrySet()) {
            names.add(e.getKey());
            hours.add(fmt(e.getValue()));
        }
        JSONObject o = new JSONObject();
        o.put("months", names);
        o.put("hours", hours);
        return o.toJSONString();
    }

    /** One user's figures for one month. */
    private static final class MonthFigures {
        final double days;
        final double hours;
        final double perDay;
        final double health;
        final double knowledge;
        final double tech;

        MonthFigures(User u, String prefix) {
            List<Rec> recs = new ArrayList<>();
            Set<String> dates = new HashSet<>();
            for (Rec r : u.records) {
                if (r.date.startsWith(prefix)) {
                    recs.add(r);
                    dates.add(r.date);
                }
            }
            days = dates.size();
            hours = sum(recs, r -> true);
            perDay = days == 0 ? 0 : hours / days;
            health = sum(recs, r -> r.attribute == 1);
            knowledge = sum(recs, r -> r.attribute == 2);
            tech = sum(recs, r -> r.attribute == 3);
        }
    }

    // ✘✔ acc▼yyyy-MM
    private String monthAnalysis(String p) {
        String[] f = fields(p);
        String month = f.length > 1 ? f[1].trim() : "";
        String prefix = month + "-";
        User me = userOrBlank(f[0]);
        MonthFigures mine = new MonthFigures(me, prefix);
        List<MonthFigures> others = new ArrayList<>();
        List<MonthFigures> all = new ArrayList<>();
        for (User u : users.values()) {
            MonthFigures fig = new MonthFigures(u, prefix);
            if (fig.days > 0) {
                all.add(fig);
                if (u != users.get(f[0])) {
                    others.add(fig);
                }
            }
        }
        JSONObject o = new JSONObject();
        o.put("studentnum", others.size());
        o.put("daynum", (int) mine.days);
        putFigure(o, "daynumrate", "daynummean", mine, others, all, m -> m.days);
        o.put("meanlearntime", round2(mine.perDay));
        putFigure(o, "meanlearntimerate", "meanlearntimemean", mine, others, all, m -> m.perDay);
        o.put("healthytime", mine.health);
        putFigure(o, "healthytimerate", "healthytimemean", mine, others, all, m -> m.health);
        o.put("knowledgetime", mine.knowledge);
        putFigure(o, "knowledgetimerate", "knowledgetimemean", mine, others, all, m -> m.knowledge);
        o.put("techtime", mine.tech);
        putFigure(o, "techtimerate", "techtimemean", mine, others, all, m -> m.tech);
        double dayMean = mean(all, m -> m.days);
        o.put("daynumsuggest", suggest("本月学习天数", mine.days, dayMean,
                (int) mine.days + "天", fmt(dayMean) + "天", "建议每天抽一点时间打卡，让学习成为习惯。"));
        o.put("meantimesuggest", suggestHours("日均学习时长", mine.perDay, mean(all, m -> m.perDay),
                "建议每次多专注一会儿，延长单日的学习时间。"));
        o.put("healthysuggest", suggestHours("健康类时长", mine.health, mean(all, m -> m.health),
                "建议多安排运动和作息类的项目。"));
        o.put("knowledgesuggest", suggestHours("知识类时长", mine.knowledge, mean(all, m -> m.knowledge),
                "建议多安排读书和课程类的项目。"));
        o.put("techsuggest", suggestHours("技能类时长", mine.tech, mean(all, m -> m.tech),
                "建议多安排动手练习类的项目。"));
        return o.toJSONString();
    }

    private static double mean(List<MonthFigures> all, ToDoubleFunction<MonthFigures> value) {
        if (all.isEmpty()) {
            return 0;
        }
        double total = 0;
        for (MonthFigures m : all) {
            total += value.applyAsDouble(m);
        }
        return round2(total / all.size());
    }

    /** rate = percent of the other users below this user; mean = mean over all the month's users. */
    private static void putFigure(JSONObject o, String rateKey, String meanKey, MonthFigures mine,
                                  List<MonthFigures> others, List<MonthFigures> all,
                                  ToDoubleFunction<MonthFigures> value) {
        double v = value.applyAsDouble(mine);
        int below = 0;
        for (MonthFigures m : others) {
            if (value.applyAsDouble(m) < v) {
                below++;
            }
        }
        o.put(rateKey, others.isEmpty() ? 0.0 : round2(100.0 * below / others.size()));
        o.put(meanKey, mean(all, value));
    }

    private static String suggestHours(String what, double value, double mean, String advice) {
        return suggest(what, round2(value), mean, fmt(value) + "小时", fmt(mean) + "小时", advice);
    }

    /** A sentence comparing the user's value with the month's mean: above, level, or below and what to do. */
    private static String suggest(String what, double value, double mean, String shownValue, String shownMean,
                                  String advice) {
        if (value > mean) {
            return what + shownValue + "，高于平均的" + shownMean + "，继续保持！";
        }
        if (value == mean) {
            return what + shownValue + "，与平均的" + shownMean + "持平，再努力一点就能领先。";
        }
        return what + shownValue + "，低于平均的" + shownMean + "，" + advice;
    }

    // ☆• period▼acc, period week|month|year|all
    private String ranks(String p) {
        String[] f = fields(p);
        String account = f.length > 1 ? f[1] : "";
        LocalDate now = LocalDate.now();
        String from;
        switch (f[0].trim()) {
            case "week": from = now.with(DayOfWeek.MONDAY).toString(); break;
            case "month": from = now.withDayOfMonth(1).toString(); break;
            case "year": from = now.withDayOfYear(1).toString(); break;
            default: from = ""; break; // all
        }
        String to = now.toString();
        Map<User, Double> hours = new LinkedHashMap<>();
        for (User u : users.values()) {
            hours.put(u, sum(u.records, r -> r.date.compareTo(from) >= 0 && r.date.compareTo(to) <= 0));
        }
        List<User> order = new ArrayList<>(hours.keySet());
        order.sort((a, b) -> {
            int c = Double.compare(hours.get(b), hours.get(a)); // most hours first
            return c != 0 ? c : Integer.compare(a.id, b.id);
        });
        JSONArray accounts = new JSONArray();
        JSONArray ids = new JSONArray();
        JSONArray nicknames = new JSONArray();
        JSONArray times = new JSONArray();
        JSONArray vips = new JSONArray();
        String self = null;
        for (int i = 0; i < order.size(); i++) {
            User u = order.get(i);
            accounts.add(u.account);
            ids.add(String.valueOf(u.id));
            nicknames.add(u.nickname);
            times.add(fmt(hours.get(u)));
            vips.add(wornSign(u));
            if (u.account.equals(account)) {
                self = String.join(SEP, String.valueOf(i + 1), u.account, u.nickname,
                        fmt(hours.get(u)), String.valueOf(wornSign(u)));
            }
        }
        if (self == null) { // not registered: no rank
            self = String.join(SEP, "0", account, account, "0.0", "1");
        }
        JSONObject o = new JSONObject();
        o.put("useraccounts", accounts);
        o.put("userids", ids);
        o.put("usernicknames", nicknames);
        o.put("times", times);
        o.put("vips", vips);
        o.put("selfinfo", self);
        return o.toJSONString();
    }

    // ▽▽ StudyID
    private String userCard(String id) {
        User u = null;
        for (User x : users.values()) {
            if (String.valueOf(x.id).equals(id.trim())) {
                u = x;
            }
        }
        JSONObject o = new JSONObject();
        JSONArray items = new JSONArray();
        JSONArray itemsNum = new JSONArray();
        if (u == null) {
            o.put("account", "");
            o.put("nickname", "");
            o.put("times", "0.0");
            o.put("degree", 1);
            o.put("aim", "");
            o.put("showitem", "0");
            o.put("showaim", "0");
        } else {
            for (Map.Entry<String, Double> e : tagHours(u).entrySet()) {
                items.add(e.getKey());
                itemsNum.add((int) Math.floor(e.getValue() + 1e-9));
            }
            o.put("account", u.account);
            o.put("nickname", u.nickname);
            o.put("times", fmt(sum(u.records, r -> true)));
            o.put("degree", wornSign(u));
            o.put("aim", u.introduction);
            o.put("showitem", String.valueOf(u.showitem));
            o.put("showaim", String.valueOf(u.showaim));
        }
        o.put("items", items);
        o.put("itemsnum", itemsNum);
        return o.toJSONString();
    }

    // △△ acc
    private String signs(String account) {
        User u = userOrBlank(account);
        List<Integer> owned = ownedSigns(u);
        int worn = wornSign(u);
        List<Integer> selected = new ArrayList<>();
        for (int s : owned) {
            selected.add(s == worn ? 1 : 0);
        }
        JSONObject o = new JSONObject();
        o.put("types", owned);
        o.put("selected", selected);
        return o.toJSONString();
    }

    // ○○ acc▼sign
    private String wearSign(String p) {
        String[] f = fields(p);
        User u = users.get(f[0]);
        if (u == null || f.length < 2) {
            return "0";
        }
        int sign;
        try {
            sign = Integer.parseInt(f[1].trim());
        } catch (NumberFormatException e) {
            return "0";
        }
        if (!ownedSigns(u).contains(sign)) {
            return "0";
        }
        u.sign = sign;
        return "1";
    }

    // □□ acc
    private String settings(String account) {
        User u = userOrBlank(account);
        JSONObject o = new JSONObject();
        o.put("showitem", u.showitem);
        o.put("showaim", u.showaim);
        o.put("showrank", u.showrank);
        return o.toJSONString();
    }

    // ☆☆ {account, showitem, showaim, showrank}
    private String saveSettings(String p) {
        JSONObject q;
        try {
            q = json(p);
        } catch (RuntimeException e) {
            return "fail";
        }
        User u = users.get(q.getString("account"));
        if (u == null) {
            return "fail";
        }
        try {
            Boolean item = q.getBoolean("showitem");
            Boolean aim = q.getBoolean("showaim");
            Boolean rank = q.getBoolean("showrank");
            if (item != null) u.showitem = item ? 1 : 0;
            if (aim != null) u.showaim = aim ? 1 : 0;
            if (rank != null) u.showrank = rank ? 1 : 0;
        } catch (RuntimeException e) {
            return "fail";
        }
        return "success";
    }

    // △▲ (any payload): year and month leaders, and the users wearing a sign
    private String honours() {
        String year = LocalDate.now().getYear() + "-";
        String month = today().substring(0, 8);
        JSONObject o = new JSONObject();
        putLeader(o, "yearnickname", "yeardesc", "本年学习", year);
        putLeader(o, "monthnickname", "monthdesc", "本月学习", month);
        JSONArray ids = new JSONArray();
        JSONArray nicknames = new JSONArray();
        JSONArray descs = new JSONArray();
        for (User u : users.values()) {
            int sign = wornSign(u);
            if (sign != 1) {
                ids.add(sign);
                nicknames.add(u.nickname);
                descs.add("累计学习" + fmt(sum(u.records, r -> true)) + "小时");
            }
        }
        o.put("signids", ids);
        o.put("nicknames", nicknames);
        o.put("descs", descs);
        return o.toJSONString();
    }

    /** The user with the most hours in the period (the earliest registered on a tie); none while nobody has hours. */
    private void putLeader(JSONObject o, String nameKey, String descKey, String label, String prefix) {
        User best = null;
        double bestHours = 0;
        for (User u : users.values()) {
            double h = sum(u.records, r -> r.date.startsWith(prefix));
            if (h > bestHours) {
                best = u;
                bestHours = h;
            }
        }
        o.put(nameKey, best == null ? "" : best.nickname);
        o.put(descKey, label + fmt(bestHours) + "小时");
    }
}
