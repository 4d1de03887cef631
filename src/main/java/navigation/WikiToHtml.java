package navigation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WikiToHtml {

	private static final String lineSeparator = System.getProperty("line.separator");

	// Private Members
	private AttributeNode root;
	// Constants
	// Name of the attribute that holds content
	public static String contentKey = "Content";
	// Method: Constructor
	// Parameter: String defining the original Wiki text
	// Purpose: Constructor, builds a tree with a single node with
	// the supplied content string in the contentKey attribute. Future
	// processing on the content will split and append nodes as tags are
	// found in the wiki text.
	public WikiToHtml(String content) {
		// The root node of the processing tree
		root = new AttributeNode("Wiki");
		root.setAttribute(contentKey, content);
	}
	// Method: convert
	// Parameter: none
	// Purpose: Convert the wiki format into html by applying a set of
	// transformation rules against the tree structure. The result of
	// the transformations is a new tree: one that defines a structure
	// isomorphic to the original markup. The tree will be broken into
	// nodes based on the markup structure, and many of the markup
	// tokens will be removed from text content as they are either
	// encoded in the tree structure or become re-encoded using
	// html tags.
	public final void convert() {
		applyRules(root);
	}
	// Method: applyRules
	// Parameter: AttributeNode node
	// Purpose: To apply to the tree node passed to the method the
	// set of transformations appropriate for this node type.
	// The appropriate transformations are determined by roughly
	// switched on the node type. However, embedded inside these
	// type-based sections are additional tests which may result
	// in the processing stopping in the current section, a return
	// to the previous section, or the processing to continue into
	// subsequent sections. This is meaningful because generally
	// the structure of the wiki markup can be determined from a
	// combination of following the shallowest nesting of markup
	// tags and allowing the later application of the transforms
	// to be restricted by the different types of markup that are
	// allowed to surround the tag content.
	// This method can be re-entered or called recursively.
	private void applyRules(AttributeNode node) {
		if (node.type.equals("Wiki")) {
			// comment rules
			String startComment = "-->";
			String endComment = "<--";
			// character sanitization rules
			String amp = "&";
			String ampE = "&amp;";
			String lt = "<";
			String ltE = "&lt;";
			String gt = ">";
			String gtE = "&gt;";
			String doubleQuote = "\"";
			String doubleQuoteE = "&quot;";
			// nowiki rules
			String noWiki = "(?ms)\\[\\[\\[(.*?)\\]\\]\\]";
			// break rules
			String wikibreak = "(?ms)\\\\\\\\(?=\\s)";
			String wikibreakE = "<br />";
			// block extraction rules
			String paragraph = "(?ms)^(?!\\s+?^)(.*?)"
					+
					// terminating a paragraph with a {{}} block on
					// its own line allows the class association to
					// be used to refer to this element's id
					"(?=\\Z|$\\s+?$|$\\s*^\\{\\{[^$]*?\\}\\}\\s*$)";
			// remove possibly unbalanced comments: markup can be bigger
			// than content
			removeMatches(node, startComment);
			removeMatches(node, endComment);
			replaceMatches(node, amp, ampE);
			replaceMatches(node, lt, ltE);
			replaceMatches(node, gt, gtE);
			replaceMatches(node, doubleQuote, doubleQuoteE);
			extractOnce(node, noWiki, "NoWiki");
			// A simple implementation of the wikibreak wiki
			// markup. WikiBreak markup is ignored at the end of a paragraph
			replaceMatches(node, wikibreak, wikibreakE);
			// split the markup into paragraphs and blocks
			wrapBlock(node, paragraph, "WikiBlock");
			return;
		} else if (node.type.equals("WikiBlock")) {
			// block level rules
			String wikiClass = "(?ms)\\A\\{\\{(.*?)\\}\\}\\s*^";
			String wikiImage = "(?msi)\\A\\s*\\[\\[img:(.*?)\\]\\]\\s*\\z";
			String header6 = "(?ms)(?:\\A|$\\s*^)" + "======\\s*(.+?)" + "(?:=.*?$" + "|$)" + "(?:\\Z.*"
					+
					// simple trick to slurp to the end
					"|$\\s*^)";
			String header5 = "(?ms)(?:\\A|$\\s*^)" + "=====\\s*(.+?)" + "(?:=.*?$" + "|$)" + "(?:\\Z.*|$\\s*^)";
			String header4 = "(?ms)(?:\\A|$\\s*^)" + "====\\s*(.+?)" + "(?:=.*?$" + "|$)" + "(?:\\Z.*|$\\s*^)";
			String header3 = "(?ms)(?:\\A|$\\s*^)" + "===\\s*(.+?)" + "(?:=.*?$" + "|$)" + "(?:\\Z.*|$\\s*^)";
			String header2 = "(?ms)(?:\\A|$\\s*^)" + "==\\s*(.+?)" + "(?:=.*?$" + "|$)" + "(?:\\Z.*|$\\s*^)";
			String header1 = "(?ms)(?:\\A|$\\s*^)" + "=\\s*(.+?)" + "(?:=.*?$" + "|$)" + "(?:\\Z.*|$\\s*^)";
			String hruleL = "(?ms)(?:\\A|$\\s*^)(------)" + "(?:.*?$" + "|$)" + "(?:\\Z.*|$\\s*^)";
			String hruleM = "(?ms)(?:\\A|$\\s*^)(-----)" + "(?:.*?$" + "|$)" + "(?:\\Z.*|$\\s*^)";
			String hruleS = "(?ms)(?:\\A|$\\s*^)(----)" + "(?:.*?$" + "|$)" + "(?:\\Z.*|$\\s*^)";
			String indentList = "(?ms)(?:\\A|$\\s*^)(?=-\\s)" + "(.*?)" + "(?:\\Z.*|$\\s*^(?!-\\s))";
			String numberList = "(?ms)(?:\\A|$\\s*^)(?=#\\s)" + "(.*?)" + "(?:\\Z.*|$\\s*^(?!#\\s))";
			String bulletList = "(?ms)(?:\\A|$\\s*^)(?=\\*\\s)" + "(.*?)" + "(?:\\Z.*|$\\s*^(?!\\*\\s))";
			String table = "(?ms)(?:\\A|$\\s*^)(?=\\|)" + "(.*?)" + "(?:\\Z.*" + "|$\\s*^(?!\\|))";
			// pull out block level formatting: the order of the rules below
			// establishes priority
			// IMPORTANT: it is assumed that the processing of any particular
			// chunk of data from wiki markup into html always terminates on
			// the same type of block element.
			extractNumbered(node, wikiClass, "Class", 1, true);
			if (matchAndSplit(node, wikiImage, "SingltonImage")) {
				return;
			}
			if (matchAndSplit(node, header6, "Header6")) {
				return;
			}
			if (matchAndSplit(node, header5, "Header5")) {
				return;
			}
			if (matchAndSplit(node, header4, "Header4")) {
				return;
			}
			if (matchAndSplit(node, header3, "Header3")) {
				return;
			}
			if (matchAndSplit(node, header2, "Header2")) {
				return;
			}
			if (matchAndSplit(node, header1, "Header1")) {
				return;
			}
			if (matchAndSplit(node, hruleL, "HorizLineLong")) {
				return;
			}
			if (matchAndSplit(node, hruleM, "HorizLineMedium")) {
				return;
			}
			if (matchAndSplit(node, hruleS, "HorizLineShort")) {
				return;
			}
			if (matchAndSplit(node, indentList, "IndentList")) {
				return;
			}
			if (matchAndSplit(node, numberList, "NumberList")) {
				return;
			}
			if (matchAndSplit(node, bulletList, "BulletList")) {
				return;
			}
			if (matchAndSplit(node, table, "Table")) {
				return;
			}
			applyRules(node.setType("Paragraph"));
			return;
		} else if (node.type.equals("Table")) {
			String tableRow = "(?m)^(.*)$";
			wrapBlock(node, tableRow, "TableRow");
			return;
		} else if (node.type.equals("TableRow")) {
			String rowAlignCenter = "(?i)" + "(?:\\|\\|)" + "(?!.*\\|\\|)" + "(?:.*)" + "(&lt;&gt;)";
			String rowAlignCenter2 = "(?i)" + "(?:\\|\\|)" + "(?!.*\\|\\|)" + "(?:.*)" + "(&gt;&lt;)";
			String rowAlignLeft = "(?i)" + "(?:\\|\\|)" + "(?!.*\\|\\|)" + "(?:.*)" + "(&lt;)";
			String rowAlignRight = "(?i)" + "(?:\\|\\|)" + "(?!.*\\|\\|)" + "(?:.*)" + "(&gt;)";
			String rowIsHeader = "(?i)" + "(?:\\|\\|)" + "(?!.*\\|\\|)" + "(?:.*)" + "(\\*)";
			String rowClass = "(?i)" + "(?<=\\|\\|)" + "(?!.*\\|\\|)" + "\\{\\{(.*)\\}\\}";
			String cell = "(\\|\\|.*?)" + "(?=\\|\\|)";
			extractNumbered(node, rowAlignCenter, "RowCenter", 1, false);
			extractNumbered(node, rowAlignCenter2, "RowCenter", 1, false);
			extractNumbered(node, rowAlignLeft, "RowLeft", 1, false);
			extractNumbered(node, rowAlignRight, "RowRight", 1, false);
			extractNumbered(node, rowIsHeader, "RowHeader", 1, false);
			extractNumbered(node, rowClass, "Class", 1, true);
			wrapBlock(node, cell, "TableCell");
			return;
		} else if (node.type.equals("TableCell")) {
			String cellAlignCenter = "(?i)" + "(?:\\|\\|[^\\s]*?)" + "(&lt;&gt;)";
			String cellAlignCenter2 = "(?i)" + "(?:\\|\\|[^\\s]*?)" + "(&gt;&lt;)";
			String cellAlignLeft = "(?i)" + "(?:\\|\\|[^\\s]*?)" + "(&lt;)";
			String cellAlignRight = "(?i)" + "(?:\\|\\|[^\\s]*?)" + "(&gt;)";
			String cellIsHeader = "(?i)" + "(?:\\|\\|[^\\s]*?)" + "(\\*)";
			String cellColSpan = "(?i)" + "(?:\\|\\|(?:\\{\\{.*?\\}\\})?)" + "(?<!\\^|\\d)" + "(\\d+)";
			String cellClass = "(?i)" + "(?<=\\|\\|)" + "\\{\\{(.*)\\}\\}";
			String cellRowSpan = "(?i)" + "(?<=\\|\\|)" + "\\^(\\d+)";
			String text = "(?:\\|\\|\\s*)" + "(.*)";
			extractNumbered(node, cellAlignCenter, "CellCenter", 1, false);
			extractNumbered(node, cellAlignCenter2, "CellCenter", 1, false);
			extractNumbered(node, cellAlignLeft, "CellLeft", 1, false);
			extractNumbered(node, cellAlignRight, "CellRight", 1, false);
			extractNumbered(node, cellIsHeader, "CellHeader", 1, false);
			extractNumbered(node, cellColSpan, "ColSpan", 1, false);
			extractNumbered(node, cellClass, "Class", 1, true);
			extractNumbered(node, cellRowSpan, "RowSpan", 1, true);
			wrapBlock(node, text, "Text");
			return;
		} else if (node.type.equals("IndentList")) {
			String listElement = "(?ms)^-(.*?)$";
			wrapBlock(node, listElement, "ListElement");
			return;
		} else if (node.type.equals("NumberList")) {
			String listElement = "(?ms)^#(.*?)$";
			wrapBlock(node, listElement, "ListElement");
			return;
		} else if (node.type.equals("BulletList")) {
			String listElement = "(?ms)^\\*(.*?)$";
			wrapBlock(node, listElement, "ListElement");
			return;
		} else if (node.type.equals("Paragraph")) {
			// paragraph level rules
			String paraImage = "(?msi)" + "\\A\\s*?\\[\\[img:(.*?)\\]\\]" + "\\s*?$\\s*?" + "^";
			extractCapture(node, paraImage, "ParaImage", 2, false, true);
		}
		if (node.type.equals("Paragraph") || node.type.equals("Header1") || node.type.equals("Header2")
				|| node.type.equals("Header3") || node.type.equals("Header4") || node.type.equals("Header5")
				|| node.type.equals("Header6") || node.type.equals("ListElement") ||
				node.type.equals("Bold") || node.type.equals("Italic") || node.type.equals("Underline")
				|| node.type.equals("Monospace")) {
			// wrap the contents of this block in a text element
			applyRules(wrapContent(node, "Text"));
		} else if (node.type.equals("Text")) {
			// Text content element level rules: processing of these
			// element types should generally result in children only.
			// These elements extract the text
			// rules for identifying the inline formatting
			String wikiBold = "(?ms)\\*\\*(.*?)\\*\\*";
			String wikiItalic = "(?ms)//(.*?)//";
			String wikiUnderline = "(?ms)__(.*?)__";
			String wikiMonospace = "(?ms)''(.*?)''";
			String wikiDoc = "(?msi)\\[\\[doc:(.+?)\\]\\]";
			String wikiMailto = "(?msi)\\[\\[mailto:(.+?)\\]\\]";
			String wikiLink = "(?ms)\\[\\[(.+?)\\]\\]";
			// remove any suspect nested list markup
			replaceMatches(node, "(?ms)$.*?^", " ");
			if (matchEarliestRule(node, new PatternRule[] { new PatternRule(wikiBold, "Bold"),
					new PatternRule(wikiItalic, "Italic"), new PatternRule(wikiUnderline, "Underline"),
					new PatternRule(wikiMonospace, "Monospace"), new PatternRule(wikiDoc, "Doc"),
					new PatternRule(wikiMailto, "Mailto"), new PatternRule(wikiLink, "Link"), })) {
				return;
			} else {
				applyRules(node.setType("TextBlock"));
			}
		} else if (node.type.equals("Doc")) {
			// Intra document link. Either [[doc:link]] or [[doc:text|link]]
			String docLink = "(?msi)(.+?)(?:$|\\|)";
			String simpleDocLink = "^([^\\|]*?)$";
			replaceRegex(node, simpleDocLink, "$1|$1", false);
			extractNumbered(node, docLink, "DocRef", 1, true);
			applyRules(wrapContent(node, "Text"));
		}
		if (node.type.equals("Mailto")) {
			// link [[mailto:link]] or [[mailto:text|link]]
			String mailtoLink = "(?msi)(.+?)(?:$|\\|)";
			String simpleMailtoLink = "^([^\\|]*?)$";
			replaceRegex(node, simpleMailtoLink, "$1|$1", false);
			extractNumbered(node, mailtoLink, "MailtoRef", 1, true);
			applyRules(wrapContent(node, "Text"));
		}
		if (node.type.equals("Link")) {
			// link [[link]] or [[text|link]]
			String link = "(?msi)(.+?)(?:$|\\|)";
			String simpleLink = "^([^\\|]*?)$";
			replaceRegex(node, simpleLink, "$1|$1", false);
			extractNumbered(node, link, "LinkRef", 1, true);
			applyRules(wrapContent(node, "Text"));
		}
	}

	// Method: removeMatches
	// Parameter: AttributeNode node
	// Parameter: String regex to match
	// Purpose: For the content of this node, remove all text matched by
	// the passed regular expression. This is done by replacing any
	// matches with the empty string.
	// We can avoid quoting regular expressions because we are using a
	// match expression that isn't expected to include escapes or
	// literals in the matches.
	private void removeMatches(AttributeNode node, String regex) {
		replaceMatches(node, regex, "");
	}

	private void replaceMatches(AttributeNode node, String match, String replacement) {
		replaceRegex(node, match, replacement, true);
	}

	private void replaceRegex(AttributeNode node, String match, String replacement, boolean quote) {
		String content = node.getAttribute(contentKey).toString();
		String adjContent = regexReplace(content, match, replacement, quote);
		node.setAttribute(contentKey, adjContent);
	}

	// Method: replaceAllLiteral
	// Parameter: String content to process
	// Parameter: String regex to match
	// Parameter: String replacement
	// Returns: String result of replacing 'regex' with 'replacement' in
	// 'content'
	// Purpose: JavaDoc defines String.replaceAll as clearly not what I
	// want to do. The replacement string can use the regex groups
	// ($1, $2, etc...) which we want to avoid. We can avoid the
	// escape problem in the replacement string by Quoting it, but
	// this is cumbersome. We use the Matcher class directly so that
	// we can avoid all of the quoting and escaping rules.
	private String replaceAllLiteral(String content, String regex, String replace) {
		return regexReplace(content, regex, replace, true);
	}

	private static String regexReplace(String content, String regex, String replace, boolean quote) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(content);
		if (quote) {
			replace = Matcher.quoteReplacement(replace);
		}
		return matcher.replaceAll(replace);
	}

	// Method: wrapContent
	// Parameter: AttributeNode node
	// Parameter: String newType of new node to append as a child
	// Returns: The new AttributeNode instance
	// Purpose: To create a new child node of 'node'. The child will be
	// of type 'newType' and will receive the content that was
	// targeted to 'node'. The reason this is 'wrapContent' as opposed
	// to some the more generic 'wrapBlock' is that the node being
	// called on will be stripped of it's content.
	private static AttributeNode wrapContent(AttributeNode node, String newType) {
		AttributeNode newChild = new AttributeNode(newType);
		newChild.setAttribute(contentKey, node.getAttribute(contentKey));
		node.addChild(newChild);
		node.removeAttribute(contentKey);
		return newChild;
	}

	// Method: wrapBlock
	// Parameter: AttributeNode node
	// Parameter: String regex to match for splitting
	// Parameter: String newType of new child node
	// Returns: The new AttributeNode instance
	// Purpose: To add new sub-nodes to the passed node. The regular
	// expression passed in splitMatches will define the border
	// of each sub node, marking the position. Each created node defines
	// a subrange of the passed node's content (that subrange defined
	// by the regular expression passed as a constructor parameter). The
	// order of the nodes will be preserved. This is indended to be used
	// in cases where a block of marked up Wiki text defines an obvious
	// sequence of nodes, such as in a list.
	private AttributeNode wrapBlock(AttributeNode node, String regex, String newType) {
		AttributeNode newChild = new AttributeNode(newType);
		newChild.setAttribute(contentKey, node.getAttribute(contentKey));
		node.addChild(newChild);
		node.removeAttribute(contentKey);
		splitMatches(newChild, regex, newType);
		return newChild;
	}

	// Method: matchAndSplit
	// Parameter: AttributeNode node
	// Parameter: String regex to match
	// Parameter: String newType of subnode
	// Returns: boolean indicator -- true if match, false otherwise.
	// Purpose: Acts just like splitMatches, except only the first
	// matching instance will be labeled as the new node type, with
	// content preceding or following matches being mapped to separate
	// instances of the original node type. All new nodes are declared
	// children of the passed node.
	// This will automatically apply the rule set to the new nodes
	private boolean matchAndSplit(AttributeNode node, String regex, String newType) {
		boolean res = false;
		String content = node.getAttribute(contentKey).toString();
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) {
			res = true;
			AttributeNode postMatchNode, matchedNode;
			postMatchNode = matchedNode = null;
			String preMatch = content.substring(0, matcher.start());
			String matched = matcher.group(1);
			String postMatch = content.substring(matcher.end());
			// keep the original type, change if we have an empty
			// preMatch
			String tmpType = node.type;
			// keep the matched data in the current node if we can
			if (preMatch.equals("")) {
				node.setType(newType);
				node.setAttribute(contentKey, matched);
			} else {
				node.setAttribute(contentKey, preMatch);
			}
			if (!postMatch.equals("")) {
				postMatchNode = new AttributeNode(tmpType);
				postMatchNode.setAttribute(contentKey, postMatch);
				node.insertAfter(postMatchNode);
			}
			if (!preMatch.equals("")) {
				// if we got here and newType==type then we have a serious
				// problem could result in infinite loop
				matchedNode = new AttributeNode(newType);
				matchedNode.setAttribute(contentKey, matched);
				node.insertAfter(matchedNode);
			}
			applyRules(node);
			if (matchedNode != null) {
				applyRules(matchedNode);
			}
			if (postMatchNode != null) {
				applyRules(postMatchNode);
			}
		}
		return res;
	}

	// Method: matchEarliestRule
	// Parameter: AttributeNode node -- The node to match against
	// Parameter: Array of PatternRule -- patterns and corresponding
	// rule names
	// Returns: boolean whether any pattern matched
	// Purpose: To detect, for the passed node's content, the nearest
	// match from the set of passed pattern rules. If any rules
	// match this will return true and only the earliest matching
	// rule will be configured for the node. The resultant nodes
	// will be processed for further rule application.
	private boolean matchEarliestRule(AttributeNode node, PatternRule[] patternRules) {
		int ruleNumber = 0;
		boolean ruleFound = false;
		int minMatchStart = Integer.MAX_VALUE;
		for (int i = 0; i < patternRules.length; i++) {
			String content = node.getAttribute(contentKey).toString();
			Pattern pattern = Pattern.compile(patternRules[i].pattern);
			Matcher matcher = pattern.matcher(content);
			if (matcher.find() && matcher.start() < minMatchStart) {
				ruleFound = true;
				minMatchStart = matcher.start();
				ruleNumber = i;
			}
		}
		if (ruleFound) {
			matchAndSplit(node, patternRules[ruleNumber].pattern, patternRules[ruleNumber].ruleName);
			return true;
		} else {
			return false;
		}
	}

	// Method: extractOnce
	// Parameter: AttributeNode node -- The node to modify
	// Parameter: String regex to match
	// Parameter: String newKey -- attribute name for extracted content
	// Returns: boolean marking if a match was found
	// Purpose: To extract the content from a regular expression match
	// and assign it to the attribute named with the passed key.
	// This is intended to work on attributes of simple types, such
	// as String (those with 'toString' methods anyway).
	// This utility does not alter the node type.
	private boolean extractOnce(AttributeNode node, String regex, String newKey) {
		return extractCapture(node, regex, newKey, 0, true, true);
	}

	// Method: extractNumbered
	// parameter: AttributeNode node
	// parameter: String regex
	// parameter: String key -- attribute name for extracted content
	// parameter: maximum number of instances to extract
	// parameter: boolean for removal of whole match or just capture
	// Returns: boolean indicating success or failure
	// Purpose: This operates by extracting the content of the first regex
	// capture group. Any rules which access the captured content
	// should work. If 'removeMatch' is regex group zero (the entire
	// match) will be removed. The knowledge of what can be extracted
	// will be lost if the regex includes capture groups. Be careful
	// here.
	// key must be unique!(unless that's the desired side-effect)
	private boolean extractNumbered(AttributeNode node, String regex, String key, int maxCount, boolean removeMatch) {
		return extractCapture(node, regex, key, maxCount, false, removeMatch);
	}

	private boolean extractCapture(AttributeNode node, String regex, String key, int maxCount,
			// toggle for placeholder insertion
			boolean insertPlaceholder,
			// parameter for whole match removal
			boolean removeMatch) {
		boolean hasMatched = false;
		String tmpKey = key;
		int currentCount = 1;
		if (maxCount == 1) {
			// don't add if we've seen it before
			if (node.getAttribute(tmpKey) != null) {
				return false;
			}
		} else {
			// check the numbered keys
			do {
				if (maxCount > 0 && currentCount > maxCount) {
					return false;
				}
				tmpKey = new StringBuffer(key).append("_").append(currentCount++).toString();
			} while (node.getAttribute(tmpKey) != null);
		}
		String content = node.getAttribute(contentKey).toString();
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(content);
		// use a modified "if(find())" to avoid modifying content in place
		if (matcher.find()) {
			hasMatched = true;
			// support attempted removal
			int startIdx = matcher.start(1);
			int endIdx = matcher.end(1);
			if (removeMatch) {
				startIdx = matcher.start(0);
				endIdx = matcher.end(0);
			}
			String preMatch = content.substring(0, startIdx);
			String matched = matcher.group(1);
			String postMatch = content.substring(endIdx);
			// Insert a placeholder marker so we can keep the match
			// in the right order
			String insert = "";
			if (insertPlaceholder) {
				insert = new StringBuffer("-->Insert:").append(tmpKey).append("<--").toString();
			}
			// NOTE:
			// Play careful attention here, we are potentially setting
			// attributes on the node.
			// Value insertion keys change over the life of the processing
			// cycle, while discovered keys are either unique for the life
			// of the node or changing on each match (see: numbered attr.
			// keys). Therefore the keys for placeholder insertion need to
			// be unique.
			node.setAttribute(contentKey, new StringBuffer(preMatch).append(insert).append(postMatch).toString());
			// collect the matched data -- PLaceholder attributes are global
			// and discovered attributes are associated with the node
			// Remember that for each match we must generate distinct keys
			(insertPlaceholder ? root : node).setAttribute(tmpKey, matched);
			// find another match
			extractCapture(node, regex, key, maxCount, insertPlaceholder, removeMatch);
		}
		return hasMatched;
	}

	// Method: restoreInserted
	// Parameter: AttributeNode node to modify
	// Parameter: String key -- the attribute key to restore
	// Returns: void
	// Purpose: To reverse the works of the extractCapture (used for
	// placeholder insertion). This method expands any markers
	// created for the passed key in the passed node and inserts
	// at those markers the content from the global attribute
	// space whose key matches that of the marker.
	// This method is re-entrant and will continue until the
	// markers are all replaced.
	// This method should generally be called when complete processing
	// on a subtree is complete so that the discovered content is well
	// defined.
	private void restoreInserted(AttributeNode node, String key, String start, String stop) {
		if (node.getAttribute(contentKey) == null) {
			return;
		}
		String content = node.getAttribute(contentKey).toString();
		// Multiple markers will exist if their corresponding name
		// or values keys were numbered.
		// it is nearly impossible to tell what form the marker will
		// take due to the regex machinery that can be used during
		// extraction
		String keyMarker = new StringBuffer("(?ms)-->Insert:(").append(key).append(".*?)<--").toString();
		Pattern pattern = Pattern.compile(keyMarker);
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) {
			String preMatch = content.substring(0, matcher.start());
			String matched = matcher.group(1);
			String postMatch = content.substring(matcher.end());
			// pick up the saved value, push it in content. Also, make
			// sure we find not just the saved value, but the appropriately
			// marked key.
			node.setAttribute(contentKey, new StringBuffer(preMatch).append(start).append(root.getAttribute(matched))
					.append(stop).append(postMatch).toString());
			restoreInserted(node, key, start, stop);
		}
	}

	private boolean splitMatches(AttributeNode node, String regex, String newType) {
		boolean res = false;
		String content = node.getAttribute(contentKey).toString();
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(content);
		AttributeNode current = node;
		ArrayList newNodes = new ArrayList();
		while (matcher.find()) {
			if (!res) {
				// no need to make a new node
				node.setType(newType);
				node.setAttribute(contentKey, matcher.group(1));
				newNodes.add(node);
				res = true;
				continue;
			}
			// add additional nodes, add strictly after tail
			// ...then update tail
			AttributeNode newNode = new AttributeNode(newType);
			newNode.setAttribute(contentKey, matcher.group(1));
			current.insertAfter(newNode);
			current = newNode;
			newNodes.add(newNode);
		}
		for (int i = 0; i < newNodes.size(); i++) {
			AttributeNode tmpNode = (AttributeNode) newNodes.get(i);
			applyRules(tmpNode);
		}
		return res;
	}

	// Method: toHtml
	// Parameter: None
	// Returns: String Html-formatted String.
	// Purpose: To walk the tree structure generated by the transforms
	// and render a single HTML string.
	public final String toHtml() {
		StringBuffer result = new StringBuffer();
		renderNodes(result, root.children, "");
		result.append(lineSeparator);
		return result.toString();
	}

	// Method: renderNodes
	// Parameter: StringBuffer that will contain the HTML
	// Parameter: List of nodes to process
	// Parameter: String listing padding to be used
	// Returns: void -- operates on the passed StringBuffer.
	// Purpose: To actually render the List of nodes into the
	// passed StringBuffer.
	private void renderNodes(StringBuffer buffer, List children, String padding) {
		// used for indenting, adds a space at each rendering level
		String nextPadding = new StringBuffer(padding).append(" ").toString();
		String content;
		String template;
		boolean renderChildren;
		Iterator iterator = children.iterator();
		while (iterator.hasNext()) {
			content = "";
			template = "";
			renderChildren = true;
			AttributeNode node = (AttributeNode) iterator.next();
			// restore any inserted content before checking the node type
			// this operation is safe because there's no chance to
			// modify the overall template structure at render time
			restoreInserted(node, "NoWiki", "", "");
			// paragraph level rules
			// I had originally intended to use a higher level of
			// indirection in this function, but the logic necessary
			// to accomodate this proved too cumbersome.
			// replace the text for this node
			if (node.type.equals("Paragraph")) {
				template = "-->Padding<--<p-->Attr:Class<-->-->Attr:ParaImage_1<---->Attr:ParaImage_2<---->Content<--</p>-->NL<--";
			} else if (node.type.equals("Header1")) {
				template = "-->Padding<--<h1-->Attr:Class<-->-->Content<--</h1>-->NL<--";
			} else if (node.type.equals("Header2")) {
				template = "-->Padding<--<h2-->Attr:Class<-->-->Content<--</h2>-->NL<--";
			} else if (node.type.equals("Header3")) {
				template = "-->Padding<--<h3-->Attr:Class<-->-->Content<--</h3>-->NL<--";
			} else if (node.type.equals("Header4")) {
				template = "-->Padding<--<h4-->Attr:Class<-->-->Content<--</h4>-->NL<--";
			} else if (node.type.equals("Header5")) {
				template = "-->Padding<--<h5-->Attr:Class<-->-->Content<--</h5>-->NL<--";
			} else if (node.type.equals("Header6")) {
				template = "-->Padding<--<h6-->Attr:Class<-->-->Content<--</h6>-->NL<--";
			} else if (node.type.equals("HorizLineLong")) {
				template = "-->Padding<--<div class=\"horizlinelong\"><hr-->Attr:Class<-- " + "/></div>"
						+ "-->NL<--";
			} else if (node.type.equals("HorizLineMedium")) {
				template = "-->Padding<--<div class=\"horizlineMedium\"><hr-->Attr:Class<-- " + "/></div>"
						+ "-->NL<--";
			} else if (node.type.equals("HorizLineShort")) {
				template = "-->Padding<--<div class=\"horizlineShort\"><hr-->Attr:Class<-- " + "/></div>"
						+ "-->NL<--";
			} else if (node.type.equals("SingltonImage")) {
				template = "-->Padding<--<div-->Attr:Class<-->" + "<a href=\"##Image:-->Attr:Content<--##\">"
						+ "<img class=\"singletonimg\" src=\"##Image:-->Attr:Content<--##\" "
						+ "alt=\"[##Image:-->Attr:Content<--##]\" /></a>" + "</div>-->NL<--";
			} else if (node.type.equals("Table")) {
				template = "-->Padding<--<table-->Attr:Class<-->" + "<tbody>" + "-->NL<---->Content<---->Padding<--"
						+ "</tbody></table>-->NL<--";
			} else if (node.type.equals("TableRow")) {
				template = "-->Padding<--<tr-->Attr:Class<-- style=\"-->Attr:RowHeader<--" + "-->Attr:RowRight<--"
						+ "-->Attr:RowLeft<--" + "-->Attr:RowCenter<--\">" + "-->Content<--</tr>-->NL<--";
			} else if (node.type.equals("TableCell")) {
				template = "<td-->Attr:Class<-- style=\"-->Attr:CellHeader<--" + "-->Attr:CellRight<--"
						+ "-->Attr:CellLeft<--" + "-->Attr:CellCenter<--\"" + "-->Attr:ColSpan<--" + "-->Attr:RowSpan<--"
						+ ">" + "-->Content<--</td>";
			} else if (node.type.equals("IndentList")) {
				template = "-->Padding<--<ul-->Attr:Class<-- style=\"list-style-type:none\">"
						+ "-->NL<---->Content<---->Padding<--" + "</ul>-->NL<--";
			} else if (node.type.equals("NumberList")) {
				template = "-->Padding<--<ol-->Attr:Class<-->" + "-->NL<---->Content<---->Padding<--" + "</ol>-->NL<--";
			} else if (node.type.equals("BulletList")) {
				template = "-->Padding<--<ul-->Attr:Class<-->" + "-->NL<---->Content<---->Padding<--" + "</ul>-->NL<--";
			} else if (node.type.equals("ListElement")) {
				template = "-->Padding<--<li>" + "-->Content<--" + "</li>" + "-->NL<--";
			} else if (node.type.equals("Link")) {
				template = "<a href=\"-->Attr:LinkRef<--\">" + "-->Content<--" + "</a>";
			} else if (node.type.equals("Doc")) {
				template = "<a href=\"-->Attr:DocRef<--\">" + "-->Content<--" + "</a>";
			} else if (node.type.equals("Mailto")) {
				template = "<a href=\"-->Attr:MailtoRef<--\">" + "-->Content<--" + "</a>";
			} else if (node.type.equals("Bold")) {
				template = "<b>" + "-->Content<--" + "</b>";
			} else if (node.type.equals("Italic")) {
				template = "<i>" + "-->Content<--" + "</i>";
			} else if (node.type.equals("Underline")) {
				template = "<span style=\"text-decoration:underline\">" + "-->Content<--" + "</span>";
			} else if (node.type.equals("Monospace")) {
				template = "<tt>" + "-->Content<--" + "</tt>";
			} else if (node.type.equals("TextBlock")) {
				template = "-->Attr:Content<--";
			} else {
				// another special type of node, lets dump it through
				buffer.append(node.toString());
				renderChildren = false;
				continue;
			}
			// slap in the appropriate attributes
			content = resolveAttributes(template, node);
			// slap in correct indent/line markers
			content = replaceAllLiteral(content, "(?i)-->Padding<--", nextPadding);
			content = replaceAllLiteral(content, "(?i)-->NL<--", lineSeparator);
			// render the children into HTML
			StringBuffer childBuffer = new StringBuffer();
			if (renderChildren) {
				renderNodes(childBuffer, node.children, nextPadding);
			}
			// slap in the appropriate children
			// the children of an html block must appear inside the
			// block tags.
			String endMark = "(?i)-->Content<--";
			Pattern pattern = Pattern.compile(endMark);
			Matcher matcher = pattern.matcher(content);
			StringBuffer swap = new StringBuffer();
			if (matcher.find()) {
				matcher.appendReplacement(swap, Matcher.quoteReplacement(childBuffer.toString()));
				while (matcher.find()) {
					matcher.appendReplacement(swap, Matcher.quoteReplacement(childBuffer.toString()));
				}
				matcher.appendTail(swap);
			} else {
				swap.append(content);
				swap.append(childBuffer);
			}
			// append completed content to the render buffer output
			buffer.append(swap);
		}
	}

	// Method: resolveAttributes
	// Parameter: String template to match
	// Parameter: AttributeNode attribute source
	// Returns: String Fully resolved against the original node
	// attribute content
	// Purpose: To process a string template until all "-->Attr:key<--"
	// tokens are eliminated.
	private String resolveAttributes(String result, AttributeNode node) {
		// I have to do this by hand because string attribute
		// replacement must be done so carefully here.
		// Digesting the template string, processing internal
		// "-->Attr:name<--" type tokens (recursively).
		String tmpResult = result;
		String startMark = "(?i)-->Attr:(.*?)<--";
		String endMark = "(?i)-->Value<--";
		// see if there are any unresolved attribute tokens
		Pattern pattern = Pattern.compile(startMark);
		Matcher matcher = pattern.matcher(tmpResult);
		if (matcher.find()) {
			String key = matcher.group(1);
			String src = "";
			if (key.equals("Class")) {
				src = " class=\"-->Value<--\"";
			} else if (key.equals("ParaImage_1")) {
				src = "<a href=\"##Image:-->Value<--##\">"
						+ "<img class=\"paraimg1\" src=\"##Image:-->Value<--##\" " + "alt=\"##Image:-->Value<--##\" /></a>";
			} else if (key.equals("ParaImage_2")) {
				src = "<a href=\"##Image:-->Value<--##\">"
						+ "<img class=\"paraimg2\" src=\"##Image:-->Value<--##\" " + "alt=\"##Image:-->Value<--##\" /></a>";
			} else if (key.equals("RowHeader") || key.equals("CellHeader")) {
				src = " text-align:center; font-weight:bold;";
			} else if (key.equals("RowRight") || key.equals("CellRight")) {
				src = " text-align:right;";
			} else if (key.equals("RowLeft") || key.equals("CellLeft")) {
				src = " text-align:left;";
			} else if (key.equals("RowCenter") || key.equals("CellCenter")) {
				src = " text-align:center;";
			} else if (key.equals("ColSpan")) {
				src = " colspan=\"-->Value<--\"";
			} else if (key.equals("RowSpan")) {
				src = " rowspan=\"-->Value<--\"";
			} else if (key.equals("LinkRef")) {
				src = "##Link:-->Value<--##";
			} else if (key.equals("DocRef")) {
				src = "##Doc:-->Value<--##";
			} else if (key.equals("MailtoRef")) {
				src = "Mailto:-->Value<--";
			} else if (key.equals("Content")) {
				src = "-->Value<--";
			}
			String dictValue = (String) node.getAttribute(matcher.group(1));
			String finalValue = "";
			if (dictValue != null) {
				pattern = Pattern.compile(endMark);
				matcher = pattern.matcher(src);
				finalValue = matcher.replaceAll(Matcher.quoteReplacement(dictValue));
			}
			// replace original attribute match with all value replaces
			pattern = Pattern.compile(startMark);
			matcher = pattern.matcher(tmpResult);
			tmpResult = matcher.replaceFirst(Matcher.quoteReplacement(finalValue));
			tmpResult = resolveAttributes(tmpResult, node);
		}
		return tmpResult;
	}
}
