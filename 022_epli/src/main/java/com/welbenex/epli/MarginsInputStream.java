package com.welbenex.epli;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

// Process margins
public class MarginsInputStream extends FilterInputStream {

  private static Charset DefaultCharset = Charset.defaultCharset();
  private Charset inputCharset;
  private int fixedWidth;
  private int charCount;
  private int column;
  private String currentFileName;
  private EPLICompiler.MODES listingType;
  private byte[] pending;
  private int pendingPos;


  public MarginsInputStream(String fn, Charset inputCharset, int fixedWidth, EPLICompiler.MODES listingType) throws FileNotFoundException {
    super(new FileInputStream(fn));
    currentFileName = (new File(fn)).getName();
    this.inputCharset = inputCharset;
    this.fixedWidth = fixedWidth;
    column = 1;
    charCount = fixedWidth;
    this.listingType = listingType;
    startListing();
  }

  public MarginsInputStream(String fn, EPLICompiler.MODES listingType) throws FileNotFoundException {
    super(new FileInputStream(fn));
    currentFileName = (new File(fn)).getName();
    this.inputCharset = DefaultCharset;
    this.fixedWidth = 0;
    column = 1;
    charCount = 0;
    this.listingType = listingType;
    startListing();
  }

  public MarginsInputStream(InputStream is, Charset inputCharset, int fixedWidth, EPLICompiler.MODES listingType) throws FileNotFoundException {
    super(is);
    currentFileName = EPLICompiler.CurrentName;
    this.inputCharset = inputCharset;
    this.fixedWidth = fixedWidth;
    column = 1;
    charCount = fixedWidth;
    this.listingType = listingType;
    startListing();
  }

  public MarginsInputStream(InputStream is, EPLICompiler.MODES listingType) throws FileNotFoundException {
    super(is);
    currentFileName = EPLICompiler.CurrentName;
    this.inputCharset = DefaultCharset;
    this.fixedWidth = 0;
    column = 1;
    charCount = 0;
    this.listingType = listingType;
    startListing();
  }
  
  private void startListing() {
    if (EPLICompiler.DoListing(listingType)) {
      ErrorHandler.ListingCodeLineNo = 1;
      ErrorHandler.ListingFileDisp = currentFileName;
      ErrorHandler.GenerateListingHeader(listingType);
    }
  }

  private void stopListing() {
    if (EPLICompiler.DoListing(listingType)) ErrorHandler.GenerateListingFooter(listingType);
  }

  private int readPending(byte[] b, int off, int len) {
    int n = Math.min(len, pending.length - pendingPos);
    System.arraycopy(pending, pendingPos, b, off, n);
    pendingPos += n;
    if (pendingPos >= pending.length) pending = null;
    return n;
  }

  @Override
  public int read( byte[] b) throws IOException {
    // Only one byte is read, whatever the length of b.
    return this.read(b, 0, 1);
  }

  @Override
  public int read(byte[] rawBuffer, 
      int buffOffset,
      int buffLength) throws IOException{
    // Read the data as bytes and then convert to a string
    //  If fixed width then inserting newlines into the string for
    //   a line that is of fixed width
    boolean fromPending = pending != null;
    int rc = fromPending ? readPending(rawBuffer, buffOffset, buffLength) : super.read(rawBuffer, buffOffset, buffLength);

    if (rc < 0) {
      // End of the input so nothing was read
      if (EPLICompiler.DoListing(listingType)) ErrorHandler.GenerateListing(rawBuffer, buffOffset, rc);
      return rc;
    }

    // Decoding and re-encoding only happens for a charset other than the platform default;
    // otherwise bytes are processed as read.
    if (!fromPending && inputCharset != DefaultCharset) {
      String block = new String(rawBuffer, buffOffset, rc, inputCharset);
      if (fixedWidth > 0) {
        // assumes no newlines in file
        StringBuilder sb = new StringBuilder(block);
        // charCount is the offset of the next line break, carried across reads. With fixedWidth
        // 80, breaks go at offsets 80, 161, 242, and after the loop the offset is made relative to
        // the next block.
        while (charCount < sb.length()) {
          sb.insert(charCount, "\n");
          charCount++;
          charCount += fixedWidth;
        }
        block = sb.toString();
        charCount -= sb.length();
      } 
      // The converted bytes are copied into the caller's buffer; any that do not fit are kept
      // and returned by the next read.
      byte[] converted = block.getBytes();
      rc = Math.min(converted.length, buffLength);
      System.arraycopy(converted, 0, rawBuffer, buffOffset, rc);
      if (converted.length > rc) {
        pending = converted;
        pendingPos = rc;
      }
    }

    if (EPLICompiler.DoListing(listingType)) ErrorHandler.GenerateListing(rawBuffer, 
        buffOffset, rc);

    boolean directiveOutsideMargins = false;
    boolean insideBlockComment = false;
    for (int i = 0; i < rc; i++) {
      byte c = rawBuffer[buffOffset+i];
      if (c == ' ') {
        // Nothing
      } else if (c == '\n' || c == '\r') {
        // Set to 0 because the increment at the end of the loop makes the first character of the
        // next line column 1.
        column = 0;
        // Turn off indicator when leaving line
        directiveOutsideMargins = false;
      } else if (c == '\t') {
        column += EPLICompiler.TabsAsExtraSpaces();
      } else {
        // Comment state is reset on every read, so a comment split across two reads is not
        // tracked.
        if (c == '*' && i > 0 && rawBuffer[buffOffset+i-1] == '/') {
          insideBlockComment = true;
        } else if (c == '/' && i > 0 && rawBuffer[buffOffset+i-1] == '*') {
          insideBlockComment = false;
        } else if (!insideBlockComment && EPLICompiler.OutsideMargins(column)) {
          // If directive extended outside margins then need to turn it off
          if (directiveOutsideMargins && column > EPLICompiler.RightMargin()) {
            directiveOutsideMargins = false;
          }
          // Now skip this directive since started outside margins
          // If got to the left margin column and did not skip all the booleans then this might be a directive
          // so set booleans
          if (directiveOutsideMargins && column < EPLICompiler.LeftMargin()) {
            // nothing
          } else if (column == 1 && (c == '*' || c == '%')){ 
            // Might be a directive - skip to right margin
            directiveOutsideMargins = true;
          } else {
            // Replace with a space
            rawBuffer[buffOffset+i] = ' ';
          }
        }
      }
      column++;
    }
    return rc;
  }

  @Override
  public int read() throws IOException {
    byte b[] = new byte[1];
    int rc = this.read(b, 0, 1);
    if (rc <= 0) return rc;
    // Bytes above 127 are returned as values 128 to 255.
    return b[0] & 0xFF;
  }

  @Override
  public void close() throws IOException {
    super.close();
    // The listing footer is written only after the underlying stream closes.
    stopListing();
  }
}
