/*
 * Tests the rules and branches under the handler's jobs. They cover start-up errors, host/port and
 * address-list connections, how _id is chosen, missing columns, filling and undoing primary-key
 * updates, undo across tables, and how numeric columns are stored. Each test builds its own Run
 * and checks line statuses and the stored documents.
 */
package oracle.goldengate.handler.mongodb;

import static oracle.goldengate.handler.mongodb.JobsTest.ROW1;
import static oracle.goldengate.handler.mongodb.Run.COMMIT;
import static oracle.goldengate.handler.mongodb.Run.doc;
import static oracle.goldengate.handler.mongodb.Run.insert;
import static oracle.goldengate.handler.mongodb.Run.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.model.IndexOptions;

import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {
  /**
   * Its values differ from ROW1's in every column, so a row taken from the wrong source shows.
   */
  static final String ROW2 = "{ID: '2', A: 'p', B: 'q'}";

  @Test
  void misconfigurationStopsTheStart() {
    MongoDBHandler noAddressList = (MongoDBHandler) new MongoDBHandlerFactory().instantiateHandler();
    noAddressList.setAuthenticationMechanism("PLAIN");
    // PLAIN sign-in with no server address list fails at init.
    assertThrows(ConfigException.class, () -> noAddressList.init(new DsConfiguration(), new DsMetaData()));
    MongoDBHandler badPort = (MongoDBHandler) new MongoDBHandlerFactory().instantiateHandler();
    badPort.setHost("127.0.0.1");
    // The port is not a number, which also fails at init.
    badPort.setPort("abc");
    assertThrows(ConfigException.class, () -> badPort.init(new DsConfiguration(), new DsMetaData()));
    // A write concern is checked when it is set, not at init, and this one is refused there.
    assertThrows(GGException.class, () -> badPort.setWriteConcern("{wtimeout: '5'}"));
  }

  @Test
  void writeConcernIsInForceWithHostAndPort() {
    try (Run run = new Run()) {
      run.handler.setHost("127.0.0.1");
      // Connects by host and port instead of clientURI.
      run.handler.setPort(Integer.toString(run.port));
      run.handler.setWriteConcern("{w: '0'}");
      run.handler.setBulkWrite("false");
      run.init();
      // Unacknowledged writes report no duplicate key.
      assertEquals("OK OK", run.play(insert(ROW1), insert(ROW1)));
    }
  }

  @Test
  void plainSignInWithTwoSeedAddressesConnectsAndWrites() {
    try (Run run = new Run()) {
      run.handler.setAuthenticationMechanism("PLAIN");
      run.handler.setUserName("user");
      run.handler.setPassword("secret");
      run.handler.setSource("$external");
      // Nothing listens on the second seed address; the write must still succeed through the
      // first.
      run.handler.setServerAddressList("127.0.0.1:" + run.port + ",127.0.0.1:1");
      run.init();
      assertEquals("OK OK", run.play(insert(ROW1), COMMIT));
      assertEquals(1, run.docs("S.T").size());
    }
  }

  @Test
  void insertWithoutCustomIdRefusesAnExistingKeyAndStoresMissingColumnsAsNull() {
    try (Run run = new Run()) {
      // Without the key-derived _id, the server assigns an ObjectId, so no _id clash can catch a
      // repeated row. Even so, the third insert of ROW1 ABENDs at once, without waiting for a
      // commit.
      run.handler.setUseOGGKey(false);
      // B, absent from the second insert's after image, is then stored as an explicit null instead
      // of being left out.
      run.handler.setIgnoreMissingColumns(false);
      run.connect();
      assertEquals("OK OK OK", run.play(insert(ROW1), insert("{ID: '2', A: 'x'}"), COMMIT));
      assertEquals("ABEND", run.play(insert(ROW1)));
      // The rows are sorted by ObjectId, which here follows insert order, so index 1 is the row
      // with ID '2'.
      Document row = run.docs("S.T").get(1);
      assertTrue(row.get("_id") instanceof ObjectId);
      assertTrue(row.containsKey("B"));
      assertNull(row.get("B"));
    }
  }

  @Test
  void pseudoKeyTableGetsNoCustomId() {
    try (Run run = new Run().connect()) {
      // A table with no key column gets a server-assigned ObjectId.
      run.play("{table: 'S.P', columns: [{name: 'A', type: 'GG_ASCII_V'}, {name: 'B', type: 'GG_ASCII_V'}]}");
      assertEquals("OK OK", run.play(op("insert", "S.P", null, "{A: 'x', B: 'y'}"), COMMIT));
      assertTrue(run.docs("S.P").get(0).get("_id") instanceof ObjectId);
    }
  }

  @Test
  void primaryKeyUpdateFillsMissingColumnsFromBeforeImageCacheAndStoredRow() {
    try (Run run = new Run().connect()) {
      run.play(insert(ROW1), COMMIT);
      // Each primary-key update fills the columns its after image lacks from a different source.
      // For 1 to 2, A and B come from the before image (x, y). For 3 to 4, the insert of 3 is
      // still cached, so they come from the cache (c, d). For 2 to 5, they come from the stored
      // row (A 'x'), and the after image supplies B 'n'.
      assertEquals("OK OK OK OK OK OK", run.play(op("pkupdate", "S.T", ROW1, "{ID: '2'}"), COMMIT,
          insert("{ID: '3', A: 'c', B: 'd'}"), op("pkupdate", "S.T", "{ID: '3'}", "{ID: '4'}"), COMMIT,
          op("pkupdate", "S.T", "{ID: '2'}", "{ID: '5', B: 'n'}")));
      run.play(COMMIT);
      assertEquals(List.of(doc("{_id: '4', ID: '4', A: 'c', B: 'd'}"), doc("{_id: '5', ID: '5', A: 'x', B: 'n'}")),
          run.docs("S.T"));
    }
  }

  @Test
  void failedInsertOfPrimaryKeyUpdateRestoresTheOldRowAndLeavesTheOtherAlone() {
    try (Run run = new Run().connect()) {
      run.play(insert(ROW1), insert(ROW2), COMMIT);
      // The new _id '2' already exists, so the commit ABENDs. Row 1 comes back, and row 2 keeps
      // its own values.
      assertEquals("OK ABEND", run.play(op("pkupdate", "S.T", ROW1, "{ID: '2', A: 'x', B: 'y'}"), COMMIT));
      assertEquals(List.of(doc("{_id: '1', ID: '1', A: 'x', B: 'y'}"), doc("{_id: '2', ID: '2', A: 'p', B: 'q'}")),
          run.docs("S.T"));
    }
  }

  @Test
  void undoOfPrimaryKeyUpdateWithoutCustomIdBringsTheOldKeyBack() {
    try (Run run = new Run()) {
      run.handler.setUseOGGKey(false);
      run.connect();
      run.play(insert(ROW1), COMMIT);
      // The unique index on A makes the insert of ID 3 (A 'x') clash at commit, after the
      // primary-key update has moved row 1.
      run.reader.getDatabase("S").getCollection("T").createIndex(doc("{A: 1}"), new IndexOptions().unique(true));
      assertEquals("OK OK ABEND", run.play(op("pkupdate", "S.T", ROW1, "{ID: '2'}"),
          insert("{ID: '3', A: 'x', B: 'z'}"), COMMIT));
      Document row = run.docs("S.T").get(0);
      // The restored row's ObjectId is not compared; only its columns must match ROW1.
      row.remove("_id");
      assertEquals(doc(ROW1), row);
    }
  }

  @Test
  void tableWrittenInFullBeforeTheFailingOneIsUndoneToo() {
    try (Run run = new Run().connect()) {
      run.play(Run.TABLE.replace("S.T", "S.U"), op("insert", "S.U", null, ROW1), COMMIT);
      // S.T is bulk-written before S.U.
      assertEquals("OK OK OK ABEND", run.play(insert(ROW1), op("insert", "S.U", null, ROW2),
          op("insert", "S.U", null, ROW1), COMMIT));
      assertEquals(List.of(), run.docs("S.T"));
      assertEquals(List.of(doc("{_id: '1', ID: '1', A: 'x', B: 'y'}")), run.docs("S.U"));
    }
  }

  /**
   * A three-part name C.S.N is stored in database C_S, collection N. U is unsigned 32-bit, so
   * 3,000,000,000, above 2,147,483,647, needs a 64-bit value. D has scale 2.
   */
  static final String NUMBERS = "{table: 'C.S.N', columns: [{name: 'ID', type: 'GG_ASCII_V', key: true},"
      + " {name: 'U', type: 'GG_32BIT_U'}, {name: 'D', type: 'GG_64BIT_S', scale: 2},"
      + " {name: 'F', type: 'GG_ASCII_V', subtype: 'GG_SUBTYPE_FLOAT'}]}";
  static final String NUMBERS_ROW = op("insert", "C.S.N", null, "{ID: '1', U: '3000000000', D: '12.34', F: '1.5'}");

  @Test
  void numbersAndThreePartNames() {
    try (Run run = new Run().connect()) {
      assertEquals("OK OK OK", run.play(NUMBERS, NUMBERS_ROW, COMMIT));
      // By default, both the scaled and the float column become Decimal128.
      assertEquals(doc("{_id: '1', ID: '1', U: 3000000000, D: {$numberDecimal: '12.34'},"
          + " F: {$numberDecimal: '1.5'}}"), run.docs("C_S.N").get(0));
    }
    try (Run run = new Run()) {
      // With Decimal128 off, both become doubles.
      run.handler.setEnableDecimal128("false");
      run.connect();
      assertEquals("OK OK OK", run.play(NUMBERS, NUMBERS_ROW, COMMIT));
      assertEquals(doc("{_id: '1', ID: '1', U: 3000000000, D: 12.34, F: 1.5}"), run.docs("C_S.N").get(0));
    }
  }
}
