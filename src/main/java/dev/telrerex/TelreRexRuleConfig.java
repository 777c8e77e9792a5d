/*
 * Holds the rule list plus fallback replies for errors and warnings that no rule matched;
 * unmatched errors get a reply by default, while unmatched warnings do not.
 */
package dev.telrerex;

import java.util.ArrayList;
import java.util.List;

public final class TelreRexRuleConfig {
    public boolean replyToUnmatchedErrors = true;
    public boolean replyToUnmatchedWarnings = false;
    public String unmatchedErrorReply = "Uncatalogued heresy detected. This error has not been declared harmless.";
    public String unmatchedWarningReply = "The augurs report an unfamiliar warning. Observe before condemning it.";
    public List<TelreRexRule> rules = new ArrayList<>();
}
