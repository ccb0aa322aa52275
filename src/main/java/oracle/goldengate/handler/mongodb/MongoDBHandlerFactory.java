/*
 * Gives the GoldenGate framework a new MongoDBHandler on each instantiateHandler call.
 */
package oracle.goldengate.handler.mongodb;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the factory to build the Handler.
 */
public class MongoDBHandlerFactory extends HandlerFactory {
  private final static Logger  logger = LoggerFactory.getLogger(MongoDBHandlerFactory.class);
 
  public DataSourceListener instantiateHandler() {
    
    return new MongoDBHandler();
  }
}
