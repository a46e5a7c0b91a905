// Stand-in for the WeChat SDK's sign-in request (com.tencent.mm.sdk.modelmsg.SendAuth); only what the app uses.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }
}
