/*
 * Integer codes for each purpose a verification code is requested for, from registration and
 * password reset to the voice-code variants. The values run from 0 to 8 with no gaps.
 */
package com.bravelin.client.entity;

public class VerCodeTypeEntity {
    // 注册
    public static final int USER_REGISTER = 0;
    // 重置密码
    public static final int USER_RESETPWD = 1;
    // 第三方注册
    public static final int THIRD_PARTY_REGISTER = 2;
    // 绑定手机
    public static final int USER_BIND = 3;
    //支付 
    public static final int ORDER_PAY = 4;
    // 快捷登录 
    public static final int USER_LOGIN = 5;
    // 语音 快捷登录 
    public static final int USER_LOGIN_VOICE = 6;
    // 语音重置密码
    public static final int USER_RESET_PWD_VOICE = 7;
    //绑定手机 语音验证码
    public static final int USER_BIND_VOICE = 8;
}
