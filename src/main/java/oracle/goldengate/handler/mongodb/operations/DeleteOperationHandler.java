package oracle.goldengate.handler.mongodb.operations;

import com.mongodb.client.model.DeleteOneModel;
import com.mongodb.client.model.WriteModel;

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
 * Scheduling delete operations to the database
 * @see DB#enqueueOperations(TableMetaData, WriteModel)
 * */
public class DeleteOperationHandler extends OperationHandler{
    private static final Logger logger = LoggerFactory.getLogger(DeleteOperationHandler.class);
    private String tableName;

    public DeleteOperationHandler(HandlerProperties handlerProperties) {
        super(handlerProperties);
    }

    @Override
    public void process(TableMetaData tableMetaData, Op op, DB db) throws Exception{
        // Overwritten on every call, so this field only ever holds the table of the most recent
        // delete.
        this.tableName = tableMetaData.getTableName().getOriginalShortName();
        FormattedData formattedData = getFormattedData(tableMetaData, op, db);
        //generating the key document from the formatted data
        Document documentKeyValues = formattedData.getKeyDocument();
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().append("DELETE Operation on table: ")
                    .append(tableMetaData.getTableName().getFullName()).toString());
            logger.debug(new StringBuilder().append("Key document :")
                    .append(documentKeyValues.toString()).toString());
        }

        // The size check runs on the key document before either branch, so an oversized key fails
        // before anything is sent or queued.
        db.checkMaxRowSizeLimit(documentKeyValues);

        // delete immediately if bulk write is not enabled
        if(!handlerProperties.getBulkWrite()){
            // The client reference is checked only on the immediate path; the queued path does not
            // check it here.
            if (handlerProperties.getMongoClient() != null) {
                db.deleteOne(tableMetaData, documentKeyValues);
            } else {
                throw new DeliveryException("Reference to Mongo client is invalid.");
            }
        }else {
            // enqueue the operation if bulk write is enabled
            db.enqueueOperations(tableMetaData, new DeleteOneModel<>(documentKeyValues));
        }
    }

    @Override
    public FormattedData getFormattedData(TableMetaData tableMetaData, Op op, DB db) {
        // Creating map and document for storing all the column values
        final Map<String, Object> map = new HashMap<>();
        // Creating map and document for collecting all the key columns data
        final Document document = new Document();
        final FormattedData formattedData = new FormattedData(map, document);
        for (Col c : op) {
            if(c.getMeta().isKeyCol()) {
                // Passing true reads the before image, so the filter matches the row as it was
                // stored.
                Object columnValue = DB.getColumnValue(c, true);
                // Appending the keys of the document
                document.append(c.getOriginalName(), columnValue);
            }
        }
        boolean useCustomMongoID = db.getUseCustomMongoID(tableMetaData);

        // Here _id is appended after the key columns, so the filter must match both the key
        // columns and _id.
        if(useCustomMongoID) {
            // if Handler custom _id is enabled then aggregating the oracle row identifier
            final String aggregatedKeyValue = getPrimaryKey(tableMetaData, op, true);
            document.append("_id", aggregatedKeyValue);
        }
        // Undo data gets a copy of the key document with a null first argument, so later changes
        // to the filter do not reach it.
        db.storeUndoData(null, new Document(document), tableMetaData, op);
        return formattedData;
    }
}
