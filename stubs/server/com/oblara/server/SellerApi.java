/* Part of the backend stand-in (stubs/server): the seller list, seller details and shows,
 * favourites, search and its history. */
package com.oblara.server;

import com.oblara.server.BackendServer.Req;
import com.oblara.server.Store.Block;
import com.oblara.server.Store.Favorite;
import com.oblara.server.Store.Show;
import com.oblara.server.Store.Term;
import com.oblara.server.Store.Trace;
import com.oblara.server.Store.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class SellerApi extends Api {

    SellerApi(BackendServer srv) {
        super(srv);
        on("http/sellerlist", this::sellerList);
        on("http/sellerdetails", this::details);
        on("http/showdetails", q -> showDetails(q, false));
        on("http/ushowdetails", q -> showDetails(q, true));
        on("http/ushow|list", q -> q.user() == null ? noLogin(myShowsPage(q, null, 1)) : myShowsPage(q, q.user(), q.i("page", 1)));
        on("http/ushow|update", this::updateShow);
        on("http/ushow|delete", this::deleteShow);
        on("http/ushow|add", this::addShow);
        on("http/favorite|do", q -> favorite(q, true));
        on("http/favorite|cancel", q -> favorite(q, false));
        on("http/my|getfavoritelist", this::favorites);
        on("http/search", this::search);
        on("http/my|1", this::history);
    }

    // ---- seller list ----

    private Object sellerList(Req q) {
        List<User> l = Store.all(st.sellersIn(q.city().id), u -> matches(u, q));
        String lat = q.s("lat"), lon = q.s("lon");
        boolean located = !lat.isEmpty() && !lon.isEmpty();
        int orderBy = q.i("orderBy", 9);
        if (located && (orderBy == 5 || q.s("districtId").equals("-1"))) {
            l.sort(Comparator.comparingDouble(u -> km(u, q)));
        } else if (orderBy == 3) {
            l.sort(Comparator.comparingInt((User u) -> u.successCount).reversed());
        } else {
            l.sort(Comparator.comparingInt((User u) -> u.recentSuccessCount).reversed());
        }
        List<J> rows = new ArrayList<>();
        for (User u : page(l, q)) {
            rows.add(j("sellerCode", u.code, "successCount", s(u.successCount), "recentSuccessCount", s(u.recentSuccessCount),
                    "sexName", sexName(u.sexId), "sexId", s(u.sexId), "universityName", st.universityName(u.universityId),
                    "subjectName", sellerSubjects(u), "publicTitle", publicTitle(u),
                    "blockName", st.blockName(u.blockId), "distance", located ? String.format("%.1fkm", km(u, q)) : "",
                    "salary", u.salary, "positionName", st.positionName(u.positionId), "addressForList", address(u),
                    "hasPhoto", !u.photo.isEmpty(), "urlThumbnail", photo(q, u)));
        }
        return j("list", rows, "recordCount", s(l.size()));
    }

    private boolean matches(User u, Req q) {
        String sex = q.s("sexId").isEmpty() ? q.s("sex") : q.s("sexId");
        int subject = q.i("subjectId", 0), block = q.i("blockId", 0), district = q.i("districtId", 0);
        int dest = q.i("destinationId", 0) != 0 ? q.i("destinationId", 0) : q.i("countryId", 0);
        Block b = st.block(u.blockId);
        String kw = q.s("keyword");
        return (unset(sex) || sex.equals(s(u.sexId)))
                && (q.i("positionId", 0) == 0 || q.i("positionId", 0) == u.positionId)
                && (subject == 0 || u.subjects.contains(subject)
                        || st.category(subject) != null && u.subjects.stream().anyMatch(x -> st.subject(x).typeId == subject))
                && (q.i("universityId", 0) == 0 || q.i("universityId", 0) == u.universityId)
                && (block != 0 ? u.blockId == block : district <= 0 || b != null && b.districtId == district)
                && (q.i("serviceItemId", 0) == 0 || u.serviceItems.contains(q.i("serviceItemId", 0)))
                && (dest == 0 || u.destinations.stream().anyMatch(d -> under(d, dest)))
                && (kw.isEmpty() || (u.name + u.code + sellerSubjects(u) + st.positionName(u.positionId)).contains(kw))
                && (q.s("sellerName").isEmpty() || u.name.contains(q.s("sellerName")))
                && (q.s("sellerMobile").isEmpty() || u.mobile.contains(q.s("sellerMobile")));
    }

    private boolean under(int destId, int ancestor) {
        int id = destId;
        for (Store.Destination d; id != 0 && (d = st.destination(id)) != null; id = d.parentId) {
            if (id == ancestor) {
                return true;
            }
        }
        return false;
    }

    private double km(User u, Req q) {
        Block b = st.block(u.blockId);
        if (b == null) {
            return 9999;
        }
        double lat = Double.parseDouble(q.s("lat")), lon = Double.parseDouble(q.s("lon"));
        double dx = (b.lon - lon) * 111 * Math.cos(Math.toRadians(lat)), dy = (b.lat - lat) * 111;
        return Math.sqrt(dx * dx + dy * dy);
    }

    private String address(User u) {
        Block b = st.block(u.blockId);
        Store.District d = b == null ? null : st.district(b.districtId);
        return d == null ? "" : d.name + b.name;
    }

    // ---- seller details: every command answers the union of the three pages ----

    private static final String[] DETAIL_KEYS = {"successCount", "positionName", "contact", "blockName", "subjectName",
        "salary", "selfEvaluation", "serviceAge", "serviceStyleName", "goodAtLanguageName", "tagNames", "sex",
        "lastLoginDate", "viewedCount", "birthYear", "universityName", "recordName", "major", "birthPlace",
        "seniorSchoolName", "BLatLon", "urlThumbnail", "url"};

    private Object details(Req q) {
        User s = st.seller(q.s("sellerCode"));
        User me = q.user();
        J r = s == null ? res("-1", "没有找到这位老师") : ok("");
        r.putAll(share(q, "/seller?sellercode=" + (s == null ? "" : s.code)));
        r.p("servicePhone", st.config.servicePhone).p("serviceMobile", st.config.serviceMobile);
        if (s == null) {
            r.p("sellerCode", "").p("sellerId", 0);
            return blanks(r, DETAIL_KEYS).p("favoriteExists", "0").p("canViewContactInfo", false)
                    .p("listComment", new ArrayList<>()).p("listShow", new ArrayList<>());
        }
        if (q.i("command", 1) == 1) {
            s.viewedCount++;
        }
        Block b = st.block(s.blockId);
        r.p("sellerCode", s.code).p("sellerId", s.id).p("successCount", s(s.successCount))
                .p("positionName", st.positionName(s.positionId)).p("contact", s.name).p("blockName", st.blockName(s.blockId))
                .p("subjectName", sellerSubjects(s)).p("salary", s.salary).p("selfEvaluation", s.selfEvaluation)
                .p("serviceAge", s.serviceAge).p("serviceStyleName", s.serviceStyleName)
                .p("goodAtLanguageName", s.goodAtLanguageName).p("tagNames", s.tagNames).p("sex", sexName(s.sexId))
                .p("lastLoginDate", s.lastLoginDate).p("viewedCount", s(s.viewedCount)).p("birthYear", s.birthYear)
                .p("universityName", st.universityName(s.universityId)).p("recordName", s.recordName).p("major", s.major)
                .p("birthPlace", s.birthPlace).p("seniorSchoolName", s.seniorSchoolName)
                .p("BLatLon", b == null ? "" : b.lon + " " + b.lat).p("urlThumbnail", photo(q, s)).p("url", photo(q, s))
                .p("favoriteExists", flag(me != null && favoriteOf(me, s.id) != null))
                .p("canViewContactInfo", me != null && Store.staff(me));
        List<J> comments = new ArrayList<>();
        for (Trace t : Store.newest(Store.all(st.traces, t -> t.sellerId == s.id && !t.comment.isEmpty()), t -> t.id)) {
            Store.Order o = st.order(t.orderId);
            comments.add(j("id", s(t.id), "subjectName", st.subjectName(o.subjectId), "blockName", st.blockName(o.blockId),
                    "buyerComment", t.comment, "createdOn", t.createdOn));
        }
        List<J> shows = new ArrayList<>();
        Store.newest(Store.all(st.shows, x -> x.sellerId == s.id && x.approved), x -> x.id).forEach(x -> shows.add(showRow(q, x)));
        return r.p("listComment", comments).p("listShow", shows);
    }

    // ---- shows ----

    private Object showDetails(Req q, boolean own) {
        Show s = st.show(q.i("id", 0));
        boolean found = s != null && (own || s.approved);
        User seller = found ? st.user(s.sellerId) : null;
        J r = found ? ok("") : res("-1", "没有找到这个展示");
        r.putAll(share(q, found ? "/show?id=" + s.id : "/show"));
        return r.p("sellerCode", seller == null ? "" : seller.code).p("canShare", found && s.approved)
                .p("showBody", found ? j("description", s.description, "publishedOn", s.publishedOn, "url", showUrl(q, s))
                        : j("description", "", "publishedOn", "", "url", ""));
    }

    private J myShowsPage(Req q, User me, int page) {
        List<Show> all = me == null ? new ArrayList<>() : st.showsOf(me);
        List<J> rows = new ArrayList<>();
        for (Show s : page(all, page, st.config.pageSize)) {
            rows.add(showRow(q, s).p("status", s.approved ? "已通过审核" : "审核中"));
        }
        return j("resultId", "0", "resultDesc", "", "list", rows, "totalCount", s(all.size()),
                "maxShowVideoLength", s(st.config.maxShowVideoLength));
    }

    private Show ownShow(Req q) {
        Show s = st.show(q.i("id", 0));
        return s != null && q.user() != null && s.sellerId == q.user().id ? s : null;
    }

    private Object updateShow(Req q) {
        Show s = ownShow(q);
        String d = q.s("description");
        if (q.user() == null) {
            return noLogin(j());
        }
        if (s == null) {
            return res("-4", "没有找到这个展示");
        }
        if (d.length() > 100) {
            return res("-4", "描述不能超过100个字");
        }
        s.description = d;
        return ok("修改成功");
    }

    private Object deleteShow(Req q) {
        Show s = ownShow(q);
        J r = myShowsPage(q, q.user(), 1);
        if (q.user() == null) {
            return noLogin(r);
        }
        if (s == null) {
            return fail(r, "-4", "没有找到这个展示");
        }
        st.shows.remove(s);
        return fail(myShowsPage(q, q.user(), 1), "0", "删除成功");
    }

    private Object addShow(Req q) {
        User me = q.user();
        J r = myShowsPage(q, me, 1);
        if (me == null) {
            return noLogin(r);
        }
        String ext = BackendServer.ext(q.fileName);
        int medium = List.of("image", "audio", "video").indexOf(BackendServer.mime(q.fileName).split("/")[0]) + 1;
        if ((me.type & 2) == 0) {
            return fail(r, "-4", "只有老师可以上传展示");
        }
        if (q.fileBytes == null || medium == 0) {
            return fail(r, "-4", "请选择照片、音频或视频文件");
        }
        if (st.config.maxShowVideoLength > 0 && q.fileBytes.length > st.config.maxShowVideoLength) {
            return fail(r, "-4", "文件太大，不能上传");
        }
        Show s = new Show();
        s.id = st.nextId();
        s.sellerId = me.id;
        s.medium = medium;
        s.publishedOn = Store.now();
        s.file = "/data/ugc/show/" + s.id + "." + ext;
        st.files.put(s.file, q.fileBytes);
        st.shows.add(s);
        return fail(myShowsPage(q, me, 1), "0", "上传成功，请等待审核");
    }

    // ---- favourites ----

    private Favorite favoriteOf(User me, int sellerId) {
        return Store.find(st.favorites, f -> f.userId == me.id && f.sellerId == sellerId);
    }

    private Object favorite(Req q, boolean add) {
        User me = q.user();
        int sellerId = q.i("sellerId", 0);
        User seller = st.user(sellerId);
        if (me == null) {
            return noLogin(j());
        }
        if (seller == null || (seller.type & 2) == 0) {
            return res("-4", "没有找到这位老师");
        }
        Favorite f = favoriteOf(me, sellerId);
        if (add && f == null) {
            f = new Favorite();
            f.id = st.nextId();
            f.userId = me.id;
            f.sellerId = sellerId;
            f.createdOn = Store.now();
            st.favorites.add(f);
        } else if (!add && f != null) {
            st.favorites.remove(f);
        }
        return ok(add ? "收藏成功" : "已取消收藏");
    }

    private Object favorites(Req q) {
        User me = q.user();
        List<Favorite> all = me == null ? new ArrayList<>()
                : Store.newest(Store.all(st.favorites, f -> f.userId == me.id), f -> f.id);
        List<J> rows = new ArrayList<>();
        // the grid always shows a picture: a default one for a seller without a photo
        for (Favorite f : page(all, q)) {
            User s = st.user(f.sellerId);
            rows.add(j("threadId", s(f.id), "sellerId", f.sellerId, "sellerCode", s.code, "sellerName", s.name,
                    "urlThumbnail", s.photo.isEmpty() ? q.base + "/data/zero/seller.png" : photo(q, s), "createdOn", f.createdOn));
        }
        J r = j("resultId", "0", "resultDesc", "", "list", rows, "totalCount", s(all.size()), "recordCount", s(rows.size()));
        return me == null ? noLogin(r) : r;
    }

    // ---- search suggestions and history ----

    private static final String[] COND_KEYS = {"subjectId", "countryId", "cityId", "districtId", "blockId",
        "destinationLevelId", "destinationId", "universityId", "positionId", "sellerCode", "orderCode", "sellerName",
        "sellerMobile"};

    private J cond(Object... kv) {
        J c = j(kv);
        for (String k : COND_KEYS) {
            c.putIfAbsent(k, k.startsWith("destination") ? (Object) 0 : k.endsWith("Id") ? "0" : "");
        }
        J ordered = new J();
        for (String k : COND_KEYS) {
            ordered.p(k, c.get(k));
        }
        return ordered;
    }

    private J suggestion(int type, String name, String desc, J cond) {
        return j("type", type, "name", name, "desc", desc, "cond", BackendServer.GSON.toJson(cond));
    }

    private Object search(Req q) {
        String kw = q.s("keyword");
        List<J> l = new ArrayList<>();
        if (kw.isEmpty()) {
            return res("-4", "请输入关键词").p("list", l);
        }
        int city = q.city().id;
        st.subjects.stream().filter(x -> x.name.contains(kw))
                .forEach(x -> l.add(suggestion(1, x.name, "科目", cond("subjectId", s(x.id)))));
        st.universities.stream().filter(x -> x.cityId == city && x.name.contains(kw))
                .forEach(x -> l.add(suggestion(1, x.name, "大学", cond("universityId", s(x.id)))));
        st.positions.stream().filter(x -> x.name.contains(kw))
                .forEach(x -> l.add(suggestion(1, x.name, "身份", cond("positionId", s(x.id)))));
        st.blocks.stream().filter(b -> b.name.contains(kw) && st.district(b.districtId).cityId == city)
                .forEach(b -> l.add(suggestion(1, b.name, "商圈", cond("districtId", s(b.districtId), "blockId", s(b.id)))));
        Store.all(st.users, u -> (u.type & 2) != 0 && u.reviewed && !u.closed
                && (u.name.contains(kw) || u.code.equalsIgnoreCase(kw) || u.mobile.equals(kw)))
                .forEach(u -> l.add(suggestion(2, u.name, "老师", cond("sellerCode", u.code, "sellerName", u.name))));
        Store.all(st.orders, o -> o.code.equalsIgnoreCase(kw))
                .forEach(o -> l.add(suggestion(4, o.code, "订单", cond("orderCode", o.code))));
        List<J> out = new ArrayList<>(l.subList(0, Math.min(9, l.size())));
        out.add(suggestion(1, kw, "关键词", cond()));
        return ok("").p("list", out);
    }

    private Object history(Req q) {
        User me = q.user();
        int sub = q.i("subcommand", 4);
        if (me == null) {
            return sub == 4 ? ok("").p("list", new ArrayList<>()) : noLogin(j("list", new ArrayList<>()));
        }
        if (sub == 1 && !q.s("keyword").isEmpty()) {
            st.terms.removeIf(t -> t.userId == me.id && t.term.equals(q.s("keyword")));
            Term t = new Term();
            t.id = st.nextId();
            t.userId = me.id;
            t.term = q.s("keyword");
            t.createdOn = Store.now();
            st.terms.add(t);
        } else if (sub == 2) {
            st.terms.removeIf(t -> t.userId == me.id && t.id == q.i("id", 0));
        }
        List<J> rows = new ArrayList<>();
        Store.newest(Store.all(st.terms, t -> t.userId == me.id), t -> t.id)
                .forEach(t -> rows.add(j("threadId", s(t.id), "term", t.term)));
        return ok("").p("list", rows);
    }
}
