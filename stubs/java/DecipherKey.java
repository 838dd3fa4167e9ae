import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * Stand-in for the licence-verification public key, which this project does not have.
 * It is an RSA public key whose private half was thrown away when it was made, so no
 * licence signature ever verifies against it.
 */
public class DecipherKey implements RSAPublicKey {
	private static final BigInteger MODULUS = new BigInteger(
			"e0d18ce6784076689760d21457eeb37022572fdd5cd971cdc00cc4102f5aec1416b16b6a4c48034683cd0060efb9a3c544b71ad5b5bb3fc4e42eb036eab32280"
			+ "7a9d01bb1d2b56a5eaa3f3c03b230b2bfa753b32f0463c915ff6384fdfd652f702a0c0a78d875f0094290de719994bead78b0830b20aa5c0fca3cd1f93b83e10"
			+ "80984122865e32cff2b0d3ffcf8282c423a6a866013a6f0e6b7ba0b5087fa567774dbdb312ec6fea830ffea7db3da391138854b9b981c30f78fc59594400008b"
			+ "ad32ce0d983626715d36ce407fa84d020ea78a50f2deeb448e98f154ae13839b22ec64a283af39c2f26bc9e13c5de604f86edadb7ac12de27b1b2d741df082e3", 16);

	public BigInteger getModulus() {
		return MODULUS;
	}

	public BigInteger getPublicExponent() {
		return BigInteger.valueOf(65537);
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(getModulus(), getPublicExponent())).getEncoded();
		} catch (Exception e) {
			return null;
		}
	}
}
