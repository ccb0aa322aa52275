/*
 * Buffers MongoDB write models and matching compensating undo documents per source table, keyed by
 * the table's original qualified name, and sends each table's models as one bulk write when
 * flushOperations runs. If a bulk write fails with write errors, the undo documents are replayed
 * in reverse: for the failing table up to the failed index, and in full for tables already
 * written. The exception is then rethrown. The undo step indexes each table's undo list by the
 * driver's failed-model position, so the undo list must stay aligned with that table's write
 * models. Column values are converted from GoldenGate types to BSON values, with a static
 * Decimal128 switch set by init; flushOperations leaves both buffers filled and reset empties
 * them.
 */
package oracle.goldengate.handler.mongodb;

import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoClient;
import com.mongodb.bulk.BulkWriteError;
import com.mongodb.bulk.WriteConcernError;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.WriteModel;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.handler.mongodb.util.DeliveryException;
import oracle.goldengate.util.DateTimeHelper;

import org.apache.commons.lang.StringUtils;
import org.bson.BsonBinarySubType;
import org.bson.Document;
import org.bson.RawBsonDocument;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DB {
	 /**
	  * 16777216 bytes is 16 × 1024 × 1024, MongoDB's maximum BSON document size;
	  * checkMaxRowSizeLimit compares each encoded row against it.
	  */
	 public static final int MAX_SIZE_OF_DOCUMENT = 16777216;
     HandlerProperties handlerProperties;
    /**
     * Static, so init on any instance changes the numeric mapping for every caller of the static
     * conversion methods; when false, decimal values map to Double.
     */
    private static boolean enableDecimal128;
    /**
     * Pending write models per original qualified table name, in arrival order; flushOperations
     * sends each list as one bulk write, and only reset empties the map.
     */
    Map<String, List<WriteModel<Document>>> writeModels = new HashMap<>();
    private Map<String, List<Document>> undoDocuments = new HashMap<>(); 
    /**
     * Shared by updateOne and exposed by getUpdateOptions; its upsert flag is set once in init.
     */
    UpdateOptions updateOptions = new UpdateOptions();
    private static final Logger logger =
            LoggerFactory.getLogger(DB.class);
    /**
     * Get Initialized
     *
     */
    public void init(HandlerProperties handlerProperties) {
       this.handlerProperties = handlerProperties;
       DB.enableDecimal128 = handlerProperties.getDecimal128();
       // With upsert on, an update whose filter matches nothing inserts a new document instead.
       this.updateOptions.upsert(handlerProperties.isUpsert());
    }

    /**
     * Get writeModes
     *
     * @return Map<String, List<WriteModel<Document>>>
     */
    public Map<String, List<WriteModel<Document>>> getWriteModels() {
       return this.writeModels;
    }
    
    
    /**
     * Get undoDocuments
     *
     * @return Map<String, List<Document>> this.undoDocuments
     */
    public Map<String, List<Document>> getUndoDocuments() {
     return this.undoDocuments;
    }
    
    
    /**
     * Add operation into the list
     *
     * @param tmeta   table meta
     * @param writeModel   write model of the operation
     */
    public void enqueueOperations(TableMetaData tmeta, WriteModel<Document> writeModel) {
        TableName tableName = tmeta.getTableName();
        // The first model for a table creates its list; the key is the original name, the same
        // form flushOperations later splits into database and collection names.
        if (writeModels.containsKey(tableName.getOriginalName())) {
           writeModels.get(tableName.getOriginalName()).add(writeModel);
      } else {
         List<WriteModel<Document>> list = new ArrayList<WriteModel<Document>>();
         list.add(writeModel);
         writeModels.put(tableName.getOriginalName(), list);
      }
    }

    /**
     * Store in the undoDocuments list 
     *
     * @param beforeKeyDocument  beforeKey docment
     * @param afterKeyDocument  afterKey docment
     * @param tmeta   table meta
     * @param op operation
     */
	public void storeUndoData(Document beforeKeyDocument,
			Document afterKeyDocument, TableMetaData tmeta, Op op) {
		// A custom key applies only when OGG key use is on and the table has a real key; it
		// decides the primary-key update branch below.
		boolean useOGGKey = this.getUseCustomMongoID(tmeta);
		String tableName = tmeta.getTableName().getOriginalName();
	    // Every branch below builds from the after key, so a null one stops delivery with a
	    // DeliveryException.
	    if (afterKeyDocument == null)
            {
                throw new DeliveryException("Programming error. AfterKeyDocument is null.");
            } else if (op.getOpType().isInsert())
            {
                // Undoing an insert means deleting by the after key: the key document is stored
                // with operation D, and undo strips that field and uses the rest as the delete
                // filter.
                Document undoDocument = afterKeyDocument;
                undoDocument.append("operation", "D");
                if (undoDocuments.containsKey(tableName))
                {
                    undoDocuments.get(tableName).add(undoDocument);
                } else
                {
                    List<Document> list = new ArrayList<Document>();
                    list.add(undoDocument);
                    undoDocuments.put(tableName, list);
                }
            } else if (op.getOpType().isDelete())
            {
                // Undoing a delete re-inserts the row from its before values; the passed key
                // document contributes only its _id, and undo skips the entry when the before
                // image is partial.
                Document undoDocument = constructInsertDocument(afterKeyDocument, tmeta, op);
                if (undoDocuments.containsKey(tableName))
                {
                    undoDocuments.get(tableName).add(undoDocument);
                } else
                {
                    List<Document> list = new ArrayList<Document>();
                    list.add(undoDocument);
                    undoDocuments.put(tableName, list);
                }
            } else if (op.getOpType().isPkUpdate())
            {
                // With a custom key, the old row is re-inserted and the new-key document is
                // deleted. That adds two undo entries for one operation, in the order of the
                // write models (DeleteOne, InsertOne) they undo. Without a custom key, one update
                // entry restores every before value under the after key, where the row stands.
                if (useOGGKey)
                {
                    Document undoKeyDocument = afterKeyDocument;
                    undoKeyDocument.append("operation", "D");
                    Document undoInsertDocument = constructInsertDocument(beforeKeyDocument, tmeta, op);
                    if (undoDocuments.containsKey(tableName))
                    {
                        List<Document> list = undoDocuments.get(tableName);
                        list.add(undoInsertDocument);
                        list.add(undoKeyDocument);
                    } else
                    {
                        List<Document> list = new ArrayList<Document>();
                        list.add(undoInsertDocument);
                        list.add(undoKeyDocument);
                        undoDocuments.put(tableName, list);
                    }
                } else
                {
                    // Passing true keeps the key columns in the update and raises the required
                    // count to all columns plus _id.
                    Document undoDocument = constructUpdateDocument(afterKeyDocument, tmeta, op, true);
                    if (undoDocuments.containsKey(tableName))
                    {
                        undoDocuments.get(tableName).add(undoDocument);
                    } else
                    {
                        List<Document> list = new ArrayList<Document>();
                        list.add(undoDocument);
                        undoDocuments.put(tableName, list);
                    }
                }
            } else if (op.getOpType().isUpdate())
            {
                // A plain update restores only the non-key before values, under the key the row
                // still has.
                Document undoDocument = constructUpdateDocument(afterKeyDocument, tmeta, op, false);
                if (undoDocuments.containsKey(tableName))
                {
                    undoDocuments.get(tableName).add(undoDocument);
                } else
                {
                    List<Document> list = new ArrayList<Document>();
                    list.add(undoDocument);
                    undoDocuments.put(tableName, list);
                }
            }
    }
	
	    /**
	     * Builds a U entry whose _id holds the key filter document and whose other fields are
	     * before values to $set back. The required count includes _id: with 5 columns, 2 of them
	     * key columns, a plain update needs 5 − 2 + 1 = 4 fields (_id plus 3 non-key before
	     * values), and a key update needs 5 + 1 = 6. Columns without a before value are left out,
	     * so the count falls short and undo logs the entry instead of applying it.
	     */
	    private Document constructUpdateDocument(Document afterKeyDocument, TableMetaData tmeta, Op op, boolean isPKUpdate) {
        Document undoDocument = new Document().append("_id", afterKeyDocument);
        if (isPKUpdate)
        {
         // Stored as a String; undo parses it back with Integer.parseInt and removes it before
         // comparing sizes.
         undoDocument.append("numOfBeforeColumnsRequired", Integer.toString(tmeta.getNumColumns() + 1));
        } else
        {
         undoDocument.append("numOfBeforeColumnsRequired", Integer.toString((tmeta.getNumColumns() - tmeta.getNumKeyColumns() + 1)));
        }
        undoDocument.append("operation", "U");

        Iterator<Col> iter = op.iterator();
        while (iter.hasNext())
        {
          Col col = iter.next();
          if (isPKUpdate)
            {
                if (col.hasBeforeValue())
                {
                    undoDocument.append(col.getOriginalName(), getColumnValue(col, true));
                }
            } else
            {
                if (!col.getMeta().isKeyCol())
                {
                    if (col.hasBeforeValue())
                    {
                        undoDocument.append(col.getOriginalName(), getColumnValue(col, true));
                    }
                }
            }
        }
        return undoDocument;
 }
	
	    private Document constructInsertDocument(Document afterKeyDocument, TableMetaData tmeta, Op op) {
			 Document undoDocument = new Document();
			 
			 if (afterKeyDocument.containsKey("_id"))
	         {
	             undoDocument.append("_id", afterKeyDocument.getString("_id"));
	             undoDocument.append("numOfBeforeColumnsRequired", Integer.toString(tmeta.getNumColumns() + 1));
	         } else
	         {
	             undoDocument.append("numOfBeforeColumnsRequired", Integer.toString(tmeta.getNumColumns()));
	         }
			 undoDocument.append("operation", "I");
	         Iterator<Col> iter = op.iterator();
	         while (iter.hasNext())
	         {
	             Col col = iter.next();
	             if (col.hasBeforeValue())
	             {
	                 undoDocument.append(col.getOriginalName(), getColumnValue(col, true));
	             }
	         }
	         return undoDocument;
}


	



    /**
     * Get database name and table name
     *
     * @param qualifiedTableName   qualifiedTableName name
     * @return String[] dbname and tablename
     */
	    String[] getDatabaseNameAndTableName(String qualifiedTableName){
	    // StringUtils.split treats adjacent dots as one separator and drops empty tokens. For
	    // "C.S.T" the result is {"C" + delimiter + "S", "T"}, the same database name getCollection
	    // builds; "S.T" stays {"S", "T"}. Callers read index 1, so the name must have at least two
	    // parts.
	    String[] tableNamesArray = StringUtils.split(qualifiedTableName, '.');
	        if (tableNamesArray.length == 3)
            {
                String[] newTableNamesArray = new String[2];
                newTableNamesArray[0] = tableNamesArray[0] + handlerProperties.getCatalogDelimiter() + tableNamesArray[1];
                newTableNamesArray[1] = tableNamesArray[2];
                return newTableNamesArray;
            } else
            {
                return tableNamesArray;
            }
    }

	
	
	/**
	     * Bulk writes operations 
	     *
	     */
    public void flushOperations() throws Exception {
       // Declared outside the loop so the catch block can reach the database of the table whose
       // bulk write threw, the last one fetched.
       MongoDatabase mongoDatabase = null;
       // Names the table in progress when the exception is thrown, so the catch block knows which
       // undo list to cut at the error index.
       String currentTable = "";
       // Tables whose bulk write finished; only these are undone in full after a later table
       // fails.
       Set<String> processedWriteModelKeyList = new HashSet<String>();
       try{
        for (String tableName: writeModels.keySet())
        {
           currentTable = tableName;
           String[] tableNamesArray = getDatabaseNameAndTableName(tableName);
           String shortTableName = tableNamesArray[1];
            if (handlerProperties.getMongoClient() == null)
            {
                throw new DeliveryException("Programming error. No connection to MongoDB");
            }
            mongoDatabase = handlerProperties.getMongoClient().getDatabase(tableNamesArray[0]);
            // bulkWrite runs without options, so the driver's default ordered mode applies: models
            // run in list order and stop at the first error, and the earlier ones stay applied.
            mongoDatabase.getCollection(shortTableName).bulkWrite(writeModels.get(tableName));
            if (logger.isDebugEnabled())
            {
             logger.debug(new StringBuilder("BulkWrite operation on table: ").append(tableNamesArray[0]).append(".").append(tableNamesArray[1]).toString());
            }
    		processedWriteModelKeyList.add(tableName);   
        }
       }
		catch(MongoBulkWriteException ex) {
		logger.error(new StringBuilder("Bulk write exception caught : ").append(ex.getMessage()).toString());
	    // Each write error carries the position of the failed model within the list that was sent.
	    List<BulkWriteError> listErrors = ex.getWriteErrors();
		WriteConcernError writeConcernError = ex.getWriteConcernError();
		// With write errors present, compensation runs; an exception carrying only a write concern
		// error is logged and rethrown without undo.
		if (!listErrors.isEmpty())
		{
		    // Under ordered execution only the first error matters. Its index equals the number of
		    // models that succeeded: index 3 means models 0–2 were applied.
		    BulkWriteError exceptionBWE = listErrors.get(0);

		    // Start automatic undo operations

            if (undoDocuments.containsKey(currentTable))
            {   
                logger.info(new StringBuilder("Automatic Undo for Collection:  ").append(currentTable).toString());
    			String[] tableNamesArray = getDatabaseNameAndTableName(currentTable);
                String shortTableName = tableNamesArray[1];
    		    // Undo walks back from errorIndex − 1, so the failed model and those after it,
    		    // which never ran, get no compensation.
    		    undo(undoDocuments.get(currentTable), mongoDatabase.getCollection(shortTableName), exceptionBWE.getIndex()); 
				 // The failing table's models leave the map, and the loop below works through the
				 // tables that remain.
				 writeModels.remove(currentTable);
	  	    }
	  	
	  	    // Tables already written are undone in full by passing the list size as the error
	  	    // index; tables not yet reached were never sent and need nothing. HashMap key order is
	  	    // unspecified, so which tables were reached before the failure depends on iteration
	  	    // order.
	  	    for (String table : writeModels.keySet())
            {
               if (processedWriteModelKeyList.contains(table))
               {
            	 if (undoDocuments.containsKey(table)) {
           	       logger.info(new StringBuilder("Automatic Undo for Collection:  ").append(table).toString());
  	               String[] tableNamesArray = getDatabaseNameAndTableName(table);
                   String shortTableName = tableNamesArray[1];
                   if (handlerProperties.getMongoClient() == null)
                   {
                   throw new DeliveryException("Programming error. No connection to MongoDB");
                   }
                   mongoDatabase = handlerProperties.getMongoClient().getDatabase(tableNamesArray[0]);
   		           undo(undoDocuments.get(table), mongoDatabase.getCollection(shortTableName), undoDocuments.get(table).size()); 
            	 }   
               }
            }
		}
		else
		{
			logger.error(new StringBuilder("Write concern error details: ").append(writeConcernError.toString()).toString());
		}
        
        // The original exception always propagates after compensation or logging, so the caller
        // still sees the failure.
        throw ex;
     }
}

	/**
	     * Undo operation 
	     *
	     * @param  undoDocuments   undo documents
	     * @param targetCollection target mongodb collection
	     * @param errorIndex index where bulkwrite operation failed.
	     */
	    private void undo(List<Document> undoDocuments, MongoCollection<Document> targetCollection, int errorIndex) {
	    	 if (logger.isDebugEnabled())
	         {
	       	   logger.debug(new StringBuilder("Undo for target collection: ").append(targetCollection).toString()); 
	         }
	    	 for (int i = errorIndex - 1; i >= 0; i--)
	            {
	                Document undoDocument = undoDocuments.get(i);
	             

	                // For D, the fields left after removing operation are the key, used as the
	                // delete filter.
	                if (undoDocument.getString("operation").equals("D"))
	                {
	                	undoDocument.remove("operation");
	                	targetCollection.deleteOne(undoDocument);
	                    logger.info(new StringBuilder("DELETE: ").append(undoDocument.toString()).toString());
	                }
	                else if (undoDocument.getString("operation").equals("I"))
	                {
	                	undoDocument.remove("operation");
	                    Integer numOfBeforeColumnsRequired = Integer.parseInt(undoDocument.getString("numOfBeforeColumnsRequired"));
	                    undoDocument.remove("numOfBeforeColumnsRequired");
	                    // The size after removing both bookkeeping fields must equal the recorded
	                    // count. A required 5 with only 4 fields left means a column lacked a
	                    // before value, so the row is logged rather than inserted incomplete.
	                    if (undoDocument.size() == numOfBeforeColumnsRequired)
	                    {
	                    	targetCollection.insertOne(undoDocument);
	                        logger.info(new StringBuilder("INSERT: ").append(undoDocument.toString()).toString());
	                    } else {
	                        logger.info(new StringBuilder("Could not undo operation because complete before image was not available: ").append(undoDocument.toString()).toString());
	                    }
	                }
	                else if (undoDocument.getString("operation").equals("U"))
	                {
	                	undoDocument.remove("operation");
	                    Integer numOfBeforeColumnsRequired = Integer.parseInt(undoDocument.getString("numOfBeforeColumnsRequired"));
	                    undoDocument.remove("numOfBeforeColumnsRequired");
	                 
	                    if (undoDocument.size() == numOfBeforeColumnsRequired)
	                    {
	                        // The _id field holds the key filter document rather than a column
	                        // value; taking it out lets $set write only the restored columns.
	                        Document keyDocument = (Document) undoDocument.get("_id");
	                        undoDocument.remove("_id");
	                        targetCollection.updateOne(keyDocument, new Document("$set",undoDocument));
	                        logger.info(new StringBuilder("UPDATE: ").append(undoDocument.toString()).toString());
	                    } else {
	                        logger.info(new StringBuilder("Could not undo operation because complete before image was not available: ").append(undoDocument.toString()).toString());
	                    }
	                }
	            }
	    	 
	    	 
	    }
 


    /**
     * Returns null when either argument is null or nothing matches; otherwise the first document
     * matching the key filter.
     */
    public static Document findExistingRowInCollection(MongoCollection<Document> targetCollection, Document docKey) {
        if (targetCollection == null || docKey == null)
        {
            return null;
        } 
           return targetCollection.find(docKey).first();
    }

    /**
     * Get mongo db's collection
     *
     * @param tableMetaData   table meta
     * @return MongoCollection<Document> return mongodb's collection
     */
     public MongoCollection<Document> getCollection(TableMetaData tableMetaData) {
        if (handlerProperties.getMongoClient() == null)
	    {
	     throw new DeliveryException("Reference to Mongo client is null.");
	    }
        // The database name is catalog + delimiter + schema when a catalog exists, else the schema
        // alone; the collection is the short table name.
        String dbname  = "";
        if (tableMetaData.getTableName().hasCatalogName())
         {
  	        dbname =  tableMetaData.getTableName().getOriginalCatalogName() + handlerProperties.getCatalogDelimiter();
         }
  	    dbname  = dbname + tableMetaData.getTableName().getOriginalSchemaName();
	    return  handlerProperties.getMongoClient().getDatabase(dbname).getCollection(tableMetaData.getTableName().getOriginalShortName());
    }

     /**
      * Update one document
      *
      * @param tmeta   tabel meta
      * @param keyDocument document key used for query
      * @param setValuesDocument document values which need be updated.
      */
	  public void updateOne(TableMetaData tmeta, Document keyDocument, Document setValuesDocument) {
	  MongoCollection<Document> collection = this.getCollection(tmeta);
	  // Goes straight to the collection, outside the bulk buffer, and records no undo entry; the
	  // shared options make it upsert when configured.
	  collection.updateOne(keyDocument, setValuesDocument, this.updateOptions);
    }

	  /**
	   * Delete one document
	   *
	   * @param tmeta   tabel meta
	   * @param keyDocument document key used for query
	   */

    public void deleteOne(TableMetaData tmeta, Document keyDocument) {
	  MongoCollection<Document> collection = this.getCollection(tmeta);
	  // Runs at once, outside the buffered write models, with no undo entry recorded.
	  collection.deleteOne(keyDocument);   
    }
	 
     /**
      * Insert one document
      *
      * @param tmeta   table meta
      * @param setValuesDocument document values which need be inserted
      */

    public void insertOne(TableMetaData tmeta, Document setValuesDocument) {
	  MongoCollection<Document> collection = this.getCollection(tmeta);
	  // Runs at once, outside the buffered write models, with no undo entry recorded.
	  collection.insertOne(setValuesDocument);
                
    }
    /**
     * Reset
     *
     */
    public void reset() {
      // Both maps are cleared together so write models and undo entries start index-aligned for
      // the next batch.
      this.writeModels.clear();
      this.undoDocuments.clear();

    }
    
    /**
     * Check row size limit
     *
     * @param  rowDocument   row document
     */

    public void checkMaxRowSizeLimit(Document rowDocument) {
        	// The whole check is skipped unless the property enables it.
        	if (handlerProperties.getCheckMaxRowSizeLimit()) { 
     		if (handlerProperties.getMongoClient() == null) {
        		throw new DeliveryException("Reference to Mongo client is invalid.");
            } 
            MongoClient mongoClient = handlerProperties.getMongoClient();
            // Encodes the row to BSON with the driver's default Document codec; the bytes
            // remaining in the buffer are the encoded size.
            RawBsonDocument document = new RawBsonDocument(rowDocument, MongoClient.getDefaultCodecRegistry().get(Document.class));
		    int sizeOfDocument = document.getByteBuffer().remaining();
		    if (logger.isDebugEnabled())
		    {
		     logger.debug(new StringBuilder("Size of the current document: ").append(sizeOfDocument).toString());
		     logger.debug(new StringBuilder("Maximum document size allowed: ").append(MAX_SIZE_OF_DOCUMENT).toString());
		    }	
		    // A size equal to the limit passes; one byte more throws before the document reaches
		    // MongoDB.
		    if (sizeOfDocument > MAX_SIZE_OF_DOCUMENT){
		       throw new DeliveryException(new StringBuilder("Unable to process the current document with size: ").append(sizeOfDocument).append(" .The maximum document size allowed by").append(" MongoDB is ").append(MAX_SIZE_OF_DOCUMENT).toString());
		    }
        }

    }
    
    /**
     * Get Column Value
     *
     * @param col         column
     * @param beforeValue before value
     * @return Object     value
     */
        // Gets the value of the column and format it if necessary.
        // If beforeValue is true, then return the before value of the Col.


    public static Object getColumnValue(Col col, boolean beforeValue) {
            // && binds tighter than ||, so this reads (before requested and before null) or (after
            // requested and after null). A null value maps to BSON null with no type conversion.
            if (beforeValue && col.getBefore().isValueNull() || !beforeValue && col.getAfter().isValueNull())
            {
                return null;
            }

            DsType dsType = col.getDataType();

            // The string form is read even for binary columns; the mapping step picks which of the
            // two values to use.
            String stringVal = beforeValue ? col.getBeforeValue() : col.getAfterValue();
            byte[] binaryVal = null;
            // Only binary-subtype columns get bytes, and binaryVal stays null when that image
            // holds no binary value.
            if (dsType.getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_BINARY)
            {
                if (beforeValue)
                {
                    if (col.getBefore().hasBinaryValue())
                    {
                        binaryVal = col.getBefore().getBinary();
                    }
                } else
                {
                    if (col.getAfter().hasBinaryValue())
                    {
                        binaryVal = col.getAfter().getBinary();
                    }
                }
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("getColumnValue");
                logger.debug(new StringBuilder("dsType: ").append(dsType).toString());
                logger.debug(new StringBuilder("ggType : ").append(col.getDataType().getGGDataType()).toString());
                logger.debug(new StringBuilder("ggType : ").append(col.getDataType().getGGDataSubType()).toString());
                logger.debug(new StringBuilder("String val: ").append(stringVal).toString());
                if (binaryVal != null)
                {
                    logger.debug(new StringBuilder("Binary value: ").append(DatatypeConverter.printHexBinary(binaryVal)).toString());
                    logger.debug(new StringBuilder("Base64Encoded:  ").append(Base64.getEncoder().encodeToString(binaryVal)).toString()); 
                }
            }

            return getMappedMongoColumnObject(stringVal, binaryVal, dsType);
    }
    
    /**
     * Get Mapped MongoDB Column Object
     *
     * @param val    value
     * @param binaryVal binary value
     * @param meta  DsType
     * @return Object    return object for mongodb
     */
    	public static Object getMappedMongoColumnObject(String val, byte[] binaryVal, DsType meta) {
        Object ret = null;

        // Dispatches on the GoldenGate data type and, for ASCII types, on its subtype. The numeric
        // parsers throw NumberFormatException on text they cannot parse, and it propagates to the
        // caller.
        switch (meta.getGGDataType())
        {
            case GG_ASCII_F:
            case GG_ASCII_V:
            case GG_ASCII_F_UP:
            case GG_ASCII_V_UP:
                // The binary subtype becomes a BSON Binary of the generic subtype. Float and
                // fixed-precision text becomes Decimal128 or Double, as the static switch selects.
                // Any other ASCII text stays a String.
                if (meta.getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_BINARY)
                    ret = new Binary(BsonBinarySubType.BINARY, binaryVal);
                else if (meta.getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FLOAT || meta.getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_FIXED_PREC)
                {
                    if (enableDecimal128)
                    {
                        ret = Decimal128.parse(val);
                    } else
                    {
                        ret = Double.parseDouble(val);
                    }
                } else
                    ret = val;
                break;
            case GG_DATETIME_V:
            case GG_DATETIME:
                // The date text is converted by DateTimeHelper.
                ret = DateTimeHelper.getDate(val);
                break;
            case GG_64BIT_U:
            case GG_DEC_U:
            case GG_DEC_LSS:
            case GG_DEC_LSE:
            case GG_DEC_TSS:
            case GG_DEC_TSE:
            case GG_DEC_PACKED:
                // Decimal128 keeps every digit, while a Double keeps only about 15–17 significant
                // digits, so 12345678901234567890 loses its last digits when the switch is off.
                if (enableDecimal128)
                {
                    ret = Decimal128.parse(val);
                } else
                {
                    ret = Double.parseDouble(val);
                }
                break;
            case GG_32BIT_U:
            case GG_64BIT_S:
                // A scale above zero means the 64-bit value has a fractional part. Scale 0 is
                // stored as a Long, which also holds unsigned 32-bit values above the int range.
                if (meta.getScale() > 0)
                {
                    if (enableDecimal128)
                    {
                        ret = Decimal128.parse(val);
                    } else
                    {
                        ret = Double.parseDouble(val);
                    }
                } else
                {
                    ret = Long.parseLong(val);
                }
                break;
            case GG_16BIT_S:
            case GG_16BIT_U:
            case GG_32BIT_S:
                // Integer.parseInt throws NumberFormatException for any value outside the int
                // range.
                ret = Integer.parseInt(val);
                break;
            case GG_REAL:
            case GG_DOUBLE:
            case GG_DOUBLE_V:
            case GG_DOUBLE_F:
            case GG_IEEE_REAL:
            case GG_IEEE_DOUBLE:
                // Floating types always map to Double, whatever the Decimal128 switch says.
                ret = Double.parseDouble(val);
                break;
            default:
                // Any type not listed passes its string through unchanged.
                ret = val;
                break;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(new StringBuilder("getMappedMongoColumnObject return value: ").append(ret).toString());
        }

        return ret;
    }
	
	   /**
	     * Get UseCustomMongoID
	     *
         * @param tableMetaData table meta
	      * @return useCustomMongoID - boolean
	     */
	    public boolean getUseCustomMongoID(TableMetaData tableMetaData) {
     	        // True only when OGG key use is on and the table's key is not a pseudo key; both
     	        // other cases give false.
     	        boolean useCustomMongoID = false;
		    if (logger.isDebugEnabled())
		    {
		     logger.debug(new StringBuilder("Use OGGKey: ").append(handlerProperties.getUseOGGKey()).append(" ;Table has pseudoKey: ").append(tableMetaData.isPseudoKey()).toString());
		    }
		    if (handlerProperties.getUseOGGKey())
		    {   if (tableMetaData.isPseudoKey())
		        {
		            useCustomMongoID = false;
		        } else {
		         useCustomMongoID = true;
		        }
		    } else {
		      useCustomMongoID = false;
		    }     
     	   return useCustomMongoID;
	    }

    /**
     * Get UpdateOptions
     *
     * @return updateOptions - UpdateOptions
     */
		public UpdateOptions getUpdateOptions() {
			// Returns the same instance updateOne uses, with the upsert flag already set by init.
			return updateOptions;
		}
		

		
}
