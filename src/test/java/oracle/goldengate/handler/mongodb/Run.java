package oracle.goldengate.handler.mongodb;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.bson.Document;

import stubs.HandlerHost;
import stubs.MongoServerStandIn;

/**
 * One handler, created and fed as the host does it (stubs.HandlerHost), against an in-process
 * MongoDB stand-in; results are read back through the driver.
 */
final class Run implements AutoCloseable {
  static final String TABLE = "{table: 'S.T', columns: [{name: 'ID', type: 'GG_ASCII_V', key: true},"
      + " {name: 'A', type: 'GG_ASCII_V'}, {name: 'B', type: 'GG_ASCII_V'}]}";
  static final String COMMIT = "{commit: true}";

  final MongoServer server = MongoServerStandIn.start(0);
  final int port = server.getLocalAddress().getPort();
  final MongoClient reader = new MongoClient("127.0.0.1", port);
  final MongoDBHandler handler = (MongoDBHandler) new MongoDBHandlerFactory().instantiateHandler();
  final HandlerHost host = new HandlerHost(handler);

  /** init, then the metadata of S.T. */
  Run init() {
    host.init();
    host.replay(TABLE);
    return this;
  }

  /** Connects by clientURI to the stand-in. */
  Run connect() {
    handler.setClientURI("mongodb://127.0.0.1:" + port);
    return init();
  }

  /** Replays trail lines; the statuses, separated by spaces. */
  String play(String... lines) {
    StringJoiner statuses = new StringJoiner(" ");
    for (String line : lines) {
      statuses.add(host.replay(line).toString());
    }
    return statuses.toString();
  }

  static String op(String type, String table, String before, String after) {
    return "{op: '" + type + "', table: '" + table + "', before: " + before + ", after: " + after + "}";
  }

  static String insert(String after) {
    return op("insert", "S.T", null, after);
  }

  static Document doc(String json) {
    return Document.parse(json);
  }

  /** The documents of DB.COLLECTION, by _id. */
  List<Document> docs(String namespace) {
    String[] parts = namespace.split("\\.");
    return reader.getDatabase(parts[0]).getCollection(parts[1]).find().sort(doc("{_id: 1}"))
        .into(new ArrayList<>());
  }

  @Override
  public void close() {
    handler.destroy();
    reader.close();
    server.shutdownNow();
  }
}
