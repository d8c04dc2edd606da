package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import net.transport.secure.tls.TlsSocket;

public class SIPProvider implements Runnable {

	private static StunInfo stunInfo;

	private ByteArray password;

	public int audioPort;
	public int errorCount;
	public int contactPort;

	public volatile InetSocketAddress balanceAddress;

	public volatile InetSocketAddress proxyAddress;

	ByteArray bufferE1, bufferI1;

	class BalanceTcpThread extends Thread {
		ByteArray packet;
		Socket tcpSocket;

		public BalanceTcpThread(ByteArray packet) {
			this.packet = new ByteArray(2000);
			this.packet.copy(packet);
			// The thread starts inside the constructor.
			start();

		}

		@Override
		public void run() {

			try {
				tcpSocket = new Socket();
				// The connect timeout is 10 seconds and each read times out after 5 seconds.
				tcpSocket.connect(balanceAddress, 10000);
				tcpSocket.setTcpNoDelay(true);
				tcpSocket.setSoTimeout(5000);
				ByteArray buffer = new ByteArray(getStunInfo().getHeaderLength()
						+ 2);

				byte[] header = getStunInfo().getHeaderLength() >= 183 ? buildHttpRequest()
						: buildHttpPrefix();
				if (getStunInfo().getHeaderLength() > 0) {
					// A header longer than the configured length is cut to fit.
					System.arraycopy(
							header,
							0,
							buffer.arr,
							0,
							header.length > getStunInfo().getHeaderLength() ? stunInfo
									.getHeaderLength() : header.length);

					// pad the rest of the header with random bytes
					for (int i = header.length; i < getStunInfo()
							.getHeaderLength(); i++) {
						buffer.arr[i] = (byte) (DialerUtils.randomInt() & 0xFF);
					}
				}

				// two-byte big-endian payload length follows the header
				buffer.arr[getStunInfo().getHeaderLength()] = (byte) ((packet.length >> 8) & 0xFF);
				// A 300-byte packet gives 0x01 then 0x2C.
				buffer.arr[getStunInfo().getHeaderLength() + 1] = (byte) (packet.length & 0xFF);
				buffer.length = getStunInfo().getHeaderLength() + 2;

				// The header and length prefix go in front of the payload so it is sent as one
				// write.
				packet.prepend(buffer);

				tcpSocket.getOutputStream().write(packet.arr, packet.offset,
						packet.length);
				tcpSocket.getOutputStream().flush();
				Log.i("SIPProvider", "Balance Packet sent using TCP length "
						+ packet.length);

				ByteArray balanceBuffer = new ByteArray(2000);

				int len = 0;
				int readLen = 17;

				do {

					int n = tcpSocket.getInputStream().read(balanceBuffer.arr,
							len,
							(getStunInfo().getHeaderLength() + 2) - len);
					if (n < 0) {
						throw new EOFException("Balance connection closed");
					}
					len += n;

				} while (len < readLen);

				// The payload length is the two bytes right after the header, big-endian; for
				// example, 0x01 0x2C gives 300.
				len = (((0xFF & balanceBuffer.arr[getStunInfo()
						.getHeaderLength()]) << 8) | (0xFF & balanceBuffer.arr[getStunInfo()
						.getHeaderLength() + 1]));

				int recvLen = len;

				// A length over 2000 bytes would overrun balanceBuffer, so it is rejected before
				// the payload is read.
				if (recvLen > balanceBuffer.arr.length) {
					throw new IOException("Balance response too large: "
							+ recvLen);
				}

				balanceBuffer.reset();

				// The payload is read to offset 0, overwriting the header and length prefix read
				// earlier.
				len = 0;
				while (len < recvLen) {

					int n = tcpSocket.getInputStream().read(balanceBuffer.arr,
							len, recvLen - len);
					if (n < 0) {
						throw new EOFException("Balance connection closed");
					}
					len += n;

				}

				balanceBuffer.length = recvLen;
				handleBalanceResponse(balanceBuffer, balanceAddress);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	class BalanceTlsThread extends Thread {
		ByteArray balanceBuffer;
		TlsSocket tlsClient;

		public BalanceTlsThread(ByteArray packet) {
			balanceBuffer = new ByteArray(2000);
			balanceBuffer.copy(packet);
			start();

		}

		@Override
		public void run() {

			try {

				tlsClient = new TlsSocket();
				tlsClient.connect(balanceAddress, 10000);
				tlsClient.write(balanceBuffer.arr, balanceBuffer.offset,
						balanceBuffer.length);

				Log.i("SIPProvider", "Balance Packet sent using TLS length "
						+ balanceBuffer.length);


				ByteArray response = new ByteArray(2000);

				int length = tlsClient.read(response.arr);

				response.length = length;

				handleBalanceResponse(response, balanceAddress);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	class LoginThread extends Thread {
		String userName, password;

		public LoginThread(String userName, String password) {

			this.userName = userName;
			this.password = password;

		}

		@Override
		public void run() {
			int i = 0;

			// This makes up to 10 attempts, 3 seconds apart, and stops early once loginDone is
			// true.
			while (!loginDone && i < 10) {
				i++;
				try {

					Log.i("DialerService", "Sipprovider in Login runnable");
					loginPending = false;

					SIPProvider.this.userName = new ByteArray(userName);
					SIPProvider.this.password = new ByteArray(this.password);
					register(0);
					Thread.sleep(3000);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Failure is reported only after every attempt has run without loginDone being set.
			if (!loginDone) {
				onLoginResult(SIPProvider.this.userName.toString(),
						SIPProvider.this.password.toString(), false);
			}

		}
	}

}
