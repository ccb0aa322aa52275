package oracle.goldengate.handler.mongodb.util;

/**
 * Thrown when an operation cannot be delivered to MongoDB.
 */
public class DeliveryException extends RuntimeException {

  public DeliveryException(String message) {
    super(message);
  }
}
