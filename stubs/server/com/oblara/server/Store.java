/* Part of the backend stand-in (stubs/server): its data, in memory, seeded from /seed.json on the class path. */
package com.oblara.server;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class Store {

    public static class Config {
        public int defaultCity, pageSize, maxShowVideoLength;
        public double trialFee;
        public String moneyUnit, customer, servicePhone, serviceMobile, shareTitle, shareContent, about;
        public List<String> announcements, ads, emailDomains;
        public Map<String, Object> contact;
        public Version version;
    }

    public static class Version {
        public int build;
        public String version, upgradeContent;
    }

    public static class City {
        public int id;
        public String name, py;
        public boolean hot;
        public List<String> phones = new ArrayList<>();
    }

    public static class District {
        public int id, cityId;
        public String name;
    }

    public static class Block {
        public int id, districtId;
        public String name;
        public double lat, lon;
    }

    public static class Subject {
        public int id, typeId;
        public String name;
        public boolean hot;
    }

    public static class University {
        public int id, cityId;
        public String name;
        public boolean hot;
    }

    /** Subject categories, positions and service items. */
    public static class Named {
        public int id;
        public String name;
    }

    public static class Destination {
        public int id, levelId, parentId;
        public String name;
    }

    /** A user; type is the bit mask 1 buyer, 2 seller, 4 admin, 32 sales, 256 follow-up. Sellers fill the rest. */
    public static class User {
        public int id, type, cityId, radius;
        public String userName, password, name = "", mobile = "", phone = "", email = "", qq = "", weChat = "";
        public double balance;
        public boolean closed, recommend, allowPush = true;
        public String partnerId = "", securityKey = "", extCode = "", extNick = "";
        public String code = "", salary = "", selfEvaluation = "", serviceAge = "", serviceStyleName = "",
                goodAtLanguageName = "", tagNames = "", birthYear = "", recordName = "", major = "", birthPlace = "",
                seniorSchoolName = "", photo = "", lastLoginDate = "";
        public int sexId, blockId, positionId, universityId, successCount, recentSuccessCount, viewedCount;
        public boolean reviewed, resumeCompleted;
        public List<Integer> subjects = new ArrayList<>(), serviceItems = new ArrayList<>(), destinations = new ArrayList<>();
    }

    /** A buyer's demand. statusId 1 hiring, 2 arranged. */
    public static class Order {
        public int id, buyerId, subjectId, blockId, statusId = 1, viewedCount, universityId, positionId;
        public String code, publishedOn, salary = "", gradeName = "", sex = "", schedule = "", frequency = "",
                buyerBase = "", purpose = "", otherRequirement = "", otherDescription = "", sellerSex = "",
                address = "", majorName = "", contact = "", mobile = "", phone = "";
    }

    /** A seller on an order. statusId 1 applied, 5 trial, 11 trial succeeded, 12 finished; amount is the seller's bill. */
    public static class Trace {
        public int id, orderId, sellerId, statusId = 1, terminateTypeId = 4;
        public String message = "", createdOn, comment = "";
        public double amount;
        public boolean paid;
    }

    /** A booking request to a seller (sellerId 0 = none chosen). statusId 1 waiting, 2 handled. */
    public static class Booking {
        public int id, sellerId, userId, statusId = 1, terminateTypeId = 4;
        public String contact = "", mobile = "", phone = "", message = "", createdOn;
    }

    public static class Favorite {
        public int id, userId, sellerId;
        public String createdOn;
    }

    public static class Term {
        public int id, userId;
        public String term, createdOn;
    }

    /** typeId 1 appointment, 2 order confirmed, 3 reminder, 4 call. */
    public static class Message {
        public int id, userId, typeId;
        public String title, body, pushedOn;
    }

    /** medium 1 photo, 2 audio, 3 video; file is the path of an uploaded file ("" = generated). */
    public static class Show {
        public int id, sellerId, medium;
        public String description = "", publishedOn = "", file = "";
        public boolean approved;
    }

    public static class Recharge {
        public int id, userId;
        public double amount;
        public boolean paid;
    }

    public static class Photo {
        public int id, userId;
        public String file;
    }

    public static class Parent {
        public String name, mobileOne = "", weChatNameOne = "", mobileTwo = "", weChatNameTwo = "";
    }

    public static class Feedback {
        public int userId;
        public String content, createdOn;
    }

    public Config config;
    public List<City> cities;
    public List<District> districts;
    public List<Block> blocks;
    public List<Named> categories, positions, serviceItems;
    public List<Subject> subjects;
    public List<University> universities;
    public List<Destination> destinations;
    public List<User> users;
    public List<Order> orders;
    public List<Trace> traces;
    public List<Booking> bookings;
    public List<Favorite> favorites;
    public List<Term> terms;
    public List<Message> messages;
    public List<Show> shows;
    public List<Parent> parents;
    public List<Recharge> recharges = new ArrayList<>();
    public List<Photo> photos = new ArrayList<>();
    public List<Feedback> feedbacks = new ArrayList<>();

    /** Live session keys (app and web) to user ids. */
    public final Map<String, Integer> sessions = new HashMap<>();
    /** Pre-registration keys of external sign-ins to the external code. */
    public final Map<String, String> preRegistered = new HashMap<>();
    public final Map<String, String> smsCodes = new HashMap<>();
    public final Map<String, Long> smsTimes = new HashMap<>();
    /** Uploaded files by path. */
    public final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1000;

    static Store load() {
        try (Reader r = new InputStreamReader(Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            return BackendServer.GSON.fromJson(r, Store.class);
        } catch (Exception e) {
            throw new IllegalStateException("seed.json not readable", e);
        }
    }

    int nextId() {
        return nextId++;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] b) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String newSession(User u) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, u.id);
        return key;
    }

    // ---- look-ups ----

    static <T> T find(List<T> l, Predicate<T> p) {
        for (T t : l) {
            if (p.test(t)) {
                return t;
            }
        }
        return null;
    }

    static <T> List<T> all(List<T> l, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (T t : l) {
            if (p.test(t)) {
                out.add(t);
            }
        }
        return out;
    }

    /** Newest first: ids grow with time. */
    static <T> List<T> newest(List<T> l, java.util.function.ToIntFunction<T> id) {
        l.sort(Comparator.comparingInt(id).reversed());
        return l;
    }

    User user(int id) {
        return find(users, u -> u.id == id);
    }

    /** An open account by user name or mobile. */
    User byLogin(String name) {
        return find(users, u -> !u.closed && (u.userName.equalsIgnoreCase(name) || u.mobile.equals(name)));
    }

    boolean passwordOk(User u, String pw) {
        return !pw.isEmpty() && (pw.equalsIgnoreCase(md5(u.password)) || pw.equals(u.password));
    }

    User seller(String code) {
        return find(users, u -> (u.type & 2) != 0 && !u.closed && u.code.equalsIgnoreCase(code));
    }

    /** Reviewed, open sellers of a city. */
    List<User> sellersIn(int cityId) {
        return all(users, u -> (u.type & 2) != 0 && u.reviewed && !u.closed && u.cityId == cityId);
    }

    City city(int id) {
        return find(cities, c -> c.id == id);
    }

    City cityByName(String name) {
        String n = name.replaceAll("市$", "");
        return n.isEmpty() ? null : find(cities, c -> c.name.equals(n) || c.py.equalsIgnoreCase(n));
    }

    District district(int id) {
        return find(districts, d -> d.id == id);
    }

    Destination destination(int id) {
        return find(destinations, d -> d.id == id);
    }

    Block block(int id) {
        return find(blocks, b -> b.id == id);
    }

    String blockName(int id) {
        Block b = block(id);
        return b == null ? "" : b.name;
    }

    int cityOfBlock(int blockId) {
        Block b = block(blockId);
        District d = b == null ? null : district(b.districtId);
        return d == null ? 0 : d.cityId;
    }

    Subject subject(int id) {
        return find(subjects, s -> s.id == id);
    }

    String subjectName(int id) {
        Subject s = subject(id);
        return s == null ? "" : s.name;
    }

    Named category(int id) {
        return find(categories, c -> c.id == id);
    }

    String positionName(int id) {
        Named n = find(positions, p -> p.id == id);
        return n == null ? "" : n.name;
    }

    String universityName(int id) {
        University u = find(universities, x -> x.id == id);
        return u == null ? "" : u.name;
    }

    Order order(int id) {
        return find(orders, o -> o.id == id);
    }

    Order order(String code) {
        return find(orders, o -> o.code.equalsIgnoreCase(code));
    }

    Trace trace(int id) {
        return find(traces, t -> t.id == id);
    }

    Show show(int id) {
        return find(shows, s -> s.id == id);
    }

    // ---- what several areas count ----

    /** A seller's unpaid bills. */
    List<Trace> bills(User u) {
        return newest(all(traces, t -> t.sellerId == u.id && t.amount > 0 && !t.paid), t -> t.id);
    }

    /** A seller's orders in trial. */
    List<Trace> trials(User u) {
        return newest(all(traces, t -> t.sellerId == u.id && t.statusId == 5), t -> t.id);
    }

    static boolean staff(User u) {
        return (u.type & (4 | 32 | 256)) != 0;
    }

    /** Bookings a user may see: staff all, a seller those made to him; status 0 = all. */
    List<Booking> bookings(User u, int status) {
        return newest(all(bookings, b -> (staff(u) || (u.type & 2) != 0 && b.sellerId == u.id)
                && (status == 0 || b.statusId == status)), b -> b.id);
    }

    List<Show> showsOf(User u) {
        return newest(all(shows, s -> s.sellerId == u.id), s -> s.id);
    }

    static String traceStatus(int id) {
        return Map.of(1, "已应聘", 5, "试讲中", 11, "试讲成功", 12, "已完成").getOrDefault(id, "已结束");
    }

    static String orderStatus(int id) {
        return id == 1 ? "招聘中" : "已安排老师";
    }
}
