/*
 * Holds a logged-in account's profile as a serializable bean with Lombok getters and setters, plus
 * boolean views of two int flags.
 */
package com.ixneren.dbservice.entity;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 登录用户的账户信息，缓存在 ACache 并随进程间消息传递。
 */
@Getter
@Setter
public class AccountData implements Serializable {

    private int id;
    private String name;
    private String nickName;
    private String logo;
    private int isVip;
    private long vipChargeDate;
    private int isBind;
    private int loginNum;
    private int integral;
    private float inteDouble;
    private int shieldAd;
    private String birthday;
    private String sex;

    /** 已绑定手机 */
    public boolean isBind() {
        // Only 1 counts as bound, and 0, 2 or any other value gives false; Lombok still generates
        // the int getter getIsBind() alongside this method.
        return isBind == 1;
    }

    /** 免广告 */
    public boolean isShieldAd() {
        return shieldAd == 1;
    }
}
