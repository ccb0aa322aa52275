/*
 * Stand-in for the replication host's part of a run, and no more: loads the handler named in a
 * properties file, sets its properties, calls init, replays a trail file (JSON lines) transaction
 * by transaction, prints each status and calls destroy.
 * Arguments: the properties file, then the trail file. Exits 1 on ABEND.
 */
package stubs;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.HandlerFactory;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.bson.Document;

/**
 * Drives one handler through a run: main loads the properties, createHandler builds the type named
 * for gg.handlerlist (unwrapping a HandlerFactory) and passes each other gg.handler.NAME property
 * to a matching one-argument setter, then init hands over the shared DsMetaData. Each trail line
 * is dispatched by its key: header values collect into fileHeader, columns register a table, and
 * op or commit/rollback first open a transaction through begin if none is open. A table's metadata
 * line must come before its operations, or operation throws. finish commits a transaction left
 * open, and an ABEND status ends the process with exit code 1 after destroy.
 */
public class HandlerHost {
    private final DataSourceListener handler;
    private final DsMetaData metaData = new DsMetaData();
    private final Map<String, String> fileHeader = new HashMap<>();
    private final DsEvent event = new DsEvent();
    private DsTransaction transaction;

    public HandlerHost(DataSourceListener handler) {
        this.handler = handler;
    }

    /** Creates the handler that gg.handlerlist names and sets its gg.handler.NAME.* properties. */
    public static DataSourceListener createHandler(Properties properties) throws Exception {
        String name = properties.getProperty("gg.handlerlist").trim();
        String prefix = "gg.handler." + name + ".";
        Object created = Class.forName(properties.getProperty(prefix + "type").trim())
                .getDeclaredConstructor().newInstance();
        DataSourceListener handler = created instanceof HandlerFactory
                ? ((HandlerFactory) created).instantiateHandler() : (DataSourceListener) created;
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix) && !key.equals(prefix + "type")) {
                setProperty(handler, key, key.substring(prefix.length()), properties.getProperty(key).trim());
            }
        }
        return handler;
    }

    private static void setProperty(Object handler, String key, String property, String value) throws Exception {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : handler.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                boolean flag = method.getParameterTypes()[0] == boolean.class;
                try {
                    method.invoke(handler, flag ? (Object) Boolean.parseBoolean(value) : value);
                } catch (InvocationTargetException ex) {
                    throw (Exception) ex.getCause();
                }
                return;
            }
        }
        throw new IllegalArgumentException("The handler has no setter for the property " + key);
    }

    public void init() {
        handler.init(new DsConfiguration(), metaData);
    }

    /** Replays one trail line; returns the status of what it delivered (OK for metadata). */
    public GGDataSource.Status replay(String line) {
        if (line.isBlank() || line.startsWith("#")) {
            return GGDataSource.Status.OK;
        }
        Document record = Document.parse(line);
        GGDataSource.Status status = GGDataSource.Status.OK;
        if (record.containsKey("header")) {
            record.get("header", Document.class).forEach((k, v) -> fileHeader.put(k, String.valueOf(v)));
        } else if (record.containsKey("columns")) {
            metaData.addTableMetaData(table(record));
        } else if (record.containsKey("op")) {
            begin();
            status = handler.operationAdded(event, transaction, operation(record));
            System.out.println(record.getString("op") + " " + record.getString("table") + ": " + status);
        } else if (record.containsKey("commit") || record.containsKey("rollback")) {
            begin();
            boolean commit = record.containsKey("commit");
            status = commit ? handler.transactionCommit(event, transaction)
                    : handler.transactionRollback(event, transaction);
            transaction = null;
            System.out.println((commit ? "commit: " : "rollback: ") + status);
        }
        return status;
    }

    /** Commits a transaction still open at the end of the trail. */
    public GGDataSource.Status finish() {
        if (transaction == null) {
            return GGDataSource.Status.OK;
        }
        return replay("{\"commit\": true}");
    }

    private void begin() {
        if (transaction == null) {
            transaction = new DsTransaction();
            handler.transactionBegin(event, transaction);
        }
    }

    private static TableMetaData table(Document record) {
        List<ColumnMetaData> columns = new ArrayList<>();
        for (Document column : record.getList("columns", Document.class)) {
            DsType type = new DsType(DsType.GGType.valueOf(column.getString("type")),
                    DsType.GGSubType.valueOf(column.get("subtype", "GG_SUBTYPE_DEFAULT")),
                    column.get("scale", 0));
            columns.add(new ColumnMetaData(column.getString("name"), type, column.get("key", false)));
        }
        return new TableMetaData(new TableName(record.getString("table")), columns);
    }

    private DsOperation operation(Document record) {
        DsOperation.OpType type;
        switch (record.getString("op")) {
            case "insert": type = DsOperation.OpType.DO_INSERT; break;
            case "update": type = DsOperation.OpType.DO_UPDATE; break;
            case "pkupdate": type = DsOperation.OpType.DO_PK_UPDATE; break;
            case "delete": type = DsOperation.OpType.DO_DELETE; break;
            case "truncate": type = DsOperation.OpType.DO_TRUNCATE; break;
            default: throw new IllegalArgumentException("Unknown operation " + record.getString("op"));
        }
        TableMetaData table = metaData.getTableMetaData(record.getString("table"));
        if (table == null) {
            throw new IllegalArgumentException("No metadata for the table " + record.getString("table"));
        }
        return new DsOperation(type, table, image(record.get("before", Document.class)),
                image(record.get("after", Document.class)), fileHeader);
    }

    private static Map<String, String> image(Document values) {
        if (values == null) {
            return null;
        }
        Map<String, String> image = new LinkedHashMap<>();
        values.forEach((k, v) -> image.put(k, v == null ? null : String.valueOf(v)));
        return image;
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            properties.load(reader);
        }
        DataSourceListener handler = createHandler(properties);
        HandlerHost host = new HandlerHost(handler);
        host.init();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            if (host.replay(line.trim()) == GGDataSource.Status.ABEND) {
                System.out.println("ABEND: the run stops here");
                handler.destroy();
                System.exit(1);
            }
        }
        GGDataSource.Status last = host.finish();
        handler.destroy();
        System.exit(last == GGDataSource.Status.ABEND ? 1 : 0);
    }
}
