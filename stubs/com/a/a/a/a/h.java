/* Stand-in for the in-app billing purchase details (not served here). */
package com.a.a.a.a;

public final class h {
    public final String productId;

    public h(String productId) {
        this.productId = productId;
    }
}
