/*
 * Holds a plist data value as Base64 text taken from a DOM Text node, keeping that text in a
 * temporary file rather than in memory. The constructor copies the text into the file and records
 * its path. getBase64EncodedData reads the whole file back as UTF-8. toXML splits that text into
 * indented lines, while writeXML streams the file straight to a Writer.
 */
package com.dd.plist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Text;

public class NSDataLarge extends NSData {

    // The Base64 text is kept in a temporary file instead of in memory
    private String tmpFilePath;

    public NSDataLarge(Text xmlText) throws IOException {
        // The superclass only gets an empty array; the content exists solely in the file named by
        // tmpFilePath.
        super(new byte[0]);
        File tmpFile = File.createTempFile("bytes", ".bin");
        // The file is removed only when the JVM exits normally, so it stays readable for the whole
        // life of this object.
        tmpFile.deleteOnExit();

        FileWriter fw = new FileWriter(tmpFile);
        int len = xmlText.getLength();
        int chunkSize = 1024;
        // Copies the text in slices of at most 1024 characters; for a length of 2500 the slices
        // start at 0, 1024 and 2048, the last one 452 long.
        for (int i=0; i < len; i+=chunkSize) {
            fw.write(xmlText.substringData(i, Math.min(len-i, chunkSize)));
        }

        fw.close();

        tmpFilePath = tmpFile.getAbsolutePath();
    }

    @Override
    public byte[] bytes()  {
        throw new UnsupportedOperationException("Do I need to implement this?");
    }

    @Override
    public int length()  {
        throw new UnsupportedOperationException("Do I need to implement this?");
    }

    @Override
    public void getBytes(ByteBuffer buf, int range) {
        throw new UnsupportedOperationException("Do I need to implement this?");
    }

    @Override
    public void getBytes(ByteBuffer buf, int fromIndex, int toIndex) {
        throw new UnsupportedOperationException("Do I need to implement this?");
    }

    @Override
    public String getBase64EncodedData() {
        try {
            FileInputStream fis = new FileInputStream(tmpFilePath);
            // Loads the entire file into a single String, so the full text is in memory for the
            // duration of this call.
            String content = IOUtils.toString(fis, Charset.forName("UTF-8"));
            fis.close();
            return content;
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        throw new UnsupportedOperationException("Do I need to implement this?");
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException("Do I need to implement this?");
    }

    @Override
	void toXML(StringBuilder xml, int level) {
		indent(xml, level);
		xml.append("<data>");
		xml.append(NSObject.NEWLINE);
		
		// Each stored line is indented one level deeper than the tags; split drops trailing empty
		// strings but keeps empty lines in the middle.
		for (String line : this.getBase64EncodedData().split("\n")) {
			indent(xml, level + 1);
			xml.append(line);
			xml.append(NSObject.NEWLINE);
		}
		
		indent(xml, level);
		xml.append("</data>");
	}
	
    /**
     * Unlike toXML, the text is copied verbatim without re-indenting, so the closing tag follows
     * whatever the stored text ends with.
     */
    void writeXML(Writer writer, int level) throws IOException {
		writer.write("\t".repeat(level));
		writer.write("<data>");
		writer.write(NSObject.NEWLINE);
		
        // Streams the stored Base64 text straight from the temporary file
        FileInputStream fis = new FileInputStream(tmpFilePath);
        try {
            IOUtils.copy(fis, writer, Charset.forName("UTF-8"));
        } finally {
            fis.close();
        }
		
		writer.write("\t".repeat(level));
		writer.write("</data>");
	}
	
	@Override
	void toBinary(BinaryPropertyListWriter out) throws IOException {
	    throw new UnsupportedOperationException("Do I need to implement this?");
	}
	
	@Override
	protected void toASCII(StringBuilder ascii, int level)  {
        throw new UnsupportedOperationException("Do I need to implement this?");
	}
	
	
	@Override
	protected void toASCIIGnuStep(StringBuilder ascii, int level)  {
        throw new UnsupportedOperationException("Do I need to implement this?");
	}
}
