/*
 * Stand-in for a network printer (a printer is a device and is not rebuilt here). It listens on a
 * TCP port, writes every byte that it receives, as hex, to standard output, and answers each
 * DLE EOT n status request (10 04 n) with one status byte. A connection stays open until the
 * client closes it, as on a raw printer port.
 *
 * Run alone:  java stubs/PrinterStandIn.java PORT
 * The tests start it in-process on port 0 and read what it received.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterStandIn implements AutoCloseable {
    /** Online, drawer closed, no error: bits 1 and 4 set, as a printer's status bytes have them. */
    public static final byte STATUS = 0x12;

    private final ServerSocket serverSocket;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public PrinterStandIn(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        Thread acceptor = new Thread(this::acceptLoop);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Every byte received so far, over all connections. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket));
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            int last = -1;
            int beforeLast = -1;
            int count;
            while ((count = in.read(buffer)) != -1) {
                StringBuilder hex = new StringBuilder();
                synchronized (this) {
                    received.write(buffer, 0, count);
                }
                for (int i = 0; i < count; i++) {
                    hex.append(String.format("%02X", buffer[i]));
                    if (beforeLast == 0x10 && last == 0x04) {
                        socket.getOutputStream().write(STATUS);
                    }
                    beforeLast = last;
                    last = buffer[i] & 0xFF;
                }
                System.out.println("printer " + port() + " received " + hex);
            }
        } catch (IOException e) {
            System.out.println("printer " + port() + " connection error: " + e.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        PrinterStandIn printer = new PrinterStandIn(Integer.parseInt(args[0]));
        System.out.println("printer listening on port " + printer.port());
        Thread.currentThread().join();
    }
}
