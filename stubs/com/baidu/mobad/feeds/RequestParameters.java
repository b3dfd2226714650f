// Stand-in for the Baidu ad SDK: the parameters of a native ad request.
package com.baidu.mobad.feeds;

public class RequestParameters {

    int adCount = 1;

    public static class Builder {
        private final RequestParameters parameters = new RequestParameters();

        /** Sets the number of ads wanted. */
        public Builder c(int count) {
            parameters.adCount = count;
            return this;
        }

        /** Builds the parameters. */
        public RequestParameters a() {
            return parameters;
        }
    }
}
