// Stand-in for the VPN tunnel, which Robolectric lacks. Builder.establish gives DnsVpn a descriptor
// of a loopback UDP socket that carries one IP packet a datagram; its other end, Tunnel.end(), is where
// the run writes packets and reads replies. Protecting the upstream socket succeeds. Reading the socket's
// descriptor needs --add-opens java.base/sun.nio.ch (surefire's argLine and .mvn/jvm.config).
package app.sylavo;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class Tunnel extends ShadowVpnService {
  private static DatagramSocket end;

  /** The run's end of the last tunnel established. */
  public static DatagramSocket end() { return end; }

  /**
   * Does nothing yet reports success; Android's protect exempts the socket from the VPN.
   */
  @Implementation
  protected boolean protect(DatagramSocket socket) { return true; }

  @Implements(VpnService.Builder.class)
  public static class TunBuilder {
    @RealObject VpnService.Builder real;

    /**
     * Arguments are ignored, so bad addresses raise nothing, unlike Android.
     */
    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return real; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return real; }
    @Implementation protected VpnService.Builder addDnsServer(String address) { return real; }

    /**
     * Never returns null; Android returns null when the app has not been prepared.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
      InetAddress lo = InetAddress.getLoopbackAddress();
      DatagramChannel tun = DatagramChannel.open().bind(new InetSocketAddress(lo, 0));
      end = new DatagramSocket(new InetSocketAddress(lo, 0));
      tun.connect(end.getLocalSocketAddress());
      end.connect(tun.getLocalAddress());
      FileDescriptor fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(tun);
      File holder = File.createTempFile("tun", null);
      holder.deleteOnExit();
      return new ParcelFileDescriptor(ParcelFileDescriptor.open(holder, ParcelFileDescriptor.MODE_READ_WRITE)) {
        @Override public FileDescriptor getFileDescriptor() { return fd; }
        @Override public void close() throws IOException { tun.close(); super.close(); }
      };
    }
  }
}
