/*
 * Deletes one regular file by path, returning true only when it existed and File.delete succeeded;
 * empty paths and directories return false.
 */
package com.selravel.office;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {

    /**
     * 删除文件
     */
    public static boolean deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);

        if (file.exists() && file.isFile()){
            return file.delete();
        }
        return false;
    }
}
