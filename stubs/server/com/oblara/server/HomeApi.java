/* Part of the backend stand-in (stubs/server): home, cities, districts, blocks, subjects and the
 * other filter lists. */
package com.oblara.server;

import com.oblara.server.BackendServer.Req;
import com.oblara.server.Store.City;
import com.oblara.server.Store.Trace;
import com.oblara.server.Store.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class HomeApi extends Api {

    HomeApi(BackendServer srv) {
        super(srv);
        on("http/home", this::home);
        on("http/citylist", this::cityList);
        on("http/citylist|autocomplete", this::autocomplete);
        on("http/citylist|gps", this::gps);
        on("http/districtlist", this::districts);
        on("http/blocklist", this::blocks);
        on("http/subjectcategory", this::categories);
        on("http/subjectlist", this::subjects);
        on("http/positionlist", this::positions);
        on("http/localuniversitylist", this::universities);
        on("http/serviceitemlist", this::serviceItems);
        on("http/destination", this::destinations);
    }

    /** The auto-recognised city: the GPS city name when known, else the current city. */
    private City recognized(Req q) {
        City c = st.cityByName(q.s("GPSCityName"));
        return c != null ? c : q.city();
    }

    private Object home(Req q) {
        City c = q.city();
        City auto = recognized(q);
        List<User> sellers = st.sellersIn(c.id);
        J r = j("autoRecognizedCity", s(auto.id), "autoRecognizedCityName", auto.name, "registerUrl", registerUrl(q, c));
        r.putAll(share(q, "/"));
        r.p("domain", q.base).p("sellerCount", sellers.isEmpty() ? "0" : s(sellers.size()))
                .p("customer", st.config.customer).p("phones", c.phones);
        List<J> cats = new ArrayList<>();
        st.categories.forEach(k -> cats.add(j("typeId", s(k.id), "typeName", k.name, "urlIcon", q.base + "/data/icon/type" + k.id + ".png")));
        List<J> items = new ArrayList<>();
        st.serviceItems.forEach(k -> items.add(j("id", s(k.id), "name", k.name)));
        List<J> hotSubjects = new ArrayList<>();
        st.subjects.stream().filter(x -> x.hot).forEach(x -> hotSubjects.add(j("subjectId", s(x.id), "subjectName", x.name)));
        List<J> hotUnis = new ArrayList<>();
        st.universities.stream().filter(x -> x.hot && x.cityId == c.id)
                .forEach(x -> hotUnis.add(j("universityId", s(x.id), "universityName", x.name)));
        List<J> ads = new ArrayList<>();
        for (int i = 0; i < st.config.ads.size(); i++) {
            ads.add(j("linkUrl", url(q, st.config.ads.get(i)), "imageUrl", q.base + "/data/ad/" + (i + 1) + ".png"));
        }
        List<J> popular = new ArrayList<>();
        sellers.sort(Comparator.comparingInt((User u) -> u.successCount).reversed());
        sellers.stream().limit(q.i("PopularSellerCount", 10)).forEach(u -> popular.add(j("publicTitle", publicTitle(u),
                "shortTitle", shortTitle(u), "urlThumbnail", photo(q, u), "sellerCode", u.code)));
        r.p("listSubjectCategory", cats).p("listServiceItem", items).p("listHotSubject", hotSubjects)
                .p("listHotUniversity", hotUnis).p("listAd", ads).p("listPopularSeller", popular)
                .p("showUrl", q.base + "/show").p("urlThumbnailCustomerWeChatQrcode", q.base + "/data/zero/qrcode_t.png")
                .p("urlCustomerWeChatQrcode", q.base + "/data/zero/qrcode.png").p("urlCustomerWeChatQrcodeExt", ".png");
        List<J> notes = new ArrayList<>();
        st.config.announcements.forEach(a -> notes.add(j("subject", a)));
        List<J> comments = new ArrayList<>();
        for (Trace t : Store.newest(Store.all(st.traces, t -> !t.comment.isEmpty()), t -> t.id)) {
            Store.Order o = st.order(t.orderId);
            if (o != null && st.cityOfBlock(o.blockId) == c.id) {
                comments.add(j("buyerComment", t.comment));
            }
        }
        boolean allMedia = q.i("GetAllMediumType", 0) == 1;
        List<J> shows = new ArrayList<>();
        Store.newest(Store.all(st.shows, x -> x.approved && (allMedia || x.medium == 1) && st.user(x.sellerId).cityId == c.id), x -> x.id)
                .stream().limit(q.i("ShowPageSize", 5)).forEach(x -> shows.add(showRow(q, x)));
        return r.p("listAnnouncement", notes).p("listComment", comments).p("listShow", shows);
    }

    private J city(Req q, City c) {
        return j("cityId", s(c.id), "cityName", c.name, "siteName", c.name + "站", "registerUrl", registerUrl(q, c),
                "firstLetter", c.py.substring(0, 1).toUpperCase(), "isHot", flag(c.hot));
    }

    private List<J> cities(Req q, List<City> l) {
        l.sort(Comparator.comparing((City c) -> c.py));
        List<J> out = new ArrayList<>();
        l.forEach(c -> out.add(city(q, c)));
        return out;
    }

    private Object cityList(Req q) {
        City auto = recognized(q);
        J r = j("hotList", cities(q, Store.all(st.cities, c -> c.hot)), "list", cities(q, list(st.cities)),
                "autoRecognizedCity", s(auto.id), "autoRecognizedCityName", auto.name);
        r.putAll(share(q, "/"));
        return r;
    }

    private Object autocomplete(Req q) {
        String t = q.s("CityName").toLowerCase();
        return j("list", cities(q, Store.all(st.cities, c -> !t.isEmpty() && (c.name.contains(t) || c.py.startsWith(t)))));
    }

    private Object gps(Req q) {
        City c = recognized(q);
        return j("autoRecognizedCity", s(c.id), "autoRecognizedCityName", c.name);
    }

    private Object districts(Req q) {
        int city = q.city().id;
        List<J> l = new ArrayList<>();
        l.add(j("districtId", "-1", "districtName", "附近"));
        l.add(j("districtId", "0", "districtName", NO_PREF));
        st.districts.stream().filter(d -> d.cityId == city).forEach(d -> l.add(j("districtId", s(d.id), "districtName", d.name)));
        return j("list", l);
    }

    private Object blocks(Req q) {
        int d = q.i("districtId", 0);
        List<J> l = new ArrayList<>();
        l.add(j("id", "0", "name", NO_PREF));
        st.blocks.stream().filter(b -> b.districtId == d).forEach(b -> l.add(j("id", s(b.id), "name", b.name)));
        return j("list", l);
    }

    private Object categories(Req q) {
        List<J> l = new ArrayList<>();
        st.categories.forEach(k -> l.add(j("typeId", s(k.id), "typeName", k.name)));
        return j("list", l);
    }

    private Object subjects(Req q) {
        int type = q.i("typeid", 0);
        List<J> l = new ArrayList<>();
        l.add(j("subjectId", "0", "subjectName", NO_PREF));
        st.subjects.stream().filter(x -> x.typeId == type).forEach(x -> l.add(j("subjectId", s(x.id), "subjectName", x.name)));
        return j("list", l);
    }

    private Object positions(Req q) {
        List<J> l = new ArrayList<>();
        l.add(j("positionId", "0", "positionName", NO_PREF));
        st.positions.forEach(x -> l.add(j("positionId", s(x.id), "positionName", x.name)));
        return j("list", l);
    }

    private Object universities(Req q) {
        int city = q.city().id;
        List<J> l = new ArrayList<>();
        l.add(j("localUniversityId", "0", "localUniversityName", NO_PREF));
        st.universities.stream().filter(x -> x.cityId == city)
                .forEach(x -> l.add(j("localUniversityId", s(x.id), "localUniversityName", x.name)));
        return j("list", l);
    }

    private Object serviceItems(Req q) {
        List<J> l = new ArrayList<>();
        st.serviceItems.forEach(x -> l.add(j("id", x.id, "name", x.name)));
        return j("list", l);
    }

    private Object destinations(Req q) {
        int level = q.i("DestinationLevelId", 0);
        int parent = q.i("DestinationId", 0);
        List<J> l = new ArrayList<>();
        if (q.b("InsertNoPreference")) {
            l.add(j("levelId", level, "id", 0, "name", NO_PREF));
        }
        if (q.b("InsertAll")) {
            l.add(j("levelId", level, "id", parent, "name", NO_PREF));
        }
        st.destinations.stream().filter(d -> d.parentId == parent)
                .forEach(d -> l.add(j("levelId", d.levelId, "id", d.id, "name", d.name)));
        return j("list", l);
    }
}
