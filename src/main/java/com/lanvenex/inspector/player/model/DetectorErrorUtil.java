/*
 * Builds error records for page or request failures, each holding a composite type, a code, a
 * message and a state. The type is a page base from the ERRORTYPE_MODEL values plus a one-digit
 * suffix naming the failure layer, so detail page 2030 with an HTTP failure gives 2032. errState
 * separately records the category as a RESULT value. Each factory method creates a fresh
 * TVErrorData and fills it; getCgiErrorData picks the layer from an HTTP return code and a
 * business code, and the private type helpers only add a suffix.
 */
package com.lanvenex.inspector.player.model;

import com.lanvenex.inspector.utils.InspectLog;

public class DetectorErrorUtil {
    private static final String TAG = "DetectorErrorUtil";
    //定义业务实际的Type
    // MODEL开头:表示是哪个页面
    //默认页面
    public static final int ERRORTYPE_MODEL_MIN = 2000;
    public static final int ERRORTYPE_MODEL_DEFAULT = 2000;
    //homepage主页 2010
    public static final int ERRORTYPE_MODEL_HOMEPAGE = (ERRORTYPE_MODEL_DEFAULT + 10);
    //chanelpage 2020
    public static final int ERRORTYPE_MODEL_CHANELPAGE = (ERRORTYPE_MODEL_DEFAULT + 20);
    //detailpage 2030
    public static final int ERRORTYPE_MODEL_DETAILPAGE = (ERRORTYPE_MODEL_DEFAULT + 30);
    //getplayinfo 2040
    public static final int ERRORTYPE_MODEL_GETPLAYINFO = (ERRORTYPE_MODEL_DEFAULT + 40);
    /**
     * Page bases step by 10, so adding a suffix from 1 to 5 changes only the units digit and never
     * reaches the next page's base.
     */
    public static final int ERRORTYPE_MODEL_GETOTTPAY = (ERRORTYPE_MODEL_DEFAULT + 50);
    public static final int ERRORTYPE_MODEL_VIPINFO = (ERRORTYPE_MODEL_DEFAULT + 60);
    public static final int ERRORTYPE_MODEL_VIPSHOP = (ERRORTYPE_MODEL_DEFAULT + 70);
    public static final int ERRORTYPE_MODEL_LOGIN = (ERRORTYPE_MODEL_DEFAULT + 80);
    public static final int ERRORTYPE_MODEL_PAY = (ERRORTYPE_MODEL_DEFAULT + 90);
    public static final int ERRORTYPE_MODEL_SELECTIONPAGE = (ERRORTYPE_MODEL_DEFAULT + 100);
    public static final int ERRORTYPE_MODEL_SEARCHRANK = (ERRORTYPE_MODEL_DEFAULT + 110);
    public static final int ERRORTYPE_MODEL_SEARCHVIDEO = (ERRORTYPE_MODEL_DEFAULT + 120);
    public static final int ERRORTYPE_MODEL_SEARCHPERSON = (ERRORTYPE_MODEL_DEFAULT + 130);
    public static final int ERRORTYPE_MODEL_SEARCHRECOMEND= (ERRORTYPE_MODEL_DEFAULT + 140);
    public static final int ERRORTYPE_MODEL_ROTATE_CHANNELLIST = (ERRORTYPE_MODEL_DEFAULT + 150);
    public static final int ERRORTYPE_MODEL_ROTATE_VIDEOLIST = (ERRORTYPE_MODEL_DEFAULT + 160);
    public static final int ERRORTYPE_MODEL_COLUMNPAGE = (ERRORTYPE_MODEL_DEFAULT + 170);
    public static final int ERRORTYPE_MODEL_STARDETAILPAGE = (ERRORTYPE_MODEL_DEFAULT + 180);
    public static final int ERRORTYPE_MODEL_SELECTANDSEE_CHANEL = (ERRORTYPE_MODEL_DEFAULT + 190);
    public static final int ERRORTYPE_MODEL_SELECTANDSEE_VIDEO = (ERRORTYPE_MODEL_DEFAULT + 200);
    public static final int ERRORTYPE_MODEL_TOPIC_DETAIL = (ERRORTYPE_MODEL_DEFAULT + 210);
    public static final int ERRORTYPE_MODEL_COVERSET_DETAIL = (ERRORTYPE_MODEL_DEFAULT + 220);
    public static final int ERRORTYPE_MODEL_MOVIE_COMING=(ERRORTYPE_MODEL_DEFAULT + 230);
    public static final int ERRORTYPE_MODEL_SEARCH_CATEGORY=(ERRORTYPE_MODEL_DEFAULT + 310);
    public static final int ERRORTYPE_MODEL_SEARCH_KEYWORD=(ERRORTYPE_MODEL_DEFAULT + 240);
    public static final int ERRORTYPE_MODEL_RECOMMEND_LIST = (ERRORTYPE_MODEL_DEFAULT + 250);
    public static final int ERRORTYPE_MODEL_LIVE_DETAIL = (ERRORTYPE_MODEL_DEFAULT + 260);
    public static final int ERRORTYPE_MODEL_MATCH_DETAIL = (ERRORTYPE_MODEL_DEFAULT + 270);
    public static final int ERRORTYPE_MODEL_MATCH_INFO = (ERRORTYPE_MODEL_DEFAULT + 280);
    public static final int ERRORTYPE_MODEL_MATCH_COLLECTION = (ERRORTYPE_MODEL_DEFAULT + 290);
    public static final int ERRORTYPE_MODEL_TIMELINE = (ERRORTYPE_MODEL_DEFAULT + 300);
    public static final int ERRORTYPE_MODEL_MAX = (ERRORTYPE_MODEL_DEFAULT + 2000);
    //错误Code
    public static final int ERRORCODE_NETWORK_ERROR = -1;
    public static final int ERRORCODE_DATA_PARSE = 1;
    public static final int ERRORCODE_DATA_EMPTY = 2;
    public static final int ERRORCODE_DATA_PARAM = 3;
    //返回码
    public static final int RETURNCODE_DECODE_FAILED = 0x00010001;
    public static final int RETURNCODE_DECODE_OOM = 0x00010002;

    //后缀 1、2、3、4、5
    public static final int ERRORTYPE_SUFFIX_CURL = 1;
    public static final int ERRORTYPE_SUFFIX_HTTP = 2;
    public static final int ERRORTYPE_SUFFIX_WEBVIEW = 3;
    public static final int ERRORTYPE_SUFFIX_BUSSINESS = 4;
    public static final int ERRORTYPE_SUFFIX_DATA = 5;

    //errState 逻辑返回值
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CURL_ERR = 1;
    public static final int RESULT_HTTP_ERR = 2;
    public static final int RESULT_WEBLOAD_ERR = 3;
    public static final int RESULT_SRV_ERR = 4;
    public static final int RESULT_PARSE_ERR = 5;
    public static final int RESULT_DATA_EMPTY = 6;
    public static final int RESULT_DATA_OTHER = 7;  // 数据异常
    public static final int RESULT_NET_ERR = 8;     // 无网络

    /**
     * Mutable error record with public fields. The no-argument constructor leaves type, code and
     * state at 0 and the message empty; the three-argument constructor leaves errState at 0.
     */
    public static class TVErrorData{
        public int errType = 0;
        public int errCode = 0;
        public String errMsg = "";
        public int errState = 0;  //0:成功，1，curl错误 2：http错误
        public TVErrorData(){
        }
        public TVErrorData(int inType,int inCode,String inMsg){
            errType = inType;
            errCode = inCode;
            errMsg = inMsg;
        }
    }

    /**
     * Marks a no-network failure with errState 8 and errCode -1; a page base within the model range
     * gets the HTTP suffix as its type.
     */
    public static TVErrorData getNetworkUnvalid(int typeModel){
        TVErrorData lData = new TVErrorData();
        lData.errState = RESULT_NET_ERR;    //使用state记录网络错误
        if(typeModel >= ERRORTYPE_MODEL_MIN && typeModel <= ERRORTYPE_MODEL_MAX){
            lData.errType = getHttpErrorType(typeModel);
        }
        lData.errCode  = ERRORCODE_NETWORK_ERROR;
        return lData;
    }
    /**
     * A web view load failure gets errType equal to the page base plus 3, the caller's code as
     * errCode, and errState 3.
     */
    public static TVErrorData getWebViewErrData(int typeModel , int code ){
        TVErrorData lData = new TVErrorData();
        lData.errState = RESULT_WEBLOAD_ERR;
        lData.errCode = code;
        lData.errType = getWebViewErrType(typeModel);
        return lData;
    }
    /**
     * errState is always RESULT_DATA_EMPTY here, whatever code is passed, and the type is the page
     * base plus 5.
     */
    public static TVErrorData getDataErrorData(int typeModel ,  int code ){
        TVErrorData lData = new TVErrorData();
        lData.errType = getDataErrorType(typeModel);
        lData.errCode = code;
        lData.errState = RESULT_DATA_EMPTY;
        return lData;

    }

    /**
     * 提取公共方法
     * @param typeModel 错误模块
     * @param retCode http返回码，0或200表示成功
     * @param errorCode 业务错误码
     * @param msg 错误信息
     * @return 错误
     */
    public static TVErrorData getCgiErrorData(int typeModel , int retCode , int errorCode  , String msg){
        // Example: page 2010, retCode 200 and errorCode 0x00010002 give errType 2015, errCode 1
        // and errState 7. Page 2030 with retCode 404 gives 2032, 404 and 2.
        TVErrorData lData = new TVErrorData();
        // Both 0 and 200 count as transport success, and the business code is examined only then.
        // A business code that arrives with a failing HTTP status is not reflected in the record.
        if( retCode == 0 || retCode == 200) {
            // Decode codes are checked before the general non-zero test, because they are non-zero
            // and would otherwise be classed as business errors.
            if(isDecodeError(errorCode)){
                //解析映射为数据错误
                lData.errType = getDataErrorType(typeModel);
                lData.errCode = ERRORCODE_DATA_PARSE;
                lData.errState = RESULT_DATA_OTHER;
            }else if(errorCode != 0){
                //业务BussinessCode
                lData.errType = getBussinessErrorType(typeModel);
                lData.errCode = errorCode;
                lData.errState = RESULT_SRV_ERR;
            }else{
                //返回码与业务码都为0，不是错误状态
                InspectLog.w(TAG,"getCgiErrorData,illegal state.errorcode="+retCode+",bizcode="+errorCode);
            }
        }else{
            //http错误
            lData.errType = getHttpErrorType(typeModel);
            lData.errCode = retCode;
            lData.errState = RESULT_HTTP_ERR;
        }
        // The message is attached on every branch, including the one with no error.
        lData.errMsg = msg;
        InspectLog.i(TAG,"getCgiErrorData."+"errorcode="+retCode+",bizcode="+errorCode+
                ",model="+lData.errType+",what="+lData.errCode);
        return lData;
    }

    /**
     * Each private type helper only adds its suffix and does no range check on typeModel.
     */
    private static int getHttpErrorType(int typeModel){
        return typeModel+ERRORTYPE_SUFFIX_HTTP ;
     }
    /**
     * Unlike the other type helpers, this one is public, so the web view type can be computed
     * without building a record.
     */
    public static int getWebViewErrType(int typeModel){
       return typeModel+ERRORTYPE_SUFFIX_WEBVIEW ; //webview错误
    }
    private static int getBussinessErrorType(int typeModel){
        return typeModel+ERRORTYPE_SUFFIX_BUSSINESS ; //业务错误
    }
    private static int getDataErrorType(int typeModel){
        return typeModel+ERRORTYPE_SUFFIX_DATA;//数据异常错误
    }

    /**
     * True only for the two decode return codes; getCgiErrorData checks this before any other test
     * of the business code.
     */
    public static boolean isDecodeError(int errorCode){
        return errorCode == RETURNCODE_DECODE_FAILED || errorCode == RETURNCODE_DECODE_OOM;
    }
}
