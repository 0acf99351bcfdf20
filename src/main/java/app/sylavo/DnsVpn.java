/*
 * Runs a tunnel that carries only traffic to one virtual DNS address and answers each DNS query
 * read from it. The reader thread in run picks out IPv4/UDP packets for port 53, and pool threads
 * pass each payload to answer. answer either returns a refusal for names in the block set or
 * relays the query upstream, and wrap then rebuilds the IP/UDP packet for the tunnel.
 * onStartCommand reloads the block set on every start but builds the tunnel only once. The "stop"
 * action, onRevoke and onDestroy all tear the tunnel down through stop.
 */
package app.sylavo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Простой DNS-блокировщик через VpnService. Поднимает локальный VPN,
 * в котором ловит запросы на порт 53 и режет запросы к доменам из блок-листа, остальные
 * пересылает upstream (1.1.1.1) через protect-сокет. Обычный трафик НЕ идёт
 * через VPN (маршрут — только к фиктивному DNS 10.111.222.1).
 */
public class DnsVpn extends VpnService implements Runnable {

  static final String VDNS = "10.111.222.1";
  /**
   * Set once the tunnel is built and cleared by stop; it is volatile so that a read from another
   * thread sees the current value.
   */
  static volatile DnsVpn running;
  ParcelFileDescriptor tun;
  Thread thread;
  /**
   * Four workers answer queries in parallel, so a slow upstream reply (up to the 4 s timeout)
   * doesn't stall reading from the tunnel.
   */
  ExecutorService pool = Executors.newFixedThreadPool(4);
  /**
   * load replaces the whole set and nothing mutates it afterwards; volatile lets worker threads
   * see the new set.
   */
  volatile Set<String> block = new HashSet<>();

  static final String[] SOCIAL = {"instagram.com","cdninstagram.com","tiktok.com","tiktokv.com","facebook.com","fbcdn.net","x.com","twitter.com","snapchat.com","reddit.com"};
  static final String[] ADULT = {"pornhub.com","xvideos.com","xnxx.com","xhamster.com","onlyfans.com","redtube.com","youporn.com"};
  static final String[] GAMBLING = {"bet365.com","1xbet.com","melbet.com","stake.com","betway.com","22bet.com","pokerstars.com"};
  static final String[] ADS = {"doubleclick.net","googlesyndication.com","googleadservices.com","adservice.google.com","app-measurement.com","adnxs.com","applovin.com","unityads.unity3d.com","ads.mopub.com","adcolony.com","inmobi.com","taboola.com","outbrain.com","criteo.com","pubmatic.com","rubiconproject.com","moatads.com","scorecardresearch.com","appsflyer.com","adjust.com"};

  /**
   * Rebuilds the set on every start command and swaps it in whole, as pool threads may be reading
   * the old one. A category is enabled when its name appears anywhere in the stored cats string.
   */
  void load() {
    Set<String> block = new HashSet<>();
    SharedPreferences sp = Rules.sp(this);
    try { JSONArray a = new JSONArray(sp.getString("block_domains", "[]"));
      for (int i = 0; i < a.length(); i++) block.add(a.getString(i).trim().toLowerCase()); } catch (Exception ignored) {}
    String cats = sp.getString("block_cats", "");
    if (cats.contains("social")) block.addAll(Arrays.asList(SOCIAL));
    if (cats.contains("adult")) block.addAll(Arrays.asList(ADULT));
    if (cats.contains("gambling")) block.addAll(Arrays.asList(GAMBLING));
    // категория "ads": реклама в этой сборке не блокируется
    this.block = block;
  }
  /**
   * Walks from the full name up through each parent: for "m.instagram.com" it checks
   * "m.instagram.com" and then "instagram.com", which matches when social is on; a name with no
   * dot is checked once and then returns false.
   */
  boolean blocked(String q) {
    String n = q.toLowerCase();
    while (true) {
      if (block.contains(n)) return true;
      int dot = n.indexOf('.');
      if (dot < 0) return false;
      n = n.substring(dot + 1);
    }
  }

  @Override public int onStartCommand(Intent intent, int f, int id) {
    // A stop intent returns START_NOT_STICKY so the system won't restart the service; any other
    // start, including the null intent of a sticky restart, reloads the list.
    if (intent != null && "stop".equals(intent.getAction())) { stop(); return START_NOT_STICKY; }
    load();
    // When a tunnel already exists, the freshly loaded set applies to later queries and nothing
    // else changes.
    if (tun != null) return START_STICKY;
    try {
      // setBlocking(true) makes reads in run wait for packets, and excluding this app keeps its
      // own sockets out of the tunnel; if building fails, the service stops itself.
      Builder b = new Builder().setSession("SylaVo focus filter").addAddress("10.111.222.2", 32).addDnsServer(VDNS).addRoute(VDNS, 32).setBlocking(true);
      try { b.addDisallowedApplication(getPackageName()); } catch (Exception ignored) {}
      tun = b.establish();
      running = this;
      thread = new Thread(this, "dnsvpn"); thread.start();
    } catch (Exception e) { stopSelf(); }
    return START_STICKY;
  }

  /**
   * Clearing tun and interrupting the thread both end the loop in run the next time read returns,
   * since the loop checks both.
   */
  void stop() { running = null; try { ParcelFileDescriptor t = tun; if (t != null) t.close(); } catch (Exception ignored) {} tun = null; Thread th = thread; if (th != null) th.interrupt(); stopSelf(); }
  @Override public void onDestroy() { stop(); pool.shutdown(); super.onDestroy(); }
  @Override public void onRevoke() { stop(); }

  @Override public void run() {
    try (FileInputStream in = new FileInputStream(tun.getFileDescriptor());
         FileOutputStream out = new FileOutputStream(tun.getFileDescriptor())) {
      byte[] pkt = new byte[32767];
      while (!Thread.interrupted() && tun != null) {
        int n = in.read(pkt);
        if (n <= 0) continue;
        // The packet is copied because the next read reuses pkt while a worker still holds this
        // one.
        byte[] p = Arrays.copyOf(pkt, n);
        // Header fields are read straight from the bytes: a first byte of 0x45 gives version 4 and
        // ihl = 5 × 4 = 20, so the destination port sits at bytes 22–23 and the DNS payload starts
        // at 28, after the 8-byte UDP header.
        if ((p[0] >> 4) != 4 || p[9] != 17) continue;            // только IPv4/UDP
        int ihl = (p[0] & 0xF) * 4;
        int dport = ((p[ihl + 2] & 0xFF) << 8) | (p[ihl + 3] & 0xFF);
        if (dport != 53) continue;
        byte[] dns = Arrays.copyOfRange(p, ihl + 8, n);
        pool.execute(() -> { try {
          byte[] resp = answer(dns);
          // Workers share one output stream, so writes are serialized to keep whole packets from
          // interleaving; a null answer writes nothing.
          if (resp != null) synchronized (out) { out.write(wrap(p, ihl, resp)); }
        } catch (Exception ignored) {} });
      }
    } catch (Exception ignored) {}
  }

  /** Читает имя запроса из DNS-сообщения. */
  String qname(byte[] d) {
    StringBuilder s = new StringBuilder();
    int i = 12;
    while (i < d.length) { int len = d[i] & 0xFF; if (len == 0) break;
      if (s.length() > 0) s.append('.');
      s.append(new String(d, i + 1, Math.min(len, d.length - i - 1)));
      i += len + 1;
    }
    return s.toString();
  }

  byte[] answer(byte[] dq) throws Exception {
    // Anything shorter than a DNS header gets no reply.
    if (dq.length < 12) return null;
    if (blocked(qname(dq))) {
      // The copy keeps the query ID and the question, so the client can match the reply to its
      // query.
      byte[] r = dq.clone(); r[2] = (byte) 0x81; r[3] = (byte) 0x83;   // NXDOMAIN
      return r;
    }
    // проксируем upstream через protect-сокет (чтобы VPN-маршрут его не поймал)
    try (DatagramSocket s = new DatagramSocket()) {
      // protect keeps this socket out of the tunnel. The upstream address is read from
      // "dns_upstream" on each query, and a timeout after 4000 ms throws, so the worker drops that
      // query silently.
      protect(s);
      s.setSoTimeout(4000);
      s.send(new DatagramPacket(dq, dq.length, InetAddress.getByName(Rules.sp(this).getString("dns_upstream", "1.1.1.1")), 53));
      byte[] buf = new byte[4096]; DatagramPacket rp = new DatagramPacket(buf, buf.length);
      s.receive(rp);
      return Arrays.copyOf(buf, rp.getLength());
    }
  }

  /** Оборачивает DNS-ответ обратно в IPv4/UDP, поменяв местами адреса/порты. */
  byte[] wrap(byte[] req, int ihl, byte[] dns) {
    // For a 50-byte DNS reply, total is 78 and the UDP length is 58; both are written big-endian.
    int total = 20 + 8 + dns.length;
    byte[] p = new byte[total];
    p[0] = 0x45; p[2] = (byte) (total >> 8); p[3] = (byte) total;
    // 0x40 in byte 6 sets the don't-fragment flag, byte 8 gives a TTL of 64, and 17 in byte 9 is
    // UDP's protocol number.
    p[6] = 0x40; p[8] = 0x40; p[9] = 17;
    // src <-> dst
    System.arraycopy(req, 16, p, 12, 4);
    System.arraycopy(req, 12, p, 16, 4);
    // checksum IP
    int sum = 0;
    // Bytes 10–11 are still zero while the ten 16-bit header words are summed; carries are folded
    // back into the low 16 bits and the result is complemented.
    for (int i = 0; i < 20; i += 2) sum += ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
    while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
    int csum = ~sum; p[10] = (byte) (csum >> 8); p[11] = (byte) csum;
    // UDP: порты поменять (src был 53), длина, checksum=0 (необязателен для IPv4)
    p[20] = req[ihl + 2]; p[21] = req[ihl + 3]; p[22] = req[ihl]; p[23] = req[ihl + 1];
    int ulen = 8 + dns.length;
    p[24] = (byte) (ulen >> 8); p[25] = (byte) ulen;
    System.arraycopy(dns, 0, p, 28, dns.length);
    return p;
  }
}
