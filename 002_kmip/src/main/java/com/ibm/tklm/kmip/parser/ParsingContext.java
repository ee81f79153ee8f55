/*
 * Holds per-message state that the parsers read: the protocol version, whether the message is a
 * request, and an optional batch count. setHeader copies the version and request direction from a
 * header. The parsers dereference the version at once, so it must be set, through setHeader or
 * setVersion, before parsing starts.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;

public class ParsingContext {

  protected KMIPProtocolVersion version;
  protected KMIPProtocolVersion localVersion;
  protected Boolean isRequest;
  protected Integer batchCount;

  protected KMIPHeader header;

  public void setHeader(KMIPHeader header) {
    // A null header is ignored and leaves any earlier values in place.
    if (header != null) {
      this.header = header;
      setVersion(this.header.getProtocolVersion());
      setIsRequest(this.header.isRequest());
    }
  }

  public void setVersion(KMIPProtocolVersion version) {
    this.version = version;
  }

  public void setIsRequest(boolean isRequest) {
    this.isRequest = isRequest;
  }

  public void setLocalVersion(KMIPProtocolVersion localVersion) {
    this.localVersion = localVersion;
  }

  /**
   * A non-null batchCount field takes precedence over the header's count; with neither present,
   * null is returned.
   */
  public Integer getBatchCount() {
    if (batchCount != null) {
      return batchCount;
    } else if (header != null) {
      return header.getBatchCount();
    } else {
      return null;
    }
  }

  public KMIPProtocolVersion getVersion() {
    return version;
  }

  public Boolean getIsRequest() {
    return isRequest;
  }

  public KMIPProtocolVersion getLocalVersion() {
    return localVersion;
  }

}
