/*
 * Stand-in for the Jinx conference server, which can't be had here. It speaks what the client
 * library sends, for the tests and the example; it is no copy of the real server.
 *
 *    java stubs/JinxServer.java PORT TLS-PORT CONFERENCE=PASSWORD... [--v1]
 *
 * Run it from the project's folder: the TLS port uses stubs/localhost.p12 (password changeit), a
 * self-signed certificate for localhost. Port 0 picks a free port. It prints "listening PORT
 * TLS-PORT", then each line it receives. --v1 makes it refuse protocol 2.0 with 303.
 * The response to a challenge is the hex SHA-256 of the challenge followed by the password.
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class JinxServer
{
   static final Map<String, String> passwords = new HashMap<>();
   // members of each conference by address, guarded by members
   static final Map<String, Map<Short, Member>> members = new HashMap<>();
   static boolean v1Only = false;
   static SSLContext ssl;

   public static void main(String[] args) throws Exception
   {
      for (int i = 2; i < args.length; i++)
      {
         if (args[i].equals("--v1"))
         {
            v1Only = true;
         }
         else
         {
            String[] conf = args[i].split("=", 2);
            passwords.put(conf[0], conf[1]);
            members.put(conf[0], new TreeMap<>());
         }
      }
      char[] pass = "changeit".toCharArray();
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream("stubs/localhost.p12"))
      {
         keys.load(in, pass);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, pass);
      ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);

      InetAddress loopback = InetAddress.getLoopbackAddress();
      ServerSocket plain = new ServerSocket(Integer.parseInt(args[0]), 50, loopback);
      ServerSocket secure = ssl.getServerSocketFactory()
         .createServerSocket(Integer.parseInt(args[1]), 50, loopback);
      System.out.println("listening " + plain.getLocalPort() + " " + secure.getLocalPort());
      new Thread(() -> accept(secure)).start();
      accept(plain);
   }

   static void accept(ServerSocket server)
   {
      while (true)
      {
         try
         {
            Socket socket = server.accept();
            new Thread(() -> new Member().serve(socket)).start();
         }
         catch (IOException ex)
         {
            System.out.println("accept failed: " + ex);
         }
      }
   }

   static String sha256(String text) throws Exception
   {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(hash);
   }

   /**
    * One connection, and once joined a member of a conference.
    */
   static class Member
   {
      Socket socket;
      DataInputStream in;
      DataOutputStream out;
      String conf;
      String name;
      short address = 0;

      void serve(Socket s)
      {
         socket = s;
         try
         {
            // the ASCII hello, up to its blank line
            InputStream raw = socket.getInputStream();
            StringBuilder hello = new StringBuilder();
            while (hello.length() < 512 && !hello.toString().endsWith("\r\n\r\n"))
            {
               int c = raw.read();
               if (c < 0)
               {
                  return;
               }
               hello.append((char) c);
            }
            if (!hello.toString().startsWith("JINX HELLO"))
            {
               return;
            }
            socket.getOutputStream().write("200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
            streams();
            converse();
         }
         catch (Exception ex)
         {
            // the connection ended
         }
         finally
         {
            leave();
            try
            {
               socket.close();
            }
            catch (IOException ex)
            {
            }
         }
      }

      void streams() throws IOException
      {
         in = new DataInputStream(socket.getInputStream());
         out = new DataOutputStream(socket.getOutputStream());
      }

      void converse() throws Exception
      {
         String challenge = null;
         short wanted = 0;
         while (true)
         {
            StringBuilder sb = new StringBuilder();
            for (char c = in.readChar(); c != '\n'; c = in.readChar())
            {
               sb.append(c);
            }
            String line = sb.toString();
            System.out.println("recv " + line);
            String[] word = line.split(" ");
            String arg = word.length > 1 ? word[1] : "";
            if (word[0].equals("protocol") && arg.equals("2.0") && v1Only)
            {
               reply("303 PROTOCOL UNSUPPORTED");
            }
            else if (word[0].equals("protocol"))
            {
               if (word[word.length > 2 ? 2 : 1].equals("jinxssl"))
               {
                  reply("202 STARTTLS");
                  SSLSocket tls = (SSLSocket) ssl.getSocketFactory()
                     .createSocket(socket, null, socket.getPort(), true);
                  tls.setUseClientMode(false);
                  tls.startHandshake();
                  socket = tls;
                  streams();
               }
               else
               {
                  reply("200 OK");
               }
            }
            else if (word[0].equals("join") || word[0].equals("rejoin"))
            {
               if (word[0].equals("rejoin"))
               {
                  String[] at = arg.split("@", 2);
                  wanted = Short.parseShort(at[0]);
                  arg = at[1];
               }
               if (!passwords.containsKey(arg))
               {
                  fail("404 FAILED CONFERENCE NOT FOUND");
               }
               conf = arg;
               reply("301 READY FOR USER");
            }
            else if (word[0].equals("user") && conf != null)
            {
               synchronized (members)
               {
                  for (Member m : members.get(conf).values())
                  {
                     if (m.name.equals(arg))
                     {
                        fail("402 FAILED USERNAME IN USE");
                     }
                  }
               }
               name = arg;
               challenge = HexFormat.of().formatHex(SecureRandom.getSeed(8));
               reply("302 " + challenge);
            }
            else if (word[0].equals("resp") && challenge != null)
            {
               if (!arg.equals(sha256(challenge + passwords.get(conf))))
               {
                  fail("403 FAILED ACCESS DENIED");
               }
               join(wanted);
               // the client sends nothing more; its end of stream is its leaving
               while (socket.getInputStream().read() >= 0)
               {
               }
               return;
            }
            else
            {
               fail("409 PROTOCOL VIOLATION");
            }
         }
      }

      void reply(String line) throws IOException
      {
         out.writeChars(line + "\n");
         out.flush();
      }

      void fail(String line) throws IOException
      {
         reply(line);
         throw new IOException(line);
      }

      /**
       * Take the wanted address when it is free, else the lowest free one, and tell the members.
       */
      void join(short wanted) throws IOException
      {
         synchronized (members)
         {
            Map<Short, Member> conference = members.get(conf);
            address = wanted;
            if (address <= 0 || conference.containsKey(address))
            {
               for (address = 1; conference.containsKey(address); address++)
               {
               }
            }
            reply("201 " + address);
            for (Member m : conference.values())
            {
               frame(m, 2);
            }
            conference.put(address, this);
            for (Member m : conference.values())
            {
               m.frame(this, 2);
            }
         }
      }

      void leave()
      {
         synchronized (members)
         {
            if (address > 0 && members.get(conf).remove(address) == this)
            {
               for (Member m : members.get(conf).values())
               {
                  m.frame(this, 3);
               }
            }
         }
      }

      /**
       * Send this member a frame of another's state: 2 connected, 3 disconnected.
       */
      void frame(Member m, int state)
      {
         try
         {
            out.writeShort(m.address);
            out.writeUTF(m.name);
            out.writeByte(state);
            out.flush();
         }
         catch (IOException ex)
         {
            // the member is leaving
         }
      }
   }
}
