package com.welretia.game.sdk;

import android.support.v4.content.FileProvider;

/*
    SDK自己的FileProvider，安装下载的APK时提供content://地址
*/
public class TDFileProvider extends FileProvider {
}
