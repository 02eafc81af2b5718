/* Part of the backend stand-in (stubs/server): marketing downloads, version, about, contact,
 * feedback, e-mail hints; the static web pages. */
package com.oblara.server;

import com.oblara.server.BackendServer.Req;
import com.oblara.server.Store.Order;
import com.oblara.server.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MiscApi extends Api {

    /** path → title and text of the plain pages (section 3 and the server-chosen links). */
    private static final String[][] PAGES = {
        {"", "示例家教", "连接家长与老师的家教服务平台。"},
        {"serviceagreement", "服务协议", "使用本平台即表示您同意遵守平台的服务规则，如实填写信息，文明交流。"},
        {"privacy", "隐私政策", "我们只在提供服务所需的范围内收集和使用您的信息，不会向第三方出售。"},
        {"union", "合作加盟", "欢迎各地机构加盟合作，请联系客服。"},
        {"discovery", "发现", "最新活动与优秀老师推荐。"},
        {"voucherlist", "我的代金券", "暂无可用的代金券。"},
        {"push", "推送设置", "您可以在这里设置接收哪些消息。"},
        {"my", "个人中心", "请在手机客户端中管理您的资料。"},
        {"seller/editresumeindex", "编辑简历", "请完善您的教育经历、授课科目和自我介绍。"},
        {"show", "老师秀", "老师们的照片、音频和视频展示。"},
        {"seller", "老师主页", "在客户端中打开可查看老师详细资料。"},
        {"order", "订单详情", "在客户端中打开可查看订单详情。"},
        {"social", "社区主页", "关注我们的社区主页，获取最新动态。"},
    };

    MiscApi(BackendServer srv) {
        super(srv);
        on("http/my|12", q -> marketing(q, true));
        on("http/my|13", q -> marketing(q, false));
        on("http/my|getmarktingparentinfolist", this::parents);
        on("http/version", this::version);
        on("http/about", this::about);
        on("http/contactus", this::contact);
        on("http/feedback", this::feedback);
        on("http/emailprovider", this::emails);
        on("getpassword", this::findPassword);
        on("agreementindex", q -> html("协议与条款", "<p><a href=\"/serviceagreement?container=1\">服务协议</a></p>"
                + "<p><a href=\"/privacy?container=1\">隐私政策</a></p>"));
        on("admin/seller/contact", this::sellerContact);
        for (String[] p : PAGES) {
            on(p[0], q -> html(p[1], "<p>" + p[2] + "</p>"));
        }
    }

    // ---- marketing downloads ----

    private String location(User u) {
        Store.City c = st.city(u.cityId);
        return (c == null ? "" : c.name) + st.blockName(u.blockId);
    }

    private Object marketing(Req q, boolean sellers) {
        User admin = Store.find(st.users, u -> (u.type & 4) != 0 && !u.closed && !u.partnerId.isEmpty()
                && u.partnerId.equals(q.s("partnerid")) && Store.md5(u.securityKey).equalsIgnoreCase(q.s("securitykey")));
        J r = j("resultId", 0, "resultDesc", "", "list", new ArrayList<>(), "recordCount", 0, "totalCount", 0);
        if (admin == null) {
            return r.p("resultId", -4).p("resultDesc", "合作编号或安全码错误");
        }
        List<J> rows = new ArrayList<>();
        int size = q.i("pageSize", st.config.pageSize), total;
        if (sellers) {
            List<User> all = Store.all(st.users, u -> (u.type & 2) != 0 && !u.closed);
            total = all.size();
            for (User u : page(all, q.i("page", 1), size)) {
                rows.add(j("sellerCode", u.code, "mobile", u.mobile, "phone", u.phone, "name", u.name, "location", location(u),
                        "qq", u.qq, "weChat", u.weChat, "urlThumbnail", photo(q, u),
                        "md5", u.photo.isEmpty() ? "" : Store.md5(srv.fileBytes(u.photo))));
            }
        } else {
            List<Order> all = list(st.orders);
            total = all.size();
            for (Order o : page(all, q.i("page", 1), size)) {
                User b = st.user(o.buyerId);
                b = b != null ? b : new User();
                rows.add(j("mobile", o.mobile.isEmpty() ? b.mobile : o.mobile, "phone", o.phone.isEmpty() ? b.phone : o.phone,
                        "name", o.contact.isEmpty() ? b.name : o.contact,
                        "location", st.blockName(o.blockId) + o.address, "subjectName", st.subjectName(o.subjectId),
                        "qq", b.qq, "weChat", b.weChat));
            }
        }
        return r.p("list", rows).p("recordCount", rows.size()).p("totalCount", total);
    }

    private Object parents(Req q) {
        User me = q.user();
        J r = j("resultId", 0, "recordCount", 0, "list", new ArrayList<>(), "resultDesc", "");
        if (me == null || !Store.staff(me)) {
            return r.p("resultId", -3).p("resultDesc", LOGIN_FIRST);
        }
        List<J> rows = new ArrayList<>();
        for (Store.Parent p : page(st.parents, q.i("page", 1), q.i("count", st.config.pageSize))) {
            rows.add(j("name", p.name, "mobileOne", p.mobileOne, "weChatNameOne", p.weChatNameOne,
                    "mobileTwo", p.mobileTwo, "weChatNameTwo", p.weChatNameTwo));
        }
        return r.p("recordCount", rows.size()).p("list", rows);
    }

    // ---- version, about, contact, feedback, e-mail hints ----

    private Object version(Req q) {
        Store.Version v = st.config.version;
        return j("build", v.build, "version", v.version, "upgradeContent", v.upgradeContent,
                "fileUrl", q.base + "/data/app/oblara-" + v.build + ".apk");
    }

    private Object about(Req q) {
        return j("summary", st.config.about, "urlLogo", q.base + "/data/zero/logo.png", "homepage", q.base + "/");
    }

    private Object contact(Req q) {
        J r = new J();
        for (Map.Entry<String, Object> e : st.config.contact.entrySet()) {
            r.p(e.getKey(), e.getValue());
        }
        return r.p("facebookUrl", q.base + "/social");
    }

    private Object feedback(Req q) {
        String text = q.s("content");
        if (text.isEmpty()) {
            return res("-4", "请输入反馈内容");
        }
        Store.Feedback f = new Store.Feedback();
        f.userId = q.user() == null ? 0 : q.user().id;
        f.content = text;
        f.createdOn = Store.now();
        st.feedbacks.add(f);
        return ok("感谢您的反馈，我们会尽快处理");
    }

    private Object emails(Req q) {
        String text = q.s("q");
        int at = text.indexOf('@');
        List<J> l = new ArrayList<>();
        if (at > 0) {
            String domain = text.substring(at + 1);
            st.config.emailDomains.stream().filter(d -> d.startsWith(domain))
                    .forEach(d -> l.add(j("name", text.substring(0, at + 1) + d)));
        }
        return l;
    }

    // ---- pages ----

    private Object findPassword(Req q) {
        String form = "<form method=\"post\"><p>手机号 <input name=\"mobile\"></p><button type=\"submit\">找回密码</button></form>";
        if (!q.p.containsKey("mobile")) {
            return html("找回密码", form);
        }
        User u = Store.find(st.users, x -> !x.closed && x.mobile.equals(q.s("mobile")));
        return html("找回密码", u == null ? "<p style=\"color:red\">该手机号尚未注册</p>" + form
                : "<p>密码已通过短信发送到 " + esc(u.mobile) + "，请查收。</p>");
    }

    private Object sellerContact(Req q) {
        User s = st.seller(q.s("code"));
        return s == null ? html("老师联系方式", "<p>没有找到这位老师</p>")
                : html("老师联系方式", "<p>" + esc(s.name) + "</p><p>手机：" + esc(s.mobile) + "</p><p>电话：" + esc(s.phone)
                        + "</p><p>QQ：" + esc(s.qq) + "</p><p>微信：" + esc(s.weChat) + "</p>");
    }
}
