package com.ixledor.benben.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

/**
 * WXEntryActivity
 * 该类名必须为wxapi.WXEntryActivity，否则无法启动，本类仅需使用，无需修改代码
 */
public class WXEntryActivity extends AbsWXCallbackActivity{
}
