package com.elvalio.itelmobiledialer.signalling;

import android.app.Service;
import android.util.Log;
import secure.tls.client.socket.TlsSocket;
import com.elvalio.itelmobiledialer.newMessaging.ImMessageHandler;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import java.io.ObjectOutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class    SIPProvider implements Runnable {

	private ReceiveThread receiveThread;
    private ByteArray userName;
    public volatile InetSocketAddress serverAddress;
    public volatile InetSocketAddress serverAddress2;
    public volatile InetSocketAddress rateServerAddress;
    private ByteArray localIp;
    private ByteArray contactUri;
    private ByteArray routeSet;
    private ByteArray callNumber;
    private ByteArray toTag;
    private ByteArray dataBuffer;
    private String userAgent;
    private int localPort;
    public int contactPort;
    private ImMessageHandler messageSender;
    private String imStatus;
    private String imMessage;
    private volatile DatagramSocket socket;
    private int imSequence;


    /**
     * Static, so it is shared by every provider. restart sets it back to true.
     */
    public static volatile boolean running = true;
    public static boolean debugMode;
    private boolean running2;
    private boolean active;
    public volatile InetSocketAddress balanceAddress;
    public volatile InetSocketAddress proxyAddress;
    public volatile InetSocketAddress mediaAddress;
    public int audioPort;
    /**
     * Static, so one buffer is shared by all instances.
     */
    public static ByteArray sharedBuffer = new ByteArray();

    ByteArray scratchBuffer;

    private int callIdSeed;
    private DialerService dialerService;

    int socketGeneration;
    UdpRecvThread[] listenerThreads;

    private class AddressEntry
    {
        InetSocketAddress address;
        long firstSeen;
        long lastSeen;
        int sendCount;
        int errorCount;

        /**
         * Building the address from a host name resolves it at once, which can block on DNS.
         */
        public AddressEntry(String pAddress, int pPort)
        {
            address = new InetSocketAddress(pAddress, pPort);
            sendCount = 0;
            errorCount = 0;
        }
    };

    public DialerService getDialerService() {
        return dialerService;
    }
    public String getIdentity()
    {
        return this.toTag.toString();
    }

    /**
     * Appends nothing when there is no stun info.
     */
    public void appendHostPort(ByteArray s)
    {
        if(getStunInfo()!=null) {
            s.append(getStunInfo().SWITCH_IP);
            if (getStunInfo().SWITCH_PORT != 5060) {
                s.append(':').append(getStunInfo().SWITCH_PORT);
            }
        }
    }

    /**
     * False until a receive thread exists.
     */
    public boolean isReceiving()
    {
        if( receiveThread != null )
            return receiveThread.isReceiving();
        return false;
    }

    private void sendAckForResponse(ByteArray pTo, int seqNum, ByteArray response)
    {
        if(pTo==null&&response==null)
            return;
        ByteArray s=new ByteArray(2000);
        ByteArray responseCopy=new ByteArray(response.length);

        ByteArray _br = new ByteArray(150);
        ByteArray _routeList = new ByteArray(400);
        // The branch is copied up to 149 bytes and cut at the first ';', so any Via parameters
        // after it are dropped.
        response.getStrValueUptoSlashR(new ByteArray("branch="), _br, 149);
        int tPos = _br.iTelStrstr(new ByteArray(";"));
        if(tPos>0)
            _br.length = tPos;
        response.getStrValueUptoSlashR(new ByteArray("Contact:"), s, 200);
        contactUri.reset();
        // The remote Contact URI is taken with or without angle brackets and cut at the first ';'
        // or '>'. When the response has no Contact, the request URI falls back to pTo at the
        // switch host.
        s.getStrValueUptoSlashR(new ByteArray("<sip:"), contactUri, 200);
        if( contactUri.isEmpty() )
            s.getStrValueUptoSlashR(new ByteArray("sip:"), contactUri, 200);
        s.reset();

        if( !contactUri.isEmpty() ) {
            tPos = contactUri.iTelStrstr(new ByteArray(";"));
            if (tPos > 0)
                contactUri.length = tPos;
            tPos = contactUri.iTelStrstr(new ByteArray(">"));
            if (tPos > 0)
                contactUri.length = tPos;
            s.append("ACK sip:").append(contactUri);
        }
        else
        {
            s.append("ACK sip:").append(pTo).append('@');
            appendHostPort(s);
        }
        responseCopy.copy(response);
        ByteArray rr= new ByteArray();
        ByteArray rs=new ByteArray();
        routeSet.reset();

        int rrPos= responseCopy.iTelStrstr(new ByteArray("Record-Route: "));

        while(rrPos>0)
        {
            responseCopy.getStrValueUptoSlashR(new ByteArray("Record-Route: "), rr, 200);
            if (rr.isEmpty()) {
                break;
            }

            // each newly found Record-Route goes in front of the ones found before
            if (!routeSet.isEmpty()) {
                ByteArray temp = new ByteArray(routeSet.length);
                temp.copy(routeSet);
                routeSet.append(rr);
                routeSet.append(", ").append(temp);
            } else {
                routeSet.append(rr);
            }
            rs.append(rr);
            // Moving past the current match makes the next search find the following Record-Route
            // header. The loop ends when none is left or one has an empty value.
            responseCopy.forward(rrPos);
            rrPos = responseCopy.iTelStrstr(new ByteArray("Record-Route: "));
        }

        if (!routeSet.isEmpty()) {
            boolean lrFound = false;
            // Scans a read-only view past the first '<', so routeSet keeps its full text for the
            // Route header.
            ByteArray _route = routeSet.readOnlyCopy();
            while (!_route.isEmpty()) {
                if (_route.startCharacter() == '<') {
                    _route.increment();
                    break;
                }
                _route.increment();
            }
            // ij ends at the first '>' or the terminating zero, so it is the length of the first
            // route URI inside the angle brackets.
            int ij = 0;
            while (_route.getCharacterAt(ij) != 0 && _route.getCharacterAt(ij) != '>') {
                ij++;
            }

            // look for the ";lr" (loose routing) parameter in the first route URI
            for (int i = 0; i < ij - 2; i++) {
                if (_route.getCharacterAt(i) == ';' && _route.getCharacterAt(i + 1) == 'l'
                        && _route.getCharacterAt(i + 2) == 'r') {
                    lrFound = true;
                    break;
                }
            }

            // Without ";lr" the first route is a strict router. Its URI (the first ij characters,
            // brackets dropped) becomes the request URI, and the remaining routes plus the remote
            // target, added as the last entry, go into the Route header in place of routeSet.
            if (!lrFound) {
                s.append("ACK sip:").append(_route, ij);
                int ji = 0;
                while (_route.getCharacterAt(ij + 1 + ji) != 0) {
                    _routeList.appendByte(_route.getCharacterAt(ij + 1 + ji));
                    ji++;
                }
                // ji counts the characters left after the first route's '>'. Zero means it was the
                // only route, so the remote target starts the list without a leading comma.
                if (ji == 0)
                    _routeList.append('<');
                else
                    _routeList.append(",<");
                if (!contactUri.isEmpty())
                    _routeList.append("sip:").append(contactUri);
                else {
                    _routeList.append(callNumber).append('@');
                    appendHostPort(_routeList);
                }
                _routeList.append('>');
            }
        }


        s.append(" SIP/2.0\r\n");
        responseCopy.reset();
        // rport asks the server to reply to the port the datagram came from.
        s.append("Via: SIP/2.0/UDP ").append(localIp).append(':').append(localPort);
        s.append(";rport").append(";branch=");
        s.append(_br).append("\r\n");
        response.getStrUptoSlashR(new ByteArray("From:"), responseCopy, 250);
        s.append(responseCopy).append("\r\n"); responseCopy.reset();
        response.getStrUptoSlashR(new ByteArray("To:"), responseCopy, 250);
        s.append(responseCopy).append("\r\n"); responseCopy.reset();
        response.getStrUptoSlashR(new ByteArray("Call-ID:"), responseCopy, 250);
        s.append(responseCopy).append("\r\n");

        // The ACK uses the sequence number the caller passes, with method ACK.
        s.append("CSeq: ").append(seqNum).append(" ACK\r\n");
        s.append("Contact: <sip:").append(userName).append('@').append(localIp);
        // 5060 is the default SIP port, so it is left out of the URI. appendHostPort does the same
        // for the switch.
        if( localPort != 5060 )
            s.append(':').append(localPort);
        s.append(">\r\n");
        s.append("Max-Forwards: ").append(70).append("\r\n");

        if(!routeSet.isEmpty())
        {
            if(!_routeList.isEmpty())
            {
                s.append("Route: ").append(_routeList).append("\r\n");
            }
            else
            {
                s.append("Route: ").append(routeSet).append("\r\n");
            }
        }
        s.append("User-Agent: ").append(userAgent).append("\r\n");
        s.append("Content-Length: ").append(0).append("\r\n\r\n");
        sendPacket(socket, s, serverAddress);

    }

    public void sendPresence(String pStat, String pMessage)
    {
        int shutdown;
        // Does nothing when IM is turned off in the stun info.
        if( !getStunInfo().IM )
            return;
        imStatus = pStat;
        imMessage = pMessage;

        // A status of "closed", in any letter case, is sent as a shutdown publish.
        shutdown = pStat.equalsIgnoreCase("closed") ? 1 : 0;

        // The IM sequence goes up before the request is built.
        imSequence ++;
        ByteArray s = new ByteArray(2000);
        buildPublishRequest(s, pStat, pMessage, shutdown);
        sendPacket(socket, s, serverAddress);
    }

    /**
     * Synchronized so two restarts cannot interleave. Resources are released before running is
     * raised and state is rebuilt, and the switch lists are cleared only when stun info exists.
     */
    public synchronized void restart() {
        releaseResources(true);
        running = true;
        initState();
        clearSession();

        if (getStunInfo() != null) {
            getStunInfo().accessNumbers.clear();
            getStunInfo().languageId.clear();
            getStunInfo().language.clear();
            getStunInfo().country.clear();
        }
        Log.w("SIPProvider", "SIPProvider.restart finish");
    }

    // The switches below go by the position of the type or status in its enum.
    public void sendMessage(Message message)
    {
        ByteArray sendMsg = new ByteArray(1500);
        Message.MessageType reqType = message.getMsgType();
        Message.MessageStatus msgStatus = message.getMsgStatus();

        // Inserting or reordering constants in Message.MessageType changes which start line, To
        // tag and CSeq method are written here and in the switches below.
        switch(reqType.ordinal())
        {
            case 1:
                sendMsg.append("MESSAGE sip:").append(message.getUser()).append("@");
                appendHostPort(sendMsg);
                sendMsg.append(" SIP/2.0\r\n");
                break;
            // These types build a response, so they get a status line instead of a request line.
            case 2:
            case 10:
            case 12:
                sendMsg.append("SIP/2.0 200 OK\r\n");
                break;
            case 7:
                sendMsg.append("ACK sip:").append(message.getUser()).append("@");
                appendHostPort(sendMsg);
                sendMsg.append(" SIP/2.0\r\n");
                break;
            case 9:
                sendMsg.append("SUBSCRIBE sip:").append(message.getUser()).append("@");
                appendHostPort(sendMsg);
                sendMsg.append(" SIP/2.0\r\n");
                break;
            case 11:
                sendMsg.append("UPDATE sip:").append(message.getUser()).append("@");
                appendHostPort(sendMsg);
                sendMsg.append(" SIP/2.0\r\n");
                break;
            case 13:
                sendMsg.append("INFO sip:").append(message.getUser()).append("@");
                appendHostPort(sendMsg);
                sendMsg.append(" SIP/2.0\r\n");
                break;

            default:
                break;
        }

        sendMsg.append("Via: SIP/2.0/UDP ").append(localIp).append(':').append(localPort);
        sendMsg.append(";rport").append(";branch=");

        // An empty branch gets a fixed prefix plus random digits, so each such request has its own
        // branch.
        if(message.getBranch().length()==0) {
            sendMsg.append("z9hGad4bKWMS21584");
            appendRandomDigits(sendMsg);
        }
        else
            sendMsg.append(message.getBranch());

        sendMsg.append("\r\n");
        sendMsg.append("From: ");
        sendMsg.append("<sip:").append(message.getFromUser()).append("@");
        appendHostPort(sendMsg);
        sendMsg.append(">;tag=").append(message.getFromTag()).append("\r\n");
        sendMsg.append("To: <sip:");

        switch(reqType.ordinal())
        {
            case 1:
            case 9:
            case 11:
            case 13:
                if(message.getGroupId().length()!=0)
                    sendMsg.append(message.getGroupId());
                else
                    sendMsg.append(message.getUser());
                break;
            default:
                sendMsg.append(message.getUser());
                break;
        }

        sendMsg.append("@");
        appendHostPort(sendMsg);
        sendMsg.append(">");
        // Only the response and ACK types carry the To tag, and only when one is set.
        switch(reqType.ordinal())
        {
            case 2:
            case 7:
            case 10:
            case 12:
                if(message.getToTag().length()!=0)
                {
                    sendMsg.append(";");
                    sendMsg.append("tag=").append(message.getToTag());
                }
                break;

            default:
                break;
        }

        sendMsg.append("\r\n");
        sendMsg.append("Call-ID: ").append(message.getCallID()).append("\r\n");
        sendMsg.append("CSeq: ").append(message.getSequenceNumber());

        switch(reqType.ordinal())
        {
            case 1:
                sendMsg.append(" MESSAGE\r\n");
                if(message.getGroupId().length()!=0){
                    sendMsg.append("Event: Group Chat\r\n");
                    sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                sendMsg.append("Timestamp: ").append(message.getTimeStamp()).append("\r\n");
                break;

            case 2:
                sendMsg.append(" MESSAGE\r\n");
                sendMsg.append("Timestamp: ").append(message.getTimeStamp()).append("\r\n");
                if(message.getGroupId().length()!=0){
                    sendMsg.append("Event: Group Chat\r\n");
                    sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                break;

            case 7:
                sendMsg.append(" ACK\r\n");
                if (message.getGroupId().length() != 0) {
                    sendMsg.append("Event: Group Chat\r\n");
                    sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                break;

            case 9:
                sendMsg.append(" SUBSCRIBE\r\n");
                sendMsg.append("Timestamp: ").append(message.getTimeStamp()).append("\r\n");
                sendMsg.append("X-Members: ");
                // Drops the first ';'-separated entry, so "a;b;c" becomes "b;c". A list with no
                // ';' is sent unchanged.
                String grpMems = message.getGroupMembers();
                sendMsg.append(grpMems.replace(grpMems.split(";")[0]+";",""));
                sendMsg.append("\r\n");
                break;

            case 10:
                sendMsg.append(" SUBSCRIBE\r\n");
                sendMsg.append("Timestamp: ").append(message.getTimeStamp()).append("\r\n");
                if(message.getGroupId().length()!=0) {
                    sendMsg.append("Event: Group Chat\r\n");
                    sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                break;

            case 11:
                sendMsg.append(" UPDATE\r\n");
                sendMsg.append("Timestamp: ").append(message.getTimeStamp()).append("\r\n");
                sendMsg.append("X-Members: ").append(message.getGroupMembers()).append("\r\n");
                break;

            case 12:
                sendMsg.append(" UPDATE\r\n");
                sendMsg.append("Timestamp: ").append(message.getTimeStamp()).append("\r\n");
                break;

            case 13:
                sendMsg.append(" INFO\r\n");
                if(message.getGroupId().length()!=0){
                    sendMsg.append("Event: Group Chat\r\n");
                    sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                break;

            default:
                break;
        }
        sendMsg.append("Contact: ");
        sendMsg.append("<sip:").append(getUserName()).append("@").append(localIp).append(':').append(localPort).append(">;expires=").append(60).append("\r\n");
        sendMsg.append("Max-Forwards: ").append(70).append("\r\n");
        if(msgStatus!=null)
        {
            // This also switches on enum position, here of Message.MessageStatus. Status 5 sends
            // Expires 60, while status 6 sends Expires 0.
            switch(msgStatus.ordinal())
            {
                case 5:
                    sendMsg.append("Event: Group Chat\r\n");
                    sendMsg.append("Expires: ").append(60).append("\r\n");
                    if (reqType == Message.MessageType.IM_GROUP_SUBSCRIBE_SEND)
                        sendMsg.append("Subject: ").append(message.getGroupName()).append("\r\n");
                    break;

                case 6:
                    if(message.getGroupId().length()!=0) {
                        sendMsg.append("Event: Group Chat\r\n");
                        sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                    }
                    sendMsg.append("Expires: ").append(0).append("\r\n");
                    break;

                case 7:
                    if(message.getGroupId().length()!=0){
                        sendMsg.append("Event: Group Chat\r\n");
                        sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                    }
                    if(reqType==Message.MessageType.IM_GROUP_UPDATE_SEND)
                        sendMsg.append("X-Member-Status: 1").append("\r\n");
                    break;

                case 8:
                    if(message.getGroupId().length()!=0) {
                        sendMsg.append("Event: Group Chat\r\n");
                        sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                    }
                    if(reqType==Message.MessageType.IM_GROUP_UPDATE_SEND)
                        sendMsg.append("X-Member-Status: 0").append("\r\n");
                    break;

                case 9:
                    if(message.getGroupId().length()!=0) {
                        sendMsg.append("Event: Group Chat\r\n");
                        sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                        if(reqType==Message.MessageType.IM_GROUP_UPDATE_SEND)
                            sendMsg.append("Subject: \"").append(message.getGroupName()).append("\"\r\n");
                    }
                    break;

                default:
                    break;
            }

        }

        if(reqType==Message.MessageType.IM_SEND)
        {
            sendMsg.append("Content-Type: text/plain\r\n");
            if( message.isMultiPart())
            {
                sendMsg.append("X-iTelMultiPartIM: ").append(message.getMultiPartNumber()).append("\r\n");
            }
            byte[] temp = null;

            // the body is cut to 1000 characters
            String _history = message.getMsgContent().length() > 1000 ? message.getMsgContent().substring(0, 1000) : message.getMsgContent();
            try {
                // If UTF-8 encoding throws, the platform default charset is used.
                temp = _history.getBytes("UTF-8");
            }
            catch(Exception ex) {
                temp = _history.getBytes();
            }
            // Content-Length counts encoded bytes, not characters: 1000 copies of 'é' give 2000.
            sendMsg.append("Content-Length: ").append(temp.length).append("\r\n\r\n");
            sendMsg.append(temp);
            sendMsg.append("\r\n");
        }else
        {
            sendMsg.append("Content-Length: ").append(0).append("\r\n\r\n");
        }
        if (debugMode)
        {
            sendPacket(socket, sendMsg, serverAddress);
        }

    }

    /**
     * False until a receive thread exists.
     */
    public boolean isConnected()
    {
        if( receiveThread != null )
            return receiveThread.isConnected();
        return false;
    }

    public void sendGroupRemove(String grpId, String memId)
    {
        messageSender.sendGroupMessage(grpId, "", grpId, memId, Message.MessageStatus.IM_GROUP_UPDATE_REMOVE, Message.MessageType.IM_GROUP_UPDATE_SEND);
    }


    void saveLastContact(){
        Service service = dialerService;
        try {
            // Mode 0 is Context.MODE_PRIVATE, so the file is private to the app and replaced on
            // each save. Any error is only printed.
            ObjectOutputStream stream = new ObjectOutputStream(service.openFileOutput("LAST_CONTACT.txt", 0));
            stream.writeObject(DialerService.lastContact);
            stream.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void openSocket(int pSignallingMode)
    {
        socket = null;
        ++socketGeneration;
        // mode 1 takes a local port from 20000 up, any other mode from 1000 up
        if( pSignallingMode == 1)
        {
            // Worked range: mode 1 gives 20000 to 34999, other modes give 1000 to 44999.
            localPort = 20000+((int)(15000*Math.random()));
        }
        else {
            localPort = 1000 + ((int) (44000 * Math.random()));
        }
        Log.d("change socket", "Closing socket." + "and opening socket" + localPort );
        // Keeps drawing random ports until a bind succeeds on a port other than audioPort, so
        // signalling does not take the audio port. Each receive on the socket then blocks for at
        // most 60 seconds.
        while( socket == null || localPort == audioPort  )
        {
            try {
                socket = new DatagramSocket(localPort);
                socket.setSoTimeout(60000);
            }
            catch(SocketException ex) {
                if( pSignallingMode == 1)
                {
                    localPort = 20000+((int)(15000*Math.random()));
                }
                else {
                    localPort = 1000 + ((int) (44000 * Math.random()));
                }
            }
        }

        // socketGeneration & 3 cycles through four listener slots; for example, generation 5 uses
        // slot 1. A live listener in the slot is handed the new socket, otherwise a new thread is
        // started there.
        if( listenerThreads == null )
            listenerThreads = new UdpRecvThread[4];

        if( listenerThreads[socketGeneration&3] != null && listenerThreads[socketGeneration&3].isAlive() )
        {
            listenerThreads[socketGeneration&3].changeSocket(socket, true);
        }
        else
        {
            listenerThreads[socketGeneration&3] = new UdpRecvThread("SIPRecvThread_"+(socketGeneration & 3), socket);
            listenerThreads[socketGeneration&3].start();
        }
    }

    class LoginThread extends Thread
    {
        String username;
        String password;

        public LoginThread(String pUser, String pPass) {
            super();
            username = pUser;
            password = pPass;
        }

        @Override
        public void run()
        {
            int i = 0;
            // Repeats register every 3 seconds until loginDone is set and at least ten attempts
            // have run.
            while( !(loginDone && i>=10) )
            {
                ++i;
                try {
                    Log.i("DialerService","Sipprovider in Login runnable");
                    // Credentials are copied into the provider's fields on every pass, ahead of
                    // register(0).
                    loginPending = false;
                    userName = new ByteArray(username);
                    SIPProvider.this.password = new ByteArray(password);
                    register(0);
                    Thread.sleep(3000);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            if( !loginDone )
                login(SIPProvider.this.userName.toString(), SIPProvider.this.password.toString(), false);
            return;
        }
    }

    class TlsRequestThread extends Thread
    {
        ByteArray payload;
        InetSocketAddress target;
        TlsSocket tlsClient;
        int messageType;

        TlsRequestThread(InetSocketAddress pTarget, ByteArray pPayload, int pMessageType)
        {
            super();
            payload = pPayload;
            target = pTarget;
            messageType = pMessageType;
            // The thread starts itself in the constructor, so constructing one sends the request
            // at once. Calling start() again would throw.
            start();
        }

        @Override
        public void run() {
            try {
                tlsClient = new TlsSocket();
                // Connect waits up to 10 seconds. A single receive of up to 2000 bytes is handed
                // to recvAnswer with the message type and a TLS description, and any failure is
                // only printed.
                tlsClient.connect(target, 10000);
                tlsClient.send(payload.arr, payload.offset, payload.length);
                ByteArray buf = new ByteArray(2000);
                int len = tlsClient.receive( buf.arr );
                recvAnswer( buf.arr, len, messageType, "TLS: "+tlsClient.getDescription() );
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getUserName()
    {
        return userName.toString();
    }

}
