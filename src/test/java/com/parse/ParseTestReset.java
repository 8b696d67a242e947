package com.parse;

// Parse keeps static state across the tests of one run: this lets a test end it.
public class ParseTestReset {
    public static void destroy() {
        // A fetch of the current user still running would make that user current in the next test.
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null && user.getObjectId() != null) {
            try {
                user.fetch();
            } catch (ParseException ignored) {
            }
        }
        Parse.destroy();
    }
}
