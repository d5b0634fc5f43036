/*
 * A serializable pair of an int code and a String label, starting at 0 and an empty string.
 */
package com.spark.halo.sleepsure.bean;

import java.io.Serializable;

public class KeyValueItem implements Serializable {
    int code = 0;
    String label = "";

    public KeyValueItem() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns code, the same value as getCode.
     */
    public int getKey() {
        return code;
    }
}
