// Stand-in for the DingTalk share SDK's DDShareApiFactory (SDK not served): DingTalk found through the
// package manager; a share is an Intent to DingTalk's package; DingTalk's answer Intent becomes onResp.
package com.android.dingtalk.share.ddsharemodule;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.DDImageMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDTextMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

public class DDShareApiFactory {
    public static final String DD_PACKAGE = "com.alibaba.android.rimet";
    public static final long MIN_SUPPORT_VERSION_CODE = 100;
    public static final String ACTION_SEND = "com.android.dingtalk.share.action.SEND_MESSAGE";
    public static final String EXTRA_APP_ID = "dd_share_app_id";
    public static final String EXTRA_CALLER_PACKAGE = "dd_share_caller_package";
    public static final String EXTRA_TEXT = "dd_share_text";
    public static final String EXTRA_IMAGE = "dd_share_image"; // PNG bytes
    public static final String EXTRA_ERR_CODE = "dd_share_err_code"; // int, in DingTalk's answer
    public static final String EXTRA_ERR_STR = "dd_share_err_str";

    /**
     * This stub ignores checkSignature, unlike the DingTalk SDK, which checks DingTalk's signing
     * certificate when it is true.
     */
    public static IDDShareApi createDDShareApi(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static class Api implements IDDShareApi {
        private final Context context;
        private final String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        private long versionCode() {
            try {
                return context.getPackageManager().getPackageInfo(DD_PACKAGE, 0).getLongVersionCode();
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }

        @Override
        public boolean isDDAppInstalled() {
            return versionCode() >= 0;
        }

        @Override
        public boolean isDDSupportAPI() {
            return versionCode() >= MIN_SUPPORT_VERSION_CODE;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!isDDAppInstalled() || !(req instanceof SendMessageToDD.Req)) return false;
            DDMediaMessage message = ((SendMessageToDD.Req) req).mMediaMessage;
            Intent intent = new Intent(ACTION_SEND)
                    .setPackage(DD_PACKAGE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_APP_ID, appId)
                    .putExtra(EXTRA_CALLER_PACKAGE, context.getPackageName());
            Object media = message == null ? null : message.mMediaObject;
            if (media instanceof DDTextMessage) intent.putExtra(EXTRA_TEXT, ((DDTextMessage) media).mText);
            if (media instanceof DDImageMessage) intent.putExtra(EXTRA_IMAGE, ((DDImageMessage) media).mImageData);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                return false;
            }
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IDDAPIEventHandler handler) {
            if (intent == null || handler == null) return false;
            if (intent.hasExtra(EXTRA_ERR_CODE)) {
                SendMessageToDD.Resp resp = new SendMessageToDD.Resp();
                resp.mErrCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.mErrStr = intent.getStringExtra(EXTRA_ERR_STR);
                handler.onResp(resp);
                return true;
            }
            return false;
        }
    }
}
