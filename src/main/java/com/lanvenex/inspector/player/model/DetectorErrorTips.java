/*
 * Turns an error type, code and extra code into a title and subtitle for the user, through one
 * process-wide instance. Tips come from two rule lists built by the same JSON parser: one from a
 * file named by remote configuration, searched first, and one from the errortips.txt asset as
 * fallback, with a generic service-error tip when neither matches and a context is set. init must
 * run first with a context; it loads the asset rules, then passes the configured descriptor to
 * setConfigContent, which parses a cached file at once or starts an ErrorTipsTask and parses the
 * path it reports.
 */
package com.lanvenex.inspector.player.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvenex.inspector.utils.AppUtils;
import com.lanvenex.inspector.utils.InspectLog;
import com.tencent.qqlivetv.plugincenter.proxy.AppSettingProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetectorErrorTips {
    private static final String TAG = "DetectorErrorTips";
    private static final String ERRORTIPS_FILE = "/errortips";
    private static DetectorErrorTips instance;
    /**
     * Rules from the configured file; each parse clears and refills it, and lookups search it
     * before the local list.
     */
    private  ArrayList<ErrorTipItem> mConfigErrorItems = null;
    /**
     * Rules from the bundled asset; reparsed on lookup while still empty.
     */
    private  ArrayList<ErrorTipItem> mLocalErrorItems = null;
    /**
     * Last accepted tips URL; a descriptor naming the same URL again is ignored. It starts empty,
     * so any non-empty URL counts as new.
     */
    private  String mConfigUrl = "";
    /**
     * MD5 that came with mConfigUrl; handed to the task, not compared here.
     */
    private  String mConfigMd5 = "";
    /**
     * Set by init and by setConfigContent alone, even when no context is known.
     */
    private boolean mInited = false;
    /**
     * Guards only the URL and MD5 update in parseConfigContent.
     */
    private final Object mConfigLock = new Object();
    /**
     * Null until init; without it the asset cannot be read, the cache path is empty and no generic
     * tip is made.
     */
    private Context mContext = null;
    /**
     * Runs when the task reports a path; an empty path leaves the config rules as they were.
     */
    private ErrorTipsTask.ErrorTipsTaskListener mErrorTipsTaskListener = new ErrorTipsTask.ErrorTipsTaskListener(){
        @Override
        public void onResult(String path) {
            if(!TextUtils.isEmpty(path)){
                parseConfigTipFile(path);
            }
        }
    };
    /**
     * Describes one download: source URL, expected MD5 and the local path to write.
     */
    public  static class ErrorTipsConfigData{
        public String mUrl = "";
        public String mMd5 = "";
        public String mPath = "";

        public ErrorTipsConfigData(){

        }
        public ErrorTipsConfigData(String url, String md5, String path){
            this.mUrl = url;
            this.mMd5 = md5;
            this.mPath = path;
        }
    }
    /**
     * Result of parseIpRet: a numeric code and a location with hyphens removed.
     */
    public static class IpRet {
        private int code = 0;
        private String location;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }
    }
    public static class ErrorTipData {
        public String title = "";
        public String subTitle = "";

        public ErrorTipData() {
        }

        public ErrorTipData(String title, String subtitle) {
            this.title = title;
            this.subTitle = subtitle;
        }
    }

    /**
     * One rule: it applies when the type is in errTypes, the code is in errCodes or errCodes holds
     * 0, and errExCodes is empty or holds the extra code or 0.
     */
    public static class ErrorTipItem {
        public ArrayList<Integer> errTypes = new ArrayList<>();
        public ArrayList<Integer> errCodes = new ArrayList<>();
        public ArrayList<Integer> errExCodes = new ArrayList<>();
        public ErrorTipData errTip = new ErrorTipData();

        public ErrorTipItem() {
        }

        /**
         * Copies the three lists into the item's own lists but keeps errorTipData by reference.
         */
        public ErrorTipItem(List<Integer> types, List<Integer> codes, List<Integer> excodes, ErrorTipData errorTipData) {
            this.errTypes.addAll(types);
            this.errCodes.addAll(codes);
            this.errExCodes.addAll(excodes);
            this.errTip = errorTipData;
        }

    }

    private DetectorErrorTips() {
        mConfigErrorItems = new ArrayList<>();
        mLocalErrorItems = new ArrayList<>();
    }

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public static synchronized DetectorErrorTips getInstance() {
        if (instance == null) {
            instance = new DetectorErrorTips();
        }

        return instance;
    }

    public boolean hasInit() {
        return mInited;
    }

    /**
     * Order matters: mContext must be set before parseLocalTips runs and before setConfigContent
     * builds the cache path.
     */
    public void init(Context context) {
        mInited = true;
        InspectLog.i(TAG, "init." +
                "context=" + context);
        mContext = context;
        parseLocalTips();
        // Passed as is to setConfigContent, which reads it as JSON with tips_url and md5 keys.
        String tipsConfigFile = AppSettingProxy.getInstance().getCommonConfig("error_tips_path");
        setConfigContent(tipsConfigFile);
    }

    public ErrorTipData getErrorTips(int errtype, int errcode) {
        // Extra code 0 matches rules that list no extra codes or list 0.
        return getErrorTips(errtype, errcode, 0);
    }

    public ErrorTipData getErrorTips(int errtype, int errcode, int errExcode) {
        InspectLog.i(TAG, "getErrorTips." +
                "type=" + errtype + ",code" + errcode + ",errExcode=" + errExcode);
        // Config rules win over local ones; the local list and then the generic text are tried
        // only when nothing matched.
        ErrorTipData errTip = this.getTipsFromList(errtype, errcode, errExcode, this.mConfigErrorItems);
        if (errTip == null) {
            InspectLog.d(TAG, "getErrorTips.from local.");
            errTip = this.getLocalErrorTip(errtype, errcode, errExcode);
            // Without a context the result can be null, so callers must handle it.
            if (errTip == null && mContext != null) {
                errTip = new ErrorTipData();
                errTip.title = "当前服务异常";
                errTip.subTitle = "请到“我的-帮助与反馈”反馈给我们";
            }
        }

        InspectLog.i(TAG, "getErrorTips.tips=" + (errTip != null ? errTip.title : "") + ",sub=" + (errTip != null ? errTip.subTitle : ""));
        return errTip;
    }

    /**
     * Expects {"exem": int, "exinfo": string}; an exinfo of "a-b" becomes "ab". Null input gives
     * null, and so do bad JSON or a missing key, after the message is logged.
     */
    public static IpRet parseIpRet(String data) {
        if (data == null) {
            return null;
        } else {
            IpRet ret = null;

            try {
                JSONObject jObj = new JSONObject(data);
                int code = jObj.getInt("exem");
                String location = jObj.getString("exinfo");
                location = location.replace("-", "");
                ret = new IpRet();
                ret.setCode(code);
                ret.setLocation(location);
            } catch (JSONException e) {
                InspectLog.e(TAG, e.getMessage());
            }

            return ret;
        }
    }

    /**
     * An empty local list, e.g. after a failed read, triggers a fresh asset parse on every lookup
     * until one yields rules.
     */
    private ErrorTipData getLocalErrorTip(int errtype, int errcode, int errExcode) {
        if (this.mLocalErrorItems.size() == 0) {
            InspectLog.i(TAG, "getLocalErrorTip.no local tip");
            this.parseLocalTips();
        }

        return this.getTipsFromList(errtype, errcode, errExcode, this.mLocalErrorItems);
    }

    /**
     * Only logs when there is no context; a failed open or read is logged and leaves the local
     * list as it was.
     */
    private void parseLocalTips() {
        InspectLog.i(TAG, "parseLocalTips");
        long startTime = SystemClock.elapsedRealtime();
        if (mContext == null) {
            InspectLog.i(TAG, "parseLocalTips context is null.");
        } else {
            AssetManager am = this.mContext.getAssets();
            BufferedReader br = null;

            try {
                // Lines are joined without separators, which a JSON array tolerates.
                InputStreamReader isr = new InputStreamReader(am.open("errortips.txt"), "UTF-8");
                br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();

                for (String str = ""; (str = br.readLine()) != null; sb.append(str)) {
                    ;
                }

                // parseContent clears the list first, so a reparse replaces rules rather than
                // appending.
                this.parseContent(sb.toString(), this.mLocalErrorItems);
            } catch (IOException readException) {
                InspectLog.e(TAG, "getLocalErrorTip, get local content:" + readException.getMessage());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }

            }

            long endtime = SystemClock.elapsedRealtime();
            InspectLog.i(TAG, "parseLocalTips file time:" + (endtime - startTime));
        }
    }

    /**
     * Returns the first rule in list order that matches, so earlier entries take precedence; null
     * when errlist is null or nothing matches.
     */
    private ErrorTipData getTipsFromList(int errtype, int errcode, int errExcode, ArrayList<ErrorTipItem> errlist) {
        if (errlist != null) {
            int count = errlist.size();
            // types between 2000 and 4000 are matched by their last digit only
            if (errtype > 2000 &&  errtype < 4000) {
                // E.g. 3105 becomes 3105 % 10 + 2000 = 2005, the same as 2105 or 2005 itself; 2000
                // and 4000 are left unchanged.
                errtype = errtype%10 + 2000;
            }

            for (int i = 0; i < count; ++i) {
                ErrorTipItem item = errlist.get(i);
                if (item != null) {
                    if (item.errTypes.contains(errtype)) {
                        // A 0 in errCodes acts as a wildcard; a rule without codes never matches.
                        if (item.errCodes != null && (item.errCodes.contains(errcode) || item.errCodes.contains(0))) {
                            // No extra codes at all, or a 0 among them, accepts any extra code.
                            if (item.errExCodes.size() <= 0 || item.errExCodes.contains(errExcode) || item.errExCodes.contains(0)) {
                                return item.errTip;
                            }

                            continue;
                        }

                        continue;
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Goes on only when the descriptor brings a new URL with an MD5; the file is named after the
     * last URL segment and kept under the cache root's files/errortips folder.
     */
    public void setConfigContent(String configContent) {
        InspectLog.i(TAG, "setConfigContent." +
                "config=" + configContent);
        mInited = true;
        if (!TextUtils.isEmpty(configContent)) {
            if (this.parseConfigContent(configContent)) {
                String fileName = this.getFileName(this.mConfigUrl);
                String fullName = this.getErrorTipPath(fileName);
                // Existence alone counts as loaded; the MD5 is not compared with the file here.
                boolean isLoaded = this.checkFileIsLoaded(fullName);
                if (!isLoaded) {
                    ErrorTipsConfigData configData = new ErrorTipsConfigData();
                    configData.mUrl = this.mConfigUrl;
                    configData.mMd5 = this.mConfigMd5;
                    configData.mPath = this.getErrorTipPath(fileName);
                    ErrorTipsTask task = new ErrorTipsTask();
                    task.setErrorTipsTaskListener(mErrorTipsTaskListener);
                    // The written path comes back through mErrorTipsTaskListener, which parses it
                    // into the config rules.
                    task.execute(configData);
                } else {
                    parseConfigTipFile(fullName);
                }
            }

        }
    }

    private boolean parseConfigContent(String configContent) {
        InspectLog.i(TAG, "parseConfigContent=" + configContent);
        if (!TextUtils.isEmpty(configContent)) {
            synchronized (this.mConfigLock) {
                try {
                    JSONObject jObj = new JSONObject(configContent);
                    String configUrl;
                    if (jObj.has("tips_url")) {
                        configUrl = jObj.getString("tips_url");
                        String md5 = jObj.optString("md5");
                        // Both values must be non-empty and the URL must differ from the current
                        // one; on success both are stored and true is returned, otherwise the
                        // stored pair stays.
                        if (!TextUtils.isEmpty(configUrl) && !TextUtils.isEmpty(md5) && configUrl.compareTo(this.mConfigUrl) != 0) {
                            this.mConfigUrl = configUrl;
                            this.mConfigMd5 = md5;
                            return true;
                        }
                    }
                } catch (JSONException e) {
                    InspectLog.e(TAG, "parseConfigContent, JSONException:" + e.getMessage());
                }
            }
        }

        return false;
    }

    /**
     * "a/b/tips.json" gives "tips.json"; an empty value or one without a slash gives an empty
     * name.
     */
    private String getFileName(String configUrl) {
        String fileName = "";
        if (!TextUtils.isEmpty(configUrl) && configUrl.contains("/")) {
            int index = configUrl.lastIndexOf("/");
            fileName = configUrl.substring(index + 1);
            return fileName;
        } else {
            return fileName;
        }
    }

    private boolean checkFileIsLoaded(String fullName) {
        File file = new File(fullName);
        return file.exists();
    }

    /**
     * E.g. tips.json gives <cache root>/files/errortips/tips.json; without a context the result is
     * empty.
     */
    private String getErrorTipPath(String fileName) {
        if (this.mContext != null) {
            String basepath = AppUtils.getCacheRootDir(this.mContext, false) + File.separator + "files";
            basepath += ERRORTIPS_FILE;
            basepath = basepath + "/" + fileName;
            return basepath;
        } else {
            return "";
        }
    }

    /**
     * Replaces the config rules with those parsed from the file; an empty path does nothing.
     */
    private void parseConfigTipFile(String fullName) {
        InspectLog.i(TAG, "parseErrorTipFile.path=" + fullName);
        long startTime = SystemClock.elapsedRealtime();
        if (!TextUtils.isEmpty(fullName)) {
            String data = this.readFile(fullName);
            this.parseContent(data, this.mConfigErrorItems);
            long endTime = SystemClock.elapsedRealtime();
            long costTime = endTime - startTime;
            InspectLog.i(TAG, "parseConfigTipFile parse config file time:" + costTime);
        }
    }

    /**
     * Expects a JSON array of objects with errtip, errsubtip, either errtype or an errtypelist of
     * {errtypeitem}, an errcodelist of {errcode} and an errexcodelist of {errexcode}. Missing
     * numbers become 0, which the matcher treats as a wildcard for codes and extra codes.
     */
    private void parseContent(String content, ArrayList<ErrorTipItem> list) {
        if (!TextUtils.isEmpty(content)) {
            try {
                // Cleared before parsing, so content that is not a valid JSON array leaves the
                // list empty.
                list.clear();
                JSONArray jArray = new JSONArray(content);
                int count = jArray.length();
                JSONObject jObj = null;

                for (int i = 0; i < count; ++i) {
                    jObj = jArray.optJSONObject(i);
                    if (jObj != null) {
                        ErrorTipItem item = new ErrorTipItem();
                        item.errTip.title = jObj.optString("errtip");
                        item.errTip.subTitle = jObj.optString("errsubtip");
                        // A single errtype takes precedence; errtypelist is read only when errtype
                        // is absent.
                        if (jObj.has("errtype")) {
                            item.errTypes.add(jObj.optInt("errtype"));
                        } else {
                            JSONArray errtypelist;
                            if ((errtypelist = jObj.optJSONArray("errtypelist")) != null) {
                                for (int j = 0; j < errtypelist.length(); ++j) {
                                    JSONObject tempObj = errtypelist.optJSONObject(j);
                                    int errtypeitem = tempObj.optInt("errtypeitem", 0);
                                    item.errTypes.add(errtypeitem);
                                }
                            }
                        }

                        JSONArray errcodelist;
                        JSONObject tempObj = null;
                        if ((errcodelist = jObj.optJSONArray("errcodelist")) != null) {
                            for (int j = 0; j < errcodelist.length(); ++j) {
                                tempObj = errcodelist.optJSONObject(j);
                                int errcode = tempObj.optInt("errcode", 0);
                                item.errCodes.add(errcode);
                            }
                        }

                        JSONArray errexcodelist;
                        if ((errexcodelist = jObj.optJSONArray("errexcodelist")) != null) {
                            for (int j = 0; j < errexcodelist.length(); ++j) {
                                tempObj = errexcodelist.optJSONObject(j);
                                int errexcode = tempObj.optInt("errexcode", 0);
                                item.errExCodes.add(errexcode);
                            }
                        }

                        list.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns null for an empty path; a missing or unreadable file gives whatever was read before
     * the failure, often an empty string.
     */
    private String readFile(String configPath) {
        InspectLog.d(TAG, "readFile.path=" + configPath);
        if (TextUtils.isEmpty(configPath)) {
            return null;
        } else {
            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            StringBuilder sb = new StringBuilder();

            try {
                File file = new File(configPath);
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis, "UTF-8");
                br = new BufferedReader(isr);

                // Lines are concatenated without separators, as in parseLocalTips.
                for (String str = ""; (str = br.readLine()) != null; sb.append(str)) {
                    ;
                }
            } catch (FileNotFoundException notFoundException) {
                notFoundException.printStackTrace();
            } catch (IOException readException) {
                readException.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }

                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException ignored) {
                        ;
                    }
                }

                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ignored) {
                        ;
                    }
                }

            }

            return sb.toString();
        }
    }
}
