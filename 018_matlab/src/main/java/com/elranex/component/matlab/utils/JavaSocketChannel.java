package com.elranex.component.matlab.utils;

import com.elranex.common.i18n.IString;
import com.elranex.component.matlab.MatlabChannel;
import com.elranex.sdk.pse.SysFiper;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.ScalarVariable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;

/**
 * Talks to a MATLAB process it launches itself, over local sockets. A short-lived call-back socket
 * carries the startup handshake, and a command socket carries requests until the channel is
 * closed.
 */
public class JavaSocketChannel implements MatlabChannel {
    private static final transient Class<JavaSocketChannel> CLASS = JavaSocketChannel.class;

    // request ID sent down socket to direct MATLAB to eval a command
    // (command must follow this string)
    private static final String ESI_REQUEST_EVALUATE = "ESI_REQUEST_EVALUATE:";

    // request ID sent down socket to get val of MATLAB symbol
    // (command must follow this string)
    private static final String ESI_REQUEST_GET = "ESI_REQUEST_GET:";

    // request ID and result sent down socket for trivial test command
    private static final String ESI_REQUEST_TEST = "ESI_REQUEST_TEST";
    /**
     * Reply text expected for the test request and for successful evaluations. It is written with
     * a space, unlike the request IDs.
     */
    private static final String ESI_RESPONSE_SUCCESS = "ESI SUCCESS";

    // request ID sent down socket to shut down the MATLAB server
    private static final String ESI_REQUEST_SHUTDOWN = "ESI_REQUEST_SHUTDOWN";

    // end of message marker
    private static final String ESI_REQUEST_EOM = "ESI_REQUEST_EOM";

    // how often (ms) to check for successful startup of MATLAB
    private static final int MATLAB_STARTUP_CHECK_PERIOD = 250;

    // how long (ms) to wait for MATLAB to connect to our call-back socket
    private static final int MATLAB_CALLBACK_SOCKET_TIMEOUT = 5000;

    private int cmdSocketPort = -1;
    private Socket cmdSocket = null;
    private PrintWriter cmdSend = null;
    private ObjectInputStream resultRecv = null;

    /**
     * Reads and discards a process stream until end of stream or an error, then closes it. Being a
     * daemon, it does not keep the JVM alive.
     */
    private static class InputStreamBitBucket extends Thread {
        private InputStream is;

        public InputStreamBitBucket(InputStream isIn) {
            is = isIn;
            setDaemon(true);
        }

        @Override
        public void run() {
            byte b[] = new byte[4000];
            try {
                // read returns -1 at end of stream; it returns 0 only for an empty buffer, which
                // cannot happen here.
                while (is.read(b) > 0) { }
            } catch (IOException e) {
                //ignore, we'll close below
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                    //whatever
                }
            }
        }
    }

    /**
     * Starts MATLAB, waits for its server script to report in, then opens the command socket. On
     * any failure the process is destroyed and an RtException is thrown. The call-back and listen
     * sockets are closed on every path, including success.
     */
    public JavaSocketChannel(RuntimeEnv re, boolean useGUI) throws RtException {
        // build up the arguments for the OS command to launch MATLAB
        String os = System.getProperty("os.name", null);
        // With the GUI the arguments are command, -nosplash, -r, script (4). Without it, -minimize
        // or -nodesktop is added at index 2 (5).
        String[] matlabArgs = new String[(useGUI ? 4 : 5)];
        int nmatlabArgs = matlabArgs.length;
        boolean isWindows = os.toLowerCase().indexOf("windows") >= 0;

        matlabArgs[0] = getMatlabCommand(isWindows, re);
        matlabArgs[1] = "-nosplash";
        if (!useGUI) {
            if (isWindows) {
                matlabArgs[2] = "-minimize";
            } else {                
                matlabArgs[2] = "-nodesktop";
            }
        }
        // The last two slots are always "-r" and the script, at index 2 and 3 with the GUI and at
        // index 3 and 4 without.
        matlabArgs[nmatlabArgs - 2] = "-r";

        Process p = null;
        ServerSocket listenSocket = null;
        Socket callbackSocket = null;
        BufferedReader callbackSend = null;
        PrintWriter callbackRecv = null;
        try {
            // find us a free port that we can have MATLAB open a socket on to talk to us
            listenSocket = new ServerSocket(0);
            int port = listenSocket.getLocalPort();
            matlabArgs[nmatlabArgs - 1] = getServerScript(re, port);

            ProcessBuilder pb = new ProcessBuilder(matlabArgs);
            pb.directory(re.getLocalDir());

            // see if we're supposed to use either a bundled JRE or a configured
            // custom JRE with MATLAB
            boolean useIS = ((ScalarVariable)re.getPropertyByTag("useIsightJRE")).
                getValueObj().getAsBoolean();
            if (useIS) {
                // figure out where the JRE lives in the install on the current FIPER node
                String jrepath = SysFiper.getFiperConfig().getInstallPath().
                    find("code/jre8").getAbsolutePath();

                // need to tell MATLAB the internal JRE to use
                Map<String, String> env = pb.environment();
                env.put("MATLAB_JAVA", jrepath);
            } else {
                ScalarVariable jre = (ScalarVariable)re.getPropertyByTag("pathCustomJRE");
                // need to tell MATLAB the custom JRE to use
                Map<String, String> env = pb.environment();
                env.put("MATLAB_JAVA", jre.getValueObj().getAsString());
            }

            // go start MATLAB
            p = pb.start();

            // MATLAB's startup can be slow, so we periodically look for a file
            // in the node local dir named after the port we listen on. Once it
            // shows up the matlabServer script is running; we delete the file
            // and accept MATLAB's connection on the call-back socket.
            //
            // If the file never shows up within the timeout, we report whatever
            // MATLAB wrote to standard error.

            // find out how long we are supposed to wait
            int startup_tries = Integer.MAX_VALUE;
            // For example, a timeout of 1000 gives 1 + 1000/250 = 5 checks, about 1250 ms. A
            // timeout of 100 still gives 1 check. Zero or less leaves the count at
            // Integer.MAX_VALUE.
            long timeout = re.getScalarPropertyByTag("timeout").getValueObj().getAsInt();
            if (timeout > 0) {
                // '1+' to deal with the % 0 case
                startup_tries = 1 + (int)(timeout / MATLAB_STARTUP_CHECK_PERIOD);
            }
            
            // Starts true, so both running out of checks and an interrupt fall through to the
            // launch-failure report below.
            boolean socketTimeout = true;
            SocketTimeoutException socketTE = null;
            // The flag name is only the port number, for example 51234.txt, so a stale file from
            // an earlier run on the same port would be taken as a fresh start.
            File startupFlag = new File(re.getLocalDir(), port + ".txt");
            for (int tries = 0; tries < startup_tries; tries++) {
                try {
                    Thread.sleep(MATLAB_STARTUP_CHECK_PERIOD);
                } catch (InterruptedException e) {
                    //we've been stopped
                    break;
                }

                if (!startupFlag.exists()) {
                    // nothing yet, try again
                    continue;
                }

                // the startup file exists so MATLAB must have started at least
                // enough to get its matlabServer script to run
                startupFlag.delete();

                // in theory MATLAB should be connecting as we speak
                listenSocket.setSoTimeout(MATLAB_CALLBACK_SOCKET_TIMEOUT);
                try {
                    // The accept is attempted once, after the flag appears, and either outcome
                    // ends the loop.
                    callbackSocket = listenSocket.accept();
                    socketTimeout = false;
                } catch (SocketTimeoutException te) {
                    // nothing has connected in time
                    socketTE = te;
                }

                // socket accept call has either succeeded or timed out so
                // we are done
                break;
            }

            // Checked before socketTimeout so that an accept that timed out after the flag
            // appeared gets its own message.
            if (socketTE != null) {
                throw new RtException(socketTE, new IString(CLASS,
                        99549, "Unable to connect to Matlab call-back socket."));
            }

            // Still true here only if the flag never appeared or the wait was interrupted.
            if (socketTimeout) {
                // last chance to see if we managed to get something from
                // MATLAB to tell us what failed
                StringBuffer errOut = new StringBuffer(0);
                InputStream errStream = p.getErrorStream();
                // Reading only when bytes are already available keeps an empty error stream from
                // blocking this thread.
                if (errStream.available() > 0) {
                    InputStreamReader errInput = new InputStreamReader(errStream);
                    int c;
                    while (errInput.ready() && (c = errInput.read()) != -1) {
                        errOut.append((char)c);
                    }
                } else {
                    errOut.append(ResMgr.getMessage(CLASS, 38586,
                            "Reason unknown - Matlab did not write to standard error."));
                }
                errStream.close();

                // rethrow with anything we got from MATLAB embedded
                throw new RtException(new IString(CLASS, 76758,
                        "Unable to launch Matlab: {0}", errOut.toString()));
            }

            // MATLAB has started and connected to our call-back socket

            // drain the process streams so MATLAB does not
            // hang writing to stdout or stderr when its buffers fill up
            new InputStreamBitBucket(p.getInputStream()).start();
            new InputStreamBitBucket(p.getErrorStream()).start();

            // callbackSend reads what MATLAB sends and callbackRecv writes to MATLAB, despite the
            // names.
            callbackSend = new BufferedReader(new InputStreamReader(callbackSocket.getInputStream()));
            // Autoflush, so each println reaches MATLAB at once; MATLAB waits on these replies.
            callbackRecv = new PrintWriter(callbackSocket.getOutputStream(), true);

            // read in the port number MATLAB has listened on
            try {
                // If MATLAB closes the call-back socket first, this is null. parseInt then throws
                // NumberFormatException and takes the shutdown path below.
                String p1 = callbackSend.readLine();
                cmdSocketPort = Integer.parseInt(p1);

                // A port of zero or less is how MATLAB reports that it could not open its own
                // command socket.
                if (cmdSocketPort <= 0) {
                    // no socket, tell MATLAB to shut down
                    callbackRecv.println(ESI_REQUEST_SHUTDOWN);
                    throw new RtException(new IString(CLASS, 77030,
                            "Unable to launch Matlab: Matlab unable to find a free port for its socket."));
                }

                // we have read our info, ack MATLAB and let it unblock so we can connect to it
                callbackRecv.println(ESI_RESPONSE_SUCCESS);

                // localhost only, so MATLAB has to run on this host.
                cmdSocket = new Socket("localhost", cmdSocketPort);
                cmdSend = new PrintWriter(cmdSocket.getOutputStream(), true);
                // The ObjectInputStream constructor reads the stream header, so it blocks until
                // MATLAB's side writes one.
                resultRecv = new ObjectInputStream(cmdSocket.getInputStream());
            } catch (NumberFormatException nfe) {
                callbackRecv.println(ESI_REQUEST_SHUTDOWN);
                throw new RtException(nfe, new IString(CLASS,
                        31781, "Unable to launch Matlab: Matlab socket port unreadable."));
            }

            // Round trip to prove the command socket works. The result is never null, because
            // submitRequest replaces null with an exception.
            Object ret = submitRequest(ESI_REQUEST_TEST, "");
            if (ret instanceof Exception) {
                throw new RtException((Exception)ret, new IString(CLASS,
                        27362, "Unable to confirm connection to Matlab."));
            }
            if (!ESI_RESPONSE_SUCCESS.equals(ret.toString())) {
                throw new RtException(new IString(CLASS, 62648,
                        "Unexpected response trying to confirm connection to Matlab: {0}", ret.toString()));
            }
        } catch (RtException e) {
            disconnectChannel();
            if (p != null) {
                p.destroy();
            }
            throw e;
        } catch (Throwable t) {
            disconnectChannel();
            if (p != null) {
                p.destroy();
            }
            throw new RtException(t, new IString(CLASS, 12350, "Unable to launch Matlab."));
        } finally {
            // the call-back connection is only needed during startup
            if (callbackRecv != null) {
                callbackRecv.close();
            }
            if (callbackSend != null) {
                try {
                    callbackSend.close();
                } catch (IOException e) {
                    // whatever
                }
            }
            if (callbackSocket != null) {
                try {
                    callbackSocket.close();
                } catch (IOException e) {
                    //NOP
                }
            }
            if (listenSocket != null) {
                try {
                    listenSocket.close();
                } catch (IOException e) {
                    //NOP
                }
            }
        }
    }

    /**
     * Resolves the full path of the MATLAB executable.
     */
    private String getMatlabCommand(boolean isWindows, RuntimeEnv re) throws RtException {
        // Single MATLAB executable path, chosen in this order: the matlabCommand property, the
        // fiper.comp.matlab.command setting, then the MATLAB environment variable. Only an empty
        // property triggers the fallbacks; a non-empty one is used as given.
        String matlabCommand = "";
        try {
            matlabCommand = ((ScalarVariable)re.getPropertyByTag("matlabCommand")).
                getValueObj().getAsString();
        } catch (Exception e) {
            throw new RtException(e, new IString(CLASS,
                    64832, "Unable to get command used to launch Matlab."));
        }

        if (matlabCommand.length() < 1) {
            // not supplied, see if we can get the default from the fiperConfig
            matlabCommand = SysFiper.getFiperConfig().getProperty(
                    "fiper.comp.matlab.command", null);

            if (matlabCommand == null) {
                // maybe some environment goodness?
                matlabCommand = System.getenv("MATLAB");
            }

            if (matlabCommand == null) {
                throw new RtException(new IString(CLASS,
                        60677, "Unable to launch Matlab - No Matlab command has been defined."));
            }
        }

        File matlabCommandLoc = new File(matlabCommand);
        if (!matlabCommandLoc.exists()) {
            throw new RtException(new IString(CLASS,
                    43291, "Unable to launch Matlab - \"{0}\" does not exist.",
                                                matlabCommandLoc.getAbsolutePath()));
        }

        // A directory is accepted and completed with the platform's executable name, for example a
        // MATLAB bin folder plus matlab.exe.
        if (matlabCommandLoc.isDirectory()) {
            if (isWindows) {
                matlabCommandLoc = new File(matlabCommandLoc, "matlab.exe");
            } else {
                matlabCommandLoc = new File(matlabCommandLoc, "matlab");
            }
        }

        // Checked again because the appended executable name may not exist even when the directory
        // does.
        if (!matlabCommandLoc.exists()) {
            throw new RtException(new IString(CLASS,
                    78444, "Unable to launch Matlab - Executable not found at \"{0}\".",
                                    matlabCommandLoc.getAbsolutePath()));
        }

        try {
            // Falls back to the absolute path when symbolic links cannot be resolved.
            return matlabCommandLoc.getCanonicalPath();
        } catch (IOException e) {
            return matlabCommandLoc.getAbsolutePath();
        }
    }

    /**
     * Builds the MATLAB startup script that runs the MatlabServer command loop
     * and connects back to the given port.
     */
    private String getServerScript(RuntimeEnv re, int port) throws RtException {
        // Builds one MATLAB statement line, passed after -r. It adds the server JAR to the Java
        // path, starts the server on the call-back port, and then loops. Each command is
        // evaluated, its value or an OK is returned, and any error message is sent back instead of
        // ending the loop. MATLAB quits afterwards only if the server asks for it.
        StringBuilder matlabServerLoc = new StringBuilder();
        matlabServerLoc.append("javaaddpath('");
        try {
            matlabServerLoc.append(
                re.getMetaModel().getReference("matlab-server").getLocalFile());
        } catch (Exception e) {
            throw new RtException(e, new IString(CLASS, 30517,
                    "Unable to tell Matlab to load the MatlabServer JAR file."));
        }
        matlabServerLoc.append("');");
        matlabServerLoc.append("import org.matlabutils.*;");
        matlabServerLoc.append("matlabServer = com.elranex.component.matlabserver.MatlabServer;");
        matlabServerLoc.append("matlabServer.startServer(");
        matlabServerLoc.append(port);
        matlabServerLoc.append(");");
        matlabServerLoc.append("while matlabServer.nextCmd(), ");
        matlabServerLoc.append("try, ");
        matlabServerLoc.append("if matlabServer.isGet(), ");
        matlabServerLoc.append("matlabServer.sendValue(eval(matlabServer.cmdData())), ");
        matlabServerLoc.append("else, ");
        matlabServerLoc.append("eval(matlabServer.cmdData()); matlabServer.sendOK(), ");
        matlabServerLoc.append("end, ");
        // Clears the command window after each command so its output does not pile up.
        matlabServerLoc.append("clc, ");
        matlabServerLoc.append("catch ME, ");
        matlabServerLoc.append("matlabServer.sendError(ME.message), ");
        matlabServerLoc.append("end, ");
        matlabServerLoc.append("end; if matlabServer.exitOnDisconnect(), quit, end;");
        return matlabServerLoc.toString();
    }

    /**
     * Any failure from MATLAB becomes an RtException; the reply text is not checked.
     */
    @Override
    public void evaluateCommands(String commands) throws RtException {
        Object ret = submitRequest(ESI_REQUEST_EVALUATE, commands);
        if (ret instanceof Exception) {
            throw new RtException((Exception)ret, new IString(CLASS,
                    6339, "Unable to evaluate Matlab commands: {0}", commands));
        }
    }

    @Override
    public double getNumericScalar(String varName) throws RtException {
        Object ret = submitRequest(ESI_REQUEST_GET, varName);
        if (ret instanceof Exception) {
            throw new RtException((Exception)ret, new IString(CLASS,
                    61423, "Unable to get value of variable \"{0}\" from Matlab.", varName));
        } else if (ret instanceof double[][]) {
            // verify what we got back is a scalar
            double[][] matrix = (double[][]) ret;
            // The row count is tested first, so an empty matrix never reaches matrix[0].
            if (matrix.length == 1 && matrix[0].length == 1) {
                return matrix[0][0];
            }
        } else if (ret instanceof boolean[][]) {
            // try, try again with logical conversion
            boolean[][] matrix = (boolean[][]) ret;
            if (matrix.length == 1 && matrix[0].length == 1) {
                // The float literals widen to exactly 1.0 and 0.0.
                return matrix[0][0] ? 1.0f : 0.0f;
            }
        } else {
            throw new RtException(new IString(CLASS, 94992,
                    "Variable \"{0}\" in Matlab is not numeric: value = \"{1}\".",
                    new Object[]{varName, ret.toString()}));
        }

        // did not match the first try, so we must have got something
        // that isn't a scalar
        throw new RtException(new IString(CLASS, 39920,
                "Unable to get value of \"{0}\" from Matlab - variable is an array of more than one value.", varName));
    }

    @Override
    public void putNumericScalar(String varName, double val) throws RtException {
        // The value is written with Java's double formatting, for example x=0.5; or x=1.0E-5;.
        Object ret = submitRequest(ESI_REQUEST_EVALUATE, varName + "=" + toMatlabNumber(val) + ";");
        if (ret instanceof Exception) {
            throw new RtException((Exception)ret, new IString(CLASS,
                    84249, "Unable to send value for variable \"{0}\" to Matlab.", varName));
        }
        if (!ESI_RESPONSE_SUCCESS.equals(ret.toString())) {
            throw new RtException(new IString(CLASS, 53547,
                    "Unexpected result sending value for variable \"{0}\" to Matlab: {1}",
                    new Object[]{varName, ret.toString()}));
        }
    }

    @Override
    public boolean getLogicalScalar(String varName) throws RtException {
        Object ret = submitRequest(ESI_REQUEST_GET, varName);
        if (ret instanceof Exception) {
            throw new RtException((Exception)ret, new IString(CLASS,
                    -1, "Unable to get value of variable \"{0}\" from Matlab.", varName));
        } else if (ret instanceof boolean[][]) {
            // verify what we got back is a scalar
            boolean[][] matrix = (boolean[][]) ret;
            if (matrix.length == 1 && matrix[0].length == 1) {
                return matrix[0][0];
            }
            throw new RtException(new IString(CLASS, 39920,
                    "Unable to get value of \"{0}\" from Matlab - variable is an array of more than one value.", varName));
        }
        throw new RtException(new IString(CLASS, 9913,
                "Variable \"{0}\" in Matlab is not logical: value = \"{1}\".",
                new Object[]{varName, ret.toString()}));
    }

    @Override
    public void putLogicalScalar(String varName, boolean val) throws RtException {
        StringBuffer buff = new StringBuffer();
        buff.append(varName);
        buff.append(" = ");
        if (val) {
            buff.append("true");
        } else {
            buff.append("false");
        }
        buff.append(';');

        Object ret = submitRequest(ESI_REQUEST_EVALUATE, buff.toString());
        if (ret instanceof Exception) {
            throw new RtException((Exception)ret, new IString(CLASS,
                    84249, "Unable to send value for variable \"{0}\" to Matlab.", varName));
        }
        if (!ESI_RESPONSE_SUCCESS.equals(ret.toString())) {
            throw new RtException(new IString(CLASS, 53547,
                    "Unexpected result sending value for variable \"{0}\" to Matlab: {1}",
                    new Object[]{varName, ret.toString()}));
        }
    }

    @Override
    public String getStringScalar(String varName) throws RtException {
        // convert the string to its UTF-8 bytes as doubles inside MATLAB and
        // store them in a temporary variable, with a trailing space appended
        Object ret = submitRequest(ESI_REQUEST_EVALUATE, "engGetCharArrayD=double(unicode2native([" + varName + ",' '],'UTF-8'));");
        if (ret instanceof Exception) {
            throw new RtException((Exception)ret, new IString(CLASS,
                    61423, "Unable to get value of variable \"{0}\" from Matlab.", varName));
        }
        // get back the result but also immediately clear out the
        // temporary variable
        ret = submitRequest(ESI_REQUEST_GET, "engGetCharArrayD");
        // The temporary is cleared even when the GET failed, and the result of the clear is
        // ignored.
        submitRequest(ESI_REQUEST_EVALUATE, "clear engGetCharArrayD;");
        if (ret instanceof Exception) {
            throw new RtException((Exception)ret, new IString(CLASS,
                    61423, "Unable to get value of variable \"{0}\" from Matlab.", varName));
        } else if (ret instanceof double[][]) {
            double[][] matrix = (double[][]) ret;
            byte[] utf8 = null;
            int totalLen = 0;
            if (matrix != null) {
                for (int r =0; r < matrix.length; r++) {
                    if (matrix[r] != null) {
                        totalLen += matrix[r].length;
                    }
                }
            }
            if (totalLen > 0) {
                // flatten the 2D matrix into a byte buffer to feed
                // to the String constructor
                utf8 = new byte[totalLen];
                int off = 0;
                for (int r =0; r < matrix.length; r++) {
                    if (matrix[r] != null) {
                        for (int c=0; c < matrix[r].length; c++) {
                            // For example, 200.0 casts to byte -56, the signed form of 0xC8, which
                            // is what the decoder expects.
                            utf8[off++] = (byte)matrix[r][c];
                        }
                    }
                }
                try {
                    // ignore the trailing space we added in the eval request
                    return new String(utf8, 0, totalLen-1, "UTF8");
                } catch (UnsupportedEncodingException e) {
                    throw new RtException(e, new IString(CLASS,
                            72484, "Matlab variable {0} does not contain a valid String.", varName));
                }
            }
            // MATLAB didn't have any data to give us
            throw new RtException(new IString(CLASS,
                    23106, "Unable to get Matlab variable {0} as String.", varName));
        }
        // the variable exists but doesn't look like it holds Strings
        throw new RtException(new IString(CLASS,
                38016, "Variable \"{0}\" in Matlab is not String: value = \"{1}\".",
                new Object[]{varName, ret.toString()}));
    }

    @Override
    public void putStringScalar(String varName, String val) throws RtException {
        StringBuffer buff = new StringBuffer();
        buff.append(varName);
        if (val.length() > 0) {
            buff.append(" = native2unicode([");
            // send the UTF-8 bytes as unsigned values (0-255)
            byte[] utf8 = null;
            try {
                utf8 = val.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RtException(e, new IString(CLASS,
                        68535, "Unable to assign string value to Matlab variable \"{0}\".", varName));
            }
            for (int i=0; i < utf8.length; i++) {
                // convert the signed Java byte to its unsigned value
                int bval = utf8[i];
                if (bval < 0) {
                    // For example, byte -61 becomes 195.
                    bval += 256;
                }
                buff.append(' ');
                buff.append(bval);
            }
            buff.append(" ],'UTF-8');");
        } else {
            buff.append(" = '';");
        }

        Object ret = submitRequest(ESI_REQUEST_EVALUATE, buff.toString());
        if (ret instanceof Exception) {
            throw new RtException((Exception)ret, new IString(CLASS,
                    84249, "Unable to send value for variable \"{0}\" to Matlab.", varName));
        }
        if (!ESI_RESPONSE_SUCCESS.equals(ret.toString())) {
            throw new RtException(new IString(CLASS, 53547,
                    "Unexpected result sending value for variable \"{0}\" to Matlab: {1}",
                    new Object[]{varName, ret.toString()}));
        }
    }

    @Override
    public double[][] getNumericArray(String varName) throws RtException {
        Object ret = submitRequest(ESI_REQUEST_GET, varName);
        if (ret instanceof Exception) {
            throw new RtException((Exception)ret, new IString(CLASS,
                    61423, "Unable to get value of variable \"{0}\" from Matlab.", varName));
        } else if (ret instanceof double[][]) {
            return (double[][]) ret;
        }
        throw new RtException(new IString(CLASS, 94992,
                "Variable \"{0}\" in Matlab is not numeric: value = \"{1}\".",
                new Object[]{varName, ret.toString()}));
    }

    /**
     * Formats a double as MATLAB source text, writing infinities as Inf or -Inf.
     */
    private static String toMatlabNumber(double val) {
        if (Double.isInfinite(val)) {
            return val > 0 ? "Inf" : "-Inf";
        }
        return Double.toString(val);
    }

    @Override
    public void putNumericArray(String varName, double[][] vals) throws RtException {
        StringBuffer buff = new StringBuffer();
        buff.append(varName);
        buff.append(" = [");
        for (int r = 0; r < vals.length; r++) {
            if (r > 0) {
                buff.append("; ");
            }
            final double row[] = vals[r];
            for (int c = 0; c < row.length; c++) {
                if (c > 0) {
                    buff.append(' ');
                }
                buff.append(toMatlabNumber(row[c]));
            }
        }
        buff.append("];");

        Object ret = submitRequest(ESI_REQUEST_EVALUATE, buff.toString());
        if (ret instanceof Exception) {
            throw new RtException((Exception)ret, new IString(CLASS,
                    21822, "Unable to send values for variable \"{0}\" to Matlab.", varName));
        }
        if (!ESI_RESPONSE_SUCCESS.equals(ret.toString())) {
            throw new RtException(new IString(CLASS, 22271,
                    "Unexpected result sending values for variable \"{0}\" to Matlab: {1}",
                    new Object[]{varName, ret.toString()}));
        }
    }

    @Override
    public void closeChannel(boolean save) {
        try {
            submitRequest(ESI_REQUEST_SHUTDOWN, Boolean.toString(save));
        } catch (Exception e) {
            //whatever, the disconnect below cleans up anyway
        } finally {
            disconnectChannel();
        }
    }

    /**
     * Safe to call more than once. Nulling the fields makes isChannelOpen false and makes
     * submitRequest refuse further requests.
     */
    private void disconnectChannel() {
        if (resultRecv != null) {
            try {
                resultRecv.close();
            } catch (IOException e) {
                // NOP
            }
            resultRecv = null;
        }
        if (cmdSend != null) {
            cmdSend.close();
            cmdSend = null;
        }
        if (cmdSocket != null) {
            try {
                cmdSocket.close();
            } catch (IOException e) {
                //NOP
            }
            cmdSocket = null;
        }
        cmdSocketPort = -1;
    }

    @Override
    public boolean isChannelOpen() {
        return (cmdSend != null && resultRecv != null);
    }

    /**
     * Sends the type, the data and the end marker as three lines, then reads one object. Problems
     * are returned as an Exception value rather than thrown, so callers must test for it.
     * Responses are matched to requests only by order, so one request must finish before the next
     * is sent.
     */
    private Object submitRequest(String requestType, String requestData) throws RtException {
        if (cmdSend == null || resultRecv == null) {
            throw new RtException(new IString(CLASS, 60159, "Matlab socket channel is closed."));
        }

        cmdSend.println(requestType);
        cmdSend.println(requestData);
        cmdSend.println(ESI_REQUEST_EOM);

        Object ret = null;
        try {
            ret = resultRecv.readObject();
            // Replaced so callers can call ret.toString() without a null check.
            if (ret == null) {
                ret = new RtException(new IString(CLASS, 60421, "Request to Matlab returned null result."));
            }
        } catch (Exception ioe) {
            ret = ioe;
        }
        return ret;
    }
}
