// Stand-in for the WeChat SDK's shared message (com.tencent.mm.sdk.modelmsg.WXMediaMessage); only what the app uses.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {

    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;

    /**
     * Discards the bitmap; the SDK stores it compressed in thumbData.
     */
    public void setThumbImage(Bitmap bitmap) {
    }
}
