import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in network printer (a device, not rebuilt): listens on loopback, port 9100 or the one
 * given, prints each chunk it receives as hex, and answers DLE EOT n (10 04 n) with one status
 * byte, 0x12 (online, no error). Run: java stubs/NetworkPrinter.java [port]
 */
public class NetworkPrinter {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("printer listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket client = server.accept()) {
                    System.out.println("connected: " + client.getRemoteSocketAddress());
                    serve(client.getInputStream(), client.getOutputStream());
                } catch (IOException e) {
                    System.out.println("connection lost: " + e.getMessage());
                }
                System.out.println("disconnected");
            }
        }
    }

    private static void serve(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) > 0) {
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < length; i++) {
                hex.append(String.format("%02X ", buffer[i]));
                if (i + 2 < length && buffer[i] == 0x10 && buffer[i + 1] == 0x04) {
                    out.write(0x12);
                }
            }
            System.out.println(hex.toString().trim());
        }
    }
}
