/*
 * Serves one key-exchange connection. It reads framed messages from a Transport, checks that key
 * crypto is available, that the message code passes policy and that the device is registered, then
 * hands each accepted message to a per-device KeyDataThread queue keyed by the message's id and iv
 * bytes. The first message is handled before a receive loop that repeats the same checks until
 * dispose clears run or a receive fails. Rejections are answered by statusMessage, which builds a
 * SpikeFrame from the rejected message and sends it through sendMsg; the exception handlers shut
 * down every worker in the table and close the transport. Static helpers convert between byte
 * arrays, hex text and key aliases.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.BadConnectionException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.keyserver.ekm.EkmService;
import com.ibm.tklm.keyserver.ekm.drivetable.DeviceTable;
import com.ibm.tklm.keyserver.ekm.handshake.ProtocolSession;
import com.ibm.tklm.keyserver.ekm.km.DeviceRegistrar;
import com.ibm.tklm.keyserver.ekm.logic.CharWhitelist;
import com.ibm.tklm.keyserver.ekm.logic.KeyCrypto;
import com.ibm.tklm.keyserver.ekm.transport.MessageHeader;
import com.ibm.tklm.keyserver.ekm.transport.Transport;
import com.ibm.tklm.keyserver.ekm.transport.TransportMessage;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.security.auth.Subject;

/**
 * Each instance owns one transport and the worker threads it starts for it; dispose is what stops
 * those workers.
 */
public class SpikeLogic extends Thread
{
	Audit audit = null;
    Transport trans;
    EkmService params;
    /**
     * Maps the id-plus-iv string built in LogicProcessMsg to the KeyDataThread serving that pair,
     * so messages with the same pair share one worker and its queue; this class adds entries but
     * does not remove them.
     */
    Hashtable table = new Hashtable(10);
    /**
     * Loop condition for the receive loop in LogicProcessMsg; dispose clears it, and the loop
     * tests it only after each message has been handled.
     */
    boolean run = true;
    /**
     * Stays null when KeyCrypto construction fails; LogicProcessMsg then answers the first message
     * with reason 0x0F and returns.
     */
    KeyCrypto crypto = null;
    private KMSDebug debug = KMSDebug.getInstance();
    private static String className;
    /**
     * Text table filled by the static block and used by fixed index for trace tags, audit names,
     * charset names and property keys.
     */
    private static final String[] strings;
    private static final String HEX;

    private static final String DEVICE_AutoPendAutoDisc;
    private static final int HIGHORDERMASK = 0xf0;//  1111 0000
    private static final int LOWORDERMASK = 0x0f;//   0000 1111
    /**
     * Radix for splitting a byte value into two hex digit positions and for Character.digit.
     */
    private static final int BASE = 16;
    /**
     * Static, so the OEM policy audit in the receive loop is written once per class load across
     * all instances, not once per connection.
     */
    private static boolean do_oem_audit_msg_once;
    private static PropertyResource oemPropertyResource;
    private static PropertyResource propertyResource;
    
    // processor handed to every SpikeResponse built from an incoming message
    private ProtocolSession spikeClientProcessor = null;

    /**
     * A crypto failure is tolerated and leaves crypto null, but a KeyContext failure is rethrown,
     * so a constructed instance always has spikeClientProcessor set.
     */
    public SpikeLogic(Transport t, EkmService p)
        throws Exception
    {
    	this.audit = Audit.getInstance();
        debug.entry(strings[0], className, strings[4]);
        trans = t;
        params = p;

        try {
        	crypto = new KeyCrypto(params);
        } catch (Exception e) {
            debug.trace(strings[0], className, strings[4], e);
            crypto = null;
        }
        try
        {
            // KeyContext is built even when crypto is null.
            KeyContext context = new KeyContext(crypto, params);  
            spikeClientProcessor = new ProtocolSession(context);
        }
        catch (KLMException ex)
        {
            ex.printStackTrace();
            throw ex;
        }

        debug.trace(strings[0], className, strings[3],
                strings[2] +	
                trans.getInetAddress());
        debug.trace(strings[0], className, strings[3],
                strings[1] +	
                trans.getPort());
        
        debug.exit(strings[0], className, strings[4]);
    }

    /**
     * Executes the RunAsAction built on this instance under the subject returned by
     * getServerSubject; any exception is traced and the thread then ends.
     */
    @Override
    public void run()
    {
        debug.entry(strings[0], className, strings[50] +
                this.getName());
        try {
             Subject subject = ContextManagerFactory.getInstance().getServerSubject();
             ContextManagerFactory.getInstance().runAsSpecified(subject, new RunAsAction(this));
        } catch (Exception e) {
             debug.trace(strings[0], className, strings[49], e);
        }
        debug.exit(strings[0], className, strings[50] +
                this.getName());
    }

    /**
     * Asks each worker in the table to shut down and clears run; the transport is left open, so
     * callers close it themselves, as the policy rejection in the receive loop does.
     */
    public void dispose()
    {
        debug.entry(strings[0], className, strings[54]);
        Enumeration e = table.elements();
        while(e.hasMoreElements())
        {
            ((KeyDataThread)e.nextElement()).shutdown();
        }
        run = false;
        debug.exit(strings[0], className, strings[54]);
    }

    /**
     * Handles the connection from its first message onward. The first message and each looped
     * message pass the same policy and device checks, but an iv refused by isAllZero closes the
     * connection on the first message, while in the loop it is only answered and the next message
     * is read.
     */
    void LogicProcessMsg()
    {
        debug.entry(strings[0], className, strings[16]);
        byte[] message = null;
        try
        {
        	if(audit.isOn(strings[15], strings[39])) {
        		Runtime_Event evnt = new Runtime_Event(this, strings[42], 
                		new 
                		String(strings[25]), true);
                audit.record(evnt);
            }
            // Blocks until the first message arrives; a KLMException or IOException from receive
            // goes to the handlers at the end, which close the transport.
            message = trans.receive().getMessageBody();

            if (debug.isOn(strings[0])) {
        
                debug.trace(strings[0], className, strings[16], message);
            }

            SpikePacket p = new SpikePacket(message);
            String iv = null;

            debug.trace(strings[0], className, strings[16], strings[28]);

            // first -check to see if key crypto is going to work
            if(crypto == null)
            {
            	if(audit.isOn(strings[15], strings[13])) {
            		Runtime_Event evnt = new Runtime_Event(this, strings[12], 
            				propertyResource.getString(strings[33]), false);            		
            		audit.record(evnt);
            	}
                // Status tag 5, code 0xEE, reason 0x0F; the method returns without closing the
                // transport or starting a worker.
                statusMessage(message, (byte) 5, (byte) 0xEE, 
                        (byte) 0x0F);
                return;
            }

            debug.trace(strings[0], className, strings[16], strings[35]);
            SpikeMessage2 msg2 = p.getBlob();
            byte[] idBytes1 = msg2.getId();
            byte[] ivBytes1 = msg2.getIv();
            // Worker key: the id text followed by the iv text, both decoded with the same charset,
            // so every message with the same id and iv reaches the same worker.
            String key = 
                new String(idBytes1, strings[36]) +
                new String(ivBytes1, strings[36]);

            try
            {
                // The iv text is passed as the UUID to routing, registration and audit text; if
                // the named charset cannot be used, the platform default charset is used.
                iv = new String((byte[]) ivBytes1, strings[38]);
            }
            catch(Exception ex)
            {
                iv = new String((byte[])ivBytes1);
            }

            // Check OEM Policy
            // if not allowed, reject the message
            if (!EkmService.logic.isAllowed(msg2.getCode(), null)) {
            	if(audit.isOn(strings[15], strings[13])) {
            		Runtime_Event evnt = new Runtime_Event(this, strings[12], 
            				new 
            				String(strings[25]), false);
            		evnt.setAuditMsg(
            				propertyResource.getFormattedString(strings[41], 
            						new Object[]{msg2.getCode()}));	
            		audit.record(evnt);
            	}
            	// Reason 0x02 reports the policy rejection, and the connection is then closed.
            	statusMessage(message, (byte) 5, (byte) 0xEE, 
            			(byte) 0x02);
            	trans.close();
            	return;
            }

            // check to see if the device exists in the device table
            KLMDevice deviceEntry = (KLMDevice) DeviceTable.getDeviceEntry(ivBytes1, null);
            
            // OK: device entry was not found, we need to find out if it is a new device
            if (( deviceEntry == null ) || (deviceEntry.isPending()==true))
            {
                // get the routing info from the message
                SpikeMessage3 routingInfo = getRoutingInfoFromMsg(message, iv, byteArrayToHexString(idBytes1));
                // getRoutingInfoFromMsg has already sent a status reply and rethrown if the
                // response could not be parsed, so reaching here means a certificate header was
                // read.
                String deviceName = routingInfo.getDeviceTypeName();               
                int pDeviceTypeOrdinal = routingInfo.getDeviceTypeOrdinal();
                // an unknown device type is handled as LTO
                if(deviceName.equals(DefaultDeviceType.UNKNOWN.getDeviceTypeName()))
                {
                    // An unknown type is registered as LTO, using both its name and its ordinal.
                    deviceName = DefaultDeviceType.LTO.getDeviceTypeName();                    
                    pDeviceTypeOrdinal = DefaultDeviceType.LTO.ordinal();
                }                
                 // Results 1, 2 and 4 close the connection, and 0 re-reads the new entry; any
                 // other result falls through with the entry unchanged to the isAllZero check
                 // below.
                 int reg_result = validateDevice(message, pDeviceTypeOrdinal,deviceName,iv,idBytes1);
                 if(reg_result==0)
                 {
                    	debug.trace(strings[0], className, strings[16], strings[22]);
                        // Re-read so the checks below see the entry that registerDevice created.
                        deviceEntry = (KLMDevice) DeviceTable.getDeviceEntry(ivBytes1,null);
                 }
                 else if ( (reg_result == 1) ||  
       	  		            (reg_result == 2) ||
  		                    (reg_result == 4) )
                 {
       		         try
       		         {
       		             // validateDevice has already sent a status reply for each of these
       		             // results, so only the close remains.
       		             trans.close();
       		             debug.exit(strings[0], className, strings[27]);
       		             return;   	
       		         }
                     catch(IOException ex2)
           		     {
                         debug.trace(strings[0], className, strings[16], 
                                     strings[30] +
                                     ex2.getMessage());
           		     }
       		         
       		         // Reached only when close throws.
       		         return; 
       	       }
            }

            // A device still missing after registration, with an iv accepted by isAllZero, is
            // refused with 0xEF/0x01 and the connection closed; the worker setup in the else
            // branch is then skipped.
            if(deviceEntry == null && DeviceRegistrar.isAllZero(ivBytes1))
            {
                debug.trace(strings[0], className, strings[16], strings[19]);
                TKLMUtil.writeAuditRuntimeFailEvent(this, 
                    propertyResource.getString(strings[18]) +
                    " " +
                    propertyResource.getFormattedString(strings[17], new Object[]{iv, byteArrayToHexString(idBytes1)}),
                    null);
                statusMessage(message, (byte) 5, (byte) 0xEF, 
                		(byte) 0x01);
         
                try {                    
                	trans.close();                    
                } catch(IOException ex2) {
                    debug.trace(strings[0], className, strings[16], strings[30] +
                            ex2.getMessage());
                }
            } else {
           
               // Stores the id bytes as the device's WWN, both on the entry and in the device
               // table under the strings[37] attribute.
               if(deviceEntry != null && idBytes1 != null) {
    	          deviceEntry.setWwn(new String(idBytes1));
    	          DeviceTable.setObject(ivBytes1, strings[37], idBytes1);
               }
  
               // A second message for the same id and iv reuses the running thread; each new
               // worker is created with this same transport and this instance.
               KeyDataThread k = (KeyDataThread) table.get(key);
               if(k == null)
               {
                   k = new KeyDataThread(trans, params, this);
                   table.put(key, k);
                   k.start();
               }

               // The append synchronizes on the list returned by getQueue, so it is atomic with
               // respect to any other code that locks the same list.
               LinkedList ll = k.getQueue();
               synchronized(ll)
               {
                   ll.addLast(message);
               }
               if(audit.isOn(strings[15], strings[39])) {
            		Runtime_Event evnt = new Runtime_Event(this, strings[12], 
            				new String(strings[25]), true);
            		audit.record(evnt);
               }
               // Repeats the first-message steps for each further message; because run is tested
               // only between messages, clearing it does not interrupt a receive that is already
               // blocking.
               while(run)
               {
                   try
                   {
                       message = trans.receive().getMessageBody();
                    }
                    catch(KLMException ex1)
                    {
                        // A failed receive ends the connection: every worker is shut down and the
                        // transport is closed.
                        Enumeration e = table.elements();
                        while(e.hasMoreElements())
                        {
                            ((KeyDataThread)e.nextElement()).shutdown();
                        }

                        try
                        {
                            trans.close();
                        }
                        catch(IOException ex2)
                        {
                            debug.exit(strings[0], className, strings[16], 
                                        strings[30] + ex2.getMessage());
                        }

                        debug.exit(strings[0], className, strings[16],
                                    strings[40] + ex1.getMessage());
                        return;
                    }

                    p = new SpikePacket(message);
                    msg2 = p.getBlob();
                    idBytes1 = msg2.getId();
                    ivBytes1 = msg2.getIv();
                    key = new String(idBytes1, strings[36]) +
                        new String(ivBytes1, strings[36]);

                    try
                    {
                        iv = new String((byte[]) ivBytes1, strings[38]);
                    }
                    catch(Exception ex)
                    {
                        iv = new String((byte[])ivBytes1);
                    }
                    
                   // Which text is written depends on whether the policy allows all codes or a
                   // custom list; with neither, nothing is written, but the flag is still set.
                   if(!do_oem_audit_msg_once) {
                	    if(EkmService.logic.isAllowAll()) {
                	    	try {
                	    		if(audit.isOn(strings[15], strings[39])) {
                            		Runtime_Event evnt = new Runtime_Event(this, strings[12], 
                            			oemPropertyResource.getOemString(strings[43]) +
                            			propertyResource.getString(strings[26]),
                        		        true);
                            		audit.record(evnt);
                               }
                	    	} catch(KLMException ex) {

                	    	}                           
             	        } else if(EkmService.logic.isCustomList()) {
             	        	try {
             	        		if(audit.isOn(strings[15], strings[39])) {
                            		Runtime_Event evnt = new Runtime_Event(this, strings[12], 
                            			new String(oemPropertyResource.getOemString(strings[43]) + 
                            	        propertyResource.getString(strings[29]) +
                        		        CharWhitelist.allowedList),
                        		        true);	
                            		audit.record(evnt);  
                               }
             	        	}  catch(KLMException ex) {
             	        		
             	        	}
             	        }    
          	           do_oem_audit_msg_once = true;
                   }

            	   
                    // Check OEM Policy
                    // if not allowed, reject the message
                    if (!EkmService.logic.isAllowed(msg2.getCode(), null)) {
                      	if(audit.isOn(strings[15], strings[13])) {
                    		Runtime_Event evnt = new Runtime_Event(this, strings[12], 
                    				new 
                    				String(strings[25]), false);
                    		evnt.setAuditMsg(
                    				propertyResource.getFormattedString(strings[41], 
                    						new Object[]{msg2.getCode()}));	
                    		        audit.record(evnt);
                    	}
                      	statusMessage(message, (byte) 5, (byte) 0xEE, 
                      			(byte) 0x02);
                      	// Unlike the first-message rejection, this also calls dispose, which shuts
                      	// down workers started for earlier messages and clears run.
                      	dispose();
                      	trans.close();
                      	return;
                   }
                
                    // The entry is looked up again for every message, since each one carries its
                    // own iv bytes.
                    deviceEntry = (KLMDevice) DeviceTable.getDeviceEntry(ivBytes1, null);
                    // OK: device entry was not found, we need to find out if it is a new device
                    if (( deviceEntry == null ) || (deviceEntry.isPending()==true))
                    {
                       // get the routing info from the message
                      SpikeMessage3 routingInfo = getRoutingInfoFromMsg(message, iv, byteArrayToHexString(idBytes1));
                      String deviceName = routingInfo.getDeviceTypeName();                              
                      int pDeviceTypeOrdinal = routingInfo.getDeviceTypeOrdinal();
                      // an unknown device type is handled as LTO
                      if(deviceName.equals(DefaultDeviceType.UNKNOWN.getDeviceTypeName()))
                      {
                    	  deviceName = DefaultDeviceType.LTO.getDeviceTypeName();
                          pDeviceTypeOrdinal = DefaultDeviceType.LTO.ordinal();
                      }                
                      // Here any result other than 0 and 3 closes the connection, which is
                      // stricter than for the first message, where unlisted results fall through.
                      int reg_result = validateDevice(message, pDeviceTypeOrdinal, deviceName,iv,idBytes1);
                      if(reg_result==0)
               	      {
               		         debug.trace(strings[0], className, strings[16], strings[22]);
               		           deviceEntry = (KLMDevice) DeviceTable.getDeviceEntry(ivBytes1,null);
               	      }
               	      else if ( (reg_result == 1) ||  
               	  		       (reg_result == 2) ||
               	  		       (reg_result == 4) )
               	      {
               		         try
               		         {
               		             trans.close();
               		             debug.exit(strings[0], className, strings[27]);
               		             return;   	
               		         }
                            catch(IOException ex2)
                            {
                               debug.trace(strings[0], className, strings[16], 
                                    strings[30] +
                                    ex2.getMessage());
               		        }  
               		         return; 
                      }   	
               	      else if (  reg_result != 3)
               	      {
               	       	        // validateDevice's last branch has already sent 0xEF/0x01 for
               	       	        // these results before this close.
               	       	        debug.trace(strings[0], className, strings[16], strings[19]);  
               		            
                               try
                               {
                            	 
                                    trans.close();
             		                debug.exit(strings[0], className, strings[27]);
             		                 return;   	
                               }
                               catch(IOException ex2)
                               {
                                   debug.trace(strings[0], className, strings[16], 
                                    strings[30] +
                                    ex2.getMessage());
               		           }  
               		        return; 
               		      }
               	
                   } 
                   
                   // In the loop, an iv refused this way gets 0xEF/0x01, but the connection stays
                   // open and the next message is read.
                   if(deviceEntry == null && DeviceRegistrar.isAllZero(ivBytes1))
                   {
                       debug.trace(strings[0], className, strings[16], strings[19]);
                       TKLMUtil.writeAuditRuntimeFailEvent(this, 
                           propertyResource.getString(strings[18]) +
                           " "+
                           propertyResource.getFormattedString(strings[17], new Object[]{iv, byteArrayToHexString(idBytes1)}),
                           null);
                       statusMessage(message, (byte) 5, (byte) 0xEF,
                    		   (byte) 0x01);
                       continue;
                   }                    

                  if(deviceEntry != null && idBytes1 != null) {
                      deviceEntry.setWwn(new String(idBytes1));
                	  DeviceTable.setObject(ivBytes1, strings[37], idBytes1);
                  } 

                  // Same per-pair worker lookup and start as for the first message.
                  k = (KeyDataThread) table.get(key);
                  if(k == null)
                  {
                       k = new KeyDataThread(trans, params, this);
                       table.put(key, k);
                       k.start();
                  }

                  ll = k.getQueue();
                  synchronized(ll)
                  {
                      ll.addLast(message);
                  }
                  if(audit.isOn(strings[15], strings[39])) {
                	Runtime_Event evnt = new Runtime_Event(this, strings[12], 
                				new String(strings[25]), true);
                		audit.record(evnt);
                   }
                }  // end while
            }
        }
        catch(BadConnectionException dbe)
        {
            // On a database connection failure the workers are stopped, the audit names the data
            // source, and the transport is closed; a status reply with reason 51 is then built
            // from the last received message.
            Enumeration e = table.elements();
            while(e.hasMoreElements())
            {
                ((KeyDataThread)e.nextElement()).shutdown();
            }
            TKLMUtil.writeAuditRuntimeFailEvent(this, 
                    propertyResource.getFormattedString(strings[31], 
                            new Object[]{dbe.getDataSourceName()}),
                            null);       		
     	
            try
            {
                trans.close();
            }
            catch(IOException ex2)
            {
            	 debug.exit(strings[0], className, strings[16], 
                        strings[30] + ex2.getMessage());
            }
                	
        	// Submit Bad Connection Status Message
        	statusMessage(message, (byte) 5, (byte) 0xEF, (byte) 51);
        	debug.exit(strings[0], className, strings[16],
                    strings[40] + dbe.getMessage());
             return;
        } 
        catch (KLMException ex1)
        {
        	// Register an audit runtime fail event on any KLMException.
        	Enumeration e = table.elements();
            while(e.hasMoreElements())
            {
                ((KeyDataThread)e.nextElement()).shutdown();
            }

            TKLMUtil.writeAuditRuntimeFailEvent(this,
            		propertyResource.getString(strings[32]), null);

            try
            {
                trans.close();
            }
            catch(IOException ex2)
            {
                debug.exit(strings[0], className, strings[16], 
                        strings[30] + ex2.getMessage());
            }

            debug.exit(strings[0], className, strings[16],
                        strings[40] + ex1.getMessage());
            return;
        } 
        catch (IOException ex1)
        {
            // On an I/O failure a failed runtime event is written when auditing is on, any
            // KLMException from the audit is ignored, and the transport is closed.
            Enumeration e = table.elements();
            while(e.hasMoreElements())
            {
                ((KeyDataThread)e.nextElement()).shutdown();
            }
            try {
            	if(audit.isOn(strings[15], strings[13])) {
            		Runtime_Event evnt = new Runtime_Event(this, strings[12], 
            				propertyResource.getString(strings[32]), false);            		
            		audit.record(evnt);
            	}
            } catch (KLMException ex) {
            	
            }

            try
            {
                trans.close();
            }
            catch(IOException ex2)
            {
                debug.trace(strings[0], className, strings[16],
                        strings[30] + ex2.getMessage());
            }

            debug.exit(strings[0], className, strings[16],
                       strings[34] + ex1.getMessage());
            return;
        }

        // Reached when the receive loop ends because run was cleared, or after the first message
        // was refused in the isAllZero branch.
        debug.exit(strings[0], className, strings[27]);
    }

    /**
     * Builds a reply from the parts of msg: the blob, plus the routing header and record when the
     * marker bytes after the blob identify them. It then encodes a frame carrying tag, code and
     * extra and sends it; any parse or frame failure is traced and nothing is sent.
     */
    void statusMessage(byte[] msg, byte tag, byte code, byte extra)
    {
        debug.entry(strings[0], className, strings[8]);
        SpikeRecord2 r2 = null;
        SpikeMessage3 m3 = null;
        SpikeMessage2 m2;

        try
        {
            SpikePacket p = new SpikePacket(msg);
            m2 = p.getBlob();
            // index is the first byte after the blob. Both marker comparisons use &, so both bytes
            // are always read; an index past the end throws into the catch, which returns without
            // sending.
            int index = p.getEncodedLength();

            // the two bytes after the blob tell where the nonce and the record start
            if((msg[index] == 0x20) & (msg[index + 1] == 0x20))
            {
                // With markers 0x20 0x20 the header starts 38 bytes after the blob and the record
                // follows it directly; for example, a blob length of 40 and a header length of 60
                // put the header at 78 and the record at 138.
                m3 = new SpikeMessage3(msg, index + 38);
                r2 = new SpikeRecord2(msg, 
                        index + 38 +
                        m3.getLength());
            }
            else if(!((msg[index] == 0x21) & (msg[index + 1] == 0x00)))
            {
                // Markers 0x21 0xFE put the header 10 bytes after the blob; markers 0x21 0x00, or
                // any other pair, leave m3 and r2 null.
                if((msg[index] == 0x21) & (msg[index + 1] == (byte) 0xFE))
                {
                    m3 = new SpikeMessage3(msg, index + 10);
                    r2 = new SpikeRecord2(msg,
                            index + 10 +
                            m3.getLength());
                }
            }

        }
        catch(Exception ex)
        {
            debug.trace(strings[0], className, strings[8], strings[7] +
                 ex.getMessage());
            debug.exit(strings[0], className, strings[8], strings[6]);
            return;
        }

        try
        {
            // m3 and r2 are null when the markers named no header, and crypto is passed so the
            // frame can be encoded with it.
            SpikeFrame f = new SpikeFrame(m2, m3, r2, (byte) -2, 
                                       tag, code, extra, crypto);
            byte[] b = f.getData();
            sendMsg(b);
        }
        catch(KLMException ex)
        {
            debug.trace(strings[0], className, strings[8], strings[7] +
                 ex.getMessage());
            debug.exit(strings[0], className, strings[8], strings[6]);
            return;
        }
        debug.exit(strings[0], className, strings[8]);
    }

    void sendMsg(byte[] msg)
    {
        debug.entry(strings[0], className, strings[5]);
        // Every outgoing message uses header fields 1, 1 and 0.
        MessageHeader h1 = new MessageHeader((byte) 1, (short) 1, (short) 0);
        TransportMessage msg1 = new TransportMessage(h1, msg);

        synchronized(trans) // one send on the transport at a time
        {
            try
            {
                // The lock on trans orders only sends made by code that locks the same object; a
                // failed send is traced and dropped without a retry.
                trans.send(msg1);
            }
            catch(IOException ex)
            {
                debug.exit(strings[0], className, strings[5],
                        ex.getMessage());
                return;
            }
        }
        debug.exit(strings[0], className, strings[5]);
    }

    /**
     * Parses msg as a SpikeResponse, using crypto and the shared ProtocolSession, and returns its
     * certificate header, from which callers read the device type name and ordinal. devName and
     * devWWN appear only in trace and audit text.
     */
    public SpikeMessage3 getRoutingInfoFromMsg(byte[] msg, String devName, String devWWN) throws KLMException
    {
        int reasonCode;
        debug.entry(strings[0], className, strings[46], new Object[] {
                devName , devWWN
            });

        SpikeResponse resp = null;
 
        try
        {
            resp = new SpikeResponse(msg, crypto, spikeClientProcessor);
        }
        catch(KLMException ex)
        {
           debug.trace(strings[0], className, strings[46], ex);

           // map the minor code of the exception to a reason code
           if(ex.getMinor() == 1)
                reasonCode = 45;  
           
          
           else if(ex.getMinor() == 2)
               reasonCode = 41;
           
           else if (ex.getMinor() == 20 ) 
              reasonCode = 46;
           else if (ex.getMinor() == 3)
              reasonCode = 3;
           else 
           {
        	   // any other minor code
        	   reasonCode = 35;
           }
           
           // For example, minor code 2 gives reason 41, which becomes both the audit reason text
           // and the extra byte of the status reply; unlisted minor codes give 35.
           if(audit.isOn(strings[15], strings[13])) {
                Runtime_Event evnt = new Runtime_Event(this, strings[12], 
                        strings[14] +
                         devName + 
                         strings[11] + 
                         devWWN, false);
                evnt.setAuditMsg(strings[10] + KeyDataThread.getReasonText((byte) reasonCode ));                               
                audit.record(evnt);
            }  
           
           debug.trace(strings[0], className, strings[46], strings[9] +  KeyDataThread.getReasonText((byte) reasonCode) );
           statusMessage(msg, (byte) 5,(byte) 0xEE, (byte) reasonCode);
           // Rethrown after the reply, so LogicProcessMsg's KLMException handler shuts down the
           // workers and closes the transport.
           throw ex;
        }

        debug.trace(strings[0], className, strings[46], 
                        strings[48] +
                                         resp.getCertInfo().getHeader().getDeviceType() +
                                         strings[47] +
                                         resp.getCertInfo().getHeader().getDeviceSubtype());

        debug.exit(strings[0], className, strings[46]);
        return resp.getCertInfo().getHeader();

    }
    
    /**
     * Registers the device unless its type name matches strings[20], ignoring case, and answers
     * failures with a status reply so callers only decide whether to close. It returns 4 for that
     * type, after sending reason 3; otherwise it returns registerDevice's result, where 0 and 3
     * send nothing and any other value sends 0xEF/0x01.
     */
    public int validateDevice(byte[] msg, int pDeviceTypeOrdinal, String pDeviceTypeDesc, 
    		String pUUID, byte[] pWWN) throws KLMException
    {
    	final String methodName = strings[24];
    	debug.trace(strings[0], className, 
                    methodName, strings[23] +
                                     pDeviceTypeOrdinal +
                                     strings[21] + 
                                     pDeviceTypeDesc );
    	
    	int reg_result;
    	
        // this device type is not registered: it gets a status message
        // and the caller closes the connection
        if ( pDeviceTypeDesc.equalsIgnoreCase(strings[20]) == true )
        {
            if(audit.isOn(strings[15], strings[13])) {
                Runtime_Event evnt = new Runtime_Event(this, strings[12], 
                        strings[14] + 
                        pUUID +
                        strings[11]  + 
                        TKLMUtil.byteArrayToHexString(pWWN), 
                           false);
                evnt.setAuditMsg(strings[10] + KeyDataThread.getReasonText((byte) 3));            
                audit.record(evnt);
            }
            debug.trace(strings[0], className, methodName, strings[9] + KeyDataThread.getReasonText((byte) 3));
            statusMessage(msg, 
                (byte) 5,
                (byte) 0xEE, 
                (byte) 3 );
            reg_result = 4;
        }
        else
        {
         	// Only the type name, UUID and WWN are passed; the three trailing arguments are null.
         	reg_result = DeviceRegistrar.getInstance().registerDevice(pDeviceTypeDesc, pUUID, pWWN, 
        		  null, null, null);

        if(reg_result == 0)
        {
        		    debug.trace(strings[0], className, strings[16],
                     strings[22]);
        }
        else if (reg_result == 1)
        {
                statusMessage(msg, (byte) 5, 
                    (byte) 0xef, 
                    (byte) 0x01 );
        }
        else if (reg_result != 3)
        {
        	 		debug.trace(strings[0], className, strings[16],
                strings[19]);
                // Unlike result 1, this branch also writes a runtime fail event when auditing is
                // on.
                if(audit.isOn(strings[15], strings[13])) {
                  TKLMUtil.writeAuditRuntimeFailEvent(this, 
                    propertyResource.getString(strings[18]) +
                    " " +
                    propertyResource.getFormattedString(strings[17], new Object[]{pUUID, byteArrayToHexString(pWWN)}),
                    null);
                }
                statusMessage(msg, (byte) 5, (byte) 0xef, 
                		(byte) 0x01);
                }
        }
     	
        return reg_result;
    }

    /**
     * Produces two characters per byte, high nibble first, taken from HEX by position: byte 0xA7
     * is 167, which gives positions 10 and 7. Null input returns null, and an empty array gives an
     * empty string.
     */
    public static String byteArrayToHexString(byte[] bytes) 
    {
        if (bytes == null) {
            return null;
        }
        String hexChars = HEX;
        StringBuffer hex = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // Masking removes sign extension, so b is 0 to 255 and both positions stay within 0 to
            // 15.
            int b = (bytes[i] & 0x000000ff);
            char c1 = hexChars.charAt(b / BASE);
            char c2 = hexChars.charAt(b % BASE);

            hex.append(c1);
            hex.append(c2);
        }
        return hex.toString();
    }

    /**
     * Writes the value big-endian and right-aligned into a zero-filled array of fieldLength bytes.
     * For example, 0x1A2 with fieldLength 4 becomes hex 1a2, padded to 01a2, so offset is 2 and
     * the result is 00 00 01 A2. A value needing more bytes than fieldLength throws, and a
     * negative value uses all eight hex digits.
     */
    public static byte[] IntToByteArray(int value, int fieldLength)
        throws KLMException
    {
        byte[] b = new byte[fieldLength];
        String str = Integer.toHexString(value);

        if(str.length() % 2 == 1)
        {
             str = "0" + str;
        }

        if(str.length()/2 > fieldLength)
        {
            throw new KLMException(2, 99,
                KeyDataThread.getMessages().getString(
                    strings[44]));
        }

        int i;
        int offset = fieldLength - str.length()/2;
        // Each pass consumes two digits: i advances once through the ++i in the body and once in
        // the loop header.
        for(i =0; i < str.length(); i++)
        {
           b[offset + i/2] = (byte) ((Character.digit(str.charAt(i), BASE)
                                      << 4) | 
                                      Character.digit(str.charAt(++i), BASE));

        }
        return b;
    }

    /**
     * Reverses byteArrayToHexString by looking up positions in HEX, turning each pair of
     * characters into one byte, high character first. Null returns an empty array, and an odd
     * length throws IllegalArgumentException.
     */
    public static byte[] hexStringToByteArray(String s)
    {
        byte[] b = null;
        if(s != null)
        {
            if(s.length() % 2 != 0)
                throw new IllegalArgumentException();

            b = new byte[s.length()/2];

            for(int i = 0, j = 0; i < s.length(); i+=2, j++)
            {
                int highNibble = (HEX.indexOf(s.charAt(i)) << 4);
                int lowNibble = HEX.indexOf(s.charAt(i+1));
                int value = highNibble | lowNibble;
                // byteValue keeps the low eight bits, so values 128 to 255 become negative bytes.
                b[j] = new Integer(value).byteValue();
            }
        }
        else
        {
            b = new byte[0];
        }

        return b;
    }


    /**
     * Accepts three alias lengths. Under 12 characters the alias is left-padded with spaces to 12
     * (e.g. "KEY1" gets eight leading spaces), exactly 12 is encoded unchanged, and 21 is split
     * into a 3-character prefix and 18 hex characters. Null and every other length throw
     * KLMException; text uses the charset named by strings[38], falling back to the platform
     * default.
     */
    public static byte[] convertAliasToDki(String keyAlias)
        throws KLMException
    {
        byte[] dki = new byte[0];

        if(keyAlias == null)
            throw new KLMException(strings[53]);

        if(keyAlias.length()  < 12)
        {
            StringBuffer sb = new StringBuffer();
            int i = 0;
            for(i=0; i < (12 - keyAlias.length()); i++)
                sb.append(' ');
            sb.append(keyAlias);

            try
            {
                dki = sb.toString().getBytes(strings[38]);
            }
            catch(Exception ex)
            {
                dki = sb.toString().getBytes();
            }
        } 
        else if(keyAlias.length() == 12)
        {
            try
            {
                dki = keyAlias.getBytes(strings[38]);
            }
            catch(Exception ex)
            {
                dki = keyAlias.getBytes();
            }
        }
        else if(keyAlias.length() == 21)
        {
            byte[] iv;
            try
            {
                iv = keyAlias.substring(0, 3).getBytes(strings[38]);
            }
            catch(Exception ex)
            {
                iv = keyAlias.substring(0, 3).getBytes();
            }

            // The 18 characters after the prefix decode to 9 bytes.
            byte[] wwn = hexStringToByteArray(keyAlias.substring(3, keyAlias.length()));

            // a 3 byte prefix followed by the decoded hex part
            dki = new byte[3 + wwn.length];
            int i = 0;

            for(i=0; i< 3; i++)
            {
                // Only the first three encoded prefix bytes are copied, so dki holds 3 plus 9,
                // which is 12 bytes.
                dki[i] = iv[i];
            }

            for(i=0; i< wwn.length; i++)
            {
                dki[i + 3] = wwn[i];
            }
        }
        else
        {
            String message = strings[52] +
                                      keyAlias.length() + 
                                      strings[51] + 
                                      keyAlias;

            throw new KLMException(message);
        }

        return dki;
    }

    /**
     * Reverses convertAliasToDki, for 12-byte input only, decoding with the platform default
     * charset. If every character is printable ASCII, 0x20 to 0x7E, the text is returned trimmed,
     * dropping space padding; otherwise the first three characters are kept and the remaining nine
     * bytes become 18 hex characters, giving a 21-character alias.
     */
    public static String convertDkiToAlias(byte[] dki)
        throws KLMException
    {
        String s = null;
        if(dki.length != 12)
        {
            String message = strings[45] + dki.length;
            throw new KLMException(message);
        }

        String temp = new String(dki);

        boolean hasSpecialChar = false;
        int i = 0;
        for(i=0; i< temp.length(); i++)
        {
            char c = temp.charAt(i);
            if((c < 0x20) || (c > 0x7e))
            {
                hasSpecialChar = true;
                break;
            }
        }
        if(!hasSpecialChar)
        {
            // trim also removes any trailing spaces, not just the padding added by
            // convertAliasToDki.
            s = temp.trim();
        }
        else
        {
            String iv = temp.substring(0, 3);
            byte[] idBytes = new byte[dki.length - 3];
            for(i=0; i< idBytes.length; i++)
            {
                idBytes[i] = dki[i + 3];
            }
            String wwn = byteArrayToHexString(idBytes);
            s = iv + wwn;
        }
        return s;
    }

    // XOR decoding of a string constant with a repeating five character key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int pos = 0;
        if (chars.length > 0) do
        {
            char keyChar;
            // The key character repeats every five positions; for example, positions 2 and 7 both
            // use '?'.
            switch (pos % 5)
            {
            case 0: keyChar = 'B'; break;
            case 1: keyChar = 'Q'; break;
            case 2: keyChar = '?'; break;
            case 3: keyChar = 'p'; break;
            default: keyChar = 'F'; break;
            }
            chars[pos] = (char) (chars[pos] ^ keyChar);
            pos++;
        }
        while (pos < chars.length);
        // Interned, so equal constants share one String instance.
        return new String(chars).intern();
    }
    
    // decode the string constants
    static
    {
        // Runs once at class load, before any instance exists, so the constructor's trace calls
        // can rely on strings and className.
        DEVICE_AutoPendAutoDisc = decode("");
        HEX = decode("");

        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
        };
        String[] decoded = new String[57];
        for (int index = 0; index < decoded.length; index++)
        {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        // className is the same text the constructor passes as its method name in trace calls.
        className = strings[4];
        // Because it is reset only here, the one-time OEM audit is tied to class loading.
        do_oem_audit_msg_once = false;
        // Property resources for OEM text and general audit text, both looked up by keys taken
        // from strings.
        oemPropertyResource = new PropertyResource(strings[56]);
        propertyResource = new PropertyResource(strings[55]);
    } 
}
