package io.github.nortera.localainotif;

import android.app.Activity;

/** 端侧模型页面。 */
public final class ModelDownloadActivity extends Activity {
}
