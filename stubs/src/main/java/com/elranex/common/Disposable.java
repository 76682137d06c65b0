// Stand-in for the host's contract of an object that releases what it holds when told.
package com.elranex.common;

public interface Disposable {
    void disposeNow();
}
