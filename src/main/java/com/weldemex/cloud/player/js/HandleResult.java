/*
 * Holds one arbitrary result value, set at construction or later; the no-argument constructor
 * leaves it null.
 */
package com.weldemex.cloud.player.js;

public class HandleResult {

    public Object mData;

    public HandleResult(Object data) {
        mData = data;
    }

    public HandleResult() {

    }

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }
}
