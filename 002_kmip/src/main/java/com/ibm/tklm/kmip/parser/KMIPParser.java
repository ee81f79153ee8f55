package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.Messages;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The parser class reads messages. It does this by determining the protocol
 * version first, then invoking parsers for each component of the message.
 *
 */

public class KMIPParser {
    /**
     * Set once in the constructor. It supplies the version, header and batch item parsers and the
     * parsing context.
     */
    protected KMIPConfig config;

    /**
     * Constructor. No arguments.
     *
     * @throws KMIPException
     */
    public KMIPParser() throws KMIPException {
        config = KMIPConfig.getInstance();
    }

    /**
     * Initializes the parser. The default implementation ignores the
     * properties.
     */
    public void init(Properties properties) {

    }

    /**
     * Top level parsing method. It first invokes the Version parser, then the
     * Header parser, and then the batch item parser for each remaining child
     * of the message.
     *
     * @param structure
     * @return KMIPMessage
     * @throws KMIPException
     */
    public KMIPMessage parseMessage(KMIPDataTypeObject structure)
            throws KMIPException {

        if (structure == null) {
            throw new KMIPException(4,
                    Messages.getString("KMIPMessage.6")); //$NON-NLS-1$
        }
        // type 1 is a structure
        if (structure.getType() != 1) {
            throw new KMIPException(4,
                    MessageFormat.format(
                            Messages.getString("KMIPMessage.5"), //$NON-NLS-1$
                            structure.getType()));
        }
        // The cast relies on the type check just above.
        KMIPDataStruct ds = (KMIPDataStruct) structure;
        ArrayList<KMIPDataTypeObject> children = ds.getValue();

        // Get the version parser for this message...
        KMIPVersionParser vp = config
                .getVersionParser();

        // The version must be read first because it selects the header parser. parseVersion also
        // checks the message and header layout before anything else is read.
        KMIPProtocolVersion version = vp.parseVersion(structure);

        if ((children == null) || (children.size() == 0)) {
            throw new KMIPException(4, KMIPText.getErrorStructureIsEmpty(Messages.getString("KMIPMessage.3")));
        }

        int size = children.size();
        int i = 0;

        // The header must always be first.
        KMIPHeaderParser hp = config.getHeaderParser(version);
        KMIPHeader header = hp.parseHeader(children.get(i++));
        
        header.checkParsed();

        KMIPMessage rv = null;
        // The context is built from the parsed header, and the batch item parser is chosen from
        // that context, so these steps must stay in this order.
        ParsingContext parsingContext = config
                .getParsingContext(header);
        KMIPBatchItemParser bip = config
                .getBatchItemParser(parsingContext);

        int batchItemCount = header.getBatchCount();

        // When the count is zero or less, the message gets null batch items and any children after
        // the header are ignored.
        if (batchItemCount <= 0) {
            return new KMIPMessage(header, null);
        }

        ArrayList<KMIPBatchItem> batchItems = new ArrayList<KMIPBatchItem>();

        // Every remaining child is parsed as a batch item, however many the header announced. With
        // a count of 3 and two item children, the message holds 2 items. isPluralBatch follows the
        // announced count, not the number of children.
        while (i < size) {
            boolean isPluralBatch = (batchItemCount > 1);
            KMIPBatchItem item = bip.parseBatchItem(parsingContext,
                    isPluralBatch, children.get(i++));
            // This runs before the item is added, so batchItems holds only the earlier items. An
            // exception thrown here aborts the whole message.
            checkParsedBatchItem(parsingContext, batchItems, item);
            batchItems.add(item);
        }
        rv = new KMIPMessage(header, batchItems);

        return rv;
    }

    /**
     * Override this to reject an item based on the items parsed before it.
     */
    protected void checkParsedBatchItem(ParsingContext parsingContext,
    		ArrayList<KMIPBatchItem> batchItems, KMIPBatchItem item) throws KMIPException {

    	// Hook for subclasses; the default does nothing
    }
}
