/*
 * Contract for objects exposing an earn status code and an integral amount.
 */
package com.ixneren.reader.util.EarnMoneyUtil;

public interface EarnStatusProvider {
    int getStatus();
    int getIntegral();
}
