/*
 * Opens SQLite databases through the sqlite JDBC driver, which a static block loads before any
 * use. Backup records are first copied or AES-decrypted with keys from the keybag into a temporary
 * file, plus a matching -wal file when one exists, and that plain copy is then opened with UTF-8
 * encoding. getEmojiSafeString decodes text columns from their raw bytes as UTF-8.
 */
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.sqlite.SQLiteConfig;

public class SqliteJDBC {
   static {
      try {
         // Loading the class registers the driver with DriverManager; if it fails, class
         // initialization stops with an unchecked error.
         Class c = Class.forName("org.sqlite.JDBC");
         System.out.println(c);
      } catch (Exception ex) {
         throw new RuntimeException("Unable to load sqlite jdbc driver.", ex);
      }
   }

   public static Connection connectToDB(String fullPathToDatabase) {
      Connection c = null;
      String dbURL = "jdbc:sqlite:" + fullPathToDatabase;
      SQLiteConfig dbconfig = new SQLiteConfig();
      dbconfig.setEncoding(SQLiteConfig.Encoding.UTF8);

      try {
         c = DriverManager.getConnection(dbURL, dbconfig.toProperties());
         if (c == null) {
            throw new RuntimeException("Failed to connect to db: " + dbURL);
         }
      } catch (SQLException ex) {
         throw new RuntimeException("error connecting to db: ", ex);
      }

      return c;
   }

   public static Connection connectToDB(MBDB.Record db, File fdir, Keybag kb) {
      return connectToDB(db, null, fdir, kb);
   }

   /**
    * Returns null when copying fails with an IOException or the keybag rejects the password, so
    * callers must check for null.
    */
   public static Connection connectToDB(MBDB.Record db, MBDB.Record wal, File fdir, Keybag kb) {
      try {
         File encPath = new File(fdir, db.backupLocation());
         // Each call makes a new temporary copy, removed when the JVM exits rather than when the
         // connection closes.
         File clearPath = File.createTempFile("dbbtemp", "sqlite");
         clearPath.deleteOnExit();
         File encWALPath = null;
         File clearWALPath = null;
         if (wal != null) {
            encWALPath = new File(fdir, wal.backupLocation());
            if (encWALPath.exists()) {
               // SQLite picks up the WAL file next to the database by its "-wal" suffix
               clearWALPath = new File(clearPath.getParent(), clearPath.getName() + "-wal");
               clearWALPath.deleteOnExit();
            } else {
               // A WAL record with no file in the backup is treated as no WAL at all.
               encWALPath = null;
            }
         }

         if (kb != null) {
            try {
               byte[] key = db.getDecryptionKey(kb);
               // Records without a per-file key are copied unchanged even when a keybag is given.
               if (key == null) {
                  PDB.copyFile(encPath, clearPath);
               } else {
                  Keybag.AESDecrypt(key, encPath, clearPath);
               }

               if (wal != null && encWALPath != null) {
                  byte[] keyWAL = wal.getDecryptionKey(kb);
                  if (keyWAL == null) {
                     PDB.copyFile(encWALPath, clearWALPath);
                  } else {
                     Keybag.AESDecrypt(keyWAL, encWALPath, clearWALPath);
                  }
               }
            } catch (Keybag.InvalidPasswordException ex) {
               System.out.println("encrypted with the wrong password?");
               ex.printStackTrace();
               return null;
            }
         } else {
            PDB.copyFile(encPath, clearPath);
            if (wal != null && encWALPath != null) {
               PDB.copyFile(encWALPath, clearWALPath);
            }
         }

         System.out.println("Connecting to: " + clearPath);
         return connectToDB(clearPath.getAbsolutePath());
      } catch (IOException ex) {
         return null;
      }
   }

   public static Charset UTF8_CHARSET = Charset.forName("UTF-8");

   /**
    * Reads the raw bytes and decodes them as UTF-8 itself; an SQL NULL and an empty value both
    * give null, not an empty string.
    */
   public static String getEmojiSafeString(ResultSet rs, int index) throws SQLException {
      byte[] raw = rs.getBytes(index);
      if (raw != null && raw.length != 0) {
         CharBuffer cb = UTF8_CHARSET.decode(ByteBuffer.wrap(raw));
         return cb.toString();
      } else {
         return null;
      }
   }
}
