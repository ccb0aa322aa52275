/*
 * Chooses the operation handler for an operation type from five handlers that init builds once;
 * getInstance then hands out the same handler for every later operation of that type. All five
 * share one HandlerProperties object. init must run before getInstance, which returns null for
 * every type until then.
 */
package oracle.goldengate.handler.mongodb.util;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.handler.mongodb.HandlerProperties;
import oracle.goldengate.handler.mongodb.operations.DeleteOperationHandler;
import oracle.goldengate.handler.mongodb.operations.InsertOperationHandler;
import oracle.goldengate.handler.mongodb.operations.OperationHandler;
import oracle.goldengate.handler.mongodb.operations.PkUpdateOperationHandler;
import oracle.goldengate.handler.mongodb.operations.TruncateOperationHandler;
import oracle.goldengate.handler.mongodb.operations.UpdateOperationHandler;

/**
 * Holds one operation handler of each kind, all sharing the handler's properties.
 */
public class DBOperationFactory {

  private OperationHandler insertOperationHandler;
  private OperationHandler updateOperationHandler;
  private OperationHandler pkUpdateOperationHandler;
  private OperationHandler deleteOperationHandler;
  private OperationHandler truncateOperationHandler;

  /**
   * A second call replaces all five handlers with new ones built from the given properties.
   */
  public void init(HandlerProperties handlerProperties) {
    insertOperationHandler = new InsertOperationHandler(handlerProperties);
    updateOperationHandler = new UpdateOperationHandler(handlerProperties);
    pkUpdateOperationHandler = new PkUpdateOperationHandler(handlerProperties);
    deleteOperationHandler = new DeleteOperationHandler(handlerProperties);
    truncateOperationHandler = new TruncateOperationHandler(handlerProperties);
  }

  /**
   * The handler for the operation type, or null for a type no handler serves. A primary-key
   * update is checked before a plain update.
   */
  public OperationHandler getInstance(DsOperation.OpType opType) {
    if (opType.isInsert()) {
      return insertOperationHandler;
    } else if (opType.isPkUpdate()) {
      return pkUpdateOperationHandler;
    } else if (opType.isUpdate()) {
      return updateOperationHandler;
    } else if (opType.isDelete()) {
      return deleteOperationHandler;
    } else if (opType.isTruncate()) {
      return truncateOperationHandler;
    }
    return null;
  }
}
