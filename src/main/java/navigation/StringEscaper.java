/*
 * Maps a string to whatever WebBuild.normalizePath returns for it.
 */
package navigation;

public final class StringEscaper implements NameMapper {
	public final String map(String string) {
		return WebBuild.normalizePath(string);
	}
}
