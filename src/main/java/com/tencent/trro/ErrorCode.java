/*
 * Enumerates TRRO failure causes; each constant carries a distinct negative integer, -1 through
 * -6, stored in the public mValue field and returned by getValue.
 */
package com.tencent.trro;

/**
 * TRRO的错误码
 */
public enum ErrorCode {
    /**
     * 无效参数
     */
    INVALID_PARAM(-1),
    /**
     * 初始化失败
     */
    INIT_FALID(-2),
    /**
     * 连接超时
     */
    CONNETCT_TIME_OUT(-3),
    /**
     * 无效控制数据参数
     */
    INVALID_CONTORL_DATA_PARAM(-4),
    /**
     * 无效连接参数
     */
    INVALID_CONNECT_PARAM(-5),
    /**
     * 连接失败
     */
    CONNETCT_FAILED(-6);

    public int mValue;

    ErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
};
