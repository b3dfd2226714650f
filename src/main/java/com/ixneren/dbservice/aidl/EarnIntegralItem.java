/*
 * Entity plus static helpers that classify a status string. Each helper calls equals on a
 * constant, so a null or unknown status gives false from all four.
 */
package com.ixneren.dbservice.aidl;

import lombok.Getter;
import lombok.Setter;

/**
 * 币币赚任务的本地状态，表 EARN_INTEGRAL_ITEM 的实体，以 pack（包名或任务 id）为键。
 * 任务项照抄服务器的任务状态（0 未领取，1 已领取，4 已完成未领取，5 已完成已领取），本地阅读满时长记为 2。
 */
@Getter
@Setter
public class EarnIntegralItem {

    /**
     * Kept as strings because the status field is a String; "3" has no constant and no helper
     * matches it.
     */
    private static final String STATUS_INIT = "0";
    private static final String STATUS_GET = "1";
    private static final String STATUS_FINISH = "2";
    private static final String STATUS_DONE = "4";
    private static final String STATUS_CLOSE = "5";

    private String pack;
    private String status;
    private String type;
    private Long time;
    private String myTaskId;

    /** 未领取 */
    public static boolean isInit(String status) {
        return STATUS_INIT.equals(status);
    }

    /** 已领取，进行中 */
    public static boolean isGet(String status) {
        return STATUS_GET.equals(status);
    }

    /** 已完成（本地或服务器），待领取奖励 */
    public static boolean isFinish(String status) {
        // Local completion "2" and server completion "4" both count as finished, so callers need
        // not know which side set the status.
        return STATUS_FINISH.equals(status) || STATUS_DONE.equals(status);
    }

    /** 已关闭 */
    public static boolean isColse(String status) {
        // Matches "5" only.
        return STATUS_CLOSE.equals(status);
    }
}
