/*
 * A started service with no binder: onBind returns null, so clients cannot bind to it.
 */
package com.ixneren.readerapi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 阅读器的后台服务：首页启动时开始、退出时停止，应用在后台时进程保持运行。不提供绑定。
 */
public class ReaderService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
