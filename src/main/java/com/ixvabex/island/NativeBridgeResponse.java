/*
 * Builds the code and message pair as a JSONObject, which the caller turns into text for rspData;
 * a null msg leaves the msg key out.
 */
package com.ixvabex.island;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The code and message of a native-bridge reply, carried as a JSON string in rspData.
 */
public class NativeBridgeResponse
{
    public int code;
    public String msg;

    public JSONObject toJson() throws JSONException
    {
        JSONObject object = new JSONObject();
        object.put("code", code);
        object.put("msg", msg);
        return object;
    }
}
