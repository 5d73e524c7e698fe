/*
 * Options read by the H5 manager: when login is shown, the requested page size in CSS pixels (-1
 * meaning full screen), whether the screen stays unlocked, and whether loading waits for SDK init.
 */
package com.mg.usercentersdk.h5;

public class MgSdkConfigH5 {
    public String AppKey = "";

    public int loginMode = LOGIN_MODE_LOCAL;

    public static final int LOGIN_MODE_H5_WEB = 1;
    public static final int LOGIN_MODE_LOCAL = 2;
    public static final int LOGIN_MODE_ANDROID = 3;


    /**
     * 登录显示类型
     */
    public LOGIN_SHOW_TYPE loginShowType = LOGIN_SHOW_TYPE.SHOW_ON_H5_JAVASCRIPT_CALLBACK;

    public enum LOGIN_SHOW_TYPE{
        SHOW_ON_H5_JAVASCRIPT_CALLBACK /* 显示时机为收到H5App的JS回调之后 */,
        SHOW_ON_INIT_SUCCESS /* 显示时机为初始化成功之后 */
    }

    /**
     * 宽度：CSS-PX
     */
    public int WidthCssPx = -1;

    /**
     * 高度：CSS-PX
     */
    public int HeightCssPx = -1;

    /**
     * 屏幕不锁定
     */
    public boolean keepScreenUnLock = true;


    /**
     * When true, startup does not open the page itself; initMgSdk opens it with the platform token
     * appended.
     */
    public boolean isLoadH5AfterInit = false;


}
