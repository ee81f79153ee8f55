/*
 * Holds one chosen output format for each of eleven kinds of KMIP value, such as big integers,
 * booleans, date-times, enumerations, tags and structures. Each format is one of that kind's enum
 * constants, for example NUMBER, HEXSTRING, CAMELCASE, INCLUDE or OMIT. The overloaded set methods
 * pick the field by the argument's type and return the same object, so calls can be chained.
 * equals and hashCode both cover all eleven fields. A single static default instance is returned
 * by getDefaults.
 */
package com.ibm.tklm.kmip.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The Dialects class lets the user specify the variant 
 * of KMIP that KMIP generates.	
 * 
 */
public class Dialects implements Serializable {
	private static final long serialVersionUID = 5222779173354554814L;
	/**
	 * Enumerations 
	 */
	public enum BigIntegerFormat { ALL, NUMBER, HEXSTRING };
	public enum BooleanFormat { ALL, TF, HEXSTRING };
	public enum DateTimeFormat { ALL, ISO8601, HEXSTRING };
	public enum EnumerationFormat { ALL, NUMBER, HEXSTRING, CAMELCASE };
	public enum IntegerFormat { ALL, NUMBER, HEXSTRING };
	public enum IntegerMaskFormat { ALL, HEXSTRING, CAMELCASE };
	public enum IntervalFormat { ALL, NUMBER, HEXSTRING };
	public enum LongIntegerFormat { ALL, NUMBER, HEXSTRING };
	public enum NameFormat { ALL, INCLUDE, OMIT };
	public enum TagFormat { ALL, HEXSTRING, CAMELCASE };
	public enum StructureFormat { ALL, INCLUDE, OMIT };

	/**
	 * Dialects are saved individually 
	 */
	private BigIntegerFormat bif;
	private BooleanFormat bf;
	private DateTimeFormat dtf;
	private EnumerationFormat ef;
	private IntegerFormat intgrf;
	private IntegerMaskFormat imf;
	private IntervalFormat ivlf;
	private LongIntegerFormat lif;
	private NameFormat nf;
	private TagFormat tf;
	private StructureFormat sf;

	/**
	 * Constructor 
	 */
	public Dialects(BigIntegerFormat bif,
									BooleanFormat bf,
									DateTimeFormat dtf,
									EnumerationFormat ef,
									IntegerFormat intgrf,
									IntegerMaskFormat imf,
									IntervalFormat ivlf,
									LongIntegerFormat LongIntegerFormat,
									NameFormat nf,
									TagFormat tf,
									StructureFormat sf) {
		// Every argument is stored as given, including null, because nothing is checked here.
		this.bif = bif;
		this.bf = bf;
		this.dtf = dtf;
		this.ef = ef;
		this.intgrf = intgrf;
		this.imf = imf;
		this.ivlf = ivlf;
		this.lif = LongIntegerFormat;
		this.nf = nf;
		this.tf = tf;
		this.sf = sf;
	}

	/**
	 * Set (format)
	 */
	public Dialects set(BigIntegerFormat f) {
		// The overload is chosen by the argument's static type. An untyped set(null) is ambiguous
		// and does not compile, while a cast null clears just that one field.
		bif = f;
		// Returning this lets calls chain. For example,
		// d.set(TagFormat.CAMELCASE).set(NameFormat.OMIT) changes two fields of the same object d.
		return this;
	}

	public Dialects set(BooleanFormat f) {
		bf = f;
		return this;
	}

	public Dialects set(DateTimeFormat f) {
		dtf = f;
		return this;
	}

	public Dialects set(EnumerationFormat f) {
		ef = f;
		return this;
	}

	public Dialects set(IntegerFormat f) {
		intgrf = f;
		return this;
	}

	public Dialects set(IntegerMaskFormat f) {
		imf = f;
		return this;
	}

	public Dialects set(IntervalFormat f) {
		ivlf = f;
		return this;
	}

	public Dialects set(LongIntegerFormat f) {
		lif = f;
		return this;
	}

	public Dialects set(NameFormat f) {
		nf = f;
		return this;
	}

	public Dialects set(TagFormat f) {
		tf = f;
		return this;
	}
	
	public Dialects set(StructureFormat f) {
		sf = f;
		return this;
	}

		
	/**
	 * Getters
	 */
	public BigIntegerFormat getBigIntegerFormat() {
		return bif;
	}

	public BooleanFormat getBooleanFormat() {
		return bf;
	}

	public DateTimeFormat getDateTimeFormat() {
		return dtf;
	}

	public EnumerationFormat getEnumerationFormat() {
		return ef;
	}

	public IntegerFormat getIntegerFormat() {
		return intgrf;
	}

	public IntegerMaskFormat getIntegerMaskFormat() {
		return imf;
	}

	public IntervalFormat getIntervalFormat() {
		return ivlf;
	}
	
	public LongIntegerFormat getLongIntegerFormat() {
		return lif;
	}

	public NameFormat getNameFormat() {
		return nf;
	}

	public TagFormat getTagFormat() {
		return tf;
	}

	public StructureFormat getStructureFormat() {
		return sf;
	}

	/**
	 * Override equals().
	 */
	public boolean equals(Object obj) {
		boolean b = false;
   	 	// Any Dialects instance is accepted, including a subclass. Fields are compared with ==,
   	 	// which works because enum constants are single instances, and two null fields count as
   	 	// equal.
   	 	if ((obj != null) && (obj instanceof Dialects)) {
   	 		Dialects d = (Dialects)obj;
   	 		if (bif == d.getBigIntegerFormat() &&
  			 	bf == d.getBooleanFormat() &&
  			 	dtf == d.getDateTimeFormat() &&
  			 	ef == d.getEnumerationFormat() &&
  			 	intgrf == d.getIntegerFormat() &&
  			 	imf == d.getIntegerMaskFormat() &&
  			 	ivlf == d.getIntervalFormat() &&
  			 	lif == d.getLongIntegerFormat() &&
  			 	nf == d.getNameFormat() &&
  			 	tf == d.getTagFormat() &&
  			 	sf == d.getStructureFormat()) {
          		b = true;
   			}
        }
   		return b;
	}

	/**
	 * Override hashCode() consistently with equals().
	 */
	public int hashCode() {
		// Hashes the same eleven fields that equals compares, so equal objects get equal hashes.
		// Arrays.hashCode treats a null field as 0.
		return Arrays.hashCode(new Object[] { bif, bf, dtf, ef, intgrf, imf, ivlf, lif, nf, tf, sf });
	}

	/**
	 * The defaults use hex strings for big integers, enumerations, integers, masks, intervals,
	 * long integers and tags. They use TF for booleans and ISO8601 for date-times, and both names
	 * and structures are included.
	 */
	private static Dialects defaults =
		new Dialects(BigIntegerFormat.HEXSTRING,
		BooleanFormat.TF,
		DateTimeFormat.ISO8601,
		EnumerationFormat.HEXSTRING,
		IntegerFormat.HEXSTRING,
		IntegerMaskFormat.HEXSTRING,
		IntervalFormat.HEXSTRING,
		LongIntegerFormat.HEXSTRING,
		NameFormat.INCLUDE,
		TagFormat.HEXSTRING,
		StructureFormat.INCLUDE);

	/**
	 * Return Default Dialects Instance
	 */
	public static Dialects getDefaults() {
		// Returns the same instance on every call, not a copy. Because set changes the object in
		// place, calling set on this result changes the defaults for every later caller.
		return defaults;
	}		
}
