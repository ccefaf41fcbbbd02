/*
 * The billing stand-in: a small HTTP server on 127.0.0.1 in place of the operator's billing gateway,
 * for runs and tests only (nothing in src/main starts it). It answers the game's order request
 * GET /bizcontrol/OrderSingleGame?sender=..&cpId=..&cpServiceId=..&channelId=.. unpaid
 * ("hRet=1", status 1323 from GameScreen.itemCounts) and refuses (400) a request without those
 * parameters. Only test code sets it to paid. Start by hand (see the README):
 *   javac -d target/stub stubs/BillingStub.java && java -cp target/stub BillingStub 8080
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;

public class BillingStub {
   /** Set only by test code: answer paid (hRet=0, status 1300). */
   static boolean paid;
   /** The status of an unpaid answer. */
   static int status = 1323;

   /** Starts the stand-in on 127.0.0.1 at the port given (0: any free port). */
   static HttpServer start(int port) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/bizcontrol/OrderSingleGame", exchange -> {
         String query = "&" + exchange.getRequestURI().getRawQuery();
         boolean complete = true;
         for (String name : new String[]{"sender", "cpId", "cpServiceId", "channelId"}) {
            complete &= query.contains("&" + name + "=");
         }
         byte[] body = (!complete ? "missing parameters\r\n"
               : paid ? "hRet=0\r\nstatus=1300\r\n" : "hRet=1\r\nstatus=" + status + "\r\n").getBytes("US-ASCII");
         exchange.sendResponseHeaders(complete ? 200 : 400, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      return server;
   }

   public static void main(String[] args) throws IOException {
      int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getAddress().getPort();
      System.out.println("billing stand-in (answers unpaid) on 127.0.0.1:" + port);
   }
}
