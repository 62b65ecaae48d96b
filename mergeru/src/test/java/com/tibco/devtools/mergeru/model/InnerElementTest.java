/*
 * Tests InnerElement.merge, which the test expects to keep one element per value of the key
 * attribute, choosing the highest version in OSGi order. Each element carries a tag attribute, so
 * the result is checked as a list of tags.
 */
package com.tibco.devtools.mergeru.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** The version choice rule: one entry per name, the highest version in OSGi order. */
class InnerElementTest {

	private static InnerElement plugin(String id, String version, String tag) {
		Element element = new Element("plugin").setAttribute("id", id).setAttribute("tag", tag);
		if (version != null) {
			element.setAttribute("version", version);
		}
		// The "id" passed here is the attribute that groups elements, so elements with equal ids
		// compete.
		return new InnerElement(element, "id");
	}

	private static List<String> merge(InnerElement... elements) {
		List<InnerElement> list = new ArrayList<InnerElement>();
		for (InnerElement each : elements) {
			list.add(each);
		}
		List<String> tags = new ArrayList<String>();
		for (InnerElement each : InnerElement.merge(list)) {
			tags.add(each.element.getAttributeValue("tag"));
		}
		return tags;
	}

	@Test
	void highestVersionWinsNumericallyThenByQualifier() {
		// 2.0.0.v2 beats 2.0.0.v1 by qualifier string. 2.0 means 2.0.0 with an empty qualifier,
		// which sorts below both.
		assertEquals(List.of("b"), merge(plugin("p", "2.0.0.v1", "a"), plugin("p", "2.0.0.v2", "b"), plugin("p", "2.0", "c")));
		// 1.0.1 beats 1.0, and the result is expected in the order in which each id first appears.
		assertEquals(List.of("a", "x"), merge(plugin("p", "1.0.1", "a"), plugin("x", "0.1", "x"), plugin("p", "1.0", "b")));
	}

	@Test
	void missingVersionCountsAsZeroAndEqualVersionsKeepTheFirst() {
		// A missing version counts as 0.0.0, so 0.0.1 wins.
		assertEquals(List.of("b"), merge(plugin("p", null, "a"), plugin("p", "0.0.1", "b")));
		// 0.0.0 ties with the missing version, and the earlier element is kept.
		assertEquals(List.of("a"), merge(plugin("p", null, "a"), plugin("p", "0.0.0", "b")));
	}
}
