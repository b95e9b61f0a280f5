/*
 * Runs a client engine and a server engine against each other entirely in memory, with no sockets.
 * Each side's wrap output is appended by deliver to a static queue that the peer's unwrap reads
 * from, so toServer and toClient are the only link between the two engines. main alternates step
 * for the client and then the server, feeding each the status its engine last returned, until both
 * report HS_FINISHED or 50 rounds pass. Only then does it exchange one message each way through
 * send and receive.
 */
import com.ibm.jsse2.ProtoSSLEngine;
import com.ibm.jsse2.ProtoSSLEngineResult;
import com.ibm.jsse2.ProtocolSpec;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

/**
 * Makes a client and a server engine, drives their handshake through
 * wrap/unwrap in memory and sends one message each way.
 *
 * Run: java -cp target/classes examples/EngineExample.java server.p12 password trust.p12
 */
public class EngineExample {

    // bytes on their way from the client to the server and back
    static ByteBuffer toServer = ByteBuffer.allocate(0);
    /**
     * Both queues start with nothing remaining, so a side that expects to unwrap before its peer
     * has written just waits inside step.
     */
    static ByteBuffer toClient = ByteBuffer.allocate(0);

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: EngineExample <server.p12> <password> <trust.p12>");
            System.exit(2);
        }
        char[] password = args[1].toCharArray();
        KeyStore keys = load(args[0], password);
        KeyStore trust = load(args[2], password);

        // The server gets the key store and no trust store; the cast picks the KeyStore
        // constructor overload for the null argument.
        ProtocolSpec serverSpec = new ProtocolSpec(keys, password, (KeyStore) null);
        ProtocolSpec clientSpec = new ProtocolSpec(null, null, trust);

        ProtoSSLEngine client = clientSpec.createSSLEngine("localhost", 4433);
        client.setUseClientMode(true);
        ProtoSSLEngine server = serverSpec.createSSLEngine();
        server.setUseClientMode(false);

        // the client speaks first, the server waits for its hello
        ProtoSSLEngineResult.Status clientNext = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        ProtoSSLEngineResult.Status serverNext = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        // The round limit turns a handshake that stops making progress into the exception below
        // instead of an endless loop.
        for (int round = 0; round < 50; round++) {
            if (done(clientNext) && done(serverNext)) {
                break;
            }
            // The client steps first in each round, so the server can unwrap whatever the client
            // has just queued in that same round.
            clientNext = step("client", client, clientNext, true);
            serverNext = step("server", server, serverNext, false);
        }
        if (!done(clientNext) || !done(serverNext)) {
            throw new IllegalStateException("handshake did not finish");
        }
        System.out.println("handshake done: " + client.getSession().getProtocol()
            + " " + client.getSession().getCipherSuite());

        // Each send is followed at once by the peer's receive, which unwraps the queue in a single
        // call and so relies on it holding one complete record.
        send("client", client, "hello from the client", true);
        System.out.println("server got: " + receive(server, false));
        send("server", server, "hello from the server", false);
        System.out.println("client got: " + receive(client, true));
    }

    static KeyStore load(String file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }

    static boolean done(ProtoSSLEngineResult.Status status) {
        return status == ProtoSSLEngineResult.Status.HS_FINISHED;
    }

    // does what the engine asked for last and returns what it asks next
    static ProtoSSLEngineResult.Status step(String name, ProtoSSLEngine engine,
            ProtoSSLEngineResult.Status next, boolean isClient) throws Exception {
        ProtoSSLEngineResult result;
        switch (next) {
            case HS_FINISHED:
                return next;
            case HS_NEED_TASK:
                Runnable task;
                // Runs delegated tasks until the engine hands out null, then falls into the wrap
                // case, so a wrap is always tried after the tasks.
                while ((task = engine.getDelegatedTask()) != null) {
                    System.out.println(name + ": running task " + task.getClass().getSimpleName());
                    task.run();
                }
                // fall through: continue the handshake after the tasks
            case HS_NEED_WRAP:
                ByteBuffer net = ByteBuffer.allocate(engine.getPacketBufferSize());
                // No application data goes out during the handshake, hence the null source; net is
                // new on each call, so the produced bytes start at index 0 for deliver.
                result = engine.wrap((ByteBuffer) null, net);
                deliver(net, result.outBytesProduced(), isClient);
                System.out.println(name + " wrap:   " + result);
                break;
            default:
                ByteBuffer in = isClient ? toClient : toServer;
                // Nothing from the peer yet: the same status is kept so this side retries in a
                // later round.
                if (!in.hasRemaining()) {
                    return next; // wait for the peer
                }
                ByteBuffer app = ByteBuffer.allocate(engine.getApplicationBufferSize());
                result = engine.unwrap(in, app);
                System.out.println(name + " unwrap: " + result);
                // A partial record cannot be unwrapped yet, so the status is kept and the step is
                // retried once more bytes arrive.
                if (result.getStatus() == ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    return next;
                }
        }
        // Both buffers are sized from the engine's own reported sizes, so an overflow or a closed
        // engine ends the example instead of being retried.
        if (result.getStatus() == ProtoSSLEngineResult.Status.BUFFER_OVERFLOW
                || result.getStatus() == ProtoSSLEngineResult.Status.CLOSED) {
            throw new IllegalStateException(name + ": " + result);
        }
        // A null status keeps the earlier request: a side at HS_NEED_UNWRAP whose unwrap returns
        // null stays at HS_NEED_UNWRAP.
        return result.getStatus() == null ? next : result.getStatus();
    }

    // queues the produced bytes (at the start of net) for the peer
    static void deliver(ByteBuffer net, int produced, boolean fromClient) {
        ByteBuffer queue = fromClient ? toServer : toClient;
        // Holds the unread rest of the peer's queue plus the new bytes; for example, 10 unread and
        // 300 produced give 310.
        ByteBuffer joined = ByteBuffer.allocate(queue.remaining() + produced);
        // put(queue) drains the old queue, the produced bytes are copied from the start of net's
        // backing array, and flip makes the result readable from position 0.
        joined.put(queue).put(net.array(), 0, produced).flip();
        if (fromClient) {
            toServer = joined;
        } else {
            toClient = joined;
        }
    }

    static void send(String name, ProtoSSLEngine engine, String text, boolean isClient) throws Exception {
        ByteBuffer net = ByteBuffer.allocate(engine.getPacketBufferSize());
        ProtoSSLEngineResult result = engine.wrap(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), net);
        System.out.println(name + " wrap:   " + result);
        deliver(net, result.outBytesProduced(), isClient);
    }

    static String receive(ProtoSSLEngine engine, boolean isClient) throws Exception {
        ByteBuffer app = ByteBuffer.allocate(engine.getApplicationBufferSize());
        ProtoSSLEngineResult result = engine.unwrap(isClient ? toClient : toServer, app);
        System.out.println((isClient ? "client" : "server") + " unwrap: " + result);
        // Only outBytesProduced bytes from the start of app are decoded as UTF-8.
        return new String(app.array(), 0, result.outBytesProduced(), StandardCharsets.UTF_8);
    }
}
