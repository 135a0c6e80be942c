package minerel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the native Go ad-block matcher behind minerel.AdBlockMatcher: keeps the rules file
 * a matcher was loaded from, whether it was built and the bypass flag. No content is matched.
 */
@Implements(AdBlockMatcher.class)
public class ShadowAdBlockMatcher {
    public volatile String rulesFile;
    public volatile boolean built;
    public volatile boolean bypass;

    public static ShadowAdBlockMatcher of(AdBlockMatcher matcher) {
        return Shadow.extract(matcher);
    }

    @Implementation
    protected void build() {
        built = true;
    }

    @Implementation
    protected void enableBypass() {
        bypass = true;
    }

    @Implementation
    protected void disaleBypass() {
        bypass = false;
    }
}
