/* Part of the backend stand-in (stubs/server): login, SMS code, external sign-in, register, profile,
 * session, binding, photo, city, radius, close; messages. */
package com.oblara.server;

import com.oblara.server.BackendServer.Req;
import com.oblara.server.Store.City;
import com.oblara.server.Store.Message;
import com.oblara.server.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class UserApi extends Api {

    private final Random random = new Random();

    UserApi(BackendServer srv) {
        super(srv);
        on("http/login", this::login);
        on("ajax/usermobileonlogin", this::isMobile);
        on("ajax/smscode", this::smsCode);
        on("http/my|4", this::externalLogin);
        on("http/register", this::register);
        on("register", this::registerPage);
        on("http/my|login", this::profile);
        on("http/my|logout", this::logout);
        on("http/my|getsessionkey", this::webKey);
        on("http/my|3", this::binding);
        on("http/my|uploadphoto", this::uploadPhoto);
        on("http/useller|photo", this::choosePhoto);
        on("http/my|18", this::setCity);
        on("http/my|17", this::setRadius);
        on("http/my|105", this::close);
        on("http/my|messagelist", this::messages);
    }

    private J loggedIn(Req q, User u, String desc) {
        String key = st.newSession(u);
        q.cookie = key;
        City c = st.city(u.cityId);
        return ok(desc).p("userCityName", c == null ? "" : c.name).p("sessionKey", key).p("userTypeId", s(u.type));
    }

    private Object login(Req q) {
        J r = j("resultId", "1", "resultDesc", "登录失败", "userCityName", "", "sessionKey", "", "userTypeId", "0");
        String name = q.s("username"), pw = q.s("password");
        if (q.b("loginBySessionKey") || name.isEmpty() && pw.isEmpty() && !q.s("sessionKey").isEmpty()) {
            Integer id = st.sessions.get(q.s("sessionKey"));
            User u = id == null ? null : st.user(id);
            return u == null || u.closed ? fail(r, "1", "登录已失效，请重新登录") : loggedIn(q, u, "登录成功");
        }
        if (name.isEmpty()) {
            return fail(r, "2", "请输入用户名/手机号");
        }
        User u = st.byLogin(name);
        if (u == null) {
            return fail(r, "3", "请输入正确的用户名/手机号");
        }
        if (pw.isEmpty()) {
            return fail(r, "4", "请输入密码");
        }
        String code = st.smsCodes.get(u.mobile);
        boolean bySms = q.b("MaybeLoginBySms") && code != null && st.smsTimes.get(u.mobile) > System.currentTimeMillis()
                && (pw.equalsIgnoreCase(Store.md5(code)) || pw.equals(code));
        if (!bySms && !st.passwordOk(u, pw)) {
            return fail(r, "1", "用户名或密码错误");
        }
        if (bySms) {
            st.smsCodes.remove(u.mobile);
        }
        return loggedIn(q, u, "登录成功");
    }

    private Object isMobile(Req q) {
        String m = q.s("q");
        return ok("").p("beUserMobile", !m.isEmpty() && Store.find(st.users, u -> !u.closed && u.mobile.equals(m)) != null)
                .p("urlV", "%s/ajax/smscode");
    }

    private Object smsCode(Req q) {
        String m = q.s("mobile");
        J r = j("resultId", "0", "resultDesc", "", "intervalOfGetSmsVerificationCodeBySecond", 60, "showDetails", false,
                "details", "", "actionText", "重新获取");
        if (!m.matches("1\\d{10}")) {
            return fail(r, "100", "号码不存在或非正确电话号码");
        }
        Long until = st.smsTimes.get(m);
        if (until != null && until - 9 * 60 * 1000 > System.currentTimeMillis()) {
            return fail(r, "103", "该号码重复发送，请稍后再试");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        st.smsCodes.put(m, code);
        st.smsTimes.put(m, System.currentTimeMillis() + 10 * 60 * 1000);
        return fail(r, "0", "验证码已发送（测试环境验证码：" + code + "）").p("showDetails", true).p("details", code);
    }

    private Object externalLogin(Req q) {
        String code = q.s("code");
        J r = j("resultId", "0", "resultDesc", "", "hasInnerAccount", "false", "sessionKey", "", "userTypeId", "0");
        if (code.isEmpty()) {
            return fail(r, "-4", "授权失败，请重试");
        }
        User u = Store.find(st.users, x -> !x.closed && x.extCode.equals(code));
        if (u != null) {
            String key = st.newSession(u);
            q.cookie = key;
            return fail(r, "0", "登录成功").p("hasInnerAccount", "true").p("sessionKey", key).p("userTypeId", s(u.type));
        }
        String key = "pre" + Long.toHexString(random.nextLong());
        st.preRegistered.put(key, code);
        return fail(r, "0", "该第三方账号尚未绑定本站账号，请先注册").p("sessionKey", key);
    }

    // ---- registering and the register page ----

    /** Creates an account; returns the new user, or the reason as a String. */
    private Object createUser(Req q, String name, String email, String mobile, String pw, String pw2, int type) {
        if (name.isEmpty()) {
            return "请输入用户名";
        }
        if (pw.isEmpty()) {
            return "请输入密码";
        }
        if (!pw.equals(pw2)) {
            return "两次输入的密码不一致";
        }
        if (Store.find(st.users, u -> u.userName.equalsIgnoreCase(name) || !mobile.isEmpty() && u.mobile.equals(mobile)
                || !email.isEmpty() && u.email.equalsIgnoreCase(email)) != null) {
            return "用户名、手机号或邮箱已被注册";
        }
        User u = new User();
        u.id = st.nextId();
        u.userName = name;
        u.name = name;
        u.password = pw;
        u.email = email;
        u.mobile = mobile;
        u.type = type == 2 ? 2 : 1;
        u.cityId = q.city().id;
        if (u.type == 2) {
            u.code = "S" + u.id;
            u.blockId = Store.find(st.blocks, b -> st.cityOfBlock(b.id) == u.cityId).id;
        }
        String ext = st.preRegistered.remove(q.s("sessionKey"));
        if (ext != null) {
            u.extCode = ext;
            u.extNick = "用户" + ext.substring(Math.max(0, ext.length() - 4));
        }
        st.users.add(u);
        return u;
    }

    private Object register(Req q) {
        Object u = createUser(q, q.s("username"), q.s("email"), "", q.s("password"), q.s("password2"), q.i("usertypeId", 1));
        J r = j("resultId", "1", "resultDesc", "", "userTypeId", "0", "jumpUrl", "", "needContinueToRegister", false, "sessionKey", "");
        if (u instanceof String) {
            return fail(r, "1", (String) u);
        }
        User user = (User) u;
        boolean seller = user.type == 2;
        return fail(r, "0", "注册成功").p("userTypeId", s(user.type)).p("jumpUrl", seller ? q.base + "/seller/EditResumeIndex" : "")
                .p("needContinueToRegister", seller).p("sessionKey", st.newSession(user));
    }

    private Object registerPage(Req q) {
        String form = "<form method=\"post\"><input type=\"hidden\" name=\"sessionKey\" value=\"" + esc(q.s("sessionKey")) + "\">"
                + "<p>用户名 <input name=\"userName\"></p><p>手机号 <input name=\"mobile\"></p>"
                + "<p>密码 <input type=\"password\" name=\"password\"></p><p>确认密码 <input type=\"password\" name=\"password2\"></p>"
                + "<p><label><input type=\"radio\" name=\"userTypeId\" value=\"1\" checked>我是家长</label> "
                + "<label><input type=\"radio\" name=\"userTypeId\" value=\"2\">我是老师</label></p>"
                + "<button type=\"submit\">注册</button></form>";
        if (!q.p.containsKey("username")) {
            return html("注册", form);
        }
        Object u = createUser(q, q.s("userName"), "", q.s("mobile"), q.s("password"), q.s("password2"), q.i("userTypeId", 1));
        if (u instanceof String) {
            return html("注册", "<p style=\"color:red\">" + esc((String) u) + "</p>" + form);
        }
        User user = (User) u;
        String json = BackendServer.GSON.toJson(j("userTypeId", user.type, "userName", user.userName,
                "password", user.password, "sessionKey", st.newSession(user)));
        return html("注册成功", "<p>注册成功，欢迎 " + esc(user.userName) + "</p><script>if (window.shareApp) "
                + "window.shareApp.registerSuccess(" + BackendServer.GSON.toJson(json) + ");</script>");
    }

    // ---- profile, logout, web session key ----

    private static String typeDesc(int type) {
        int[] bits = {1, 2, 4, 32, 256};
        String[] names = {"家长", "老师", "管理员", "销售", "跟进"};
        List<String> l = new ArrayList<>();
        for (int i = 0; i < bits.length; i++) {
            if ((type & bits[i]) != 0) {
                l.add(names[i]);
            }
        }
        return String.join("、", l);
    }

    private Object profile(Req q) {
        User me = q.user();
        J r = j("resultId", "0", "resultDesc", "", "userTypeId", "0", "recommend", "0", "userTypeDesc", "", "id", 0,
                "userName", "", "unpaidCount", "0", "tryTeachingCount", "0", "countOfNewAppointmentToSeller", "0",
                "showCount", "0", "urlThumbnail", "", "resumeCompleted", "0", "resumeCompletedStatusName", "", "allowPush", "0");
        if (me == null) {
            return fail(r, "-3", "登录已失效，请重新登录");
        }
        boolean seller = (me.type & 2) != 0;
        return r.p("userTypeId", s(me.type)).p("recommend", flag(me.recommend)).p("userTypeDesc", typeDesc(me.type))
                .p("id", me.id).p("userName", me.userName).p("unpaidCount", s(seller ? st.bills(me).size() : 0))
                .p("tryTeachingCount", s(seller ? st.trials(me).size() : 0))
                .p("countOfNewAppointmentToSeller", s(st.bookings(me, 1).size())).p("showCount", s(st.showsOf(me).size()))
                .p("urlThumbnail", photo(q, me)).p("resumeCompleted", flag(me.resumeCompleted))
                .p("resumeCompletedStatusName", seller ? (me.resumeCompleted ? "简历已完善" : "简历待完善") : "")
                .p("allowPush", flag(me.allowPush));
    }

    private Object logout(Req q) {
        st.sessions.remove(q.s("sessionKey"));
        st.sessions.remove(q.sid);
        return ok("已退出登录");
    }

    private Object webKey(Req q) {
        User me = q.user();
        J r = j("resultId", "0", "resultDesc", "", "sessionKey", "", "cityId", 0);
        return me == null ? noLogin(r) : r.p("sessionKey", st.newSession(me)).p("cityId", q.city().id);
    }

    // ---- binding an external account ----

    private Object binding(Req q) {
        User me = q.user();
        int sub = q.i("subcommand", -1);
        if (me == null) {
            return noLogin(sub == 4 ? j() : j("weChatUserInfo", j("nickname", "")));
        }
        if (sub == 4) {
            J r = ok("");
            return me.extNick.isEmpty() ? r : r.p("weChatUserInfo", j("nickname", me.extNick));
        }
        if (sub == 2) {
            me.extCode = "";
            me.extNick = "";
            return ok("已解除绑定");
        }
        String code = q.s("code");
        J r = j("resultId", "0", "resultDesc", "", "weChatUserInfo", j("nickname", ""));
        if (code.isEmpty()) {
            return fail(r, "-4", "授权失败，请重试");
        }
        if (Store.find(st.users, u -> u != me && !u.closed && u.extCode.equals(code)) != null) {
            return fail(r, "1", "该第三方账号已绑定其他用户");
        }
        me.extCode = code;
        me.extNick = "用户" + code.substring(Math.max(0, code.length() - 4));
        return fail(r, "0", "绑定成功").p("weChatUserInfo", j("nickname", me.extNick));
    }

    // ---- photo ----

    private Object uploadPhoto(Req q) {
        User me = q.user();
        J r = j("resultId", "0", "resultDesc", "", "item", new J());
        if (me == null) {
            return noLogin(r);
        }
        if (q.fileBytes == null || !BackendServer.mime(q.fileName).startsWith("image/")) {
            return fail(r, "-4", "请选择一张照片");
        }
        Store.Photo p = new Store.Photo();
        p.id = st.nextId();
        p.userId = me.id;
        p.file = "/data/ugc/photo/" + p.id + "." + BackendServer.ext(q.fileName);
        st.files.put(p.file, q.fileBytes);
        st.photos.add(p);
        me.photo = p.file;
        return fail(r, "0", "头像上传成功").p("item", j("id", p.id, "url", url(q, p.file), "urlThumbnail", url(q, p.file)));
    }

    private Object choosePhoto(Req q) {
        User me = q.user();
        Store.Photo p = Store.find(st.photos, x -> me != null && x.userId == me.id && x.id == q.i("photoId", 0));
        if (me == null) {
            return noLogin(j());
        }
        if (p == null) {
            return res("-4", "没有找到这张照片");
        }
        me.photo = p.file;
        return ok("已设为头像");
    }

    // ---- city, radius, closing the account ----

    private Object setCity(Req q) {
        User me = q.user();
        City c = st.cityByName(q.s("gpsCityName"));
        if (me == null) {
            return noLogin(j());
        }
        if (c == null) {
            return res("-4", "没有找到这个城市");
        }
        me.cityId = c.id;
        return ok("城市已保存为" + c.name);
    }

    private Object setRadius(Req q) {
        User me = q.user();
        if (me == null) {
            return noLogin(j());
        }
        me.radius = q.i("Radius", 0);
        return ok("接单范围已保存");
    }

    private Object close(Req q) {
        User me = q.user();
        if (me == null) {
            return noLogin(j());
        }
        me.closed = true;
        st.sessions.values().removeIf(id -> id == me.id);
        return ok("账号已注销");
    }

    // ---- messages ----

    private static final String[] MESSAGE_TYPES = {"", "预约", "订单确认", "提醒", "来电"};

    private Object messages(Req q) {
        User me = q.user();
        J r = j("resultId", "0", "resultDesc", "", "list", new ArrayList<>(), "totalCount", "0", "recordCount", "0");
        if (me == null) {
            return noLogin(r);
        }
        List<Message> all = Store.newest(Store.all(st.messages, m -> m.userId == me.id), m -> m.id);
        List<J> rows = new ArrayList<>();
        for (Message m : page(all, q)) {
            rows.add(j("threadId", s(m.id), "title", m.title, "body", m.body, "businessTypeId", s(m.typeId),
                    "businessTypeName", MESSAGE_TYPES[m.typeId], "pushedOn", m.pushedOn));
        }
        return r.p("list", rows).p("totalCount", s(all.size())).p("recordCount", s(rows.size()));
    }
}
