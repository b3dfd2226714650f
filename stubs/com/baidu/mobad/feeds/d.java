// Stand-in for the Baidu ad SDK: the obfuscated name of RequestParameters, with its Builder as a_2.
package com.baidu.mobad.feeds;

public class d extends RequestParameters {

    public static class a_2 {
        private final d parameters = new d();

        /** Sets the number of ads wanted. */
        public a_2 c(int count) {
            parameters.adCount = count;
            return this;
        }

        /** Builds the parameters. */
        public d a() {
            return parameters;
        }
    }
}
