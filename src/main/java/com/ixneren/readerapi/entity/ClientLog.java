/*
 * Builds the operation-log upload body. OperLog.Builder holds one LogItem, and Clientlog.Builder
 * collects the items of the builders passed to addOperLog. build copies that list into a new
 * Clientlog, so later additions to the builder leave it unchanged. toByteArray then serializes the
 * result with Gson.
 */
package com.ixneren.readerapi.entity;

import com.ixneren.dbservice.aidl.LogItem;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传的操作日志。消息体是 {"operLog": [日志…]} 的 JSON（UTF-8）；没有日志时为空，与空消息一样不发送。
 */
public final class ClientLog {

    private ClientLog() {
    }

    public static final class Clientlog {
        private final List<LogItem> operLog;

        private Clientlog(List<LogItem> operLog) {
            this.operLog = operLog;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public byte[] toByteArray() {
            // An empty list gives a zero-length array instead of JSON with an empty operLog array.
            if (operLog.isEmpty()) {
                return new byte[0];
            }
            return new Gson().toJson(this).getBytes(Charset.forName("UTF-8"));
        }

        public static final class Builder {
            private final List<LogItem> operLog = new ArrayList<LogItem>();

            public Builder addOperLog(OperLog.Builder op) {
                // A builder whose initParse was never called, or was given null, adds nothing.
                if (op.item != null) {
                    operLog.add(op.item);
                }
                return this;
            }

            public Clientlog build() {
                return new Clientlog(new ArrayList<LogItem>(operLog));
            }
        }

        public static final class OperLog {

            public static Builder newBuilder() {
                return new Builder();
            }

            public static final class Builder {
                private LogItem item;

                public Builder initParse(LogItem item) {
                    this.item = item;
                    return this;
                }
            }
        }
    }
}
