// Stand-in for the Baidu location SDK: a location result, under the SDK's obfuscated getter names (the
// stand-in client never has a fix, so it makes none).
package com.baidu.location;

public class BDLocation {

    private String province;
    private String city;
    private String district;

    /** The province. */
    public String u() {
        return province;
    }

    /** The city. */
    public String v() {
        return city;
    }

    /** The district. */
    public String z() {
        return district;
    }
}
