// Stand-in for the analytics library's login event: event "Login" with a "success" attribute.
package com.b.a.a;

public class v extends n {
    public v() { super("Login"); }

    public v a(boolean success) { a("success", String.valueOf(success)); return this; }
}
