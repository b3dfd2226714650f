// Stand-in for the DianGuan (elvenor) ad SDK: its callback types.
package com.elvenor.advlib.core;

public class ICliUtils {

    public interface AdContentListener {
        void onContentDelivered(ICliBundle bundle);
    }
}
