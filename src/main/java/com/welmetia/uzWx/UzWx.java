/*
 * Cordova plugin that dispatches JS actions by name and reads each action's parameters from the
 * first argument object: WeChat sharing, auth and mini-program actions, system share sheets, app
 * presence checks and clipboard copy. Most WeChat actions first call isInstalled, which answers JS
 * itself when the app is missing. Otherwise they set the callback on a lazily created WxShare or
 * WxAuth, register the shared WxReceiver, and then start the request. mWxShare and mWxAuth live on
 * the plugin instance across calls, while the receiver and miniToApp are static.
 */
package com.welmetia.uzWx;

import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.welmetia.share.AppKeysData;
import com.welmetia.uzWx.method.InstrumentationProxy;
import com.welmetia.uzWx.method.WxAuth;
import com.welmetia.uzWx.method.WxShare;
import com.welmetia.uzWx.tasks.AccessTokenTask;
import com.welmetia.uzWx.utils.JsParamsUtil;
import com.welmetia.uzWx.utils.ShareUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UzWx extends CordovaPlugin {
    //微信分享广播接收
    private static WxReceiver mShareReceiver;
    /**
     * Public static, holding the callback from the latest listenerMiniLanuchApp call; each call
     * replaces the previous one.
     */
    public static CallbackContext miniToApp;//微信回调客户端
    /**
     * Created on first use and kept; each later action passes in its own params and callback
     * through setModuleContext.
     */
    private WxShare mWxShare;//微信分享对象
    /**
     * Created on first auth or getToken and kept, with params and callback swapped on each call.
     */
    private WxAuth mWxAuth;//微信登录对象

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Returns true for every known action, including those that end early because the app is
     * missing; only an unmatched action returns false, which Cordova treats as an invalid action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        //调用js方法时没传递参数
        if (args.length() < 1) {
            // An empty args array ends the call here, before any action is matched, with a toast
            // and no callback.
            Toast.makeText(cordova.getActivity(),"ssss" ,Toast.LENGTH_LONG).show();
            return true;
        }
        //获取js传递过来的参数
        JSONObject jsParam = args.getJSONObject(0);
        //先初始化
        if("initAppKeys".equals(action)){
            // initAppKeys and initAppKey both read the appkeys array and never use
            // callbackContext.
            JSONArray appkeys = jsParam.getJSONArray("appkeys");
            AppKeysData.initAppKeysForJsonArray(appkeys);
            return true;
        }else if("initAppKey".equals(action)){
            JSONArray appkeys = jsParam.getJSONArray("appkeys");
            AppKeysData.initAppKeysForJson(appkeys);
            return true;
        }else if ("openUrl".equals(action)){
            try {
                // A reflection failure is only printed, and openUrl still goes on to the install
                // check and share.
                attachContext();
            }catch (Exception e){
                e.printStackTrace();
            }

            // isInstalled with errorIfMissing true answers JS only when the app is missing, so the share
            // call below owns the callback when the app is installed. The share object and
            // receiver get the callback before share() runs, so the result broadcast finds it.
            if (isInstalled(jsParam,callbackContext,true,6)){
                initWxShare(jsParam, callbackContext);
                registerReceiver(jsParam, callbackContext);
                mWxShare.share(7);
            }
            return true;
        }else if ("systemShare".equals(action)){
             //系统分享
            String shareTitle= jsParam.getString("shareTitle");
            // name is optional: when given, the send intent targets that package directly;
            // otherwise the system chooser is shown.
            String name=jsParam.optString("name", null);
            if(name!=null){
                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND);
                share_intent.setPackage(name);
                share_intent.setType("text/plain");//设置分享内容的类型
                share_intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                // Neither branch sends a result back to JS.
                cordova.getContext().startActivity(share_intent);
            }else{
                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
                share_intent.setType("text/plain");//设置分享内容的类型
                share_intent.putExtra(Intent.EXTRA_TEXT, shareTitle);//添加分享内容
                share_intent = Intent.createChooser(share_intent, "\u5206\u4eab");
                cordova.getContext().startActivity(share_intent);
            }
            return true;
        }else if ("systemShareImg".equals(action)){
            Context context = cordova.getContext();
            String imgUrl = jsParam.getString("imgUrl");
            String scene=jsParam.getString("scene");
            // systemShareImg and deleteShareImg reuse or create the WxShare but never hand it
            // callbackContext.
            if (mWxShare == null) {
                mWxShare = new WxShare(jsParam, this, context);
            }
            mWxShare.ShareSave(imgUrl,context,scene);
            return true;
        }else if ("deleteShareImg".equals(action)){
            Context context = cordova.getContext();
            if (mWxShare == null) {
                mWxShare = new WxShare(jsParam, this, context);
            }
            mWxShare.deleteShareImg(context);
            return true;
        }
        else if ("isInstalled".equals(action)) {
            // The -1 code is ignored, because with errorIfMissing false isInstalled answers
            // through the boolean callBack overload.
            isInstalled(jsParam, callbackContext,false,-1);
            return true;
        }
        else if ("isInstallAPP".equals(action))
        {
            String packageName=jsParam.getString("packageName");
            PackageInfo appInfo = null;
            try {
                // Any exception, including one for an unknown package, leaves appInfo null, so JS
                // gets isInstallAPP false instead of an error.
                appInfo = cordova.getContext().getPackageManager().getPackageInfo(packageName, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONObject ret = new JSONObject();
            ret.put("isInstallAPP", appInfo != null);
            callbackContext.success(ret);
            return true;
        }
        else if ("shareText".equals(action)) {
            if (isInstalled(jsParam, callbackContext,true,6)){//安装后校验
                initWxShare(jsParam, callbackContext);
                registerReceiver(jsParam, callbackContext);
                mWxShare.share(0);
            }
            return true;
        }else if ("shareMutableImg".equals(action)) {
            if (isInstalled(jsParam, callbackContext,true,6)){//安装后校验
                // Downloaded images go into a wxShare folder on external storage, which is created
                // on first use.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"wxShare";
                File fp = new File(path);
                if(!fp.exists())fp.mkdirs();
                String description = jsParam.getString("description");
                List<String> backPicUrlList = new ArrayList<>();
                JsParamsUtil instance = JsParamsUtil.getInstance();
                if (jsParam.getJSONArray("imgs") != null) {
                    JSONArray array=jsParam.getJSONArray("imgs");
                    for (int i=0;i<array.length();i++){
                        String url= (String) array.get(i);
                        if(url.startsWith("fs://")){
                            backPicUrlList.add(url);
                        }else{
                            Bitmap nbm = instance.getBitmap(url);
                            String u=url.substring(url.lastIndexOf('/'));
                            backPicUrlList.add(saveBitmapFile(path+File.separator+u,nbm).getAbsolutePath());
                        }
                    }
                    //分享
                    ShareUtils.share9PicsToWXCircle(cordova.getContext(), description, backPicUrlList);
                }
            }
            // Once the app is found, shareMutableImg sends no result to JS.
            return true;
        }else if ("shareImage".equals(action)) {
            if (isInstalled(jsParam, callbackContext,true,6)){//安装后校验
                initWxShare(jsParam, callbackContext);
                registerReceiver(jsParam, callbackContext);
                mWxShare.share(1);
            }
            return true;
        }else if ("shareBase64Image".equals(action)) {
            if (isInstalled(jsParam, callbackContext,true,6)){//安装后校验
                initWxShare(jsParam, callbackContext);
                registerReceiver(jsParam, callbackContext);
                mWxShare.share(8);
            }
            return true;
        }else if ("shareMusic".equals(action)) {
            if (isInstalled(jsParam, callbackContext,true,6)){//安装后校验
                initWxShare(jsParam, callbackContext);
                registerReceiver(jsParam, callbackContext);
                mWxShare.share(2);
            }
            return true;
        }else if ("shareVideo".equals(action)) {
            if (isInstalled(jsParam, callbackContext,true,6)){//安装后校验
                initWxShare(jsParam, callbackContext);
                registerReceiver(jsParam, callbackContext);
                mWxShare.share(3);
            }
            return true;
        }else if ("shareWebpage".equals(action)) {
            if (isInstalled(jsParam, callbackContext,true,6)){//安装后校验
                initWxShare(jsParam, callbackContext);
                registerReceiver(jsParam, callbackContext);
                mWxShare.share(4);
            }
            return true;
        }else if ("shareProgram".equals(action)) {
            if (isInstalled(jsParam, callbackContext,true,6)){//安装后校验
                initWxShare(jsParam, callbackContext);
                registerReceiver(jsParam, callbackContext);
                mWxShare.share(5);
            }
            return true;
        }else if ("launchMiniProgram".equals(action)) {
            if (isInstalled(jsParam, callbackContext,true,6)){//安装后校验
                initWxShare(jsParam, callbackContext);
                registerReceiver(jsParam, callbackContext);
                mWxShare.share(6);
            }
            return true;
        }else if ("subscribeMsg".equals(action)) {
            if (isInstalled(jsParam, callbackContext,true,6)){//安装后校验
                initWxShare(jsParam, callbackContext);
                registerReceiver(jsParam, callbackContext);
                mWxShare.share(9);
            }
            return true;
        }else if ("subscribeMiniProgramMessage".equals(action)) {
            if (isInstalled(jsParam, callbackContext,true,6)){//安装后校验
                initWxShare(jsParam, callbackContext);
                registerReceiver(jsParam, callbackContext);
                mWxShare.share(10);
            }
            return true;
        } else if ("auth".equals(action)) {
            // When the app is missing, auth reports code 3, where the share actions report 6.
            if (isInstalled(jsParam, callbackContext,true,3)){
                Log.e("jsmethod_auth", "isInstalled");
                initWxAuth(jsParam, callbackContext);
                registerReceiver(jsParam, callbackContext);
                mWxAuth.auth();
            }
            return true;
        } else if ("getToken".equals(action)) {
            // getToken skips both the install check and the receiver and asks WxAuth directly for
            // a token.
            initWxAuth(jsParam, callbackContext);
            mWxAuth.getAccessToken(AccessTokenTask.AccessTokenType.GET_TOKEN);
            return true;
        }else if ("listenerMiniLanuchApp".equals(action)) {
            // Only stores the callback; nothing is sent to JS now.
            listenerMiniLanuchApp(jsParam, callbackContext);
            return true;
        }else if("clipData".equals(action)){
            // Copies the text as a plain clip and answers status true, keeping the callback open
            // for later results.
            ClipboardManager cm = (ClipboardManager) cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("Label", jsParam.getString("text"));
            cm.setPrimaryClip(clipData);
            JSONObject ret = new JSONObject();
            ret.put("status",true);
            PluginResult result = new PluginResult(PluginResult.Status.OK,ret);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            return true;
        }

        return false;
    }
    /**
     * 使用反射修改 Instrumentation
     */
    public static void attachContext() throws Exception {
        // 先获取到当前的ActivityThread对象
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        // currentActivityThread and the mInstrumentation field are reached through reflection, and
        // any lookup failure is thrown to the caller.
        Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
        currentActivityThreadMethod.setAccessible(true);
        Object currentActivityThread = currentActivityThreadMethod.invoke(null);
        // 拿到原始的 mInstrumentation字段
        Field mInstrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
        mInstrumentationField.setAccessible(true);
        Instrumentation mInstrumentation = (Instrumentation) mInstrumentationField.get(currentActivityThread);
        // An earlier openUrl has already put the proxy in place.
        if (mInstrumentation instanceof InstrumentationProxy) {
            return;
        }
        // 创建代理对象
        Instrumentation proxy = new InstrumentationProxy(mInstrumentation);
        // 偷梁换柱
        mInstrumentationField.set(currentActivityThread, proxy);
        Log.i("MyApplication","has go in MyApplication attachContext method");
    }
    /**
     * 保存bitmap到本地
     */
    public File saveBitmapFile(String filePath,Bitmap bitmap){
        // Writes at quality 100 in either format; on an IOException the error is printed and the
        // File is still returned, so the caller gets the path in both cases.
        File file = new File(filePath);//将要保存图片的路径
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            // A path ending in "jpg" selects JPEG; any other ending, such as ".jpeg" or ".webp",
            // gets PNG data.
            if(filePath.endsWith("jpg")){
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            }else{
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            }
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 初始化微信对象
     * @param jsParam
     * @param callbackContext
     */
    private void initWxShare(JSONObject jsParam, CallbackContext callbackContext) {
        // WxShare is built once with the first call's params; later calls update params and
        // callback through setModuleContext.
        if (mWxShare == null) {
            mWxShare = new WxShare(jsParam, this, cordova.getContext());
        }
        mWxShare.setModuleContext(jsParam, callbackContext);//设置微信分享回调
    }

    /**
     * 初始化微信
     * @param jsParam
     * @param callbackContext
     */
    private void initWxAuth(JSONObject jsParam, CallbackContext callbackContext) {
        // Same pattern as initWxShare: the first call's params build the object, and each call
        // resets params and callback.
        if (mWxAuth == null) {
            mWxAuth = new WxAuth(this, cordova.getContext(), jsParam);
        }
        mWxAuth.setModuleContext(jsParam, callbackContext);
    }

    public void listenerMiniLanuchApp(JSONObject jsParam,CallbackContext callbackContext){
        // Each call replaces the stored callback.
        UzWx.miniToApp = callbackContext;
    }

    /**
     * 设置广播
     * @param jsParam
     * @param callbackContext
     */
    private void registerReceiver(JSONObject jsParam, CallbackContext callbackContext) {
        // The receiver is static and registered once per process, on the application context so that
        // it outlives the activity; later calls only swap in the new callback. It hears only the
        // action "<package name>.weixinshare".
        if (mShareReceiver == null) {
            mShareReceiver = new WxReceiver();
            IntentFilter intentFilter = new IntentFilter();
            // SYSTEM_HIGH_PRIORITY places this receiver first for ordered broadcasts of the
            // action.
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            intentFilter.addAction(cordova.getContext().getPackageName() + ".weixinshare");
            cordova.getContext().getApplicationContext().registerReceiver(mShareReceiver, intentFilter);
        }
        mShareReceiver.setModuleContext(jsParam, callbackContext);
    }

    //判断是否安装微信；toast为true时仅在未安装时返回错误码，为false时返回安装结果
    private boolean isInstalled(JSONObject jsParam, CallbackContext callbackContext,boolean errorIfMissing,int code) {
        // The IWXAPI is created with an empty app id and used here only for isWXAppInstalled.
        IWXAPI api = WXAPIFactory.createWXAPI(cordova.getContext(), "");
        boolean installed = api.isWXAppInstalled();
        // With errorIfMissing false, JS always gets {installed, code 0} through success().
        if (errorIfMissing) {
            if(!installed){
                try {
                    // A missing app is reported through success(), not error(), as {status false,
                    // code}.
                    callBack(jsParam, callbackContext,code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            callBack(jsParam, callbackContext,installed);
        }
        // Callers branch on this value, so a missing app ends the action after the callback above.
        return installed;
    }

    /**
     * 返回安装结果
     * @param jsParam
     * @param callbackContext
     * @param installed
     */
    private void callBack(JSONObject jsParam, CallbackContext callbackContext, boolean installed) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("installed", installed);
            ret.put("code", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // success() sends {installed, code 0} and closes the callback, unlike the keep-callback
        // results elsewhere.
        callbackContext.success(ret);
    }

    /**
     * Failure is still delivered through success(); for example, shareText without the app gives
     * {status: false, code: 6}.
     */
    private void callBack(JSONObject jsParam, CallbackContext callbackContext, int code) throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("status", false);
        ret.put("code", code);
        callbackContext.success(ret);
    }
}
