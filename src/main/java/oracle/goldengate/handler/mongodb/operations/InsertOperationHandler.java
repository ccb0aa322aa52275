package oracle.goldengate.handler.mongodb.operations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.InsertOneModel;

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
 * Handling the OGG insert operations to mongo db
 * @see DB#enqueueOperations(TableMetaData, com.mongodb.client.model.WriteModel) 
 * @see DB#storeUndoData(Document, Document, TableMetaData, Op) 
 */
public class InsertOperationHandler extends OperationHandler {
    private static final Logger logger = LoggerFactory.getLogger(InsertOperationHandler.class);
    private String tableName;

    public InsertOperationHandler(HandlerProperties handlerProperties) {
        super(handlerProperties);
    }
    
    @Override
	public void process(TableMetaData tableMetaData, Op op, DB db) throws Exception{
    	// Overwritten on every call, so this field holds only the most recent table.
    	this.tableName = tableMetaData.getTableName().getOriginalShortName();
        // Creating the formatted data form the OGG data
        final FormattedData formattedData = getFormattedData(tableMetaData, op, db);
        // Generating the document from all the column values
        final Document document = new Document(formattedData.getColumnValuesMap());
        // generating the key document
        final Document keyDocument = formattedData.getKeyDocument();

        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().append("INSERT Operation on table: ")
                    .append(tableMetaData.getTableName().getFullName()).toString());
            logger.debug(new StringBuilder().append("Key document :")
                    .append(keyDocument.toString()).toString());
            logger.debug(new StringBuilder().append("Column values document: ")
                    .append(document.toString()).toString());
        }
        // This check comes before the size check and the collection lookup, so a null client fails
        // before any read or write in both modes.
        if(handlerProperties.getMongoClient() == null) {
            throw new DeliveryException("Reference to Mongo client is invalid.");
        }
        db.checkMaxRowSizeLimit(document);
        MongoCollection<Document> collection = db.getCollection(tableMetaData);
        // The duplicate check runs only when the OGG key is off and the table has a real key;
        // pseudo-key tables are inserted without it.
        if(!handlerProperties.getUseOGGKey() && !tableMetaData.isPseudoKey()) {
            Document resultsDocument = DB.findExistingRowInCollection(collection, keyDocument);
            
            // A match fails the operation rather than overwriting, and the message carries both
            // the existing and the new row.
            if (resultsDocument != null) {
                String errorMessage = new StringBuilder().append("Row with the same primary key exists in the target database for collection: ")
                		.append(this.tableName).toString();
                errorMessage = new StringBuilder().append(errorMessage).append(System.lineSeparator()).toString();
                errorMessage = new StringBuilder().append(errorMessage).append("Existing row: [")
                		.append(resultsDocument.toString()).append("]").toString();
                errorMessage = new StringBuilder().append(errorMessage).append(System.lineSeparator()).toString();
                errorMessage = new StringBuilder().append(errorMessage).append("New row: [")
                        .append(document.toString()).append("]").toString();
                throw new DeliveryException(errorMessage);
            }
        }
        // insert immediately if bulk write is not enabled
        if (!handlerProperties.getBulkWrite()) {
            // This writes straight to the collection instead of going through db, unlike the other
            // handlers' immediate paths.
            collection.insertOne(document);
        } else {
        	// enqueue the operation if bulk write is enabled
            db.enqueueOperations(tableMetaData, new InsertOneModel<>(document));
        }
	}

    /**
     * Creates the formatted data from the Op which will be used for inserting to Mongo Db
     * @param tableMetaData
     * @param op
     * @return FormattedData - wrapper to store the formatted data
     */
    @Override
    public FormattedData getFormattedData(TableMetaData tableMetaData, Op op, DB db) {
        // Creating map and document for storing all the column values
        final Map<String, Object> columnValuesMap = new HashMap<>();
        // Creating map and document for collecting all the key columns data
        final Document document = new Document();
        final FormattedData formattedData = new FormattedData(columnValuesMap, document);
        for (Col c : op) {
        	// Check if the column value is missing and the handler properties to ignore missing columns is enabled.
            if(c.isMissing() && handlerProperties.getIgnoreMissingColumns()) {
                continue;
            }
            // Getting the column value after Image
            Object columnValue = DB.getColumnValue(c, false);
            // Appending the after document with column name and its value
            columnValuesMap.put(c.getOriginalName(), columnValue);
            // if the column is a key column then appending it to the document
            if(c.getMeta().isKeyCol()){
                // Key columns go into both the key document and the column map, so the filter and
                // the inserted document agree.
                document.append(c.getOriginalName(), columnValue);
            }
        }

        boolean useCustomMongoID = db.getUseCustomMongoID(tableMetaData);

        // Handler custom _id is enabled then generating the value by aggregating oracle row identifiers
        if(useCustomMongoID) {
            // _id is put in both documents with skipRowIdentifier false, so the inserted row
            // carries the same _id that its key uses.
            final String aggregatedKeyValue = getPrimaryKey(tableMetaData, op, false);
            document.append("_id", aggregatedKeyValue);
            columnValuesMap.put("_id", aggregatedKeyValue);
        }
        // Undo data receives a copy of the key document and a null first argument.
        db.storeUndoData(null, new Document(document), tableMetaData, op);
        return formattedData;
    }
}
