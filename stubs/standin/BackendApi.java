// STAND-IN (not part of the app): the endpoints of the backend stand-in server (BackendServer): one
// dispatch table answering every backend path the app calls from the in-memory store.
// The app's conventions: errors {"error":..,"error_code":..} (1003 = not logged in), lists
// {"list":[..]} (key always present), paging "page" from 1, writes {"result":"ok","txt_msg":..}.
// The parsers of com.lz.social.model are missing from the app's tree, so items carry the keys of the
// fields the screens read, with aliases where the readers disagree.
// activity/detail.json's hotList/newList are a whole first page (PAGE_SIZE).
// Template pages' picture and paragraph places are fractions of the page (PageViewFragment, MagazineEditActivity).
// message/session.json's flag_receive is "0" while the session has unread messages (the app's unread mark).
// alvetia/upgrade.json and weibo/upgrade.json keep what they sync; joinUrl only where given;
// the join page calls no bridge (SimpleWebView, which shows it, registers none).
package standin;

import static standin.BackendJson.a;
import static standin.BackendJson.o;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public class BackendApi extends BackendStore {

    /** An error answer; the message goes to the client as "error". */
    static final class Err extends RuntimeException {
        final int code;

        Err(int code, String msg) { super(msg); this.code = code; }
    }

    static final class Html {
        final String text;

        Html(String text) { this.text = text; }
    }

    static final class Req {
        String method, path, host, uid, token;
        final Map<String, String> p = new LinkedHashMap<>();

        /** Param value; "" when absent or sent as the text "null" (a null Bundle value). */
        String p(String k) { String v = p.get(k); return v == null || v.equals("null") ? "" : v.trim(); }

        boolean has(String k) { return !p(k).isEmpty(); }
    }

    interface Route {
        Object run(Req r) throws Exception;
    }

    final Map<String, Route> routes = new LinkedHashMap<>();
    void on(String paths, Route r) { for (String p : paths.split("\\|")) routes.put(p, r); }

    // ---------------------------------------------------------------- helpers

    static String me(Req r) { if (r.uid == null) throw new Err(1003, "请先登录"); return r.uid; }

    static Map<String, Object> ok(String msg) { return o("result", "ok", "txt_msg", msg); }

    static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) { return 0; }
    }

    static int page(Req r) { return Math.max(1, num(r.p("page"))); }

    static <T> List<T> pg(List<T> l, Req r) {
        int from = (page(r) - 1) * PAGE_SIZE;
        return from >= l.size() ? new ArrayList<>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + PAGE_SIZE)));
    }

    /** {"list":[page of all, each mapped by f]}. */
    static <T> Map<String, Object> listOf(List<T> all, Req r, Function<T, Object> f) {
        List<Object> l = new ArrayList<>();
        for (T t : pg(all, r)) l.add(f.apply(t));
        return o("list", l);
    }

    static String[] ids(Req r, String... keys) { for (String k : keys) if (r.has(k)) return r.p(k).split("\\s*,\\s*"); return new String[0]; }

    static String cdn(String keyOrUrl) { return keyOrUrl.startsWith("http") ? keyOrUrl : CDN + keyOrUrl; }

    /** A token of Qiniu's form (ak:sign:base64(policy)) that qiniu-android-sdk can parse. */
    static String qiniuToken() {
        Base64.Encoder e = Base64.getUrlEncoder();
        String policy = "{\"scope\":\"bravilin\",\"deadline\":" + (now() / 1000 + 3600) + "}";
        // Unlike a real Qiniu upload token, whose middle part is the URL-safe Base64 HMAC-SHA1 of
        // the encoded policy under a secret key, the sign here is fixed text, so only the form is
        // right.
        return "standin:" + e.encodeToString("sign".getBytes()) + ":" + e.encodeToString(policy.getBytes(StandardCharsets.UTF_8));
    }

    /** "10" me follows, "50" both follow, "20" not following. */
    String rel(String me, String other) { return me == null || !follows(me, other) ? "20" : follows(other, me) ? "50" : "10"; }

    List<String> fansOf(String uid) {
        List<String> l = new ArrayList<>();
        following.forEach((from, to) -> { if (to.containsKey(uid) && users.containsKey(from)) l.add(from); });
        l.sort(Comparator.comparing((String f) -> following.get(f).get(uid)).reversed());
        return l;
    }

    List<String> focusOf(String uid) {
        List<String> l = new ArrayList<>(following.getOrDefault(uid, Map.of()).keySet());
        l.removeIf(t -> !users.containsKey(t));
        l.sort(Comparator.comparing((String t) -> following.get(uid).get(t)).reversed());
        return l;
    }

    int likeCount(String mid) { return (int) likes.stream().filter(e -> e.mid.equals(mid)).count(); }
    int commentCount(String mid) { return (int) comments.stream().filter(e -> e.mid.equals(mid)).count(); }
    int favCount(String mid) { return (int) favorites.values().stream().filter(f -> f.containsKey(mid)).count(); }

    /** Published magazines matching f, newest first. */
    List<Mag> pub(Predicate<Mag> f) {
        List<Mag> l = new ArrayList<>();
        for (Mag m : mags.values()) if (!m.draft && f.test(m)) l.add(m);
        l.sort(Comparator.comparingLong((Mag m) -> m.updated).thenComparing(m -> m.mid).reversed());
        return l;
    }

    /** Published magazines matching f, hottest first. */
    List<Mag> hot(Predicate<Mag> f) {
        List<Mag> l = pub(f);
        l.sort(Comparator.comparingInt((Mag m) -> m.views + 5 * likeCount(m.mid) + 3 * commentCount(m.mid)).reversed());
        return l;
    }

    List<Event> newest(List<Event> l, Predicate<Event> f) {
        List<Event> r = new ArrayList<>();
        for (Event e : l) if (f.test(e) && mags.containsKey(e.mid) && users.containsKey(e.uid)) r.add(e);
        r.sort(Comparator.comparingInt((Event e) -> e.pid).reversed());
        return r;
    }

    /** Someone else's comment/like on a magazine of uid. */
    boolean onMine(Event e, String uid) { return !e.uid.equals(uid) && mags.get(e.mid).uid.equals(uid); }
    boolean aboutMe(Event e, String uid) { return onMine(e, uid) || (e.atid.equals(uid) && !e.uid.equals(uid)); }

    Map<String, Object> mini(String uid) { User u = user(uid); return o("uid", u.uid, "nick", u.nick, "avatar", u.avatar); }

    Map<String, Object> userJ(String uid, String viewer, Object... extra) {
        User u = user(uid);
        String rel = rel(viewer, uid);
        Map<String, Object> j = o("uid", u.uid, "userid", u.uid, "userId", u.uid, "bravilinId", u.uid, "nick", u.nick,
                "nickName", u.nick, "name", u.nick, "avatar", u.avatar, "avatarUrl", u.avatar, "signature", u.signature, "sex", u.sex,
                "relation", rel, "focused", rel.equals("20") ? "0" : "1", "attention", rel.equals("50") ? "20" : rel.equals("10") ? "10" : "0");
        j.putAll(o(extra));
        return j;
    }

    /** A magazine with the keys of every list reader (HotItem, MarqueeItem, PostInfo, CollectItem, DynamicFriend, ...). */
    Map<String, Object> magJ(Mag m, Object... extra) {
        User u = user(m.uid);
        String url = url(m);
        int lk = likeCount(m.mid), cm = commentCount(m.mid), fv = favCount(m.mid);
        Map<String, Object> j = o("mid", m.mid, "id", m.mid, "title", m.title, "imageUrl", m.cover, "imagePath", m.cover, "cover", m.cover,
                "coverURL", m.cover, "url", url, "path", url, "click", url, "date", fmt(m.updated), "viewCount", m.views,
                "browse", "" + m.views, "favoriteCount", fv, "favorCount", fv, "flCount", lk, "likeCount", lk, "like", "" + lk,
                "commentCount", cm, "plCount", cm, "comment", "" + cm, "uid", u.uid, "userId", u.uid, "authorId", u.uid,
                "authorUid", u.uid, "nick", u.nick, "nickName", u.nick, "authorName", u.nick, "avatar", u.avatar, "avatarPath", u.avatar,
                "authorAvatar", u.avatar, "authorBgUrl", u.background, "tag", m.tags.isEmpty() ? "" : m.tags.get(0),
                "share_date", fmt(m.updated));
        j.putAll(o(extra));
        return j;
    }

    Map<String, Object> actJ(Act a) {
        int n = pub(m -> m.aids.contains(a.aid)).size();
        return o("aid", a.aid, "id", a.aid, "activityid", a.aid, "activityId", a.aid, "name", a.name, "title", a.name, "subject", a.name,
                "imageUrl", a.image, "cover", a.image, "logoUrl", a.logo, "status", a.status, "total", n, "joinCount", n,
                "date", fmt(a.created), "businessUid", a.uid);
    }

    Map<String, Object> commentJ(Event e) {
        User u = user(e.uid);
        return o("pid", "" + e.pid, "uid", u.uid, "nick", u.nick, "avatar", u.avatar, "date", fmt(e.time), "comment", e.text,
                "atid", e.atid, "atnick", users.containsKey(e.atid) ? users.get(e.atid).nick : "", "atpos", e.atpos);
    }

    Map<String, Object> likerJ(Event e, String viewer) {
        User u = user(e.uid);
        return o("uid", u.uid, "nick", u.nick, "avatar", u.avatar, "focused", viewer != null && follows(viewer, u.uid) ? "1" : "0");
    }

    static Map<String, Object> chatJ(Msg m) {
        return o("pid", m.pid, "content", m.content, "create_time", fmt(m.time), "fromid", m.from, "toid", m.to);
    }

    Map<String, Object> notice(String type, Event e, String desc) {
        Mag m = mags.get(e.mid);
        return o("type", type, "userid", e.uid, "nick", user(e.uid).nick, "avatar", user(e.uid).avatar, "cover", m.cover, "mid", m.mid,
                "click", url(m), "description", desc, "comment", e.text, "like", "" + likeCount(m.mid), "post_time", fmt(e.time));
    }

    Map<String, Object> counts(String uid) {
        long f = cleared.getOrDefault(uid + ":10", 0L), c = cleared.getOrDefault(uid + ":20", 0L), l = cleared.getOrDefault(uid + ":30", 0L);
        return o("comments", newest(comments, e -> e.time > c && aboutMe(e, uid)).size(),
                "likes", newest(likes, e -> e.time > l && onMine(e, uid)).size(),
                "fans", (int) fansOf(uid).stream().filter(x -> following.get(x).get(uid) > f).count(),
                "messages", (int) messages.stream().filter(m -> m.to.equals(uid) && !m.read).count());
    }

    Map<String, Object> loginResult(User u, boolean isNew) {
        Map<String, Object> p = o("uid", u.uid, "username", u.uid, "nick", u.nick, "avatar", u.avatar, "signature", u.signature,
                "sex", u.sex, "type", "" + u.type, "background", u.background, "mobile", u.phone);
        String n = isNew ? "1" : "0";
        return o("profile", p, "user", p, "token", login(u.uid), "imagebase", CDN, "imageBase", CDN, "new_user", n, "newUser", n);
    }

    void checkCode(String mobile, String code) { if (mobile.isEmpty() || !code.equals(codes.get(mobile))) throw new Err(1005, "验证码不正确"); }

    Album myAlbum(Req r) { Album al = albums.get(r.p("albumid")); if (al == null || !al.uid.equals(me(r))) throw new Err(2005, "专辑不存在"); return al; }

    List<Msg> conv(String a, String b) {
        List<Msg> l = new ArrayList<>();
        for (Msg m : messages) if ((m.from.equals(a) && m.to.equals(b)) || (m.from.equals(b) && m.to.equals(a))) l.add(m);
        l.sort(Comparator.comparingInt(m -> m.pid));
        return l;
    }

    static Map<String, Object> pageData(String pid, String name, String category, int seq) {
        return pageData(pid, name, category, seq, 1, 1);
    }

    /** A template page: pagetype 1 has one picture; 2 to 4 (a row of pictures in one frame, edited apart) have several. */
    static Map<String, Object> pageData(String pid, String name, String category, int seq, int pagetype, int pictures) {
        List<Object> picture = new ArrayList<>();
        for (int i = 1; i <= pictures; i++)
            picture.add(o("type", 1, "url", CDN + "tpl/" + pid + "_" + i + ".png", "x1", "0", "y1", "0", "w", "1", "h", "0.5", "style", 0,
                    "bw", 0, "bc", "", "seq", "" + i, "speed", "", "degree", 0));
        return o("pid", pid, "version", "1", "cover", CDN + "tpl/" + pid + ".png", "name", name, "pagetype", pagetype, "pagestyle", seq,
                "footfg", "", "footbg", "", "tumo", "", "animation", 0, "bgcolor", "#ffffff", "bgimage", "", "category", category, "seq", seq,
                "picture", picture,
                "paragraph", a(o("txt", name, "url1", CDN + "tpl/" + pid + "_t.png", "degree", 0, "rows", 1, "max", 20, "font", "", "size", 30,
                        "color", "#333333", "type", 0, "style", 0, "x", "0.05", "y", "0.55", "w", "0.9", "h", "0.06", "seq", "" + (pictures + 1),
                        "align", 1, "maxw", 600, "speed", "", "rowmax", 20)),
                "shape", a());
    }

    // ---------------------------------------------------------------- the dispatch table

    {
        // ---- session, account, app
        on("user/status.json", r -> {
            String uid = r.uid != null ? r.uid : tokens.get(r.p("token"));
            if (uid == null || (r.has("username") && !uid.equals(r.p("username")))) throw new Err(1003, "登录已失效，请重新登录");
            return o("result", "ok", "uid", uid);
        });
        on("user/login_bravilin.json|user/login_app.json", r -> {
            String uid = r.has("mobile") ? uidOfPhone(r.p("mobile")) : null;
            if (uid == null) throw new Err(1002, "该手机号未注册");
            if (!user(uid).password.equals(r.p("password"))) throw new Err(1001, "密码不正确");
            return loginResult(user(uid), false);
        });
        on("user/register_bravilin.json|user/register_app.json", r -> {
            checkCode(r.p("mobile"), r.p("identifying"));
            if (uidOfPhone(r.p("mobile")) != null) throw new Err(1004, "该手机号已注册");
            if (!r.has("password")) throw new Err(1006, "请输入密码");
            return loginResult(user(addUser(r.p("mobile"), r.p("password"), r.has("nick") ? r.p("nick") : null)), true);
        });
        on("user/register_sns.json|user/login_sns.json", r -> {
            String type = r.p("type"), id = r.p("sns_id");
            if (id.isEmpty()) throw new Err(1006, "缺少第三方账号");
            for (User u : users.values()) if (id.equals(u.sns.get(type))) return loginResult(u, false);
            User u = user(addSnsUser(type, id, r.has("nick") ? r.p("nick") : null));
            if (r.has("avatar")) u.avatar = cdn(r.p("avatar"));
            if (r.has("sex")) u.sex = r.p("sex");
            return loginResult(u, true);
        });
        on("upload/sns_upload.json", r -> {
            User u = user(me(r));
            Object l = BackendJson.get(BackendJson.tryParse(r.p("import_data")), "list");
            if (!(l instanceof List)) throw new Err(3001, "import_data 格式不正确");
            for (Object f : (List<?>) l) {
                u.snsFriends.removeIf(g -> BackendJson.str(g, "snsid").equals(BackendJson.str(f, "snsid")));
                u.snsFriends.add(f);
            }
            return ok("导入成功");
        });
        on("user/logout.json", r -> { if (r.token != null) tokens.remove(r.token); return ok("已退出"); });
        on("version/update.json", r -> o("launcher", launcher, "version", version,
                "advertise", o("appid", "", "adv1", "0", "adv2", "0", "adv3", "0", "adv4", "0", "adv5", "0", "adv6", "0", "adshow", "0")));
        on("notify/polling.json", r -> {
            long t = r.p("last_time").matches("\\d+") ? Long.parseLong(r.p("last_time")) : 0;
            String uid = r.uid;
            Map<String, Object> c = uid == null ? o("comments", 0, "likes", 0, "fans", 0, "messages", 0) : counts(uid);
            boolean feed = uid != null && !pub(m -> m.updated > t && follows(uid, m.uid)).isEmpty();
            boolean notice = (Integer) c.get("comments") + (Integer) c.get("likes") + (Integer) c.get("fans") > 0;
            return o("activity_flag", acts.values().stream().anyMatch(a -> a.created > t) ? "1" : "0", "feed_flag", feed ? "1" : "0",
                    "message_flag", (Integer) c.get("messages") > 0 ? "1" : "0", "notify_flag", notice ? "1" : "0", "last_time", now());
        });
        on("alvetia/upgrade.json", r -> { // an old version's local magazine, kept under the account
            String uid = me(r);
            if (!r.has("url")) throw new Err(1015, "缺少微杂志地址");
            List<String> l = synced.computeIfAbsent(uid, k -> new ArrayList<>());
            if (l.contains(r.p("url"))) return ok("已同步");
            l.add(r.p("url"));
            return ok("同步成功");
        });
        on("weibo/upgrade.json", r -> { // the old version's Weibo account, linked to the account
            String uid = me(r);
            if (!r.has("userid")) throw new Err(1016, "缺少微博账号");
            return ok(weibo.putIfAbsent(r.p("userid"), uid) == null ? "同步成功" : "已同步");
        });
        on("upload/token.json", r -> {
            if (r.uid == null && !"weizazhi".equals(r.p("function"))) throw new Err(1003, "请先登录"); // UploadPic2QiNiu sends no auth
            return o("token", qiniuToken(), "expire", 3600, "base", CDN);
        });
        on("user/feedback.json", r -> {
            if (r.p("feedback").length() < 5) throw new Err(1010, "反馈内容至少5个字");
            feedback.add(o("uid", r.uid, "feedback", r.p("feedback"), "time", fmt(now())));
            return ok("感谢您的反馈");
        });
        on("profile/update.json", r -> {
            User u = user(me(r));
            if (r.has("nick")) u.nick = r.p("nick");
            if (r.p.containsKey("signature")) u.signature = r.p("signature");
            if (r.has("sex")) u.sex = r.p("sex");
            if (r.has("avatar")) u.avatar = cdn(r.p("avatar"));
            if (r.has("background")) u.background = cdn(r.p("background"));
            return ok("修改成功");
        });
        on("mobile/verify.json", r -> { // function 10 register, 20 bind, 30 retrieve
            String mob = r.p("mobile"), f = r.p("function"), owner = uidOfPhone(mob);
            if (!mob.matches("\\d{11}")) throw new Err(1007, "手机号格式不正确");
            if (f.equals("20")) me(r);
            if ((f.equals("10") || f.equals("20")) && owner != null) throw new Err(1004, "该手机号已注册");
            if (f.equals("30") && owner == null) throw new Err(1002, "该手机号未注册");
            codes.put(mob, SMS_CODE);
            return ok("验证码已发送");
        });
        on("mobile/change.json", r -> {
            User u = user(me(r));
            String mob = r.p("new_mobile"), owner = uidOfPhone(mob);
            checkCode(mob, r.p("identifying"));
            if (owner != null && !owner.equals(u.uid)) throw new Err(1004, "该手机号已注册");
            u.phone = mob;
            if (r.has("new_password")) u.password = r.p("new_password");
            return ok("绑定成功");
        });
        on("password/reset.json", r -> {
            User u = user(me(r));
            if (!u.password.isEmpty() && !u.password.equals(r.p("current_password"))) throw new Err(1008, "原密码不正确");
            if (!r.has("new_password")) throw new Err(1006, "请输入新密码");
            u.password = r.p("new_password");
            return ok("密码已修改");
        });
        on("password/retrieve.json", r -> {
            String uid = uidOfPhone(r.p("mobile"));
            if (uid == null) throw new Err(1002, "该手机号未注册");
            checkCode(r.p("mobile"), r.p("identifying"));
            if (!r.has("password")) throw new Err(1006, "请输入密码");
            user(uid).password = r.p("password");
            return ok("密码已重置");
        });
        on("user/sns_bindings.json", r -> {
            User u = user(me(r));
            List<Object> l = new ArrayList<>();
            for (String t : new String[] {"10", "20", "30"}) l.add(o("type", num(t), "status", u.sns.containsKey(t) ? 1 : 0, "accountId", u.sns.getOrDefault(t, "")));
            l.add(o("type", 40, "status", u.phone.isEmpty() ? 0 : 1, "accountId", u.phone));
            return o("list", l);
        });
        on("user/bind_sns.json", r -> { // action 0 bind, 1 unbind
            User u = user(me(r));
            String type = r.p("type"), id = r.p("sns_id");
            if ("1".equals(r.p("action"))) return ok(u.sns.remove(type) == null ? "未绑定" : "解绑成功");
            for (User x : users.values()) if (x != u && id.equals(x.sns.get(type))) throw new Err(1009, "该账号已绑定其他用户");
            u.sns.put(type, id);
            return ok("绑定成功");
        });

        // ---- square
        on("magazine/marquee.json", r -> listOf(hot(m -> true), new Req(), m -> magJ(m)));
        on("magazine/hot.json", r -> {
            List<Mag> all = hot(m -> true); // type 10 = a full-width landscape row; others go two per row
            return listOf(all, r, m -> magJ(m, "type", all.indexOf(m) % 5 == 0 ? 10 : 20, "itemType", all.indexOf(m) % 5 == 0 ? 10 : 20));
        });
        on("magazine/theme.json", r -> {
            List<String> ts = new ArrayList<>(themes);
            ts.removeIf(t -> pub(m -> m.tags.contains(t)).isEmpty());
            List<Object> l = new ArrayList<>();
            for (String t : pg(ts, r)) for (Mag m : hot(m -> m.tags.contains(t)).subList(0, Math.min(3, pub(m -> m.tags.contains(t)).size())))
                l.add(magJ(m, "themeId", t, "themeName", t, "tag", t));
            return o("list", l);
        });
        on("theme/more.json", r -> listOf(hot(m -> m.tags.contains(r.p("theme"))), r, m -> magJ(m, "themeId", r.p("theme"), "themeName", r.p("theme"), "tag", r.p("theme"))));
        on("magazine/ranking.json", r -> {
            List<Mag> all = pub(m -> true);
            all.sort(Comparator.comparingInt((Mag m) -> m.views).reversed());
            return listOf(all, r, m -> magJ(m));
        });
        on("magazine/daren_new.json", r -> { // one object that must contain "nick"
            String best = null;
            int score = -1;
            for (User u : users.values()) {
                int s = pub(m -> m.uid.equals(u.uid)).size() * 10 + fansOf(u.uid).size();
                if (s > score) { score = s; best = u.uid; }
            }
            return best == null ? o("uid", "", "userId", "", "nick", "", "nickName", "", "avatarUrl", "", "signature", "") : userJ(best, r.uid);
        });
        on("magazine/search.json", r -> listOf(pub(m -> m.title.toLowerCase().contains(r.p("searchkey").toLowerCase())
                || m.tags.contains(r.p("searchkey"))), r, m -> magJ(m)));
        on("author/search.json", r -> {
            List<String> found = new ArrayList<>();
            for (User u : users.values()) if (u.nick.toLowerCase().contains(r.p("searchkey").toLowerCase()) || u.uid.equals(r.p("searchkey"))) found.add(u.uid);
            return listOf(found, r, uid -> userJ(uid, r.uid));
        });
        on("theme/search.json", r -> {
            List<String> found = new ArrayList<>(themes);
            found.removeIf(t -> !t.toLowerCase().contains(r.p("searchkey").toLowerCase()));
            return listOf(found, r, t -> o("name", t, "count", pub(m -> m.tags.contains(t)).size()));
        });
        on("activity/search.json", r -> {
            List<Act> found = new ArrayList<>(acts.values());
            found.removeIf(a -> !a.name.toLowerCase().contains(r.p("searchkey").toLowerCase()));
            return listOf(found, r, this::actJ);
        });

        // ---- magazine viewing and interaction
        on("magazine/action.json", r -> {
            Mag m = mag(r.p("mid"));
            return o("liked", r.uid != null && liked(r.uid, m.mid) ? 1 : 0, "favorited", r.uid != null && favorited(r.uid, m.mid) ? 1 : 0);
        });
        on("like/add.json", r -> { like(me(r), mag(r.p("mid")).mid); return ok("赞 " + likeCount(r.p("mid"))); });
        on("like/cancel.json", r -> { String uid = me(r); likes.removeIf(e -> e.uid.equals(uid) && e.mid.equals(r.p("mid"))); return ok("已取消"); });
        on("favorite/add.json", r -> { favorite(me(r), mag(r.p("mid")).mid); return ok("收藏成功"); });
        on("favorite/cancel.json", r -> {
            Map<String, Long> f = favorites.getOrDefault(me(r), new LinkedHashMap<>());
            for (String mid : ids(r, "mids", "mid")) f.remove(mid);
            return ok("已取消收藏");
        });
        on("magazine/info.json", r -> {
            Mag m = mag(r.p("mid"));
            User u = user(m.uid);
            List<Event> lk = newest(likes, e -> e.mid.equals(m.mid));
            List<Object> likers = new ArrayList<>(), cm = new ArrayList<>();
            for (Event e : lk.subList(0, Math.min(20, lk.size()))) likers.add(likerJ(e, r.uid));
            for (Event e : pg(newest(comments, e -> e.mid.equals(m.mid)), new Req())) cm.add(commentJ(e));
            return o("magazine", o("mid", m.mid, "title", m.title, "uid", u.uid, "nick", u.nick, "avatar", u.avatar, "like", "" + likeCount(m.mid),
                    "comment", "" + commentCount(m.mid), "favorite", "" + favCount(m.mid), "view", "" + m.views, "url", url(m), "cover", m.cover),
                    "likes", likers, "comments", cm);
        });
        on("comment/more.json", r -> {
            Map<String, Object> l = listOf(newest(comments, e -> e.mid.equals(r.p("mid"))), r, this::commentJ);
            l.put("page", "" + page(r));
            return l;
        });
        on("comment/add.json", r -> {
            String uid = me(r), mid = mag(r.p("mid")).mid;
            if (!r.has("comment")) throw new Err(1011, "评论内容不能为空");
            comment(uid, mid, r.p("comment"));
            Event e = comments.get(comments.size() - 1);
            e.atid = users.containsKey(r.p("atid")) ? r.p("atid") : "";
            e.atpos = e.atid.isEmpty() ? "" : r.p("atpos");
            return ok("评论成功");
        });
        on("like/more.json", r -> {
            Map<String, Object> l = listOf(newest(likes, e -> e.mid.equals(r.p("mid"))), r, e -> likerJ(e, r.uid));
            l.put("page", "" + page(r));
            return l;
        });
        on("magazine/complaint.json", r -> {
            mag(r.p("mid"));
            complaints.add(o("uid", r.uid, "mid", r.p("mid"), "item", r.p("item"), "detail", r.p("detail"), "mobile", r.p("mobile")));
            return ok("举报成功，我们会尽快处理");
        });

        // ---- magazine editing and publishing
        on("magazine/resource.json", r -> {
            Map<String, Object> res = new LinkedHashMap<>();
            for (String k : new String[] {"singlecat", "multcat", "tumo", "footfg", "footbg", "animation"}) {
                List<Object> l = new ArrayList<>();
                for (int i = 1; i <= 3; i++) l.add(o("n", k + i, "u", k.endsWith("cat") ? k + i : k.equals("animation") ? "" + i : CDN + "res/" + k + i + ".png"));
                res.put(k, l);
            }
            return res;
        });
        on("magazine/music.json", r -> {
            List<Object> l = new ArrayList<>();
            music.forEach((c, ms) -> l.add(o("c", c, "l", ms)));
            return o("base", CDN + "music/", "list", l);
        });
        on("magazine/singlepage.json", r -> o("version", "3", "deleted", "", "pages", "3".equals(r.p("version")) ? a()
                : a(pageData("sp1", "封面", "singlecat1", 1), pageData("sp2", "多图", "singlecat2", 2, 2, 3), pageData("sp3", "结尾", "singlecat3", 3))));
        on("magazine/multipage.json", r -> o("version", "2", "deleted", "", "multis", "2".equals(r.p("version")) ? a()
                : a(o("pid", "mp1", "version", "1", "click", API + "pages/user_dynamic/template.html?mid=mp1", "title", "旅行", "category", "multcat1",
                        "cover", CDN + "tpl/mp1.png", "bgmusic", "", "seq", 1, "pages", a(pageData("mp1a", "旅行1", "multcat1", 1), pageData("mp1b", "旅行2", "multcat1", 2))))));
        on("magazine/fontpng.json", r -> { // the text as a picture: a placeholder PNG of about the right size
            String key = "font_" + next() + ".png";
            files.put(key, PNG);
            int size = Math.max(12, num(r.p("size")));
            return o("txt", r.p("txt"), "png", CDN + key, "width", Math.max(1, r.p("txt").length()) * size, "height", size + 8);
        });
        on("magazine/detail.json", r -> {
            Mag m = mag(r.p("mid"));
            if (m.draft && !m.uid.equals(r.uid)) throw new Err(2001, "杂志不存在");
            @SuppressWarnings("unchecked")
            Map<String, Object> j = (Map<String, Object>) BackendJson.parse(m.json);
            j.put("mid", m.mid);
            j.putIfAbsent("title", m.title);
            if (!(j.get("pages") instanceof List)) j.put("pages", a());
            if (m.kind.equals("classic")) { // MagazineClassic.JsonToObject needs both keys ("" when unset)
                if (j.get("cover") == null) j.put("cover", "");
                if (j.get("bgClassic") == null) j.put("bgClassic", "");
            } else for (Object p : (List<?>) j.get("pages")) // PageData needs the three arrays
                for (String k : new String[] {"picture", "paragraph", "shape"})
                    if (p instanceof Map && !(BackendJson.get(p, k) instanceof List)) putKey(p, k, a());
            return j;
        });
        on("publish/dynamic.json|publish/classic.json", r -> { // flag 1 publish, 0 draft
            String uid = me(r), kind = r.path.contains("classic") ? "classic" : "dynamic";
            if (!(BackendJson.tryParse(r.p("magazine")) instanceof Map)) throw new Err(3001, "杂志数据格式不正确");
            Mag old = mags.get(r.p("mid"));
            if (old != null && (!old.uid.equals(uid) || !old.kind.equals(kind))) throw new Err(2001, "杂志不存在");
            boolean publish = "1".equals(r.p("flag"));
            Mag m = putMag(old == null ? null : old.mid, uid, kind, r.p("magazine"), null, !publish && (old == null || old.draft));
            return o("result", "ok", "txt_msg", publish ? "发布成功" : "已保存到草稿箱", "mid", m.mid, "url", url(m));
        });
        on("tag/hot.json", r -> {
            List<Object> as = new ArrayList<>();
            for (Act a : acts.values()) if (as.size() < 10) as.add(o("aid", a.aid, "name", a.name));
            return o("theme", themes.subList(0, Math.min(10, themes.size())), "activity", as);
        });
        on("tag/theme.json", r -> new ArrayList<>(themes)); // a bare array
        on("tag/activity.json", r -> {
            List<Object> as = new ArrayList<>();
            for (Act a : acts.values()) as.add(o("aid", a.aid, "name", a.name));
            return as;
        });
        on("draft/get.json", r -> {
            String uid = me(r);
            List<Mag> ds = new ArrayList<>();
            for (Mag m : mags.values()) if (m.draft && m.uid.equals(uid)) ds.add(m);
            ds.sort(Comparator.comparingLong((Mag m) -> m.updated).reversed());
            return listOf(ds, r, m -> o("mid", m.mid, "title", m.title, "coverURL", m.cover, "cover", m.cover, "date", fmt(m.updated), "url", url(m)));
        });
        on("draft/delete.json|magazine/delete.json", r -> {
            String uid = me(r);
            for (String mid : ids(r, "mids", "mid")) {
                Mag m = mags.get(mid);
                if (m != null && m.uid.equals(uid) && (m.draft || r.path.startsWith("magazine"))) deleteMag(m);
            }
            return ok("删除成功");
        });

        // ---- activities
        on("activity/detail.json", r -> { // hotList/newList: page 1 of hot_more/last_more (the app asks for page 2 next)
            Act a = acts.get(r.p("activityid"));
            if (a == null) throw new Err(2003, "活动不存在");
            List<Object> hotL = new ArrayList<>(), newL = new ArrayList<>();
            List<Mag> all = pub(m -> m.aids.contains(a.aid)), hot = hot(m -> m.aids.contains(a.aid));
            for (int i = 0; i < Math.min(PAGE_SIZE, all.size()); i++) { hotL.add(magJ(hot.get(i))); newL.add(magJ(all.get(i))); }
            long today = now() - 86400000L;
            return o("aid", a.aid, "title", a.name, "name", a.name, "date", fmt(a.created), "imageUrl", a.image, "logoUrl", a.logo,
                    "joinUrl", a.join, "pageUrl", API + "pages/activity/view.html?aid=" + a.aid, "businessUid", a.uid,
                    "awards", a.awards, "partake", a.partake, "partakeHighlight", a.highlight,
                    "todayCount", (int) all.stream().filter(m -> m.updated > today).count(), "totalCount", all.size(), "hotList", hotL, "newList", newL);
        });
        on("activity/hot_more.json|activity/last_more.json", r -> {
            Predicate<Mag> in = m -> m.aids.contains(r.p("activityid"));
            return listOf(r.path.contains("hot") ? hot(in) : pub(in), r, m -> magJ(m));
        });
        on("activity/status.json|activity/new.json", r -> listOf(pub(m -> !m.aids.isEmpty()), r,
                m -> magJ(m, "aid", m.aids.get(0), "activity", acts.get(m.aids.get(0)).name)));
        on("user/activity.json", r -> {
            String uid = r.has("userid") ? r.p("userid") : me(r);
            List<Act> as = new ArrayList<>();
            for (Act a : acts.values()) if (a.uid.equals(uid)) as.add(0, a);
            return listOf(as, r, this::actJ);
        });

        // ---- social: feed, users, following
        on("feeds/status.json|feeds/new.json", r -> { // type 10 = published by someone I follow
            String uid = me(r);
            return listOf(pub(m -> follows(uid, m.uid)), r, m -> magJ(m, "type", "10", "author", mini(m.uid), "focus", mini(m.uid)));
        });
        on("news/list.json", r -> o("list", a()));
        on("user/profile.json", r -> { // the union of what CenterFragment, GuestActivity and BusinessActivity read
            User u = user(r.has("userid") ? r.p("userid") : me(r));
            int fans = fansOf(u.uid).size(), focus = focusOf(u.uid).size();
            String rel = rel(r.uid, u.uid);
            Map<String, Object> d = o("nick", u.nick, "name", u.nick, "signature", u.signature, "sex", num(u.sex), "fans", fans, "focus", focus,
                    "fansCount", fans, "focusCount", focus, "avatar", u.avatar, "avatarUrl", u.avatar, "background", u.background,
                    "backgroundUrl", u.background);
            List<Object> fu = new ArrayList<>();
            for (String f : fansOf(u.uid)) if (fu.size() < 6) fu.add(mini(f));
            Map<String, Object> company = new LinkedHashMap<>(d);
            company.putAll(o("link", u.link, "focusUsers", fu));
            return o("account", o("bravilinId", u.uid, "uid", u.uid, "mobile", u.phone), "detail", d,
                    "userInfo", o("bravilinId", u.uid, "uid", u.uid, "followState", rel, "userType", u.type), "userDetail", d,
                    "basic", o("uid", u.uid, "focusStatus", rel, "userType", u.type), "company", company);
        });
        on("user/magazine.json", r -> {
            String uid = r.has("userid") ? r.p("userid") : me(r);
            return listOf(pub(m -> m.uid.equals(uid)), r, m -> magJ(m));
        });
        on("user/album.json", r -> {
            String uid = r.has("userid") ? r.p("userid") : me(r);
            List<Album> as = new ArrayList<>();
            for (Album al : albums.values()) if (al.uid.equals(uid)) as.add(0, al);
            return listOf(as, r, al -> {
                List<Object> covers = new ArrayList<>();
                for (String mid : al.mids) if (mags.containsKey(mid) && covers.size() < 4) covers.add(mags.get(mid).cover);
                return o("id", al.id, "albumId", al.id, "albumid", al.id, "name", al.name, "title", al.name, "covers", covers,
                        "count", al.mids.size(), "date", fmt(al.created));
            });
        });
        on("user/favorite.json", r -> {
            List<String> mids = new ArrayList<>(favorites.getOrDefault(me(r), Map.of()).keySet());
            Collections.reverse(mids);
            mids.removeIf(mid -> !mags.containsKey(mid));
            return listOf(mids, r, mid -> magJ(mags.get(mid)));
        });
        on("album/add.json", r -> {
            if (!r.has("name")) throw new Err(1012, "请输入专辑名称");
            String id = addAlbum(me(r), r.p("name"));
            return o("result", "ok", "txt_msg", "创建成功", "status", "ok", "albumId", id, "albumid", id, "id", id);
        });
        on("album/update.json", r -> { Album al = myAlbum(r); if (r.has("name")) al.name = r.p("name"); return ok("修改成功"); });
        on("album/delete.json", r -> { albums.remove(myAlbum(r).id); return ok("删除成功"); });
        on("album/magazine.json", r -> {
            Album al = albums.get(r.p("albumid"));
            if (al == null) throw new Err(2005, "专辑不存在");
            List<Mag> l = new ArrayList<>();
            for (String mid : al.mids) if (mags.containsKey(mid) && !mags.get(mid).draft) l.add(mags.get(mid));
            return o("list", l.stream().map(m -> magJ(m)).collect(java.util.stream.Collectors.toList()));
        });
        on("album/add_magazine.json|album/del_magazine.json", r -> {
            Album al = myAlbum(r);
            for (String mid : ids(r, "mids", "mid")) { al.mids.remove(mid); if (r.path.contains("add") && mags.containsKey(mid)) al.mids.add(mid); }
            return ok(r.path.contains("add") ? "已添加到专辑" : "已从专辑移除");
        });
        on("focus/add.json", r -> { // txt_msg "20" = now mutual, "10" = one way
            String uid = me(r);
            String[] to = ids(r, "userids", "userid");
            int n = 0;
            for (String t : to) if (users.containsKey(t) && !t.equals(uid)) { follow(uid, t); n++; }
            if (n == 0) throw new Err(2004, to.length == 1 && to[0].equals(uid) ? "不能关注自己" : "用户不存在");
            return ok(to.length > 1 ? "操作成功" : follows(to[0], uid) ? "20" : "10");
        });
        on("focus/delete.json", r -> {
            String uid = me(r);
            for (String t : ids(r, "userids", "userid")) following.getOrDefault(uid, new LinkedHashMap<>()).remove(t);
            return ok("已取消关注");
        });
        on("focus/recommend.json", r -> {
            List<String> cand = new ArrayList<>();
            for (User u : users.values()) if (!u.uid.equals(r.uid) && (r.uid == null || !follows(r.uid, u.uid))) cand.add(u.uid);
            cand.sort(Comparator.comparingInt((String c) -> fansOf(c).size() + 2 * pub(m -> m.uid.equals(c)).size()).reversed());
            return listOf(cand, r, c -> {
                int src = num(user(c).sns.isEmpty() ? "40" : user(c).sns.keySet().iterator().next());
                return userJ(c, r.uid, "type", src, "sourceType", src, "sourceName", user(c).nick, "sns_nick", user(c).nick, "relation", 20, "focused", true);
            });
        });
        on("user/focus.json|user/fans.json", r -> {
            String uid = user(r.has("userid") ? r.p("userid") : me(r)).uid;
            return listOf(r.path.contains("fans") ? fansOf(uid) : focusOf(uid), r, f -> userJ(f, r.uid));
        });
        on("user/sinapair.json", r -> { // ret: 0 not followed, 1 followed, 2 mutual
            String uid = me(r);
            return listOf(user(uid).snsFriends, r, f -> {
                String id = BackendJson.str(f, "snsid"), acc = "";
                for (User u : users.values()) if (id.equals(u.sns.get("20"))) acc = u.uid;
                int ret = acc.isEmpty() || !follows(uid, acc) ? 0 : follows(acc, uid) ? 2 : 1;
                return o("bravilin_account", acc, "weibo_id", id, "avatarURL", BackendJson.str(f, "avatar"), "nickname", BackendJson.str(f, "nick"), "ret", ret);
            });
        });

        // ---- messages and notices
        on("message/detail.json", r -> { // direction 1 newer than pid, 0 older; list newest first
            String uid = me(r), peer = user(r.p("userid")).uid;
            boolean older = "0".equals(r.p("direction"));
            List<Msg> sel = conv(uid, peer);
            sel.removeIf(m -> r.has("pid") && (older ? m.pid >= num(r.p("pid")) : m.pid <= num(r.p("pid"))));
            if (older || !r.has("pid")) sel = sel.subList(Math.max(0, sel.size() - 20), sel.size());
            List<Object> l = new ArrayList<>();
            for (Msg m : sel) { if (m.to.equals(uid)) m.read = true; l.add(0, chatJ(m)); }
            return o("self", mini(uid), "relation", rel(uid, peer), "user", mini(peer), "list", l);
        });
        on("message/newchat.json", r -> { // a bare array of the peer's messages after pid
            String uid = me(r), peer = r.p("userid");
            List<Object> l = new ArrayList<>();
            for (Msg m : conv(uid, peer))
                if (m.from.equals(peer) && (r.has("pid") ? m.pid > num(r.p("pid")) : !m.read)) {
                    m.read = true;
                    l.add(o("pid", m.pid, "content", m.content, "create_time", fmt(m.time)));
                }
            return l;
        });
        on("message/send.json", r -> {
            String uid = me(r), to = user(r.p("toid")).uid;
            if (!r.has("content")) throw new Err(1013, "消息内容不能为空");
            if (r.p("content").length() > 500) throw new Err(1014, "单条私信长度不能超过500字");
            sendMessage(uid, to, r.p("content"));
            return chatJ(messages.get(messages.size() - 1));
        });
        on("message/delete.json", r -> {
            String uid = me(r);
            if (r.has("msgid")) messages.removeIf(m -> ("" + m.pid).equals(r.p("msgid")) && (m.from.equals(uid) || m.to.equals(uid)));
            else messages.removeAll(conv(uid, r.p("userid")));
            return ok("删除成功");
        });
        on("message/session.json", r -> {
            String uid = me(r);
            Map<String, Msg> last = new LinkedHashMap<>();
            for (Msg m : messages) {
                String peer = m.from.equals(uid) ? m.to : m.from;
                if ((m.from.equals(uid) || m.to.equals(uid)) && users.containsKey(peer)) last.put(peer, m);
            }
            List<Msg> ls = new ArrayList<>(last.values());
            ls.sort(Comparator.comparingInt((Msg m) -> m.pid).reversed());
            return listOf(ls, r, m -> {
                String peer = m.from.equals(uid) ? m.to : m.from;
                long unread = messages.stream().filter(x -> x.from.equals(peer) && x.to.equals(uid) && !x.read).count();
                return o("msgid", "" + m.pid, "content", m.content, "create_time", fmt(m.time), "type", m.from.equals(uid) ? "send" : "receive",
                        "flag_receive", unread > 0 ? "0" : "1", "user", mini(peer)); // the app marks "0" unread
            });
        });
        on("bravilin/notify.json|app/notify.json", r -> { // type 10 new fan, 20 comment, 30 like
            String uid = me(r);
            List<Object[]> all = new ArrayList<>();
            for (String f : fansOf(uid)) {
                long t = following.get(f).get(uid);
                all.add(new Object[] {t, o("type", "10", "userid", f, "nick", user(f).nick, "avatar", user(f).avatar, "description", "关注了你", "post_time", fmt(t))});
            }
            for (Event e : newest(comments, e -> aboutMe(e, uid))) all.add(new Object[] {e.time, notice("20", e, "评论了你的微杂志")});
            for (Event e : newest(likes, e -> onMine(e, uid))) all.add(new Object[] {e.time, notice("30", e, "赞了你的微杂志")});
            all.sort(Comparator.comparingLong((Object[] x) -> (Long) x[0]).reversed());
            return listOf(all, r, x -> x[1]);
        });
        on("notify/counts.json", r -> counts(me(r)));
        on("notify/clear.json", r -> { // function 10 fans, 20 comments, 30 likes
            cleared.put(me(r) + ":" + r.p("function"), now());
            return ok("ok");
        });
        on("me/likes.json", r -> {
            String uid = me(r);
            return listOf(newest(likes, e -> onMine(e, uid)), r, e -> {
                Mag m = mags.get(e.mid);
                return o("pid", "" + e.pid, "mid", m.mid, "userid", e.uid, "create_time", fmt(e.time), "title", m.title, "cover", m.cover,
                        "nick", user(e.uid).nick, "avatar", user(e.uid).avatar, "click", url(m));
            });
        });
        on("me/comments.json", r -> {
            String uid = me(r);
            return listOf(newest(comments, e -> aboutMe(e, uid)), r, e -> {
                Mag m = mags.get(e.mid);
                Map<String, Object> j = commentJ(e);
                j.putAll(o("mid", m.mid, "userid", e.uid, "toid", m.uid, "create_time", fmt(e.time), "title", m.title, "cover", m.cover, "click", url(m)));
                return j;
            });
        });
        on("me/newfriends.json", r -> { // the reader's relation: "10" not followed back, "20" mutual
            String uid = me(r);
            return listOf(fansOf(uid), r, f -> userJ(f, uid, "createTime", fmt(following.get(f).get(uid)),
                    "create_time", fmt(following.get(f).get(uid)), "relation", follows(uid, f) ? "20" : "10"));
        });

        // ---- web pages loaded in WebViews
        on("pages/user_classic/view.html|pages/user_dynamic/view.html|pages/user_dynamic/template.html", this::magazinePage);
        on("pages/activity/view.html", r -> {
            Act a = acts.get(r.p("aid"));
            if (a == null) return new Html(html("活动", "<p>活动不存在</p>"));
            StringBuilder b = new StringBuilder("<h1>" + h(a.name) + "</h1><img src=\"" + h(a.image) + "\"><p>" + h(a.awards) + "</p><ul>");
            for (Mag m : pub(m -> m.aids.contains(a.aid)))
                b.append("<li><a href=\"javascript:call('magazine','magazineOpen','").append(h(js(m.mid))).append("')\">").append(h(m.title)).append("</a></li>");
            return new Html(html(a.name, b + "</ul>"));
        });
        on("pages/activity/join.html", r -> new Html(html("参加活动", "<p>用户 " + h(r.p("uid")) + " 参加活动 " + h(r.p("aid")) + "</p>")));
        on("pages/system/agreements.html", r -> new Html(html("用户协议", "<h1>用户协议</h1><p>使用本应用即表示您同意遵守本协议。您发布的内容须合法，不得侵犯他人权利。</p>")));
        on("system/ezhelp.action|system/help.action", r -> new Html(html("帮助", "<h1>帮助</h1><p>1. 连接 Wi-Fi 存储卡。</p><p>2. 浏览并下载照片。</p><p>3. 制作并分享微杂志。</p>")));
        on("system/recommend.action", r -> new Html(html("推荐应用", "<h1>推荐应用</h1><p>暂无推荐。</p>")));
    }

    @SuppressWarnings("unchecked")
    static void putKey(Object map, String k, Object v) { ((Map<String, Object>) map).put(k, v); }
    static String h(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    static String js(String s) { return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n"); }

    /** A page with call(bridge, method, args...) and the functions the app calls (setCommentStatus, getcontent). */
    static String html(String title, String body) {
        // $ imitates only a sliver of jQuery: the array it returns has size() and eq(i).attr(name)
        // and nothing else.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + h(title)
                + "</title><script>function $(s){var a=Array.prototype.slice.call(document.querySelectorAll(s));a.size=function(){return a.length};"
                + "a.eq=function(i){return{attr:function(n){return a[i].getAttribute(n)}}};return a}"
                + "function call(o,f){try{var b=window[o];if(b&&b[f])return b[f].apply(b,[].slice.call(arguments,2))}catch(e){}}"
                + "function setCommentStatus(k,s,n){var e=document.getElementById(k);if(e)e.className=s?'on':'off';"
                + "var c=document.getElementById(k+'_n');if(c)c.innerHTML=n}function getcontent(){return document.title}"
                + "</script></head><body>" + body + "</body></html>";
    }

    /** The web page of a magazine, built from its stored JSON; a GET counts as a view. */
    Html magazinePage(Req r) {
        Mag m = mags.get(r.p("mid"));
        if (m == null) return new Html(html("微杂志", "<p>杂志不存在</p>"));
        if ("GET".equals(r.method)) m.views++;
        User u = user(m.uid);
        String mid = h(js(m.mid)), title = h(js(m.title));
        StringBuilder b = new StringBuilder("<h1>" + h(m.title) + "</h1><p class=\"author\"><a href=\"javascript:call('homepage','homepageOpen','"
                + h(js(u.uid)) + "'," + u.type + ")\">" + h(u.nick) + "</a> " + fmt(m.updated) + "</p>");
        Object j = BackendJson.tryParse(m.json);
        for (Object p : BackendJson.get(j, "pages") instanceof List ? (List<?>) BackendJson.get(j, "pages") : a()) {
            if (m.kind.equals("classic")) { // images in .page-content, as WebpagePreview's image-click script expects
                b.append("<div class=\"page-content\"><img src=\"").append(h(BackendJson.str(p, "url"))).append("\"><p>")
                        .append(h(BackendJson.str(p, "description"))).append("</p></div>");
                continue;
            }
            for (Object pic : BackendJson.get(p, "picture") instanceof List ? (List<?>) BackendJson.get(p, "picture") : a())
                b.append("<div class=\"m-img\"><img src=\"").append(h(BackendJson.str(pic, "url"))).append("\"></div>");
            for (Object t : BackendJson.get(p, "paragraph") instanceof List ? (List<?>) BackendJson.get(p, "paragraph") : a())
                b.append("<p class=\"m-txt\">").append(h(BackendJson.str(t, "txt"))).append("</p>");
        }
        if (!BackendJson.str(j, "end").isEmpty()) b.append("<p>").append(h(BackendJson.str(j, "end"))).append("</p>");
        for (String t : m.tags) b.append("<a href=\"javascript:call('bravilin','themeDetail','").append(h(js(t))).append("')\">#").append(h(t)).append("</a> ");
        for (String aid : m.aids)
            if (acts.containsKey(aid)) b.append("<a href=\"javascript:call('bravilin','activityDetail','").append(h(js(aid))).append("')\">")
                    .append(h(acts.get(aid).name)).append("</a> ");
        int lk = likeCount(m.mid), cm = commentCount(m.mid), fv = favCount(m.mid);
        b.append("<p><a id=\"like\" href=\"javascript:call('like','likeClick')\">赞 <span id=\"like_n\">").append(lk).append("</span></a> ")
                .append("<a id=\"favorite\" href=\"javascript:call('collect','onCollect')\">收藏 <span id=\"favorite_n\">").append(fv).append("</span></a> ")
                .append("<a href=\"javascript:call('bravilin','showComments','").append(mid).append("','").append(h(js(url(m)))).append("','").append(title)
                .append("')\">评论 ").append(cm).append("</a> <a href=\"javascript:call('content','shareclick','").append(title).append("','")
                .append(h(js(u.nick))).append("')\">分享</a></p><script>window.onload=function(){call('magazineInfo','onLongClick','").append(mid)
                .append("','").append(title).append("');call('setcover','setCover','").append(h(js(m.cover))).append("');")
                .append("call('likeAndCommentCounts','setLikeAndCommentCounts',").append(lk).append(',').append(cm).append(',').append(fv)
                .append(");call('bravilin','bravilinOnload')}</script>");
        return new Html(html(m.title, b.toString()));
    }
}
