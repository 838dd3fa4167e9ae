/*
 * Reads a per-product SQLite database to serve a message viewer. Kind.softwareKind chooses between
 * the text-message table txt and the voicemail table vm. The class lists devices and conversation
 * partners, streams one partner's messages through a ResourceIterator, and resolves phonebook
 * names and pictures through static caches that never expire. It also merges motion activity into
 * a separate database, prints driving reports, and writes thumbnails for picture messages. Most
 * methods open their own connection through SqliteJDBC.connectToDB and close it before returning,
 * but the iterator holds its connection until its close() is called.
 */
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * this class talks to the sqlite database to read messages, contacts and motion data.
 */
public class MessagesDict implements PDB.MessageProcessor {
	
	@Override
	public void processMessage(PDB.Message message) {
		
	}
	
	public void deleteThread(String device, String recipient) {
	}
	
	/**
	 * Runs SQLite VACUUM on the file at dbPath. The try-with-resources closes the connection, and
	 * any failure, including a failed connect, is rethrown wrapped in a RuntimeException.
	 */
	public static void vacuumDB(String dbPath) {
		try (Connection c = SqliteJDBC.connectToDB(dbPath)) {
	        PreparedStatement prep = c.prepareStatement("vacuum");
	        prep.execute();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	private static final Boolean mark = Boolean.TRUE;
	
	private PDB myPDB;
	
	public MessagesDict(PDB pdb) {
		myPDB = pdb;
	}
	
	/**
	 * Every instance query depends on this choice: text messages use sms.sqlite and voicemail uses
	 * vm.sqlite, both under PDB.decipherAppDir. Any other software kind throws here, so the
	 * callers fail before they touch SQL.
	 */
	private static String getDatabaseFile() {
		String sqliteFile = null;
		switch (Kind.softwareKind) {
		case TEXTMESSAGE:
			sqliteFile = PDB.decipherAppDir + File.separator + "sms.sqlite";
			break;
		case VOICEMAIL:
			sqliteFile = PDB.decipherAppDir + File.separator + "vm.sqlite";
			break;
		default:
			throw new RuntimeException("Unknown database file for messages dict.");			
		}
		return sqliteFile;
	}
	
	private void purgeDeleted() {
		Connection conn = null;
		String sql = null;
		switch (Kind.softwareKind) {
		case TEXTMESSAGE:
			sql = "delete from txt where mid=-1";
			break;
		case VOICEMAIL:
			sql = "delete from vm where mid=-1";
			break;
		default:
			throw new RuntimeException("Delete not implemented for " + Util.getProductName());
		}
		conn = SqliteJDBC.connectToDB(getDatabaseFile());
	}
	
	/**
	 * Only the did column is read, and it is turned into decimal text through getLong. The result
	 * is a raw HashSet, so duplicates collapse and iteration order is unspecified.
	 */
	public Set getDevices() {
		try {
	        Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
	        Set devices = new HashSet<>();
	        PreparedStatement prep = conn.prepareStatement("SELECT did, udid, name, version, modified FROM devices");
	        ResultSet r = prep.executeQuery();
		      while (r.next()) {
		    	  devices.add(String.valueOf(r.getLong(1)));
		      }
		    conn.close();
		    return devices;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Delegates unchanged, so the list comes back in whatever order the GROUP BY query produced.
	 */
	@Deprecated
	public ArrayList<String> getUnsortedRecipientsForDevice(String device) {
		return getRecipientsForDevice(device);
	}
	
	/**
	 * GROUP BY other yields one entry per distinct partner value for the device, and rows with mid
	 * below zero are skipped. No ORDER BY is given, so callers must not rely on the list order.
	 */
	public ArrayList<String> getRecipientsForDevice(String device) {
		try {
	        Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
	        ArrayList<String> recipients = new ArrayList<>();
	        String sql = null;
	        switch (Kind.softwareKind) {
			case TEXTMESSAGE:
				sql = "SELECT other FROM txt WHERE mid>=0 AND did=? GROUP BY other ";
				break;		
			case VOICEMAIL:
				sql = "SELECT other FROM vm WHERE mid>=0 AND did=? GROUP BY other ";
		        break;
			default:
				throw new RuntimeException("Don't know how to get recipients for this program");
			}
	        PreparedStatement prep = conn.prepareStatement(sql);
	        prep.setString(1, device);
	        ResultSet r = prep.executeQuery();
		      while (r.next()) {
		    	  recipients.add(r.getString(1));
		      }
		    conn.close();
		    return recipients;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Builds the same distinct partner list as getRecipientsForDevice. For each partner it then
	 * runs a second query for one date, and sorts the (partner, date) pairs with Pair's natural
	 * ordering, reversed when ascendingDate is false.
	 */
	public ArrayList<String> getSortedRecipientsByDateForDevice(String device, boolean ascendingDate) {
		try {
	        Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
	        ArrayList<String> sortedRecipientsByDate = null;
	        String sql = null;
	        switch (Kind.softwareKind) {
			case TEXTMESSAGE:
				sql = "SELECT other FROM txt WHERE did=? AND mid>=0 GROUP BY other ";
				break;
			
			case VOICEMAIL:
				sql = "SELECT other FROM vm WHERE mid>=0 AND did=? GROUP BY other ";
		        break;
			default:
				throw new RuntimeException("Don't know how to get sorted recipients for this program");
			}
	        PreparedStatement prep = conn.prepareStatement(sql);
	        prep.setString(1, device);
	        ResultSet r = prep.executeQuery();
	        ArrayList<Pair<String,Long>> pairList = new ArrayList<>();
	        PreparedStatement dateSend = null;
	        switch (Kind.softwareKind) {
			case TEXTMESSAGE:
				// Ascending mode keys each partner on its earliest message date and descending
				// mode on its latest. The aggregate has no GROUP BY, so it returns exactly one row
				// even when nothing matches.
				dateSend = conn.prepareStatement("SELECT " + (ascendingDate ? "min" : "max")+ "(date) " + 
						"from txt WHERE  did=? AND other LIKE ? AND mid>=0");
				break;
			
			case VOICEMAIL:
				dateSend = conn.prepareStatement("SELECT " + (ascendingDate ? "min" : "max") + "(date) " +
						"from vm WHERE  did=? AND other LIKE ? AND mid>=0");
		        break;
			default:
				throw new RuntimeException("Don't know how to get dates for sorting recipients in this program");
			}
	        dateSend.setString(1, device);
	        
		      while (r.next()) {
		    	  String originalRecipient = r.getString(1);
		    	  String phoneNum = Util.getShortPhone(originalRecipient);
		    	  // wildcard matches so we don't have to do fancy string conversions
		    	  dateSend.setString(2, originalRecipient == null || originalRecipient.equals(phoneNum) ? (originalRecipient) : ("%" + phoneNum));
		    	  ResultSet d = dateSend.executeQuery();
		    	  // This branch always runs because the aggregate always yields a row, so every
		    	  // partner from the first query ends up in pairList.
		    	  if (d.next()) {
		    		  long dx = d.getLong(1);
		    		  pairList.add(new Pair<String, Long>(originalRecipient, dx));
		    	  }
		    	  d.close();
		      }
		      dateSend.close();
		      prep.close();
		    conn.close();
		    if (ascendingDate) {
		    	Collections.sort(pairList);
		    } else {
		    	Collections.sort(pairList, Collections.reverseOrder());
		    }
		    // The dates are dropped after sorting, and only the partner strings are returned, in
		    // sorted order.
		    sortedRecipientsByDate = new ArrayList<>(pairList.size());
		    for (Pair<String,Long> p : pairList) {
		    	sortedRecipientsByDate.add(p.getFirst());
		    }
		    return sortedRecipientsByDate;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	
	/**
	 * Sorts the list returned by getUnsortedRecipientsForDevice in place with the caller's raw
	 * comparator before returning it.
	 */
	@Deprecated
	public ArrayList<String> getRecipientsForDevice(String device, Comparator comparer) {		
		ArrayList<String> list = getUnsortedRecipientsForDevice(device);
		Collections.sort(list, comparer);
		return list;
	}
	
	/**
	 * Iterator over a live query. count() is fixed when the iterator is created, close() releases
	 * the underlying connection, and getDeviceAccounts() carries a summary computed alongside the
	 * query.
	 */
	public static interface ResourceIterator<T> extends Iterator<T> {
		long count();
		void close();
		String getDeviceAccounts();
	}
	
	/**
	 * Same as the ranged overload with no date filter: both bounds are null, so the date
	 * constraint is left out.
	 */
	public ResourceIterator<PDB.Message> getMsgItrForRecipientAndDevice(String recipient, String device, boolean isReverseDateOrder) {
		return getMsgItrForRecipientAndDevice(recipient, device, isReverseDateOrder, null, null);
	}
	
	/**
	 * Runs three queries on one connection with identical filters: a count, an account summary
	 * (text messages only) and the message rows. It returns an iterator that reads rows lazily and
	 * owns the connection. The caller must call close() when done, or the connection stays open.
	 */
	public ResourceIterator<PDB.Message> getMsgItrForRecipientAndDevice(String recipient, String device, boolean isReverseDateOrder, Calendar start, Calendar end) {
		try {
	        final Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
	        // Any kind other than TEXTMESSAGE reads vm. Kinds without a database never reach this
	        // line, because getDatabaseFile throws first.
	        String table = (Kind.softwareKind==Kind.SoftwareKind.TEXTMESSAGE ? "txt" : "vm");
	        String userArg = recipient;
	        String constraint = "";
	        String nameFilter = "other=?";
	        String phoneNum = Util.getShortPhone(recipient);
	        // When the short form differs from the recipient, rows match by suffix instead of
	        // exactly, and rows containing '|' are excluded. Without that exclusion a suffix match
	        // could pull group conversations into a one-to-one thread.
	        if (phoneNum != null && !phoneNum.equals(recipient)) {
	        	nameFilter = "other LIKE ? AND other NOT LIKE '%|%'";
	        	userArg = "%" + phoneNum;
	        }
	        
	        long dateStart = 0;
	        long dateEnd = 0;
	        // The range applies only when both bounds are given. These set calls change the
	        // caller's Calendar objects. Only hours and minutes are zeroed, so start at day D
	        // 14:25:30 becomes D 00:00:30. The end moves to the next day's midnight-plus-seconds,
	        // so the whole end day is included.
	        if (start != null && end != null) {
	        	start.set(Calendar.HOUR_OF_DAY, 0);
	        	start.set(Calendar.MINUTE, 0);
	        	end.set(Calendar.HOUR_OF_DAY, 0);
	        	end.set(Calendar.MINUTE, 0);
	        	end.add(Calendar.DAY_OF_MONTH, 1);
	        	constraint = " and date >= ? and date <= ? ";
	        	switch (Kind.softwareKind) {
				case TEXTMESSAGE:
					// time is actually seconds from 2001
		        	dateStart = (start.getTimeInMillis()/1000 - 978307200);
		        	dateEnd = (end.getTimeInMillis()/1000 - 978307200);
					break;
				case VOICEMAIL:
					// Voicemail dates are compared as plain Unix seconds, which matches the *1000
					// conversion in next().
					dateStart = start.getTimeInMillis()/1000;
					dateEnd = end.getTimeInMillis()/1000;
			        break;
				default:
					break;
				}
	        }
	        
	        
	        // The count uses the same WHERE clause and bindings as the main query. count()
	        // therefore equals the number of rows the iterator yields, unless the table changes
	        // between the two statements.
	        PreparedStatement countStmt = conn.prepareStatement("SELECT count(uid) "  
	        + "FROM " + table + " WHERE mid>=0 and did=? and " + nameFilter + constraint );
	        countStmt.setString(1, device);
	        countStmt.setString(2, userArg);
	        // The date placeholders are bound at positions 3 and 4 only when the range clause was
	        // appended. Otherwise the statement has just two parameters.
	        if (constraint != null && constraint.length() > 0) {
	        	countStmt.setLong(3, dateStart);
	        	countStmt.setLong(4, dateEnd); 
	        }
	        ResultSet countRS = countStmt.executeQuery();
	        if (!countRS.next()) {
	        	throw new RuntimeException("Unable to get messages count");
	        }
	        final long count = countRS.getLong(1);
	        countRS.close();
	        countStmt.close();
	        
	        
	        // Stays null for voicemail, and also for text threads where no account value yields a
	        // non-empty name.
	        String devAccounts = null;
	        switch (Kind.softwareKind) {
			case TEXTMESSAGE:
				PreparedStatement prep = conn.prepareStatement(
						"SELECT account FROM txt WHERE mid>=0 and did=? and " 
				    + nameFilter + constraint + " GROUP BY account");
				
				prep.setString(1, device);
				prep.setString(2, userArg);
				if (constraint != null && constraint.length() > 0) {
		        	prep.setLong(3, dateStart);
		        	prep.setLong(4, dateEnd); 
		        }
			    ResultSet acctsR = prep.executeQuery();
			    // TreeSet both removes duplicate names and sorts them, so the joined summary is
			    // alphabetical.
			    Set<String> bigAccts = new TreeSet<>();
			    while (acctsR.next()) {
			    	String regAcct = acctsR.getString(1);
			    	if (regAcct == null) {
			    		continue;
			    	}
			    	// Only the text after the first colon is kept, trimmed. For example, "a:  b c
			    	// " yields "b c". Values with no colon, or with nothing after it, are dropped.
			    	String groomed[] = regAcct.split(":", 2);
			    	if (groomed.length == 2) {
			    		groomed[1] = groomed[1].trim();
			    		if (groomed[1].length() > 0) {
			    			bigAccts.add(groomed[1]);
			    		}			    		
			    	}
			    }
			    acctsR.close();
			    prep.close();
			    StringBuilder builder = new StringBuilder();
			    boolean first = true;
			    for (String acct : bigAccts) {
			    	if (!first) {
			    		builder.append(", ");
			    	}
			    	first = false;
			    	builder.append(acct);
			    }
			    if (builder.length() > 0) {
			    	devAccounts = builder.toString();
			    }
				break;
			default:
				break;
	        }
		
	        PreparedStatement prep;
	        switch (Kind.softwareKind) {
			case TEXTMESSAGE:
				prep = conn.prepareStatement("SELECT uid, did, other, incoming, date, msg, preview, picture, orig_mid, chat_sender, service FROM txt " +
						"WHERE mid>=0 and did=? and " + nameFilter + constraint + " ORDER BY date " + (isReverseDateOrder ? "ASC" : "DESC"));
				break;
			case VOICEMAIL:
				prep = conn.prepareStatement("SELECT uid, did, other, date, audio, duration FROM vm where " +
						"mid>=0 and did=? and " + nameFilter + constraint + " ORDER BY date " + (isReverseDateOrder ? "ASC" : "DESC"));
		        break;
			default:
				throw new RuntimeException("unable to get messages from this type of program");
			}
	        prep.setString(1, device);
	        prep.setString(2, userArg);
	        if (constraint != null && constraint.length() > 0) {
	        	prep.setLong(3, dateStart);
	        	prep.setLong(4, dateEnd); 
	        }
		    final ResultSet messages = prep.executeQuery();
		    
		    // A final copy is needed so the anonymous iterator class can capture the local value.
		    final String devAccounts_f = devAccounts;
			return new ResourceIterator<PDB.Message>() { 
				
		    	// needsNextCall records whether the cursor still has to be advanced for the next
		    	// element. stillMore keeps the last result of messages.next(), so repeated hasNext
		    	// calls never skip a row.
		    	private boolean needsNextCall = true;
		    	private boolean stillMore = true;

				@Override
				public String getDeviceAccounts() {
					return devAccounts_f;
				}
				
				@Override
				public boolean hasNext() {
					try {
						// The cursor moves at most once between two next() calls. The row it lands
						// on is consumed by the following next().
						if (needsNextCall) {
							stillMore = messages.next();
							needsNextCall = false;
						}
						return stillMore;
					} catch (SQLException ex) {
						throw new RuntimeException(ex);
					}
				}

				@Override
				public PDB.Message next() {
					try {
						// stillMore starts true, so the first next() without a preceding hasNext()
						// still advances the cursor itself.
						if (!stillMore) {
							throw new RuntimeException("Tried to next when hasNext returned false");
						}
						// the user may have not called hasNext, so if
						// they didn't, go ahead and move the cursor (think java style iterations)
						// if they did call hasNext this will NOT get executed
						if (needsNextCall) {
						    if (!messages.next()) {
						    	throw new RuntimeException("Tried to next when there was no next");
						    }
						}
						// reset the call to next
						needsNextCall = true;
						// we have already called messages.next so go ahead and get values
						
						switch (Kind.softwareKind) {
						case TEXTMESSAGE:
							PDB.Message m = new PDB.Message();
							m.uid = messages.getLong(1);
							m.device = String.valueOf(messages.getLong(2));
							m.name = messages.getString(3);
							m.incoming = messages.getBoolean(4);
							String service = messages.getString(11);
							// Only the exact value "SMS" maps to SMS. A null or any other service
							// string maps to the other service constant.
							m.service = service != null && service.equals("SMS") ? PDB.Message.MessageService.SMS : PDB.Message.MessageService.iMessage;
							// The raw date column is passed unconverted, and PDB.setDate does any
							// conversion.
							PDB.setDate(m, messages.getLong(5));
							m.message = SqliteJDBC.getEmojiSafeString(messages, 6);
							m.preview = messages.getString(7);
							m.picture = messages.getString(8);
							// When the stored preview path names an existing non-directory file,
							// the path is replaced by the same file name inside the app directory.
							// Otherwise the stored string is kept as is.
							if (m.preview != null && m.preview.length() > 0) {
								File prevF = new File(m.preview);
								if (prevF != null && !prevF.isDirectory() && prevF.exists()) {
									m.preview = PDB.getDecipherAppDir() + File.separator + prevF.getName();
								}
							}
							if (m.picture != null && m.picture.length() > 0) {
								File partF = new File(m.picture);
								if (partF != null && !partF.isDirectory() && partF.exists()) {
									m.picture = PDB.getDecipherAppDir() + File.separator + partF.getName();
								} 
							}
							m.orig_mid = messages.getLong(9);
							// group chats are en masse messages, recipient may be either sender OR round table
							m.chat_sender = (m.name != null && m.name.indexOf('|') >= 0 ? messages.getString(10) : null );
							return m;
						case VOICEMAIL:
							PDBVM.VMMessage vmMessage = new PDBVM.VMMessage();
							vmMessage.uid = messages.getLong(1);
							vmMessage.device = String.valueOf(messages.getLong(2));
							vmMessage.name = messages.getString(3);
							// Voicemail dates are Unix seconds and are scaled to milliseconds for
							// Date.
							vmMessage.date = new Date(messages.getLong(4)*1000);
							vmMessage.setAudio(messages.getString(5));
							vmMessage.duration = messages.getLong(6);
							return vmMessage;
				        default:
				        	throw new RuntimeException("Don't know how to get message for this program.");
						}
					} catch (SQLException ex) {
						// The error is printed before it is wrapped, so the caller sees both the
						// console trace and the rethrown exception.
						System.out.println(ex);
						ex.printStackTrace();
						throw new RuntimeException(ex);
					}
				}
				
				@Override
				public void close() {
					try {
						// Closing the connection is the only cleanup the iterator does. Reading
						// after close() fails with an SQLException wrapped in a RuntimeException.
						conn.close();
					} catch (SQLException ex) {
						throw new RuntimeException(ex);
					}
				}
				@Override
				public long count() {
					// Returns the value counted when the iterator was built, not the number of
					// rows read so far.
					return count;
				}

				@Override
				public void remove() {
					// Removal is not supported, and any call throws.
					throw new UnsupportedOperationException("ah ah ah");				
				}
				
			};
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	private Comparator<PDB.Message> makeMessageComparer(final boolean isReverseDateOrder) {
		return new Comparator<PDB.Message>() {
			@Override
			public int compare(PDB.Message lh, PDB.Message rh) {
				long dt = Math.abs(lh.date.getTime()-rh.date.getTime());
				int dtComp;
				// the dates are within an hour, we'll assume they're related and respect orig_mid ordering
				if (dt < 60*60*1000 && lh.orig_mid >= 0 && rh.orig_mid >= 0 && Math.abs(lh.orig_mid-rh.orig_mid) < 5) {
					// exactly equal dates are treated as a tie
					if (dt == 0) {
						return 0;
					} else {
						long r = (lh.orig_mid - rh.orig_mid);
						dtComp = (r > 0 ? 1 : r < 0 ? -1 : 0);
					}
				} 
				// an hour or more apart, so just compare by date
				else {
					dtComp = (lh.date.compareTo(rh.date));
				}
				return isReverseDateOrder ? dtComp : (dtComp*-1);
			}
	
			public boolean equals(PDB.Message lh, PDB.Message rh) {
				return lh.date.equals(rh.date);
			}
		};
	}
	
	private class MessageCollection implements PDB.MessageProcessor {
		public ArrayList<PDB.Message> retVal = new ArrayList<>();
		@Override
		public void processMessage(PDB.Message message) {
			retVal.add(message);
			
		}
		
	}
	
	/**
	 * Keyed by device id plus short phone form. Entries are never removed, and default images for
	 * unmatched numbers are cached too, so a later phonebook change is not seen until the class
	 * reloads.
	 */
	private static HashMap<String,Image> lookupImageForContactCache = new HashMap<>();
	/**
	 * A null name and a group conversation return the shared default or group image at once,
	 * without a query or a cache entry. Otherwise the first phonebook row whose number ends in the
	 * short phone form supplies the image bytes, which Util.makeContactThumb turns into a
	 * thumbnail.
	 */
	public static Image lookupImageForContact(String deviceId, String name, Display display) {
		if (name == null) {
			return Util.getDefaultImage(display);
		}
		else if (Splitter.isGroupConvo(name)) {
			return Util.getGroupImage(display);
		}
		Image retVal;
		String nameShort = Util.getShortPhone(name);
		retVal = lookupImageForContactCache.get(deviceId + nameShort);
		if (retVal != null) {
			return retVal;
		}
		try {
			Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
			PreparedStatement prep = conn.prepareStatement("SELECT img FROM phonebook WHERE did=? AND number like ?");
			prep.setString(1, deviceId);
	        prep.setString(2, "%" + nameShort);
	        ResultSet r = prep.executeQuery();
		    // Only the first matching row is used. When several entries share the suffix, which
		    // one wins depends on SQLite's row order.
		    if (r.next()) {
		    	byte data[] = r.getBytes(1);
		    	if (data != null) {
		    		retVal = Util.makeContactThumb(data, display);
		    	}
		    }
		    // A missing row or a null img column both fall back to the default image, which is
		    // then cached under the same key.
		    if (retVal == null) {
		    	retVal = Util.getDefaultImage(display);
		    }
		    conn.close();
		    lookupImageForContactCache.put(deviceId+nameShort, retVal);
		    return retVal;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Keyed by device id, raw name and the includeNumber flag, so the two display formats of one
	 * number are cached separately.
	 */
	private static HashMap<String,String> lookupNameForContactCache = new HashMap<>();
	/**
	 * Resolves a number to a display string. It tries an exact phonebook match first and then a
	 * suffix match on the short phone form. The result combines name and organization, optionally
	 * followed by the number in parentheses, and the raw name is returned when nothing matches.
	 */
	public static String lookupNameForContact(String deviceId, String name, boolean includeNumber) {
		if (name == null) {
			return "unknown";
		} else if (Splitter.isGroupConvo(name)) {
			// Each '|'-separated member is resolved on its own, so members are cached individually
			// while the joined group string is not cached. For example, "a|b" becomes "A, B, " and
			// then has its trailing separator removed.
			StringTokenizer tok = new StringTokenizer(name, "|", false);
			StringBuilder b = new StringBuilder();
			String commaAndSpace = ", ";
			while (tok.hasMoreTokens()) {
				b.append(lookupNameForContact(deviceId, tok.nextToken(), includeNumber));
				b.append(commaAndSpace);
			}
			if (b.length() > commaAndSpace.length()) {
				b.delete(b.length()-commaAndSpace.length(), b.length());
			}
			return b.toString();
		}
		try {
			String key = deviceId + name + includeNumber;
			String cachedVal = lookupNameForContactCache.get(key);
			if (cachedVal != null) {
				return cachedVal;
			}
			
			Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
			PreparedStatement prep = conn.prepareStatement("SELECT name, organization FROM phonebook WHERE did=? AND number=?");
			prep.setString(1, deviceId);
	        prep.setString(2, name);
	        ResultSet r = prep.executeQuery();
		    if (!r.next()) {
		    	String nameShort = Util.getShortPhone(name);
		    	// The suffix query runs only when the short form differs. Otherwise r is still the
		    	// first result set, already past its end, and the next check fails again.
		    	if (!nameShort.equals(name)) {
		    		prep = conn.prepareStatement("SELECT name, organization FROM phonebook WHERE did=? AND number like ?");
		    		prep.setString(1, deviceId);
			        prep.setString(2, "%" + nameShort);
			        r = prep.executeQuery();
		    	}
		    	if (!r.next()) {
		    		conn.close();
				    // Unmatched numbers are cached as the raw name, so later calls skip both
				    // queries.
				    lookupNameForContactCache.put(key, name);
			    	return name;
		    	}
		    }

		    String rName = r.getString(1);
		    String rOrg = r.getString(2);
		    conn.close();
		    
		    // Blank name and organization values are treated as missing, so they neither add empty
		    // brackets nor count as a match.
		    if (rName != null) {
		    	rName = rName.trim();
		    	if (rName.length() == 0) {
		    		rName = null;
		    	}
		    }
		    if (rOrg != null) {
		    	rOrg = rOrg.trim();
		    	if (rOrg.length() == 0) {
		    		rOrg = null;
		    	}
		    }
		    // Worked cases with name "123" and includeNumber true: rName N with rOrg O gives "N
		    // [O] (123)", org only gives "O (123)", and neither gives just "123". The number
		    // suffix is added only when a contact actually matched.
		    StringBuilder bld = new StringBuilder();
		    boolean matchingContact = false;
		    if (rName != null) {
		    	matchingContact = true;
		    	if (rOrg != null) {
		    		bld.append(rName).append(" [").append(rOrg).append("]");
		    	} else {
		    		bld.append(rName);
		    	}
		    }
		    else if (rOrg != null) {
		    	matchingContact = true;
		    	bld.append(rOrg);
		    } else {
		    	bld.append(name);
		    }
		    if (includeNumber && matchingContact) {
		    	bld.append(" (").append(name).append(")");
		    }
		    String nameVal = bld.toString();
		    lookupNameForContactCache.put(key, nameVal);
		    return nameVal;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		
	}
	
	/**
	 * The path is built from PDB.decipherAppDir when the class initializes. The field is public
	 * and mutable, and both motion methods read it at call time.
	 */
	public static String motionDB = PDB.decipherAppDir + File.separator + "motion.sqlite";
	/**
	 * Flag bits tested against motion_activity.flags: STATIONARY is bit 0 (value 1) and AUTO is
	 * bit 3 (value 8).
	 */
	private static final int STATIONARY = 1;
	private static final int AUTO = (1 << 3);
	/**
	 * Creates the local motion table if needed, attaches the given file as schema "phone", and
	 * copies its motion_activity rows across. The UNIQUE (date, flags) constraint with INSERT OR
	 * IGNORE keeps the first row for each pair. Re-importing the same file therefore adds nothing,
	 * and a row that differs only in confidence is dropped.
	 */
	public static void integrateMotionDB(File toIntegrate) {
		try {
	        Connection conn = SqliteJDBC.connectToDB(motionDB);
	        PreparedStatement prep = conn.prepareStatement(
	        		"CREATE TABLE IF NOT EXISTS motion_activity ("
	        	+   "    date integer,"
		        +   "    flags integer,"
		        +   "    confidence integer,"
		        +   "    UNIQUE (date, flags))");
		    prep.execute();
		    prep.close();
		    prep = conn.prepareStatement("ATTACH DATABASE ? AS phone");
		    prep.setString(1, toIntegrate.getAbsolutePath());
		    prep.execute();
		    prep.close();
		
		    prep = conn.prepareStatement(
		    		"INSERT OR IGNORE INTO motion_activity (date, flags, confidence) " +
		    		"SELECT date, flags, confidence FROM phone.motion_activity");
		    prep.execute();
		    prep.close();
		
		    conn.close();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Prints HTML list markup to standard output for each drive found between dateStart and
	 * dateEnd. Both bounds are compared directly with motion_activity.date and must use that
	 * table's date scale.
	 */
	public static void generateMotionPage(String deviceId, long dateStart, long dateEnd) {
		// open the motion database, and the phone database so we can list the messages sent while
		// driving; both are closed at the end, with their statements
		try (Connection moConn = SqliteJDBC.connectToDB(motionDB);
				Connection phoneConnection = SqliteJDBC.connectToDB(MessagesDict.getDatabaseFile())) {
	        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	        
	        PreparedStatement getMsgs = phoneConnection.prepareStatement(
	        		"SELECT other, msg, date FROM txt WHERE did=? AND date >= ? and date <= ? AND incoming=0 ORDER BY date");
	        PreparedStatement prep = moConn.prepareStatement("SELECT date, flags FROM motion_activity WHERE date <= ? AND date >= ? ORDER BY DATE ASC");
	        prep.setLong(1, dateEnd);
	        prep.setLong(2, dateStart);
	        ResultSet r = prep.executeQuery();
			long timeDate = 0;
			boolean driving = false;
			boolean stationary = false; 
			long timeDateImessage = 0;
			while (r.next()) {
				long flg = r.getLong(2);
				// Motion dates use the same offset scale as txt dates. Adding the constant back
				// and multiplying by 1000 gives Unix milliseconds for formatting.
				long dr = (r.getLong(1)+978307200)*1000;
				// This is a two-state machine. While not driving, rows wait for the AUTO bit to
				// mark a drive start. While driving, the STATIONARY bit toggles pause and resume,
				// and a row without AUTO ends the drive.
				if (!driving) {
					if ((flg & AUTO) != 0) {
						driving = true;
						timeDate = dr;
						// The raw, unconverted start date is kept so it can bound the txt query
						// directly, since txt stores dates on the same scale.
						timeDateImessage = r.getLong(1);
						stationary = (flg & STATIONARY) != 0;
						System.out.println("<ul class=\"list-group\">");
						System.out.println("\t<li class=\"list-group-item\">Started Driving " + df.format(new Date(timeDate)) + (stationary ? " Stationary " : "") + "</li>");
					}
				} else {
					// A Pause line is printed for every stationary row during a drive, while
					// Resume is printed only on the change back. For example, flags 9, 8, 1 print
					// Started…Stationary, then Resume, then Pause followed by Stopped.
					if ((flg & STATIONARY) != 0) {
						stationary = true;
						System.out.println("\t<li class=\"list-group-item\">Pause Driving " + df.format(new Date(dr)) + "</li>");
					} else {
						if (stationary) {
							stationary = false;
							System.out.println("\t<li class=\"list-group-item\">Resume Driving " + df.format(new Date(dr)) + "</li>");
						}
					}
					if ((flg & AUTO) == 0) {
						System.out.println("\t<li class=\"list-group-item\">Stopped Driving " + df.format(new Date(dr)) + "</li>");
						// Lists outgoing messages (incoming=0) whose dates fall inclusively
						// between the drive's first AUTO row and the row that ended it, oldest
						// first.
						getMsgs.setString(1, deviceId);
						getMsgs.setLong(2, timeDateImessage);
						getMsgs.setLong(3, r.getLong(1));
						ResultSet msg = getMsgs.executeQuery();
						while (msg.next()) {
							String msgTxt = SqliteJDBC.getEmojiSafeString(msg, 2);
							String name = lookupNameForContact(deviceId, msg.getString(1), false);
							long msgDate = (msg.getLong(3)+978307200)*1000;
							System.out.println("\t<li class=\"list-group-item list-group-item-danger\">Message sent to :" + name + " at " + df.format(new Date(msgDate)) + "<br/><br/>" + msgTxt + "</li>");
						}
						System.out.println("</ul>");
						driving = false;
					}
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

	}
	
	/**
	 * Works only for text messages. It finds the recipient's picture messages that still lack a
	 * preview and writes a thumbnail file of at most 100x100 for each. Each success is recorded in
	 * the preview column, and the progress bar is advanced through Splitter.
	 */
	public static void generateThumbsForRecipientAndDevice(String recipient, String device, final ProgressBar bar) {
		System.out.println("WERE DOING THUMBS");
		try {
			if (Kind.softwareKind != Kind.SoftwareKind.TEXTMESSAGE) {
				System.out.println("No thumbs in not DTM");
				return;
			}
	        Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
	        String userArg = recipient;
	        String nameFilter = "other=?";
	        String phoneNum = Util.getShortPhone(recipient);
	        // Uses the same suffix matching and group exclusion as getMsgItrForRecipientAndDevice,
	        // so thumbnails are built for exactly the rows that thread shows.
	        if (phoneNum != null && !phoneNum.equals(recipient)) {
	        	nameFilter = "other LIKE ? AND other NOT LIKE '%|%'";
	        	userArg = "%" + phoneNum;
	        }
	        // Prepared once and reused for every successful thumbnail while the selecting result
	        // set is still being read.
	        PreparedStatement setThumbPrep = conn.prepareStatement("UPDATE txt SET preview=? WHERE uid=?");
	        PreparedStatement countStmt = conn.prepareStatement("SELECT count(*) "
	        + "FROM txt WHERE mid>=0 and did=? and " + nameFilter + " and picture IS NOT NULL and (preview IS NULL OR preview=='')");
	        countStmt.setString(1, device);
	        countStmt.setString(2, userArg);
	        ResultSet countRS = countStmt.executeQuery();
	        int count = 0;
	        if (countRS.next()) {
	        	count = countRS.getInt(1);
	        } else {
	        	throw new RuntimeException("Unable to get messages count");
	        }
	        countRS.close();
	        countStmt.close();
	        // The bar maximum equals the number of rows that still need a preview, so progress
	        // reaches count only if every row is visited.
	        Splitter.setProgressBarMax(bar, count);
	
	        PreparedStatement pic = conn.prepareStatement("SELECT uid, picture FROM txt " +
	        	"WHERE mid>=0 and did=? and " + nameFilter + " and picture IS NOT NULL and (preview IS NULL OR preview=='')");
	        pic.setString(1, device);
	        pic.setString(2, userArg);
		    final ResultSet messages = pic.executeQuery();
		          
		    int i = 0;
		    while (messages.next()) {
		    	try {
			    	// The bar is updated before the work, with 0 for the first row, so it shows
			    	// rows started rather than rows finished.
			    	Splitter.updateProgressBar(bar, i++);
					final String picPath = messages.getString(2);
					long uid = messages.getLong(1);
					System.out.println("original is: " + picPath);
					String thumbPath = PDB.uniqueDecipherFile("zdmthumb", "jpg");
					final File f = new File(thumbPath);
					         // syncExec runs the resize on the display thread and blocks until it
					         // returns, so f is complete or deleted by the time the size check
					         // below runs.
					         bar.getDisplay().syncExec(new Runnable() {
					        	@Override
					        	public void run() {
					        		try {
				        				// Thumbnailator keeps the aspect ratio, so the output fits
				        				// within 100x100 rather than being stretched to it.
				        				Thumbnails.of(new File(picPath)).size(100,100).toFile(f);
								    }
								    catch (Exception ex) {
								    	// unreadable pictures are skipped
				        		}
				        		catch (OutOfMemoryError e) {
								    	// Running out of memory leaves no usable file, so any
								    	// partial output is removed and the check below skips the
								    	// row.
								    	System.out.println("****OOOM on image " + picPath);
								    	if (f.exists()) {
								    		f.delete();
								    	}
								    }
								 }
					        });
						    // A missing or zero-length output is deleted and the row skipped. Its
						    // preview stays empty, so the next run selects the message again.
						    if (!f.exists() || f.length() <= 0l) {
						    	System.out.println("This was a failure: " + picPath);
						    	f.delete();
						    	continue;
						    }
							// The preview is stored as the full unique path. The iterator later
							// rewrites it to the app directory only if that file exists.
							setThumbPrep.setString(1, thumbPath);
							setThumbPrep.setLong(2, uid);
							setThumbPrep.executeUpdate();
		    	}
		        catch (Exception ex) {
		        	ex.printStackTrace();
		        }
		    }
		    messages.close();
		    pic.close();
		    setThumbPrep.close();
	        conn.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	
	 /**
	  * Decodes image 0 of the stream, keeping every n-th pixel in both directions, where n is from
	  * scaleSubsamplingMaintainAspectRatio. The listener is attached only for this read.
	  */
	 public static BufferedImage subsampleImage(javax.imageio.stream.ImageInputStream stream,
             int subsampledWidth,
             int subsampledHeight,
             javax.imageio.event.IIOReadProgressListener listener)
             throws IOException {

			     // Get the ImageReaders for this stream.
			     Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
			     ImageReader reader = null;
			     // Select the first entry that is not ignoring metadata.
			     while ( readers.hasNext( ) ) {
			         // The loop stops at the first reader that keeps metadata. If every reader
			         // ignores metadata, the last one found is used, and reader stays null only
			         // when there is none.
			         reader = readers.next( );
			         if ( !reader.isIgnoringMetadata( ) ) {
			           break;
			         }
			     }
			     if ( reader == null )
			       throw new IOException( "No reader available for supplied image stream." );
			     ImageReadParam param = reader.getDefaultReadParam( );
			     reader.setInput( stream );
			     int originalWidth = reader.getWidth( 0 );
			     int originalHeight = reader.getHeight( 0 );
			     Dimension originalDimension = new Dimension( originalWidth, originalHeight );
			     Dimension subsampledImageDimension = new Dimension( subsampledWidth, subsampledHeight );
			     long subsamplingRate = scaleSubsamplingMaintainAspectRatio( originalDimension, subsampledImageDimension );
			     param.setSourceSubsampling( (int)subsamplingRate,
			                                 (int)subsamplingRate,
			                                 0,
			                                 0 );
			     // removeAllIIOReadProgressListeners detaches every listener on the reader, not
			     // just the one added here.
			     reader.addIIOReadProgressListener( listener );
			     BufferedImage subsampledImage = reader.read( 0, param );
			     reader.removeAllIIOReadProgressListeners( );
			     return ( subsampledImage );
			 }
	 
	 /**
	  * The width decides the rate whenever it is larger than the target, and the height is used
	  * only otherwise. Examples: 1000x800 to 100x100 gives 10, width 250 to 100 gives
	  * Math.round(2.5)=3, and 90x500 to 100x100 gives 5. An image no larger in either dimension
	  * gives 1.
	  */
	 public static long scaleSubsamplingMaintainAspectRatio(Dimension originalDimensions,
			    										   Dimension subsampledDimensions) {
			 long subsamplingRate = 1;
			 subsamplingRate = ( ( originalDimensions.getWidth( ) > subsampledDimensions.getWidth( ) ) ? Math.round( originalDimensions.getWidth( ) / subsampledDimensions.getWidth( ) ) : ( originalDimensions.getHeight( ) > subsampledDimensions.getHeight( ) ) ? Math.round( originalDimensions.getHeight( ) / subsampledDimensions.getHeight( ) ) : 1 );
			 return ( subsamplingRate );
	 }
	
	/**
	 * Pairs a found message with a display name. getPhotoSearch fills only the message and leaves
	 * partyName null.
	 */
	public static class SearchResult {
		public PDB.Message m;
		public String partyName;
		
		public SearchResult(PDB.Message _m, String _partyName) {
			m = _m;
			partyName = _partyName;
		}
	}

	/**
	 * Returns picture messages for the device in the 31 days that start at cal's day, newest
	 * first, with ties ordered by orig_mid descending. Only hours and minutes of cal are zeroed,
	 * and that change is made to the caller's object. Kinds other than text messages throw.
	 */
	public static ArrayList<SearchResult> getPhotoSearch(String device, Calendar cal) {
		if (device == null) {
			throw new RuntimeException("PhotoSearch with null device selection");
		}
		ArrayList<SearchResult> matches = new ArrayList<>();
		try {
	        String sql = null;
	        String table = null;
	        
	        cal.set(Calendar.HOUR_OF_DAY, 0);
        	cal.set(Calendar.MINUTE, 0);
	        long dateStart = 0;
	        long dateEnd = 0;
	        switch (Kind.softwareKind) {
			case TEXTMESSAGE:
	        	dateStart = (cal.getTimeInMillis()/1000 - 978307200);
	        	// The window spans 31*86400 = 2,678,400 seconds, and both ends are inclusive in
	        	// the query.
	        	dateEnd = dateStart + (31*24*60*60); // 31 days of seconds
				table = "txt";
				break;
			
			default:
				throw new RuntimeException("Not a query for other apps");
			}
	        
	        Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
	        sql = "SELECT uid, did, incoming, " +
	        		"other, preview, picture, date FROM " + table + " WHERE mid>=0 and did=? and date >= ? AND date <= ? "
	        		+ "AND picture is not null ORDER BY date DESC, orig_mid DESC";
	        
	        PreparedStatement prep = conn.prepareStatement(sql);
	        prep.setString(1, device);
	        prep.setLong(2, dateStart);
	        prep.setLong(3, dateEnd);
	        ResultSet r = prep.executeQuery();
	        while (r.next()) {
	        	PDB.Message m = new PDB.Message();
	        	SearchResult sr = new SearchResult(m, null);
				m.uid = r.getLong(1);
				m.device = String.valueOf(r.getLong(2));
				
				m.name = r.getString(4);
				m.incoming = r.getBoolean(3);
				PDB.setDate(m, r.getLong(7));
				m.preview = r.getString(5);
				m.picture = r.getString(6);
				// Applies the same path rewriting as the message iterator, so preview and picture
				// paths point into the app directory when the stored files exist.
				if (m.preview != null && m.preview.length() > 0) {
					File prevF = new File(m.preview);
					if (prevF != null && !prevF.isDirectory() && prevF.exists()) {
						m.preview = PDB.getDecipherAppDir() + File.separator + prevF.getName();
					}
				} 
				if (m.picture != null && m.picture.length() > 0) {
					File partF = new File(m.picture);
					if (partF != null && !partF.isDirectory() && partF.exists()) {
						m.picture = PDB.getDecipherAppDir() + File.separator + partF.getName();
					} 
				}
				matches.add(sr);
	        }
	        r.close();
	        prep.close();
	        conn.close();
	        return matches;
	    } catch (Exception ex) {
	        throw new RuntimeException(ex);
	    }
	}
}
