/*
 * Stands in for the app's backend server: the state of the local server (backend.LocalServer).
 * Books, boards, store, rankings and seed comments come from stubs/backend/seed.json; comments,
 * thumbs-up, users' integral balances, bought books, earn tasks, offers and records, monthly VIP orders
 * and the recorded bodies are kept in memory while the server runs. The RSA key pair the app's earn
 * bodies are encrypted for is made at start.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

final class Store {
    static final int PAGE_SIZE = 10;
    static final long DAY = 24L * 3600 * 1000;

    final JsonObject seed;
    final String base;
    final Map<String, JsonObject> books = new LinkedHashMap<String, JsonObject>();
    /** Each book's chapters in reading order, every volume one after the other. */
    final Map<String, List<JsonObject>> chapters = new HashMap<String, List<JsonObject>>();
    final List<Comment> comments = new ArrayList<Comment>();
    final Map<String, User> users = new HashMap<String, User>();
    /** Users that have asked for the ad shield list (the first ask is a new user's). */
    final Set<String> shieldAsked = new LinkedHashSet<String>();
    final Map<String, Order> orders = new HashMap<String, Order>();
    /** Bodies the server cannot read (RSA-encrypted or binary logs), by path. */
    final Map<String, List<byte[]>> recorded = new HashMap<String, List<byte[]>>();
    private int nextCommentId = 1;
    private int nextOrderId = 1;
    private int nextTaskId = 1;

    static class Comment {
        int id;
        String topicId, userId, nickName, content, createTime;
        final Set<String> thumbups = new LinkedHashSet<String>();
    }

    static class User {
        String id;
        int integral;
        long vipEnd;
        String birthday;
        final Set<String> bought = new LinkedHashSet<String>();
        final Set<String> loginDays = new LinkedHashSet<String>();
        final List<JsonObject> gotRecords = new ArrayList<JsonObject>();
        final List<JsonObject> changeRecords = new ArrayList<JsonObject>();
        final List<JsonObject> bookRecords = new ArrayList<JsonObject>();
        final List<JsonObject> payedOrders = new ArrayList<JsonObject>();
        final Map<Integer, Task> tasks = new LinkedHashMap<Integer, Task>();
        /** Offers paid out (addIntegral), by earnId, as the earn log lists them. */
        final Map<Integer, JsonObject> earnLog = new LinkedHashMap<Integer, JsonObject>();

        boolean isVip() {
            return vipEnd > System.currentTimeMillis();
        }
    }

    static class Task {
        int myTaskId, taskId, status;
    }

    static class Order {
        String id, uid, from;
        boolean paid;
    }

    Store(File seedFile, String base) throws IOException {
        this.base = base;
        Reader reader = new InputStreamReader(new FileInputStream(seedFile), "UTF-8");
        try {
            seed = new JsonParser().parse(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
        for (JsonElement e : seed.getAsJsonArray("books")) {
            JsonObject book = e.getAsJsonObject();
            String id = book.get("bookId").getAsString();
            books.put(id, book);
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonElement v : book.getAsJsonArray("volumes")) {
                for (JsonElement c : v.getAsJsonObject().getAsJsonArray("chapters")) {
                    list.add(c.getAsJsonObject());
                }
            }
            chapters.put(id, list);
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            Comment comment = addComment(c.get("topicId").getAsString(), c.get("userId").getAsString(),
                    c.get("nickName").getAsString(), c.get("content").getAsString());
            comment.createTime = c.get("createTime").getAsString();
            for (JsonElement t : c.getAsJsonArray("thumbups")) {
                comment.thumbups.add(t.getAsString());
            }
        }
        // users with a history: integral records got, exchanged in the shop, books bought
        for (JsonElement e : seed.has("users") ? seed.getAsJsonArray("users") : new JsonArray()) {
            JsonObject o = e.getAsJsonObject();
            User u = user(str(o, "id"));
            for (JsonElement r : o.getAsJsonArray("gotRecords")) u.gotRecords.add(r.getAsJsonObject());
            for (JsonElement r : o.getAsJsonArray("changeRecords")) {
                JsonObject record = r.getAsJsonObject().deepCopy();
                record.addProperty("prizeImg", base + str(record, "prizeImg"));
                u.changeRecords.add(record);
            }
            for (JsonElement r : o.getAsJsonArray("bookRecords")) {
                JsonObject record = r.getAsJsonObject().deepCopy();
                record.addProperty("bookCover", cover(str(record, "bookId")));
                u.bookRecords.add(record);
            }
        }
    }

    // ---- JSON helpers ----

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            o.add((String) keyValues[i], json(keyValues[i + 1]));
        }
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof List) {
            JsonArray a = new JsonArray();
            for (Object o : (List<?>) v) a.add(json(o));
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    static String day(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
    }

    /** The items of 1-based page pageNo, pageSize a page. */
    static <T> List<T> page(List<T> all, int pageNo, int pageSize) {
        int from = Math.max(0, (pageNo - 1) * pageSize);
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    static int pageCount(int count, int pageSize) {
        return (count + pageSize - 1) / pageSize;
    }

    // ---- books ----

    String cover(String bookId) {
        return base + "/book_covers/" + bookId + ".jpg"; // CoverUrlUtils' scheme
    }

    List<JsonObject> booksOf(JsonArray ids) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (ids != null) {
            for (JsonElement id : ids) {
                JsonObject book = books.get(id.getAsString());
                if (book != null) list.add(book);
            }
        }
        return list;
    }

    /** The book card of the detail page (BookDetailActivity.parseBookDetail). */
    JsonObject bookVo(JsonObject b) {
        return obj("bookId", str(b, "bookId"), "bookName", str(b, "bookName"), "authorName", str(b, "authorName"),
                "bookImg", cover(str(b, "bookId")), "bookStatue", str(b, "bookStatue"), "categoryName", str(b, "categoryName"),
                "categoryColor", str(b, "categoryColor"), "introduction", str(b, "introduction"),
                "updateDate", str(b, "updateDate"), "wordCount", str(b, "wordCount"));
    }

    /** A search result (SearchManager.parseBook). */
    JsonObject searchItem(JsonObject b) {
        return obj("id", str(b, "bookId"), "name", str(b, "bookName"), "author", str(b, "authorName"),
                "words", str(b, "wordCount"), "categoryName", str(b, "categoryName"), "summary", str(b, "introduction"),
                "cover", cover(str(b, "bookId")), "cateColor", str(b, "categoryColor"), "readCount", num(b, "readCount"));
    }

    /** A book of a board, store or ranking list (BoardPresenter.parseBook and the index beans). */
    JsonObject listBook(JsonObject b) {
        return obj("bookid", str(b, "bookId"), "newBookName", str(b, "bookName"), "authorName", str(b, "authorName"),
                "cover", cover(str(b, "bookId")), "intro", str(b, "introduction"), "wordCount", str(b, "wordCount"),
                "categoryName", str(b, "categoryName"), "categoryColor", str(b, "categoryColor"),
                "bookStatus", bookStatus(b), "readCount", num(b, "readCount"));
    }

    /** 1 serialising, 2 finished ("03", as BookDetail.isBookType tests). */
    static int bookStatus(JsonObject b) {
        return "03".equals(str(b, "bookStatue")) ? 2 : 1;
    }

    int chapterIndex(String bookId, String chapterId) {
        List<JsonObject> list = chapters.get(bookId);
        for (int i = 0; list != null && i < list.size(); i++) {
            if (str(list.get(i), "id").equals(chapterId)) return i;
        }
        return -1;
    }

    // ---- users ----

    synchronized User user(String uid) {
        String id = uid == null || uid.length() == 0 ? "0" : uid;
        User u = users.get(id);
        if (u == null) {
            u = new User();
            u.id = id;
            u.integral = num(seed, "newUserIntegral");
            users.put(id, u);
        }
        return u;
    }

    /** Adds points to the balance and a line to the user's "got" records. */
    synchronized void earn(User u, int points, String comment) {
        u.integral += points;
        u.gotRecords.add(0, obj("unitIntegral", points, "createTime", time(System.currentTimeMillis()), "comment", comment));
    }

    /** Buys a book with points when the balance covers its price: 1 bought (or bought before), 0 balance too low. */
    synchronized int buyBook(User u, JsonObject book) {
        String bookId = str(book, "bookId");
        int price = num(book, "integral");
        if (u.bought.contains(bookId)) return 1;
        if (u.integral < price) return 0;
        u.integral -= price;
        u.bought.add(bookId);
        u.bookRecords.add(0, obj("bookName", str(book, "bookName"), "price", price, "createTime",
                time(System.currentTimeMillis()), "integral", price, "bookCover", cover(bookId)));
        return 1;
    }

    synchronized Task task(User u, int taskId) {
        Task t = u.tasks.get(taskId);
        if (t == null) {
            t = new Task();
            t.taskId = taskId;
            t.myTaskId = nextTaskId++;
            u.tasks.put(taskId, t);
        }
        return t;
    }

    JsonObject seedTask(int taskId) {
        for (JsonElement m : seed.getAsJsonArray("earnModels")) {
            for (JsonElement t : m.getAsJsonObject().getAsJsonArray("tasks")) {
                if (num(t.getAsJsonObject(), "taskId") == taskId) return t.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- comments ----

    synchronized Comment addComment(String topicId, String userId, String nickName, String content) {
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.topicId = topicId;
        c.userId = userId;
        c.nickName = nickName;
        c.content = content;
        c.createTime = time(System.currentTimeMillis());
        comments.add(c);
        return c;
    }

    synchronized Comment comment(String id) {
        for (Comment c : comments) {
            if (String.valueOf(c.id).equals(id)) return c;
        }
        return null;
    }

    // ---- monthly VIP orders ----

    synchronized Order newOrder(String uid, String from) {
        Order o = new Order();
        o.id = "M" + (100000 + nextOrderId++);
        o.uid = uid;
        o.from = from;
        orders.put(o.id, o);
        return o;
    }

    /** Marks an order paid and gives its user 30 days of VIP. Only a test's own call gets here. */
    synchronized boolean pay(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || o.paid) return false;
        o.paid = true;
        User u = user(o.uid);
        long now = System.currentTimeMillis();
        long start = Math.max(now, u.vipEnd);
        u.vipEnd = start + 30 * DAY;
        u.payedOrders.add(0, obj("oldprice", num(seed, "oldVipPrice"), "price", num(seed, "vipPrice"),
                "startDate", day(start), "endDate", day(u.vipEnd), "createTime", time(now)));
        return true;
    }

    /** The local server's RSA key pair: the app encrypts its earn bodies with the public half (setting freebook.serverKey). */
    final KeyPair keys;

    {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A body the app sends RSA-encrypted (CryptoUtil, then StreamEncoder's Base64), as text. */
    String decrypt(byte[] body) throws Exception {
        byte[] data = java.util.Base64.getDecoder().decode(new String(body, "UTF-8").trim());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        int block = ((RSAPrivateKey) keys.getPrivate()).getModulus().bitLength() / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /** An earn offer (install or click) of the seed's earn models, by id. */
    JsonObject seedOffer(int id) {
        for (JsonElement m : seed.getAsJsonArray("earnModels")) {
            JsonArray offers = m.getAsJsonObject().getAsJsonArray("offers");
            for (int i = 0; offers != null && i < offers.size(); i++) {
                if (num(offers.get(i).getAsJsonObject(), "id") == id) return offers.get(i).getAsJsonObject();
            }
        }
        return null;
    }

    /** Pays an offer's points once: 0 paid now, 2 paid before. */
    synchronized int earnOffer(User u, JsonObject offer, String earnApkName, int etype) {
        int id = num(offer, "id");
        if (u.earnLog.containsKey(id)) return 2;
        earn(u, num(offer, "integral"), str(offer, "appName"));
        u.earnLog.put(id, obj("earnId", id, "earnApkName", earnApkName, "etype", etype, "createTime", time(System.currentTimeMillis())));
        return 0;
    }

    synchronized void record(String path, byte[] body) {
        List<byte[]> list = recorded.get(path);
        if (list == null) {
            list = new ArrayList<byte[]>();
            recorded.put(path, list);
        }
        list.add(body);
    }
}
