package com.ixledor.benben.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * WXPayEntryActivity
 * 该类名必须为wxapi.WXPayEntryActivity，否则无法启动，本类仅需使用，无需修改代码
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity{
}
