// Stand-in for DCloud's WeChat share/sign-in callback screen (a sign-in service, not rebuilt):
// a plain activity that closes once it has run.
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
