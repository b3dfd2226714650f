// Stand-in for the Baidu location SDK: the client's options, under the SDK's obfuscated names (the stand-in
// client has no fix to tune).
package com.baidu.location;

public class LocationClientOption {

    public void b(boolean openGps) {
    }

    public void b(String addressType) {
    }

    public void c(int mode) {
    }

    public void d(String serviceName) {
    }

    public void g(boolean needAddress) {
    }
}
