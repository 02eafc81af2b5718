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


    /*建立存储的目录文件夹*/
    public static void createFile(String name) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            isCreateFileSucess = true;
            updateDir = new File(Env.isLowVersion() ? Environment.getExternalStorageDirectory()
                    : MyApplication.getInstance().getFilesDir(), Define.APP_DIR);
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
            updateDir = new File(Env.isLowVersion() ? Environment.getExternalStorageDirectory()
                    : MyApplication.getInstance().getFilesDir(), Define.APP_DIR);
            updateFile = new File(updateDir, name + ".apk");
            isDeleteFileSucess = false;
            if (updateFile.exists()) {
                isDeleteFileSucess = updateFile.delete();
            }
        } else {
            isDeleteFileSucess = false;
        }
    }

}
