/**
 * Which product this build runs as. Fixed once, before Util, Registration or BackupLoader
 * read it, from the system property "kind" (default TEXTMESSAGE).
 */
public class Kind {
	public enum SoftwareKind {
		TEXTMESSAGE, VOICEMAIL, TMATTACH, SCAVENGER, ADDRESSBOOK, WHATSAPP, CLEANER, REPAIR, BATTERY, ACTIVITY
	}

	public static final SoftwareKind softwareKind;

	static {
		String name = System.getProperty("kind", "TEXTMESSAGE");
		try {
			// Case and surrounding spaces are ignored, so " scavenger " selects SCAVENGER. An
			// unknown name fails class initialisation.
			softwareKind = SoftwareKind.valueOf(name.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new ExceptionInInitializerError("Unknown product kind \"" + name + "\"; use one of " + java.util.Arrays.toString(SoftwareKind.values()));
		}
	}
}
