package com.parse;

// Parse keeps static state across the tests of one run: this lets a test end it.
public class ParseTestReset {
    public static void destroy() {
        Parse.destroy();
    }
}
