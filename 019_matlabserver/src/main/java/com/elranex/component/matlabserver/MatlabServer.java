package com.elranex.component.matlabserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Per-connection command server. nextCmd() reads one request, and exactly one
 * sendOK/sendValue/sendError call should answer it.
 */
public class MatlabServer {
	
	private Socket commandSocket = null;
	private BufferedReader commandRecv = null;
	private ObjectOutputStream resultSend = null;
	private boolean isGet = false;
	private String cmdData = "";
	/**
	 * Stays true unless a shutdown request sets it.
	 */
	private boolean exitOnDisconnect = true;
	
	
	/**
	 * Attempts to connect to the master and starts the server listening.
	 * @param port Port of the master on localhost; also used to name the status file
	 * @throws Exception Thrown if there is an error creating the file.
	 */
	public void startServer(int port) throws Exception {
		// The status file "<port>.txt" is written with "UP" before any connection attempt, so it
		// exists even if connecting fails.
		String statusFile = port + ".txt";
		PrintWriter writer = new PrintWriter(statusFile);
		writer.write("UP\n");
		writer.flush();
		writer.close();
		Socket listenSocket = null;
		ServerSocket serverSocket = null;
		PrintWriter masterWriter = null;
		BufferedReader masterReader = null;
		try {
			listenSocket = new Socket("localhost", port);
			// Port 0 takes a free ephemeral port, with a backlog of 50. The socket is bound to the
			// same local address used for the master connection, and line 41 sends its port to the
			// master.
			serverSocket = new ServerSocket(0, 50, listenSocket.getLocalAddress());
			masterWriter = new PrintWriter(listenSocket.getOutputStream(), true);
			masterWriter.println(String.valueOf(serverSocket.getLocalPort()));
			masterReader = new BufferedReader(new InputStreamReader(listenSocket.getInputStream()));
			if ("ESI SUCCESS".equals(masterReader.readLine())) {
				// Only an "ESI SUCCESS" reply from the master opens the command channel. Any other
				// reply leaves commandSocket null, so nextCmd() returns false at once.
				commandSocket = serverSocket.accept();
				commandRecv = new BufferedReader(new InputStreamReader(commandSocket.getInputStream()));
				resultSend = new ObjectOutputStream(commandSocket.getOutputStream());
			}
		}
		catch (Throwable th) {
			disconnect();
		}
		finally {
			// Only the master connection and the listening socket are closed here. The accepted
			// commandSocket and its streams stay open for nextCmd().
			if (masterReader != null) {
				try {
					masterReader.close();
				}
				catch (Throwable th) {
					// Not a problem
				}
			}
			if (masterWriter != null) {
				try {
					masterWriter.close();
				}
				catch (Throwable th) {
					// Not a problem
				}
			}
			if (serverSocket != null) {
				try {
					serverSocket.close();
				}
				catch (Throwable th) {
					// Not a problem
				}
			}
			if (listenSocket != null) {
				try {
					listenSocket.close();
				}
				catch (Throwable th) {
					// Not a problem
				}
			}
		}
	}
	
	/**
	 * Waits until the next command is received.  Server should be in an infinite loop while checking for the next
	 * command.  The nature of the command can be queried with the isGet() and cmdData() methods.
	 * @return false if this server has been shutdown already and will not accept any more requests, true otherwise
	 */
	public boolean nextCmd() {
		while (commandSocket != null) {
			try {
				String cmd = commandRecv.readLine();
				if (cmd == null) {
					disconnect();
					continue;
				}
				StringBuffer builder = new StringBuffer();
				String line;
				// Body lines are collected until ESI_REQUEST_EOM or end of stream, and each gets a
				// trailing '\n'. For example, lines "a=1" and "b=2" give "a=1\nb=2\n".
				while ((line = commandRecv.readLine()) != null && !"ESI_REQUEST_EOM".equals(line)) {
					builder.append(line);
					builder.append('\n');
				}
				// Only the first body line is parsed. parseBoolean gives false for anything but
				// "true" in any case, including an empty body. The OK is sent before disconnect()
				// while the stream is still open. Afterwards commandSocket is null, so the loop
				// ends and returns false.
				if ("ESI_REQUEST_SHUTDOWN".equals(cmd)) {
					String content = builder.toString();
					int newline = content.indexOf('\n');
					if (newline >= 0) {
						content = content.substring(0, newline);
					}
					exitOnDisconnect = Boolean.parseBoolean(content);
					sendOK();
					disconnect();
				}
				else if ("ESI_REQUEST_EVALUATE:".equals(cmd)) {
					isGet = false;
					cmdData = builder.toString();
					return true;
				}
				else if ("ESI_REQUEST_GET:".equals(cmd)) {
					isGet = true;
					cmdData = builder.toString();
					// A GET keeps only the first line, without its '\n', as the variable name.
					int newline = cmdData.indexOf('\n');
					if (newline >= 0) {
						cmdData = cmdData.substring(0, newline);
					}
					return true;
				}
				else if ("ESI_REQUEST_TEST".equals(cmd)) {
					sendOK();
				}
				else {
					sendError("INTERNAL ERROR: Unknown request type: " + cmd);
				}
			} catch (Throwable e) {
				// Any failure drops the connection for good, and the loop then returns false.
				disconnect();
			}
		}
		return false;
	}
	
	/**
	 * Determines the nature of the command received since the last call to nextCmd().
	 * @return true if this was a Get command; false otherwise
	 */
	public boolean isGet() {
		return isGet;
	}
	
	/**
	 * Returns the data for the last command received.
	 * @return If this was a Get command, then returns the name of the variable.
	 * 		If this was an Evaluate command, then returns the Matlab code to evaluate.
	 */
	public String cmdData() {
		return cmdData;
	}
	
	/**
	 * Sends an OK response to the client.  Use when the command was successfully evaluated and doesn't have an actual
	 * value to return.
	 */
	public void sendOK() {
		sendReply("ESI SUCCESS");
	}
	
	/**
	 * Sends a Matlab value back to the client component.  The value will get mapped to a double[][],
	 * boolean[][], or String depending on the type of object being sent.
	 * @param val If it was a Get command, should be the value of the variable indicated by cmdData().
	 * 		   If it was an Evaluate command, should be the result of the command.
	 */
	public void sendValue(Object val) {
		// Replies reach the client only as double[][], boolean[][], String or an exception. 1-D
		// arrays become one row, and scalars become 1x1.
		try {
			if (val != null) {
				// A null element in a Number or Boolean array throws NullPointerException. The
				// catch below sends that exception as the reply.
				if (val instanceof Number[][]) {
					Number[][] nums = (Number[][])val;
					double[][] dblVal = new double[nums.length][];
					for (int i = 0; i < nums.length; ++i) {
						dblVal[i] = toDoubleVec(nums[i]);
					}
					sendReply(dblVal);
				}
				else if (val instanceof Number[]) {
					sendReply(new double[][] {toDoubleVec((Number[])val)});
				}
				else if (val instanceof Number) {
					sendReply(new double[][] {{((Number)val).doubleValue()}});
				}
				else if (val instanceof double[][]) {
					sendReply(val);
				}
				else if (val instanceof double[]) {
					sendReply(new double[][] {(double[])val});
				}
				else if (val instanceof Boolean[][]) {
					Boolean[][] bools = (Boolean[][])val;
					boolean[][] boolVal = new boolean[bools.length][];
					for (int i = 0; i < bools.length; ++i) {
						boolVal[i] = toBooleanVec(bools[i]);
					}
					sendReply(boolVal);
				}
				else if (val instanceof Boolean[]) {
					sendReply(new boolean[][] {toBooleanVec((Boolean[])val)});
				}
				else if (val instanceof Boolean) {
					sendReply(new boolean[][] {{(Boolean)val}});
				}
				else if (val instanceof boolean[][]) {
					sendReply(val);
				}
				else if (val instanceof boolean[]) {
					sendReply(new boolean[][] {(boolean[])val});
				}
				else if (val instanceof String) {
					sendReply(val);
				}
				else if (val instanceof char[][]) {
					char[][] chars = (char[][])val;
					StringBuffer builder = new StringBuffer();
					// Rows are joined with no separator, so {"ab","cd"} gives "abcd".
					for (int i = 0; i < chars.length; ++i) {
						builder.append(chars[i]);
					}
					sendReply(builder.toString());
				}
				else if (val instanceof char[]) {
					sendReply(new String((char[])val));
				}
				else if (val instanceof float[][]) {
					float[][] flts = (float[][])val;
					double[][] fltVal = new double[flts.length][];
					for (int i = 0; i < flts.length; ++i) {
						fltVal[i] = toDoubleVec(flts[i]);
					}
					sendReply(fltVal);
				}
				else if (val instanceof float[]) {
					sendReply(new double[][] {toDoubleVec((float[])val)});
				}
				else if (val instanceof long[][]) {
					long[][] lngs = (long[][])val;
					double[][] lngVal = new double[lngs.length][];
					for (int i = 0; i < lngs.length; ++i) {
						lngVal[i] = toDoubleVec(lngs[i]);
					}
					sendReply(lngVal);
				}
				else if (val instanceof long[]) {
					sendReply(new double[][] {toDoubleVec((long[])val)});
				}
				else if (val instanceof int[][]) {
					int[][] ints = (int[][])val;
					double[][] intVal = new double[ints.length][];
					for (int i = 0; i < ints.length; ++i) {
						intVal[i] = toDoubleVec(ints[i]);
					}
					sendReply(intVal);
				}
				else if (val instanceof int[]) {
					sendReply(new double[][] {toDoubleVec((int[])val)});
				}
				else if (val instanceof short[][]) {
					short[][] srts = (short[][])val;
					double[][] srtVal = new double[srts.length][];
					for (int i = 0; i < srts.length; ++i) {
						srtVal[i] = toDoubleVec(srts[i]);
					}
					sendReply(srtVal);
				}
				else if (val instanceof short[]) {
					sendReply(new double[][] {toDoubleVec((short[])val)});
				}
				else {
					sendError("Cannot map to variable of type '" + val.getClass().getName() + "'");
				}
			}
			else {
				sendError("Variable does not exist or is set to null");
			}
		} catch (Exception e) {
			// The exception object itself is written as the reply.
			sendReply(e);
		}
	}
	
	/**
	 * Sends an error reply with the specified message.
	 * @param message
	 */
	public void sendError(String message) {
		sendReply(new Exception(message));
	}
	
	/**
	 * Sends a reply object along to the client.  The appropriate data type replies are sent via writeObject() methods
	 * of the above public methods.  This method is only called internally by the above methods and should not be called
	 * directly by server implementations.
	 * @param o Reply object and content to send
	 */
	private void sendReply(Object o) {
		// After disconnect() every reply is silently dropped.
		if (commandSocket != null) {
			try {
				resultSend.writeObject(o);
				resultSend.reset();
			} catch (IOException e) {
				disconnect();
			}
		}
	}
	
	private boolean[] toBooleanVec(Boolean[] bools) {
		boolean[] vec = new boolean[bools.length];
		for (int k = 0; k < bools.length; ++k) {
			vec[k] = bools[k];
		}
		return vec;
	}
	
	private double[] toDoubleVec(Number[] nums) {
		double[] vec = new double[nums.length];
		for (int k = 0; k < nums.length; ++k) {
			vec[k] = nums[k].doubleValue();
		}
		return vec;
	}
	
	private double[] toDoubleVec(float[] flts) {
		double[] vec = new double[flts.length];
		for (int k = 0; k < flts.length; ++k) {
			vec[k] = flts[k];
		}
		return vec;
	}
	
	private double[] toDoubleVec(long[] lngs) {
		double[] vec = new double[lngs.length];
		for (int k = 0; k < lngs.length; ++k) {
			// Values above 2^53 in magnitude may lose precision when widened to double.
			vec[k] = lngs[k];
		}
		return vec;
	}
	
	private double[] toDoubleVec(int[] ints) {
		double[] vec = new double[ints.length];
		for (int k = 0; k < ints.length; ++k) {
			vec[k] = ints[k];
		}
		return vec;
	}
	
	private double[] toDoubleVec(short[] srts) {
		double[] vec = new double[srts.length];
		for (int k = 0; k < srts.length; ++k) {
			vec[k] = srts[k];
		}
		return vec;
	}
	
	/**
	 * Safe to call repeatedly. Clearing the fields ends the nextCmd() loop and stops sendReply.
	 */
	private void disconnect() {
		if (resultSend != null) {
			try { resultSend.close(); } catch (Throwable e) {/*Cannot close*/}
			resultSend = null;
		}
		if (commandRecv != null) {
			try { commandRecv.close(); } catch (Throwable e) {/*Cannot close*/}
			commandRecv = null;
		}
		if (commandSocket != null) {
			try { commandSocket.close(); } catch (Throwable e) {/*Cannot close*/}
			commandSocket = null;
		}
	}
	
	public boolean exitOnDisconnect() {
		return exitOnDisconnect;
	}
	
}
