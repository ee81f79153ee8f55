/*
 * Builds and reads a small binary packet. Its layout is a flags byte, a type byte, two zero bytes,
 * a version pair {26, 0}, a length-prefixed first payload, a {27, 0} marker and a length-prefixed
 * second payload. One constructor assembles the bytes from parts and checks that the payloads are
 * 12 and 16 bytes; the other hands a byte range to parse, which checks bounds and markers and
 * fills the same fields. In both cases the fields and the encoded array describe one packet, and
 * the getters only read them. Every method traces entry and exit through the shared debug
 * instance, using labels from a static string table filled when the class loads.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class EkmPacket {
	/**
	 * Each flag is one bit, packed into bits 7 to 4 of byte 0. parse masks each to 0 or 1, while
	 * the constructor shifts the given value without masking, so it expects 0 or 1.
	 */
	byte flag1;
	byte flag2;
	byte flag3;
	byte flag4;
	byte type;
	/**
	 * Holds {26, 0} in a built packet and in any packet parse accepts; parse rejects every other
	 * pair.
	 */
	byte[] versionBytes = new byte[2];
	/**
	 * Lengths are kept as BigInteger but read back with intValue. parse builds them from two
	 * unsigned big-endian bytes, so they range from 0 to 65535.
	 */
	BigInteger firstLength;
	byte[] firstPayload;
	/**
	 * The constructor writes {27, 0}; parse requires the first byte it reads here to be 27.
	 */
	byte[] secondMarker = new byte[2];
	/**
	 * Like secondPayload, parse leaves this unset when fewer than two bytes follow the first
	 * payload.
	 */
	BigInteger secondLength;
	byte[] secondPayload;
	/**
	 * Holds the whole packet: the bytes assembled by the constructor, or a copy of the range given
	 * to parse.
	 */
	byte[] encoded;
	BigInteger encodedLength;
	private KMSDebug debug = KMSDebug.getInstance();
	/**
	 * strings[1] and logSource are the first two arguments of every trace call in this class.
	 */
	private static String logSource;
	private static final String[] strings;

   // Decodes the string table one entry per step; the state selects the next slot.
   static {
      String[] table = new String[21];
      String[] target = table;
      int index = 0;
      String encodedText = "";
      // Starting at -1 sends the first pass to the default branch, which fills slot 0. Case n then
      // fills slot n + 1, so slots 0 to 20 are written in order and case 19 leaves the loop after
      // the last one.
      int state = -1;

      decoding:
      while(true) {
         // Each pass runs the text through decodeToChars and then decodeToString, so a
         // one-character text is XOR-ed twice.
         String decoded = decodeToString(decodeToChars(encodedText));
         switch(state) {
         case 0:
            target[index] = decoded;
            target = table;
            index = 2;
            encodedText = "";
            state = 1;
            break;
         case 1:
            target[index] = decoded;
            target = table;
            index = 3;
            encodedText = "";
            state = 2;
            break;
         case 2:
            target[index] = decoded;
            target = table;
            index = 4;
            encodedText = "";
            state = 3;
            break;
         case 3:
            target[index] = decoded;
            target = table;
            index = 5;
            encodedText = "";
            state = 4;
            break;
         case 4:
            target[index] = decoded;
            target = table;
            index = 6;
            encodedText = "";
            state = 5;
            break;
         case 5:
            target[index] = decoded;
            target = table;
            index = 7;
            encodedText = "";
            state = 6;
            break;
         case 6:
            target[index] = decoded;
            target = table;
            index = 8;
            encodedText = "";
            state = 7;
            break;
         case 7:
            target[index] = decoded;
            target = table;
            index = 9;
            encodedText = "";
            state = 8;
            break;
         case 8:
            target[index] = decoded;
            target = table;
            index = 10;
            encodedText = "";
            state = 9;
            break;
         case 9:
            target[index] = decoded;
            target = table;
            index = 11;
            encodedText = "";
            state = 10;
            break;
         case 10:
            target[index] = decoded;
            target = table;
            index = 12;
            encodedText = "";
            state = 11;
            break;
         case 11:
            target[index] = decoded;
            target = table;
            index = 13;
            encodedText = "";
            state = 12;
            break;
         case 12:
            target[index] = decoded;
            target = table;
            index = 14;
            encodedText = "";
            state = 13;
            break;
         case 13:
            target[index] = decoded;
            target = table;
            index = 15;
            encodedText = "";
            state = 14;
            break;
         case 14:
            target[index] = decoded;
            target = table;
            index = 16;
            encodedText = "";
            state = 15;
            break;
         case 15:
            target[index] = decoded;
            target = table;
            index = 17;
            encodedText = "";
            state = 16;
            break;
         case 16:
            target[index] = decoded;
            target = table;
            index = 18;
            encodedText = "";
            state = 17;
            break;
         case 17:
            target[index] = decoded;
            target = table;
            index = 19;
            encodedText = "";
            state = 18;
            break;
         case 18:
            target[index] = decoded;
            target = table;
            index = 20;
            encodedText = "";
            state = 19;
            break;
         case 19:
            target[index] = decoded;
            break decoding;
         default:
            target[index] = decoded;
            target = table;
            index = 1;
            encodedText = "";
            state = 0;
         }
      }

      // The table is assigned only after all 21 slots are written.
      strings = table;
      // logSource goes through the same two-step transform as the table entries.
      logSource = decodeToString(decodeToChars(""));
   }
   
   /**
    * A payload must be null or of its fixed size. A wrong size throws KLMException (code 3 for the
    * first payload, 4 for the second) before any field is set, and the trace exit is emitted
    * before each throw so entry and exit stay paired.
    */
   EkmPacket(byte[] firstPayload, byte[] secondPayload, byte flag1, byte flag2, byte flag3, byte flag4, byte type) throws KLMException {
      this.debug.entry(strings[1], logSource, strings[11]);
      if (firstPayload != null && firstPayload.length != 12) {
         this.debug.exit(strings[1], logSource, strings[11], strings[10] + firstPayload.length);
         throw new KLMException(2, 3, strings[13]);
      } else if (secondPayload != null && secondPayload.length != 16) {
         this.debug.exit(strings[1], logSource, strings[11], strings[12]);
         throw new KLMException(2, 4, strings[12]);
      } else {
         this.firstPayload = firstPayload;
         this.secondPayload = secondPayload;
         this.flag1 = flag1;
         this.flag2 = flag2;
         this.flag3 = flag3;
         this.flag4 = flag4;
         this.type = type;
         this.versionBytes[0] = 26;
         this.versionBytes[1] = 0;
         // The 8 covers flags, type, two zero bytes, the version pair and the first length pair;
         // the 4 added below covers the marker and the second length pair. With both payloads the
         // total is 8 + 12 + 4 + 16 = 40 bytes; with neither it is 12.
         int totalLength = 8;
         if (firstPayload == null) {
            this.firstLength = BigInteger.ZERO;
         } else {
            this.firstLength = new BigInteger("" + firstPayload.length);
            totalLength += firstPayload.length;
         }

         totalLength += 4;
         if (secondPayload == null) {
            this.secondLength = BigInteger.ZERO;
         } else {
            this.secondLength = new BigInteger("" + secondPayload.length);
            totalLength += secondPayload.length;
         }

         this.encodedLength = new BigInteger("" + totalLength);
         this.encoded = new byte[this.encodedLength.intValue()];
         int offset = 0;
         // Flags 1, 0, 1, 0 pack to 0b1010_0000, which is 0xA0; bits 3 to 0 stay zero.
         this.encoded[offset] = (byte)(flag1 << 7 | flag2 << 6 | flag3 << 5 | flag4 << 4);
         ++offset;
         this.encoded[offset] = type;
         ++offset;
         // Bytes 2 and 3 are skipped and keep the zero they got when the array was created; parse
         // skips them too.
         offset += 2;
         System.arraycopy(this.versionBytes, 0, this.encoded, offset, this.versionBytes.length);
         offset += this.versionBytes.length;
         // The length pair is the constant {0, 12}, which matches the payload because its size was
         // checked above. With a payload, bytes 6 and 7 hold the length and bytes 8 to 19 hold the
         // payload.
         if (firstPayload != null) {
            this.encoded[offset] = 0;
            ++offset;
            this.encoded[offset] = 12;
            ++offset;
            System.arraycopy(firstPayload, 0, this.encoded, offset, firstPayload.length);
            offset += firstPayload.length;
         } else {
            this.encoded[offset] = 0;
            ++offset;
            this.encoded[offset] = 0;
            ++offset;
         }

         // The marker starts at byte 20 when there is a first payload, or at byte 8 without one.
         // The second length pair follows it, then the second payload at byte 24 or 12.
         this.secondMarker[0] = 27;
         this.secondMarker[1] = 0;
         System.arraycopy(this.secondMarker, 0, this.encoded, offset, this.secondMarker.length);
         offset += this.secondMarker.length;
         if (secondPayload != null) {
            this.encoded[offset] = 0;
            ++offset;
            this.encoded[offset] = 16;
            ++offset;
            System.arraycopy(secondPayload, 0, this.encoded, offset, secondPayload.length);
         } else {
            this.encoded[offset] = 0;
            ++offset;
            this.encoded[offset] = 0;
            ++offset;
         }

         this.debug.exit(strings[1], logSource, strings[11]);
      }
   }
   
   /**
    * Covers encoded[start] through encoded[start + length - 1]. parse does all the checking and
    * field filling.
    */
   EkmPacket(byte[] encoded, int start, int length) throws KLMException {
      this.debug.entry(strings[1], logSource, strings[16]);
      this.parse(encoded, start, length);
      this.debug.exit(strings[1], logSource, strings[16]);
   }
   
   /**
    * Reads the layout the constructor writes, but accepts any lengths that fit in the range, not
    * just 12 and 16, and treats the second section as optional.
    */
   void parse(byte[] encoded, int start, int length) throws KLMException {
      int offset = start;
      this.debug.entry(strings[1], logSource, strings[2]);
      // The range must hold at least the 8 bytes up to and including the first length pair.
      // Comparing start with encoded.length - length avoids computing start + length, which could
      // overflow int. A null array throws NullPointerException here.
      if (start < 0 || length < 8 || start > encoded.length - length) {
         this.debug.exit(strings[1], logSource, strings[2], strings[4]);
         throw new KLMException(2, 1, strings[4]);
      }

      int end = start + length;
      // The byte is promoted to int with sign extension. Shifting left by k and then
      // arithmetically right by 7 brings bit 7 - k down to bit 0, and & 1 drops the sign bits. For
      // 0xA0 the four steps give 1, 0, 1, 0.
      this.flag1 = (byte)(encoded[offset] >> 7 & 1);
      this.flag2 = (byte)(encoded[offset] << 1 >> 7 & 1);
      this.flag3 = (byte)(encoded[offset] << 2 >> 7 & 1);
      this.flag4 = (byte)(encoded[offset] << 3 >> 7 & 1);
      ++offset;
      this.type = encoded[offset];
      ++offset;
      offset += 2;
      System.arraycopy(encoded, offset, this.versionBytes, 0, this.versionBytes.length);
      offset += this.versionBytes.length;
      if (this.versionBytes[0] == 26 && this.versionBytes[1] == 0) {
         byte[] lengthBytes = new byte[2];
         lengthBytes[0] = encoded[offset];
         ++offset;
         lengthBytes[1] = encoded[offset];
         ++offset;
         // Signum 1 reads the two bytes as an unsigned big-endian number, so {0, 12} is 12 and
         // {0xFF, 0xFF} is 65535 rather than negative.
         this.firstLength = new BigInteger(1, lengthBytes);
         // end - offset is what remains of the range after the length pair. A length that would
         // run past the range is rejected before any copy.
         if (this.firstLength.intValue() > end - offset) {
            this.debug.exit(strings[1], logSource, strings[2], strings[4]);
            throw new KLMException(2, 1, strings[4]);
         }

         this.firstPayload = new byte[this.firstLength.intValue()];
         if (this.firstLength.intValue() != 0) {
            System.arraycopy(encoded, offset, this.firstPayload, 0, this.firstPayload.length);
         }

         offset += this.firstLength.intValue();
         // The second section is read only when at least two bytes remain, and then at least four
         // are required. Example: a 40-byte range with a 12-byte first payload leaves 20 bytes
         // here, 4 for the marker and length and 16 for the payload. A single trailing byte is
         // ignored.
         if (end > offset + 1) {
            if (end - offset < this.secondMarker.length + 2) {
               this.debug.exit(strings[1], logSource, strings[2], strings[3]);
               throw new KLMException(2, 1, strings[3]);
            }

            System.arraycopy(encoded, offset, this.secondMarker, 0, this.secondMarker.length);
            offset += this.secondMarker.length;
            if (this.secondMarker[0] != 27 || this.versionBytes[1] != 0) {
               this.debug.exit(strings[1], logSource, strings[2], strings[3]);
               throw new KLMException(2, 1, strings[3]);
            }

            lengthBytes = new byte[2];
            lengthBytes[0] = encoded[offset];
            ++offset;
            lengthBytes[1] = encoded[offset];
            ++offset;
            this.secondLength = new BigInteger(1, lengthBytes);
            if (this.secondLength.intValue() > end - offset) {
               this.debug.exit(strings[1], logSource, strings[2], strings[3]);
               throw new KLMException(2, 1, strings[3]);
            }

            this.secondPayload = new byte[this.secondLength.intValue()];
            if (this.secondLength.intValue() != 0) {
               System.arraycopy(encoded, offset, this.secondPayload, 0, this.secondPayload.length);
            }
         }

         // encoded copies the whole given range, including any bytes past the second payload, so
         // getEncodedLength returns length.
         this.encodedLength = new BigInteger("" + length);
         this.encoded = new byte[this.encodedLength.intValue()];
         System.arraycopy(encoded, start, this.encoded, 0, this.encodedLength.intValue());
         this.debug.exit(strings[1], logSource, strings[2]);
      } else {
         this.debug.exit(strings[1], logSource, strings[2], strings[4]);
         throw new KLMException(2, 1, strings[4]);
      }
   }
   
   /**
    * The value is 0 or 1 after parse; after the constructor it is the argument exactly as given.
    */
   byte getFlag1() {
      this.debug.entry(strings[1], logSource, strings[5]);
      this.debug.exit(strings[1], logSource, strings[5]);
      return this.flag1;
   }
   
   byte getFlag2() {
      this.debug.entry(strings[1], logSource, strings[5]);
      this.debug.exit(strings[1], logSource, strings[5]);
      return this.flag2;
   }
   
   byte getFlag3() {
      this.debug.entry(strings[1], logSource, strings[14]);
      this.debug.exit(strings[1], logSource, strings[14]);
      return this.flag3;
   }
   
   byte getFlag4() {
      this.debug.entry(strings[1], logSource, strings[7]);
      this.debug.exit(strings[1], logSource, strings[7]);
      return this.flag4;
   }
   
   /**
    * Returns the internal array, so writes by a caller change this packet; the payload, marker and
    * encoded getters behave the same way.
    */
   byte[] getVersionBytes() {
      this.debug.entry(strings[1], logSource, strings[9]);
      this.debug.exit(strings[1], logSource, strings[9]);
      return this.versionBytes;
   }
   
   /**
    * intValue is exact here: parsed lengths are at most 65535 and built ones are 0 or 12.
    */
   int getFirstLength() {
      this.debug.entry(strings[1], logSource, strings[0]);
      this.debug.exit(strings[1], logSource, strings[0]);
      return this.firstLength.intValue();
   }
   
   byte[] getFirstPayload() {
      this.debug.entry(strings[1], logSource, strings[18]);
      this.debug.exit(strings[1], logSource, strings[18]);
      return this.firstPayload;
   }
   
   byte[] getSecondMarker() {
      this.debug.entry(strings[1], logSource, strings[19]);
      this.debug.exit(strings[1], logSource, strings[19]);
      return this.secondMarker;
   }
   
   /**
    * Needs secondLength to be set, which parse does not do when the range has no second section.
    */
   int getSecondLength() {
      this.debug.entry(strings[1], logSource, strings[15]);
      this.debug.exit(strings[1], logSource, strings[15]);
      return this.secondLength.intValue();
   }
   
   byte[] getSecondPayload() {
      this.debug.entry(strings[1], logSource, strings[6]);
      this.debug.exit(strings[1], logSource, strings[6]);
      return this.secondPayload;
   }
   
   byte getType() {
      this.debug.entry(strings[1], logSource, strings[20]);
      this.debug.exit(strings[1], logSource, strings[20]);
      return this.type;
   }
   
   int getEncodedLength() {
      this.debug.entry(strings[1], logSource, strings[17]);
      this.debug.exit(strings[1], logSource, strings[17]);
      return this.encodedLength.intValue();
   }
   
   byte[] getEncoded() {
      this.debug.entry(strings[1], logSource, strings[8]);
      this.debug.exit(strings[1], logSource, strings[8]);
      return this.encoded;
   }
   
   // Single-character strings get their first character XOR-ed with a fixed key.
   private static char[] decodeToChars(String str) {
      char[] chars = str.toCharArray();
      char[] current = chars;
      int length;
      char[] result;
      // When the length is not 1, the first pass returns the array unchanged. When the length is
      // 1, the while condition fails at once and control falls through to the XOR; a single 0x41
      // becomes 0x09.
      do {
         length = current.length;
         result = chars;
         if (length != 1) {
            return result;
         }
         chars = result;
         current = result;
      } while (length == 0);
      result = chars;
      current[0] ^= 0x48;
      return result;
   }
   
   // XORs every character with a key chosen by its position modulo 5.
   private static String decodeToString(char[] chars) {
      int length = chars.length;
      int position = 0;
      int limit = length;
      char[] buffer = chars;
      int checkEnd;
      // When checkEnd is set, the end is tested before the next character is transformed. A
      // one-character array skips the first test and goes straight to position 0, and an empty
      // array returns at once. The transform works in place on the given array.
      if (length == 1) {
         checkEnd = 0;
      } else {
         checkEnd = 1;
      }

      while(true) {
         if (checkEnd != 0) {
            if (limit <= position) {
               // intern returns the pooled instance, so equal results share one object.
               return new String(buffer).intern();
            }
            checkEnd = 0;
            continue;
         }

         char[] target = buffer;
         int targetIndex = position;
         while(true) {
            char current = target[targetIndex];
            int key;
            // The keys repeat every five positions: positions 0 to 4 use 32, 15, 13, 10 and 72,
            // and position 5 uses 32 again.
            switch(position % 5) {
            case 0:
               key = 32;
               break;
            case 1:
               key = 15;
               break;
            case 2:
               key = 13;
               break;
            case 3:
               key = 10;
               break;
            default:
               key = 72;
               break;
            }
            target[targetIndex] = (char)(current ^ key);
            ++position;
            // Setting checkEnd after each character sends control back to the end test, so each
            // character is XOR-ed exactly once.
            if (limit != 0) {
               checkEnd = 1;
               break;
            }
            target = buffer;
            targetIndex = limit;
         }
      }
   }
}
