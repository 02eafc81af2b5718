/*
 * Reads and writes single data rows of one raw contact through the platform contacts provider.
 * Each kind array drives the shared helpers. where() and whereArgs() turn it into a selection on
 * raw contact id, MIME type and every extra column. exsit() runs that selection, and keyValues()
 * turns the same array into the fixed values of a new row. Inserts go to the content resolver at
 * once, while updates only queue operations. Photos are downloaded from a URL and stored as bytes.
 */
package com.oblara.common;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * 按 rawId 读写通讯录里一个联系人的各项数据。
 * 每一项是 {MIMETYPE, 值所在列, 列, 值, ...}：后面的列和值用来区分同类的数据行。
 * 手机号、电话与 MarketingActivity.findContactIdByNumber 的查法一致，MyIm 与 getContactFieldValueOfCustomIm 一致
 */
public class ContactUtil {
    /**
     * Has no extra column, so any structured-name row of the contact matches.
     */
    private static final String[] GIVEN_NAME = { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME };
    /**
     * Mobile and work numbers share the Phone MIME type, and only TYPE tells them apart.
     */
    private static final String[] MOBILE = { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE) };
    private static final String[] PHONE = { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE, String.valueOf(Phone.TYPE_WORK) };
    private static final String[] QQ = { Im.CONTENT_ITEM_TYPE, Im.DATA, Im.PROTOCOL, String.valueOf(Im.PROTOCOL_QQ) };
    /**
     * Matched on both the custom protocol and its name, so an IM row with another custom protocol
     * name is left alone.
     */
    private static final String[] WECHAT = { Im.CONTENT_ITEM_TYPE, Im.DATA, Im.PROTOCOL, String.valueOf(Im.PROTOCOL_CUSTOM),
            Im.CUSTOM_PROTOCOL, "WeChat" };
    /**
     * Matches on type, label, protocol and custom protocol together; for this 10-element array
     * whereArgs yields 6 arguments.
     */
    private static final String[] MY_IM = { Im.CONTENT_ITEM_TYPE, Im.DATA, Im.TYPE, String.valueOf(Im.TYPE_CUSTOM), Im.LABEL, "MyIm",
            Im.PROTOCOL, String.valueOf(Im.PROTOCOL_CUSTOM), Im.CUSTOM_PROTOCOL, "MyIm" };
    /**
     * Photo rows hold bytes, which is why insertPhoto and updatePhoto don't use the String-valued
     * insert.
     */
    private static final String[] PHOTO = { Photo.CONTENT_ITEM_TYPE, Photo.PHOTO };

    public static boolean exsitGivenName(Context context, String rawId) {
        return exsit(context, rawId, GIVEN_NAME);
    }

    public static boolean exsitMobile(Context context, String rawId) {
        return exsit(context, rawId, MOBILE);
    }

    public static boolean exsitPhone(Context context, String rawId) {
        return exsit(context, rawId, PHONE);
    }

    public static boolean exsitQq(Context context, String rawId) {
        return exsit(context, rawId, QQ);
    }

    public static boolean exsitWeChat(Context context, String rawId) {
        return exsit(context, rawId, WECHAT);
    }

    public static boolean exsitMyIm(Context context, String rawId) {
        return exsit(context, rawId, MY_IM);
    }

    public static boolean exsitPhoto(Context context, String rawId) {
        return exsit(context, rawId, PHOTO);
    }

    public static void insertGivenName(Context context, String rawId, String value) {
        insert(context, rawId, GIVEN_NAME, value);
    }

    public static void insertMobile(Context context, String rawId, String value) {
        insert(context, rawId, MOBILE, value);
    }

    public static void insertPhone(Context context, String rawId, String value) {
        insert(context, rawId, PHONE, value);
    }

    public static void insertQq(Context context, String rawId, String value) {
        insert(context, rawId, QQ, value);
    }

    public static void insertWeChat(Context context, String rawId, String value) {
        insert(context, rawId, WECHAT, value);
    }

    public static void insertMyIm(Context context, String rawId, String value) {
        insert(context, rawId, MY_IM, value);
    }

    /**
     * If the download fails, the row is still inserted, with a null photo.
     */
    public static void insertPhoto(Context context, String rawId, String path) {
        ContentValues values = keyValues(rawId, PHOTO);
        values.put(Photo.PHOTO, readPhoto(path));
        context.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    public static void updateGivenName(String rawId, String value, ArrayList<ContentProviderOperation> ops) {
        update(rawId, GIVEN_NAME, value, ops);
    }

    public static void updateMobile(String rawId, String value, ArrayList<ContentProviderOperation> ops) {
        update(rawId, MOBILE, value, ops);
    }

    public static void updatePhone(String rawId, String value, ArrayList<ContentProviderOperation> ops) {
        update(rawId, PHONE, value, ops);
    }

    public static void updateQq(String rawId, String value, ArrayList<ContentProviderOperation> ops) {
        update(rawId, QQ, value, ops);
    }

    public static void updateWeChat(String rawId, String value, ArrayList<ContentProviderOperation> ops) {
        update(rawId, WECHAT, value, ops);
    }

    public static void updateMyIm(String rawId, String value, ArrayList<ContentProviderOperation> ops) {
        update(rawId, MY_IM, value, ops);
    }

    /**
     * The photo is downloaded now, as the operation is queued, not when the batch is applied; the
     * context is not used.
     */
    public static void updatePhoto(Context context, String rawId, String path, ArrayList<ContentProviderOperation> ops) {
        update(rawId, PHOTO, readPhoto(path), ops);
    }

    /**
     * Only _ID is fetched, and the first row of any match is enough, so duplicate rows also count
     * as existing. A null cursor counts as not existing.
     */
    private static boolean exsit(Context context, String rawId, String[] kind) {
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, new String[] { Data._ID }, where(kind),
                whereArgs(rawId, kind), null);
        boolean exsit = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        return exsit;
    }

    private static void insert(Context context, String rawId, String[] kind, String value) {
        ContentValues values = keyValues(rawId, kind);
        // For MOBILE the new row gets RAW_CONTACT_ID, MIMETYPE and TYPE = mobile from keyValues,
        // and NUMBER = value here.
        values.put(kind[1], value);
        context.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    /**
     * 只加入 ops，由调用者 applyBatch
     */
    private static void update(String rawId, String[] kind, Object value, ArrayList<ContentProviderOperation> ops) {
        // Updates every row the selection matches; when none matches, the operation changes
        // nothing and inserts nothing.
        ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                .withSelection(where(kind), whereArgs(rawId, kind))
                .withValue(kind[1], value)
                .build());
    }

    private static ContentValues keyValues(String rawId, String[] kind) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, kind[0]);
        // Steps over column/value pairs from index 2; every kind array here has an even length, so
        // kind[i + 1] always exists.
        for (int i = 2; i < kind.length; i += 2) {
            values.put(kind[i], kind[i + 1]);
        }
        return values;
    }

    private static String where(String[] kind) {
        String where = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
        // For QQ this gives RAW_CONTACT_ID = ? AND MIMETYPE = ? AND PROTOCOL = ?, i.e. three
        // placeholders, matching whereArgs.
        for (int i = 2; i < kind.length; i += 2) {
            where += " AND " + kind[i] + " = ?";
        }
        return where;
    }

    private static String[] whereArgs(String rawId, String[] kind) {
        // One slot for the raw id plus one per pair: a 4-element kind gives 3 arguments.
        String[] args = new String[kind.length / 2 + 1];
        args[0] = rawId;
        args[1] = kind[0];
        for (int i = 3; i < kind.length; i += 2) {
            // (i + 1) / 2 maps value positions 3, 5, 7, 9 to slots 2, 3, 4, 5, in the same order
            // as where() adds its placeholders.
            args[(i + 1) / 2] = kind[i];
        }
        return args;
    }

    /**
     * path 是服务器给的头像地址（urlThumbnail），在下载线程里读取；读不到时为 null
     */
    private static byte[] readPhoto(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A malformed address also ends in the catch, since MalformedURLException is an
        // IOException.
        try (InputStream in = new URL(path).openStream()) {
            byte[] buffer = new byte[8192];
            // With an 8192-byte buffer, read never returns 0, so the loop ends only at -1, the end
            // of the stream.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }
}
