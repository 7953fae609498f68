/*
 * Loads a splash ad through TTVfSdk and reports each stage to a Cordova callback as a JSON object
 * with status and msg fields, every result sent with setKeepCallback(true) so the callback stays
 * open. start() stores the code id, context and callback in statics and calls loadSplashAd. On a
 * successful load the splash view is stored in mRootView and this activity is launched, and
 * onCreate puts that view in its container. goToMainActivity sends "close" and, while an instance
 * with a container exists, finishes it. Because the state lives in statics, start() must run
 * before the activity is created, and onDestroy clears the callback and code id afterwards.
 */
package com.lannetia.moduleoppo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.bykv.vk.openvk.TTAppDownloadListener;
import com.bykv.vk.openvk.TTSphObject;
import com.bykv.vk.openvk.TTVfNative;
import com.bykv.vk.openvk.TTVfSdk;
import com.bykv.vk.openvk.VfSlot;
import com.yykj.million.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash flow: the static start() loads the ad, and the loaded splash view is kept in static
 * mRootView. This activity is launched only afterwards, and onCreate puts that view on screen.
 */
public class SplashActivity extends Activity {
    private static final String TAG = "SplashActivity";

    //页面停止后再次回到前台时直接结束开屏
    private boolean mForceGoMain;


    /**
     * Timeout passed as the last argument of loadSphVs; when it runs out, the listener's onTimeout
     * reports onAdLoadTimeout and closes the splash.
     */
    private static final int AD_TIME_OUT = 3000;



    /**
     * Static so that the static goToMainActivity can tell whether a splash screen is on display;
     * it is non-null only between onCreate and onDestroy of the live instance.
     */
    private static FrameLayout mSplashContainer;



    /**
     * Set by getExtraInfo from the launching intent's "is_express" extra and left false when the
     * extra is absent.
     */
    private boolean mIsExpress = false; //是否请求模板广告

    /**
     * Replaced by every start(), startRun and onCreate call; loadSplashAd uses whichever object
     * was created last.
     */
    private static TTVfNative mTTVfNative;
    /**
     * The instance that goToMainActivity finishes, set in onCreate; onDestroy clears it only if it
     * still points at the instance being destroyed.
     */
    private static SplashActivity mSelf;
    /**
     * Cordova callback that receives every event of the flow; set by start() or startRun and set
     * to null in onDestroy.
     */
    private static CallbackContext myModuleContext;
    /**
     * Context used to create the SDK object and, in onSphVsLoad, to launch this activity.
     */
    private static Context mContext;
    /**
     * Ad slot id sent in the VfSlot; start() and startRun overwrite it, and onDestroy sets it to
     * null.
     */
    private static String mCodeId = "YOUR_SPLASH_CODE_ID";
    private static View mRootView;//模版渲染完成


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded first so that goToMainActivity can finish this instance once the container
        // below exists.
        mSelf=SplashActivity.this;

        setContentView(R.layout.activity_splash);
        // Assigning the container is what makes goToMainActivity finish this activity instead of
        // only sending "close".
        mSplashContainer = findViewById(R.id.splash_container);

        //创建TTVfNative对象,用来加载广告
        mTTVfNative = TTVfSdk.getVfManager().createVfNative(this);


        //获取模板
        getExtraInfo();

        // mRootView must already hold the splash view here, and onSphVsLoad assigns it before it
        // launches this activity.
        mSplashContainer.removeAllViews();
        //把图片等信息设置给容器
        mSplashContainer.addView(mRootView);
    }

    /**
     * Instance counterpart of start(): it stores the same statics, also reads is_express from this
     * instance's intent, then starts the load.
     */
    public void startRun(Context context,CallbackContext callbackContext,String str,View rootView){
        mCodeId = str;//替换变量
        myModuleContext = callbackContext;
        mContext = context;

        //创建TTVfNative对象,用来加载广告
        mTTVfNative = TTVfSdk.getVfManager().createVfNative(mContext);

        //获取对应的模板
        getExtraInfo();

        loadSplashAd();

    }


    /**
     * 开启应用的方法
     *
     * @param mContext -
     * @param mCallback -
     * @param Id -
     */
    public static void  start(Context mContext, CallbackContext mCallback,String Id) {
        mCodeId = Id;//替换变量
        SplashActivity.mContext = mContext;//上下文
        // The SDK object is created from the caller's context, because no SplashActivity exists
        // yet when start() runs.
        mTTVfNative = TTVfSdk.getVfManager().createVfNative(SplashActivity.mContext);
        myModuleContext = mCallback;//插件的回调对象

        // Returns at once; results arrive later through the SphVfListener in loadSplashAd.
        loadSplashAd();

    }

    /**
     * With no intent, mIsExpress keeps its current value.
     */
    private void getExtraInfo() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        mIsExpress = intent.getBooleanExtra("is_express", false);
    }


    /**
     * Runs goToMainActivity before super.onResume, so a splash that was stopped once sends close
     * and finishes on return instead of resuming.
     */
    @Override
    protected void onResume() {
        //判断是否该跳转到主页面
        if (mForceGoMain) {
            goToMainActivity();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set on every stop and never reset, so any later resume of this instance closes it.
        mForceGoMain = true;
    }



    /**
     * Builds a slot from mCodeId with deep links enabled and a 1080x1920 accepted image size, then
     * requests it asynchronously; each listener callback reports to JS and decides whether the
     * splash opens or closes.
     */
    private static void loadSplashAd() {
        //创建开屏广告请求参数VfSlot
        VfSlot adSlot = new VfSlot.Builder()
                .setCodeId(mCodeId)
                .setSupportDeepLink(true)//设置是否支持 DeepLink
                .setImageAcceptedSize(1080, 1920)
                .build();

        //请求广告，调用开屏广告异步请求接口，对请求回调的广告作渲染处理
        mTTVfNative.loadSphVs(adSlot, new TTVfNative.SphVfListener() {
            // Load failure: JS receives onAdFailedToLoad with the SDK message, followed by close
            // from goToMainActivity.
            @Override
            public void onError(int code, String message) {
                Log.d(TAG, String.valueOf(message));
                JSONObject show = new JSONObject();
                try {
                    show.put("status", false);
                    show.put("msg", "onAdFailedToLoad");
                    show.put("message", message);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // Failures also use Status.OK, so JS tells failure from success by the status
                // field, not by which callback fires.
                PluginResult result = new PluginResult(PluginResult.Status.OK, show);
                result.setKeepCallback(true);
                myModuleContext.sendPluginResult(result);

                //生命周期结束
                goToMainActivity();
            }

            @Override
            public void onTimeout() {
                Log.d("ddd","\u5f00\u5c4f\u5e7f\u544a\u52a0\u8f7d\u8d85\u65f6");
                JSONObject show = new JSONObject();
                try {
                    show.put("status", false);
                    show.put("msg", "onAdLoadTimeout");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                PluginResult result = new PluginResult(PluginResult.Status.OK, show);
                result.setKeepCallback(true);
                // As with onError, this result is followed by a close event.
                myModuleContext.sendPluginResult(result);
                //生命周期结束
                goToMainActivity();
            }

            @Override
            public void onSphVsLoad(final TTSphObject ad) {
                Log.d(TAG, "\u5f00\u5c4f\u5e7f\u544a\u8bf7\u6c42\u6210\u529f");
                JSONObject shows = new JSONObject();
                try {
                    shows.put("status",true);
                    shows.put("msg", "onAdLoaded");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                PluginResult result = new PluginResult(PluginResult.Status.OK, shows);
                result.setKeepCallback(true);
                // onAdLoaded is sent before the ad is checked, so JS receives it even when ad is
                // null.
                myModuleContext.sendPluginResult(result);

                // A null ad closes right after "onAdLoaded".
                if (ad == null) {
                    goToMainActivity();
                    return;
                }

                //取出开屏广告视图
                View rootView = ad.getSplashView();
                // With no splash view the activity is never started and the splash closes, but the
                // interaction listener below is still attached.
                if (rootView != null) {

                     // The view must be stored before startActivity below, because the new
                     // activity's onCreate reads mRootView.
                     mRootView = rootView;

                    //开启应用
                    Intent intent = new Intent(mContext, SplashActivity.class);
                    mContext.startActivity(intent);
                } else {
                    goToMainActivity();
                }

                // Show and click only report to JS; skip and the end of the countdown also close
                // the splash through goToMainActivity.
                ad.setSplashInteractionListener(new TTSphObject.VfInteractionListener() {
                    @Override
                    public void onShow(View view, int type) {
                        Log.d(TAG, "onShow");

                        JSONObject shows = new JSONObject();
                        try {
                            shows.put("status",true);
                            shows.put("msg", "onAdShow");
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                        PluginResult result = new PluginResult(PluginResult.Status.OK, shows);
                        result.setKeepCallback(true);
                        myModuleContext.sendPluginResult(result);

                    }

                    @Override
                    public void onClicked(View view, int type) {
                        Log.d(TAG, "onClicked");

                        JSONObject shows = new JSONObject();
                        try {
                            shows.put("status",true);
                            shows.put("msg", "onAdClicked");
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                        PluginResult result = new PluginResult(PluginResult.Status.OK, shows);
                        result.setKeepCallback(true);
                        myModuleContext.sendPluginResult(result);


                    }

                    @Override
                    public void onSkip() {
                        Log.d(TAG, "onSkip");

                        JSONObject shows = new JSONObject();
                        try {
                            shows.put("status",true);
                            shows.put("msg", "onAdSkip");
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                        PluginResult result = new PluginResult(PluginResult.Status.OK, shows);
                        result.setKeepCallback(true);
                        myModuleContext.sendPluginResult(result);
                        // JS receives onAdSkip and then close.
                        goToMainActivity();

                    }

                    @Override
                    public void onTimeOver() {
                        Log.d(TAG, "onTimeOver");

                        JSONObject shows = new JSONObject();
                        try {
                            shows.put("status",true);
                            shows.put("msg", "\u5f00\u5c4f\u5e7f\u544a\u5012\u8ba1\u65f6\u7ed3\u675f");
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                        PluginResult result = new PluginResult(PluginResult.Status.OK, shows);
                        result.setKeepCallback(true);
                        myModuleContext.sendPluginResult(result);
                        // The countdown ending closes the splash in the same way as a skip.
                        goToMainActivity();
                    }


                });



                //下载类广告设置下载监听
                if (ad.getInteractionType() == 4) {
                    // Attached only for the interaction type checked above; none of its callbacks
                    // report anything to JS.
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        boolean hasShow = false;

                        @Override
                        public void onIdle() {

                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            // hasShow turns true on the first progress update, and later updates
                            // leave it unchanged.
                            if (!hasShow) {

                                hasShow = true;
                            }

                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {

                        }
                    });
                }
            }
        }, AD_TIME_OUT);


    }

    /**
     * 跳转到主页面
     */
    private static void goToMainActivity() {
        // Sends close on every call, even when no activity is on screen, so JS gets close after an
        // error, a timeout, a skip, the end of the countdown or a resume after a stop.
        JSONObject shows = new JSONObject();
        try {
            shows.put("status",true);
            shows.put("msg", "close");
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, shows);
        result.setKeepCallback(true);
        myModuleContext.sendPluginResult(result);


        // The container is assigned only in onCreate and cleared in onDestroy. Without a live
        // SplashActivity, this method only sends "close" and has nothing to finish.
        if (mSplashContainer != null) {

            // finish() runs before the container is emptied; onDestroy runs later and releases the
            // statics.
            mSelf.finish();//结束广告

            mSplashContainer.removeAllViews();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both statics are cleared here, unless the splash is only recreated for a configuration
        // change, so a later load needs start() to supply a new callback and code id.
        if (!isChangingConfigurations()) {
            myModuleContext = null;
            mCodeId = null;
        }
        // Lets go of this instance and of its container, which hands the splash view on to the next.
        if (mSelf == this) {
            mSplashContainer.removeAllViews();
            mSplashContainer = null;
            mSelf = null;
        }
    }

    private void showToast(String msg){
    }

}
