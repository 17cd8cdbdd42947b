/*
 * Stand-in for the toy car (a device, not rebuilt), written from LegacyLink alone: a TCP server on
 * port 10000 that serves one client at a time, as the car's firmware does. It streams JPEG frames
 * (a small picture with a moving bar, about 10 a second) as F0 F0 + 4 pad bytes + LE32 length +
 * JPEG, or with --short as F0 + LE32 total (header included) + JPEG. It prints one line for each
 * 13-byte control frame that it receives: DRIVE angle/speed, STOP or LED level.
 * Run: java stubs/Car.java [--short]
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import javax.imageio.ImageIO;

public class Car {
    public static void main(String[] args) throws Exception {
        boolean shortForm = args.length > 0 && args[0].equals("--short");
        try (ServerSocket server = new ServerSocket(10000)) {
            System.out.println("car listening on port 10000" + (shortForm ? " (short frames)" : ""));
            while (true) {
                try (Socket client = server.accept()) {
                    System.out.println("client " + client.getRemoteSocketAddress());
                    serve(client, shortForm);
                } catch (IOException | InterruptedException e) {
                    // A frame write that meets the closed connection: the client left all the same.
                    System.out.println("client left");
                }
            }
        }
    }

    static void serve(Socket client, boolean shortForm) throws IOException, InterruptedException {
        Thread reader = new Thread(() -> readControl(client));
        reader.start();
        OutputStream out = client.getOutputStream();
        for (int n = 0; reader.isAlive(); n++) {
            byte[] jpeg = frame(n);
            if (shortForm) {
                // A total whose low byte is F0 would read as the long form: one trailing pad byte avoids it.
                if (((jpeg.length + 5) & 0xFF) == 0xF0) jpeg = java.util.Arrays.copyOf(jpeg, jpeg.length + 1);
                out.write(0xF0);
                writeLE32(out, jpeg.length + 5);
            } else {
                out.write(new byte[] {(byte) 0xF0, (byte) 0xF0, 0, 0, 0, 0});
                writeLE32(out, jpeg.length);
            }
            out.write(jpeg);
            out.flush();
            Thread.sleep(100);
        }
        System.out.println("client left");
    }

    static void readControl(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] f = new byte[12];
            while (true) {
                if (in.readUnsignedByte() != 0xF0) continue;
                in.readFully(f);
                int action = f[1];
                int arg1 = le32(f, 2), arg2 = le32(f, 6);
                if (action == 1 && arg2 == 0) System.out.println("STOP");
                else if (action == 1) System.out.println("DRIVE angle=" + arg1 + " speed=" + arg2);
                else if (action == 3) System.out.println("LED " + arg1);
                else System.out.println("CMD action=" + action + " " + arg1 + " " + arg2);
            }
        } catch (IOException e) {
            // end of stream: the client closed
        }
    }

    static byte[] frame(int n) throws IOException {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x131A22));
        g.fillRect(0, 0, 160, 120);
        g.setColor(new Color(0x22C55E));
        g.fillRect(n % 160, 40, 16, 40);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    static void writeLE32(OutputStream out, int v) throws IOException {
        out.write(new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
    }

    static int le32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }
}
