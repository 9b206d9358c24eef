/*
 * Exposes WeChatEntryActivity's behavior under the WXEntryActivity name, adding nothing.
 */
package com.ixvabex.island.wxapi;

import com.ixvabex.island.WeChatEntryActivity;

public final class WXEntryActivity extends WeChatEntryActivity {}
