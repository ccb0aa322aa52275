package oracle.goldengate.handler.mongodb.operations;

import java.util.Map;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.handler.mongodb.DB;
import oracle.goldengate.handler.mongodb.HandlerProperties;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for handling oracle goldengate operations
 */
public abstract class OperationHandler {
    private final static Logger logger = LoggerFactory.getLogger(OperationHandler.class);
    /**
     * Every subclass reads the bulk-write, client, key and missing-column options from this shared
     * object.
     */
    protected HandlerProperties handlerProperties = null;
    public OperationHandler(HandlerProperties handlerProperties){
        this.handlerProperties = handlerProperties;
       
    }

    /**
     * Each OGG operation will override this method. The handlerProperties object and a database connection
     * @param tableMetaData - wrapper object which contains key columns data for the collection/table
     * @param op - wrapper object which contains operation type and the associated column values for the after image
     * @param db - reference to database collection
     * @throws Exception
     */
    public abstract void process(TableMetaData tableMetaData, Op op, DB db) throws Exception;

    /**
     * process method of sub classes use this method to generate the formatted data
     * @param tableMetaData - wrapper object which contains key columns data for the collection/table
     * @param op - wrapper object which contains operation type and the associated column values for the after image
     * @throws Exception
     */
    public abstract FormattedData getFormattedData(TableMetaData tableMetaData, Op op, DB db) throws Exception;

    /**
     * Wrapper for storing the formatted data
     */
    class FormattedData {
        private final Map<String, Object> map;
        private final Document document;

        /**
         * Holds references, not copies; subclasses build this wrapper first and fill the map and
         * document afterwards, which callers then see.
         */
        public FormattedData(Map<String, Object> map, Document document){
            this.map = map;
            this.document = document;
        }

        public Map<String, Object> getColumnValuesMap(){
            return this.map;
        }
        public Document getKeyDocument(){
            return this.document;
        }
    }

    /**
     * Method for aggregating db column values for db custom _id.
     * */
    public String getPrimaryKey(TableMetaData tableMetaData, Op op, boolean skipRowIdentifier) {
        // skipRowIdentifier is passed through unchanged; delete and the pk-update before key pass
        // true, insert, update and the pk-update after key pass false.
        return handlerProperties.getOggPrimaryKey().getKey(tableMetaData, op, skipRowIdentifier);
    }
}
