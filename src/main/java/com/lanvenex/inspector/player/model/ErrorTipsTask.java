/*
 * Downloads one file in the background from a config's URL, saves it to the config's path, and
 * accepts it only when its MD5 matches the expected value. doInBackground runs the download, the
 * digest check and the directory cleanup off the UI thread. It returns the saved path, or null for
 * rejected input, a non-200 response, a digest mismatch or any caught exception. onPostExecute
 * then hands that result to the listener, which must be set before the task finishes or the result
 * is dropped.
 */
package com.lanvenex.inspector.player.model;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanvenex.inspector.utils.InspectLog;
import com.tencent.qqlivetv.plugincenter.utils.MD5Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ErrorTipsTask extends AsyncTask<DetectorErrorTips.ErrorTipsConfigData, Void, String> {

    private static final String TAG = "ErrorTipsTask";

    /**
     * Receives the result on the UI thread; while it is null, results are discarded.
     */
    private ErrorTipsTaskListener mTaskListener = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(DetectorErrorTips.ErrorTipsConfigData... configData) {
        InspectLog.i(TAG, "do ErrorTipsTask begin.");
        DetectorErrorTips.ErrorTipsConfigData data = configData[0];
        // URL, expected MD5 and target path are all required; if any is missing, the task returns
        // null without touching the network.
        if (data == null || TextUtils.isEmpty(data.mUrl) || TextUtils.isEmpty(data.mMd5) ||
                        TextUtils.isEmpty(data.mPath)) {
            InspectLog.d(TAG, "do ErrorTipsTask data is null.");
            return null;
        }
        HttpURLConnection connection = null;
        InputStream inStream = null;
        FileOutputStream fosStream = null;
        ByteArrayInputStream byteInputStream = null;
        try {
            URL url = new URL(data.mUrl);
            connection = (HttpURLConnection)url.openConnection();
            //设置参数
            connection.setDoInput(true);                  //打开输入流，以便从服务器获取数据
            // Only the connect phase is bounded, to ten seconds (10 * 1000 ms).
            connection.setConnectTimeout(10 * 1000);    //设置连接超时时间（毫秒）
            //2、设置请求参数（过期时间，输入、输出流、访问方式），以流的形式进行连接
            connection.setRequestMethod("GET");           //设置以GET方式请求数据
            connection.setRequestProperty("accept", "*/*");
            //4、判断响应吗是否是200，如果是，则完成响应，并准备接收响应的数据
            final int responseCode = connection.getResponseCode();              //获取服务器的响应代码
            connection.connect();                                                   //连接
            // Any status other than 200 ends the task with null before the target file is created.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // Creates missing parent directories and an empty target file first; if a file already
            // exists at the path, it is overwritten below.
            File file = new File(data.mPath);
            if (!file.exists()) {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            }
            inStream = connection.getInputStream();                   //获取服务器返回的输入流
            // readInputStream reads the whole response body into memory before the file is opened
            // for writing, so a failed read leaves no partial content.
            byteInputStream = new ByteArrayInputStream(readInputStream(inStream));  //保存到ByteArrayInputStream对象中
            fosStream = new FileOutputStream(file);
            byte[] bytes = new byte[1024];
            int bytesRead;
            //5、如果成功响应，则开始读取指定目录中返回的数据，写入本地
            while ((bytesRead = byteInputStream.read(bytes)) != -1) {

                fosStream.write(bytes, 0, bytesRead);
            }
            fosStream.flush();
            InspectLog.d(TAG, "download file finished." + "begin check md5");
            // The digest is computed from the written file and compared case-insensitively, so an
            // upper-case expected hash also matches. On mismatch the downloaded file stays on
            // disk, but null is returned.
            String md5 = MD5Util.md5ForFile(data.mPath);
            if (TextUtils.isEmpty(md5) || !md5.equalsIgnoreCase(data.mMd5)) {
                return null;
            }
            // Only after a verified download, every other regular file in the same directory is
            // deleted, while subdirectories are kept. For a target b.json in a directory holding
            // a.json, b.json and a folder old, only a.json is removed.
            File[] array = file.getParentFile().listFiles();
            if (array != null) {
                for (int i = 0; i < array.length; i++) {
                    File fileModel = array[i];
                    if (fileModel == null || !fileModel.isFile()) {
                        continue;
                    }
                    if (fileModel.compareTo(file) != 0) {
                        fileModel.delete();
                    }
                }
            }
            return data.mPath;
        } catch (IOException e) {
            InspectLog.e(TAG, "download file exception_reason：【IOException】" + e.toString());
        } catch (Exception e) {
            InspectLog.e(TAG, "download file exception_reason：【Exception】" + e.toString());
        } finally {
            // 关闭连接
            if (connection != null) {
                connection.disconnect();
            }
            // 关闭输入输出流
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    InspectLog.e(TAG, "download file close inStream exception_reason：【Exception】" + e.toString());
                }
            }
            if (fosStream != null) {
                try {
                    fosStream.close();
                } catch (IOException e) {
                    InspectLog.e(TAG, "download file close fosStream exception_reason：【Exception】" + e.toString());
                }
            }
            if (byteInputStream != null) {
                try {
                    byteInputStream.close();
                } catch (IOException e) {
                    InspectLog.e(TAG, "download file close inStream exception_reason：【Exception】" + e.toString());
                }
            }
        }
        // Reached only after an exception was caught and logged, so failures reach the listener as
        // null.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mTaskListener != null) {
            mTaskListener.onResult(result);
        }
    }

    /**
     * Copies the stream to its end in 4 KB chunks and returns all the bytes. It closes the given
     * stream as well as its own buffer, even when reading throws.
     */
    private byte[] readInputStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024 * 4];
        int length;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return outputStream.toByteArray();
        } finally {
            outputStream.close();
            inputStream.close();
        }
    }

    public void setErrorTipsTaskListener(ErrorTipsTaskListener errorTipsTaskListener) {
        mTaskListener = errorTipsTaskListener;
    }

    /**
     * Callback for the outcome: a non-null result is the path of a file whose MD5 matched, and
     * null means the download failed or was rejected.
     */
    public interface ErrorTipsTaskListener {
        void onResult(String result);
    }
}
