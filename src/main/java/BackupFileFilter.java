import java.util.HashMap;
import java.util.Map;

/**
 * What BackupLoader asks of the product that reads the backups (PDB, ScavengerFileFilter).
 */
public interface BackupFileFilter {
	boolean handleEncryptedBackups();

	boolean parseBackupMBDB();

	boolean handleFileWithDomain();

	void handleFile(HashMap fileMap, String relativePath, String backupFilePath, String domain, byte[] encryptionKey, Short protectionClass, Keybag keybag, Map perDeviceOut);

	/**
	 * Implementations may report a failed sync only as PDBException; it is the only checked
	 * exception allowed.
	 */
	long sync(Map fileMap, Map backupInfo) throws PDBException;

	void handleBackupLocation(long id, String backupPath, Map deviceInfo);
}
