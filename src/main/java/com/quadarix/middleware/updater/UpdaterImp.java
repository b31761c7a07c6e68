/*
 * Checks a fixed HTTP endpoint for a newer Lua script package, downloads and verifies its zip,
 * unpacks it under the app files directory and loads it into LuaEngine. Callers must run init,
 * then check, download and install in that order: check leaves an UpdateInfo in the shared
 * updateInfo field, which download and install read, and both return false when check found
 * nothing. The installed folder and version live in the "luas" SharedPreferences under luaPath and
 * luaVersion; download moves luaPath to the new folder, and install writes luaVersion only after
 * LuaEngine accepts the scripts.
 */
package com.quadarix.middleware.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quadarix.middleware.IUpdater;
import com.quadarix.middleware.urlAgent.luaModule.LuaEngine;
import com.quadarix.middleware.utils.MD5Util;
import com.quadarix.middleware.utils.ZipUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdaterImp implements IUpdater {
    private static final String TAG = "UpdaterImp";
    /**
     * Set by init; UpdateInfo.FromJson and every preference helper dereference it, so init must
     * run before check.
     */
    Context mContext;

    @Override
    public void init(Context cxt) {

        mContext = cxt;
    }

    /**
     * Holds one server reply; fields start as empty strings, so a key missing from the JSON leaves
     * "" rather than null.
     */
    private class UpdateInfo {
        public String version_ = "";
        public String downUrl_ = "";
        public String md5_ = "";
        public String zipStorePath = "";
        public String unZipStorePath = "";

        public void FromJson(String resultStr) throws JSONException {
            JSONObject jObject = new JSONObject(resultStr);
            if (jObject.has("version")) {
                version_ = jObject.getString("version");
            }
            if (jObject.has("downUrl")) {
                downUrl_ = jObject.getString("downUrl");
            }
            if (jObject.has("md5")) {
                md5_ = jObject.getString("md5");
            }

            // The paths depend on version_, so they are built only after the JSON is read; for
            // version "12" they become <filesDir>/lua12.zip and <filesDir>/luaScripts/12/.
            zipStorePath =mContext.getFilesDir().getPath() + "/lua" + version_ +".zip";
            unZipStorePath = mContext.getFilesDir().getPath()+"/luaScripts/"+version_+"/";
                   Log.i(TAG,"version_ ============:" + version_);
        }
    }

    UpdateInfo updateInfo = null;

    /**
     * 检查服务器上的lua脚本版本，返回的json包含 downUrl、md5、version
     */
    @Override
    public boolean check() {

        String urlName = "http://update.example/upgrade/Service/component?ver=030";

        // Clearing first means a failed or non-200 check leaves download and install as no-ops
        // instead of acting on an older result.
        updateInfo = null;

        try {
            URL url = null;
            HttpURLConnection conn = null;
            url = new URL(urlName);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();

            //取得输入流，并使用Reader读取
            int respCode = conn.getResponseCode();
            // Any other status leaves updateInfo null, so check returns false.
            if (respCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                StringBuilder result = new StringBuilder();
                String line = null;
                try {
                    // Lines are joined without separators, which the JSON parser tolerates because
                    // newlines are only whitespace there.
                    for (line = reader.readLine(); line != null; line = reader.readLine()) {
                        result.append(line);
                    }
                } finally {
                    reader.close();
                }
                UpdateInfo uInfo = new UpdateInfo();
                uInfo.FromJson(result.toString());
                File dirFile = new File(getLocalPath());
                // An update is offered when the stored folder is gone or the server version
                // differs from the stored one, ignoring case; for example stored "5" and server
                // "6" sets updateInfo.
                if (!dirFile.exists()|| !getLocalVersion().equalsIgnoreCase(uInfo.version_ )) {
                    updateInfo = uInfo;
                } else {
                    Log.i(TAG,"no new ver ============");
                }

            }
        } catch (Exception ex) {
            // Network, I/O and JSON errors are only printed; they all occur before updateInfo is
            // assigned, so check then returns false.
            ex.printStackTrace();
        }

        return updateInfo != null;
    }

    @Override
    public boolean download() {
        boolean ret = false;
        if (updateInfo != null) {
            // Only a URL starting with "http:" is fetched; any other value skips the download and
            // the method returns false.
            boolean isHttpDown = updateInfo.downUrl_.startsWith("http:");

            try {
                if (isHttpDown) {
                    URL url = null;
                    HttpURLConnection conn = null;
                    url = new URL(updateInfo.downUrl_);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000); // 设置连接的超时的时间
                    conn.setReadTimeout(5000); // 设置读取返回数据的超时的时间

                    //连接服务器
                    conn.connect();

                    //取得输入流
                    int respCode = conn.getResponseCode();
                    if (respCode == 200) {
                        InputStream is = conn.getInputStream();
                        FileOutputStream fos = new FileOutputStream(updateInfo.zipStorePath);
                        // Copies in 10 KB chunks straight into the zip path derived from the
                        // version.
                        byte[] bs = new byte[10240];
                        int numread = 0;
                        try {
                            while ((numread = is.read(bs)) != -1) {
                                fos.write(bs, 0, numread);
                                fos.flush();
                            }
                        } finally {
                            // Both streams are closed even if the copy throws; the exception then
                            // reaches the outer catch and ret stays false.
                            fos.close();
                            is.close();
                        }
                        File file = new File(updateInfo.zipStorePath);
                        String fMd5 = "";
                        try {
                            // A hashing error is only printed; the digest comparison below then
                            // decides whether the zip is used.
                            fMd5 = MD5Util.getFileMD5String(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (file.exists()  ){
                           if ( fMd5.equalsIgnoreCase(updateInfo.md5_ ))
                           {
                               // Extraction happens only when the file's MD5 matches the server's
                               // value, compared without regard to hex case.
                               if (!ZipUtil.extractFiles(updateInfo.zipStorePath, updateInfo.unZipStorePath))
                                  Log.i(TAG,"extractFiles err==========");
                               else {
                                   Log.i(TAG,"extractFiles success");
                               // Only DeleteFolder belongs to this if, so the previous folder is
                               // removed only when it differs from the new one; setLocalPath and
                               // ret = true run after every successful extraction.
                               if (!getLocalPath().equals(updateInfo.unZipStorePath))
                                   DeleteFolder(getLocalPath());
                                   setLocalPath(updateInfo.unZipStorePath);
                                   ret = true;
                               }
                           }else {
                               Log.i(TAG," md5 is not right==========");
                           }
                            // The zip is removed whether the digest matched or not; only the
                            // unpacked folder is kept.
                            file.delete();

                        }else {
                            Log.i(TAG,"not file.exists()" );
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public boolean install() {

        boolean reset = false;
        if (updateInfo != null) {
            // luaVersion is written only when the engine loads the new folder, so after a failed
            // load the stored version still differs and the next check offers the same update
            // again.
            if (LuaEngine.GetInstance().Init(updateInfo.unZipStorePath)){
                setLocalVersion(updateInfo.version_);
            }
            else
                Log.i(TAG,"lua init failed!");

            // True whenever check left update info, whether or not the engine load succeeded.
            reset = true;
        }
        return reset;
    }

    private String getLocalVersion() {
        SharedPreferences sharePrefer = mContext.getSharedPreferences("luas",
                Context.MODE_PRIVATE);
        // Returns "0" when no version has been stored yet.
        return sharePrefer.getString("luaVersion", "0");

    }

    private void setLocalVersion(String value) {

        SharedPreferences sharePrefer = mContext.getSharedPreferences("luas", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before the next check reads it.
        sharePrefer.edit().putString("luaVersion", value).commit();
    }
    private String getLocalPath() {
        SharedPreferences sharePrefer = mContext.getSharedPreferences("luas",
                Context.MODE_PRIVATE);
        return sharePrefer.getString("luaPath", "0");

    }

    private void setLocalPath(String value) {

        SharedPreferences sharePrefer = mContext.getSharedPreferences("luas", Context.MODE_PRIVATE);
        sharePrefer.edit().putString("luaPath", value).commit();
    }
    /**
     * Returns false when the path does not exist; otherwise dispatches to the file or directory
     * deleter and returns its result.
     */
    public boolean DeleteFolder(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // 判断目录或文件是否存在
        if (!file.exists()) {  // 不存在返回 false
            return flag;
        } else {
            // 判断是否为文件
            if (file.isFile()) {  // 为文件时调用删除文件方法
                return deleteFile(sPath);
            } else {  // 为目录时调用删除目录方法
                return deleteDirectory(sPath);
            }
        }
    }
    public boolean deleteFile(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // 路径为文件且存在则进行删除
        if (file.isFile() && file.exists()) {
            // flag becomes true once delete has been called on an existing file; the boolean
            // returned by File.delete is not consulted.
            file.delete();
            flag = true;
        }
        return flag;
    }
    public boolean deleteDirectory(String sPath) {
        //如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // Depth first: each child file is deleted and each subdirectory recursed into, stopping at
        // the first failure and leaving the rest in place.
        for (int i = 0; i < files.length; i++) {
            //删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            } //删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) return false;
        //删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

}
