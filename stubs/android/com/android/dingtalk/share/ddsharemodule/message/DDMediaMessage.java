// Stand-in for the DingTalk share SDK's DDMediaMessage (SDK not served).
package com.android.dingtalk.share.ddsharemodule.message;

public class DDMediaMessage {
    public IMediaObject mMediaObject;

    public interface IMediaObject {
    }
}
