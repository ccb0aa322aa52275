/*
 * Applies a row update whose key columns may have changed to a MongoDB collection.
 * getFormattedData builds a filter from the before-image key values and a $set map from the after
 * image, and records undo data. When the custom _id is in use, a changed key means a changed _id,
 * which MongoDB does not allow on an existing document, so process deletes the document under the
 * old _id and inserts a full new one. Columns absent from the op are filled first from the op's
 * before image, then from write models queued for the same table, then from the stored document.
 * Otherwise a single $set update filtered by the before keys is issued, either directly or queued
 * for bulk write.
 */
package oracle.goldengate.handler.mongodb.operations;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.DeleteOneModel;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.WriteModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.handler.mongodb.DB;
import oracle.goldengate.handler.mongodb.HandlerProperties;
import oracle.goldengate.handler.mongodb.util.DeliveryException;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduling the primary key update operations to the mongo collection
 * */
public class PkUpdateOperationHandler extends OperationHandler {
    private static final Logger logger = LoggerFactory.getLogger(UpdateOperationHandler.class);

    public PkUpdateOperationHandler(HandlerProperties handlerProperties) {
        super(handlerProperties);
    }

    @Override
    public void process(TableMetaData tableMetaData, Op op, DB db) throws Exception {
        // Must run before any write: it fills both the filter and the set values and stores the
        // undo data for this op.
        FormattedData formattedData = getFormattedData(tableMetaData, op, db);
        // The map is copied into a Document; with the custom _id it already holds the new _id, so
        // the inserted document carries the new key.
        Document documentSetValues = new Document(formattedData.getColumnValuesMap());
        Document documentKeyValues = formattedData.getKeyDocument();
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().append("Primary key UPDATE Operation on table: ")
                    .append(tableMetaData.getTableName().getFullName()).toString());
            logger.debug(new StringBuilder().append("Key document :").append(documentKeyValues.toString()).toString());
            logger.debug(new StringBuilder().append("Set Columns document: ").append(documentSetValues.toString()).toString());
        }
        //Check the row size in bytes is exceeding the MAX BSON SIZE
        db.checkMaxRowSizeLimit(documentSetValues);
        // The _id is derived from the key values, so a key change is applied as a replacement
        // rather than an in-place update.
        if(db.getUseCustomMongoID(tableMetaData)) {
            if (!handlerProperties.getBulkWrite()) {
                if (handlerProperties.getMongoClient() != null) {
                    // The delete runs before the insert; if the _id did not actually change,
                    // inserting first would collide with the existing document and the delete
                    // would then remove the new row.
                    db.deleteOne(tableMetaData, documentKeyValues);
                    db.insertOne(tableMetaData, documentSetValues);
                } else {
                    throw new DeliveryException("Reference to Mongo client is invalid.");
                }
            }
            else {
                // Queued in the same order, so the bulk write also deletes the old document before
                // inserting the new one.
                db.enqueueOperations(tableMetaData, new DeleteOneModel<>(documentKeyValues));
                db.enqueueOperations(tableMetaData, new InsertOneModel<>(documentSetValues));
            }
        } else {
            if (!handlerProperties.getBulkWrite()) {
                if (handlerProperties.getMongoClient() != null) {
                    // Filters on the before-key values; $set writes only the columns that had
                    // after values, including changed key columns.
                    db.updateOne(tableMetaData, documentKeyValues, new Document("$set", documentSetValues));
                } else {
                    throw new DeliveryException("Reference to Mongo client is invalid.");
                }
            } else {
                db.enqueueOperations(tableMetaData, new UpdateOneModel<>(documentKeyValues, new Document("$set", documentSetValues), db.getUpdateOptions()));
            }
        }
    }

    @Override
    public FormattedData getFormattedData(TableMetaData tableMetaData, Op op, DB db) {
        // The before-key document is the filter returned to process; the after-key document is
        // kept only for the undo data.
        final Map<String, Object> columnValuesMap = new HashMap<>();
        final Document beforeKeyDocument = new Document();
        final FormattedData formattedData = new FormattedData(columnValuesMap, beforeKeyDocument);
        final Document afterKeyDocument = new Document();
        // Records which columns had an after value, so columns the op did not carry can be found
        // later.
        Set<String> foundColumns = new HashSet<>();
        for (Col c: op) {
            // Columns without an after value stay out of the $set map, so the update path leaves
            // their stored values untouched.
            if(c.hasAfterValue()) {
                columnValuesMap.put(c.getOriginalName(), DB.getColumnValue(c, false));
                foundColumns.add(c.getOriginalName());
            }
            if(c.getMeta().isKeyCol()) {
                Object columnValue;
                // Falls back to the after value when no before value exists; e.g. key ID changing
                // from 5 to 7 gives filter {ID:5} and after key {ID:7}, while an ID with no before
                // value gives 7 in both.
                if(c.hasBeforeValue())
                    columnValue = DB.getColumnValue(c, true);
                else
                    columnValue = DB.getColumnValue(c, false);
                beforeKeyDocument.append(c.getOriginalName(), columnValue);

                columnValue = DB.getColumnValue(c, false);
                afterKeyDocument.append(c.getOriginalName(), columnValue);
            }
        }
        if(db.getUseCustomMongoID(tableMetaData)) {
            // true is passed for the value used in the filter and false for the new _id.
            final String aggregatedBeforeKeyValue = getPrimaryKey(tableMetaData, op, true);
            final String aggregatedAfterKeyValue = getPrimaryKey(tableMetaData, op, false);
            beforeKeyDocument.append("_id", aggregatedBeforeKeyValue);
            columnValuesMap.put("_id", aggregatedAfterKeyValue);
            afterKeyDocument.append("_id", aggregatedAfterKeyValue);

            // Only checked here because the insert replaces the whole document; e.g. a table with
            // 5 columns where the op carries after values for 3 leaves 2 columns to fill.
            if(foundColumns.size() < tableMetaData.getNumColumns()) {
                Set<String> missingColumns = new HashSet<>();
                for (ColumnMetaData cm: tableMetaData.getColumnMetaData()) {
                    if(!foundColumns.contains(cm.getOriginalColumnName()))
                        missingColumns.add(cm.getOriginalColumnName());
                }
                // First source for missing columns is the op's own before image; each column found
                // there is dropped from the missing set.
                for (Col c: op) {
                    if(c.hasBefore() && missingColumns.contains(c.getOriginalName())) {
                        columnValuesMap.put(c.getOriginalName(), DB.getColumnValue(c, true));
                        missingColumns.remove(c.getOriginalName());
                    }
                }
                String tableName = tableMetaData.getTableName().getOriginalName();
                // The set is reused from here on to count columns recovered from queued update
                // models.
                foundColumns.clear();
                // If any columns are still missing, look for it in the handler cache
                if (missingColumns.size() != 0) {
                    if(logger.isDebugEnabled())
                        logger.debug(new StringBuilder().append("Trying to get before image from handler cache for table: ")
                            .append(tableName).toString());
                    // Queued models are looked up by the table's original name and scanned in
                    // queue order, so a later matching model overwrites values from an earlier
                    // one.
                    if (db.getWriteModels().containsKey(tableName)) {

                        boolean foundAllColumns = false;
                        for (WriteModel<Document> writeModel : db.getWriteModels().get(tableName)) {
                            // A queued insert with the old _id holds the full row, so every
                            // missing column is taken from it, as null where that document lacks
                            // the field.
                            if (writeModel instanceof InsertOneModel) {
                                InsertOneModel<Document> insertOneModel = (InsertOneModel<Document>) writeModel;
                                for (String columnString : missingColumns) {
                                    if (insertOneModel.getDocument().getString("_id").equals(aggregatedBeforeKeyValue)) {
                                        columnValuesMap.put(columnString, insertOneModel.getDocument().get(columnString));
                                        foundAllColumns = true;
                                    }
                                }
                            } else if (writeModel instanceof UpdateOneModel) {
                                UpdateOneModel<Document> updateOneModel = (UpdateOneModel<Document>) writeModel;
                                // Filter and update are converted to BsonDocument with the default
                                // codec registry so their fields can be read, and the _id is
                                // compared as a BsonString.
                                BsonDocument bsonFilterDocument = updateOneModel.getFilter().toBsonDocument(Document.class, MongoClient.getDefaultCodecRegistry());
                                BsonString bsonString = new BsonString(aggregatedBeforeKeyValue);
                                if (bsonFilterDocument.getString("_id").equals(bsonString)) {
                                    BsonDocument bsonDocument = updateOneModel.getUpdate().toBsonDocument(Document.class, MongoClient.getDefaultCodecRegistry());
                                    for (String columnString : missingColumns) {
                                        // Only columns the queued update actually set are taken;
                                        // others remain missing.
                                        if (bsonDocument.getDocument("$set").containsKey(columnString)) {
                                            columnValuesMap.put(columnString, bsonDocument.getDocument("$set").get(columnString));
                                            foundColumns.add(columnString);
                                        }
                                    }
                                }
                            }
                        }
                        // Anything not resolved here falls through to the database lookup, which
                        // keeps values already recovered from queued updates.
                        if (foundAllColumns || foundColumns.size() == missingColumns.size())
                            missingColumns.clear();
                    }
                }

                // If any columns are still missing, look for it in the collection
                if(missingColumns.size()!=0) {
                    if(logger.isDebugEnabled())
                        logger.debug(new StringBuilder().append("Trying to get before image from database for table: ")
                            .append(tableName).toString());
                    // Last source: the document currently stored under the old _id.
                    MongoCollection<Document> collection = db.getCollection(tableMetaData);
                    FindIterable<Document> cursor = collection
                            .find(new BasicDBObject().append("_id", aggregatedBeforeKeyValue));
    
                    //If a document is found in the collection, retrieving the values into columnValuesMap
                    if (cursor != null) {
                        Document doc = cursor.first();
                        // With no stored document, unresolved columns are simply absent from the
                        // inserted document.
                        if(doc != null) {
                            for (String columnString : missingColumns) {
                                // Values already recovered from the op or the queue are not
                                // overwritten by the stored ones.
                                if(!columnValuesMap.containsKey(columnString))
                                    columnValuesMap.put(columnString, doc.get(columnString));
                            }
                            missingColumns.clear();
                        }
                    } 
                }
            }
        }
        // The before keys are passed as a shallow copy, separate from the filter document used for
        // the write.
        db.storeUndoData(new Document(beforeKeyDocument), afterKeyDocument, tableMetaData, op);
        return formattedData;
    }
}
