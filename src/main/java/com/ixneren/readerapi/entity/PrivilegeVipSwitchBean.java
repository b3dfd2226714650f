/*
 * Only nested serializable holders with getters and no setters. The outer class and DataBean have
 * no fields of their own, and the three inner beans carry a show flag, text, or both.
 */
package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * 包月特权与补贴的开关和文案（各部分分别存在缓存里）。
 */
public class PrivilegeVipSwitchBean implements Serializable {
    public static class DataBean implements Serializable {

        public static class VipSubsidyMonthBean implements Serializable {
            /**
             * An int flag rather than a boolean; this class gives no meaning to its values.
             */
            private int show;
            private String title;
            private String content;

            public int getShow() {
                return show;
            }

            public String getTitle() {
                return title;
            }

            public String getContent() {
                return content;
            }
        }

        public static class PrivilegeBean implements Serializable {
            private String content;

            public String getContent() {
                return content;
            }
        }

        public static class VipSubsidyBean implements Serializable {
            private int show;

            public int getShow() {
                return show;
            }
        }
    }
}
