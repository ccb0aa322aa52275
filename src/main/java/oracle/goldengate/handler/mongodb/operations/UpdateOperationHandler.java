/*
 * Applies a row update that keeps its key to a MongoDB collection as a single $set.
 * getFormattedData splits the op's columns: key columns, taken from the before image where
 * present, form the filter, and non-key columns with an after value form the set values. With the
 * custom _id enabled the aggregated _id is added to the filter as well. process then runs the
 * update directly or queues an UpdateOneModel when bulk write is enabled, and undo data with the
 * key document is stored on each call.
 */
package oracle.goldengate.handler.mongodb.operations;

import com.mongodb.client.model.UpdateOneModel;

import java.util.HashMap;
import java.util.Map;

import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.handler.mongodb.DB;
import oracle.goldengate.handler.mongodb.HandlerProperties;
import oracle.goldengate.handler.mongodb.util.DeliveryException;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduling update operations to the database
 * @see DB#enqueueOperations(TableMetaData, com.mongodb.client.model.WriteModel)
 * */
public class UpdateOperationHandler extends OperationHandler {
    private static final Logger logger = LoggerFactory.getLogger(UpdateOperationHandler.class);
    private String tableName;

    public UpdateOperationHandler(HandlerProperties handlerProperties) {
        super(handlerProperties);
    }

    @Override
    public void process(TableMetaData tableMetaData, Op op, DB db) throws Exception{
        this.tableName = tableMetaData.getTableName().getOriginalShortName();
        FormattedData formattedData = getFormattedData(tableMetaData, op, db);
        // The map is copied into a Document so it can be size-checked and wrapped in $set.
        Document documentSetValues = new Document(formattedData.getColumnValuesMap());
        Document documentKeyValues = formattedData.getKeyDocument();
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().append("UPDATE Operation on table: ")
                    .append(tableMetaData.getTableName().getFullName()).toString());
            logger.debug(new StringBuilder().append("Key document :").append(documentKeyValues.toString()).toString());
            logger.debug(new StringBuilder().append("Set Columns document: ").append(documentSetValues.toString()).toString());
        }

        //Check the row size in bytes is exceeding the MAX BSON SIZE
        db.checkMaxRowSizeLimit(documentSetValues);
        //if bulk write is not enabled then performing immediate update on the collection
        if(!handlerProperties.getBulkWrite()) {
            // The client is only checked on the direct path; the queued path does not need it
            // here.
            if(handlerProperties.getMongoClient() != null) {
                db.updateOne(tableMetaData, documentKeyValues, new Document("$set", documentSetValues));
            } else {
                throw new DeliveryException("Reference to Mongo client is invalid.");
            }
        } else {
        	// enqueuing the update operation if the bulk write is enabled
            db.enqueueOperations(tableMetaData, new UpdateOneModel<>(documentKeyValues,
                    new Document("$set", documentSetValues), db.getUpdateOptions()));
        }
    }

    @Override
    public FormattedData getFormattedData(TableMetaData tableMetaData, Op op, DB db) {
        final Map<String, Object> map = new HashMap<>();
        final Document document = new Document();
        final FormattedData formattedData = new FormattedData(map, document);
        for (Col c: op) {
            // Key columns never enter the set map, so this handler does not rewrite key values;
            // e.g. ID=5 with NAME changing gives filter {ID:5} and set {NAME:new}.
            if(c.getMeta().isKeyCol()) {
                Object columnValue;
                // Falls back to the after value when no before value exists, which matches because
                // the key does not change here.
                if(c.hasBeforeValue())
                    columnValue = DB.getColumnValue(c, true);
                else 
                    columnValue = DB.getColumnValue(c, false);
                document.append(c.getOriginalName(), columnValue);
            } else if (c.hasAfterValue()) {
                // Non-key columns without an after value are left out, so their stored values stay
                // as they are.
                map.put(c.getOriginalName(), DB.getColumnValue(c, false));
            }
        }
        if(db.getUseCustomMongoID(tableMetaData)) {
            // false selects the after-image form of the aggregated key, which equals the before
            // form when the key is unchanged; the filter then matches on both the key columns and
            // _id.
            final String aggregatedKeyValue = getPrimaryKey(tableMetaData, op, false);
            document.append("_id", aggregatedKeyValue);
        }
        // Only the key document is stored, as a shallow copy, with no before document.
        db.storeUndoData(null, new Document(document), tableMetaData, op);
        return formattedData;
    }
}
