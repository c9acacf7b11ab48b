/*
 * Stand-in for the dashboard's WebSocket server, which cannot be had: it accepts the SDK's dashboard connection on
 * this machine, on a free port, sends each connected SDK the messages a test gives it, and keeps the messages the
 * SDK sends to be read back.
 */
package dashboard;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DashboardServer extends WebSocketServer implements AutoCloseable {
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger accepted = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);

    public DashboardServer() throws InterruptedException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        setDaemon(true);
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    /** The address to give the SDK as its dashboard. */
    public String getUrl() {
        return "ws://localhost:" + getPort();
    }

    /** Sends the message to each connected SDK. */
    public void send(String message) {
        broadcast(message);
    }

    /** The messages the SDK sent, in order. */
    public List<String> getReceived() {
        return received;
    }

    /** How many connections were accepted so far. */
    public int getAccepted() {
        return accepted.get();
    }

    /** How many connections are open now. */
    public int getOpen() {
        return getConnections().size();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        accepted.incrementAndGet();
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        received.add(message);
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void close() throws InterruptedException {
        stop(1000);
    }
}
