/*
 * Starts the system camera with ACTION_IMAGE_CAPTURE so the full-size photo is written to a path
 * the caller chooses, from either a support Fragment or a FragmentActivity; the result arrives in
 * that caller's onActivityResult under requestCode.
 */
package com.oblara.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 常用UI操作类
 */
public class UiCommon {

    /**
     * 调用系统相机app拍照.
     *
     * @param context 上下文参数
     */
    public static void doTakePhoto(Fragment context, int requestCode, String photoPath) {
        //拍照后,相片的保存路径为 photoPath.
        if (!Env.isLowVersion()) {
            // The FileProvider lookup needs an attached activity, and getActivity() returns null
            // when the fragment is detached.
            Context mContext = context.getActivity();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //通过 FileProvider 获取URI.
            File file = new File(photoPath);
            // The authority is the package name plus .fileprovider, so package com.oblara gives
            // com.oblara.fileprovider; it must match a FileProvider whose paths cover photoPath,
            // or getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
            intent.putExtra("orientation", 0);
            // Grants the camera app read access to the content Uri passed in the intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            context.startActivityForResult(intent, requestCode);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
            context.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 调用系统相机app拍照.
     *
     * @param context 上下文参数
     */
    public static void doTakePhoto(FragmentActivity context, int requestCode, String photoPath) {
        //拍照后,相片的保存路径为 photoPath.
        if (!Env.isLowVersion()) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //通过 FileProvider 获取URI.
            File file = new File(photoPath);
            // Same authority rule as the Fragment variant; here the activity itself serves as the
            // Context.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
            intent.putExtra("orientation", 0);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            context.startActivityForResult(intent, requestCode);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
            context.startActivityForResult(intent, requestCode);
        }
    }
}
