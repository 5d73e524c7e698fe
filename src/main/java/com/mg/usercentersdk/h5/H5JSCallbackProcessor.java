/*
 * Bridges the page and the SDK in both directions: it registers one of two JavaScript interface
 * objects on a web view, forwards page requests to an IH5JSCallbackMgSdk handler, and calls page
 * functions with login and payment results. The constructor's type picks the style. H5 registers
 * under "MGSDK" with separate methods and JSON payloads; UWP registers under "external" with one
 * notify entry point and positional string arguments. addJavascriptInterface must run before any
 * result method, since those delegate to the object it creates.
 */
package com.mg.usercentersdk.h5;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.mg.usercentersdk.MGSdkPlatform;
import com.mg.usercentersdk.assi.webview.MgWebViewProxy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class H5JSCallbackProcessor {
    MgWebViewProxy webview;
    /**
     * Set by the owner after construction; page requests are dropped while it is null.
     */
    public IH5JSCallbackMgSdk h5JSCallbackMgSdk;

    public static int JS_INTERFACE_TYPE_UWP = 1;
    public static int JS_INTERFACE_TYPE_H5 = 2;
    int jsInterfaceType;

    IMgSdkJavascriptInterface mgSdkJavascriptInterface;

    public H5JSCallbackProcessor(int _jsInterfaceType) {
        jsInterfaceType = _jsInterfaceType;
    }

    public H5JSCallbackProcessor() {
        this.jsInterfaceType = JS_INTERFACE_TYPE_UWP;
    }

    public void addJavascriptInterface(MgWebViewProxy webview) {
        // Any other type value registers nothing and leaves the interface object null.
        if(jsInterfaceType==JS_INTERFACE_TYPE_H5){
            mgSdkJavascriptInterface=new H5AppWebviewMgSdkJavascriptInterface();
            webview.addJavascriptInterface(mgSdkJavascriptInterface, "MGSDK");
        }
        else if(jsInterfaceType==JS_INTERFACE_TYPE_UWP){
            mgSdkJavascriptInterface=new H5AppWebviewMgSdkUWPJavascriptInterface();
            webview.addJavascriptInterface(mgSdkJavascriptInterface, "external");
        }

        this.webview = webview;
    }


    /**
     * The third argument is passed through as the token.
     */
    public void onLoginSuccess(String account, String userId,String userLoginID) {
        mgSdkJavascriptInterface.onLoginSuccess(account,userId,userLoginID);
    }

    public void onPaymentResult(String digitalGoodsKey, String callbackId, String comment,String result) {
        mgSdkJavascriptInterface.onPaymentResult(digitalGoodsKey,callbackId,comment,result);
    }

    public void onPaymentResult(String result, String orderKey, String goodsTag, String goodsNum, String comment, String goodsName, String eventType) {
        mgSdkJavascriptInterface.onPaymentResult(result,orderKey,goodsTag,goodsNum,comment,goodsName,eventType);
    }

    // Escapes a value for use inside a quoted JavaScript string literal
    static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again; for example, it's becomes it\'s. A null value becomes the text null
        // through String.valueOf.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    class H5AppWebviewMgSdkJavascriptInterface implements IMgSdkJavascriptInterface {

        @JavascriptInterface
        public void OpenMgLogin() {
            if(h5JSCallbackMgSdk!=null)h5JSCallbackMgSdk.showLogin();
        }

        @JavascriptInterface
        public void OpenMgStore(String data) throws JSONException {

            // If goodsKey, callback or comment is missing, getString throws, the exception
            // propagates out of this method, and no payment starts.
            JSONObject jo=new JSONObject(data);
            String goodsKey=jo.getString("goodsKey");
            String callback=jo.getString("callback");
            String comment=jo.getString("comment");
            try {
                // UTF-8 encoding turns "a b&c" into "a+b%26c"; the H5 path encodes the comment,
                // while the UWP notify path does not.
                comment= URLEncoder.encode(comment, "utf-8");    //编码
            } catch (UnsupportedEncodingException e) {
                Log.e("H5JSCallbackProcessor",e.getMessage()+"\n"+e.getStackTrace());
            }
            // Argument order: comment goes second and callback third, matching showPayment's
            // parameters.
            if(h5JSCallbackMgSdk!=null)h5JSCallbackMgSdk.showPayment(goodsKey,comment,callback);
        }

        @JavascriptInterface
        public void ReportMgAssestFulfillment(String data) throws JSONException {
            // A malformed payload throws here, outside the try; only a missing id or a failure in
            // the report call is caught and logged.
            JSONObject jo=new JSONObject(data);
            try{
                String id=jo.getString("id");
                MGSdkPlatform.getInstance().ReportFulfillmentAsync(id);
            }
            catch(Exception e){
                Log.e("H5JSCallbackProcessor",e.getMessage()+"\n"+e.getStackTrace());
            }
        }

        public void onLoginSuccess(String UserName, String UserId,String Token) {
            JSONObject jo = new JSONObject();

            try {
                jo.put("result","success");
                jo.put("userId",UserId);
                jo.put("account",UserName);
                jo.put("token",Token);
                // The JSON is escaped and then single-quoted, so the page receives the JSON text
                // unchanged. For example, {"result":"success"} is sent as
                // MgWebLoginResult('{\"result\":\"success\"}'), and \" in a JS string reads as a
                // plain quote.
                String jsString = "MgWebLoginResult('"+escapeJs(jo.toString())+"')";
                webview.executeJS(jsString,null);

            } catch (JSONException e) {
                Log.e("H5JSCallbackProcessor",e.getMessage()+"\n"+e.getStackTrace());
            }


        }

        /**
         * Used for the asset replay at startup; it carries result, order key, goods tag, count,
         * comment, name and event type.
         */
        public void onPaymentResult(String result,String orderKey,String goodsTag,String goodsNum,String comment,String goodsName,String eventType) {

            JSONObject jo = new JSONObject();

            try {
                jo.put("result",result);
                jo.put("orderKey",orderKey);
                jo.put("goodsTag",goodsTag);
                jo.put("goodsNum",goodsNum);
                jo.put("comment",comment);
                jo.put("goodsName",goodsName);
                jo.put("eventType",eventType);
                String jsString = "MgWebPaymentResult('"+escapeJs(jo.toString())+"')";
                webview.executeJS(jsString,null);

            } catch (JSONException e) {
                Log.e("H5JSCallbackProcessor",e.getMessage()+"\n"+e.getStackTrace());
            }

        }

        /**
         * The key names match the fields OpenMgStore reads (goodsKey, callback, comment), so the
         * page can match a result to its request.
         */
        public void onPaymentResult(String digitalGoodsKey, String callbackId, String comment, String result){
            JSONObject jo = new JSONObject();

            try {
                jo.put("result",result);
                jo.put("goodsKey",digitalGoodsKey);
                jo.put("callback",callbackId);
                jo.put("comment",comment);
                String jsString = "MgWebPaymentResult('"+escapeJs(jo.toString())+"')";
                webview.executeJS(jsString,null);

            } catch (JSONException e) {
                Log.e("H5JSCallbackProcessor",e.getMessage()+"\n"+e.getStackTrace());
            }
        }

    }

    class H5AppWebviewMgSdkUWPJavascriptInterface implements IMgSdkJavascriptInterface {
        @JavascriptInterface
        public void notify(String action) throws JSONException {
            if(h5JSCallbackMgSdk==null)return;

            if( "login".equals(action) ){
                h5JSCallbackMgSdk.showLogin();
            }
            else if( "advertisement".equals(action) ){
                // advertisements are ignored
            }
            else {
                JSONObject jo = new JSONObject(action);
                String digitalGoodsKey = jo.getString("DigitalGoodsKey");
                String callbackId = jo.getString("CallbackId");
                String comment = jo.getString("Comment");
                h5JSCallbackMgSdk.showPayment(digitalGoodsKey, comment, callbackId);
            }
        }
        public void onLoginSuccess(String UserName, String UserId,String Token) {
            // Each argument is escaped separately and placed in double quotes, for example
            // MG_CallBack("name","id","token").
            String jsString="MG_CallBack(\""+escapeJs(UserName)+"\",\""+escapeJs(UserId)+"\",\""+escapeJs(Token)+"\")";
            webview.executeJS(jsString,null);
        }
        public void onPaymentResult(String digitalGoodsKey, String callbackId, String comment, String result){
            String jsString="MG_PayBack(\""+escapeJs(digitalGoodsKey)+"\",\""+escapeJs(callbackId)+"\",\""+escapeJs(comment)+"\",\""+escapeJs(result)+"\")";
            webview.executeJS(jsString,null);
        }
        /**
         * Has no body, so the startup asset replay produces no page call in this style.
         */
        public void onPaymentResult(String result,String orderKey,String goodsTag,String goodsNum,String comment,String goodsName,String eventType) {}
        /**
         * Because it is annotated, page script can also call toString on the "external" object.
         */
        @JavascriptInterface
        public String toString(){
            return "H5AppWebviewMgSdkUWPJavascriptInterface";
        }
    }

    interface IMgSdkJavascriptInterface{
        void onLoginSuccess(String UserName, String UserId,String Token);
        void onPaymentResult(String digitalGoodsKey, String callbackId, String comment, String result);
        void onPaymentResult(String result,String orderKey,String goodsTag,String goodsNum,String comment,String goodsName,String eventType);
    }

}
