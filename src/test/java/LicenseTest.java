/*
 * Checks that License.check gives GENERIC_FAIL for a too-short code and for a malformed
 * full-length one, and PRODUCT_CODE_MISMATCH when the product letter differs.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class LicenseTest {
	@Test
	public void malformedCodesAreRefused() {
		byte product = (byte)'T';
		assertEquals(License.CodeCheckResult.GENERIC_FAIL, License.check("T12345", product));
		assertNull(License.getProductCode("T12345"));
		assertEquals(License.CodeCheckResult.PRODUCT_CODE_MISMATCH, License.check("ABCDEFGHV1234567", product));
		assertEquals(License.CodeCheckResult.GENERIC_FAIL, License.check("ABCDEFGHT1000000", product));
	}
}
