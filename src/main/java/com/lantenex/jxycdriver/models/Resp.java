/*
 * A read-only envelope: with only getters, its fields can be set only reflectively, and otherwise
 * they stay 0 or null.
 */
package com.lantenex.jxycdriver.models;

/**
 * 接口返回：code 为 0 表示成功，data 为数据
 */
public class Resp<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
