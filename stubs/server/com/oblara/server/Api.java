/* Part of the backend stand-in (stubs/server): the base of its endpoint classes: JSON building, paging,
 * shared texts and URLs. */
package com.oblara.server;

import com.oblara.server.BackendServer.Call;
import com.oblara.server.BackendServer.Html;
import com.oblara.server.BackendServer.Req;
import com.oblara.server.Store.City;
import com.oblara.server.Store.Show;
import com.oblara.server.Store.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

abstract class Api {

    static final String NO_PREF = "不限";
    static final String LOGIN_FIRST = "请先登录";

    /** A JSON object whose keys keep their order. */
    static final class J extends LinkedHashMap<String, Object> {
        J p(String k, Object v) {
            put(k, v == null ? "" : v);
            return this;
        }
    }

    final BackendServer srv;
    final Store st;

    Api(BackendServer srv) {
        this.srv = srv;
        this.st = srv.store;
    }

    void on(String key, Call call) {
        srv.route(key, call);
    }

    static J j(Object... kv) {
        J j = new J();
        for (int i = 0; i < kv.length; i += 2) {
            j.p((String) kv[i], kv[i + 1]);
        }
        return j;
    }

    static J res(String id, String desc) {
        return j("resultId", id, "resultDesc", desc);
    }

    static J ok(String desc) {
        return res("0", desc);
    }

    /** Sets the failure code and text on a reply that already holds the endpoint's keys. */
    static J fail(J shape, String id, String desc) {
        return shape.p("resultId", id).p("resultDesc", desc);
    }

    static J noLogin(J shape) {
        return fail(shape, "-3", LOGIN_FIRST);
    }

    static J blanks(J r, String... keys) {
        for (String k : keys) {
            r.putIfAbsent(k, "");
        }
        return r;
    }

    static String s(Object o) {
        return String.valueOf(o);
    }

    static String money(double d) {
        return String.format("%.2f", d);
    }

    static String flag(boolean b) {
        return b ? "1" : "0";
    }

    static boolean unset(String v) {
        return v.isEmpty() || v.equals("0");
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), (Math.max(page, 1) - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    <T> List<T> page(List<T> all, Req q) {
        return page(all, q.i("page", 1), st.config.pageSize);
    }

    static <T> List<T> list(Collection<T> c) {
        return new ArrayList<>(c);
    }

    static Html html(String title, String body) {
        return new Html("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head>"
                + "<body><h3>" + title + "</h3>" + body + "</body></html>");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- texts and URLs shared by several areas ----

    String url(Req q, String path) {
        return path == null || path.isEmpty() ? "" : path.startsWith("http") ? path : q.base + path;
    }

    /** The share texts; the share text carries its link, since the app's "copy link" copies the share text. */
    J share(Req q, String content, String target) {
        return j("shareContent", content + " " + q.base + target, "shareLogoUrl", q.base + "/data/zero/share.png",
                "shareTitle", st.config.shareTitle, "shareTargetUrl", q.base + target);
    }

    J share(Req q, String target) {
        return share(q, st.config.shareContent, target);
    }

    String registerUrl(Req q, City c) {
        return q.base + "/register?container=1&cityid=" + c.id;
    }

    String photo(Req q, User u) {
        return url(q, u.photo);
    }

    static final String[] SHOW_EXT = {"", ".png", ".wav", ".mp4"};

    String showUrl(Req q, Show s) {
        return q.base + (s.file.isEmpty() ? "/data/ugc/show/" + s.id + SHOW_EXT[s.medium] : s.file);
    }

    /** The picture of a show; video thumbnails come with and without the play mark. */
    String showThumb(Req q, Show s, boolean play) {
        if (s.medium == 1) {
            return showUrl(q, s);
        }
        return q.base + "/data/ugc/show/" + s.id + (play && s.medium == 3 ? "_play.png" : "_t.png");
    }

    J showRow(Req q, Show s) {
        return j("id", s(s.id), "mediumTypeId", s(s.medium), "description", s.description, "publishedOn", s.publishedOn,
                "urlThumbnail", showThumb(q, s, true), "url", showUrl(q, s), "urlThumbnailWithoutPlay", showThumb(q, s, false));
    }

    String sellerSubjects(User u) {
        List<String> names = new ArrayList<>();
        for (int id : u.subjects) {
            Store.Subject s = st.subject(id);
            if (s != null) {
                names.add(s.name);
            }
        }
        return String.join("、", names);
    }

    static String shortTitle(User u) {
        return u.name.isEmpty() ? u.userName : u.name.charAt(0) + "老师";
    }

    String publicTitle(User u) {
        return shortTitle(u) + " · " + sellerSubjects(u);
    }

    static String sexName(int sexId) {
        return sexId == 1 ? "男" : sexId == 2 ? "女" : "";
    }

    void message(int userId, int typeId, String title, String body) {
        Store.Message m = new Store.Message();
        m.id = st.nextId();
        m.userId = userId;
        m.typeId = typeId;
        m.title = title;
        m.body = body;
        m.pushedOn = Store.now();
        st.messages.add(m);
    }
}
