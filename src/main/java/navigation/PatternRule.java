/*
 * Holds a regex and the node type name used when that regex matches first.
 */
package navigation;

public final class PatternRule {
	public PatternRule(String pattern, String ruleName) {
		this.pattern = pattern;
		this.ruleName = ruleName;
	}
	public String pattern;
	public String ruleName;
}
