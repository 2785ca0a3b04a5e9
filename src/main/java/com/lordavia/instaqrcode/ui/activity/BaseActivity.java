/*
 * Base screen class whose one addition is a storage-permission check that asks for the permission
 * when it is missing.
 */
package com.lordavia.instaqrcode.ui.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import com.lordavia.core.popup.AdPopupActivity;
import com.lordavia.instaqrcode.util.PermissionUtil;

/**
 * 除启动页外所有页面的基类：插屏广告和评分提示来自 AdPopupActivity
 */
public abstract class BaseActivity extends AdPopupActivity {

    /**
     * 已有存储权限时返回 true，否则以 request 为请求码申请权限
     */
    public boolean checkStoragePermission(int request) {
        if (PermissionUtil.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }
        // A false result means a request is pending; the answer arrives in
        // onRequestPermissionsResult with the same request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
        return false;
    }
}
