/*
 * Stand-in for a MongoDB server: mongo-java-server's in-memory backend, bound to 127.0.0.1.
 * What the in-memory server lacks and the handler's jobs need is answered here, as a plain
 * stand-in and no more:
 * - the hello / ismaster reply names a session timeout, so that the driver can start a client
 *   session, and a one-member replica set (this server itself), so that a client given several
 *   seed addresses finds its primary;
 * - commitTransaction and abortTransaction answer ok: writes inside a transaction are applied at
 *   once, and an abort undoes none of them;
 * - sign-in: PLAIN (saslStart), MONGODB-CR (getnonce, authenticate) and MONGODB-X509
 *   (authenticate) are accepted without any check. SCRAM-SHA-1 and GSSAPI are not served.
 */
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoServerStandIn extends MemoryBackend {
    private static final Logger logger = LoggerFactory.getLogger(MongoServerStandIn.class);

    private String address;

    /** Starts a server on 127.0.0.1 and the given port (0 picks a free one). */
    public static MongoServer start(int port) {
        MongoServerStandIn backend = new MongoServerStandIn();
        MongoServer server = new MongoServer(backend);
        server.bind("127.0.0.1", port);
        InetSocketAddress bound = server.getLocalAddress();
        backend.address = bound.getHostString() + ":" + bound.getPort();
        return server;
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        switch (command.toLowerCase()) {
            case "ismaster":
            case "hello":
                Document reply = super.handleCommand(channel, databaseName, command, query);
                reply.put("logicalSessionTimeoutMinutes", 30);
                reply.put("setName", "rs0");
                reply.put("hosts", List.of(address));
                reply.put("me", address);
                reply.put("primary", address);
                return reply;
            case "committransaction":
            case "aborttransaction":
                return ok();
            case "saslstart":
                // A PLAIN payload is "authzid NUL user NUL password".
                String[] plain = new String(((BinData) query.get("payload")).getData(),
                        StandardCharsets.UTF_8).split("\0");
                logger.info("Accepted sign-in: mechanism {}, user {}", query.get("mechanism"),
                        plain.length > 1 ? plain[1] : "");
                Document done = ok();
                done.put("conversationId", 1);
                done.put("done", true);
                done.put("payload", new BinData(new byte[0]));
                return done;
            case "getnonce":
                Document nonce = ok();
                nonce.put("nonce", Long.toHexString(System.nanoTime()));
                return nonce;
            case "authenticate":
                logger.info("Accepted sign-in: mechanism {}, user {}",
                        query.getOrDefault("mechanism", "MONGODB-CR"), query.get("user"));
                return ok();
            default:
                return super.handleCommand(channel, databaseName, command, query);
        }
    }

    private static Document ok() {
        Document reply = new Document();
        reply.put("ok", 1.0);
        return reply;
    }

    public static void main(String[] args) throws InterruptedException {
        MongoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        Thread.currentThread().join();
    }
}
