// Stand-in for the maker's base library, which can't be had here.
package com.branovik.base.exception;

public class BaseException extends RuntimeException {

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
