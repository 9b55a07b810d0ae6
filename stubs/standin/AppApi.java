/*
 * Keeps an in-memory book service built from seed JSON. load clears every map and refills it: each
 * book gets a random password, an encrypted zip and a one-colour PNG cover, and each user's seeded
 * coupon exchanges are replayed. load must run before call, because call reads seed.minAppVersion.
 * call checks the call name, the app version and the token, then hands off to the login, sign-up,
 * coupon, book and parent handlers, which all answer in a statusCode/message/data envelope. load,
 * call, s3Object, cover and storePage are all synchronized on the instance.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in's state and the AppApi calls on it (see StandInServer). The seed classes below are
 * filled by Gson from seed.json (field names = seed keys); every access is synchronized.
 */
final class AppApi {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final long DAY = 86400L;

    static final class Seed {
        String minAppVersion, bucket;
        List<Map<String, String>> parents;
        List<Book> books;
        List<Coupon> coupons;
        List<User> users;
    }

    static final class Book {
        String id, title, author, isbn, publisher, description, releaseNote, publishOnWindowsApp, color, text;
        String publishingDate, updateDate;              // yyyy-MM-dd, updateDate null = never updated
        double version;
        int offline_counter, isBought, rentalDays, downloads;
        transient String path, password, md5;
        transient byte[] zip, cover;
    }

    static final class Coupon {
        String code, owner;                             // owner: the only user who may exchange it
        List<String> books;
        Long startsInDays, expiresInDays;
        boolean windowsOnly;
        transient Long startsAt, expiresAt;
        transient String exchangedBy;
    }

    /** A seeded exchange: the coupon's books entered this user's library daysAgo days ago. */
    static final class Exchange {
        String coupon;
        long daysAgo;
        Double downloadedVersion;
    }

    static final class User {
        String id, username, password, firstName, middleName, lastName, email, gender, birthdate, parent;
        boolean active = true, refused, parentalControl, signoutEnabled;
        List<Exchange> library;
        transient String pushId;
        transient Map<String, Entry> shelf = new LinkedHashMap<>();
    }

    /** A book in a user's library: the coupon that gave it, dates, and where it was downloaded. */
    static final class Entry {
        String coupon, device;
        long start;
        Long rentalEnd;
        Double downloadedVersion;
    }

    static final class S3Reply {
        final int status;
        final String code, message;
        final Book book;

        S3Reply(int status, String code, String message, Book book) {
            this.status = status;
            this.code = code;
            this.message = message;
            this.book = book;
        }
    }

    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private Seed seed;
    private final Map<String, Book> books = new LinkedHashMap<>();
    private final Map<String, Coupon> coupons = new HashMap<>();   // by upper-case code
    private final Map<String, User> users = new LinkedHashMap<>(); // by lower-case username
    private final Map<String, String> parents = new HashMap<>();   // username -> password
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String[]> grants = new HashMap<>();  // S3 access key -> {user id, book id}

    AppApi(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    synchronized void load(JsonObject json) {
        seed = GSON.fromJson(json, Seed.class);
        books.clear();
        coupons.clear();
        users.clear();
        parents.clear();
        tokens.clear();
        grants.clear();
        long now = now();
        for (Map<String, String> p : seed.parents) {
            parents.put(p.get("username"), p.get("password"));
        }
        for (Book b : seed.books) {
            b.path = "books/" + b.id + "/v" + b.version + "/" + b.id + ".zip";
            b.password = randomText(16);
            makeZip(b);
            b.cover = coverPng(Color.decode(b.color));
            books.put(b.id, b);
        }
        for (Coupon c : seed.coupons) {
            c.startsAt = c.startsInDays == null ? null : now + c.startsInDays * DAY;
            c.expiresAt = c.expiresInDays == null ? null : now + c.expiresInDays * DAY;
            coupons.put(c.code.toUpperCase(Locale.ROOT), c);
        }
        for (User u : seed.users) {
            u.id = String.valueOf(users.size() + 1);
            users.put(u.username.toLowerCase(Locale.ROOT), u);
            for (Exchange x : u.library) {
                Coupon c = coupons.get(x.coupon.toUpperCase(Locale.ROOT));
                exchange(u, c, now - x.daysAgo * DAY);
                for (String id : c.books) {
                    u.shelf.get(id).downloadedVersion = x.downloadedVersion;
                }
            }
        }
    }

    /** index.html in a zip with standard zip encryption under the book's password (zip4j 1.3.3). */
    private static void makeZip(Book b) {
        File dir = null;
        try {
            dir = Files.createTempDirectory("edubook-standin").toFile();
            File html = new File(dir, "index.html");
            Files.write(html.toPath(), ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + b.title
                    + "</title></head>\n<body><h1>" + b.title + "</h1>\n<p>" + b.text + "</p></body></html>\n")
                    .getBytes(StandardCharsets.UTF_8));
            ZipParameters p = new ZipParameters();
            p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            p.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            p.setEncryptFiles(true);
            p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            p.setPassword(b.password);
            File zip = new File(dir, b.id + ".zip");
            new ZipFile(zip).addFile(html, p);
            try (InputStream in = new FileInputStream(zip)) {
                b.zip = StandInServer.readAll(in);
            }
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b.zip)) {
                hex.append(String.format("%02x", x));
            }
            b.md5 = hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("zip of book " + b.id, e);
        } finally {
            for (File f : dir == null ? new File[0] : dir.listFiles()) {
                f.delete();
            }
            if (dir != null) dir.delete();
        }
    }

    private static byte[] coverPng(Color color) {
        BufferedImage img = new BufferedImage(240, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 240, 360);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ AppApi calls

    synchronized JsonObject call(String name, JsonObject req) {
        if (!name.matches("Login|SignUp|Initialize|Logout|ExchangeCoupons|ValidateDownloadBook|DownloadBook"
                + "|BookPassword|DecommissionCoupon|BookStoreURL|SetParentAccount|ParentLogin|UpdateParentControlSettings")) {
            return envelope(400, "Unknown call AppApi/" + name, null);
        }
        String version = str(req, "version");
        if (version == null) return envelope(400, "version is required", null);
        if (compareVersions(version, seed.minAppVersion) < 0) {
            return envelope(405, "Please update the app: version " + seed.minAppVersion + " or newer is needed", null);
        }
        if (name.equals("Login")) return login(req);
        if (name.equals("SignUp")) return signUp(req);

        String token = str(req, "token");
        User u = token == null ? null : tokens.get(token);
        String userId = str(req, "user_id");
        if (name.equals("Logout") && u == null) return ok(new JsonObject()); // the session is over already
        if (u == null || (userId != null && !userId.equals(u.id))) return envelope(402, "Session expired", null);
        if (!u.active) return envelope(401, "This account is inactive", null);
        if (u.refused) return envelope(403, "This account is refused", null);
        JsonObject data = new JsonObject();
        switch (name) {
            case "Initialize":
                if (str(req, "push_id") != null) u.pushId = str(req, "push_id");
                return ok(initData(u, token));
            case "Logout":
                tokens.remove(token);
                return ok(data);
            case "ExchangeCoupons":
                return exchangeCoupons(u, req);
            case "BookPassword":
                String bookId = str(req, "book_id");
                if (bookId == null) return envelope(400, "book_id is required", null);
                if (!u.shelf.containsKey(bookId)) return envelope(1005, "Book not found", null);
                data.addProperty("password", b64(books.get(bookId).password));
                return ok(data);
            case "BookStoreURL":
                data.addProperty("link", baseUrl + "/store");
                return ok(data);
            case "ValidateDownloadBook":
            case "DownloadBook":
            case "DecommissionCoupon":
                return bookCall(name, u, req);
            default:
                return parentCall(name, u, req);
        }
    }

    private JsonObject login(JsonObject req) {
        String username = str(req, "username");
        String password = str(req, "password");
        if (username == null || password == null) return envelope(400, "username and password are required", null);
        User u = users.get(username.trim().toLowerCase(Locale.ROOT));
        if (u == null || !u.password.equals(password)) return envelope(1001, "Wrong username or password", null);
        if (!u.active) return envelope(401, "This account is inactive", null);
        if (u.refused) return envelope(403, "This account is refused", null);
        u.pushId = str(req, "push_id");
        return ok(initData(u, newToken(u)));
    }

    private JsonObject signUp(JsonObject req) {
        for (String field : new String[]{"username", "password", "firstName", "middleName", "lastName"}) {
            if (str(req, field) == null) return envelope(400, field + " is required", null);
        }
        User u = new User();
        u.username = str(req, "username").trim();
        u.password = str(req, "password");
        if (users.containsKey(u.username.toLowerCase(Locale.ROOT)) || parents.containsKey(u.username)) {
            return envelope(1009, "This username is already used", null);
        }
        if (u.password.length() < 6 || !u.password.matches(".*[A-Za-z].*") || !u.password.matches(".*[0-9].*")) {
            return envelope(1010, "The password needs at least 6 characters with a letter and a digit", null);
        }
        u.id = String.valueOf(users.size() + 1);
        u.firstName = str(req, "firstName");
        u.middleName = str(req, "middleName");
        u.lastName = str(req, "lastName");
        u.email = str(req, "email");
        u.gender = str(req, "gender");
        u.birthdate = str(req, "birthdate");
        u.pushId = str(req, "push_id");
        users.put(u.username.toLowerCase(Locale.ROOT), u);
        return ok(initData(u, newToken(u)));
    }

    private JsonObject exchangeCoupons(User u, JsonObject req) {
        String code = str(req, "coupon");
        if (code == null) return envelope(400, "coupon is required", null);
        Coupon c = coupons.get(code.trim().toUpperCase(Locale.ROOT));
        long now = now();
        if (c == null) return envelope(1004, "Invalid coupon", null);
        if (u.username.equals(c.exchangedBy)) return envelope(1002, "You already exchanged this coupon", null);
        if (c.owner != null && !c.owner.equalsIgnoreCase(u.username)) {
            return envelope(1007, "This coupon belongs to another user", null);
        }
        if (c.exchangedBy != null) return envelope(1008, "This coupon was already exchanged", null);
        if (c.windowsOnly) return envelope(1006, "This content is only available on the Windows app", null);
        if (c.expiresAt != null && c.expiresAt < now) return envelope(1003, "This coupon has expired", null);
        if (c.startsAt != null && c.startsAt > now) return envelope(1011, String.valueOf(c.startsAt), null);
        exchange(u, c, now);
        return ok(booksData(u, c.books));
    }

    /** Puts the coupon's books in the user's library; a book already there keeps its download state. */
    private void exchange(User u, Coupon c, long when) {
        c.exchangedBy = u.username;
        for (String id : c.books) {
            Book b = books.get(id);
            Entry old = u.shelf.get(id);
            Entry e = new Entry();
            e.coupon = c.code;
            e.start = when;
            e.rentalEnd = b.isBought == 1 ? null : when + b.rentalDays * DAY;
            e.device = old == null ? null : old.device;
            e.downloadedVersion = old == null ? null : old.downloadedVersion;
            u.shelf.put(id, e);
        }
    }

    /** ValidateDownloadBook, DownloadBook and DecommissionCoupon on the user's copy of a book. */
    private JsonObject bookCall(String name, User u, JsonObject req) {
        String bookId = str(req, "book_id");
        String code = str(req, "coupon");
        String device = str(req, "device_identifier") == null ? "" : str(req, "device_identifier");
        boolean decommission = name.equals("DecommissionCoupon");
        if (bookId == null || code == null) return envelope(400, "book_id and coupon are required", null);
        Entry e = u.shelf.get(bookId);
        if (e == null) return decommission ? envelope(1004, "Invalid coupon", null) : envelope(1005, "Book not found", null);
        if (!e.coupon.equalsIgnoreCase(code.trim())) return envelope(1004, "This coupon did not give you this book", null);
        if (e.rentalEnd != null && e.rentalEnd < now()) return envelope(1003, "The rental of this book has ended", null);
        if (e.device != null && !e.device.equals(device)) return envelope(1002, "This book is in use on another device", null);
        Book b = books.get(bookId);
        JsonObject data = new JsonObject();
        if (name.equals("DownloadBook")) {
            String accessKey = "AKIASTANDIN" + randomText(9).toUpperCase(Locale.ROOT);
            grants.put(accessKey, new String[]{u.id, bookId});
            e.device = device;
            e.downloadedVersion = b.version;
            b.downloads++;
            data.addProperty("accessKey", b64(accessKey));
            data.addProperty("secretKey", b64(randomText(40)));
            data.addProperty("bucketName", b64(seed.bucket));
            data.addProperty("bookPath", b64(b.path));
            data.addProperty("bookPassword", b64(b.password));
        } else if (decommission) {
            // every book of this coupon is released from this device, and its S3 keys revoked
            List<String> released = new ArrayList<>();
            for (Map.Entry<String, Entry> le : u.shelf.entrySet()) {
                if (le.getValue().coupon.equals(e.coupon)) {
                    le.getValue().device = null;
                    le.getValue().downloadedVersion = null;
                    released.add(le.getKey());
                }
            }
            grants.values().removeIf(g -> g[0].equals(u.id) && released.contains(g[1]));
            return ok(booksData(u, released));
        }
        return ok(data);
    }

    /** SetParentAccount, ParentLogin and UpdateParentControlSettings. */
    private JsonObject parentCall(String name, User u, JsonObject req) {
        String parent = str(req, "parent_username");
        String parentPassword = str(req, "parent_password");
        String own = str(req, "logged_in_userpassword");
        Boolean enabled = bool(req, "is_parental_control_enabled");
        Boolean signout = bool(req, "is_signout_enabled");
        if (parent == null || parentPassword == null) {
            return envelope(400, "parent_username and parent_password are required", null);
        }
        if (name.equals("SetParentAccount")) {
            if (own == null) return envelope(400, "logged_in_userpassword is required", null);
            if (!own.equals(u.password)) return envelope(1012, "Your password is not correct", null);
        }
        if (name.equals("UpdateParentControlSettings") && (enabled == null || signout == null)) {
            return envelope(400, "is_parental_control_enabled and is_signout_enabled are required", null);
        }
        parent = parent.trim();
        if (!parentPassword.equals(parents.get(parent))) return envelope(1013, "Wrong parent username or password", null);
        if (name.equals("SetParentAccount")) {
            u.parent = parent;
            u.parentalControl = true;
            u.signoutEnabled = false;
        } else if (!parent.equals(u.parent)) {
            return envelope(1014, "This parent account does not control this user", null);
        } else if (name.equals("UpdateParentControlSettings")) {
            u.parentalControl = enabled;
            u.signoutEnabled = enabled && signout;
        }
        JsonObject data = new JsonObject();
        data.add("parental_control", parentalJson(u));
        return ok(data);
    }

    // ------------------------------------------------------------------ JSON of the replies

    static JsonObject envelope(int status, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", status);
        o.addProperty("message", message);
        o.add("data", data);
        return o;
    }

    private static JsonObject ok(JsonElement data) {
        return envelope(200, "OK", data);
    }

    private JsonObject initData(User u, String token) {
        JsonObject user = new JsonObject();
        user.addProperty("id", u.id);
        user.addProperty("token", token);
        user.addProperty("username", u.username);
        user.addProperty("firstName", u.firstName);
        user.addProperty("middleName", u.middleName);
        user.addProperty("lastName", u.lastName);
        JsonObject data = booksData(u, new ArrayList<>(u.shelf.keySet()));
        data.add("user", user);
        data.add("parental_control", parentalJson(u));
        return data;
    }

    private JsonObject booksData(User u, List<String> ids) {
        JsonArray list = new JsonArray();
        for (String id : ids) {
            list.add(bookJson(books.get(id), u.shelf.get(id)));
        }
        JsonObject data = new JsonObject();
        data.add("books", list);
        return data;
    }

    /** Exactly model.Book's keys, dates in epoch seconds; never path or password. */
    private JsonObject bookJson(Book b, Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty("title", b.title);
        o.addProperty("id", b.id);
        o.addProperty("author", b.author);
        o.addProperty("version", b.version);
        o.addProperty("updateDate", date(b.updateDate));
        o.addProperty("cover", baseUrl + "/covers/" + b.id + ".png");
        o.addProperty("isBought", b.isBought);
        o.addProperty("book_description", b.description);
        o.addProperty("has_new_version", e.downloadedVersion != null && e.downloadedVersion < b.version);
        o.addProperty("group_id", e.coupon);
        o.addProperty("coupon", e.coupon);
        o.addProperty("offline_counter", b.offline_counter);
        o.addProperty("current_counter", 0);
        o.addProperty("publishingDate", date(b.publishingDate));
        o.addProperty("isbn", b.isbn);
        o.addProperty("rentalEndDate", e.rentalEnd);
        o.addProperty("transactionStartDate", e.start);
        o.addProperty("NumberOfDownloads", String.valueOf(b.downloads));
        o.addProperty("publisher", b.publisher);
        o.addProperty("size", b.zip.length < 1 << 20 ? String.format(Locale.ROOT, "%.1f KB", b.zip.length / 1024.0)
                : String.format(Locale.ROOT, "%.1f MB", b.zip.length / 1048576.0));
        o.addProperty("releaseNote", b.releaseNote);
        o.addProperty("publishOnWindowsApp", b.publishOnWindowsApp);
        return o;
    }

    private static JsonObject parentalJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("parent_username", u.parent);
        o.addProperty("is_parent_control_enabled", u.parent != null && u.parentalControl);
        o.addProperty("is_signout_enabled", u.parent != null && u.signoutEnabled);
        return o;
    }

    // ------------------------------------------------------------------ S3, covers, store page

    /** The object at path (/bucket/key), if accessKey was issued for that book. */
    synchronized S3Reply s3Object(String accessKey, String path) {
        // Only the access key is looked up here; real S3 also checks each request's signature,
        // which is made with the secret key. The secretKey that DownloadBook sends out is random
        // and never kept, so no signature is checked.
        String[] grant = accessKey == null ? null : grants.get(accessKey);
        if (grant == null) {
            return new S3Reply(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.", null);
        }
        String prefix = "/" + seed.bucket + "/";
        if (!path.startsWith(prefix)) return new S3Reply(404, "NoSuchBucket", "The specified bucket does not exist", null);
        for (Book b : books.values()) {
            if (b.path.equals(path.substring(prefix.length()))) {
                return b.id.equals(grant[1]) ? new S3Reply(200, null, null, b) : new S3Reply(403, "AccessDenied", "Access Denied", null);
            }
        }
        return new S3Reply(404, "NoSuchKey", "The specified key does not exist.", null);
    }

    synchronized byte[] cover(String bookId) {
        Book b = books.get(bookId);
        return b == null ? null : b.cover;
    }

    synchronized String storePage() {
        StringBuilder s = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Book store"
                + "</title></head>\n<body><h1>Book store (stand-in)</h1>\n<ul>\n");
        for (Book b : books.values()) {
            s.append("<li>").append(b.title).append(" - ").append(b.author).append("</li>\n");
        }
        return s.append("</ul></body></html>\n").toString();
    }

    // ------------------------------------------------------------------ helpers

    /** A request field as text; absent, null and "" (the client's ContentValues nulls) give null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        String s = e == null || !e.isJsonPrimitive() ? null : e.getAsString();
        return s == null || s.isEmpty() ? null : s;
    }

    private static Boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        String s = p.getAsString().trim();
        return s.equals("true") || s.equals("1") ? Boolean.TRUE : s.equals("false") || s.equals("0") ? Boolean.FALSE : null;
    }

    private static long date(String isoDate) {
        return isoDate == null ? 0 : LocalDate.parse(isoDate).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Compares dotted versions number by number ("1.0.5" > "1.0"). */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private String newToken(User u) {
        String token = randomText(32);
        tokens.put(token, u);
        return token;
    }

    private String randomText(int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        }
        return s.toString();
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
