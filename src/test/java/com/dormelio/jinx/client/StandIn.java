/*
 * StandIn launches JinxServer.java as a child JVM on free ports and learns both ports from the
 * first line the server prints. It then collects every later line on a daemon thread, so tests can
 * check what the server received. shared() makes one instance for the whole JVM; other tests start
 * their own and close them. Auth answers challenges the way the server checks them and records
 * each protocol version it is asked with.
 */
package com.dormelio.jinx.client;

import com.dormelio.util.net.URLString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * Runs the stand-in server, stubs/JinxServer.java, for a test, and keeps the lines it prints.
 */
class StandIn implements AutoCloseable
{
   final int port;
   final int tlsPort;
   /**
    * Synchronized because the reader thread fills it while tests read it.
    */
   final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
   private final Process process;
   private static StandIn shared = null;

   StandIn(String... confs) throws IOException
   {
      // Runs the source file through the java launcher of the running JVM. The path is relative,
      // so tests must run from the project folder. Ports "0" "0" let the server pick free plain
      // and TLS ports, and confs follow as further arguments.
      List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
         "stubs/JinxServer.java", "0", "0"));
      cmd.addAll(List.of(confs));
      // Error output is merged into the same stream, so it ends up in lines too.
      process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      // Blocks until the first line, "listening PORT TLS-PORT"; words 1 and 2 are the ports.
      String[] first = out.readLine().split(" ");
      port = Integer.parseInt(first[1]);
      tlsPort = Integer.parseInt(first[2]);
      // Keeps draining the output, so the server never blocks on a full pipe.
      Thread reader = new Thread(() ->
      {
         try
         {
            for (String line = out.readLine(); line != null; line = out.readLine())
            {
               lines.add(line);
            }
         }
         catch (IOException ex)
         {
         }
      });
      reader.setDaemon(true);
      reader.start();
   }

   /**
    * The stand-in with conference "room", password "secret", that the tests share; it ends with
    * the JVM.
    */
   static synchronized StandIn shared()
   {
      if (shared == null)
      {
         try
         {
            shared = new StandIn("room=secret");
         }
         catch (IOException ex)
         {
            throw new UncheckedIOException(ex);
         }
         // A shutdown hook destroys the process when the JVM exits.
         Runtime.getRuntime().addShutdownHook(new Thread(shared::close));
      }
      return shared;
   }

   URLString url(String proto, int port, String path)
   {
      return new URLString(proto, "localhost", port, path);
   }

   public void close()
   {
      process.destroy();
   }

   /**
    * Answers the stand-in's challenge, as a program using the library would.
    */
   static class Auth implements ClientAuthenticator
   {
      final String name;
      final String password;
      final List<Integer> versions = new ArrayList<Integer>();

      Auth(String name, String password)
      {
         this.name = name;
         this.password = password;
      }

      public String getName()
      {
         return name;
      }

      public String getResponse(int version, String name, String challenge, String device)
      {
         // Each call records the version the client asked with.
         versions.add(version);
         try
         {
            // The lowercase hex SHA-256 of the challenge followed by the password, in UTF-8, is
            // what the server compares against.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
               .digest((challenge + password).getBytes(StandardCharsets.UTF_8)));
         }
         catch (Exception ex)
         {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(ex);
         }
      }
   }
}
