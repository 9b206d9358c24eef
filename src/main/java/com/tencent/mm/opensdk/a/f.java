/*
 * Each event supplies its own JSON on demand through b.
 */
package com.tencent.mm.opensdk.a;

import org.json.JSONObject;

/**
 * One payment report event. A null JSON means the event is skipped.
 */
public interface f {
	JSONObject b();
}
