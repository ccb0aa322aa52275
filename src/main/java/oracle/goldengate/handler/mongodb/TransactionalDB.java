/*
 * Overrides DB so that all cached write models, across every collection, are flushed inside one
 * client-session transaction. init runs DB's init and then starts a session from the client held
 * in HandlerProperties, so that client must already exist. The session lives in HandlerProperties
 * and is closed by MongoDBHandler.destroy. A flush either commits every collection's bulk write
 * together or aborts the transaction, clears the cache and rethrows.
 */
package oracle.goldengate.handler.mongodb;

import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoClient;
import com.mongodb.MongoCommandException;
import com.mongodb.client.ClientSession;

import oracle.goldengate.handler.mongodb.util.DeliveryException;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the cached operations of all collections inside a single client
 * session transaction.
 */
public class TransactionalDB extends DB
{
  private final static Logger logger = LoggerFactory.getLogger(TransactionalDB.class);

  @Override
  public void init(HandlerProperties handlerProperties)
  {
    super.init(handlerProperties);
    initializeMongoClientSession();
  }

  /**
   * If no client is stored, no session is started, and flushOperations later throws
   * DeliveryException. A failure from startSession becomes ConfigException.
   */
  private void initializeMongoClientSession() {
    try {
      MongoClient client = handlerProperties.getMongoClient();
      if(client !=null){
        handlerProperties.setSession(client.startSession());
      }
    } catch (Exception ex) {
      logger.error(
              new StringBuilder("Unable to start client session for MongoDB instance. Configured server address list ").
                      append(handlerProperties.getClientURI()).toString(),
              ex);

      throw new ConfigException(
              "Unable to start client session for MongoDB instance.",
              ex);
    }
  }

  /**
   * Bulk writes any cached operations within a transaction.
   *
   * @throws Exception
   */
  @Override
  public void flushOperations() throws Exception {
    // Both checks run before a transaction is opened, so a missing client or session never leaves
    // a transaction half started.
    if(handlerProperties.getMongoClient() == null) {
      throw new DeliveryException("Programming error. No connection to MongoDB");
    }
    if(handlerProperties.getSession() == null) {
      throw new DeliveryException("Programming error. Client session cannot be null");
    }
    ClientSession session = handlerProperties.getSession();
    try {
      session.startTransaction();

      String [] tableNamesArray;
      // Each cache key is split by getDatabaseNameAndTableName, with element 0 used as the
      // database and element 1 as the collection. Each collection's models go in one bulkWrite
      // bound to the session, so they join the same transaction.
      for (String tableName : writeModels.keySet()) {
        tableNamesArray = getDatabaseNameAndTableName(tableName);
        handlerProperties.getMongoClient().getDatabase(tableNamesArray[0])
                .getCollection(tableNamesArray[1])
                .bulkWrite(session, writeModels.get(tableName));

        if (logger.isDebugEnabled()) {
          logger.debug(
                  new StringBuilder("BulkWrite operation on table: ").append(
                          tableNamesArray[0]).append(".").append(tableNamesArray[1]).toString());
        }
      }
      // Commit is reached only after every collection's bulk write has succeeded.
      session.commitTransaction();
    } catch (MongoBulkWriteException | MongoCommandException e) {
      // Abort first, unless a failed commit has already ended the transaction, then clear the
      // cache and rethrow so the caller reports ABEND. The caller resets again in its finally block.
      if (session.hasActiveTransaction()) {
        session.abortTransaction();
      }
      reset();
      logger.error("Bulk Write in transactional mode has failed", e);
      throw e;
    } catch (Exception ex) {
      // Any other failure is handled the same way, and rethrowing keeps its original type for the
      // caller.
      if (session.hasActiveTransaction()) {
        session.abortTransaction();
      }
      reset();
      logger.error("Flushing cached operation failed with error", ex);
      throw ex;
    }
  }
}
