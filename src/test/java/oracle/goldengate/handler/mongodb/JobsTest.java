/*
 * Tests each job of the MongoDB handler end to end against an in-process MongoDB server. Each test
 * builds a Run, replays trail lines through it, and checks two things: the space-separated string
 * of per-line statuses (OK or ABEND), and the documents read back through a separate client. Every
 * test except the first uses the handler that Run creates. The first builds its handler from
 * properties, as the host does.
 */
package oracle.goldengate.handler.mongodb;

import static oracle.goldengate.handler.mongodb.Run.COMMIT;
import static oracle.goldengate.handler.mongodb.Run.doc;
import static oracle.goldengate.handler.mongodb.Run.insert;
import static oracle.goldengate.handler.mongodb.Run.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.OGGPrimaryKey;
import oracle.goldengate.datasource.OGGPrimaryKeyImpl;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.TableMetaData;

import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.junit.jupiter.api.Test;

import stubs.HandlerHost;

/** One short test for each of the handler's jobs. */
class JobsTest {
  /**
   * ID is the only key column of Run.TABLE, so this row's _id is '1'.
   */
  static final String ROW1 = "{ID: '1', A: 'x', B: 'y'}";

  @Test
  void startsFromPropertiesAndWrites() throws Exception {
    try (Run run = new Run()) {
      Properties properties = new Properties();
      properties.load(new StringReader("gg.handlerlist=mongodb\n"
          + "gg.handler.mongodb.type=oracle.goldengate.handler.mongodb.MongoDBHandlerFactory\n"
          + "gg.handler.mongodb.clientURI=mongodb://127.0.0.1:" + run.port + "\n"
          + "gg.handler.mongodb.bulkWrite=false\n"));
      // Built from properties rather than by Run, so its table metadata must be replayed by hand,
      // as Run.init does.
      DataSourceListener handler = HandlerHost.createHandler(properties);
      HandlerHost host = new HandlerHost(handler);
      host.init();
      host.replay(Run.TABLE);
      assertEquals("OK", host.replay(insert(ROW1)).toString());
      handler.destroy();
      assertEquals(List.of(doc("{_id: '1', ID: '1', A: 'x', B: 'y'}")), run.docs("S.T"));
    }
  }

  @Test
  void insertGetsItsIdFromTheKeyColumns() {
    try (Run run = new Run().connect()) {
      run.play("{table: 'S.K', columns: [{name: 'K1', type: 'GG_ASCII_V', key: true},"
          + " {name: 'K2', type: 'GG_ASCII_V', key: true}, {name: 'V', type: 'GG_ASCII_V'}]}");
      // The two key values are joined with ':', so K1 'a' and K2 'b' give the _id 'a:b'.
      assertEquals("OK OK", run.play(op("insert", "S.K", null, "{K1: 'a', K2: 'b', V: 'v'}"), COMMIT));
      assertEquals(List.of(doc("{_id: 'a:b', K1: 'a', K2: 'b', V: 'v'}")), run.docs("S.K"));
    }
  }

  @Test
  void updateSetsTheNonKeyValues() {
    try (Run run = new Run().connect()) {
      run.play(insert(ROW1), COMMIT);
      // The after image lacks B, and B keeps its stored 'y'.
      assertEquals("OK OK", run.play(op("update", "S.T", "{ID: '1'}", "{ID: '1', A: 'z'}"), COMMIT));
      assertEquals(List.of(doc("{_id: '1', ID: '1', A: 'z', B: 'y'}")), run.docs("S.T"));
    }
  }

  @Test
  void primaryKeyUpdateMovesTheRowToItsNewId() {
    try (Run run = new Run().connect()) {
      run.play(insert(ROW1), COMMIT);
      // The document with _id '1' is gone and one with _id '2' replaces it, carrying the after
      // image's values.
      assertEquals("OK OK", run.play(op("pkupdate", "S.T", ROW1, "{ID: '2', A: 'x', B: 'w'}"), COMMIT));
      assertEquals(List.of(doc("{_id: '2', ID: '2', A: 'x', B: 'w'}")), run.docs("S.T"));
    }
  }

  @Test
  void deleteRemovesTheRow() {
    try (Run run = new Run().connect()) {
      run.play(insert(ROW1), insert("{ID: '2', A: 'x', B: 'y'}"), COMMIT);
      assertEquals("OK OK", run.play(op("delete", "S.T", "{ID: '1'}", null), COMMIT));
      assertEquals(List.of(doc("{_id: '2', ID: '2', A: 'x', B: 'y'}")), run.docs("S.T"));
    }
  }

  @Test
  void truncateEmptiesTheCollectionAndKeepsIt() {
    try (Run run = new Run().connect()) {
      run.play(insert(ROW1), insert("{ID: '2', A: 'x', B: 'y'}"), COMMIT);
      assertEquals("OK OK", run.play(op("truncate", "S.T", null, null), COMMIT));
      assertEquals(List.of(), run.docs("S.T"));
      // The collection T must still be listed: a truncate removes its documents but not the
      // collection.
      assertTrue(run.reader.getDatabase("S").listCollectionNames().into(new java.util.ArrayList<>()).contains("T"));
    }
  }

  @Test
  void columnTypesBecomeBsonValues() {
    try (Run run = new Run().connect()) {
      run.play("{table: 'S.TYPES', columns: [{name: 'ID', type: 'GG_ASCII_V', key: true},"
          + " {name: 'PRICE', type: 'GG_ASCII_V', subtype: 'GG_SUBTYPE_FIXED_PREC'},"
          + " {name: 'L', type: 'GG_64BIT_S'}, {name: 'I', type: 'GG_32BIT_S'},"
          + " {name: 'D', type: 'GG_DATETIME'}, {name: 'BIN', type: 'GG_ASCII_V', subtype: 'GG_SUBTYPE_BINARY'}]}");
      // The binary column's value text is base64, as Col decodes it.
      String bytes = Base64.getEncoder().encodeToString(new byte[] {1, 2, 3});
      assertEquals("OK OK", run.play(op("insert", "S.TYPES", null, "{ID: '1', PRICE: '14000.10',"
          + " L: '9007199254740993', I: 7, D: '2026-01-05:12:30:00.5', BIN: '" + bytes + "'}"), COMMIT));
      Document row = run.docs("S.TYPES").get(0);
      assertEquals(Decimal128.parse("14000.10"), row.get("PRICE"));
      assertEquals(9007199254740993L, row.get("L"));
      assertEquals(7, row.get("I"));
      assertEquals(java.time.Instant.parse("2026-01-05T12:30:00.500Z"), row.getDate("D").toInstant());
      assertEquals(new Binary(new byte[] {1, 2, 3}), row.get("BIN"));
    }
  }

  @Test
  void bulkWriteWritesAtCommitAndRollbackDropsTheCache() {
    try (Run run = new Run().connect()) {
      // Run.connect leaves bulk writing on, so both inserts report OK but nothing is stored until
      // the commit.
      assertEquals("OK OK", run.play(insert(ROW1), insert("{ID: '2', A: 'x', B: 'y'}")));
      assertEquals(0, run.docs("S.T").size());
      assertEquals("OK", run.play(COMMIT));
      assertEquals(2, run.docs("S.T").size());
      // The rollback drops the cached insert of ID 3, so the later commit writes nothing and the
      // count stays 2.
      assertEquals("OK OK OK", run.play(insert("{ID: '3', A: 'x', B: 'y'}"), "{rollback: true}", COMMIT));
      assertEquals(2, run.docs("S.T").size());
    }
  }

  @Test
  void failedBulkWriteIsUndone() {
    try (Run run = new Run().connect()) {
      run.play(insert(ROW1), COMMIT);
      // At commit the third line's second insert of _id '1' clashes. The commit ABENDs, the insert
      // of ID 2 and the update are undone, and row 1 keeps A 'x'.
      assertEquals("OK OK OK ABEND", run.play(insert("{ID: '2', A: 'x', B: 'y'}"),
          op("update", "S.T", ROW1, "{ID: '1', A: 'z'}"), insert(ROW1), COMMIT));
      assertEquals(List.of(doc("{_id: '1', ID: '1', A: 'x', B: 'y'}")), run.docs("S.T"));
    }
  }

  @Test
  void oneTransactionWritesTwoCollections() {
    try (Run run = new Run()) {
      // Settings are made before connect, because connect runs init.
      run.handler.setEnableTransactions("true");
      run.connect();
      // S.U gets the same columns as S.T.
      run.play(Run.TABLE.replace("S.T", "S.U"));
      assertEquals("OK OK OK", run.play(insert(ROW1), op("insert", "S.U", null, ROW1), COMMIT));
      assertEquals(1, run.docs("S.T").size());
      assertEquals(1, run.docs("S.U").size());
    }
  }

  @Test
  void cassandraInsertIsAnUpsert() {
    try (Run run = new Run()) {
      run.handler.setBulkWrite("false");
      run.connect();
      // The header line is the first OK. The second insert, with the same ID, updates the row: A
      // becomes 'z' and B, absent from its after image, stays 'y'.
      assertEquals("OK OK OK", run.play("{header: {DBTYPE: 'CASSANDRA'}}", insert(ROW1),
          insert("{ID: '1', A: 'z'}")));
      assertEquals(List.of(doc("{_id: '1', ID: '1', A: 'z', B: 'y'}")), run.docs("S.T"));
    }
  }

  @Test
  void rowOverTheSizeLimitIsRefused() {
    try (Run run = new Run()) {
      run.handler.setCheckMaxRowSizeLimit("true");
      run.connect();
      // 17 << 20 is 17,825,792 characters, above MongoDB's 16 MiB (16,777,216 byte) document
      // limit. The insert ABENDs, the commit after it reports OK, and nothing is stored.
      assertEquals("ABEND OK", run.play(insert("{ID: '1', A: '" + "x".repeat(17 << 20) + "'}"), COMMIT));
      assertEquals(0, run.docs("S.T").size());
    }
  }

  /** A key generator of the kind OGGPrimaryKeyClass names. */
  public static class PrefixedKey implements OGGPrimaryKey {
    @Override
    public String getKey(TableMetaData tableMetaData, Op op, boolean skipRowIdentifier) {
      return "key-" + new OGGPrimaryKeyImpl("/").getKey(tableMetaData, op, skipRowIdentifier);
    }
  }

  @Test
  void customKeyGeneratorMakesTheId() {
    try (Run run = new Run()) {
      // Only the class name is given, so the handler must create the key generator itself.
      run.handler.setOGGPrimaryKeyClass(PrefixedKey.class.getName());
      run.connect();
      run.play(insert(ROW1), COMMIT);
      assertEquals("key-1", run.docs("S.T").get(0).get("_id"));
    }
  }

  @Test
  void destroyClosesTheClient() {
    try (Run run = new Run()) {
      run.handler.setBulkWrite("false");
      run.connect();
      // The client is closed after destroy, so an unbatched insert ABENDs. Run.close then calls
      // destroy a second time.
      run.handler.destroy();
      assertEquals("ABEND", run.play(insert(ROW1)));
      assertEquals(0, run.docs("S.T").size());
    }
  }
}
