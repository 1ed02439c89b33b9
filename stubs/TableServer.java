// Stand-in for the game's server, which is not rebuilt here. It listens on loopback, takes the
// client's one connection, prints each line the client sends ("<< ...") and sends each line typed
// on its standard input to the client, so that a person or a script plays the server's part.
// Run: java stubs/TableServer.java [PORT]   (default 5130)

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TableServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5130;
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        System.out.println("listening on 127.0.0.1:" + port);
        Socket client = server.accept();
        System.out.println("client connected");
        Thread reader = new Thread() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                    for (String line; (line = in.readLine()) != null; ) System.out.println("<< " + line);
                } catch (Exception e) {
                    System.out.println("connection closed: " + e);
                }
            }
        };
        reader.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        OutputStream out = client.getOutputStream();
        for (String line; (line = stdin.readLine()) != null; ) {
            out.write((line + "\n").getBytes("UTF-8"));
            out.flush();
        }
        reader.join();
    }
}
