// STAND-IN (not part of the app): the in-memory store of the backend stand-in server (BackendServer)
// and its public seeding helpers for tests and the start command. Accounts, tokens, profiles,
// magazines, albums, comments, likes, favourites, follows, chat, notices, drafts, activities,
// themes (magazine tags), music and uploads.
// Also magazineJson(mid), the magazine as the app last sent it.
// An event's join page only where one was given (setJoinUrl); the old version's
// magazines and Weibo account synced to an account (alvetia/upgrade.json, weibo/upgrade.json).
package standin;

import static standin.BackendJson.a;
import static standin.BackendJson.o;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendStore {
    public static final String API = "http://api.app.example:6060/";
    public static final String CDN = "http://cdn.app.example/";
    /** The SMS code mobile/verify.json "sends"; register/retrieve/change accept only it. */
    public static final String SMS_CODE = "123456";
    public static final int PAGE_SIZE = 10;
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    static final class User {
        String uid, phone = "", password = "", nick, avatar = CDN + "default_avatar.png", background = CDN + "default_bg.jpg",
                signature = "", sex = "30", link = "";
        int type = 10; // 10 person, 20 business
        long created = now();
        final Map<String, String> sns = new LinkedHashMap<>(); // type 10/20/30 -> sns id
        final List<Object> snsFriends = new ArrayList<>(); // from upload/sns_upload.json
    }

    static final class Mag {
        String mid, kind, uid, title = "", cover = CDN + "app_magazine_default.png", json, music = "";
        boolean draft;
        long created = now(), updated = created;
        int views;
        final List<String> tags = new ArrayList<>(), aids = new ArrayList<>();
    }

    static final class Album {
        String id, uid, name;
        long created = now();
        final List<String> mids = new ArrayList<>();
    }

    /** A comment or a like. */
    static final class Event {
        int pid;
        String mid, uid, text = "", atid = "", atpos = "";
        long time = now();
    }

    static final class Msg {
        int pid;
        String from, to, content;
        long time = now();
        boolean read;
    }

    static final class Act {
        String aid, name, uid, image = CDN + "activity.jpg", logo = CDN + "activity_logo.png", awards = "", partake = "",
                highlight = "", status = "10", join = "";
        long created = now();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new LinkedHashMap<>(); // token -> uid
    final Map<String, Mag> mags = new LinkedHashMap<>();
    final Map<String, Album> albums = new LinkedHashMap<>();
    final List<Event> comments = new ArrayList<>(), likes = new ArrayList<>();
    final Map<String, Map<String, Long>> favorites = new LinkedHashMap<>(); // uid -> mid -> time
    final Map<String, Map<String, Long>> following = new LinkedHashMap<>(); // uid -> followed uid -> time
    final List<Msg> messages = new ArrayList<>();
    final Map<String, Long> cleared = new LinkedHashMap<>(); // uid:function -> time of notify/clear
    final Map<String, Act> acts = new LinkedHashMap<>();
    final List<String> themes = new ArrayList<>(); // theme (tag) names, hottest first
    final Map<String, List<Object>> music = new LinkedHashMap<>(); // category -> [{n,u}]
    final Map<String, byte[]> files = new LinkedHashMap<>(); // upload key -> bytes
    final Map<String, String> codes = new LinkedHashMap<>(); // mobile -> sms code
    final Map<String, List<String>> synced = new LinkedHashMap<>(); // uid -> the old version's magazine urls
    final Map<String, String> weibo = new LinkedHashMap<>(); // the old version's Weibo userid -> uid
    final List<Object> feedback = new ArrayList<>(), complaints = new ArrayList<>();
    final List<String> log = new ArrayList<>();
    Map<String, Object> version, launcher;
    int seq = 1000;
    private static long lastNow;

    /** Milliseconds, strictly increasing, so events and notify/clear never share a time. */
    static synchronized long now() { return lastNow = Math.max(lastNow + 1, System.currentTimeMillis()); }
    static String fmt(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)); }
    int next() { return ++seq; }

    // ---------------------------------------------------------------- public seeding API

    /** Clears everything and puts back the default music list. */
    public synchronized void reset() {
        users.clear(); tokens.clear(); mags.clear(); albums.clear(); comments.clear(); likes.clear();
        favorites.clear(); following.clear(); messages.clear(); cleared.clear(); acts.clear(); themes.clear();
        music.clear(); files.clear(); codes.clear(); synced.clear(); weibo.clear(); feedback.clear(); complaints.clear(); log.clear();
        version = null; launcher = null; seq = 1000;
        addMusic("轻音乐", "Morning", CDN + "music/morning.mp3");
        addMusic("轻音乐", "Rain", CDN + "music/rain.mp3");
        addMusic("流行", "Summer", CDN + "music/summer.mp3");
    }

    /** A mobile account; returns its uid (also its username). */
    public synchronized String addUser(String phone, String password, String nick) {
        User u = new User();
        u.uid = String.valueOf(next());
        u.phone = phone == null ? "" : phone;
        u.password = password == null ? "" : password;
        u.nick = nick == null ? "user" + u.uid : nick;
        users.put(u.uid, u);
        return u.uid;
    }

    /** An account made by a Sina/QQ/WeChat sign-in: snsType 20 Sina, 30 QQ, 10 WeChat. */
    public synchronized String addSnsUser(String snsType, String snsId, String nick) {
        String uid = addUser("", "", nick);
        users.get(uid).sns.put(snsType, snsId);
        return uid;
    }

    /** 10 = person (GuestActivity), 20 = business (BusinessActivity). */
    public synchronized void setUserType(String uid, int type) { user(uid).type = type; }

    public synchronized void setProfile(String uid, String signature, String sex, String avatarUrl) {
        User u = user(uid);
        if (signature != null) u.signature = signature;
        if (sex != null) u.sex = sex;
        if (avatarUrl != null) u.avatar = avatarUrl;
    }

    /** A new token for the user, as a login would give; returns the token. */
    public synchronized String login(String uid) {
        user(uid);
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, uid);
        return t;
    }

    /** A published magazine; kind "classic" or "dynamic"; returns its mid. */
    public synchronized String addMagazine(String uid, String title, String kind) { return putMag(null, uid, kind, null, title, false).mid; }
    public synchronized String addDraft(String uid, String title, String kind) { return putMag(null, uid, kind, null, title, true).mid; }

    /** An activity (event) run by a business user; returns its aid. */
    public synchronized String addActivity(String businessUid, String name, String awards) {
        Act a = new Act();
        a.aid = String.valueOf(next());
        a.uid = businessUid;
        a.name = name;
        a.awards = awards == null ? "" : awards;
        a.partake = "发布带活动标签的微杂志即可参与";
        acts.put(a.aid, a);
        return a.aid;
    }

    /** Gives the event a join page (activity/detail.json's joinUrl), which the app opens instead of its own join path. */
    public synchronized void setJoinUrl(String aid, String url) { acts.get(aid).join = url; }

    public synchronized void joinActivity(String aid, String mid) { if (!mag(mid).aids.contains(aid)) mag(mid).aids.add(aid); }

    /** A theme is a tag; the magazines given get the tag. */
    public synchronized void addTheme(String name, String... mids) {
        if (!themes.contains(name)) themes.add(name);
        for (String m : mids) if (!mag(m).tags.contains(name)) mag(m).tags.add(name);
    }

    public synchronized String addAlbum(String uid, String name, String... mids) {
        Album al = new Album();
        al.id = String.valueOf(next());
        al.uid = uid;
        al.name = name;
        for (String m : mids) al.mids.add(m);
        albums.put(al.id, al);
        return al.id;
    }

    public synchronized void follow(String from, String to) { following.computeIfAbsent(from, k -> new LinkedHashMap<>()).put(to, now()); }

    public synchronized void like(String uid, String mid) {
        if (liked(uid, mid)) return;
        Event e = new Event();
        e.pid = next(); e.mid = mid; e.uid = uid;
        likes.add(e);
    }

    public synchronized void favorite(String uid, String mid) { favorites.computeIfAbsent(uid, k -> new LinkedHashMap<>()).put(mid, now()); }

    public synchronized int comment(String uid, String mid, String text) {
        Event e = new Event();
        e.pid = next(); e.mid = mid; e.uid = uid; e.text = text;
        comments.add(e);
        return e.pid;
    }

    public synchronized int sendMessage(String from, String to, String text) {
        Msg m = new Msg();
        m.pid = next(); m.from = from; m.to = to; m.content = text;
        messages.add(m);
        return m.pid;
    }

    public synchronized void addMusic(String category, String name, String url) {
        music.computeIfAbsent(category, k -> new ArrayList<>()).add(o("n", name, "u", url));
    }

    /** Makes version/update.json offer an update (the app then shows its update dialog). */
    public synchronized void setUpdate(String apkUrl, String releaseNote) {
        version = apkUrl == null ? null : o("download", apkUrl, "release_note", releaseNote == null ? "" : releaseNote);
    }

    public synchronized void setLauncher(String picture, String front) {
        launcher = picture == null ? null : o("picture", picture, "front", front == null ? picture : front);
    }

    /** Stores a file as if uploaded to Qiniu; served at http://cdn.app.example/<key>. */
    public synchronized void putFile(String key, byte[] data) { files.put(key, data); }
    public synchronized byte[] getFile(String key) { return files.get(key); }

    /** The last code sent to this mobile by mobile/verify.json, or null. */
    public synchronized String smsCode(String mobile) { return codes.get(mobile); }

    public synchronized String uidOfPhone(String phone) { for (User u : users.values()) if (u.phone.equals(phone)) return u.uid; return null; }

    public synchronized String nick(String uid) { return user(uid).nick; }
    public synchronized boolean follows(String from, String to) { return following.getOrDefault(from, Map.of()).containsKey(to); }

    public synchronized boolean liked(String uid, String mid) {
        for (Event e : likes) if (e.mid.equals(mid) && e.uid.equals(uid)) return true;
        return false;
    }

    public synchronized boolean favorited(String uid, String mid) { return favorites.getOrDefault(uid, Map.of()).containsKey(mid); }

    public synchronized List<String> magazineIds(String uid, boolean drafts) {
        List<String> l = new ArrayList<>();
        for (Mag m : mags.values()) if (m.uid.equals(uid) && m.draft == drafts) l.add(m.mid);
        return l;
    }

    public synchronized String magazineTitle(String mid) { return mag(mid).title; }
    /** The magazine as the app last sent it (publish/*.json's "magazine"), drafts included. */
    public synchronized String magazineJson(String mid) { return mag(mid).json; }

    /** The web page url of a magazine, e.g. http://api.app.example:6060/pages/user_dynamic/view.html?mid=dynamic_1001 */
    public synchronized String magazineUrl(String mid) { return url(mag(mid)); }

    /** The old version's magazine urls synced to the account, in the order synced. */
    public synchronized List<String> syncedMagazines(String uid) { return new ArrayList<>(synced.getOrDefault(uid, List.of())); }
    /** The account the old version's Weibo account was synced to, or null. */
    public synchronized String weiboAccount(String weiboUserid) { return weibo.get(weiboUserid); }

    /** Texts of the chat between two users, oldest first. */
    public synchronized List<String> chat(String a, String b) {
        List<String> l = new ArrayList<>();
        for (Msg m : messages) if ((m.from.equals(a) && m.to.equals(b)) || (m.from.equals(b) && m.to.equals(a))) l.add(m.content);
        return l;
    }

    /** Requests seen, newest last: "METHOD host/path params". */
    public synchronized List<String> requests() { return new ArrayList<>(log); }

    // ---------------------------------------------------------------- internals

    User user(String uid) { User u = uid == null ? null : users.get(uid); if (u == null) throw new BackendApi.Err(2002, "用户不存在"); return u; }

    Mag mag(String mid) { Mag m = mid == null ? null : mags.get(mid); if (m == null) throw new BackendApi.Err(2001, "杂志不存在"); return m; }

    void deleteMag(Mag m) {
        mags.remove(m.mid);
        favorites.values().forEach(f -> f.remove(m.mid));
        albums.values().forEach(al -> al.mids.remove(m.mid));
        likes.removeIf(e -> e.mid.equals(m.mid));
        comments.removeIf(e -> e.mid.equals(m.mid));
    }

    static String url(Mag m) { return API + "pages/user_" + m.kind + "/view.html?mid=" + m.mid; }

    /** Creates or updates a magazine from the app's Gson JSON (or from a title for seeding). */
    @SuppressWarnings("unchecked")
    Mag putMag(String mid, String uid, String kind, String json, String title, boolean draft) {
        Mag m = mid == null ? null : mags.get(mid);
        if (m == null) {
            m = new Mag();
            m.kind = "classic".equals(kind) ? "classic" : "dynamic";
            m.mid = m.kind + "_" + next();
            m.uid = uid;
            mags.put(m.mid, m);
        }
        m.draft = draft;
        m.updated = now();
        Object j = BackendJson.tryParse(json);
        if (j instanceof Map) {
            Map<String, Object> jm = (Map<String, Object>) j;
            m.title = BackendJson.str(jm, "title");
            Object c = jm.get("cover");
            String cover = c instanceof Map ? BackendJson.str(c, "img", "url") : c == null ? "" : c.toString();
            if (!cover.isEmpty()) m.cover = cover;
            m.music = BackendJson.str(jm, "bgMusic");
            if (jm.get("tag") instanceof List) {
                m.tags.clear();
                for (Object t : (List<Object>) jm.get("tag")) {
                    m.tags.add(String.valueOf(t));
                    if (!themes.contains(String.valueOf(t))) themes.add(String.valueOf(t));
                }
            }
            if (jm.get("activity") instanceof List) {
                m.aids.clear();
                for (Object ac : (List<Object>) jm.get("activity")) {
                    String aid = BackendJson.str(ac, "aid");
                    if (acts.containsKey(aid)) m.aids.add(aid);
                }
            }
            jm.put("mid", m.mid);
            m.json = BackendJson.write(jm);
        } else { m.title = title == null ? "" : title; m.json = BackendJson.write(defaultJson(m)); }
        return m;
    }

    static Map<String, Object> defaultJson(Mag m) {
        if (m.kind.equals("classic"))
            return o("title", m.title, "bgMusic", "", "cover", o("img", o("url", m.cover)), "appVersion", "40", "mid", m.mid,
                    "end", "", "bgClassic", "", "style", "classic", "pages", a(o("url", CDN + "page1.jpg", "description", m.title)),
                    "tag", a(), "activity", a());
        Map<String, Object> page = o("animation", 0, "bgcolor", "#ffffff", "bgimage", "", "index", 0, "name", "p1", "pagestyle", 1,
                "pagetype", 1, "footfg", "", "footbg", "", "tumo", "", "cover", m.cover,
                "picture", a(o("type", 1, "url", m.cover, "x1", "0", "y1", "0", "w", "640", "h", "640", "style", 0, "seq", "1")),
                "paragraph", a(o("txt", m.title, "x", "20", "y", "700", "w", "600", "h", "80", "size", 32, "color", "#333333",
                        "font", "", "seq", "2", "align", 1, "rowmax", 2)),
                "shape", a());
        return o("title", m.title, "bgMusic", "", "cover", m.cover, "appVersion", "40", "mid", m.mid, "style", "dynamic",
                "tag", a(), "activity", a(), "pages", a(page));
    }
}
