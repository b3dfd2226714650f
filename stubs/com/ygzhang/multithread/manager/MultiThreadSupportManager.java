// Stand-in for the ygzhang multi-thread download library: its download manager (the stand-in runs no download,
// so there is nothing to release).
package com.ygzhang.multithread.manager;

public class MultiThreadSupportManager {

    public void release() {
    }
}
