/*
 * Holds the MongoDB handler's settings and the runtime objects built from them. MongoDBHandler's
 * property setters fill it before init; MongoDBHandler and TransactionalDB then read it and store
 * the client and session in it. setWriteConcern parses JSON text into a WriteConcern and wraps it
 * in MongoClientOptions. initializeMongoDBClient passes those options on only where it has a
 * constructor that accepts them, so setWriteConcern must run before the handler's init to take
 * effect. The string settings default to empty rather than null, because emptiness is what selects
 * the connection path.
 */
package oracle.goldengate.handler.mongodb;

import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.client.ClientSession;
import com.mongodb.util.JSON;
import com.mongodb.util.JSONParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.OGGPrimaryKey;
import oracle.goldengate.datasource.OGGPrimaryKeyImpl;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A container class which holds all the configurable parameters for the MongoDB
 * Handler.
 */
public class HandlerProperties {

  private final static Logger logger =
      LoggerFactory.getLogger(HandlerProperties.class);

  /**
   * An empty value means unset. initializeMongoDBClient tests clientURI, authenticationMechanism,
   * host and port with isEmpty to choose how to connect.
   */
  private String clientURI = "";
  private WriteConcern writeConcern;
  private String authenticationMechanism = "";
  private String userName = "";
  private String password = "";
  private String source = "";
  private String host = "";
  private String port = "";
  /**
   * Starts empty. MongoDBHandler.setServerAddressList appends to it, so repeated calls add to the
   * list rather than replace it.
   */
  private List<ServerAddress> serverAddressList;
  /**
   * When this is true, MongoDBHandler flushes cached operations at commit. When enableTransactions
   * is also true, it uses TransactionalDB.
   */
  private boolean bulkWrite = true;
  private boolean enableDecimal128 = true;
  private boolean checkMaxRowSizeLimit = false;
  private boolean useOGGKey = true;
  private boolean ignoreMissingColumns = true;
  private String catalogDelimiter = "_";
  private boolean upsert = false;
  private boolean enableTransactions = false;

  /**
   * Update operator key and document key field, used as fixed MongoDB field names.
   */
  public static final String UPDATE_KEY = "$set";
  public static final String ID_KEY = "_id";

  /**
   * MongoDBHandler.setMongoCredentialList appends to this list and stores it back here.
   */
  private List<MongoCredential> credentialList;

  /**
   * Stays null until setWriteConcern succeeds. initializeMongoDBClient tests for null to choose
   * the constructor.
   */
  private MongoClientOptions mongoClientOptions;

  /**
   * Set by MongoDBHandler.initializeMongoDBClient and read by TransactionalDB to start its session
   * and run bulk writes.
   */
  private MongoClient mongoClient;

  /**
   * Only TransactionalDB sets this. It stays null with plain DB, and MongoDBHandler.destroy closes
   * it when present.
   */
  private ClientSession session;
  /**
   * Generates the OGG primary key
   */
  private OGGPrimaryKey oggPrimaryKey = new OGGPrimaryKeyImpl(":");

  /**
   * Replaces the default key builder, which is constructed with ":", with an instance of the named
   * class created through Util.newInstance. The cast throws ClassCastException if that class is
   * not an OGGPrimaryKey.
   */
  public void setOGGPrimaryKeyClass(final String className) {

    logger.debug("OGG Primary key is generated using the class[{}]", className);
    oggPrimaryKey = (OGGPrimaryKey) Util.newInstance(className);

  }

  public OGGPrimaryKey getOggPrimaryKey() {
    return oggPrimaryKey;
  }

  /**
   * Starts with empty credential and server address lists.
   */
  public HandlerProperties() {
    credentialList = new ArrayList<>();
    serverAddressList = new ArrayList<>();
  }

  public String getClientURI() {
    return clientURI;
  }

  public void setClientURI(String clientURI) {
    this.clientURI = clientURI;
  }

  public MongoClient getMongoClient() {
    return mongoClient;
  }

  public void setMongoClient(MongoClient mongoClient) {
    this.mongoClient = mongoClient;
  }

  public ClientSession getSession() {
    return session;
  }

  public void setSession(ClientSession session) {
    this.session = session;
  }

  /**
   * Parses the JSON text and requires a "w" field. For example, {"w":"2","wtimeout":"5000"} gives
   * WriteConcern(2, 5000), and {"w":"2"} gives WriteConcern(2, 0). Bad JSON and non-numeric values
   * propagate as JSONParseException and NumberFormatException.
   */
  public void setWriteConcern(String writeConcern) throws Exception {

    DBObject dbObject;
    try {
      dbObject = (DBObject) JSON.parse(writeConcern);
    } catch (JSONParseException ex) {
      throw ex;
    }

    // Rejects the text before any field changes, so an invalid value leaves the earlier write
    // concern and options in place.
    if (!dbObject.toMap().containsKey("w")) {
      logger
          .error("Invalid WriteConcern property. Should atleast contains w field.");
      throw new ConfigException(
          "Invalid WriteConcern property. Should atleast contains w field.");
    }

    try {

      Map<String, String> mapWriteConcern = dbObject.toMap();

      int w = 1;
      if (mapWriteConcern.containsKey("w")) {
        w = Integer.parseInt(mapWriteConcern.get("w"));
        int wtimeout = 0;
        if (mapWriteConcern.containsKey("wtimeout")) {
          wtimeout = Integer.parseInt(mapWriteConcern.get("wtimeout"));
        }
        this.writeConcern = new WriteConcern(w, wtimeout);
      } else {
        this.writeConcern = new WriteConcern(w);
      }
    } catch (NumberFormatException ex) {
      throw ex;
    }

    // The options carry only the write concern, and all other client options stay at the driver
    // defaults. This is the only place mongoClientOptions is assigned.
    MongoClientOptions.Builder builder = new MongoClientOptions.Builder();
    builder.writeConcern(this.writeConcern);
    mongoClientOptions = builder.build();
  }

  public WriteConcern getWriteConcern() {
    return writeConcern;
  }

  public MongoClientOptions getMongoClientOptions() {
    return mongoClientOptions;
  }

  public void setAuthenticationMechanism(String authenticationMechanism) {
    this.authenticationMechanism = authenticationMechanism;
  }

  public String getAuthenticationMechanism() {
    return authenticationMechanism;
  }

  public boolean getUseOGGKey() {
    return this.useOGGKey;
  }

  public void setUseOGGKey(boolean useOGGKey) {
    this.useOGGKey = useOGGKey;
  }

  public boolean getIgnoreMissingColumns() {
    return this.ignoreMissingColumns;
  }

  public void setIgnoreMissingColumns(boolean ignoreMissingColumns) {
    this.ignoreMissingColumns = ignoreMissingColumns;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public String getSource() {
    return source;
  }

  public void setMongoCredential(List<MongoCredential> credentialList) {
    this.credentialList = credentialList;
  }

  public List<MongoCredential> getMongoCredential() {
    return credentialList;
  }

  public void setServerAddressList(List<ServerAddress> serverAddressList) {
    this.serverAddressList = serverAddressList;
  }

  public List<ServerAddress> getServerAddressList() {
    return serverAddressList;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public String getPort() {
    return port;
  }

  public void setBulkWrite(boolean bulkWrite) {
    this.bulkWrite = bulkWrite;
  }

  public boolean getBulkWrite() {
    return bulkWrite;
  }



  public void setEnableDecimal128(boolean enableDecimal128) {
    this.enableDecimal128 = enableDecimal128;
  }

  public boolean getDecimal128() {
    return enableDecimal128;
  }

  public void setCheckMaxRowSizeLimit(boolean checkMaxRowSizeLimit) {
    this.checkMaxRowSizeLimit = checkMaxRowSizeLimit;
  }

  public boolean getCheckMaxRowSizeLimit() {
    return checkMaxRowSizeLimit;
  }


  public String getCatalogDelimiter() {
    return catalogDelimiter;
  }


  public void setCatalogDelimiter(String catalogDelimiter) {
    this.catalogDelimiter = catalogDelimiter;
  }


  public boolean isUpsert() {
    return upsert;
  }


  public void setUpsert(boolean upsert) {
    this.upsert = upsert;
  }
  public boolean isEnableTransactions() {
    return enableTransactions;
  }


  public void setEnableTransactions(boolean enableTransaction) {
    this.enableTransactions = enableTransaction;
  }
}
