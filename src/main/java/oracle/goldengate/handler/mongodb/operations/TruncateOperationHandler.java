/*
 * Empties the MongoDB collection mapped to the table when a truncate arrives. process checks the
 * Mongo client and then deletes every document straight away, without going through the bulk-write
 * queue even when bulk write is enabled. No formatted data is built for a truncate.
 */
package oracle.goldengate.handler.mongodb.operations;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.handler.mongodb.DB;
import oracle.goldengate.handler.mongodb.HandlerProperties;
import oracle.goldengate.handler.mongodb.util.DeliveryException;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handling truncate operations
 */
public class TruncateOperationHandler extends OperationHandler {
    private static final Logger logger = LoggerFactory.getLogger(TruncateOperationHandler.class);

    public TruncateOperationHandler(HandlerProperties handlerProperties) {
        super(handlerProperties);
    }

    @Override
    public void process(TableMetaData tableMetaData, Op op, DB db) throws Exception{
        // Used only in the debug output below.
        String tableName = tableMetaData.getTableName().getOriginalShortName();
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().append("Truncate Operation on table: ")
                    .append(tableMetaData.getTableName().getFullName()).toString());
            logger.debug(new StringBuilder().append("Table(collection) name :")
                    .append(tableName).toString());
        }
        // Checked before the collection is looked up, so nothing is touched without a client.
        if(handlerProperties.getMongoClient() == null) {
            // A null client is the only failure.
            throw new DeliveryException("Reference to Mongo client is invalid.");
        }
        // every document is deleted; the collection itself is left untouched
        db.getCollection(tableMetaData).deleteMany(new Document());
    }

    @Override
    public FormattedData getFormattedData(TableMetaData tableMetaData, Op op, DB db) {
        // process never calls this; any caller gets null and must handle it.
        return null;
    }
}
