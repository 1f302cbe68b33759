/*
 * Opens a TCP connection to a host name or address and relays data both ways. A ReceiverThread
 * reads the socket and feeds each chunk to a PacketHandler that reports to the handler, while
 * run() copies whatever arrives on a PipedInputStream to the socket. run() sends message 100 once
 * the relay starts and 101 when it ends, then closes the pipe and socket and interrupts and joins
 * the receiver.
 */
package com.jaldetor.lib.ble.client;

import android.os.Handler;

import com.jaldetor.lib.core.handler.PacketHandler;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.InetAddress;
import java.net.Socket;

public class WifiRemoteClient extends Thread {
	private static final boolean DEBUG = false;
	private static final String LOG_TAG = "WifiRemoteClient";
	
	private Handler handler;
	
	/**
	 * Shared by both threads and set by cancel(); each loop checks it before a read, so a thread
	 * blocked in read notices it only after that read returns.
	 */
	private boolean stopRequested = false;
	private String host;
	private InetAddress address;
	private int port;
	/**
	 * Source of outgoing data; whatever the writing side puts into the pipe is copied to the
	 * socket, and run() closes this end when it finishes.
	 */
	private PipedInputStream pipedInput;
	private OutputStream outputStream;
	private Thread receiverThread;
	/**
	 * Passed to setHeartBeatTimeout when the receiver starts.
	 */
	private int protocolId;
	
	/**
	 * Host-name form; run() uses host when it is non-null and address otherwise.
	 */
	public WifiRemoteClient(String host, int port, PipedInputStream pipedInput, Handler handler,int protocolId) {
		this.handler = handler;
		this.host = host;
		this.port = port;
		this.pipedInput = pipedInput;
		this.protocolId = protocolId;
	}
	
	public WifiRemoteClient(InetAddress address, int port, PipedInputStream pipedInput, Handler handler, int protocolId) {
		this.handler = handler;
		this.address = address;
		this.port = port;
		this.pipedInput = pipedInput;
		this.protocolId = protocolId;
	}
	
	private class ReceiverThread extends Thread {
		private InputStream inputStream;
		private PacketHandler dataParser;
		
		ReceiverThread(InputStream inputStream, Handler handler) {
			this.inputStream = inputStream;
			this.dataParser = new PacketHandler(handler);
		}
		
		@Override
		public void run() {
			LogUtil.log(3, DEBUG, LOG_TAG, "Start receiver thread.");
			
			if (this.inputStream == null) {
				LogUtil.log(0, DEBUG, LOG_TAG, "Input Stream is null!");
				return;
			}
			
			if (WifiRemoteClient.this.handler == null) {
				LogUtil.log(0, DEBUG, LOG_TAG, "Handler is null!");
				return;
			}
			
            this.dataParser.setHeartBeatTimeout(protocolId);// set heart beat timeout for wifi
			
			try {
				byte[] buffer = new byte[16384];
				int bytes;
				
				while (!isStopRequested()) {
					bytes = this.inputStream.read(buffer);
					// Returns -1 when the peer closes the connection or run() closes the socket.
					if (bytes == -1) {
						LogUtil.log(3, DEBUG, LOG_TAG, "Socket closed!");
						break;
					}
					
					if (bytes > 0) {
						this.dataParser.handlePacket(buffer, bytes);
					}
				}

				this.inputStream.close();
			} catch (IOException e) {
				LogUtil.log(0, DEBUG, LOG_TAG, "Socket I/O error!");
			}
			
			// Runs after a normal end and after an I/O error alike, so the parser's buffer timer
			// is stopped whenever the receiver finishes.
			this.dataParser.stopBufferTimer();// stop buffer timer
			
			LogUtil.log(3, DEBUG, LOG_TAG, "Stop receiver thread.");
		}
	}
	
	private boolean isStopRequested() {
		// Thread.currentThread() is whichever thread calls this, so the receiver sees the
		// interrupt run() sends it, while run()'s own loop sees interrupts of the client thread.
		return this.stopRequested || Thread.currentThread().isInterrupted();
	}
	
	public void cancel() {
		this.stopRequested = true;
	}

	@Override
	public void run() {
		LogUtil.log(3, DEBUG, LOG_TAG, "Start");
		
		Socket socket = null;
		try {
			if (this.host != null) {
				socket = new Socket(this.host, this.port);
			}
			else {
				socket = new Socket(this.address, this.port);
			}
		} catch (IOException e) {
		}
		// A failed connect is swallowed above and handled here, before any thread starts; neither
		// message 100 nor 101 is sent.
		if (socket == null) {
			LogUtil.log(0, DEBUG, LOG_TAG, "Socket is null!");
			return;
		}
		
		if (this.handler == null) {
			LogUtil.log(0, DEBUG, LOG_TAG, "Handler is null!");
			return;
		}
		
		try {
			LogUtil.log(3, DEBUG, LOG_TAG, "Connecting to server[" +
							(this.host != null ? this.host : this.address) + ", " + this.port + "]...");

			// 2 Threads required to handle incoming/outcoming packet
			// 1 thread for writing data to socket.
			// 1 thread for receiving data from socket.
			InputStream inputStream = socket.getInputStream();
			this.outputStream = socket.getOutputStream();
			
			// 1 receiving thread
			this.receiverThread = new ReceiverThread(inputStream, this.handler);
			this.receiverThread.start();
			
			// thread will be redirection handle (from pipeInputStream to outputStream)
			byte[] buffer = new byte[16384];
			int bytes;
			
			// connected
			this.handler.sendEmptyMessage(100);
			
			while (!isStopRequested()) {
				// Blocks until the writing side supplies data; -1 means the writer closed its end.
				bytes = this.pipedInput.read(buffer);
				if (bytes == -1) {
					LogUtil.log(3, DEBUG, LOG_TAG, "Stream pipe closed!");
					break;
				}
				
				if (bytes > 0) {
					this.outputStream.write(buffer, 0, bytes);
					LogUtil.log(3, DEBUG, LOG_TAG, "Written " + bytes + " bytes to " + this.host);
				}
			}
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, LOG_TAG, "Socket I/O error!");
		}
		
		// Closing the socket's output stream closes the socket too, which ends the receiver's
		// blocked read; socket.close() covers the case where getOutputStream failed.
		try {
			this.pipedInput.close();
			if (this.outputStream != null) {
				this.outputStream.close();
			} else {
				socket.close();
			}
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, LOG_TAG, "Failed to close streams!");
			e.printStackTrace();
		}
		
		// disconnected
		this.handler.sendEmptyMessage(101);
		// An interrupt does not unblock a socket read, so the join relies on the socket having
		// been closed above.
		if (this.receiverThread != null && this.receiverThread.isAlive()) {
			if (!this.receiverThread.isInterrupted()) {
				this.receiverThread.interrupt();
			}
			
			try {
				this.receiverThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		LogUtil.log(3, DEBUG, LOG_TAG, "Stop");
	}
}
