/*
 * Service that the system binds to, returning a plain Binder with no methods. Creating it, binding
 * to it and rebinding to it each ask InferenceProvider to start a model preload if settings enable
 * one, and binding or rebinding also marks the system server as active.
 */
package io.github.nortera.localainotif;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * 供系统服务绑定的保活服务；创建或绑定时按设置触发端侧模型预加载。
 */
public final class ModelKeepAliveService extends Service {
    private static final String TAG = "LocalAiNotif";

    /**
     * Returning a non-null binder from onBind lets the binding complete.
     */
    private final Binder mBinder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "ModelKeepAliveService created");
        InferenceProvider.triggerPreloadIfEnabled();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // 标记系统服务已绑定，并按设置触发模型预加载
        InferenceProvider.markSystemServerActive();
        InferenceProvider.triggerPreloadIfEnabled();
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        // Repeats the same marking and preload request as onBind.
        InferenceProvider.markSystemServerActive();
        InferenceProvider.triggerPreloadIfEnabled();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "ModelKeepAliveService destroyed");
        super.onDestroy();
    }
}
