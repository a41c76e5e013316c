// Stand-in for HUAWEI's account SDK: a plain replacement that lets the kit's HUAWEI sign-in run
// without the real service.
package com.huawei.hms.common;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
