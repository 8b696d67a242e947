// Stand-in for the Layer SDK exception.
package com.layer.sdk.exceptions;

public class LayerException extends Exception {
    public LayerException(String message) { super(message); }
}
