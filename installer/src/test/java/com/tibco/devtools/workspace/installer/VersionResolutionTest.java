/*
 * Tests how the installer chooses feature versions: how feature.xml imports become version ranges,
 * how several ranges on one id are intersected, which candidate each of the two match algorithms
 * picks, and, end to end, which build a matchLatest configuration installs. The unit tests build
 * VersionInfo, VersionConstraint and VersionedTarget values through the small helpers below. The
 * last test builds a file: update site with Fixtures, parses a configuration XML and runs the
 * standalone installer into a temp folder.
 */
package com.tibco.devtools.workspace.installer;

import static com.tibco.devtools.workspace.installer.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tibco.devtools.workspace.installer.standalone.FeatureDescriptor;
import com.tibco.devtools.workspace.installer.standalone.PluginReference;
import com.tibco.devtools.workspace.installer.standalone.ProgressReportToConsole;
import com.tibco.devtools.workspace.installer.standalone.TargetPlatformData;
import com.tibco.devtools.workspace.installer.standalone.VersionConstraint;
import com.tibco.devtools.workspace.installer.standalone.VersionInfo;
import com.tibco.devtools.workspace.installer.standalone.VersionedTarget;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/**
 * The rules that choose feature versions: version order, import rules, constraint
 * intersection and the two match algorithms.
 */
class VersionResolutionTest {

	private static VersionInfo v(String version) {
		return VersionInfo.parseVersion(version);
	}

	/**
	 * Builds a constraint on one id from two parsed bounds and their inclusive flags. The leading
	 * true is passed on unchanged in every test here.
	 */
	private static VersionConstraint range(String id, String min, boolean minInc, String max, boolean maxInc) {
		return new VersionConstraint(true, id, v(min), minInc, v(max), maxInc);
	}

	/**
	 * Gives one candidate per version, all with the same id and in the given order, so the match
	 * tests can feed the candidates unsorted.
	 */
	private static List<VersionedTarget> targets(String id, String... versions) {
		List<VersionedTarget> result = new ArrayList<VersionedTarget>();
		for (String version : versions) {
			result.add(new VersionedTarget(id, v(version)));
		}
		return result;
	}

	@Test
	void featureImportsBecomeRangesByTheirMatchRule() throws Exception {
		// The feature holds one exact include, one optional include, a linux-only packed plug-in
		// and one feature import per match rule. The plug-in import is spliced into the requires
		// element by replacing its closing tag.
		String xml = featureXml("f", "1.0.0", "<includes id=\"inc\" version=\"3.0.0\"/><includes id=\"opt\" version=\"1.0.0\" optional=\"true\"/>"
				+ "<plugin id=\"p\" version=\"1.0.0\" os=\"linux\" unpack=\"false\"/>"
				+ requires("a 1.2.3 compatible", "b 1.2.3 equivalent", "c 1.2.3 perfect", "d 1.2.3 greaterOrEqual", "e 0.0.0 perfect")
					.replace("</requires>", "<import plugin=\"q\" version=\"1.0.0\"/></requires>"));
		FeatureDescriptor desc = FeatureDescriptor.fromStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));

		assertEquals("f_1.0.0", desc.getTarget().toString());
		List<String> ranges = new ArrayList<String>();
		for (VersionConstraint c : desc.getFeatureConstraints()) {
			// Unbounded ranges are written as "id >= min", so the expected strings do not depend
			// on how toString prints an unbounded maximum.
			ranges.add(c.getMaximumRange() == VersionInfo.UNBOUNDED ? c.getTargetName() + " >= " + c.getMinimumRange() : c.toString());
		}
		// Expected from 1.2.3: compatible gives [1.2.3, 2.0.0), up to the next major; equivalent
		// gives [1.2.3, 1.3.0), up to the next minor; perfect gives the exact version;
		// greaterOrEqual gives no maximum. Perfect at 0.0.0 is expected to be unbounded. The
		// optional include and the plug-in import are absent from this list.
		assertEquals(Arrays.asList("inc [3.0.0, 3.0.0]", "a [1.2.3, 2.0.0)", "b [1.2.3, 1.3.0)", "c [1.2.3, 1.2.3]",
				"d >= 1.2.3", "e >= 0.0.0"), ranges);
		assertEquals("q", desc.getPluginConstraints().get(0).getTargetName());
		PluginReference plugin = desc.getPluginReferences().get(0);
		assertEquals("linux", plugin.getOs());
		assertFalse(plugin.isMeantToUnpack());
	}

	@Test
	void intersectionTakesTheNarrowestBoundsAndTheExclusiveEndOnTies() {
		// [1.0, 3.0) and [2.0, 4.0] give the higher minimum, 2.0 inclusive, and the lower maximum,
		// 3.0 exclusive.
		assertEquals("x [2.0.0, 3.0.0)", VersionConstraint.computeIntersection(Arrays.asList(
				range("x", "1.0", true, "3.0", false), range("x", "2.0", true, "4.0", true))).toString());
		// Both ranges have the same bounds, so the exclusive flag wins at each end.
		assertEquals("x(1.0.0, 2.0.0)", VersionConstraint.computeIntersection(Arrays.asList(
				range("x", "1.0", true, "2.0", true), range("x", "1.0", false, "2.0", false))).toString());
		// [2.0, 3.0] and [1.0, 1.5] share no version, so no intersection is expected. Constraints
		// on different ids give none either.
		assertNull(VersionConstraint.computeIntersection(Arrays.asList(
				range("x", "2.0", true, "3.0", true), range("x", "1.0", true, "1.5", true))), "disjoint");
		assertNull(VersionConstraint.computeIntersection(Arrays.asList(
				range("x", "1.0", true, "1.0", true), range("y", "1.0", true, "1.0", true))), "different ids");
	}

	@Test
	void matchHighestPicksTheHighestVersionInRange() {
		// In [1.0, 2.0), 2.0.0 is cut by the exclusive maximum and 0.9.0 lies below the minimum.
		// Of 1.2.0, 1.9.0.a and 1.9.0.b, the highest is 1.9.0.b, because qualifier b sorts after
		// a.
		VersionedTarget chosen = new MatchHighestAlgorithm().findMatch(range("x", "1.0", true, "2.0", false),
				targets("x", "1.2.0", "2.0.0", "1.9.0.b", "0.9.0", "1.9.0.a"), null);
		assertEquals("x_1.9.0.b", chosen.toString());
	}

	@Test
	void matchLatestPicksTheLatestBuildOfTheLowestMatchingVersion() {
		VersionConstraint constraint = range("x", "1.2.3", true, "2.0", false);
		// The lowest version in range is 1.2.3, since 1.2.2.z lies below the minimum. Of its
		// builds, .a and .b, the latest is .b. The higher 1.3.0.a is passed over.
		VersionedTarget chosen = new MatchLatestBuildOfLeastMatch().findMatch(constraint,
				targets("x", "1.3.0.a", "1.2.3.a", "1.2.2.z", "1.2.3.b", "2.0.0"), Arrays.asList(constraint));
		assertEquals("x_1.2.3.b", chosen.toString());
	}

	@TempDir
	File tmp;

	@Test
	void aConfigurationMatchingLatestInstallsTheLatestBuildOfTheLeastMatch() throws Exception {
		File site = standardSite(tmp);
		// lib.a now has 1.0.0, 1.0.0.v2, 1.5.0 and 2.0.0, and my.feature requires lib.a compatible
		// with 1.0.0.
		feature(site, "lib.a", "1.0.0.v2", "");
		write(new File(tmp, "features/my.feature/feature.xml"), featureXml("my.feature", "1.0.0", requires("lib.a 1.0.0 compatible")));
		File ext = new File(tmp, "ext");
		String ns = " xmlns=\"" + ConfigFromXml.NAMESPACE + "\"";
		// The paths and the site URI are concatenated into the XML as they are, in the
		// ConfigFromXml namespace.
		WorkspaceInstallConfig config = ConfigFromXml.parseConfigurationSource(new InputSource(new StringReader(
				"<config" + ns + "><matchLatest>true</matchLatest><extensionLocation>" + ext + "</extensionLocation>"
				+ "<localSiteCache>" + tmp + "/cache</localSiteCache><outputFolder>" + tmp + "</outputFolder>"
				+ "<featureSearchPath>" + tmp + "/features</featureSearchPath><updateSite>" + site.toURI() + "</updateSite></config>")));

		assertTrue(new StandaloneFeatureInstaller(null, config, ext, TargetPlatformData.getCurrentTargetPlatform())
				.run(new ProgressReportToConsole()));

		// Only lib.a_1.0.0.v2 is expected. That is the latest build of the least match, so 1.5.0
		// and the lib.b it imports are not installed.
		assertEquals(Arrays.asList("lib.a_1.0.0.v2"), Arrays.asList(new File(ext, "features").list()));
	}
}
