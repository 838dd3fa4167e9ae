/*
 * Validates license codes locally, talks to a license server to register a code, list or count its
 * activations and look it up, and checks a signature over a code and device without any network
 * traffic. Each server call first passes the code through check and returns early on failure. It
 * then sends its filtered fields, joined by colons when there are several, through request over
 * UDP. Only a SocketTimeoutException from that attempt makes it retry the same command and
 * argument through request_http. The command byte chooses the operation on both transports.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class License
{
   /**
    * Gates the extra logging in request_http only; the other println calls in this class print
    * unconditionally.
    */
   private static boolean LICK_DEBUG = true;

   // base32 alphabet used for the checksum part of a license code
   private static byte[] b32 = "0123456789ABCDEFGHKMNPQRSTUVWXYZ".getBytes();
   
   /**
    * Linear search of the alphabet, giving 0 to 31 for a listed byte and 33 for any byte outside
    * it.
    */
   private static int findB32 (byte b) {for (int i = 0;i < b32.length;i ++) if (b == b32[i]) return i; return 33;}
   /**
    * Digits are read from the end back to ofs, shifting the total left 5 bits before each OR, so
    * the last byte is most significant: "10" decodes to 1 and "01" to 32, and six digits fill 30
    * bits.
    */
   private static int fromB32 (byte[] b2b, int ofs) {int os = 0; 
                                for (int i = b2b.length - 1;i >= ofs;i --) os = (os << 5) | findB32(b2b[i]); return os;}

   /**
    * Uses the FNV-1a offset basis and prime over the first len bytes, then keeps the low 30 bits
    * so the hash can equal a six-digit base32 value from fromB32.
    */
   private static int fnv32 (byte[] b8, int len)
   {
      int _os  = 0x811C9DC5, _len = len, _i;
      for (_i = 0; _i < _len; _i++)
         _os = ((_os ^ b8[_i]) * 0x01000193);
      return _os & 0x3FFFFFFF;
   }
   
   
   
   // //////////////////////////////////////////////////////////////////////

   private static boolean _skipDatagram = false;
   
   /**
    * Sends one command datagram up to five times and returns the reply payload after its 4-byte
    * header, or null on an error reply or no matching reply; it throws SocketTimeoutException only
    * when all five attempts threw.
    */
   private static byte[] request (String ip, byte cmd, String arg) throws UnknownHostException, SocketException, IOException, SocketTimeoutException  
   {
	   // Fails with the same exception type as a full timeout, so callers skip straight to their
	   // HTTP fallback.
	   if (_skipDatagram) throw new SocketTimeoutException("Previous attempts timed out on every try, so skip this.");
	   
      InetAddress _host = InetAddress.getByName(ip);
      // The "XNNN" and "Z" characters only reserve room: the header becomes command, attempt index
      // and a little-endian length, and the trailer becomes a zero byte, so arg "AB" gives 7 bytes
      // with length 3.
      byte[] b = ("XNNN" + arg + "Z").getBytes(), ans = null;
      b[0] = cmd; b[1] = 0;
      b[2] = (byte)(b.length - 4);
      b[3] = (byte)((b.length - 4) >> 8);
      b[b.length - 1] = 0;
      // The packet is built over b, so later writes into b change what each send transmits.
      DatagramPacket _pkt = new DatagramPacket(b, b.length, _host, 0x2020);
      byte[] b2 = new byte[2048];
      DatagramPacket _pkt2 = new DatagramPacket(b2, b2.length);
      DatagramSocket _dgs = new DatagramSocket();
      // Each attempt waits up to 4 seconds for a reply, so five silent attempts take about 20
      // seconds.
      _dgs.setSoTimeout(4000);
      _dgs.setBroadcast(false);
      int strikes = 0;
      // A matching reply starts with the command minus 32, so command 115 expects first byte 83.
      byte cmd2 = (byte)(cmd - 32);
      
      int len = 0;
      for (int i = 0;i < 5;i ++) {
         try {
            // Stamps the attempt number 0 to 4 into header byte 1 before each send.
            b[1] = (byte)i;
            System.out.println("datagram sending: " + new String(_pkt.getData()));
            _dgs.send(_pkt);
            _dgs.receive(_pkt2);
            System.out.println("datagram response: " + new String(_pkt2.getData()));
            // Replies shorter than the 4-byte header are ignored and retried without counting a
            // strike.
            int plen = _pkt2.getLength() - 4;
            if (plen < 0) continue;
            System.out.println("b2: " + new String(b2) + " b2[0]: " + b2[0]);
            if (b2[0] == cmd2) {
               System.out.println("" + "b2[3] = " + b2[3] + "\nb2[3] << 8 =" + (b2[3] << 8) + "\nb2[2] = " + b2[2]);
               // Masking each byte stops sign extension: b2[2] = -56 (0xC8) and b2[3] = 1 give 256
               // + 200 = 456, and a length that disagrees with the datagram size discards the
               // reply.
               len = ((b2[3] & 0x00FF) << 8) + (b2[2] & 0x00FF);
               System.out.println("len: " + len + ", plen: " + plen);
               if (len != plen) {len = 0; continue;}
               break;
            }
            else if (b2[0] == 69) 
            {
            	// An error reply ends the loop with len 0, so the method returns null instead of
            	// throwing.
            	len = 0;
            	break; //we got some kind of error response, so we know what we are going to get, so...
            }
         }
         catch (SocketTimeoutException _re) 
         {
        	 System.out.println("Timeout exception: " + _re);
        	 // Only thrown exceptions count as strikes; replies with an unexpected first byte
        	 // retry without a strike, so five of those end in null, not an exception.
        	 ++strikes;
         }
         catch (Exception e)
         {
        	 System.out.println("Some other exception: " + e);
         	 ++strikes;
         }
      }
      _dgs.close();
      if (len > 0) {
         ans = new byte[len];
         System.arraycopy(_pkt2.getData(), 4, ans, 0, len);
      }
      else if (strikes >= 5)
    	  throw new SocketTimeoutException("Timed out on every attempt.");
      return ans;
   }
   
   // ////////////////////////////////////////////////////////////////
   // BACKUP over http
   
   
   private static byte[] request_http (String ip, byte cmd, String arg) throws MalformedURLException, IOException 
   {
	   // The encoded argument becomes the whole query string, with colons percent-encoded.
	   String arg1 = URLEncoder.encode(arg, "UTF-8");
       URL url = null;
       // Commands 115, 99 and 119 map to the sign, check and show paths; any other command leaves
       // url null and the method returns null.
       if (cmd == 115)
           url = new URL("http://" + ip + "/lickc/sign?" + arg1);
       else if (cmd == 99)
           url = new URL("http://" + ip + "/lickc/check?" + arg1);
       else if (cmd == 119)
    	   url = new URL("http://" + ip + "/lickc/show?" + arg1);

       if (url != null) {
           if (LICK_DEBUG)
               System.out.println("Request HTTP URL is " + url);
           InputStream istr = null;
           try {
               if (istr == null)
               {
                   istr = url.openConnection().getInputStream();
                   System.out.println("Request HTTP input stream " + istr);
               }
           } catch (ConnectException ce) {
               if (LICK_DEBUG) {
                   System.out.println("Connection exception during request_http" + ce);
                   ce.printStackTrace(); 
               }
             
               // A refused connection yields null, while any other failure while opening is
               // rethrown wrapped in a RuntimeException.
               return null;
           } 
           catch (Exception e) {
               if (LICK_DEBUG) {
                   System.out.println(e);
                   e.printStackTrace();
               }
               throw new RuntimeException(e);
           }
           byte buf[] = new byte[256];
           int pos = 0, read = 0;
           // Reads until end of stream, doubling the buffer whenever it fills: a 300-byte reply
           // fills 256, grows to 512, then reads the remaining 44.
           while ((read = istr.read(buf, pos, buf.length - pos)) > -1) {
               pos += read;
               if (pos >= buf.length) {
                   byte b2[] = new byte[buf.length * 2];
                   for (int i = 0;i < buf.length;i ++) b2[i] = buf[i];
                   buf = b2;
               }
           }
           istr.close();
           // Only command 115 is trimmed to the bytes read; other commands return the whole
           // buffer, with zero bytes after pos.
           if (cmd == 115) {
               byte b3[] = new byte[pos];
               for (int i = 0;i < pos;i ++) b3[i] = buf[i];
               buf = b3;
           }
           System.out.println("http got: " + new String(buf));
           return buf;
       }
       else return null;
   }
   
   
   
   // ///////////////////////////////////////////////////////////////////////////
   // processing args - colons separate the fields of a request, so replace them.
   
   private static String filterArg (String x) {return x.replace(':', '-');}
   
   
   // ///////////////////////////////////////////////////////////////////////////
   // checks the product code and checksum of a license code
   
  
    public enum CodeCheckResult { OK, GENERIC_FAIL, PRODUCT_CODE_MISMATCH };
	/**
	 * Treats the last 8 bytes as product byte, one further byte and a six-digit checksum; for a
	 * 20-byte code the product byte is index 12, the hash covers indices 0 to 13 and the checksum
	 * is indices 14 to 19.
	 */
	public static CodeCheckResult check (String licenseCode, byte expectedProdCode) {
	      byte[] b = licenseCode.getBytes();
	      
	      // Codes shorter than 8 bytes cannot hold the product byte and checksum.
	      if (b.length < 8)
	      {
	    	  return CodeCheckResult.GENERIC_FAIL;
	      }
	      
	      if (b[b.length - 8] != expectedProdCode)
	      {
	    	  return CodeCheckResult.PRODUCT_CODE_MISMATCH;
	      }
	      
	      // The hash spans everything before the checksum, including the product byte, so changing
	      // any of those bytes changes the expected checksum.
	      if (fnv32(b, b.length - 6) == fromB32(b, b.length - 6) )
	       return CodeCheckResult.OK; 
	      else return CodeCheckResult.GENERIC_FAIL;
	   }
	
	/////////////////////////////////////////////////////////
   
   public static Byte getProductCode (String licenseCode)
   {
	   // Reads the product byte from the same position check uses, without validating the
	   // checksum; returns null for codes under 8 bytes.
	   byte[] b = licenseCode.getBytes();
	   
	   if (b.length < 8)
	   {
		   return null;
	   }
	   
	   byte prodCode = b[b.length - 8];
	   
	   return new Byte(prodCode);
   }
   
   
   // ///////////////////////////////////////////////////////////////////////////
   // online registration
   
   public static byte[] register (String ip, String licenseCode, byte expectedProdCode, String productVersion, String productVariant) throws UnknownHostException, SocketException, IOException  
   {
      byte[] p = null;
      
      // A code failing check returns null before any network traffic.
      if (check(licenseCode, expectedProdCode) != CodeCheckResult.OK) return null;
      
      String productArgument = "";
      
      // Field order is license code, version, variant, with colons inside each field turned into
      // dashes so the separators stay unambiguous.
      productArgument = filterArg(licenseCode) + ":" + filterArg(productVersion) + ":" + filterArg(productVariant);
      
      try {
    	  p = request (ip, (byte)115, productArgument);
      }
      catch (SocketTimeoutException re)
      {
    	  // HTTP failures are printed and turned into null, but UDP errors other than a timeout
    	  // propagate to the caller.
    	  try {
    		  p = request_http(ip, (byte)115, productArgument);
    	  }
    	  catch (Exception e)
    	  {
    		  System.out.println(e);
    		  e.printStackTrace();
    		  return null;
    	  }
      }
      
      return p;
   }
   
   //OLD - these were cases in which product variant didn't exist
   
   public static byte[] registerOLD (String ip, String licenseCode, byte expectedProdCode, String productVersion) throws UnknownHostException, SocketException, IOException  
   {
      // Same flow as register without the variant field, except that exceptions from the HTTP
      // fallback propagate.
      byte[] p;
      
      if (check(licenseCode, expectedProdCode) != CodeCheckResult.OK) return null;
      
      try {
    	  p = request (ip, (byte)115, filterArg(licenseCode) + ":" + filterArg(productVersion));
      }
      catch (SocketTimeoutException re) 
      {
    	//backup plan: http if udp doesn't work
    	  p = request_http(ip, (byte)115, filterArg(licenseCode) + ":" + filterArg(productVersion));
      }
      return p;
   }
   
   
   public static ArrayList<String[]> getActivations (String ip, String licenseCode, byte expectedProdCode) throws UnknownHostException, SocketException, IOException  
   {
      byte[] p;
      // A failed code check gives an empty list, while a null server reply gives null, so callers
      // can tell the two apart.
      if (check(licenseCode, expectedProdCode) != CodeCheckResult.OK) 
      {
    	  System.out.println("getActivations code check failed.");
    	  return new ArrayList<String[]>();
      }
      try {
         System.out.println("" + "getActivations arg: " + filterArg(licenseCode));
         p = request (ip, (byte)119, filterArg(licenseCode));
      }
      catch (SocketTimeoutException re)
      {
    	  try {
    		  System.out.println("trying http as a backup for activation request");
    		  p = request_http(ip, (byte)119, filterArg(licenseCode));
    	  }
    	  catch (Exception e)
    	  {
    		  // HTTP fallback failures surface as unchecked exceptions, not null.
    		  throw new RuntimeException(e);
    	  }
      }
      
      if (p == null) {
    	  System.out.println("getActivations null response");
    	  return null;
      }
      ArrayList<String[]> ans = new ArrayList<String[]>();
      BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(p)));
      String line = in.readLine();
      while (line != null) {
    	 System.out.println("!getActivations line: " + line);
         // A "No Rows" line ends parsing; lines after it are ignored.
         if (line.trim().equals("No Rows")) {System.out.println("out of rows"); break;}
         boolean ok = true;
         // Each line must have at least 40 characters, since charAt throws on a shorter one, and a
         // line is kept only if those first 40 are lowercase letters or digits.
         for (int i = 0;i < 40;i ++) {
            char ch = line.charAt(i);
            if (!(Character.isLowerCase(ch) || Character.isDigit(ch))) {System.out.println("eliminated line" + line); ok = false; break;}
         }
         if (!ok) {System.out.println("Not useful");} 
         else {
        	 System.out.println("useful");
            // Splits at the first space into device name and serial number; a line with no space
            // is dropped.
            int spaceIdx = line.indexOf(" ");
            if (spaceIdx >= 0) {
               String deviceName = line.substring(0, spaceIdx);
               String serialNumber = line.substring(spaceIdx + 1);
               System.out.println("Adding device: " + deviceName +":"+ serialNumber);
               ans.add(new String[] {deviceName, serialNumber });
            }
         }
         line = in.readLine();
      }
      System.out.println("$@#$@#@$#$");
      in.close();
      return ans;
   }

   public static int remainingActivations (String ip, String licenseCode, byte expectedProdCode) throws UnknownHostException, SocketException, IOException  {
      byte[] p;
      // Returns 0 for a failed code check, a null reply, a short line or unparsable numbers, so 0
      // does not prove the count was read.
      if (check(licenseCode, expectedProdCode) != CodeCheckResult.OK) return 0;
      try {
         p = request (ip, (byte)119, filterArg(licenseCode));
      }
      catch (SocketTimeoutException x)
      {
         p = request_http(ip, (byte)119, filterArg(licenseCode));
      }
      if (p == null) { System.out.println("Remaining activations null response"); return 0; }
      BufferedReader in = new BufferedReader(new InputStreamReader(
            new ByteArrayInputStream(p)));
      String line = in.readLine();
      int ans = 0;
      while (line != null) {
         System.out.println("remainingActivations line: " + line);
         // Matches against the unfiltered code, and a later matching line overwrites an earlier
         // one's result.
         if (line.startsWith(licenseCode)) {
            StringTokenizer st = new StringTokenizer(line, " ");
            if (st.countTokens() < 4) ans = 0;
            else {
               // Skips the first token and subtracts the third from the second: "CODE 10 4 x"
               // gives 6.
               st.nextToken();
               String s1 = st.nextToken();
               String s2 = st.nextToken();
               try {
                  int i1 = Integer.parseInt(s1), i2 = Integer.parseInt(s2);
                  ans = i1 - i2;
               }
               catch (NumberFormatException e) { System.out.println(e); ans = 0; }
            }
         }
         line = in.readLine();
      }
      in.close();
      return ans;
   }

   public static String lookup (String ip, String licenseCode, byte expectedProdCode) throws UnknownHostException, SocketException, IOException  
   {
      byte[] p;
      if (check(licenseCode, expectedProdCode) != CodeCheckResult.OK) return null;
     
      try {
          // Command 99 maps to the check path when the HTTP fallback is used.
          p = request (ip, (byte)99, filterArg(licenseCode));
         }
         catch (SocketTimeoutException x)
         {
            p = request_http(ip, (byte)99, filterArg(licenseCode));
         }
      
      // The reply bytes are decoded with the platform default charset.
      if (p != null) return new String(p);
      else return null;
   }
   
   
   // ///////////////////////////////////////////////////////////////////////////
   // verifying the signature over the license code and device
   
   public static boolean verify (String licenseCode, byte expectedProdCode, String device, byte[] sig) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException 
   {
	   
	   
       // Works without network traffic, so it can run when the server is unreachable.
       if (check(licenseCode, expectedProdCode) != CodeCheckResult.OK) return false;
       
       if (sig == null) return false;
       
       for (int x = 0; x < sig.length; x++) System.out.print(sig[x] + " ");
       
       System.out.println();
         
       /// verify the signature.
      
       DecipherKey vfy = new DecipherKey();
      
       Signature lookFor = Signature.getInstance("SHA1withRSA");
       
       lookFor.initVerify(vfy);
               
       // The signed message must match byte for byte: the filtered code, a colon and the filtered
       // device name, encoded with the default charset.
       lookFor.update((filterArg(licenseCode) + ":" + filterArg(device)).getBytes());
       boolean passes = lookFor.verify(sig);
       System.out.println("verify (no network comm) passed: " + passes);
       return passes;
   }
}
