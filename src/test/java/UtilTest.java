/*
 * Checks that Util.compareVersionStrings compares dotted parts numerically, treating versions as
 * equal once the shorter one ends.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class UtilTest {
	@Test
	public void versionsCompareByNumberUpToTheShorter() {
		assertTrue(Util.compareVersionStrings("9.3.5", "10.0") < 0);
		assertTrue(Util.compareVersionStrings("7.10", "7.9.1") > 0);
		assertEquals(0, Util.compareVersionStrings("8.1", "8.1.3"));
	}
}
