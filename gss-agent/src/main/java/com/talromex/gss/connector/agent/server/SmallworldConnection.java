package com.talromex.gss.connector.agent.server;

import com.talromex.core.acpt.AcptException;
import com.talromex.gss.connector.agent.AgentException;
import com.talromex.gss.connector.agent.AgentMessage;
import com.talromex.gss.connector.agent.AgentMessageCommand;
import com.talromex.gss.connector.agent.ConnectionState;
import com.talromex.gss.connector.logging.LogEntry;
import com.talromex.serf.acpt.MagikConnector;
import com.talromex.serf.acpt.SerfException;
import com.talromex.serf.acpt.ServiceCall;
import com.talromex.serf.acpt.ServiceRequest;
import com.talromex.serf.acpt.ServiceResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Class that represent a connection between the ACPT Agent and one of the
 * servers managed by it. It is responsible for maintaining that connection and
 * sending messages to the connected server.
 */
public final class SmallworldConnection
{

	// States that the server can be in
	private enum ServerState
	{
		// Ready to start - autostart flag is true, but no process is connected
		READY_TO_START, 
		// Process has been started and is connected
		STARTED, 
		// Starting process in progress
		STARTING, 
		// No process connected to host/port and not ready to start
		STOPPED, 
		// Stopping process in progress
		STOPPING
	}

	// the default sleep time to wait between heartbeat requests to the server
	private static final long DEFAULT_SERVER_HEARTBEAT = 10000;

	// service request name for getting the log path
	private static final String LOG_SERVICE_REQUEST = "get_log_file_name";

	// The amount of time to between attempts to see if we can connect to a
	// service after the service has been launched
	private static final int SERVER_CONNECTION_SLEEP_TIME = 1000;

	// Used to retrieve message text from the bundle.
	private ResourceBundle res = ResourceBundle.getBundle("com.talromex.gss.connector.resources.ResourceAdapterBundle");

	// the hostname of the server
	private String hostName;

	// the port number that the server is configured on
	private int portNo;

	// The current state of the server
	private ServerState serverState;

	// Flag to indicate if the server was started externally to the agent.
	private boolean externalProcess;

	// the Magikconnector instance used to connect to the server
	MagikConnector mc;

	// true if the server was started by the agent and still running
	// this is used in cases where the agent was unable to connect, but managed
	// to start the server
	private Boolean serverStarted;

	// the current heartbeat value used to ping Smallworld servers
	long serverHeartbeat;

	// Indicates that the server should attempt to start after the agent has
	// figured out that it cannot connect to the server.
	private boolean autoStart;

	// the command line for executing this server if autoStart = true
	private String cmdLine;

	// the working dir for the smallworld process if autoStart = true
	private String workingDir;

	// Smallworld process handler
	private Process pServerProcess;

	// Thread responsible for reading the output of pServerProcess.getInputStream()
	private SmallworldOutputLoggerThread loggerOut;

	// Thread responsible for reading the output of pServerProcess.getErrorStream()
	private SmallworldOutputLoggerThread loggerErr;

	private GSSAgent parent;

	Logger log;

	private String logPath;

	/**
	 * Main constructor.
	 * 
	 * @param agent
	 *            the agent object
	 * @param hostname
	 *            the remote server's hostname
	 * @param port
	 *            the remote server's port no
	 * @param workingDirectory
	 * 			  the working directory for the smallworld process
	 * @param commandLine
	 * 			  the command line to execute the server if autoStart = true
	 * @param autostart
	 * 			  whether or not to autostart the server when the agent starts
	 */
	public SmallworldConnection(GSSAgent agent, String hostname, int port, String workingDirectory, String commandLine, boolean autostart)
	{
		pServerProcess = null;

		// Get a logger (category for the agent and log file)
		log = Logger.getLogger(this.getClass().getName() + "." + port);

		this.serverHeartbeat = DEFAULT_SERVER_HEARTBEAT;

		serverStarted = false;

		this.serverState = ServerState.STOPPED;
		externalProcess = false;
		parent = agent;
		serverHeartbeat = parent.getHeartbeat();

		this.autoStart = autostart;
		if (this.autoStart == true)
			this.serverState = ServerState.READY_TO_START;

		this.portNo = port;
		this.hostName = hostname;
		this.cmdLine = commandLine;
		this.workingDir = workingDirectory;
		
		if (this.cmdLine != null)
		{
			this.cmdLine = this.replaceCommandLineTokens(cmdLine);
		}

		mc = null;
	}

	/**
	 * Connects to the remote smallworld server of the given host and port. Will
	 * return false if there is a failure on connection.
	 * 
	 * @return true if successful
	 */
	public boolean createEISLink()
	{
		try
		{
			mc = new MagikConnector(null);
			mc.connect(hostName, portNo);
			if (!mc.isConnected())
				throw new Exception();
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Closes the connection with the smallworld server if currently connected.
	 */
	public void destroyEISLink()
	{
		mc.disconnect();
	}

	/**
	 * Returns the hostname to which we are connected.
	 * 
	 * @return
	 */
	public String getHostname()
	{
		return hostName;
	}
	
	/**
	 * Parse the actual log file to return a list of <code>LogEntry</code> objects containing
	 * details of the required log information.
	 * @param requestID The request id to search for.
	 * @param startDate The earliest date to collect information from.
	 * @param endDate The latest date to collect information from.
	 * @return A list of <code>LogEntry</code> structures containing the data from the log.
	 */
	public ArrayList<LogEntry> getLogData(String requestID, Date startDate, Date endDate)
	{
		ArrayList<LogEntry> entries = new ArrayList<LogEntry>();
		try
		{
			if (logPath == null)
			{
				LogEntry leNew = new LogEntry(GregorianCalendar.getInstance().getTime(), Level.FATAL, null, res.getString("Logging_002"), null, "SmallworldConnection", "getLogData");
				entries.add(leNew);
				return entries;
			}
			StringBuffer sbFile = new StringBuffer();
			
			// Make sure to add a root XML element to the file
			sbFile.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
			sbFile.append("<smallworld_log>");
			BufferedReader br = new BufferedReader(new FileReader(logPath));
			try
			{
				String inputLine = br.readLine();
				while (inputLine != null)
				{
					// Stuff the contents of the SW log file (bar the XML header)
					if (!inputLine.startsWith("<?xml"))
						sbFile.append(inputLine + "\n");
					inputLine = br.readLine();
				}
			}
			finally
			{
				br.close();
			}
			// Terminate the XML elements cleanly
			sbFile.append("</smallworld_log>");
			SAXBuilder parser = new SAXBuilder();
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document docLog = parser.build(new StringReader(sbFile.toString()));
			Iterator itLogElements = docLog.getRootElement().getChildren("log").iterator();
			while (itLogElements.hasNext())
			{
				Element logElement = (Element)itLogElements.next();
				String msg = null;
				String trace = null;
				
				// Get the request id attribute
				String rID = logElement.getAttributeValue("request_id");
				if (requestID != null && !requestID.equals("") && rID != null && !rID.equals(""))
				{
					if (!requestID.equals(rID))
						continue;
				}
				// Get the date/time attribute string
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				Date time = sdf.parse(logElement.getAttributeValue("time"));
				if ((startDate != null && time.before(startDate)) || (endDate != null && time.after(endDate)))
					continue;
				
				// Get the error level attribute
				Level lev = Level.toLevel(logElement.getAttributeValue("level"));
				// Get the service provider
				String svc = logElement.getAttributeValue("service_provider");
				// Get the method
				String method = logElement.getAttributeValue("method");
				// Get the log message
				Element messageElement = logElement.getChild("message");
				if (messageElement != null)
					msg = messageElement.getText();
				// Get the traceback
				Element traceElement = logElement.getChild("traceback");
				if (traceElement != null)
					trace = traceElement.getText();
				LogEntry leNew = new LogEntry(time, lev, rID, msg, trace, svc, method);
				entries.add(leNew);
			}
			return entries;
		}
		catch (Exception e)
		{
			log.error(MessageFormat.format(res.getString("SmallworldConnection_015"), this.hostName, this.portNo, logPath));
			return entries;		
		}
	}

	/**
	 * Returns the port no of the smallworld service connected to.
	 * 
	 * @return
	 */
	public int getPort()
	{
		return portNo;
	}
	
	public ServerState getServerState()
	{
		return serverState;
	}

	/**
	 * Returns a string representing the current status of the server in a
	 * format that is suitable for output to the screen.
	 * 
	 * @return A <code>String</code> representing the status of this
	 *         <code>SmallworldConnection</code>.
	 */
	public String getStatus()
	{
		String strStatus = "";

		switch (this.serverState)
		{
			case STOPPED :
				strStatus = res.getString("SmallworldConnection_002");
				break;

			case STARTING :
				strStatus = res.getString("SmallworldConnection_003");
				break;

			case STOPPING :
				strStatus = res.getString("SmallworldConnection_004");
				break;

			case STARTED :
				strStatus = res.getString("SmallworldConnection_005");
				break;

			default :
				strStatus = res.getString("SmallworldConnection_006");
				break;
		}

		return strStatus;
	}

	/**
	 * Will return true if the server is marked to be started automatically.
	 * 
	 * @return
	 */
	public boolean isAutoStart()
	{
		return this.autoStart;
	}

	/**
	 * Indicates that this server is ready to be started by the agent. The
	 * state changes as soon as a startup attempt is made.
	 * 
	 * @return true if ready
	 */
	public boolean isReadyToStart()
	{
		return this.serverState == ServerState.READY_TO_START;
	}

	/**
	 * State property query.
	 * 
	 * @return true if started
	 */
	public boolean isStarted()
	{
		return this.serverState == ServerState.STARTED;
	}

	/**
	 * State property query.
	 * 
	 * @return true if starting
	 */
	public boolean isStarting()
	{
		return this.serverState == ServerState.STARTING;
	}

	/**
	 * State property query.
	 * 
	 * @return true if stopped
	 */
	public boolean isStopped()
	{
		return this.serverState == ServerState.STOPPED;
	}

	/**
	 * State property query.
	 * 
	 * @return true when stopping
	 */
	public boolean isStopping()
	{
		return this.serverState == ServerState.STOPPING;
	}

	/**
	 * Called by the parent agent as the agent class is shutting down. Allows
	 * the server to clean itself up if necessary.
	 */
	public void onAgentShutdown()
	{
		if (this.isServerStarted() && !externalProcess)
		{
			log.info(MessageFormat.format(res.getString("SmallworldConnection_016"), Integer.valueOf(this.portNo)));
			// Stopped in the calling thread: the JVM halts once its shutdown hooks return
			stopServerAsync();
		}
	}

	/**
	 * Sends a given <code>ServiceRequest</code>. to the connected server and
	 * returning a <code>ServiceResponse</code> from that server.
	 * 
	 * @param sr
	 * @return
	 * @throws Exception 
	 */
	public synchronized ServiceResponse sendMessage(ServiceRequest sr, int timeout)
		throws Exception
	{
		try
		{
			mc.setTimeout(timeout);
			return (ServiceResponse) mc.sendReceive(sr);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Sets the state of the current server to ready to start.
	 */
	public synchronized void setReadyToStart()
	{
		this.serverState = ServerState.READY_TO_START;
	}

	/**
	 * Sets the value of serverStarted.
	 */
	public synchronized void setServerStarted(Boolean value)
	{
		this.serverStarted = value;
	}

	/**
	 * Tries to connect to the server specified by the <code>SmallworldConnection</code> 
	 * and if that fails start the service. This is done in a separate thread, so this
	 * call returns immediately. Once complete the status will be set to either
	 * <code>STARTED</code> or <code>STOPPED</code>
	 */
	public void startConnection()
	{
		Thread thread = new Thread()
		{
			@Override public void run()
			{
				startConnectionAsync();
			}
		};
		thread.start();
	}
	
	/**
	 * The private method that does the work that <code>startConnection</code>  
	 * spawns a thread to deliver asynchronously.
	 */
	private void  startConnectionAsync()
	{	
		if(isStopping()) //blocks the connection if it has been marked as stopping.
			return;
		
		if (!this.createEISLink())
		{
			if(!this.startServer())
			{
				serverState = ServerState.STOPPED;
				return;
			}
			
			// Attempt to establish a link to the newly started server. If the 
			// startServer() call has returned true then there must be a server 
			// starting. There should therefore be no chance of hanging the agent
			// here, unless this server is never going to start.
			while (!this.createEISLink())
			{
				if(isStopping())
					break;
				
				try
				{
					Thread.sleep(SERVER_CONNECTION_SLEEP_TIME);
				}
				catch (Exception e)
				{
					// Ignore this and keep trying.
				}
			}
				
				
			if(!(isStopping() || isStopped())) // A request to stop the connection while retrying would set these true;
			{
				serverState = ServerState.STARTED;
				externalProcess = false;
			}
		}
		else // Since the server was already running the agent has not started this process.
		{
			this.serverState = ServerState.STARTED;
			externalProcess = true;
			// Mark the server as started; as an external process it is left
			// running when the agent shuts down.
			
			this.setServerStarted(true);
			
			//we need to hearbeat the connection
			Thread hb = new Thread(new SmallworldHeartbeatThread(), "Smallworld Heartbeat Thread (port" + portNo + ")");
			hb.start();
			
			log.info(MessageFormat.format(res.getString("SmallworldConnection_007"), Integer.valueOf(this.portNo)));
		}

		if(serverState == ServerState.STARTED )
		{
			// send the notification to the agent that the server has started.
			this.parent.getServerState().setConnectionState(this.portNo, ConnectionState.ONLINE);
			try
			{
				AgentMessage mReply = new AgentMessage(AgentMessageCommand.SERVER_STARTED);
				mReply.setHostname(this.hostName);
				mReply.setPort(this.portNo);
				this.parent.publishEvent(mReply);
				log.info(MessageFormat.format(res.getString("SmallworldConnection_008"), Integer.valueOf(this.portNo)));
	
				log.info(res.getString("GSSAgent_013"));
				
				
			}
			catch (Exception e)
			{
				log.error(res.getString("GSSAgent_015"));
			}
			
			// Now get the location of the Smallworld log file so that logging info can be retrieved.
			ServiceRequest srLog = new ServiceRequest("service");
			ServiceCall scLog = new ServiceCall(LOG_SERVICE_REQUEST);
			srLog.addServiceCall(scLog);
			try
			{
				ServiceResponse srspLog = this.sendMessage(srLog, 0);
				logPath = (String)srspLog.getServiceCallResponse(LOG_SERVICE_REQUEST).getData("log_file_name");
				log.info(MessageFormat.format(res.getString("SmallworldConnection_017"), logPath));
			}
			catch (Exception e)
			{
				log.error(MessageFormat.format(res.getString("SmallworldConnection_014"), this.hostName, this.portNo));
			}			
		}
	}

	/**
	 * Attempts to start the service for this connections. If the start is
	 * successful then a flag in this <code>SmallworldConnection</code> is
	 * updated to reflect the fact that the process is running. A value of false
	 * is returned in the case that the process was not started.
	 * 
	 * The process is launched with the <code>-serf_port</code> parameter
	 * appended to the command line.
	 * 
	 * @return true if the server is immediately started
	 */
	public boolean startServer()
	{
		if (this.isServerStarted())
			return true;

		log.info(res.getString("SmallworldConnection_009"));
		this.serverState = ServerState.STARTING;
		try
		{
			File dWorkingDir = new File(workingDir);
			if(dWorkingDir.isDirectory() == false)
			{
				throw new AgentException(MessageFormat.format(res.getString("GSSAgent_019"), workingDir));
			}
			
			String locCmdLine = cmdLine + " -serf_port " + portNo;
			
			log.info(MessageFormat.format(res.getString("SmallworldConnection_010"), locCmdLine));
			
			pServerProcess = Runtime.getRuntime().exec(locCmdLine, null, dWorkingDir);
        	loggerOut = new SmallworldOutputLoggerThread(pServerProcess.getInputStream(), "[stdin]");
        	loggerErr = new SmallworldOutputLoggerThread(pServerProcess.getErrorStream(), "[stderr]");
        	loggerOut.startLogging("[stdin]");
        	loggerErr.startLogging("[stderr]");
			
			// Send start up string to the output stream to get the server started.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(pServerProcess.getOutputStream()));
			bw.write("startup()\n$\n");
			bw.flush();
			this.setServerStarted(true);
			return true;
		}
		catch (Exception e)
		{
			this.setServerStarted(false);
			log.info(res.getString("SmallworldConnection_011"), e);
		}
		return false;
	}

	/**
	 * Stops the connection to the server.
	 */
	public void stopConnection()
	{
			stopServer();
	}

	/**
	 * Stops the actually Smallworld process if autoStart = true.
	 * This call forces the server into a stopping state and fires off a quit() service message, which
	 * will be the last message the process will get from this agent.
	 */
	public void stopServer()
	{
		Thread thread = new Thread()
		{
			@Override public void run()
			{
				stopServerAsync();
			}
		};
		thread.start();
	}

	/**
	 * The Private method that does the work that <code>stopServer</code> 
	 * spawns a thread to run asynchronously. It holds this connection's lock, so a restart's
	 * setReadyToStart() comes wholly before or after it and is not overwritten by STOPPING.
	 */
	private synchronized void stopServerAsync()
	{
		if (this.serverState == ServerState.STARTED)
		{
			log.info(MessageFormat.format(res.getString("SmallworldConnection_012"), Integer.valueOf(this.portNo)));
			this.serverState = ServerState.STOPPING;
			
			ServiceRequest srQuit = new ServiceRequest("service");
			ServiceCall scQuit = new ServiceCall("quit");
			srQuit.addServiceCall(scQuit);
			try
			{
				mc.sendReceive(srQuit);
			}
			catch (Exception e)
			{
				//realistically not going to get a response from this so just means were gone.
			}
			finally
			{
				this.destroyEISLink();
			}
		}
		
		if (this.isServerStarted() && !externalProcess)
		{
			try
			{
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(pServerProcess.getOutputStream()));
				bw.write("quit()\n$\n");
				bw.flush();
			}
			catch (Exception e)
			{
				//we don't mind if this errors
			}
		}
		if (loggerErr != null)
			loggerErr.close();
		if (loggerOut != null)
			loggerOut.close();
	}

	/**
	 * Returns a string used to identify the instance of this
	 * <code>SmallworldConnection</code>.
	 * 
	 * @return
	 */
	@Override
	public String toString()
	{
		return " (" + this.hostName + ":" + this.portNo + ") ";
	}

	/**
	 * Called by the heartbeat and process logger threads when the server
	 * process stops or the connection is lost.
	 */
	synchronized void onServerStopped()
	{
		if (this.serverStarted.equals(Boolean.TRUE))
		{
			this.setServerStarted(Boolean.FALSE);
			if (this.serverState.equals(ServerState.STOPPING))
			{
				this.serverState = ServerState.STOPPED;
			}
			else
			{
				this.serverState = ServerState.READY_TO_START;	
			}
			
			log.info(MessageFormat.format(res.getString("GSSAgent_020"), Integer.valueOf(this.getPort())));
			this.parent.onServerStopped(this.portNo);
		}
	}

	/**
	 * Gets the current value of the <code>serverStarted</code> flag and
	 * returns a <code>boolean</code> to represent it.
	 * 
	 * @return
	 */
	private boolean isServerStarted()
	{
		boolean blnResult = false;
		synchronized (serverStarted)
		{
			blnResult = this.serverStarted.equals(Boolean.TRUE);
		}
		
		return blnResult;
	}

	/**
	 * Replaces any environment variables (wrapped in %) with their values.
	 * 
	 * @param cmd
	 * 			the command line to inspect
	 * @return the modifed original command line.
	 */
	private String replaceCommandLineTokens(String cmd)
	{
		String result = cmd;

		while (result.indexOf("%") != -1)
		{
			try
			{
				int startIndex = result.indexOf("%");
				//catch the original "%" 
				if (startIndex == result.length())
					continue;
				
				int nextIndex = result.indexOf("%", startIndex + 1);
				//catch the end "%"
				if (nextIndex != -1)
				{
					String envvar = result.substring(startIndex + 1, nextIndex);
					result = result.replace("%" + envvar + "%", System.getenv(envvar));
				}
				else
					break;
			}
			catch (Exception e)
			{
				// Ignore any error and fall out, e.g. an undefined environment variable.
				break;
			}
		}

		return result;
	}

	/**
	 * Private class responsible for passing a smallworld XML encoded heart beat
	 * request to a connected smallworld process so that the session with the
	 * process is kept active and a lost connection is detected.
	 */
	private class SmallworldHeartbeatThread implements Runnable
	{
		@Override public void run()
		{
			boolean isStopped = false;
			while (!isStopped)
			{
				try
				{
					ServiceRequest srHeartbeat = new ServiceRequest("service");
					mc.sendReceive(srHeartbeat);
				}
				catch (SerfException se)
				{
					onServerStopped();
					isStopped = true;
					break;
				}			
				catch (AcptException e)
				{
					onServerStopped();
					isStopped = true;
					break;
				}

				if (!mc.isConnected())
				{
					onServerStopped();
					isStopped = true;
					break;
				}

				try
				{
					Thread.sleep(serverHeartbeat);
				}
				catch (InterruptedException e)
				{
					// masked -- this isn't important.
				}
			}

		}

	}
    
	/**
	 * Responsible for reading the output of the server process and writing
	 * it to the logger.
	 */
    private class SmallworldOutputLoggerThread implements Runnable
    {
    	private BufferedReader in;
    	private String id;
    	private Thread logThread;
    	
        /**
         * Create and initialise a Stream Gobbler
         * @param stream the piped stream from the process
         * @param loggingHint indicates source eg. System.out, System.err
         */
        public SmallworldOutputLoggerThread(InputStream stream, String loggingHint)
        {
           id = getHostname() + ":" + getPort();
           in = new BufferedReader(new InputStreamReader(stream));
        }
        
        /**
         * Start a new thread to read and output the InputStream to the logger
         * @param name the specific name of the thread to be started.
         */
        public void startLogging(String name)
        {
        	logThread = new Thread(this, "Smallworld Process Logger (" + id + ") " + name);
        	
        	logThread.start();
        }
        
        /**
         * Attempt to interrupt the log thread that is in progress.
         */
        public void close()
        {
            try
	        {
	        	if (logThread != null)
	        		logThread.interrupt();
	        }
	        catch (Exception e)
	        {
	        	//Ignore as this is only called for proper shutdown
	        }
        }
        
        public void run()
        {
           boolean running = true;
           
           String line = "";
       
           while (running)
           {
              try
              {
                 if (running)
                 {
                	if(in.ready() == false)
                	{
                		// A pipe at its end is never ready: the stream has closed once the process has gone
                		if (!pServerProcess.isAlive())
                			break;
                 		Thread.sleep(100);
                 		continue;
                	}
                	
                    line = in.readLine();
                    if(line == null)
                    	throw new NullPointerException();
                    log.info(id + "> " + line);
                 }
              }
              catch (Exception e)
              {
                 running = false;
              }
           }
           
           onServerStopped();
        }        
    }
}
