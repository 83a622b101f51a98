/*
 * Holds experimental decoder switches that Gson maps to snake_case keys. The Builder starts with
 * both off, and build returns the same instance it has been mutating.
 */
package com.tencent.trro.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ExperimentOptions {
    @SerializedName(value = "enable_software_decoder")
    @Expose
    public boolean enableSoftwareDecoder;

    @SerializedName(value = "print_decode_time")
    @Expose
    public boolean printDecodeTime;

    public boolean isEnableSoftwareDecoder() {
        return enableSoftwareDecoder;
    }

    public boolean isPrintDecodeTime() {
        return printDecodeTime;
    }

    public static class Builder {
        /**
         * Shared with the built object, so setter calls after build still change options already
         * returned.
         */
        public final ExperimentOptions mOptions;

        public Builder() {
            mOptions = new ExperimentOptions();
            mOptions.enableSoftwareDecoder = false;
            mOptions.printDecodeTime = false;
        }

        /**
         * 是否使用软件解码
         * @param enable  true：使用  false；不使用
         */

        public Builder enableSoftwareDecoder(boolean enable) {
            mOptions.enableSoftwareDecoder = enable;
            return this;
        }

        /**
         * 是否打印解码时间
         */
        public Builder printDecodeTime(boolean enable) {
            mOptions.printDecodeTime = enable;
            return this;
        }

        public ExperimentOptions build() {
            return mOptions;
        }
    }
}
