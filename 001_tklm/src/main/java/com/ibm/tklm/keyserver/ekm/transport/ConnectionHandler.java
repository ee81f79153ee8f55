/*
 * Runs one incoming connection on its own thread. It opens the transport, receives a single
 * message and uses the header's major type to pick the tape drive, admin or CLI handler type. The
 * transport, the owner's dispatch context, that type and the header's minor type then go to the
 * owner's dispatch. The transport and owner must be set through the setters before the thread
 * starts, since run uses both. Trace text comes from a static string table that is built when the
 * class loads.
 */
package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.keyserver.ekm.KeyServerDispatcher;

import java.io.IOException;

/**
 * The Class ConnectionHandler.
 */
public class ConnectionHandler extends Thread {

	/** The transport. */
	private Transport transport;
	
	/** The debug. */
	private KMSDebug debug = KMSDebug.getInstance();
	
	/** The owner. */
	private KeyServerDispatcher owner;
	
	/** The Constant TAG. */
	private final static String tag;
	
	/** The Constant TYPE_ADMIN. */
	public final static int TYPE_ADMIN = 0;
	
	/** The Constant TYPE_CLI. */
	public final static int TYPE_CLI = 1;
	
	/** The Constant TYPE_TAPE_DRIVE. */
	public final static int TYPE_TAPE_DRIVE = 2;

	/*
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		debug.entry(strings[15], strings[14] + getName() ,strings[13]);
		try {
			
			// The transport is opened before receive, and an exception from either one goes
			// straight to the catch block, where the transport is closed.
			transport.open();
			
			debug.trace(strings[15], tag ,strings[12], 
					strings[11] + transport.getPort());
			
			// Receive one message and hand it to the owner according to its major type.
			TransportMessage out = transport.receive();
			
			// If the major type matches none of the three branches, nothing is dispatched, and run
			// goes on to the exit trace and handlerFinished.
			MessageHeader receivedHeader = out.getMessageHeader();
			if (receivedHeader.getMajorType() == MessageHeader.TAPE_DRIVE_MAJOR_TYPE) {
				debug.trace(strings[15], strings[14], strings[13],
						strings[10]);
				debug.trace(strings[15], strings[14], strings[13],
						out.getMessage());
				debug.trace(strings[15], tag, strings[12],
						strings[9] + transport.getInetAddress());
				debug.trace(strings[15], tag, strings[12],
						strings[8] + transport.getPort());
				owner.dispatch(transport, owner.getDispatchContext(), TYPE_TAPE_DRIVE, receivedHeader
						.getMinorType());
			} 
			
			// ADMIN_MAJOR_TYPE
			else if (receivedHeader.getMajorType() == MessageHeader.ADMIN_MAJOR_TYPE) {
				debug.trace(strings[15], strings[14], strings[13],
						strings[7]);
				debug.trace(strings[15], strings[14], strings[13],
						out.getMessage());

				owner.dispatch(transport, owner.getDispatchContext(), TYPE_ADMIN, receivedHeader
						.getMinorType());
			}
			
			// CLI_MAJOR_TYPE
			else if (receivedHeader.getMajorType() == MessageHeader.CLI_MAJOR_TYPE) {
				debug.trace(strings[15], strings[14], strings[13],
						strings[6]);
				// The body is decoded with the platform default charset. The result is used only
				// for the filter check and the trace below.
				String body = new String(out.getMessageBody());
				// Bodies containing the filtered token are not traced.
				if (body.indexOf(strings[5]) == -1) {
					byte[] bb = out.getMessageBody();
					debug.trace(strings[15], strings[14], strings[13],
							out.getMessage() + strings[4] + bb.length);
					debug.trace(strings[15], strings[14], strings[13],
							out.getMessage() + strings[3] + body);
				} 
				owner.dispatch(transport, owner.getDispatchContext(), TYPE_CLI, receivedHeader
						.getMinorType());
			}
			
		} catch (Exception e) {
			debug.trace(strings[15], strings[14] + getName(), strings[13], e);
			// A failure while closing is caught and only traced, so control still reaches the exit
			// trace and handlerFinished.
			try {
				if (transport != null)
					transport.close();
				debug.trace(strings[2], tag, strings[13], 
						strings[1] + transport.getPort());
			} catch (Exception ee) {
				debug.trace(strings[2], tag, strings[13], strings[0] + ee);
			}
		}
		debug.exit(strings[15], strings[14],strings[13]);
		
		// This runs after a normal return and after any caught Exception, so the owner is told in
		// both cases that this handler has finished.
		owner.handlerFinished(this);
	}

	/**
	 * Sets the transport.
	 * 
	 * @param transport the new transport
	 */
	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	/**
	 * Returns the transport.
	 * 
	 * @return the transport
	 */
	public Transport getTransport() {
		return transport;
	}

	/**
	 * Delegates to the transport.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void close() throws IOException {
		transport.close();
	}

	/**
	 * Sets the owner.
	 * 
	 * @param owner the new owner
	 */
	public void setOwner(KeyServerDispatcher owner) {
		this.owner = owner;
	}

	/*
	 * Strings
	 */
	private static final String [] strings = new String[]{
		decodeString(decodeChars("")), // 0
		decodeString(decodeChars("")), // 1
		decodeString(decodeChars("")), // 2
		decodeString(decodeChars("")), // 3
		decodeString(decodeChars("")), // 4
		decodeString(decodeChars("")), // 5
		decodeString(decodeChars("")), // 6
		decodeString(decodeChars("")), // 7
		decodeString(decodeChars("")), // 8
		decodeString(decodeChars("")), // 9
		decodeString(decodeChars("")), // 10
		decodeString(decodeChars("")), // 11
		decodeString(decodeChars("")), // 12
		decodeString(decodeChars("")), // 13
		decodeString(decodeChars("")), // 14
		decodeString(decodeChars("")), // 15
	};	

	static {
		// Static initializers run in textual order, so the strings table above is already filled
		// when tag is assigned here.
		tag = decodeString(decodeChars(""));
	}
	
	 private static char[] decodeChars(String s) {
	  char ar[] = s.toCharArray() ;
	  // Single-character strings get an extra mask on their only character.
	  if (ar.length == 1) ar[0] ^= 0x47;
	  return ar;
	 }

	 /**
	  * Each char is XORed with a key picked by its index mod 5, in the cycle 79, 3, 45, 34, 71.
	  * For example, index 7 gives 7 % 5 = 2, so the key is 45. XOR undoes itself, so applying the
	  * same cycle again restores the input. Interning returns the canonical shared instance.
	  */
	 private static String decodeString(char ar[]) {
	  for(int i = 0; i < ar.length; i++) {
	   int k = 0;
	   switch(i % 5) {
	    case 0: k = 79; break;
	    case 1: k = 3; break;
	    case 2: k = 45; break;
	    case 3: k = 34; break;
	    default: k = 71; break;
	   }
	   ar[i] ^= k;
	  }
	  return new String(ar).intern() ;
	 }
}
