/*
 * Static helpers that prepare the path of the update APK and leave their results in public static
 * fields that DownLoadAPKUtils reads. updateDir and updateFile hold the paths, and
 * isCreateFileSucess and isDeleteFileSucess hold the outcomes. Both methods build the path as
 * apkRoot()/APP_DIR/name.apk and act only when external storage reports mounted.
 */
package com.oblara.common;

import android.os.Environment;

import com.oblara.Activity.MyApplication;

import java.io.File;
import java.io.IOException;

/**
 * 处理apk文件夹和文件
 */
public class FileUtil {

    public static boolean isCreateFileSucess;
    public static boolean isDeleteFileSucess;
    public static File updateDir = null;
    public static File updateFile = null;

    /***********
     * 保存升级APK的目录
     ***********/
    static public final String KonkaApplication = "konkaUpdateApplication";


    /**
     * 更新安装包的根目录：Android 7 之前安装器只读 file URI，所以放在外部存储根目录；
     * 之后放在应用自己的 files 目录，经 FileProvider 交给安装器
     */
    public static File apkRoot() {
        return Env.isLowVersion() ? Environment.getExternalStorageDirectory() : MyApplication.getInstance().getFilesDir();
    }

    /*建立存储的目录文件夹*/
    public static void createFile(String name) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Set true first and cleared only if createNewFile throws, so a file that already
            // exists counts as success.
            isCreateFileSucess = true;
            updateDir = new File(apkRoot(), Define.APP_DIR);
            updateFile = new File(updateDir, name + ".apk");
            if (!updateDir.exists()) {
                updateDir.mkdirs();
            }
            if (!updateFile.exists()) {
                try {
                    updateFile.createNewFile();
                } catch (IOException e) {
                    isCreateFileSucess = false;
                    e.printStackTrace();
                }

            }
        } else {
            isCreateFileSucess = false;
        }
    }

    /*删除apk文件夹下的文件*/
    public static void deleteFile(String name) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            updateDir = new File(apkRoot(), Define.APP_DIR);
            updateFile = new File(updateDir, name + ".apk");
            // Reset before the check, so a missing file reports false just like a failed delete.
            isDeleteFileSucess = false;
            if (updateFile.exists()) {
                isDeleteFileSucess = updateFile.delete();
            }
        } else {
            isDeleteFileSucess = false;
        }
    }

}
