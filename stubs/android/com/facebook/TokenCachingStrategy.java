// Stand-in for the Facebook SDK, used under Robolectric.
package com.facebook;

public abstract class TokenCachingStrategy {
}
