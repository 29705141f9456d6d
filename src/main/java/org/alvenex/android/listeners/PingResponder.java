/*
 * Answers XMPP ping requests. Each packet passed to processPacket is cast to Ping, and only a GET
 * ping gets a reply: a RESULT with the same packet ID, addressed back to the sender and sent over
 * the stored connection.
 */
package org.alvenex.android.listeners;

import other.melody.ejabberd.PacketListener;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Packet;
import other.melody.xmpp.packet.Ping;

public class PingResponder implements PacketListener {

    private XMPPConnection connection;

    public PingResponder(XMPPConnection connection) {
        super();
        this.connection = connection;
    }

    @Override
    public void processPacket(Packet packet) {

        if (((Ping) packet).getType() == IQ.Type.GET) {

            Ping pong = new Ping();
            pong.setType(IQ.Type.RESULT);
            // Reusing the request's ID lets the sender match this reply to its ping.
            pong.setPacketID(packet.getPacketID());
            pong.setTo(packet.getFrom());
            try
            {
                // A failed send is caught and dropped.
                connection.sendPacket(pong);
            }
            catch(Exception e)
            {

            }




        }


    }


}
