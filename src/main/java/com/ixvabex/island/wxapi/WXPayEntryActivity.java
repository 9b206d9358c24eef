/*
 * Exposes WeChatPayEntryActivity's behavior under the WXPayEntryActivity name, adding nothing.
 */
package com.ixvabex.island.wxapi;

import com.ixvabex.island.WeChatPayEntryActivity;

public final class WXPayEntryActivity extends WeChatPayEntryActivity {}
