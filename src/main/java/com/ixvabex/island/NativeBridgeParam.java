/*
 * Carries one message between Unity and Android as a flat JSON object. fromJson reads the five
 * fields leniently and toJson writes them back under the same keys, so a parsed request can be
 * answered by filling rspData and serializing it again.
 */
package com.ixvabex.island;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One native-bridge message between Unity and Android. Type 1 is a request, type 2 a response.
 */
public class NativeBridgeParam
{
    public long reqId;
    public int type;
    public String uri;
    public String reqData;
    public String rspData;

    /** Returns null when the text is not a JSON object. */
    public static NativeBridgeParam fromJson(String json)
    {
        try
        {
            // Null input is caught along with parse errors, so it also yields null.
            JSONObject object = new JSONObject(json);
            NativeBridgeParam param = new NativeBridgeParam();
            // Absent keys fall back to defaults: reqId and type become 0, and the three strings
            // stay null rather than empty.
            param.reqId = object.optLong("reqId");
            param.type = object.optInt("type");
            param.uri = object.optString("uri", null);
            param.reqData = object.optString("reqData", null);
            param.rspData = object.optString("rspData", null);
            return param;
        }
        catch (JSONException | NullPointerException e)
        {
            return null;
        }
    }

    public String toJson() throws JSONException
    {
        JSONObject object = new JSONObject();
        object.put("reqId", reqId);
        object.put("type", type);
        // With org.json, putting a null value removes the key, so a null uri, reqData or rspData
        // is left out of the output.
        object.put("uri", uri);
        object.put("reqData", reqData);
        object.put("rspData", rspData);
        return object.toString();
    }
}
