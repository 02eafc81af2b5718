/* Part of the backend stand-in (stubs/server): unpaid bills, pay-order strings, balance, recharge.
 * Nothing here turns a provider payment into "paid": only the provider's notice (/http/paynotify, which no app code
 * calls) does. */
package com.oblara.server;

import com.oblara.server.BackendServer.Req;
import com.oblara.server.Store.Order;
import com.oblara.server.Store.Recharge;
import com.oblara.server.Store.Trace;
import com.oblara.server.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class PayApi extends Api {

    PayApi(BackendServer srv) {
        super(srv);
        on("http/my|getunpaid", this::unpaid);
        on("http/my|getpayorder", this::payOrder);
        on("http/pay|31", this::balanceInfo);
        on("http/pay|19", q -> providerPay(q, true));
        on("http/pay|23", q -> providerPay(q, false));
        on("http/my|30", this::payByBalance);
        on("http/recharge", this::recharge);
        on("http/paynotify", this::notice);
    }

    private Trace bill(User me, int id) {
        return Store.find(st.traces, t -> me != null && t.id == id && t.sellerId == me.id && t.amount > 0 && !t.paid);
    }

    private Recharge pendingRecharge(User me, int id) {
        return Store.find(st.recharges, r -> me != null && r.id == id && r.userId == me.id && !r.paid);
    }

    private String billText(Trace t) {
        Order o = st.order(t.orderId);
        return st.subjectName(o.subjectId) + " 订单 " + o.code + " 试讲成功信息费";
    }

    /** The order string handed to Alipay's SDK; the provider reports back to notify_url. */
    private String orderString(Req q, String tradeNo, String subject, double amount) {
        return "out_trade_no=\"" + tradeNo + "\"&subject=\"" + subject + "\"&total_fee=\"" + money(amount)
                + "\"&notify_url=\"" + q.base + "/http/paynotify\"&sign=\"" + Store.md5(tradeNo + amount) + "\"";
    }

    private Object unpaid(Req q) {
        User me = q.user();
        J r = j("resultId", "0", "resultDesc", "", "totalCount", "0", "recordCount", "0", "canPayByAlipayApp", "1",
                "list", new ArrayList<>());
        if (me == null) {
            return noLogin(r);
        }
        if ((me.type & 2) != 0 && !me.reviewed) {
            return fail(r, "3", "您的资料尚未通过审核");
        }
        List<Trace> all = (me.type & 2) != 0 ? st.bills(me) : new ArrayList<>();
        List<J> rows = new ArrayList<>();
        for (Trace t : page(all, q)) {
            Order o = st.order(t.orderId);
            rows.add(j("threadId", s(t.id), "orderCode", o.code, "subjectName", st.subjectName(o.subjectId),
                    "description", billText(t), "amountNeedPay", money(t.amount), "validAmount", flag(t.amount > 0)));
        }
        return r.p("totalCount", s(all.size())).p("recordCount", s(rows.size())).p("list", rows);
    }

    private Object payOrder(Req q) {
        User me = q.user();
        Trace t = bill(me, q.i("threadId", 0));
        J r = j("resultId", "0", "resultDesc", "", "payOrderString", "");
        if (me == null) {
            return noLogin(r);
        }
        return t == null ? fail(r, "-4", "没有找到要支付的账单")
                : r.p("payOrderString", orderString(q, "B" + t.id, billText(t), t.amount));
    }

    private Object balanceInfo(Req q) {
        User me = q.user();
        double amount = parse(q.s("amount"));
        J r = j("resultId", "0", "resultDesc", "", "canPayByBalance", false, "balanceDesc", "", "defaultThirdPartyPay", 1,
                "balance", 0.0);
        if (me == null) {
            return noLogin(r);
        }
        boolean can = amount > 0 && me.balance >= amount;
        return r.p("canPayByBalance", can).p("balanceDesc", "可用余额 " + money(me.balance) + " " + st.config.moneyUnit)
                .p("defaultThirdPartyPay", can ? 3 : 1).p("balance", can ? amount : 0.0);
    }

    private Object providerPay(Req q, boolean alipay) {
        User me = q.user();
        J r = j("resultId", "0", "resultDesc", "", "partnerId", "", "prepayId", "", "package", "", "nonceStr", "",
                "timeStamp", "", "sign", "", "extData", "");
        if (me == null) {
            return noLogin(r);
        }
        int id = q.i("id", 0);
        Trace t = q.i("payTypeId", 1) == 1 ? bill(me, id) : null;
        Recharge c = q.i("payTypeId", 1) == 2 ? pendingRecharge(me, id) : null;
        if (t == null && c == null) {
            return fail(r, "-4", "没有找到要支付的记录");
        }
        String tradeNo = t != null ? "B" + t.id : "R" + c.id;
        double amount = t != null ? t.amount : c.amount;
        if (alipay) {
            return r.p("resultDesc", orderString(q, tradeNo, t != null ? billText(t) : "账户充值", amount));
        }
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String time = s(System.currentTimeMillis() / 1000);
        return r.p("partnerId", "1000000001").p("prepayId", "prepay" + tradeNo + time).p("package", "Sign=Pay")
                .p("nonceStr", nonce).p("timeStamp", time).p("sign", Store.md5(tradeNo + nonce + time)).p("extData", tradeNo);
    }

    private Object payByBalance(Req q) {
        User me = q.user();
        Trace t = bill(me, q.i("id", 0));
        if (me == null) {
            return noLogin(j());
        }
        if (t == null) {
            return res("-4", "没有找到要支付的账单");
        }
        if (me.balance < t.amount) {
            return res("-4", "余额不足，请先充值");
        }
        me.balance -= t.amount;
        t.paid = true;
        return ok("支付成功，余额 " + money(me.balance) + " " + st.config.moneyUnit);
    }

    private Object recharge(Req q) {
        User me = q.user();
        if (q.i("subcommand", 0) == 1) {
            double amount = parse(q.s("amount"));
            J r = j("resultId", "0", "resultDesc", "", "id", 0);
            if (me == null) {
                return noLogin(r);
            }
            if (amount <= 0) {
                return fail(r, "-1", "请输入正确的充值金额");
            }
            Recharge c = new Recharge();
            c.id = st.nextId();
            c.userId = me.id;
            c.amount = amount;
            st.recharges.add(c);
            return fail(r, "0", "请选择支付方式").p("id", c.id);
        }
        J r = j("resultId", "0", "resultDesc", "", "balanceDesc", "", "tipOfForm", "", "moneyUnit", st.config.moneyUnit,
                "minSala", "1");
        if (me == null) {
            return noLogin(r);
        }
        return r.p("balanceDesc", "可用余额 " + money(me.balance) + " " + st.config.moneyUnit)
                .p("tipOfForm", "请输入充值金额，最少 1 " + st.config.moneyUnit);
    }

    /** The provider's payment notice: marks the bill (B<id>) or recharge (R<id>) of out_trade_no paid. */
    private Object notice(Req q) {
        String no = q.s("out_trade_no");
        int id = no.length() > 1 ? Integer.parseInt(no.substring(1).replaceAll("\\D", "0")) : 0;
        Trace t = Store.find(st.traces, x -> no.startsWith("B") && x.id == id && !x.paid);
        Recharge c = Store.find(st.recharges, x -> no.startsWith("R") && x.id == id && !x.paid);
        if (!q.s("trade_status").equals("TRADE_SUCCESS") || t == null && c == null) {
            return res("-4", "无效的支付通知");
        }
        if (t != null) {
            t.paid = true;
        } else {
            c.paid = true;
            st.user(c.userId).balance += c.amount;
        }
        return ok("success");
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
