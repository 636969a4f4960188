/*
 * Wraps one TCP connection to a server: a static connect call opens the socket on a background
 * thread and hands a new instance to the caller's Handler, which can then start the reader and
 * send commands. The reader thread posts each received chunk to a Handler as a Bundle holding the
 * uuid and the bytes, and reports failure with message 238. Each send runs on its own thread and
 * writes while holding the instance's lock, and shutdown closes the streams and socket on another
 * thread. The socket and the lazily created streams are shared by all these threads.
 */
package com.renridor.socketlib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;

/**
 * 注释：TCP客户端对象类<br>
 * <p>
 */
public class TcpClient {

	private static final String TAG = "TcpClient";

	public static final String MSG_BUNDLE_UUID = "MSG_BUNDLE_UUID";
	public static final String MSG_BUNDLE_DATA = "MSG_BUNDLE_DATA";

	/**
	 * Port used by the connect overloads that take no port.
	 */
	private static final int PORT = 50001;

	/**
	 * Buffer size for a read when no bytes are already buffered; set by the three-argument
	 * listeningMessage.
	 */
	private int packetSize = 128;

	private Socket socket;

	private BufferedInputStream bis;
	private BufferedOutputStream bos;

	private Handler handler;

	private boolean isListening;
	private String uuid;
	private String ipaddr;

	/**
	 * True from construction; only the reader thread's failure path sets it false, and shutdown
	 * does not set it itself.
	 */
	private boolean isConnected;

	private TcpClient() {
	}

	private TcpClient(String uuid, Socket socket) {
		this.uuid = uuid;
		this.socket = socket;
		try {
			// If the lookup throws, ipaddr stays null and log lines show null.
			this.ipaddr = socket.getInetAddress().getHostAddress();
		} catch (Throwable e) {
		}
		this.isListening = false;
		this.isConnected = true;
	}

	/**
	 * Description：获取Socket对象<br>
	 * 
	 * @return
	 */
	public Socket getSocket() {
		return socket;
	}

	public String getIpaddr() {
		return ipaddr;
	}

	/**
	 * Description：连接服务器<br>
	 * 
	 * @param uuid 服务器的UUID
	 * @param ip 服务器的IP
	 * @param handler 连接成功后交由该handler处理
	 * @param what 事件ID
	 */
	public static void connect(String uuid, String ip, Handler handler, int what) {
		connect(uuid, ip, PORT, handler, what);
	}

	public static void connect(String uuid, String ip, int port, Handler handler, int what) {
		connect(uuid, ip, port, 0, handler, what);
	}

	/**
	 * On success the handler gets message what with the new TcpClient in obj; on an IOException
	 * only a log line is written and the handler hears nothing. A timeout of 0, as the shorter
	 * overloads pass, makes the connect wait without limit.
	 */
	public static void connect(final String uuid, final String ip, final int port, final int timeout, final Handler handler,
			final int what) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Log.d(TAG, "connecting to " + ip);
					SocketAddress socketAddress = new InetSocketAddress(ip, port);
					Socket socket = new Socket();
					socket.connect(socketAddress, timeout);
					socket.setKeepAlive(true);
					Message msg = handler.obtainMessage(what);
					msg.obj = new TcpClient(uuid, socket);
					msg.sendToTarget();
				} catch (IOException e) {
					Log.e(TAG, "connect error: " + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Description：监听消息是否结束<br>
	 * 
	 * @param isListening
	 */
	public void setListening(boolean isListening) {
		this.isListening = isListening;
	}

	/**
	 * Description：监听服务器数据<br>
	 * 
	 * @param handler 收到数据后交由handler处理
	 * @param what 事件ID
	 */
	public void listeningMessage(final Handler handler, final int what) {

		this.handler = handler;

		// A second call while the reader runs only swaps the handler, which the running thread
		// reads afresh for each chunk, and keeps the first call's what.
		if (!isListening) {
			isListening = true;

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (bis == null) {
							bis = new BufferedInputStream(socket.getInputStream());
						}
						// Clearing isListening ends the loop only after the current read returns.
						while (isListening) {
							byte[] buffer;
							int bufferSize;
							int available = bis.available();
							Log.d(TAG, "read available: " + available);
							// When no byte count is known the read blocks with a packetSize
							// buffer; otherwise it reads exactly what is buffered.
							if (available == 0) {
								buffer = new byte[packetSize];
								bufferSize = packetSize;
							} else {
								buffer = new byte[available];
								bufferSize = available;
							}
							int count = bis.read(buffer);
							if (count == -1) {
								throw new IOException("Server disconnected");
							}
							byte[] retArr = null;
							String log;
							// When fewer bytes arrive than the buffer holds, the posted array is
							// sized to count; a full read posts the buffer itself.
							if (count < bufferSize) {
								retArr = new byte[count];
								log = Utils.logBytes(buffer, retArr);
							} else {
								retArr = buffer;
								log = Utils.logBytes(buffer);
							}
							Log.d(TAG, "recv(" + ipaddr + "): " + count + "\n" + log);
							// With no handler the chunk is dropped and reading goes on.
							if (TcpClient.this.handler == null) {
								Log.d(TAG, "recv while no listener");
								continue;
							}
							Message msg = TcpClient.this.handler.obtainMessage(what);
							Bundle bundle = new Bundle();
							bundle.putString(MSG_BUNDLE_UUID, uuid);
							bundle.putByteArray(MSG_BUNDLE_DATA, retArr);
							msg.setData(bundle);
							msg.sendToTarget();
						}
					} catch (IOException e) {
						// Any read failure, including the server closing, is reported to the
						// handler, if one is set, with what 238 and the uuid, and the client is
						// marked disconnected.
						Log.e(TAG, "listeningMessage exception: " + e.getMessage());
						// 238: 连接断开
						if (TcpClient.this.handler != null) {
							Message msg = TcpClient.this.handler.obtainMessage(238);
							Bundle bundle = new Bundle();
							bundle.putString(MSG_BUNDLE_UUID, uuid);
							msg.setData(bundle);
							msg.sendToTarget();
						}
						isConnected = false;
					}
				}
			}).start();
		}
	}

	public void listeningMessage(final Handler handler, final int packetSize, final int what) {
		this.packetSize = packetSize;
		// Example: packetSize 256 lets a read with nothing buffered take up to 256 bytes at once.
		listeningMessage(handler, what);
	}

	/**
	 * Description：向服务器发送命令<br>
	 * 
	 * @param cmd
	 */
	public void sendCommand(final byte[] cmd) {
		// Each call starts its own thread, so which of two calls reaches the socket first depends
		// on which thread takes the lock first, not on call order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One command at a time, so two sends neither make two streams nor mix their bytes.
				synchronized (TcpClient.this) {
					try {
						if (bos == null) {
							bos = new BufferedOutputStream(socket.getOutputStream());
						}
						Log.d(TAG, "send(" + ipaddr + "):\n" + Utils.logBytes(cmd));
						bos.write(cmd);
						bos.flush();
					} catch (IOException e) {
						// A failed write is only logged; the caller is not told.
						Log.e(TAG, "sendCommand exception: " + e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * 注释：向服务器发送命令<br>
	 * <p>
	 * 
	 * @param cmds
	 */
	public void sendCommand(final List<byte[]> cmds) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (byte[] cmd : cmds) {
					try {
						// The lock is held per command and released during the 500 ms pause, so
						// other sends may write between two commands of this list.
						synchronized (TcpClient.this) {
							if (bos == null) {
								bos = new BufferedOutputStream(socket.getOutputStream());
							}
							Log.d(TAG, "send(" + ipaddr + "):\n" + Utils.logBytes(cmd));
							bos.write(cmd);
							bos.flush();
						}
						Thread.sleep(500);
					} catch (IOException e) {
						// A failed command is logged and the loop goes on with the next one.
						Log.e(TAG, "sendCommand exception: " + e.getMessage());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Description：关闭TCP连接线程<br>
	 */
	public void shutdown() {
		// Closing the socket makes a read blocked in the reader thread throw, which runs its
		// failure path; isListening is cleared first so a loop that reaches its check stops.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (socket != null) {
					isListening = false;
					try {
						Log.d(TAG, "shutting down " + ipaddr);
						if (bis != null) {
							bis.close();
						}
						if (bos != null) {
							bos.close();
						}
						socket.close();
					} catch (IOException e) {
						Log.e(TAG, "shutdown exception: " + e.getMessage());
					}
				}
			}
		}).start();
	}

	public boolean isConnected() {
		return isConnected;
	}
}
