/*
 * Sets up the imported analytics SDK once when the process starts, as a phone device, and turns on
 * automatic page collection.
 */
package com.brivilio.airoom;

import android.app.Application;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class AiRoomApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }
}
