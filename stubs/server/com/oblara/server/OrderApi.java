/* Part of the backend stand-in (stubs/server): orders, applications, bookings, buyer history, trial
 * lessons; the make-order page. */
package com.oblara.server;

import com.oblara.server.BackendServer.Req;
import com.oblara.server.Store.Booking;
import com.oblara.server.Store.Order;
import com.oblara.server.Store.Trace;
import com.oblara.server.Store.User;

import java.util.ArrayList;
import java.util.List;

class OrderApi extends Api {

    private static final int COMMENT_MAX = 200;

    OrderApi(BackendServer srv) {
        super(srv);
        on("http/orderlist", this::orderList);
        on("http/orderlist|newordercount", this::orderList);
        on("http/orderdetails", this::details);
        on("http/makeanappointmentwithorder", this::apply);
        on("http/my|appointmentlisttoseller", this::bookingList);
        on("http/my|myorderlist", this::myOrders);
        on("http/my|setbuyeropinion", this::comment);
        on("http/my|gettrylist", this::trials);
        on("http/my|moidfyorderstatus", this::trialDone);
        on("http/makeanappointment", this::book);
        on("admin/order/makeorder", this::makeOrderPage);
    }

    User buyer(Order o) {
        User u = st.user(o.buyerId);
        return u != null ? u : new User();
    }

    String contact(Order o) {
        return o.contact.isEmpty() ? buyer(o).name : o.contact;
    }

    String mobile(Order o) {
        return o.mobile.isEmpty() ? buyer(o).mobile : o.mobile;
    }

    /** "My" orders: a buyer's own, a seller's subjects or applications. */
    private boolean mine(User me, Order o) {
        return o.buyerId == me.id || (me.type & 2) != 0 && (me.subjects.contains(o.subjectId)
                || Store.find(st.traces, t -> t.orderId == o.id && t.sellerId == me.id) != null);
    }

    // ---- order list ----

    private Object orderList(Req q) {
        User me = q.user();
        int city = q.city().id, minId = q.i("minId", 0), status = q.i("statusId", 0), subject = q.i("subjectId", 0);
        boolean onlyMine = q.s("showonlymy").equals("1") && me != null;
        List<Order> all = Store.newest(Store.all(st.orders, o -> st.cityOfBlock(o.blockId) == city
                && (status == 0 || o.statusId == status) && (subject == 0 || o.subjectId == subject)
                && (!onlyMine || mine(me, o))), o -> o.id);
        int maxId = all.isEmpty() ? 0 : all.get(0).id;
        long fresh = minId > 0 ? all.stream().filter(o -> o.id > minId).count() : 0;
        List<J> rows = new ArrayList<>();
        for (Order o : page(all, q)) {
            rows.add(j("orderCode", o.code, "topicName", "", "subjectName", st.subjectName(o.subjectId),
                    "urlSubject", q.base + "/data/icon/subject" + o.subjectId + ".png", "blockName", st.blockName(o.blockId),
                    "addressForList", st.blockName(o.blockId) + o.address, "salary", o.salary,
                    "statusName", Store.orderStatus(o.statusId), "publishDate", o.publishedOn,
                    "beNewOrder", flag(minId > 0 && o.id > minId), "viewedCount", s(o.viewedCount),
                    "appointmentCount", s(applications(o))));
        }
        List<J> tabs = new ArrayList<>();
        tabs.add(j("name", "全部", "query", "", "needLogin", false));
        tabs.add(j("name", "招聘中", "query", "statusId=1", "needLogin", false));
        tabs.add(j("name", "已安排", "query", "statusId=2", "needLogin", false));
        tabs.add(j("name", "我的", "query", "showonlymy=1", "needLogin", true));
        return j("resultId", "0", "resultDesc", "", "appAd", appAd(), "sellerDataStatus", new J(), "listNavItem", tabs,
                "list", rows, "maxId", s(maxId), "recordCount", s(all.size()), "newRecordCount", s(fresh), "styleId", 1);
    }

    private static J appAd() {
        return j("enable", false, "sspAppId", "", "sspAdUnitId", "");
    }

    private int applications(Order o) {
        return Store.all(st.traces, t -> t.orderId == o.id).size();
    }

    // ---- order details and applying ----

    private Object details(Req q) {
        Order o = st.order(q.s("ordercode"));
        J r = o == null ? res("-1", "没有找到这个订单") : ok("");
        r.p("servicePhone", st.config.servicePhone).p("serviceMobile", st.config.serviceMobile);
        r.putAll(share(q, o == null ? "" : "家教需求：" + st.subjectName(o.subjectId), "/order?ordercode=" + (o == null ? "" : o.code)));
        blanks(r, "topicName", "departureDate", "dayCount", "visitorCount", "departurePlace", "destination");
        if (o != null) {
            o.viewedCount++;
            Store.Block b = st.block(o.blockId);
            r.p("statusName", Store.orderStatus(o.statusId)).p("contact", contact(o))
                    .p("addressForDetails", st.blockName(o.blockId) + o.address).p("subjectName", st.subjectName(o.subjectId))
                    .p("urlSubject", q.base + "/data/icon/subject" + o.subjectId + ".png").p("gradeName", o.gradeName)
                    .p("salary", o.salary).p("sex", o.sex).p("otherDescription", o.otherDescription).p("sellerSex", o.sellerSex)
                    .p("positionNames", st.positionName(o.positionId)).p("publishDateTime", o.publishedOn)
                    .p("appointmentCount", s(applications(o))).p("viewedCount", s(o.viewedCount))
                    .p("universityName", st.universityName(o.universityId)).p("majorName", o.majorName)
                    .p("schedule", o.schedule).p("frequency", o.frequency).p("buyerBase", o.buyerBase).p("purpose", o.purpose)
                    .p("otherRequirement", o.otherRequirement).p("BLatLon", b == null ? "" : b.lon + " " + b.lat);
        }
        blanks(r, "statusName", "contact", "addressForDetails", "subjectName", "urlSubject", "gradeName", "salary", "sex",
                "otherDescription", "sellerSex", "positionNames", "publishDateTime", "appointmentCount", "viewedCount",
                "universityName", "majorName", "schedule", "frequency", "buyerBase", "purpose", "otherRequirement", "BLatLon");
        return r.p("appAd", appAd());
    }

    private Object apply(Req q) {
        User me = q.user();
        Order o = st.order(q.s("code"));
        if (me == null) {
            return noLogin(j());
        }
        if ((me.type & 2) == 0) {
            return res("1", "只有老师可以应聘订单");
        }
        if (o == null) {
            return res("-1", "没有找到这个订单");
        }
        if (o.statusId != 1) {
            return res("1", "该订单已停止招聘");
        }
        if (Store.find(st.traces, t -> t.orderId == o.id && t.sellerId == me.id) != null) {
            return res("1", "您已经应聘过这个订单");
        }
        Trace t = new Trace();
        t.id = st.nextId();
        t.orderId = o.id;
        t.sellerId = me.id;
        t.message = q.s("message");
        t.terminateTypeId = q.i("TerminateType", 4);
        t.createdOn = Store.now();
        st.traces.add(t);
        message(o.buyerId, 1, "新的应聘", me.name + " 老师应聘了您的订单 " + o.code);
        return ok("应聘成功，请等待家长联系");
    }

    // ---- bookings and the make-order page ----

    private static String terminalName(int id) {
        return java.util.Map.of(1, "电脑网页", 2, "手机网页", 4, "安卓客户端", 5, "苹果客户端").getOrDefault(id, "其他");
    }

    private Object bookingList(Req q) {
        User me = q.user();
        J r = j("resultId", "0", "resultDesc", "", "list", new ArrayList<>(), "totalCount", "0", "recordCount", "0");
        if (me == null) {
            return noLogin(r);
        }
        if (!Store.staff(me) && (me.type & 2) == 0) {
            return fail(r, "-4", "您没有查看预约的权限");
        }
        List<Booking> all = st.bookings(me, q.i("StatusId", 0));
        List<J> rows = new ArrayList<>();
        for (Booking b : page(all, q)) {
            User s = st.user(b.sellerId);
            rows.add(j("threadId", s(b.id), "contact", b.contact, "mobile", b.mobile, "phone", b.phone,
                    "sellerName", s == null ? "" : s.name, "sellerCode", s == null ? "" : s.code, "message", b.message,
                    "terminateTypeName", terminalName(b.terminateTypeId), "terminateTypeId", s(b.terminateTypeId),
                    "createdOn", b.createdOn));
        }
        return r.p("list", rows).p("totalCount", s(all.size())).p("recordCount", s(rows.size()));
    }

    private Object book(Req q) {
        User me = q.user();
        String code = q.s("code");
        User seller = code.isEmpty() ? null : st.seller(code);
        String contact = q.s("contact").isEmpty() && me != null ? me.name : q.s("contact");
        String phone = q.s("phone").isEmpty() && me != null ? me.mobile : q.s("phone");
        if (!code.isEmpty() && seller == null) {
            return res("-4", "没有找到这位老师");
        }
        if (q.s("message").isEmpty()) {
            return res("-4", "请输入预约留言");
        }
        if (contact.isEmpty() || phone.isEmpty()) {
            return res("-4", "请填写联系人和电话");
        }
        Booking b = new Booking();
        b.id = st.nextId();
        b.sellerId = seller == null ? 0 : seller.id;
        b.userId = me == null ? 0 : me.id;
        b.contact = contact;
        b.mobile = b.phone = phone;
        b.message = q.s("message");
        b.terminateTypeId = q.i("TerminateType", 4);
        b.createdOn = Store.now();
        st.bookings.add(b);
        if (seller != null) {
            message(seller.id, 1, "新的预约", contact + " 预约了您：" + b.message);
        }
        return ok("预约已提交，我们会尽快与您联系");
    }

    /** GET shows the booking with a form; POST turns it into an order and marks the booking handled. */
    private Object makeOrderPage(Req q) {
        Booking b = Store.find(st.bookings, x -> x.id == q.i("appointmentId", 0));
        if (b == null) {
            return html("生成订单", "<p>没有找到这条预约</p>");
        }
        if (b.statusId == 2) {
            return html("生成订单", "<p>这条预约已处理</p>");
        }
        User seller = st.user(b.sellerId);
        if (q.s("subjectId").isEmpty()) {
            StringBuilder opts = new StringBuilder();
            st.subjects.forEach(x -> opts.append("<option value=\"").append(x.id).append("\"")
                    .append(seller != null && seller.subjects.contains(x.id) ? " selected" : "").append(">")
                    .append(x.name).append("</option>"));
            return html("生成订单", "<p>" + esc(b.contact) + " " + esc(b.mobile) + "：" + esc(b.message) + "</p>"
                    + "<form method=\"post\"><input type=\"hidden\" name=\"appointmentId\" value=\"" + b.id + "\">"
                    + "科目 <select name=\"subjectId\">" + opts + "</select><br>薪酬 <input name=\"salary\" value=\"150元/小时\"><br>"
                    + "<button type=\"submit\">生成订单</button></form>");
        }
        Order o = new Order();
        o.id = st.nextId();
        o.code = "D" + o.id;
        o.buyerId = b.userId;
        o.subjectId = q.i("subjectId", 0);
        o.blockId = seller != null ? seller.blockId : st.blocks.get(0).id;
        o.salary = q.s("salary");
        o.contact = b.contact;
        o.mobile = b.mobile;
        o.publishedOn = Store.now();
        st.orders.add(o);
        b.statusId = 2;
        if (seller != null) {
            message(seller.id, 2, "预约已生成订单", "订单 " + o.code + " 已生成");
        }
        return html("生成订单", "<p>已生成订单 " + o.code + "</p>");
    }

    // ---- buyer history and comments ----

    private static boolean canComment(Trace t) {
        return t.statusId == 5 || t.statusId >= 11;
    }

    private Object myOrders(Req q) {
        User me = q.user();
        J r = j("resultId", "0", "resultDesc", "", "listOrder", new ArrayList<>(), "totalCount", "0", "recordCount", "0",
                "listTrace", new ArrayList<>());
        if (me == null) {
            return noLogin(r);
        }
        List<Order> all = Store.newest(Store.all(st.orders, o -> o.buyerId == me.id), o -> o.id);
        List<J> rows = new ArrayList<>(), traces = new ArrayList<>();
        for (Order o : page(all, q)) {
            rows.add(j("threadId", s(o.id), "orderCode", o.code, "statusName", Store.orderStatus(o.statusId),
                    "subjectName", st.subjectName(o.subjectId), "createdOn", o.publishedOn));
            for (Trace t : Store.all(st.traces, t -> t.orderId == o.id)) {
                User s = st.user(t.sellerId);
                traces.add(j("threadId", s(t.id), "orderCode", o.code, "statusName", Store.traceStatus(t.statusId),
                        "sellerName", s.name, "sellerCode", s.code, "createdOn", t.createdOn, "comment", t.comment,
                        "commentMaxLen", s(COMMENT_MAX), "canSetComment", flag(canComment(t) && t.comment.isEmpty())));
            }
        }
        return r.p("listOrder", rows).p("totalCount", s(all.size())).p("recordCount", s(rows.size())).p("listTrace", traces);
    }

    private Object comment(Req q) {
        User me = q.user();
        Trace t = st.trace(q.i("Threadid", 0));
        Order o = t == null ? null : st.order(t.orderId);
        String text = q.s("BuyerComment");
        if (me == null) {
            return noLogin(j());
        }
        if (o == null || o.buyerId != me.id) {
            return res("-4", "没有找到这条记录");
        }
        if (!canComment(t)) {
            return res("-6", "订单未完成，暂不能评论");
        }
        if (!t.comment.isEmpty()) {
            return res("-7", "已经写过评论");
        }
        if (text.isEmpty()) {
            return res("4", "评论内容为空");
        }
        if (text.length() > COMMENT_MAX) {
            return res("-4", "评论不能超过" + COMMENT_MAX + "个字");
        }
        t.comment = text;
        return ok("评论成功");
    }

    // ---- trial lessons ----

    private Object trials(Req q) {
        User me = q.user();
        J r = j("resultId", "0", "resultDesc", "", "totalCount", "0", "recordCount", "0", "list", new ArrayList<>());
        if (me == null) {
            return noLogin(r);
        }
        if ((me.type & 2) == 0) {
            return fail(r, "-4", "只有老师可以查看试讲");
        }
        if (!me.reviewed) {
            return fail(r, "3", "您的资料尚未通过审核");
        }
        List<Trace> all = st.trials(me);
        List<J> rows = new ArrayList<>();
        for (Trace t : page(all, q)) {
            Order o = st.order(t.orderId);
            rows.add(j("threadId", s(t.id), "orderCode", o.code, "contact", contact(o), "subjectName", st.subjectName(o.subjectId),
                    "blockName", st.blockName(o.blockId), "phone", o.phone, "mobile", mobile(o)));
        }
        return r.p("totalCount", s(all.size())).p("recordCount", s(rows.size())).p("list", rows);
    }

    private Object trialDone(Req q) {
        User me = q.user();
        Order o = st.order(q.s("ordercode"));
        Trace t = me == null || o == null ? null
                : Store.find(st.traces, x -> x.orderId == o.id && x.sellerId == me.id && x.statusId == 5);
        if (me == null) {
            return noLogin(j());
        }
        if (t == null || q.i("orderstatusid", 0) != 11) {
            return res("-4", "没有找到这次试讲");
        }
        t.statusId = 11;
        t.amount = st.config.trialFee;
        message(o.buyerId, 2, "试讲成功", me.name + " 老师的试讲已确认成功，订单 " + o.code);
        return ok("已确认试讲成功");
    }
}
