/*
 * Drives the blocker call through a Page, first with VPN consent pending, then with consent given
 * and a local UDP responder set as the upstream DNS. Queries are hand-built IPv4/UDP packets
 * written to the socket from Tunnel.end(). The DNS rcode of each reply tells blocked (NXDOMAIN, 3)
 * from forwarded (0).
 */
package app.sylavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/** The DNS blocker: consent, NXDOMAIN for blocked names, the rest forwarded to a local responder. */
@RunWith(RobolectricTestRunner.class)
public class BlockerTest {
  /**
   * Appended verbatim to every responder reply, so a reply ending in these bytes shows the query
   * was forwarded rather than answered by the blocker.
   */
  static final byte[] ANSWER = {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 7};

  /** A DNS responder on a loopback address that answers every query with 127.0.0.7. */
  static DatagramSocket responder() throws Exception {
    DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 53));
    Thread t = new Thread(() -> {
      byte[] buf = new byte[512];
      try {
        // The loop ends only when receive throws after the test's try-with-resources closes the
        // socket.
        while (true) {
          DatagramPacket q = new DatagramPacket(buf, buf.length);
          s.receive(q);
          // The reply reuses the received query, header and question included, and grows by
          // ANSWER's length.
          byte[] r = Arrays.copyOf(buf, q.getLength() + ANSWER.length);
          // Per the DNS header layout, bytes 2 and 3 mark the message as a recursive response with
          // rcode 0, and byte 7 sets the answer count to 1.
          r[2] = (byte) 0x81; r[3] = (byte) 0x80; r[7] = 1;
          System.arraycopy(ANSWER, 0, r, q.getLength(), ANSWER.length);
          s.send(new DatagramPacket(r, r.length, q.getSocketAddress()));
        }
      } catch (Exception closed) { }
    });
    t.setDaemon(true);
    t.start();
    return s;
  }

  /** An IPv4/UDP packet from port 40000 to the tunnel's DNS address with an A query for the name. */
  static byte[] query(String name) {
    ByteArrayOutputStream dns = new ByteArrayOutputStream();
    // DNS header: id 0x1234, the recursion-desired flag, one question and no other records.
    dns.writeBytes(new byte[]{0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
    // Each label is written as a length byte and then its characters, e.g. example.net becomes 7
    // example 3 net; lengths count chars, so names must be ASCII.
    for (String label : name.split("\\.")) { dns.write(label.length()); dns.writeBytes(label.getBytes()); }
    // Root terminator, then query type A and class IN.
    dns.writeBytes(new byte[]{0, 0, 1, 0, 1});
    // 28 bytes cover the 20-byte IPv4 header and the 8-byte UDP header.
    byte[] d = dns.toByteArray(), p = new byte[28 + d.length];
    // Version 4 with a 5-word header, total length in the low byte only (so packets must stay
    // under 256 bytes), TTL 64 and protocol 17 for UDP.
    p[0] = 0x45; p[3] = (byte) p.length; p[8] = 64; p[9] = 17;
    System.arraycopy(new byte[]{10, 111, (byte) 222, 2, 10, 111, (byte) 222, 1}, 0, p, 12, 8);
    // Source port 40000 split into high and low bytes, destination port 53, and a UDP length of 8
    // plus the DNS payload.
    p[20] = (byte) (40000 >> 8); p[21] = (byte) 40000; p[23] = 53; p[25] = (byte) (8 + d.length);
    System.arraycopy(d, 0, p, 28, d.length);
    return p;
  }

  /** Sends the query into the tunnel and returns the DNS part of the reply that comes back. */
  static byte[] ask(String name) throws Exception {
    DatagramSocket end = Tunnel.end();
    byte[] q = query(name);
    end.send(new DatagramPacket(q, q.length));
    byte[] buf = new byte[1500];
    DatagramPacket r = new DatagramPacket(buf, buf.length);
    // A 10-second timeout turns a lost reply into a test failure instead of a hang.
    end.setSoTimeout(10_000);
    end.receive(r);
    // Bytes 22 and 23 of the reply are its UDP destination port, which must be the query's source
    // port 40000.
    assertEquals(40000, ((buf[22] & 0xFF) << 8) | (buf[23] & 0xFF));
    // Drops the 28 header bytes, leaving the DNS message.
    return Arrays.copyOfRange(buf, 28, r.getLength());
  }

  @Test public void blockerAnswersBlockedNamesWithNxdomainAndForwardsTheRest() throws Exception {
    Page page = new Page(null);
    Rules.sp(page.app).edit().putString("dns_upstream", "127.0.0.2").apply();
    String on = "{\"on\":true,\"domains\":[\"Ads.Example.org\"],\"cats\":\"social\"}";
    // A non-null prepare intent means consent is still needed, so blocker reports needsConsent,
    // starts the confirm screen with request code 78 and starts no DnsVpn service.
    ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONFIRM"));
    assertTrue(PluginTest.data(page.call("blocker", on)).getBoolean("needsConsent"));
    assertEquals(78, shadowOf(page.activity).getNextStartedActivityForResult().requestCode);
    assertFalse(page.services.containsKey(DnsVpn.class.getName()));

    // A null result means consent is already granted, so the next call starts the VPN.
    ShadowVpnService.setPrepareResult(null);
    try (DatagramSocket upstream = responder()) {
      assertTrue(PluginTest.data(page.call("blocker", on)).getBoolean("on"));
      assertTrue(PluginTest.data(page.call("info", "{}")).getBoolean("vpn"));
      // The rule lists Ads.Example.org, so a lowercase query still getting rcode 3 shows that
      // matching ignores case.
      assertEquals(3, ask("ads.example.org")[3] & 0x0F);
      // m.facebook.com is not in domains, so its NXDOMAIN is expected to come from the social
      // category.
      assertEquals(3, ask("m.facebook.com")[3] & 0x0F);
      byte[] forwarded = ask("example.net");
      assertEquals(0, forwarded[3] & 0x0F);
      assertTrue(Arrays.equals(ANSWER, Arrays.copyOfRange(forwarded, forwarded.length - ANSWER.length, forwarded.length)));
    }
    // Turning the blocker off must also clear the vpn flag that info reports.
    page.call("blocker", "{\"on\":false}");
    assertFalse(PluginTest.data(page.call("info", "{}")).getBoolean("vpn"));
  }
}
