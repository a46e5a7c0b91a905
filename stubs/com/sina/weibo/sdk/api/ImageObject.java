// Stand-in for the Weibo SDK's image share object (com.sina.weibo.sdk.api.ImageObject); only what the app calls.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {

    public void setImageObject(Bitmap bitmap) {
    }
}
