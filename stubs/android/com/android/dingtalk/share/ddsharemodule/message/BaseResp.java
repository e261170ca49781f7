// Stand-in for the DingTalk share SDK's BaseResp (SDK not served): DingTalk's result code and text.
package com.android.dingtalk.share.ddsharemodule.message;

public abstract class BaseResp {
    public int mErrCode;
    public String mErrStr;
}
