// Stand-in for the SnappyDB exception.
package com.snappydb;

public class SnappydbException extends Exception {
    public SnappydbException(String message) { super(message); }

    public SnappydbException(String message, Throwable cause) { super(message, cause); }
}
