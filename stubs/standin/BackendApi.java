// STAND-IN (not part of the app): the endpoints of the backend stand-in server (BackendServer), one
// dispatch table answering every path of shared/survey/backend-api.md from the in-memory store.
// Conventions of the app's code: errors {"error":..,"error_code":..} (1003 = not logged in), lists
// {"list":[..]}, paging "page" from 1, writes {"result":"ok","txt_msg":..}. Items carry the keys the
// app's readers use, with aliases where the readers disagree (the parsers in com.lz.social.model are
// missing from the app's tree, so their keys are inferred from the fields the screens read).
package standin;

import static standin.BackendJson.a;
import static standin.BackendJson.o;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class BackendApi extends BackendStore {

    /** An error answer; the message goes to the client as "error". */
    static final class Err extends RuntimeException {
        final int code;

        Err(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** An HTML answer. */
    static final class Html {
        final String text;

        Html(String text) {
            this.text = text;
        }
    }

    static final class Req {
        String method, path, host, uid, token;
        final Map<String, String> p = new LinkedHashMap<>();

        /** Param value, "" when absent or sent as the text "null" (a null Bundle value). */
        String p(String k) {
            String v = p.get(k);
            return v == null || v.equals("null") ? "" : v.trim();
        }

        boolean has(String k) {
            return !p(k).isEmpty();
        }
    }

    interface Route {
        Object run(Req r) throws Exception;
    }

    final Map<String, Route> routes = new LinkedHashMap<>();

    void on(String paths, Route r) {
        for (String p : paths.split("\\|")) routes.put(p, r);
    }

    // ---------------------------------------------------------------- small helpers

    static String me(Req r) {
        if (r.uid == null) throw new Err(1003, "请先登录");
        return r.uid;
    }

    static Map<String, Object> ok(String msg) {
        return o("result", "ok", "txt_msg", msg);
    }

    static Map<String, Object> list(List<?> l) {
        return o("list", l);
    }

    static int page(Req r) {
        try {
            return Math.max(1, Integer.parseInt(r.p("page")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static <T> List<T> pg(List<T> l, Req r) {
        int from = (page(r) - 1) * PAGE_SIZE;
        return from >= l.size() ? new ArrayList<>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + PAGE_SIZE)));
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String[] ids(Req r, String... keys) {
        for (String k : keys) if (r.has(k)) return r.p(k).split("\\s*,\\s*");
        return new String[0];
    }

    static String cdn(String keyOrUrl) {
        return keyOrUrl.startsWith("http") ? keyOrUrl : CDN + keyOrUrl;
    }

    static String b64(String s) {
        return Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** A token of Qiniu's form (ak:sign:base64(policy)), which qiniu-android-sdk parses. */
    static String qiniuToken() {
        return "standin:" + b64("sign") + ":" + b64("{\"scope\":\"bravilin\",\"deadline\":" + (now() / 1000 + 3600) + "}");
    }

    /** "10" I follow, "50" both follow, "20" not following. */
    String rel(String me, String other) {
        if (me == null) return "20";
        return follows(me, other) ? (follows(other, me) ? "50" : "10") : "20";
    }

    List<String> fansOf(String uid) {
        List<String> l = new ArrayList<>();
        following.forEach((from, to) -> { if (to.containsKey(uid) && users.containsKey(from)) l.add(from); });
        l.sort(Comparator.comparing((String f) -> following.get(f).get(uid)).reversed());
        return l;
    }

    List<String> focusOf(String uid) {
        List<String> l = new ArrayList<>();
        following.getOrDefault(uid, Map.of()).keySet().stream().filter(users::containsKey).forEach(l::add);
        l.sort(Comparator.comparing((String t) -> following.get(uid).get(t)).reversed());
        return l;
    }

    int likeCount(String mid) {
        return (int) likes.stream().filter(e -> e.mid.equals(mid)).count();
    }

    int commentCount(String mid) {
        return (int) comments.stream().filter(e -> e.mid.equals(mid)).count();
    }

    int favCount(String mid) {
        return (int) favorites.values().stream().filter(f -> f.containsKey(mid)).count();
    }

    /** Published magazines matching, newest first. */
    List<Mag> pub(Predicate<Mag> f) {
        List<Mag> l = new ArrayList<>();
        for (Mag m : mags.values()) if (!m.draft && f.test(m)) l.add(m);
        l.sort(Comparator.comparingLong((Mag m) -> m.updated).thenComparing(m -> m.mid).reversed());
        return l;
    }

    List<Mag> hot(Predicate<Mag> f) {
        List<Mag> l = pub(f);
        l.sort(Comparator.comparingInt((Mag m) -> m.views + 5 * likeCount(m.mid) + 3 * commentCount(m.mid)).reversed());
        return l;
    }

    Map<String, Object> mini(String uid) {
        User u = user(uid);
        return o("uid", u.uid, "nick", u.nick, "avatar", u.avatar);
    }

    Map<String, Object> userJ(String uid, String viewer) {
        User u = user(uid);
        String rel = rel(viewer, uid);
        return o("uid", u.uid, "userid", u.uid, "userId", u.uid, "bravilinId", u.uid, "nick", u.nick, "nickName", u.nick,
                "name", u.nick, "avatar", u.avatar, "avatarUrl", u.avatar, "signature", u.signature, "sex", u.sex,
                "relation", rel, "focused", rel.equals("20") ? "0" : "1",
                "attention", rel.equals("50") ? "20" : rel.equals("10") ? "10" : "0");
    }

    /** A magazine item with the keys of every list reader (HotItem, MarqueeItem, PostInfo, CollectItem, ...). */
    Map<String, Object> magJ(Mag m) {
        User u = user(m.uid);
        String url = url(m);
        int lk = likeCount(m.mid), cm = commentCount(m.mid), fv = favCount(m.mid);
        return o("mid", m.mid, "id", m.mid, "title", m.title, "imageUrl", m.cover, "imagePath", m.cover, "cover", m.cover,
                "coverURL", m.cover, "url", url, "path", url, "click", url, "date", fmt(m.updated), "viewCount", m.views,
                "browse", "" + m.views, "favoriteCount", fv, "favorCount", fv, "flCount", lk, "likeCount", lk, "like", "" + lk,
                "commentCount", cm, "plCount", cm, "comment", "" + cm, "uid", u.uid, "userId", u.uid, "authorId", u.uid,
                "authorUid", u.uid, "nick", u.nick, "nickName", u.nick, "authorName", u.nick, "avatar", u.avatar,
                "avatarPath", u.avatar, "authorAvatar", u.avatar, "authorBgUrl", u.background,
                "tag", m.tags.isEmpty() ? "" : m.tags.get(0), "share_date", fmt(m.updated));
    }

    Map<String, Object> actJ(Act a) {
        int n = (int) mags.values().stream().filter(m -> !m.draft && m.aids.contains(a.aid)).count();
        return o("aid", a.aid, "id", a.aid, "activityid", a.aid, "activityId", a.aid, "name", a.name, "title", a.name,
                "subject", a.name, "imageUrl", a.image, "cover", a.image, "logoUrl", a.logo, "status", a.status, "total", n,
                "joinCount", n, "date", fmt(a.created), "businessUid", a.uid);
    }

    Map<String, Object> commentJ(Event e) {
        User u = user(e.uid);
        String atnick = users.containsKey(e.atid) ? users.get(e.atid).nick : "";
        return o("pid", "" + e.pid, "uid", u.uid, "nick", u.nick, "avatar", u.avatar, "date", fmt(e.time), "comment", e.text,
                "atid", e.atid, "atnick", atnick, "atpos", e.atpos);
    }

    Map<String, Object> likerJ(Event e, String viewer) {
        User u = user(e.uid);
        return o("uid", u.uid, "nick", u.nick, "avatar", u.avatar, "focused", viewer != null && follows(viewer, u.uid) ? "1" : "0");
    }

    static Map<String, Object> chatJ(Msg m) {
        return o("pid", m.pid, "content", m.content, "create_time", fmt(m.time), "fromid", m.from, "toid", m.to);
    }

    List<Event> newest(List<Event> l, Predicate<Event> f) {
        List<Event> r = new ArrayList<>();
        for (Event e : l) if (f.test(e) && mags.containsKey(e.mid) && users.containsKey(e.uid)) r.add(e);
        r.sort(Comparator.comparingInt((Event e) -> e.pid).reversed());
        return r;
    }

    boolean mine(Event e, String uid) {
        return !e.uid.equals(uid) && mags.get(e.mid).uid.equals(uid);
    }

    long clearedAt(String uid, String f) {
        return cleared.getOrDefault(uid + ":" + f, 0L);
    }

    Map<String, Object> loginResult(User u, boolean isNew) {
        String t = login(u.uid);
        Map<String, Object> p = o("uid", u.uid, "username", u.uid, "nick", u.nick, "avatar", u.avatar, "signature", u.signature,
                "sex", u.sex, "type", "" + u.type, "background", u.background, "mobile", u.phone);
        String n = isNew ? "1" : "0";
        return o("profile", p, "user", p, "token", t, "imagebase", CDN, "imageBase", CDN, "new_user", n, "newUser", n);
    }

    void checkCode(String mobile, String code) {
        if (mobile.isEmpty() || !code.equals(codes.get(mobile))) throw new Err(1005, "验证码不正确");
    }

    Album myAlbum(Req r) {
        Album al = albums.get(r.p("albumid"));
        if (al == null || !al.uid.equals(me(r))) throw new Err(2005, "专辑不存在");
        return al;
    }

    void deleteMag(Mag m) {
        mags.remove(m.mid);
        favorites.values().forEach(f -> f.remove(m.mid));
        albums.values().forEach(al -> al.mids.remove(m.mid));
        likes.removeIf(e -> e.mid.equals(m.mid));
        comments.removeIf(e -> e.mid.equals(m.mid));
    }

    List<Msg> conv(String a, String b) {
        List<Msg> l = new ArrayList<>();
        for (Msg m : messages) if ((m.from.equals(a) && m.to.equals(b)) || (m.from.equals(b) && m.to.equals(a))) l.add(m);
        l.sort(Comparator.comparingInt(m -> m.pid));
        return l;
    }

    Map<String, Object> pageData(String pid, String name, String category, int seq) {
        return o("pid", pid, "version", "1", "cover", CDN + "tpl/" + pid + ".png", "name", name, "pagetype", 1, "pagestyle", seq,
                "footfg", "", "footbg", "", "tumo", "", "animation", 0, "bgcolor", "#ffffff", "bgimage", "", "category", category,
                "seq", seq,
                "picture", a(o("type", 1, "url", CDN + "tpl/" + pid + "_1.png", "x1", "0", "y1", "0", "w", "640", "h", "480",
                        "style", 0, "bw", 0, "bc", "", "seq", "1", "speed", "", "degree", 0)),
                "paragraph", a(o("txt", name, "url1", "", "degree", 0, "rows", 1, "max", 20, "font", "", "size", 30, "color", "#333333",
                        "type", 0, "style", 0, "x", "20", "y", "500", "w", "600", "h", "60", "seq", "2", "align", 1, "maxw", 600,
                        "speed", "", "rowmax", 1)),
                "shape", a());
    }

    // ---------------------------------------------------------------- the dispatch table

    {
        // ---- session, account, app
        on("user/status.json", r -> {
            String uid = r.uid;
            if (uid == null && r.has("token")) uid = tokens.get(r.p("token"));
            if (uid == null || (r.has("username") && !uid.equals(r.p("username")))) throw new Err(1003, "登录已失效，请重新登录");
            return o("result", "ok", "uid", uid);
        });
        on("user/login_bravilin.json|user/login_app.json", r -> {
            for (User u : users.values())
                if (!u.phone.isEmpty() && u.phone.equals(r.p("mobile"))) {
                    if (!u.password.equals(r.p("password"))) throw new Err(1001, "密码不正确");
                    return loginResult(u, false);
                }
            throw new Err(1002, "该手机号未注册");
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
            Object j = BackendJson.tryParse(r.p("import_data"));
            if (!(BackendJson.get(j, "list") instanceof List)) throw new Err(3001, "import_data 格式不正确");
            for (Object f : (List<?>) BackendJson.get(j, "list")) {
                u.snsFriends.removeIf(g -> BackendJson.str(g, "snsid").equals(BackendJson.str(f, "snsid")));
                u.snsFriends.add(f);
            }
            return ok("导入成功");
        });
        on("user/logout.json", r -> {
            if (r.token != null) tokens.remove(r.token);
            return ok("已退出");
        });
        on("version/update.json", r -> o("launcher", launcher, "version", version, "advertise",
                o("appid", "", "adv1", "0", "adv2", "0", "adv3", "0", "adv4", "0", "adv5", "0", "adv6", "0", "adshow", "0")));
        on("notify/polling.json", r -> {
            long last = 0;
            try { last = Long.parseLong(r.p("last_time")); } catch (NumberFormatException e) { /* first poll */ }
            final long t = last;
            String uid = r.uid;
            boolean act = acts.values().stream().anyMatch(a -> a.created > t);
            boolean feed = uid != null && !pub(m -> m.updated > t && follows(uid, m.uid)).isEmpty();
            boolean msg = uid != null && messages.stream().anyMatch(m -> m.to.equals(uid) && !m.read);
            boolean notice = uid != null && (counts(uid).values().stream().mapToInt(v -> (Integer) v).sum() - (Integer) counts(uid).get("messages")) > 0;
            return o("activity_flag", act ? "1" : "0", "feed_flag", feed ? "1" : "0", "message_flag", msg ? "1" : "0",
                    "notify_flag", notice ? "1" : "0", "last_time", now());
        });
        on("alvetia/upgrade.json|weibo/upgrade.json", r -> ok("同步成功"));
        on("upload/token.json", r -> {
            if (r.uid == null && !"weizazhi".equals(r.p("function"))) throw new Err(1003, "请先登录");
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
        on("mobile/verify.json", r -> {
            String mob = r.p("mobile"), f = r.p("function"), owner = uidOfPhone(r.p("mobile"));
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
            for (String t : new String[] {"10", "20", "30"})
                l.add(o("type", num(t), "status", u.sns.containsKey(t) ? 1 : 0, "accountId", u.sns.getOrDefault(t, "")));
            l.add(o("type", 40, "status", u.phone.isEmpty() ? 0 : 1, "accountId", u.phone));
            return list(l);
        });
        on("user/bind_sns.json", r -> {
            User u = user(me(r));
            String type = r.p("type"), id = r.p("sns_id");
            if ("1".equals(r.p("action"))) {
                u.sns.remove(type);
                return ok("解绑成功");
            }
            for (User o : users.values())
                if (o != u && id.equals(o.sns.get(type))) throw new Err(1009, "该账号已绑定其他用户");
            u.sns.put(type, id);
            return ok("绑定成功");
        });

        // ---- square
        on("magazine/marquee.json", r -> {
            List<Object> l = new ArrayList<>();
            for (Mag m : hot(m -> true)) if (l.size() < 5) l.add(magJ(m));
            return list(l);
        });
        on("magazine/hot.json", r -> {
            List<Mag> all = hot(m -> true);
            List<Object> l = new ArrayList<>();
            for (Mag m : pg(all, r)) {
                Map<String, Object> j = magJ(m);
                int t = all.indexOf(m) % 5 == 0 ? 10 : 20; // 10 = one landscape row, others paired
                j.put("type", t);
                j.put("itemType", t);
                l.add(j);
            }
            return list(l);
        });
        on("magazine/theme.json", r -> {
            List<String> ts = new ArrayList<>();
            for (String t : themes) if (!pub(m -> m.tags.contains(t)).isEmpty()) ts.add(t);
            List<Object> l = new ArrayList<>();
            for (String t : pg(ts, r)) {
                List<Mag> ms = hot(m -> m.tags.contains(t));
                for (Mag m : ms.subList(0, Math.min(3, ms.size()))) {
                    Map<String, Object> j = magJ(m);
                    j.putAll(o("themeId", t, "themeName", t, "tag", t));
                    l.add(j);
                }
            }
            return list(l);
        });
        on("theme/more.json", r -> {
            String t = r.p("theme");
            List<Object> l = new ArrayList<>();
            for (Mag m : pg(hot(m -> m.tags.contains(t)), r)) {
                Map<String, Object> j = magJ(m);
                j.putAll(o("themeId", t, "themeName", t, "tag", t));
                l.add(j);
            }
            return list(l);
        });
        on("magazine/ranking.json", r -> {
            List<Mag> all = pub(m -> true);
            all.sort(Comparator.comparingInt((Mag m) -> m.views).reversed());
            List<Object> l = new ArrayList<>();
            for (Mag m : pg(all, r)) l.add(magJ(m));
            return list(l);
        });
        on("magazine/daren_new.json", r -> {
            String best = null;
            int score = -1;
            for (User u : users.values()) {
                int s = pub(m -> m.uid.equals(u.uid)).size() * 10 + fansOf(u.uid).size();
                if (s > score) { score = s; best = u.uid; }
            }
            return best == null ? o("uid", "", "userId", "", "nick", "", "nickName", "", "avatarUrl", "", "signature", "")
                    : userJ(best, r.uid);
        });
        on("magazine/search.json", r -> {
            String k = r.p("searchkey").toLowerCase();
            List<Object> l = new ArrayList<>();
            for (Mag m : pg(pub(m -> m.title.toLowerCase().contains(k) || m.tags.contains(r.p("searchkey"))), r)) l.add(magJ(m));
            return list(l);
        });
        on("author/search.json", r -> {
            String k = r.p("searchkey").toLowerCase();
            List<String> found = new ArrayList<>();
            for (User u : users.values()) if (u.nick.toLowerCase().contains(k) || u.uid.equals(k)) found.add(u.uid);
            List<Object> l = new ArrayList<>();
            for (String uid : pg(found, r)) l.add(userJ(uid, r.uid));
            return list(l);
        });
        on("theme/search.json", r -> {
            List<String> found = new ArrayList<>();
            for (String t : themes) if (t.toLowerCase().contains(r.p("searchkey").toLowerCase())) found.add(t);
            List<Object> l = new ArrayList<>();
            for (String t : pg(found, r)) l.add(o("name", t, "count", pub(m -> m.tags.contains(t)).size()));
            return list(l);
        });
        on("activity/search.json", r -> {
            List<Act> found = new ArrayList<>();
            for (Act a : acts.values()) if (a.name.toLowerCase().contains(r.p("searchkey").toLowerCase())) found.add(a);
            List<Object> l = new ArrayList<>();
            for (Act a : pg(found, r)) l.add(actJ(a));
            return list(l);
        });

        // ---- magazine viewing and interaction
        on("magazine/action.json", r -> {
            Mag m = mag(r.p("mid"));
            return o("liked", r.uid != null && liked(r.uid, m.mid) ? 1 : 0, "favorited", r.uid != null && favorited(r.uid, m.mid) ? 1 : 0);
        });
        on("like/add.json", r -> {
            like(me(r), mag(r.p("mid")).mid);
            return ok("赞 " + likeCount(r.p("mid")));
        });
        on("like/cancel.json", r -> {
            String uid = me(r);
            likes.removeIf(e -> e.uid.equals(uid) && e.mid.equals(r.p("mid")));
            return ok("已取消");
        });
        on("favorite/add.json", r -> {
            favorite(me(r), mag(r.p("mid")).mid);
            return ok("收藏成功");
        });
        on("favorite/cancel.json", r -> {
            Map<String, Long> f = favorites.getOrDefault(me(r), new LinkedHashMap<>());
            for (String mid : ids(r, "mids", "mid")) f.remove(mid);
            return ok("已取消收藏");
        });
        on("magazine/info.json", r -> {
            Mag m = mag(r.p("mid"));
            User u = user(m.uid);
            List<Object> lk = new ArrayList<>(), cm = new ArrayList<>();
            for (Event e : newest(likes, e -> e.mid.equals(m.mid))) if (lk.size() < 20) lk.add(likerJ(e, r.uid));
            for (Event e : pg(newest(comments, e -> e.mid.equals(m.mid)), new Req())) cm.add(commentJ(e));
            return o("magazine", o("mid", m.mid, "title", m.title, "uid", u.uid, "nick", u.nick, "avatar", u.avatar,
                    "like", "" + likeCount(m.mid), "comment", "" + commentCount(m.mid), "favorite", "" + favCount(m.mid),
                    "view", "" + m.views, "url", url(m), "cover", m.cover), "likes", lk, "comments", cm);
        });
        on("comment/more.json", r -> {
            List<Object> l = new ArrayList<>();
            for (Event e : pg(newest(comments, e -> e.mid.equals(r.p("mid"))), r)) l.add(commentJ(e));
            return o("page", "" + page(r), "list", l);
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
            List<Object> l = new ArrayList<>();
            for (Event e : pg(newest(likes, e -> e.mid.equals(r.p("mid"))), r)) l.add(likerJ(e, r.uid));
            return o("page", "" + page(r), "list", l);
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
                for (int i = 1; i <= 3; i++)
                    l.add(o("n", k + i, "u", k.endsWith("cat") ? k + i : k.equals("animation") ? "" + i : CDN + "res/" + k + i + ".png"));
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
                : a(pageData("sp1", "封面", "singlecat1", 1), pageData("sp2", "图文", "singlecat2", 2), pageData("sp3", "结尾", "singlecat3", 3))));
        on("magazine/multipage.json", r -> o("version", "2", "deleted", "", "multis", "2".equals(r.p("version")) ? a()
                : a(o("pid", "mp1", "version", "1", "click", API + "pages/user_dynamic/template.html?mid=mp1", "title", "旅行", "category",
                        "multcat1", "cover", CDN + "tpl/mp1.png", "bgmusic", "", "seq", 1, "pages",
                        a(pageData("mp1a", "旅行1", "multcat1", 1), pageData("mp1b", "旅行2", "multcat1", 2))))));
        on("magazine/fontpng.json", r -> {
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
            if (m.kind.equals("classic")) {
                if (j.get("cover") == null) j.put("cover", "");
                if (j.get("bgClassic") == null) j.put("bgClassic", "");
            } else {
                for (Object p : (List<?>) j.get("pages"))
                    if (p instanceof Map) for (String k : new String[] {"picture", "paragraph", "shape"}) {
                        @SuppressWarnings("unchecked") Map<String, Object> pm = (Map<String, Object>) p;
                        if (!(pm.get(k) instanceof List)) pm.put(k, a());
                    }
            }
            return j;
        });
        on("publish/dynamic.json|publish/classic.json", r -> {
            String uid = me(r), kind = r.path.contains("classic") ? "classic" : "dynamic";
            Object j = BackendJson.tryParse(r.p("magazine"));
            if (!(j instanceof Map)) throw new Err(3001, "杂志数据格式不正确");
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
        on("tag/theme.json", r -> new ArrayList<>(themes));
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
            List<Object> l = new ArrayList<>();
            for (Mag m : pg(ds, r))
                l.add(o("mid", m.mid, "title", m.title, "coverURL", m.cover, "cover", m.cover, "date", fmt(m.updated), "url", url(m)));
            return list(l);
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
        on("activity/detail.json", r -> {
            Act a = acts.get(r.p("activityid"));
            if (a == null) throw new Err(2003, "活动不存在");
            List<Object> hotL = new ArrayList<>(), newL = new ArrayList<>();
            for (Mag m : hot(m -> m.aids.contains(a.aid))) if (hotL.size() < 6) hotL.add(magJ(m));
            List<Mag> all = pub(m -> m.aids.contains(a.aid));
            for (Mag m : all) if (newL.size() < 6) newL.add(magJ(m));
            long today = now() - 86400000L;
            return o("aid", a.aid, "title", a.name, "name", a.name, "date", fmt(a.created), "imageUrl", a.image, "logoUrl", a.logo,
                    "joinUrl", API + "pages/activity/join.html", "pageUrl", API + "pages/activity/view.html?aid=" + a.aid,
                    "businessUid", a.uid, "awards", a.awards, "partake", a.partake, "partakeHighlight", a.highlight,
                    "todayCount", (int) all.stream().filter(m -> m.updated > today).count(), "totalCount", all.size(),
                    "hotList", hotL, "newList", newL);
        });
        on("activity/hot_more.json|activity/last_more.json", r -> {
            String aid = r.p("activityid");
            List<Object> l = new ArrayList<>();
            for (Mag m : pg(r.path.contains("hot") ? hot(m -> m.aids.contains(aid)) : pub(m -> m.aids.contains(aid)), r)) l.add(magJ(m));
            return list(l);
        });
        on("activity/status.json|activity/new.json", r -> {
            List<Object> l = new ArrayList<>();
            for (Mag m : pg(pub(m -> !m.aids.isEmpty()), r)) {
                Map<String, Object> j = magJ(m);
                Act a = acts.get(m.aids.get(0));
                j.putAll(o("aid", a.aid, "activity", a.name));
                l.add(j);
            }
            return list(l);
        });
        on("user/activity.json", r -> {
            String uid = r.has("userid") ? r.p("userid") : me(r);
            List<Act> as = new ArrayList<>();
            for (Act a : acts.values()) if (a.uid.equals(uid)) as.add(0, a);
            List<Object> l = new ArrayList<>();
            for (Act a : pg(as, r)) l.add(actJ(a));
            return list(l);
        });

        // ---- social: feed, users, following
        on("feeds/status.json|feeds/new.json", r -> {
            String uid = me(r);
            List<Object> l = new ArrayList<>();
            for (Mag m : pg(pub(m -> follows(uid, m.uid)), r)) {
                Map<String, Object> j = magJ(m);
                j.putAll(o("type", "10", "author", mini(m.uid), "focus", mini(m.uid)));
                l.add(j);
            }
            return list(l);
        });
        on("news/list.json", r -> list(a()));
        on("user/profile.json", r -> {
            User u = user(r.has("userid") ? r.p("userid") : me(r));
            int fans = fansOf(u.uid).size(), focus = focusOf(u.uid).size();
            String rel = rel(r.uid, u.uid);
            Map<String, Object> d = o("nick", u.nick, "name", u.nick, "signature", u.signature, "sex", num(u.sex), "fans", fans,
                    "focus", focus, "fansCount", fans, "focusCount", focus, "avatar", u.avatar, "avatarUrl", u.avatar,
                    "background", u.background, "backgroundUrl", u.background);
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
            List<Object> l = new ArrayList<>();
            for (Mag m : pg(pub(m -> m.uid.equals(uid)), r)) l.add(magJ(m));
            return list(l);
        });
        on("user/album.json", r -> {
            String uid = r.has("userid") ? r.p("userid") : me(r);
            List<Album> as = new ArrayList<>();
            for (Album al : albums.values()) if (al.uid.equals(uid)) as.add(0, al);
            List<Object> l = new ArrayList<>();
            for (Album al : pg(as, r)) {
                List<Object> covers = new ArrayList<>();
                for (String mid : al.mids) if (mags.containsKey(mid) && covers.size() < 4) covers.add(mags.get(mid).cover);
                l.add(o("id", al.id, "albumId", al.id, "albumid", al.id, "name", al.name, "title", al.name, "covers", covers,
                        "count", al.mids.size(), "date", fmt(al.created)));
            }
            return list(l);
        });
        on("user/favorite.json", r -> {
            String uid = me(r);
            List<String> mids = new ArrayList<>(favorites.getOrDefault(uid, Map.of()).keySet());
            java.util.Collections.reverse(mids);
            mids.removeIf(mid -> !mags.containsKey(mid));
            List<Object> l = new ArrayList<>();
            for (String mid : pg(mids, r)) l.add(magJ(mags.get(mid)));
            return list(l);
        });
        on("album/add.json", r -> {
            if (!r.has("name")) throw new Err(1012, "请输入专辑名称");
            String id = addAlbum(me(r), r.p("name"));
            return o("result", "ok", "txt_msg", "创建成功", "status", "ok", "albumId", id, "albumid", id, "id", id);
        });
        on("album/update.json", r -> {
            Album al = myAlbum(r);
            if (r.has("name")) al.name = r.p("name");
            return ok("修改成功");
        });
        on("album/delete.json", r -> {
            albums.remove(myAlbum(r).id);
            return ok("删除成功");
        });
        on("album/magazine.json", r -> {
            Album al = albums.get(r.p("albumid"));
            if (al == null) throw new Err(2005, "专辑不存在");
            List<Object> l = new ArrayList<>();
            for (String mid : al.mids) if (mags.containsKey(mid) && !mags.get(mid).draft) l.add(magJ(mags.get(mid)));
            return list(l);
        });
        on("album/add_magazine.json|album/del_magazine.json", r -> {
            Album al = myAlbum(r);
            for (String mid : ids(r, "mids", "mid")) {
                al.mids.remove(mid);
                if (r.path.contains("add") && mags.containsKey(mid)) al.mids.add(mid);
            }
            return ok(r.path.contains("add") ? "已添加到专辑" : "已从专辑移除");
        });
        on("focus/add.json", r -> {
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
            String uid = r.uid;
            List<String> cand = new ArrayList<>();
            for (User u : users.values()) if (!u.uid.equals(uid) && (uid == null || !follows(uid, u.uid))) cand.add(u.uid);
            cand.sort(Comparator.comparingInt((String c) -> fansOf(c).size() + 2 * pub(m -> m.uid.equals(c)).size()).reversed());
            List<Object> l = new ArrayList<>();
            for (String c : pg(cand, r)) {
                User u = user(c);
                String src = u.sns.isEmpty() ? "40" : u.sns.keySet().iterator().next();
                Map<String, Object> j = userJ(c, uid);
                j.putAll(o("type", num(src), "sourceType", num(src), "sourceName", u.nick, "sns_nick", u.nick, "relation", 20, "focused", true));
                l.add(j);
            }
            return list(l);
        });
        on("user/focus.json|user/fans.json", r -> {
            String uid = r.has("userid") ? r.p("userid") : me(r);
            user(uid);
            List<Object> l = new ArrayList<>();
            for (String f : pg(r.path.contains("fans") ? fansOf(uid) : focusOf(uid), r)) l.add(userJ(f, r.uid));
            return list(l);
        });
        on("user/sinapair.json", r -> {
            String uid = me(r);
            List<Object> l = new ArrayList<>();
            for (Object f : pg(user(uid).snsFriends, r)) {
                String id = BackendJson.str(f, "snsid"), acc = "";
                for (User u : users.values()) if (id.equals(u.sns.get("20"))) acc = u.uid;
                int ret = acc.isEmpty() || !follows(uid, acc) ? 0 : follows(acc, uid) ? 2 : 1;
                l.add(o("bravilin_account", acc, "weibo_id", id, "avatarURL", BackendJson.str(f, "avatar"),
                        "nickname", BackendJson.str(f, "nick"), "ret", ret));
            }
            return list(l);
        });

        // ---- messages and notices
        on("message/detail.json", r -> {
            String uid = me(r), peer = user(r.p("userid")).uid;
            List<Msg> c = conv(uid, peer), sel = new ArrayList<>();
            int anchor = num(r.p("pid"));
            boolean older = "0".equals(r.p("direction"));
            for (Msg m : c) if (!r.has("pid") || (older ? m.pid < anchor : m.pid > anchor)) sel.add(m);
            if (older || !r.has("pid")) sel = sel.subList(Math.max(0, sel.size() - 20), sel.size());
            List<Object> l = new ArrayList<>();
            for (Msg m : sel) {
                if (m.to.equals(uid)) m.read = true;
                l.add(0, chatJ(m));
            }
            return o("self", mini(uid), "relation", rel(uid, peer), "user", mini(peer), "list", l);
        });
        on("message/newchat.json", r -> {
            String uid = me(r), peer = r.p("userid");
            int anchor = num(r.p("pid"));
            List<Object> l = new ArrayList<>();
            for (Msg m : conv(uid, peer))
                if (m.from.equals(peer) && (r.has("pid") ? m.pid > anchor : !m.read)) {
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
            for (Msg m : messages)
                if (m.from.equals(uid) || m.to.equals(uid)) {
                    String peer = m.from.equals(uid) ? m.to : m.from;
                    if (users.containsKey(peer) && (!last.containsKey(peer) || last.get(peer).pid < m.pid)) last.put(peer, m);
                }
            List<Msg> ls = new ArrayList<>(last.values());
            ls.sort(Comparator.comparingInt((Msg m) -> m.pid).reversed());
            List<Object> l = new ArrayList<>();
            for (Msg m : pg(ls, r)) {
                String peer = m.from.equals(uid) ? m.to : m.from;
                long unread = messages.stream().filter(x -> x.from.equals(peer) && x.to.equals(uid) && !x.read).count();
                l.add(o("msgid", "" + m.pid, "content", m.content, "create_time", fmt(m.time), "type", m.from.equals(uid) ? "send" : "receive",
                        "flag_receive", "" + unread, "user", mini(peer)));
            }
            return list(l);
        });
        on("bravilin/notify.json|app/notify.json", r -> {
            String uid = me(r);
            List<Object[]> all = new ArrayList<>(); // {time, item}
            for (String f : fansOf(uid))
                all.add(new Object[] {following.get(f).get(uid), o("type", "10", "userid", f, "nick", user(f).nick, "avatar", user(f).avatar,
                        "description", "关注了你", "post_time", fmt(following.get(f).get(uid)))});
            for (Event e : newest(comments, e -> mine(e, uid))) all.add(new Object[] {e.time, notice("20", e, "评论了你的微杂志", e.text)});
            for (Event e : newest(likes, e -> mine(e, uid))) all.add(new Object[] {e.time, notice("30", e, "赞了你的微杂志", "")});
            all.sort(Comparator.comparingLong((Object[] x) -> (Long) x[0]).reversed());
            List<Object> l = new ArrayList<>();
            for (Object[] x : pg(all, r)) l.add(x[1]);
            return list(l);
        });
        on("notify/counts.json", r -> counts(me(r)));
        on("notify/clear.json", r -> {
            cleared.put(me(r) + ":" + r.p("function"), now());
            return ok("ok");
        });
        on("me/likes.json", r -> {
            String uid = me(r);
            List<Object> l = new ArrayList<>();
            for (Event e : pg(newest(likes, e -> mine(e, uid)), r)) {
                Mag m = mags.get(e.mid);
                l.add(o("pid", "" + e.pid, "mid", m.mid, "userid", e.uid, "create_time", fmt(e.time), "title", m.title, "cover", m.cover,
                        "nick", user(e.uid).nick, "avatar", user(e.uid).avatar, "click", url(m)));
            }
            return list(l);
        });
        on("me/comments.json", r -> {
            String uid = me(r);
            List<Object> l = new ArrayList<>();
            for (Event e : pg(newest(comments, e -> mine(e, uid) || (e.atid.equals(uid) && !e.uid.equals(uid))), r)) {
                Mag m = mags.get(e.mid);
                Map<String, Object> j = commentJ(e);
                j.putAll(o("mid", m.mid, "userid", e.uid, "toid", m.uid, "create_time", fmt(e.time), "title", m.title, "cover", m.cover,
                        "click", url(m)));
                l.add(j);
            }
            return list(l);
        });
        on("me/newfriends.json", r -> {
            String uid = me(r);
            List<Object> l = new ArrayList<>();
            for (String f : pg(fansOf(uid), r)) {
                Map<String, Object> j = userJ(f, uid);
                String t = fmt(following.get(f).get(uid));
                j.putAll(o("createTime", t, "create_time", t, "relation", follows(uid, f) ? "20" : "10")); // reader: 10 = not followed back
                l.add(j);
            }
            return list(l);
        });

        // ---- web pages (WebViews)
        on("pages/user_classic/view.html|pages/user_dynamic/view.html|pages/user_dynamic/template.html", r -> magazinePage(r));
        on("pages/activity/view.html", r -> {
            Act a = acts.get(r.p("aid"));
            if (a == null) return new Html(html("活动", "<p>活动不存在</p>"));
            StringBuilder b = new StringBuilder("<h1>" + h(a.name) + "</h1><img src=\"" + h(a.image) + "\"><p>" + h(a.awards) + "</p><ul>");
            for (Mag m : pub(m -> m.aids.contains(a.aid)))
                b.append("<li><a href=\"javascript:call('magazine','magazineOpen','").append(h(js(m.mid))).append("')\">")
                        .append(h(m.title)).append("</a></li>");
            return new Html(html(a.name, b + "</ul>"));
        });
        on("pages/activity/join.html", r -> new Html(html("参加活动", "<p>用户 " + h(r.p("uid")) + " 参加活动 " + h(r.p("aid"))
                + "</p><p><a href=\"javascript:call('bravilin','magazineEdit')\">发布微杂志参加活动</a></p>")));
        on("pages/system/agreements.html", r -> new Html(html("用户协议", "<h1>用户协议</h1><p>使用本应用即表示您同意遵守本协议。"
                + "您发布的内容须合法，不得侵犯他人权利。</p>")));
        on("system/ezhelp.action|system/help.action", r -> new Html(html("帮助", "<h1>帮助</h1><p>1. 连接 Wi-Fi 存储卡。</p><p>2. 浏览并下载照片。</p>"
                + "<p>3. 制作并分享微杂志。</p>")));
        on("system/recommend.action", r -> new Html(html("推荐应用", "<h1>推荐应用</h1><p>暂无推荐。</p>")));
    }

    Map<String, Object> notice(String type, Event e, String desc, String text) {
        Mag m = mags.get(e.mid);
        return o("type", type, "userid", e.uid, "nick", user(e.uid).nick, "avatar", user(e.uid).avatar, "cover", m.cover, "mid", m.mid,
                "click", url(m), "description", desc, "comment", text, "like", "" + likeCount(m.mid), "post_time", fmt(e.time));
    }

    Map<String, Object> counts(String uid) {
        long f = clearedAt(uid, "10"), c = clearedAt(uid, "20"), l = clearedAt(uid, "30");
        int fans = (int) fansOf(uid).stream().filter(x -> following.get(x).get(uid) > f).count();
        int cm = newest(comments, e -> e.time > c && (mine(e, uid) || (e.atid.equals(uid) && !e.uid.equals(uid)))).size();
        int lk = newest(likes, e -> e.time > l && mine(e, uid)).size();
        int msg = (int) messages.stream().filter(m -> m.to.equals(uid) && !m.read).count();
        return o("comments", cm, "likes", lk, "fans", fans, "messages", msg);
    }

    static String h(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String js(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + h(title) + "</title><script>"
                + "function $(s){var a=Array.prototype.slice.call(document.querySelectorAll(s));a.size=function(){return a.length};"
                + "a.eq=function(i){return{attr:function(n){return a[i].getAttribute(n)}}};return a}"
                + "function call(o,f){try{var b=window[o];if(b&&b[f])return b[f].apply(b,[].slice.call(arguments,2))}catch(e){}}"
                + "function setCommentStatus(k,s,n){var e=document.getElementById(k);if(e)e.className=s?'on':'off';"
                + "var c=document.getElementById(k+'_n');if(c)c.innerHTML=n}"
                + "function getcontent(){return document.title}"
                + "</script></head><body>" + body + "</body></html>";
    }

    /** The web page of a magazine, built from its stored JSON; calls the app's JS bridges. */
    Html magazinePage(Req r) {
        Mag m = mags.get(r.p("mid"));
        if (m == null) return new Html(html("微杂志", "<p>杂志不存在</p>"));
        if ("GET".equals(r.method)) m.views++;
        User u = user(m.uid);
        String mid = h(js(m.mid)), title = h(js(m.title));
        StringBuilder b = new StringBuilder("<h1>" + h(m.title) + "</h1><p class=\"author\"><a href=\"javascript:call('homepage','homepageOpen','"
                + h(js(u.uid)) + "'," + u.type + ")\">" + h(u.nick) + "</a> " + fmt(m.updated) + "</p>");
        Object j = BackendJson.tryParse(m.json);
        Object pages = BackendJson.get(j, "pages");
        if (pages instanceof List) for (Object p : (List<?>) pages) {
            if (m.kind.equals("classic")) {
                b.append("<div class=\"page-content\"><img src=\"").append(h(BackendJson.str(p, "url"))).append("\"><p>")
                        .append(h(BackendJson.str(p, "description"))).append("</p></div>");
                continue;
            }
            for (Object pic : BackendJson.get(p, "picture") instanceof List ? (List<?>) BackendJson.get(p, "picture") : a())
                b.append("<div class=\"m-img\"><img src=\"").append(h(BackendJson.str(pic, "url"))).append("\"></div>");
            for (Object t : BackendJson.get(p, "paragraph") instanceof List ? (List<?>) BackendJson.get(p, "paragraph") : a())
                b.append("<p class=\"m-txt\">").append(h(BackendJson.str(t, "txt"))).append("</p>");
        }
        if (m.kind.equals("classic") && !BackendJson.str(j, "end").isEmpty()) b.append("<p>").append(h(BackendJson.str(j, "end"))).append("</p>");
        for (String t : m.tags)
            b.append("<a class=\"tag\" href=\"javascript:call('bravilin','themeDetail','").append(h(js(t))).append("')\">#").append(h(t)).append("</a> ");
        for (String aid : m.aids)
            if (acts.containsKey(aid)) b.append("<a class=\"act\" href=\"javascript:call('bravilin','activityDetail','").append(h(js(aid)))
                    .append("')\">").append(h(acts.get(aid).name)).append("</a> ");
        int lk = likeCount(m.mid), cm = commentCount(m.mid), fv = favCount(m.mid);
        b.append("<p><a id=\"like\" href=\"javascript:call('like','likeClick')\">赞 <span id=\"like_n\">").append(lk).append("</span></a> ")
                .append("<a id=\"favorite\" href=\"javascript:call('collect','onCollect')\">收藏 <span id=\"favorite_n\">").append(fv).append("</span></a> ")
                .append("<a href=\"javascript:call('bravilin','showComments','").append(mid).append("','").append(h(js(url(m)))).append("','")
                .append(title).append("')\">评论 ").append(cm).append("</a> ")
                .append("<a href=\"javascript:call('content','shareclick','").append(title).append("','").append(h(js(u.nick)))
                .append("')\">分享</a></p><script>window.onload=function(){call('magazineInfo','onLongClick','").append(mid).append("','")
                .append(title).append("');call('setcover','setCover','").append(h(js(m.cover))).append("');")
                .append("call('likeAndCommentCounts','setLikeAndCommentCounts',").append(lk).append(',').append(cm).append(',').append(fv)
                .append(");call('bravilin','bravilinOnload')}</script>");
        return new Html(html(m.title, b.toString()));
    }
}
