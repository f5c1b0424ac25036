package app.core;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;

/** One leg of PinnedDns' connect race: connects its socket to the address on the HTTPS port and answers the address. */
public final class ConnectTask implements Callable<InetAddress> {
    public final List sockets;
    public final int index;
    public final InetAddress address;

    public ConnectTask(List sockets, int index, InetAddress address) {
        this.sockets = sockets;
        this.index = index;
        this.address = address;
    }

    @Override
    public InetAddress call() throws Exception {
        ((Socket) sockets.get(index)).connect(new InetSocketAddress(address, 443), 2500);
        return address;
    }
}
