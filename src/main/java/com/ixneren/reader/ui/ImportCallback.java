/*
 * Receives an import result list and, separately, a finish signal.
 */
package com.ixneren.reader.ui;

import java.util.List;

public interface ImportCallback {
    void onFinish();

    void onResult(List<Object> paramList);
}
