/*
 * Collects device facts for an inspection tool through two nested static classes. HARDWARE reports
 * storage, RAM, CPU and media codec capabilities. When HARDWARE loads, its static block scans the
 * platform codec list by reflection once and fills shared static lists and maximum-sample fields;
 * isSupportDDPlus, getHevcHWDecLevel and isCodecSupported later read those fields without scanning
 * again. Several getters keep their first answer in a static field that starts at a sentinel such
 * as -1 or 0, so later calls skip the file read. NETWORK asks ConnectivityManager, WifiManager,
 * LocationManager and /sys files for connection state, network type, IP and MAC address, and keeps
 * no state of its own.
 */
package com.lanvenex.inspector.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.lanvenex.video.util.NetworkUtils;
import com.lanvenex.video.util.value.ValueCastUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Holds no state itself; every member of both nested classes is static and is reached through the
 * class name.
 */
public class DeviceUtils {
    private static final String TAG = "DeviceUtils";
    /**
     * The static initializer below runs the codec scan the first time this class is touched, so
     * the first call into any member here, even getTotalStorage, pays for the reflection walk over
     * the decoders.
     */
    public static class HARDWARE {
        /**
         * Filled only by getHWCodecAbilities with the MIME types of decoders whose lowercased name
         * has neither .google. nor .sw.; a type is added once per decoder that reports it, so
         * duplicates are expected and the code only calls contains() on it.
         */
        protected static ArrayList<String> mHWCodecCapList = new ArrayList<>(); //硬件能力集
        /**
         * Filled by the same scan with the MIME types of decoders whose lowercased name contains
         * .google. or .sw..
         */
        protected static ArrayList<String> mSoftCodecCapList = new ArrayList<>(); //软件能力集
        /**
         * Largest value maxLumaSamplesForAVCProfileLevel returned over the AVC profile/level pairs
         * read during the scan; it stays 0 when no hardware decoder reports video/avc, and
         * isCodecSupported compares it with width times height.
         */
        protected static int mHWVideoAVCMaxCap;
        /**
         * Level and profile of the pair that produced mHWVideoAVCMaxCap; on a tie the later pair
         * wins because the scan compares with >=. They appear only in log lines.
         */
        protected static int mHWVideoAVCLevel;
        protected static int mHWVideoAVCProfile;
        /**
         * HEVC counterpart of mHWVideoAVCMaxCap, taken from maxLumaSamplesForHEVCProfileLevel; 0
         * means no hardware HEVC pair was read, which getHevcHWDecLevel maps to PLAYER_LEVEL_1 and
         * isCodecSupported treats as unsupported.
         */
        protected static int mHWVideoHEVCMaxCap;
        protected static int mHWVideoHEVCLevel;
        protected static int mHWVideoHEVCProfile;
        protected static boolean mIsFirstTimeCheckHWCap = true;
        private static String  mHWconfig = "Config_HW_Capability_V4";
        private static String  mSoftconfig= "Config_Soft_Capability_V4";
        private static String  mHWVideoLevel = "Config_HW_Level_V4";
        /**
         * Tier values; getHevcHWDecLevel returns one of them, and the tier rises with the hardware
         * HEVC sample budget.
         */
        public static final int PLAYER_LEVEL_1 = 1;
        public static final int PLAYER_LEVEL_6 = 6;
        public static final int PLAYER_LEVEL_11 = 11;
        public static final int PLAYER_LEVEL_16 = 16;
        public static final int PLAYER_LEVEL_21 = 21;
        public static final int PLAYER_LEVEL_26 = 26;
        public static final int PLAYER_LEVEL_28 = 28;
        /**
         * Bit flags that are combined into the per-model values of mCodecCap and tested with &;
         * for example 7 is AVC, HEVC and AAC together (1 + 2 + 4) but not DDP (8).
         */
        public static final int CAP_VIDEO_AVC = 1;
        public static final int CAP_VIDEO_HEVC = 1 << 1;
        public static final int CAP_AUDIO_AAC = 1 << 2;
        public static final int CAP_AUDIO_DDP = 1 << 3;
        public static final int CAP_COMMON_NULL = 0;
        /**
         * Per-model override keyed by Build.MODEL: when the running model is a key,
         * isCodecSupported answers from these bits alone and does not look at the scanned lists.
         */
        private static HashMap<String, Integer> mCodecCap = new HashMap<>();
        static { // 需要加黑名单的手机，才配stb table测不过的填写
            // Each listed model gets 7, so on those models isCodecSupported reports AVC, HEVC and
            // AAC as present and the DDP types audio/eac3 and audio/ec3 as absent, whatever the
            // scan found.
            mCodecCap.put("NX511J" , 7);
            mCodecCap.put("Hi3798MV100" , 7);
            mCodecCap.put("长虹智能电视" , 7);
            mCodecCap.put("Android TV on Tcl 901" , 7);
            mCodecCap.put("xt880b" , 7);
            // Static initializers run in textual order, so the two lists and mCodecCap declared
            // above are already built when the scan runs. Any field with an initializer that the
            // scan writes must stay declared above this block; otherwise its initializer would run
            // afterwards and overwrite the scanned value.
            getHWCodecAbilities();
            // Levels are logged in hex, which shows them as the single-bit values the switch
            // tables below match on.
            InspectLog.i(TAG, "mHWVideoAVCMaxCap=" + mHWVideoAVCMaxCap + ", mHWVideoAVCLevel=0x"
                    + Long.toHexString(mHWVideoAVCLevel) + ", mHWVideoAVCProfile=" + mHWVideoAVCProfile
                    + ", mHWVideoHEVCMaxCap=" + mHWVideoHEVCMaxCap + ", mHWVideoHEVCProfile=" + mHWVideoHEVCProfile
                    + ", mHWVideoHEVCLevel=0x" + Long.toHexString(mHWVideoHEVCLevel));
        }
        /**sCpuNum FIND THE NUMBER OF CPU CORES*/
        private static int sCpuNum = 0;
        /**sCpuFreq == MAX CPU FREQ*/
        private static long sCpuFreq = -1;
        /** sCpuHardware == cpu hardware*/
        private static String sCpuHardware = null;
        /**
         * -1 marks a value not read yet; after the first getTotalRam call it holds the MemTotal
         * figure in KB, or 0 when /proc/meminfo could not be read.
         */
        private static long sTotalRam = -1;
        /**
         * 获取全部SD卡空间
         *
         * @return strSDSize - 全部SD卡空间
         */
        public static String getTotalStorage(Context context) {
            // get the external storage state
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Total bytes are block size times block count, multiplied as long; for example
            // 4096-byte blocks × 1,000,000 blocks gives 4,096,000,000 bytes, which Formatter turns
            // into a short localized size string.
            long blockSize = statFs.getBlockSize();
            long blockCount = statFs.getBlockCount();
            long totalSize = blockSize * blockCount;
            return Formatter.formatFileSize(context, totalSize);
        }

        /**
         * 获取可用SD卡空间
         *
         * @return strAvailableSize - 可用SD卡空间
         */
        public static String getFreeStorage(Context context) {
            // get the external storage state
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = statFs.getBlockSize();
            // Counts only the blocks available to the app rather than all free blocks, so the
            // figure can be lower than the filesystem's own free count.
            long availableBlocks = statFs.getAvailableBlocks();
            long availableSize = blockSize * availableBlocks;
            return Formatter.formatFileSize(context, availableSize);
        }

        /**
         * 获取手机内存大小
         * 下面的方法是通过读操作系统内的文件
         *
         * @return 内存大小, KB
         */
        public static long getTotalRam() {
            // The file is read only while the sentinel -1 is still set, so a parsed value, or the
            // 0 set after an IOException, is returned directly on later calls.
            if (sTotalRam == -1) {
                FileReader localFileReader = null;
                BufferedReader localBufferedReader = null;
                try {
                    localFileReader = new FileReader("/proc/meminfo");
                    localBufferedReader = new BufferedReader(localFileReader, 8192);
                    String strMemTotal = "";
                    String line = null;
                    while ((line = localBufferedReader.readLine()) != null) {
                        // Scanning continues to the end of the file, so if more than one line
                        // contains MemTotal the last one wins.
                        if (line.contains("MemTotal")) {
                            // Keeps the text after the colon; for "MemTotal:  2048000 kB" this
                            // gives "2048000 kB".
                            strMemTotal = line.split(":")[1].trim();
                        }
                    }
                    // Drops the unit: "2048000 kB" split on the space gives "2048000", the KB
                    // count that getTotalRam(Context) multiplies by 1024.
                    String memTotal = strMemTotal.split(" ")[0].trim();
                    InspectLog.d(TAG, "memTotal: " + memTotal);
                    sTotalRam = ValueCastUtil.parseLong(memTotal);
                } catch (IOException e) {
                    sTotalRam = 0;
                    InspectLog.e(TAG, "IOException: " + e.getMessage());
                } finally {
                    // Each reader is closed in its own try, so a failure closing one still lets
                    // the other close.
                    if (localFileReader != null)
                        try {
                            localFileReader.close();
                        } catch (Exception e) {
                        }

                    if (localBufferedReader != null)
                        try {
                            localBufferedReader.close();
                        } catch (Exception e) {
                        }
                }
            }
            return sTotalRam;
        }

        public static String getTotalRam(Context context) {
            // getTotalRam() is in KB, so multiplying by 1024 converts it to bytes for Formatter;
            // 2048000 KB becomes 2,097,152,000 bytes.
            return Formatter.formatFileSize(context, getTotalRam() * 1024);
        }

        public static String getFreeRam(Context context) {
            // If no ActivityManager is available, memoryInfo keeps its default availMem of 0, and
            // that value is what gets formatted.
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.getMemoryInfo(memoryInfo);
            }
            return Formatter.formatFileSize(context, memoryInfo.availMem);
        }

        /**
         * 获取Cpu硬件信息
         *
         * @return String
         */
        public static String getCpuHardware() {
            // Only a non-empty cached value is reused; when /proc/cpuinfo has no Hardware line the
            // field stays null and every call reads the file again.
            if (TextUtils.isEmpty(sCpuHardware)) {
                getDeviceCpuInfo();
            }
            return sCpuHardware;
        }

        private static void getDeviceCpuInfo() {
            InputStreamReader ir = null;
            BufferedReader reader = null;
            try {
                ir = new InputStreamReader(new FileInputStream("/proc/cpuinfo"), "UTF-8");
                reader = new BufferedReader(ir);
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("Hardware")) {
                        final int index = line.indexOf(':');
                        if (index > 1) {
                            final String cpuHardware = line.substring(index + 1, line.length()).trim();
                            sCpuHardware = TextUtils.isEmpty(cpuHardware) ? "Unknown" : cpuHardware.replace(" ", "");
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure, a missing file included, stores "Unknown", which is non-empty and
                // so stops later rereads.
                sCpuHardware = "Unknown";
            } finally {
                try {
                    if (ir != null)
                        ir.close();
                    if (reader != null)
                        reader.close();
                } catch (IOException e){
                    InspectLog.e(TAG, "getCpuHardware failed:"+e.getMessage());
                }
            }
        }

        /**
         * 获取Cpu个数
         *
         * @return 返回cpu个数
         */
        @SuppressWarnings("NullableProblems")
        public static int getNumCores() {
            // 0 means the cores have not been counted yet; every path below sets at least 1, so
            // the counting runs once.
            if (sCpuNum == 0) {
                // Private Class to display only CPU devices in the directory
                // listing
                class CpuFilter implements FileFilter {
                    public boolean accept(File pathname) {
                        // Matches "cpu" followed by exactly one digit, so entries such as cpufreq
                        // and cpuidle are skipped and only cpu0 through cpu9 are counted.
                        if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                            return true;
                        }
                        return false;
                    }
                }

                try {
                    // Get directory containing CPU info
                    File dir = new File("/sys/devices/system/cpu/");
                    // Filter to only list the devices we care about
                    File[] files = dir.listFiles(new CpuFilter());
                    // listFiles returns null when the directory cannot be read; that case and an
                    // empty listing both fall back to one core.
                    if (files != null && files.length > 0) {
                        sCpuNum = files.length;
                    } else {
                        sCpuNum = 1;
                    }
                } catch (Exception e) {
                    sCpuNum = 1;
                }
            }
            return sCpuNum;
        }

        /**
         * 获取曾经搜索到的最大CPU频率
         */
        public static long getMaxCpuFreq() {

            long freq = 0;
            // -1 means the file has not been read yet; once set, the stored value, even a 0 left
            // by a parse failure, is returned without touching the file.
            if (-1 != sCpuFreq) {
                return sCpuFreq;
            }

            // Only cpu0's limit is read, so the result reflects cpu0 alone.
            final String CPU_MAX_FREQUENCY = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
            InputStreamReader ir = null;
            BufferedReader reader = null;
            try {
                ir = new InputStreamReader(new FileInputStream(CPU_MAX_FREQUENCY), "UTF-8");
                reader = new BufferedReader(ir);
                final String line = reader.readLine();
                // An empty file returns 0 without caching, which leaves sCpuFreq at -1 so the next
                // call reads the file again.
                if (null == line) {
                    return 0;
                }

                final String numb = line.trim();
                if (null != numb && numb.length() > 0) {
                    // A non-numeric line throws here and the exception is swallowed below, leaving
                    // freq at 0, which is then cached.
                    freq = Long.parseLong(numb);
                }

            } catch (Throwable e) {
                // 读取或解析失败时缓存当前值(0)
            } finally {
                try {
                    if (ir != null)
                        ir.close();
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                    InspectLog.e(TAG, e);
                }
            }

            sCpuFreq = freq;

            InspectLog.i(TAG, "MaxCpuFreq: " + sCpuFreq);
            return freq;
        }

        /**
         * 判断是否支持ddp
         */
        public static boolean isSupportDDPlus() {
            // Hardware decoders are checked first; the software list decides only when no hardware
            // decoder reports audio/eac3 or audio/ec3. Unlike isCodecSupported, this method does
            // not consult mCodecCap.
            if (mHWCodecCapList != null && mHWCodecCapList.size() > 0
                    && (mHWCodecCapList.contains("audio/eac3") || mHWCodecCapList.contains("audio/ec3"))) {
                return true;
            }
            if (mSoftCodecCapList != null && mSoftCodecCapList.size() > 0) {
                return mSoftCodecCapList.contains("audio/eac3") || mSoftCodecCapList.contains("audio/ec3");
            }
            return false;
        }

        /**
         * 返回硬解HEVC的最大能力mHWVideoHEVCMaxCap。
         *
         * @return int
         */
        public static int getHevcMaxDecCap() {
            return mHWVideoHEVCMaxCap;
        }

        /**
         * 根据硬解crop，检测硬解level等级
         *
         * @return int
         */
        public static int getHevcHWDecLevel() {
            // Maps the hardware HEVC sample budget to a tier through ascending thresholds, and the
            // first match wins. A budget of 0 (no hardware HEVC) gives PLAYER_LEVEL_1; 983040 is
            // not below 1280*720 = 921600 but is below 1920*1080 = 2073600, so it gives
            // PLAYER_LEVEL_21.
            if (mHWVideoHEVCMaxCap < 129600) {
                return PLAYER_LEVEL_1;
            } else if (mHWVideoHEVCMaxCap < 407040) {
                return PLAYER_LEVEL_11;
            } else if (mHWVideoHEVCMaxCap < 1280 * 720) {
                return PLAYER_LEVEL_16;
            } else if (mHWVideoHEVCMaxCap < 1920 * 1080) {
                return PLAYER_LEVEL_21;
            } else if (mHWVideoHEVCMaxCap < 10485760) {
                return PLAYER_LEVEL_26;
            } else {
                return PLAYER_LEVEL_28;
            }
        }

        /**
         * @param type      MIME 类型, 如 video/avc、video/hevc
         * @param isHW      是否只检查硬解
         * @param mWidth    宽
         * @param mHeight   高
         * @return boolean
         */
        public static boolean isCodecSupported(String type, boolean isHW, int mWidth, int mHeight) {
            // Stays false on any exception, so a failure reports the codec as unsupported.
            boolean isCodeReported = false;
            try {
                String model = Build.MODEL;
                // The model override is checked first and returns directly. For a listed model
                // with value 7 and type audio/eac3, 7 & 8 = 0 gives false, and any type outside
                // the handled MIME strings also gives false.
                if (!TextUtils.isEmpty(model) && (mCodecCap != null && mCodecCap.containsKey(model))) {
                    int codec = mCodecCap.get(model);
                    if(TextUtils.equals(type, "video/avc")) {
                        return (codec & CAP_VIDEO_AVC) != 0;
                    }else if (TextUtils.equals(type, "video/hevc")) {
                        return (codec & CAP_VIDEO_HEVC )!= 0;
                    }else if(TextUtils.equals(type, "audio/mp4a-latm")) {
                        return (codec & CAP_AUDIO_AAC) != 0;
                    }else if(TextUtils.equals(type, "audio/eac3") || TextUtils.equals(type, "audio/ec3")) {
                        return (codec & CAP_AUDIO_DDP) != 0;
                    }else{
                        return false;
                    }
                }
                // Without isHW, presence in either list is enough and the size arguments are
                // ignored.
                if (!isHW) {
                    isCodeReported = mHWCodecCapList.contains(type) || mSoftCodecCapList.contains(type);
                } else {
                    // With isHW, the type must come from a hardware decoder. AVC and HEVC also
                    // need width*height within the scanned sample budget, while other hardware
                    // types pass without a size check.
                    if (mHWCodecCapList.contains(type)) {
                        if (type.equalsIgnoreCase("video/avc")) {
                            // For 1920×1080 the product is 2,073,600: a budget of 2,097,152 passes
                            // and one of 921,600 fails.
                            if (mHWVideoAVCMaxCap < (mWidth * mHeight)) {
                                InspectLog.i(TAG, "isCodecExists true ," +
                                        "but HWVideoAVCMaxCap " + mHWVideoAVCMaxCap + " is not support " + mWidth + "x" + mHeight);
                                return false;
                            } else {
                                InspectLog.i(TAG, "profile:" + mHWVideoAVCProfile + ",level:" + mHWVideoAVCLevel + " support " + mWidth + "x" + mHeight);
                            }
                        } else if (type.equalsIgnoreCase("video/hevc")) {
                            // HEVC also fails when the budget is 0 or less, so a scan that read no
                            // hardware HEVC profile levels fails even for a 0×0 query.
                            if (mHWVideoHEVCMaxCap <= 0 || mHWVideoHEVCMaxCap < (mWidth * mHeight)) {
                                InspectLog.i(TAG, "isCodecExists true ," +
                                        "but mHWVideoHEVCMaxCap " + mHWVideoHEVCMaxCap + " is not support " + mWidth + "x" + mHeight);
                                return false;
                            } else {
                                InspectLog.i(TAG, "profile:" + mHWVideoHEVCProfile + ",level:" + mHWVideoHEVCLevel + " support " + mWidth + "x" + mHeight);
                            }
                        }
                        // Reaching here means a hardware decoder reported the type and any size
                        // check passed.
                        isCodeReported = true;
                    } else {
                        isCodeReported = false;
                    }
                }
            } catch (Exception exception) {
                InspectLog.e(TAG, exception.getMessage());
            }
            return isCodeReported;
        }


        /**
         * Walks MediaCodecList through reflection, skips encoders and sorts each decoder's MIME
         * types into the software or hardware list by the decoder's name. Along the way it reads
         * the AVC and HEVC profile/level pairs once each to set the maximum-sample fields. A
         * reflection or invoke failure is caught at the end, so the scan stops where it failed and
         * keeps whatever it had collected up to then.
         */
        private static void getHWCodecAbilities() {
            try {
                // get the number of video codecs presented
                @SuppressWarnings("rawtypes")
                Class mediaCodecListClass = Class.forName("android.media.MediaCodecList");
                Method mediaCodecListClass_getCodecCount = mediaCodecListClass.getDeclaredMethod("getCodecCount"); //getCodecCount函数
                Method mediaCodecListClass_getCodecInfoAt = mediaCodecListClass.getDeclaredMethod("getCodecInfoAt", int.class); //getCodecInfoAt函数

                // Get all media codecs support by the android device
                @SuppressWarnings("rawtypes")
                Class mediaCodecInfoClass = Class.forName("android.media.MediaCodecInfo");
                Method mediaCodecInfoClass_getSupportedTypes = mediaCodecInfoClass.getDeclaredMethod("getSupportedTypes"); //getSupportedTypes函数
                Method mediaCodecInfoClass_getName = mediaCodecInfoClass.getDeclaredMethod("getName"); //getName函数
                Method mediaCodecInfoClass_isEncoder = mediaCodecInfoClass.getDeclaredMethod("isEncoder"); //isEncoder函数
                Method mediaCodecInfoClass_getCapabilitiesForType = mediaCodecInfoClass.getDeclaredMethod("getCapabilitiesForType", String.class);

                // Get profile and level supported by the AVC codecs
                @SuppressWarnings("rawtypes")
                Class codecCapabilitiesClass = Class.forName("android.media.MediaCodecInfo$CodecCapabilities");
                // profileLevels is a field read through Field.get on each CodecCapabilities
                // object, not through a method call.
                Field codecCapabilitiesClass_profileLevels = codecCapabilitiesClass.getDeclaredField("profileLevels"); //profileLevels对象

                @SuppressWarnings("rawtypes")
                Class codecProfileLevelClass = Class.forName("android.media.MediaCodecInfo$CodecProfileLevel");
                Field codecProfileLevelClass_level = codecProfileLevelClass.getDeclaredField("level"); //level对象
                Field codecProfileLevelClass_profile = codecProfileLevelClass.getDeclaredField("profile");

                // getCodecCount and getCodecInfoAt are static, which is why the receiver is null.
                int numCodecs = (Integer) mediaCodecListClass_getCodecCount.invoke(null);

                // get all the video codecs presented in the device
                boolean isAvcAdded = false;
                boolean isHevcAdded = false;
                for (int i = 0; i < numCodecs; i++) {
                    Object codec = mediaCodecListClass_getCodecInfoAt.invoke(null, i); //getCodecInfoAt对象
                    boolean isEncoder = (Boolean) mediaCodecInfoClass_isEncoder.invoke(codec);
                    // Encoders are skipped, so both lists and all the cap fields describe decoders
                    // only.
                    if (isEncoder) {
                        continue;
                    }
                    String name = (String) mediaCodecInfoClass_getName.invoke(codec);
                    String[] types = (String[]) mediaCodecInfoClass_getSupportedTypes.invoke(codec);
                    // Lowercasing first makes the .google. and .sw. tests below case-insensitive.
                    name = name.toLowerCase();
                    for (String s : types) {
                        // A decoder whose name contains .google. or .sw. counts as software and
                        // adds only to mSoftCodecCapList; its profile levels are never read.
                        if (name.contains(".google.") || name.contains(".sw.") || name.contains(".GOOGLE.") || name.contains(".SW.")) {
                            mSoftCodecCapList.add(s);
                            continue;
                        }
                        mHWCodecCapList.add(s);
                        // The test is on the whole hardware list rather than on s. The first time
                        // the list holds video/avc, the decoder being scanned at that moment is
                        // asked for its video/avc capabilities, and isAvcAdded stops any later
                        // decoder from being asked.
                        if (mHWCodecCapList.contains("video/avc") && !isAvcAdded) {
                            Object capabilitiesForTypes = mediaCodecInfoClass_getCapabilitiesForType.invoke(codec, "video/avc");
                            Object profileLevels = codecCapabilitiesClass_profileLevels.get(capabilitiesForTypes);
                            Object[] profilelevel = (Object[]) profileLevels;
                            for (Object ll : profilelevel) {
                                int level = (Integer) codecProfileLevelClass_level.get(ll);
                                int profile = (Integer) codecProfileLevelClass_profile.get(ll);
                                int level_max = maxLumaSamplesForAVCProfileLevel(profile, level);
                                // With >=, a later pair with an equal sample budget replaces the
                                // stored profile and level; levels 128 and 256 both map to 414720,
                                // so the later of the two is kept.
                                if (level_max >= mHWVideoAVCMaxCap) {
                                    mHWVideoAVCMaxCap = level_max;
                                    mHWVideoAVCProfile = profile;
                                    mHWVideoAVCLevel = level;
                                }
                            }
                            isAvcAdded = true;
                            InspectLog.i(TAG, "profile:" + mHWVideoAVCProfile + ",level:" + mHWVideoAVCLevel + " mHWVideoMaxCap:" + mHWVideoAVCMaxCap);
                        }
                        // Same once-only pass for HEVC, using the HEVC table and its own flag.
                        if (mHWCodecCapList.contains("video/hevc") && !isHevcAdded) {
                            Object capabilitiesForType_hevc = mediaCodecInfoClass_getCapabilitiesForType.invoke(codec, "video/hevc");
                            Object profileLevels_hevc = codecCapabilitiesClass_profileLevels.get(capabilitiesForType_hevc);
                            Object[] profileLevel_array = (Object[]) profileLevels_hevc;
                            for (Object ll : profileLevel_array) {
                                int level = (Integer) codecProfileLevelClass_level.get(ll);
                                int profile = (Integer) codecProfileLevelClass_profile.get(ll);
                                int level_max = maxLumaSamplesForHEVCProfileLevel(profile, level);
                                if (level_max >= mHWVideoHEVCMaxCap) {
                                    mHWVideoHEVCMaxCap = level_max;
                                    mHWVideoHEVCProfile = profile;
                                    mHWVideoHEVCLevel = level;
                                }
                            }
                            isHevcAdded = true;
                            InspectLog.i(TAG, "profile:" + mHWVideoHEVCProfile + ",level:" + mHWVideoHEVCLevel + " mHWVideoMaxCap:" + mHWVideoHEVCMaxCap);
                        }
                    }
                }
            } catch (Exception e) {
                InspectLog.e(TAG, e);
            }

        }

        /**
         * Maps an AVC level bit to a maximum luma sample count; profile is not used. Listed bits
         * return their table value, for example level 512 gives 921600. An unlisted value below
         * 32768 gets 414720, and any value from 32768 upward gets 9437184.
         */
        private static int maxLumaSamplesForAVCProfileLevel(int profile, int level) {
            switch (level) {
                case 1:
                    return 25344;
                case 2:
                    return 25344;
                case 4:
                    return 101376;
                case 8:
                    return 101376;
                case 16:
                    return 101376;
                case 32:
                    return 101376;
                case 64:
                    return 202752;
                case 128:
                    return 414720;
                case 256:
                    return 414720;
                case 512:
                    return 921600;
                case 1024:
                    return 1310720;
                case 2048:
                    return 2097152;
                case 4096:
                    return 2097152;
                case 8192:
                    return 2228224;
                case 16384:
                    return 5652480;
                default:
                    if (level >= 32768) {
                        return 9437184;
                    }

                    return 414720;
            }
        }

        /**
         * HEVC counterpart, also ignoring profile: level 256 or 512 gives 983040, the listed bits
         * from 16384 through 524288 give 8912896, 1048576 (level 6) and every higher level give
         * 35651584, and any other unlisted value gets 552960.
         */
        private static int maxLumaSamplesForHEVCProfileLevel(int profile, int level) {
            switch (level) {
                case 1:
                    return 36864;
                case 2:
                    return 36864;
                case 4:
                    return 122880;
                case 8:
                    return 122880;
                case 16:
                    return 245760;
                case 32:
                    return 245760;
                case 64:
                    return 552960;
                case 128:
                    return 552960;
                case 256:
                    return 983040;
                case 512:
                    return 983040;
                case 1024:
                    return 2228224;
                case 2048:
                    return 2228224;
                case 4096:
                    return 2228224;
                case 8192:
                    return 2228224;
                case 16384:
                    return 8912896;
                case 32768:
                    return 8912896;
                case 65536:
                    return 8912896;
                case 131072:
                    return 8912896;
                case 262144:
                    return 8912896;
                case 524288:
                    return 8912896;
                default:
                    if (level >= 1048576) {
                        return 35651584;
                    }

                    return 552960;
            }
        }

    }

    /**
     * Each call asks the system services afresh. The ConnectivityManager-based methods return a
     * fallback value when NetworkUtils gives no manager.
     */
    public static class NETWORK {
        public static boolean isNetworkAvailable(Context context) {
            boolean isAvailable = false;

            ConnectivityManager connManager = NetworkUtils.getConnectivityServiceSafely(context);
            if (null == connManager) {
                return false;
            }
            NetworkInfo info = connManager.getActiveNetworkInfo();
            // "Available" only says the active network could be used; isNetworkConnected below
            // checks isConnected, which asks whether it is connected now.
            if (info != null && info.isAvailable()) {
                isAvailable = true;
            }

            return isAvailable;
        }

        public static boolean isNetworkConnected(Context context) {
            boolean isConnected = false;

            ConnectivityManager connManager = NetworkUtils.getConnectivityServiceSafely(context);
            if (null == connManager) {
                return false;
            }
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                isConnected = true;
            }

            return isConnected;
        }

        /**
         * Returns -1 when there is no manager or no usable active network, and otherwise the
         * ConnectivityManager TYPE_ value of the active network.
         */
        public static int getNetworkType(Context context) {
            int networkType = -1;

            ConnectivityManager connManager = NetworkUtils.getConnectivityServiceSafely(context);
            if (null == connManager) {
                return -1;
            }
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                networkType = info.getType();
            }

            return networkType;
        }

        /**
         * False when no LocationManager is available.
         */
        public static boolean isGPSEnabled(Context context) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isOpen = false;
            if (locationManager != null) {
                isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            return isOpen;
        }

        /**
         * 获取ip
         *
         * @param context
         * @return
         */
        public static String getIP(Context context) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Branches on the Wi-Fi radio rather than on the active network. With Wi-Fi off, the
            // first non-loopback address of any interface is returned; it may be IPv6 and depends
            // on enumeration order. With Wi-Fi on, the Wi-Fi address is returned even when another
            // network is active.
            if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                try {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                                .hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                } catch (SocketException ex) {
                    ex.printStackTrace();
                }
            } else {
                // Also reached when wifiManager is null, and then null is returned below; a
                // missing WifiInfo is read as 0, which formats as 0.0.0.0.
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipAddress = ((wifiInfo == null) ? 0 : wifiInfo.getIpAddress());
                    return intToIp(ipAddress);
                }
            }
            // Also reached when no non-loopback address exists or the enumeration throws.
            return null;
        }

        /**
         * The int holds the first octet in its low byte, so octets are read from low to high:
         * 0x0201A8C0 gives 192.168.1.2. Each shift is masked with 0xFF because >> keeps the sign;
         * a top byte of 0xC0 shifts to -64, and the mask turns that back into 192.
         */
        private static String intToIp(int i) {
            return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
        }

        /**
         * 获取Mac
         *
         * @param context
         * @return
         */
        public static String getMac(Context context) {
            String mac = "";
            // getNetType may run twice. Only ethernet and Wi-Fi are handled, so any other type, or
            // the 0 fallback, leaves the empty string.
            if (getNetType(context) == ConnectivityManager.TYPE_ETHERNET) {
                mac = getEth0MacAddress(context);
            } else if (getNetType(context) == ConnectivityManager.TYPE_WIFI) {
                mac = getWifiMacAddr(context);
            }

            // Uppercasing uses the default locale, and the "UnKnown" placeholder from
            // getWifiMacAddr comes back as "UNKNOWN".
            if (!TextUtils.isEmpty(mac)) {
                return mac.toUpperCase(Locale.getDefault());
            }

            return mac;
        }

        /**
         * 获取网络类型
         *
         * @param context 上下文context
         * @return 网络类型
         */
        public static int getNetType(Context context) {
            // Same lookup as getNetworkType, but the fallback is 0, which equals
            // ConnectivityManager.TYPE_MOBILE; getMac only compares against TYPE_ETHERNET and
            // TYPE_WIFI, so 0 sends it down neither branch.
            int netType = 0;

            ConnectivityManager connManager = NetworkUtils.getConnectivityServiceSafely(context);
            if (null == connManager) {
                return netType;
            }
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                netType = info.getType();
            }
            return netType;
        }

        /**
         * 获取eth0的mac地址
         *
         * @param cxt
         * @return
         */
        public static String getEth0MacAddress(Context cxt) {
            BufferedReader reader = null;
            String mac = "";
            try {
                // Every line is appended without a separator, so a single-line file passes through
                // as is. A missing file or read error leaves the empty string, which getMac
                // returns unchanged.
                reader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                mac = sb.toString();
            } catch (Exception e) {
                InspectLog.e(TAG, "getEth0MacAddress " + e.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        InspectLog.e(TAG, "getEth0MacAddress, IOException= " + e.getMessage());
                    }
                }
            }
            InspectLog.i(TAG, "getEth0MacAddress, mac=" + mac);
            return mac;
        }

        /**
         * 获取wifi Mac地址
         *
         * @return
         */
        public static String getWifiMacAddr(Context cxt) {
            // A null context, a missing WifiManager or WifiInfo, and a null or empty address all
            // end as the "UnKnown" placeholder rather than an empty string.
            String mac = "";
            if (cxt != null) {
                WifiManager wifiManager = (WifiManager) (cxt.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                if (wifiManager != null) {
                    WifiInfo wInfo = wifiManager.getConnectionInfo();
                    if (wInfo != null) {
                        mac = wInfo.getMacAddress();
                    }
                }
            }

            if (TextUtils.isEmpty(mac)) {
                mac = "UnKnown";
            }
            InspectLog.i(TAG, "getWifiMacAddr, mac=" + mac);
            return mac;
        }
    }
}
