/*
 * Supplies a fixed credential pair through the inherited wrapCredentials helper and reports its
 * own SDK version string; everything else comes from AuthRequest.
 */
package app.auth.provider.impl;

import app.common.text.StringDecoder;
import app.auth.provider.AuthRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultAuthProvider extends AuthRequest {

    @Override
    public JSONObject buildRequestJson() throws JSONException {
        return wrapCredentials(
                StringDecoder.decode(""),
                StringDecoder.decode("")
        );
    }

    @Override
    public String getSdkVersion() {
        return StringDecoder.decode("");
    }
}
