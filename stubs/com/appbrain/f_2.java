/* Stand-in for the AppBrain ad callback (not served here): a(shown) after a pop-up, a() when a banner slot may show. */
package com.appbrain;

public interface f_2 {
    void a(boolean shown);

    void a();
}
