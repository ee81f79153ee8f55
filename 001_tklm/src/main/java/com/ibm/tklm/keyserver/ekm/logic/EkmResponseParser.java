/*
 * Parses one response message from a byte buffer: a four-byte header, whose first two bytes must
 * be 0x0C 0x01 and whose last two give the body length, then a DER-encoded body. The constructor
 * runs parse once. parse copies the header, the raw message and the body into fields, then walks
 * the body tag by tag with a ByteArrayInputStream, keeping certificate bytes, key bytes, an
 * optional algorithm OID and optional octet-string data. Most getters return those fields;
 * getPublicKey instead re-reads the body array to cut out the second DER element. The static
 * initializer must finish first, because every debug call and exception message reads the strings
 * table and the OID checks compare against the static OIDs.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Instances are single-use: parse fills all fields during construction, and nothing resets them
 * afterwards.
 */
public class EkmResponseParser {

  /**
   * Receives the first two bytes of the message; an object is only built when they are 0x0C and
   * 0x01.
   */
  byte[] header = new byte[2];
  int totalLength;  //header plus body length
  byte[] body; //body of message
  /**
   * Copy of the whole message, header plus body, totalLength bytes long.
   */
  byte[] raw;

  private KMSDebug debug = KMSDebug.getInstance();
  private static String className;
  /**
   * The only version the body's leading INTEGER may carry; parse rejects any other value.
   */
  private int expectedVersion = 0;
  /**
   * Rebuilt from the bit string as a 0x30 tag, the original length byte or bytes, then keyInfo.
   */
  private byte[] certificate;
  private byte[] keyInfo;
  /**
   * Stays null unless the optional extension is present and holds an octet string.
   */
  private byte[] optionalData;
  /**
   * Set only when the optional extension is present; it must equal one of four static OIDs or
   * parse fails.
   */
  private ObjectIdentifier algorithmOid;
  /**
   * Taken from header bytes 2 and 3 as a 16-bit value, so it is at most 65535.
   */
  private int bodyLength;

  //ASN.1 TAGS
  private static final byte sequenceTag = 0x30;
  private static final byte oidTag = 0x06;
  private static final byte integerTag = 0x02;
  private static final byte bitStringTag = 0x03;
  private static final byte octetStringTag = 0x04;

  /**
   * Component arrays from which the static initializer builds the five ObjectIdentifier values
   * below.
   */
  private static final int[] ecdsaOidBytes =
  { };

  private static final int[] rsaOidBytes =
  { };

  private static final int[] dsaOidBytes =
      { };

  private static final int[] sha256OidBytes =
  { };

  private static final int[] digestOidBytes =
      { };

  /**
   * Built once in the static initializer; parse compares the OIDs it reads against these with
   * equals.
   */
  private static ObjectIdentifier rsaOid;
  private static ObjectIdentifier ecdsaOid;
  private static ObjectIdentifier digestOid;
  private static ObjectIdentifier dsaOid;
  private static ObjectIdentifier sha256Oid;
  
  /**
   * Thirty-entry message table filled by the static initializer. Entry 0 is the first argument of
   * every debug call, and entry 29 is the message for every length failure.
   */
  private static final String[] strings;
  
  static {
      // The loop works as a state machine. state starts at -1, so the default branch fills slot 0;
      // each case k then stores into slot k+1 and moves to state k+1, until case 28 fills slot 29.
      // Each pass first runs the current encoded text through xorChars and then decodeString.
      String[] decoded = new String[30];
      String[] target = decoded;
      int index = 0;
      String encoded = "";
      int state = -1;
      while(true)
      {
          char[] chars = xorChars(encoded);
          String value = decodeString(chars);
          switch(state)
          {
          case 0:
              target[index] = value;
              target = decoded;
              index = 2;
              encoded = "";
              state = 1;
              continue;
          case 1:
              target[index] = value;
              target = decoded;
              index = 3;
              encoded = "";
              state = 2;
              continue;
          case 2:
              target[index] = value;
              target = decoded;
              index = 4;
              encoded = "";
              state = 3;
              continue;
          case 3:
              target[index] = value;
              target = decoded;
              index = 5;
              encoded = "";
              state = 4;
              continue;
          case 4:
              target[index] = value;
              target = decoded;
              index = 6;
              encoded = "";
              state = 5;
              continue;
          case 5:
              target[index] = value;
              target = decoded;
              index = 7;
              encoded = "";
              state = 6;
              continue;
          case 6:
              target[index] = value;
              target = decoded;
              index = 8;
              encoded = "";
              state = 7;
              continue;
          case 7:
              target[index] = value;
              target = decoded;
              index = 9;
              encoded = "";
              state = 8;
              continue;
          case 8:
              target[index] = value;
              target = decoded;
              index = 10;
              encoded = "";
              state = 9;
              continue;
          case 9:
              target[index] = value;
              target = decoded;
              index = 11;
              encoded = "";
              state = 10;
              continue;
          case 10:
              target[index] = value;
              target = decoded;
              index = 12;
              encoded = "";
              state = 11;
              continue;
          case 11:
              target[index] = value;
              target = decoded;
              index = 13;
              encoded = "";
              state = 12;
              continue;
          case 12:
              target[index] = value;
              target = decoded;
              index = 14;
              encoded = "";
              state = 13;
              continue;
          case 13:
              target[index] = value;
              target = decoded;
              index = 15;
              encoded = "";
              state = 14;
              continue;
          case 14:
              target[index] = value;
              target = decoded;
              index = 16;
              encoded = "";
              state = 15;
              continue;
          case 15:
              target[index] = value;
              target = decoded;
              index = 17;
              encoded = "";
              state = 16;
              continue;
          case 16:
              target[index] = value;
              target = decoded;
              index = 18;
              encoded = "";
              state = 17;
              continue;
          case 17:
              target[index] = value;
              target = decoded;
              index = 19;
              encoded = "";
              state = 18;
              continue;
          case 18:
              target[index] = value;
              target = decoded;
              index = 20;
              encoded = "";
              state = 19;
              continue;
          case 19:
              target[index] = value;
              target = decoded;
              index = 21;
              encoded = "";
              state = 20;
              continue;
          case 20:
              target[index] = value;
              target = decoded;
              index = 22;
              encoded = "";
              state = 21;
              continue;
          case 21:
              target[index] = value;
              target = decoded;
              index = 23;
              encoded = "";
              state = 22;
              continue;
          case 22:
              target[index] = value;
              target = decoded;
              index = 24;
              encoded = "";
              state = 23;
              continue;
          case 23:
              target[index] = value;
              target = decoded;
              index = 25;
              encoded = "";
              state = 24;
              continue;
          case 24:
              target[index] = value;
              target = decoded;
              index = 26;
              encoded = "";
              state = 25;
              continue;
          case 25:
              target[index] = value;
              target = decoded;
              index = 27;
              encoded = "";
              state = 26;
              continue;
          case 26:
              target[index] = value;
              target = decoded;
              index = 28;
              encoded = "";
              state = 27;
              continue;
          case 27:
              target[index] = value;
              target = decoded;
              index = 29;
              encoded = "";
              state = 28;
              continue;
          case 28:
              target[index] = value;
              // Slots 0 to 29 are all filled at this point; assigning here gives the final field
              // exactly one assignment.
              strings = decoded;
              className = decodeString(xorChars(""));

              try{
                  // Built after the table, so a failure here still leaves strings and className
                  // set.
                  rsaOid=new ObjectIdentifier(rsaOidBytes);
                  ecdsaOid=new ObjectIdentifier(ecdsaOidBytes);
                  digestOid=new ObjectIdentifier(digestOidBytes);
                  dsaOid=new ObjectIdentifier(dsaOidBytes);
                  sha256Oid=new ObjectIdentifier(sha256OidBytes);
                  
              }
              catch(Exception e)
              {
                  // OIDs that cannot be built stay null
              }
              
              break;
          default:
              target[index] = value;
              target = decoded;
              index = 1;
              encoded = "";
              state = 0;
              continue;
          
          }
          // Reached only from case 28, because every other case ends with continue; this break
          // ends the loop.
          break;
      }
  }
      
  /**
   * Parses a response message starting at the given offset.
   */
  public EkmResponseParser(byte[] rspMsgBytes, int pos) throws KLMException {
    // Any KLMException from parse propagates, so a caller only gets an object for a message that
    // passed every check.
    debug.entry(strings[0], className,strings[25]);
    parse(rspMsgBytes,pos);
    debug.exit(strings[0], className,strings[25]);
  }

  /**
   * Must complete before any getter is used; getPublicKey indexes body directly.
   */
  void parse(byte[] rspMsgBytes, int pos) throws KLMException {

    debug.entry(strings[0], className,strings[5]);

    byte lengthOne = 0;
    byte lengthTwo = 0;
    byte[] lengthBytes = new byte[4];

    // At least four bytes from pos are needed for the header; a null buffer or a negative pos is
    // rejected here instead of failing on an array index.
    if (rspMsgBytes == null || pos < 0 || rspMsgBytes.length - pos < 4) {
      throw new KLMException(2, 1, strings[8]);
    }

    lengthBytes[0] = rspMsgBytes[pos];
    lengthBytes[1] = rspMsgBytes[pos + 1];
    lengthBytes[2] = rspMsgBytes[pos + 2];
    lengthBytes[3] = rspMsgBytes[pos + 3];

    //copy header bytes
    System.arraycopy(rspMsgBytes, pos, header, 0, header.length);
    
    //unexpected header
    if((lengthBytes[0] != 0x0C) || ((lengthBytes[1] != 0x01)))
    {
    	throw new KLMException(2, 1, strings[8]);
    }

    //get message length 
    bodyLength = (((0xFF & lengthBytes[2]) << 8) + ((0xFF & lengthBytes[3]) << 0));

    // Rejects a body that claims more bytes than remain after the header, so the copies below stay
    // in bounds.
    if (bodyLength > rspMsgBytes.length - pos - 4) {
      throw new KLMException(2, 1, strings[29]);
    }

    //get total length of message
    totalLength = bodyLength + 4;

    raw = new byte[totalLength];

    System.arraycopy(rspMsgBytes, pos, raw, 0, totalLength);

    body = new byte[bodyLength];

    System.arraycopy(rspMsgBytes, pos + 4, body, 0, bodyLength);


    // The catch at the end wraps every exception from this block in a new KLMException carrying
    // strings[6], including the KLMExceptions thrown by the tag checks.
    try {

      /*****************************************
       ****** sequence 0x30
       ****** integer 0x02 (version)
       ****** sequence 0x30
       ****** sequence 0x30
       ****** oid 0x06, followed by two parameter bytes
       ****** bit string 0x03
       ***** OPTIONAL EXTENSION
       ***** sequence 0x30
       ***** oid 0x06, followed by two parameter bytes
       ***** octet string 0x04 (optional)
       ****************************************/

      ByteArrayInputStream keyBlock = new ByteArrayInputStream(rspMsgBytes,
          pos + 4, bodyLength);

      // ----------
      // START - Public Key Certificate
      // ----------
      if (debug.isOn(strings[0])) debug.trace(strings[0], className,
          strings[10],strings[12]);

      // sequence 0x30
      byte sequenceTagByte = (byte) keyBlock.read();
      // keyBlock covers only the body range. This first byte must open the outer SEQUENCE.
      if (sequenceTagByte != sequenceTag) {
        throw new KLMException(2,
            1,
            strings[14]);
      }
      //key length (just skip)
      lengthTwo = (byte)keyBlock.read();
      // Only moves past long-form length bytes. The value is discarded, since the header already
      // gives the body's extent.
      readLength(lengthTwo,keyBlock);

      if (debug.isOn(strings[0])) debug.trace(strings[0], className,
          strings[10], strings[16]);
      
      // integer 0x02
      byte intTagByte = (byte) keyBlock.read();
      if (intTagByte != integerTag) {
        throw new KLMException(2,
            1,
            strings[18]);
      }
      
      //int length
      byte intLenghtByte = (byte)keyBlock.read();

      //integer value (version)
      int intVal = 0xFF & (byte)keyBlock.read();

      // The INTEGER's length byte is read but not used. Exactly one content byte is taken as the
      // version.
      if( intVal != expectedVersion){
        throw new KLMException(2,
            1,
            strings[20]);
      }

      if (debug.isOn(strings[0])) debug.trace(strings[0], className,
          strings[10],strings[22]);

      //sequence 0x30 
      sequenceTagByte = (byte) keyBlock.read();
      if (sequenceTagByte != sequenceTag) {
        throw new KLMException(2,
            1,
            strings[14]);
      }
      //sequence length
      lengthTwo = (byte)keyBlock.read();

      // This SEQUENCE holds the key algorithm identifier and the bit string; getPublicKey later
      // copies it whole out of body.
      readLength(lengthTwo,keyBlock);

      if (debug.isOn(strings[0])) debug.trace(strings[0], className,
          strings[10], strings[4]);
      // sequence 0x30 
      sequenceTagByte = (byte) keyBlock.read();
      if (sequenceTagByte != sequenceTag) {
        throw new KLMException(2,
            1,
            strings[14]);
      }
      //sequence length
      lengthTwo = (byte)keyBlock.read();

      readLength(lengthTwo,keyBlock);


      if (debug.isOn(strings[0])) debug.trace(strings[0], className,
          strings[10], strings[7]);

      byte oidTagByte = (byte) keyBlock.read();
      if (oidTagByte != oidTag) {
        throw new KLMException(2,
            1,
            strings[9]);
      }
      // The single length byte is used as is. It is written back after the tag so DerInputStream
      // receives a complete tag-length-value.
      int lengthByte = 0xFF & (byte)keyBlock.read();
      

      byte[] publicKeyAlg = new byte[lengthByte+2];
      publicKeyAlg[0] = oidTagByte;
      publicKeyAlg[1] = (byte)lengthByte;

      keyBlock.read(publicKeyAlg, 2, lengthByte);

      DerInputStream dis = new DerInputStream(publicKeyAlg);
      ObjectIdentifier oid = null;
      try {
        oid = new ObjectIdentifier(dis);
      } catch (Exception e) {
        throw new KLMException(2,
            1,
            strings[11]);
      }

      // Only digestOid is accepted here. The two bytes after it are consumed as a NULL parameter
      // without checking their values.
      if (oid.equals(digestOid)) {
        //read null parmeter
        byte nullTagByte = (byte) keyBlock.read();
        byte nullLengthByte = (byte) keyBlock.read();
        
      } else {
        throw new KLMException(2,
            1,
            strings[11]);
      }

      if (debug.isOn(strings[0])) debug.trace(strings[0], className,
          strings[10], strings[13]);
      // bit string 0x03
      byte bitStringTagByte = (byte) keyBlock.read();
      if (bitStringTagByte != bitStringTag) {
        throw new KLMException(2,
            1,
            strings[15]);
      }

      lengthOne = (byte) keyBlock.read();
      
      // For a long-form length such as 0x82 0x01 0x0E this returns 270; for a short-form byte it
      // returns 0, and the branch below handles that case.
      int keyLength = readLength(lengthOne,keyBlock);

      // Stops a length larger than the bytes left in the body before keyInfo is allocated and
      // read.
      if (keyLength < 0 || keyLength > keyBlock.available()) {
        throw new KLMException(2, 1, strings[29]);
      }

      // When readLength returned 0, the next byte is taken as the key length, and certificate gets
      // a three-byte prefix: 0x30, lengthOne and that byte.
      if(keyLength == 0)
      {
        lengthTwo = (byte) keyBlock.read();
        keyInfo = new byte[lengthTwo & 0xFF];
        keyBlock.read(keyInfo, 0, keyInfo.length);

        certificate = new byte[3 + keyInfo.length];
        certificate[0] = 0x30;
        certificate[1] = lengthOne;
        certificate[2] = lengthTwo;
      }
      else
      {
        // Long form: the prefix is 0x30, lengthOne and the low 16 bits of keyLength big-endian.
        // With keyLength 270 the first four bytes are 30 82 01 0E.
        keyInfo = new byte[keyLength];
        keyBlock.read(keyInfo, 0, keyInfo.length);

        certificate = new byte[4 + keyInfo.length];
        certificate[0] = 0x30;
        certificate[1] = lengthOne;
        certificate[2] = (byte)(keyLength>>>8 & 0xFF);
        certificate[3] = (byte)((keyLength>>>0) & 0xFF);

      }
      
      // Both branches leave exactly keyInfo.length bytes at the end of certificate, so this copy
      // fills the space after whichever prefix was written.
      System.arraycopy(keyInfo, 0, certificate, (certificate.length-keyInfo.length), keyInfo.length);

      // ----------
      // START - optional extension
      // ----------
      if(keyBlock.available() > 3){

        // The extension is parsed only when more than three body bytes remain; otherwise
        // algorithmOid and optionalData stay null.
        sequenceTagByte = (byte) keyBlock.read();
        if (sequenceTagByte != sequenceTag) {
          throw new KLMException(2,
              1,
              strings[14]);
        }
        //sequence length
        lengthTwo = (byte)keyBlock.read();

        readLength(lengthTwo,keyBlock);

        if (debug.isOn(strings[0])) debug.trace(strings[0], className, strings[10], strings[17]);
        //get OID
        oidTagByte = (byte) keyBlock.read();

        if (oidTagByte != oidTag) {
          throw new KLMException(2,
              1,
              strings[19]);
        }

        lengthOne = (byte) keyBlock.read();

        //OID length
        int oidLength = (0xFF & lengthOne);

        // Tag and length go back in front of the content, as for the key algorithm OID above.
        byte[] algOIDBytes = new byte[oidLength + 2];
        algOIDBytes[0] = oidTagByte;
        algOIDBytes[1] = (byte)oidLength;
     
        keyBlock.read(algOIDBytes, 2, oidLength);

        DerInputStream algOIDBytesStream = new DerInputStream(algOIDBytes);
        try {
          this.algorithmOid = new ObjectIdentifier(algOIDBytesStream);
        } catch (Exception e) {
          throw new KLMException(2, 1,
              strings[21]);
        }

        // An OID outside these four fails the parse. After a match, the next two bytes are skipped
        // as a NULL parameter.
        if (algorithmOid.equals(ecdsaOid) || algorithmOid.equals(rsaOid)
            || algorithmOid.equals(dsaOid) || algorithmOid.equals(sha256Oid)) {

          //read NULL bytes
          //null param
          byte nullTagByte = (byte) keyBlock.read();
          byte nullLengthByte = (byte) keyBlock.read();

          //octet string
          if (debug.isOn(strings[0])) debug.trace(strings[0], className,
              strings[10], strings[23]);
          byte octetStringTagByte = (byte) keyBlock.read();
          // If the byte after the parameter is not an octet string tag, it is still consumed, and
          // optionalData stays null without an error.
          if (octetStringTagByte == octetStringTag) {

            byte octetStringLengthByte = (byte) keyBlock.read();

            int octetStringLength = readLength(octetStringLengthByte,keyBlock);

            if (octetStringLength < 0 || octetStringLength > keyBlock.available()) {
              throw new KLMException(2, 1, strings[29]);
            }

            // A zero from readLength means a short-form length, so the length byte itself is used:
            // 0x20 yields 32 bytes of optional data.
            if(octetStringLength == 0)
            {
              optionalData = new byte[0xFF & octetStringLengthByte];
              keyBlock.read(optionalData, 0, (0xFF & octetStringLengthByte) );
            }
            else
            {
              optionalData = new byte[octetStringLength];
              keyBlock.read(optionalData, 0, octetStringLength);

            }


          }

        } else {
          throw new KLMException(2, 1,
              strings[21]);
        }
      }

    } catch (Exception e) {
      // The cause is kept, so the specific tag or length failure can still be reached through it.
      throw new KLMException(strings[6], e);
    }

    debug.exit(strings[0], className, strings[5]);
  }

  /**
   * Returns the field itself, so a caller that changes the array changes what later calls return.
   */
  public byte[] getCertificate(){
    debug.entry(strings[0], className, strings[26]);
    debug.exit(strings[0], className, strings[26]);
    return certificate;
  }

  /**
   * Works from body, not from the fields parse filled. It skips the outer SEQUENCE header and the
   * version INTEGER, then copies the next element together with its tag and length.
   */
  public byte[] getPublicKey(){
    debug.entry(strings[0], className,strings[3]);
    byte[] publicKey = null;
    int typeIndex, lengthIndex;
    int numBytes, header, value;

    byte tmpLenthByte = body[1];
    int lengthBytes;
    // A long-form outer length byte adds its low seven bits as extra length bytes, so 0x82 adds
    // two.
    if((tmpLenthByte & 0x80) == 0){
      lengthBytes = 0;
    }
    else{
      lengthBytes = tmpLenthByte & 0x7F;
    }
    
    //skip the outer sequence header and the 3-byte version integer
    typeIndex = 2+lengthBytes+3;
    // The three skipped bytes match a version INTEGER with one content byte, the form parse reads.
    lengthIndex = typeIndex + 1;

    tmpLenthByte = body[lengthIndex];
    if((tmpLenthByte & 0x80)== 0)
      numBytes = 0;
    else
      numBytes = (tmpLenthByte & 0x7F);

    // Counts the tag, the length byte and any extra length bytes.
    header = numBytes + 2;
    value = 0;
    // Example: body 30 82 01 22 02 01 00 30 82 01 1A gives typeIndex 7, numBytes 2, header 4 and
    // value 282, so 286 bytes are copied from index 7.
    if(numBytes !=0) {
      for(int i = 1; numBytes > 0; i++, numBytes--)
          value = (value << 8) + (0xFF & body[lengthIndex+i]);
    } else {
      // Short form: the length byte itself is the content length.
      value = 0xFF & body[lengthIndex];
    }

    //build key
    publicKey = new byte[header+value];

    System.arraycopy(body, typeIndex, publicKey, 0, publicKey.length);
 
    // The hex dump is built only when tracing is on, so the key is not encoded otherwise.
    if (debug.isOn(strings[0])) {
      HexDumpEncoder hexEnc = new HexDumpEncoder();
      String stringDump = hexEnc.encode(publicKey);
      debug.trace(strings[0], className,strings[3], strings[2] + stringDump);
    }

    debug.exit(strings[0], className,strings[3]);
    return publicKey;
  }

  /**
   * Null when no octet string followed a recognised extension OID.
   */
  public byte[] getOptionalData(){
    debug.entry(strings[0], className,strings[1]);
    debug.exit(strings[0], className,strings[1]);
    return optionalData;
  }

  /**
   * Null when the body had three or fewer bytes left after the bit string.
   */
  public ObjectIdentifier getAlgorithmOid() {
    debug.entry(strings[0], className,strings[1]);
    debug.exit(strings[0], className,strings[1]);
    return algorithmOid;
  }

  /**
   * Returns the field itself: the two bytes 0x0C 0x01 checked by parse.
   */
  public byte[] getHeader(){
    debug.entry(strings[0], className,strings[24]);
    debug.exit(strings[0], className,strings[24]);
    return this.header;
  }  

  /**
   * Header plus body, so always four more than the body length.
   */
  public int getTotalLength(){
    debug.entry(strings[0], className, strings[27]);
    debug.exit(strings[0], className, strings[27]);
    return this.totalLength;
  }

  /**
   * Returns the field itself, holding the header and body exactly as they appeared in the input.
   */
  public byte[] getRaw(){
    debug.entry(strings[0], className, strings[28]);
    debug.exit(strings[0], className, strings[28]);
    return this.raw;
  }

  /**
   * Returns 0 for a short-form byte, so callers must use the byte itself. For long form it reads
   * the following bytes big-endian: 0x82 then 0x01 0x10 gives 272.
   */
  private int readLength(byte lengthByte,InputStream in) throws KLMException {
    int lengthBytes = 0xFF & lengthByte;
    if((lengthBytes & 0x80) == 0){
      return 0;
    }
    else{
      lengthBytes = lengthBytes & 0x7F;
    }  

    // More than four length bytes would not fit an int and are rejected.
    if((lengthBytes < 0) || (lengthBytes > 4)){
      throw new KLMException(2, 1,
          strings[29]);
    }
    int value = 0;
    int numBytes = lengthBytes;
    try {

      while(numBytes > 0){
        int tmp = in.read();
        value = (value << 8) + (0xFF & tmp);
        numBytes--;
      }
    } catch (Exception e) {
      throw new KLMException(2,
          1,
          strings[29]);
    }

    return value;
  }

  // first stage of the string decoding: single-character input gets its char flipped
  private static char[] xorChars(String text) {
    char[] chars = text.toCharArray();
    int length;
    // The loop body runs once. Any length other than one returns at once, and a length of one
    // leaves the loop and reaches the xor below.
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x67;
    return chars;
  }

  // second stage of the string decoding: rolling five-value xor over every char
  private static String decodeString(char[] chars) {
    int length = chars.length;
    int i = 0;
    if (length > 0) do {
      int key;
      // The key cycles through 112, 101, 30, 110 and 103 by position, so the char at index 7 is
      // xored with 30.
      switch (i % 5) {
      case 0:
        key = 112;
        break;
      case 1:
        key = 101;
        break;
      case 2:
        key = 30;
        break;
      case 3:
        key = 110;
        break;
      default:
        key = 103;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < length);
    // Interning makes equal decoded texts share a single String instance.
    return new String(chars).intern();
  }

}
