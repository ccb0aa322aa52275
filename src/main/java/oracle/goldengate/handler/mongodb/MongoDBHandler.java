/*
 * Receives replicated operations and transaction events from the GoldenGate framework and applies
 * them to MongoDB. The framework calls the string setters first, which fill HandlerProperties.
 * init then chooses DB or TransactionalDB, prepares DBOperationFactory, builds the MongoClient and
 * initialises the DB object, in that order. Each operation is mapped to an OperationHandler by its
 * type and written through the shared DB object. With bulk write on, those writes are cached until
 * transactionCommit flushes them or transactionRollback discards them. A Cassandra source,
 * detected from the first operation's trail header, turns inserts into updates with upsert
 * enabled.
 */
package oracle.goldengate.handler.mongodb;

import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.ClientSession;

import java.util.List;
import java.util.StringTokenizer;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.handler.mongodb.operations.OperationHandler;
import oracle.goldengate.handler.mongodb.util.DBOperationFactory;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for the MongoDB Handler.
 */
public class MongoDBHandler extends AbstractHandler {

  private final static Logger logger =
      LoggerFactory.getLogger(MongoDBHandler.class);

  private final HandlerProperties handlerProperties;
  private final DBOperationFactory dbOperationFactory;
  private MongoClient mongoClient;
  /**
   * Assigned in init and shared by every operation handler call until destroy.
   */
  private DB db = null;

  /**
   * Specifies if the source database type has already been read from the
   * trail file header.
   */
  private boolean isSourceDBTypeSet = false;

  /**
   * Indicates if source database is Cassandra. In that case the following is
   * done
   * <p>
   * a) UPDATE operations on MongoDB are done using upsert.
   * <p>
   * b) INSERT operations in the trail files are converted into UPDATE
   * operations on MongoDB.
   */
  private boolean isCassandraSource = false;

  /**
   * Only creates the holders. The connection and DB object wait for init, after the framework has
   * applied the configuration setters.
   */
  public MongoDBHandler() {
    this.handlerProperties = new HandlerProperties();
    this.dbOperationFactory = new DBOperationFactory();
  }
  @Override
  public void init(DsConfiguration conf, DsMetaData mData) {
    super.init(conf, mData);

      if(handlerProperties.getBulkWrite() && handlerProperties.isEnableTransactions())
      {
        logger.info("Cross Collection transaction support is enabled for this instance");
      }
    // TransactionalDB is used only when both bulkWrite and enableTransactions are true. With
    // bulkWrite false, enableTransactions has no effect.
    db = (handlerProperties.getBulkWrite() && handlerProperties.isEnableTransactions()) ? new TransactionalDB() : new DB();
    dbOperationFactory.init(handlerProperties);
    try {
      // Any failure while building the client, including a non-numeric port, is rethrown as
      // ConfigException. The logged text shows clientURI even when another connection path was
      // used.
      initializeMongoDBClient();
    } catch (Exception e) {
      logger.error(
          new StringBuilder(
              "Unable to connect to mongo db instance. Configured Server address list ").
                  append(handlerProperties.getClientURI()).toString(),
          e);

      throw new ConfigException(
          "Unable to connect to mongo db instance. Configured Server address list ",
          e);
    }

    setMode("op");
    // Runs after the client exists, because TransactionalDB.init starts its session from the
    // client stored in handlerProperties.
    db.init(handlerProperties);
  }

  @Override
  public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx,
                               DsOperation dsOperation) {
    // Starts from the framework's status and is overwritten with ABEND only when this operation
    // fails.
    GGDataSource.Status status = super.operationAdded(e, tx, dsOperation);

    Op op = new Op(dsOperation, dsOperation.getTableMetaData(), getConfig());
    final TableMetaData tableMetaData = dsOperation.getTableMetaData();

    // The trail header is read once, on the first operation this handler sees, and the result
    // holds for all later operations.
    if (!isSourceDBTypeSet) {
      isSourceDBTypeSet = true;
      // Check the file header to see if is source is cassandra
      final String dbType = dsOperation.getEnv("GGFILEHEADER", "DBTYPE");
      if (dbType != null && dbType.equals("CASSANDRA")) {
        isCassandraSource = true;
        logger.info(
            "The source database type in the trail is "
                + "CASSANDRA. The INSERT operations in the trail will "
                + "be converted to UPDATE operations on MongoDB. "
                + "The UPDATE operations on target will also have "
                + "upsert property set to true.");
        // Switches the shared update options to upsert for every later update, so an update for a
        // missing document creates it.
        db.updateOptions.upsert(true);
      }// end of isCassandraSource check
      logger.debug("Database type [{}]", dbType);
    }// end of isSourceDBType

    DsOperation.OpType opType = dsOperation.getOperationType();
    // For example, a Cassandra insert is dispatched to the DO_UPDATE handler, which together with
    // upsert creates or overwrites the document.
    if (isCassandraSource && opType.isInsert()) {
      opType = DsOperation.OpType.DO_UPDATE;
    }
    OperationHandler operationHandler = dbOperationFactory.
    getInstance(opType);

    // A null handler means the operation type is not supported. The method reports ABEND instead
    // of throwing.
    if (operationHandler != null) {
      try {
      operationHandler.process(tableMetaData, op, db);
    } catch (Exception e1) {
      status = GGDataSource.Status.ABEND;
      logger.error("Unable to process operation.", e1);
      }
    } else {
      status = GGDataSource.Status.ABEND;
      logger.error(new StringBuilder("Unable to instantiate operation handler for ")
          .append(dsOperation.getOperationType().toString()).toString());
    }
    return status;
  }

  @Override
  public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
    return super.transactionBegin(e, tx);
  }

  @Override
  public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
    GGDataSource.Status status = super.transactionCommit(e, tx);

    // Without bulk write, each operation was already written in operationAdded, so there is
    // nothing to flush.
    if (!handlerProperties.getBulkWrite())
      return status;

    try {
      // The finally block clears the cache on success and on failure alike, so the next
      // transaction never replays these operations.
      db.flushOperations();
    } catch (MongoBulkWriteException | MongoCommandException e1) {
      // Driver bulk and command errors are logged without the exception. Other errors are logged
      // with it, and both end in ABEND.
      logger.error("Error flushing cached operations in bulk write");
      status = GGDataSource.Status.ABEND;
    } catch (Exception ex) {
      logger.error("Error flushing records ", ex);
      status = GGDataSource.Status.ABEND;
    } finally {
      db.reset();
    }
    return status;
  }

  @Override
  public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
    GGDataSource.Status status = super.transactionRollback(e, tx);
    // Without bulk write, the operations have already been written and cannot be undone, so only a
    // warning is logged.
    if (!handlerProperties.getBulkWrite())
      logger.warn(
          "Transaction rollback has been invoked.  Rollback is not possible because bulk write mode is not configured.");
    else {
      logger.info(
          "Transaction rollback has been invoked.  MongoDB Handler clearing cached bulk write operations.");
      // In bulk mode nothing has been sent yet, so clearing the cache drops the transaction's
      // writes.
      db.reset();
    }
    return status;
  }

  public String reportStatus() {
    return "";
  }

  @Override
  public void destroy() {
    // A session exists only when TransactionalDB was used. It is closed before the client it was
    // started from.
    ClientSession clientSession = handlerProperties.getSession();
    if (clientSession != null) {
      clientSession.close();
    }
    // The client is null if init failed before creating it.
    if (mongoClient != null) mongoClient.close();
    super.destroy();
  }

  /**
   * Creates a client instance based on the following priority
   * <p>
   * Uses authenticationMechanism, userName, password, source and the server
   * address list, if authenticationMechanism is defined.
   * <p>
   * Uses MongoClientURI, if clientURI is defined.
   * <p>
   * Uses host & port if host is defined or creates a default one
   *
   * @throws Exception - If mongoClient cannot be created
   */

  private void initializeMongoDBClient() throws Exception {

    // clientURI, host and port are ignored whenever authenticationMechanism is set. The write
    // concern options are not applied on the URI path or the default path.
    if (!handlerProperties.getAuthenticationMechanism().isEmpty()) {

      List<MongoCredential> credentialList =
          handlerProperties.getMongoCredential();

      // Adds credentials to the list held in handlerProperties and stores the same list back.
      setMongoCredentialList(credentialList);

      List<ServerAddress> serverAddressList =
          handlerProperties.getServerAddressList();
      if (serverAddressList.isEmpty()) {
        String err =
            "The MongoDB Handler configuration property gg.handler.{name}.serverAddressList is unset.  Must be set if gg.handler.{name}.authenticationMechanism is set.";
        logger.error(err);
        throw new ConfigException(err);
      }

      // One address uses the single-ServerAddress constructor, and two or more use the list
      // constructor.
      if (serverAddressList.size() == 1) {
        if (handlerProperties.getMongoClientOptions() != null) {
          mongoClient = new MongoClient(serverAddressList.get(0),
              credentialList, handlerProperties.getMongoClientOptions());
        } else {
          mongoClient = new MongoClient(serverAddressList.get(0),
              credentialList);
        }
      } else {
        if (handlerProperties.getMongoClientOptions() != null) {
          mongoClient = new MongoClient(serverAddressList, credentialList,
              handlerProperties.getMongoClientOptions());
        } else {
          mongoClient = new MongoClient(serverAddressList, credentialList);
        }
      }
    } else if (!handlerProperties.getClientURI().isEmpty()) {
      // The MongoClientURI alone configures this client, so options from setWriteConcern are not
      // passed.
      mongoClient =
          new MongoClient(new MongoClientURI(handlerProperties.getClientURI()));
    } else if (!handlerProperties.getHost().isEmpty()) {
      // For example, host "h1" with port "27018" connects to h1:27018. With an empty port, only
      // the host string is passed.
      if (!handlerProperties.getPort().isEmpty()) {
        // The write concern options are applied with the port too, when configured.
        if (handlerProperties.getMongoClientOptions() != null) {
          mongoClient = new MongoClient(new ServerAddress(handlerProperties.getHost(),
              Integer.parseInt(handlerProperties.getPort())), handlerProperties.getMongoClientOptions());
        } else {
          mongoClient = new MongoClient(handlerProperties.getHost(),
              Integer.parseInt(handlerProperties.getPort()));
        }
      } else {
        if (handlerProperties.getMongoClientOptions() != null) {
          mongoClient = new MongoClient(handlerProperties.getHost(),
              handlerProperties.getMongoClientOptions());
        } else {
          mongoClient = new MongoClient(handlerProperties.getHost());
        }
      }
    } else
    {
      // With nothing configured, the driver's default client is created.
      mongoClient = new MongoClient();
    }
    // Stored so that DB and TransactionalDB can reach the connection.
    handlerProperties.setMongoClient(mongoClient);
  }

  public void setClientURI(String clientURI) {
    handlerProperties.setClientURI(clientURI);
  }

  /**
   * Any parse or validation error from HandlerProperties is logged and rethrown as GGException.
   */
  public void setWriteConcern(String writeConcern) {

    try {
      handlerProperties.setWriteConcern(writeConcern);
    } catch (Exception ex) {
      logger.error(
          new StringBuilder("Unable to set property WriteConcern:  ").
              append(ex).toString());
      throw new GGException("Unable to set property WriteConcern", ex);
    }
  }

  public void setAuthenticationMechanism(String authenticationMechanism) {
    handlerProperties.setAuthenticationMechanism(authenticationMechanism);
  }

  public void setUserName(String userName) {
    handlerProperties.setUserName(userName);
  }

  public void setPassword(String password) {
    handlerProperties.setPassword(password);
  }

  public void setSource(String source) {
    handlerProperties.setSource(source);
  }

  public void setHost(String host) {
    handlerProperties.setHost(host);
  }

  public void setPort(String port) {
    handlerProperties.setPort(port);
  }

  /**
   * Boolean.parseBoolean returns true only for "true" in any letter case. For example, "yes", an
   * empty string or null all give false.
   */
  public void setBulkWrite(String value) {
    handlerProperties.setBulkWrite(Boolean.parseBoolean(value));
  }

  public void setEnableTransactions(String value) {
    handlerProperties.setEnableTransactions(Boolean.parseBoolean(value));
  }

  public void setEnableDecimal128(String value) {
    handlerProperties.setEnableDecimal128(Boolean.parseBoolean(value));
  }

  public void setCheckMaxRowSizeLimit(String value) {
    handlerProperties.setCheckMaxRowSizeLimit(Boolean.parseBoolean(value));
  }

  /**
   * Splits on commas, then on colons. For example, "h1:27018,h2" adds h1:27018 and h2 on the
   * driver's default port. Empty entries are skipped, and a non-numeric port throws
   * NumberFormatException from this setter.
   */
  public void setServerAddressList(String serverAddresses) {

    List<ServerAddress> serverAddressList =
        handlerProperties.getServerAddressList();

    StringTokenizer st = new StringTokenizer(serverAddresses, ",");

    while (st.hasMoreTokens()) {

      StringTokenizer serverAddressSt = new StringTokenizer(st.nextToken(), ":");
      if (serverAddressSt.hasMoreTokens()) {

        String address = serverAddressSt.nextToken();

        if (serverAddressSt.hasMoreTokens()) {
          int port = Integer.parseInt(serverAddressSt.nextToken());
          serverAddressList.add(new ServerAddress(address, port));
        } else {
          serverAddressList.add(new ServerAddress(address));
        }

      }
    }
  }

  /**
   * Reads the comma-separated mechanism names and adds one credential for each name whose required
   * fields are non-empty. Names are matched exactly, and unknown names are ignored. For example,
   * "SCRAM_SHA_1" with an empty source adds nothing, which can leave the list empty without an
   * error.
   */
  private void setMongoCredentialList(List<MongoCredential> credentialList) {

    String userName = handlerProperties.getUserName();
    String password = handlerProperties.getPassword();
    String source = handlerProperties.getSource();

    String authenticationMechanism =
        handlerProperties.getAuthenticationMechanism();

    StringTokenizer st = new StringTokenizer(authenticationMechanism, ",");

    while (st.hasMoreTokens()) {
      switch (st.nextToken()) {
        // MONGODB_CR, PLAIN and SCRAM_SHA_1 need a user name, password and source. GSSAPI and
        // MONGODB_X509 need only the user name.
        case "MONGODB_CR":

          if (!userName.isEmpty() && !password.isEmpty() && !source.isEmpty()) {
            credentialList.add(MongoCredential
                .createMongoCRCredential(userName, source,
                    password.toCharArray()));
          }
          break;
        case "GSSAPI":
          if (!userName.isEmpty()) {
            credentialList.add(MongoCredential.createGSSAPICredential(userName));
          }
          break;
        case "PLAIN":
          if (!userName.isEmpty() && !password.isEmpty() && !source.isEmpty()) {
            credentialList.add(MongoCredential
                .createPlainCredential(userName, source,
                    password.toCharArray()));
          }
          break;
        case "MONGODB_X509":
          if (!userName.isEmpty()) {
            credentialList
                .add(MongoCredential.createMongoX509Credential(userName));
          }
          break;
        case "SCRAM_SHA_1":
          if (!userName.isEmpty() && !password.isEmpty() && !source.isEmpty()) {
            credentialList.add(MongoCredential
                .createScramSha1Credential(userName, source,
                    password.toCharArray()));
          }
          break;
        default:
          break;
      }
    }

    handlerProperties.setMongoCredential(credentialList);
  }

  public void setOGGPrimaryKeyClass(String className) {
    handlerProperties.setOGGPrimaryKeyClass(className);
  }

  /**
   * Unlike the string-typed setters above, these setters take already-typed values and store them
   * unchanged.
   */
  public void setUpsert(boolean upsert) {
    handlerProperties.setUpsert(upsert);
  }


  public void setCatalogDelimiter(String catalogDelimiter) {
    handlerProperties.setCatalogDelimiter(catalogDelimiter);
  }

  public void setUseOGGKey(boolean useOGGKey) {
    handlerProperties.setUseOGGKey(useOGGKey);
  }

  public void setIgnoreMissingColumns(boolean ignoreMissingColumns) {
    handlerProperties.setIgnoreMissingColumns(ignoreMissingColumns);
  }
}
