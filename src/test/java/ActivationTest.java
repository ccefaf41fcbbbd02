/*
 * Walks one new player's start through the activation pages, in name order because each test
 * leaves the screen where the next begins. The purchase flag is cleared before launch and the
 * gateway property points at a port where nothing listens, so the first retry fails on the
 * network. The gateway is then pointed at the BillingStub server for an unpaid and then a paid
 * answer. page presses the left soft key, waits for the page index and status code the screen
 * reports, and then lets a few frames draw.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new player's start: the purchase check, the activation pages against the billing stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {
   static HttpServer stub;

   @BeforeClass
   public static void startNewPlayer() throws Exception {
      stub = BillingStub.start(0);
      // Binding port 0 and closing the socket at the end of the block leaves a free loopback port
      // with no listener, so a connection to it fails.
      try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         System.setProperty("gateway", "127.0.0.1:" + closed.getLocalPort()); // nothing answers there
      }
      Game.purchased = 0;
      Game.start();
   }

   static void page(int index, int status) throws Exception {
      Game.press(SoftKeys.left);
      Game.waitFor("page " + index, 10, () -> Game.getInt("pageIndex") == index && Game.getInt("statusCode") == status);
      Thread.sleep(200);
   }

   @Test
   public void a_anUnpurchasedGameLandsOnTheActivationPage() throws Exception {
      Game.waitFor("the activation page", 30, () -> Game.getInt("currentState") == 0x20000001);
      Thread.sleep(300);
      assertEquals(0, Game.getInt("pageIndex"));
      Game.shot("activation");
   }

   @Test
   public void b_aGatewayThatDoesNotAnswerShowsTheNetworkFailurePage() throws Exception {
      page(4, 0);
      Game.shot("activation-network");
   }

   @Test
   public void c_retryShowsTheUnpaidAnswersStatusText() throws Exception {
      System.setProperty("gateway", "127.0.0.1:" + stub.getAddress().getPort());
      BillingStub.status = 9999; // the last code, which has no text of its own
      page(3, 9999);
      assertEquals(1, Game.getInt("payFlag"));
      assertEquals("未知错误（状态码:9999）", Game.get(null, "errorMessage"));
      BillingStub.status = 1323;
      page(3, 1323);
      assertEquals("单机业务没有付费（状态码：1323）", Game.get(null, "errorMessage"));
      // An unpaid answer must leave the stored purchase flag at 0.
      assertEquals(0, SaveStore.purchased);
      Game.shot("activation-unpaid");
   }

   @Test
   public void d_aPaidAnswerActivatesSavesAndContinuesTheStartUp() throws Exception {
      BillingStub.paid = true;
      page(2, 1300);
      assertEquals(0, Game.getInt("payFlag"));
      // Zeroing the field before load proves that the 1 comes from the record the activation
      // saved, not from a leftover value.
      SaveStore.purchased = 0;
      SaveStore.load(); // what the next start reads
      assertEquals(1, SaveStore.purchased);
      Game.shot("activation-paid");
      Game.press(SoftKeys.left);
      Game.waitFor("the title", 30, () -> Game.getInt("currentState") == 0x20000004);
   }
}
