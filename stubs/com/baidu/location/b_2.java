// Stand-in for the Baidu location SDK: the location listener, under the SDK's obfuscated name.
package com.baidu.location;

public interface b_2 {
    /** Receives a location result; null when there is no fix. */
    void a(BDLocation location);
}
