/*
 * Volley string request that supplies a caller-given map as its parameters. It always decodes the
 * response body as UTF-8, not by the response's charset header. The cache entry is still built
 * from the response headers.
 */
package com.bravano.vvportal.worker.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley字符串请求: params作为表单内容(POST)发送, 返回内容按UTF-8解码
 */
public class VVPRequestString extends StringRequest {

    private final Map<String, String> params;

    public VVPRequestString(int method, String url, Response.Listener<String> listener,
                            Response.ErrorListener errorListener, Map<String, String> params) {
        super(method, url, listener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley encodes this map into the body of POST and PUT requests; the field holds the
        // caller's map, not a copy.
        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The fallback uses the platform default charset; it runs only if UTF-8 is reported
            // unsupported.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
