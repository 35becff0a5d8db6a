/*
 * Runs the server end of a Bluetooth L2CAP session. run executes on the thread that
 * BTSession.start creates: it makes the device discoverable, opens a service notifier, blocks
 * until one client connects, then closes the notifier. mode goes 0, then 1 during device setup, 2
 * once the notifier is open, 3 while waiting in acceptAndOpen and 4 when connected. Each failure
 * returns mode to 0 and sends the listener a status code: 3 for setup, 4 for accept. disconnect
 * closes the notifier, closes a connected client and resets mode to 0.
 */
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class BTServer extends BTSession
{
  /**
   * Set by a successful setupService and cleared by closeNotifier; setupService opens a new one
   * only while this is null.
   */
  private L2CAPConnectionNotifier notifier;
    
  public BTServer (final BluetoothProtocol listener_in, final String service_uuid_in, final int packet_size_in) 
  {
    super (listener_in, service_uuid_in, packet_size_in);
    
    mode = 0;
    notifier = null;
    connection = null;
  }
     
  public final void disconnect ()
  {
	    
	    new StringBuffer().append("Toolbox_BTMultiplayerServer.disconnect() mode = ").append(mode).toString();
	    // The notifier is closed before disconnectClient runs. acceptClient holds this object's
	    // lock while blocked in acceptAndOpen, so the synchronized disconnectClient must wait
	    // until that call returns.
	    closeNotifier();
	    disconnectClient();
  }
     
  private void closeNotifier ()
  {
    if (notifier != null) 
    {
      try 
      {
        notifier.close();
        notifier = null;
      } 
      catch (Exception e) 
      {
	        new StringBuffer().append("Toolbox_BTMultiplayerServer.shutdownBTService() Exception: ").append(e).toString();
      }
    }
  }
  
  private synchronized void disconnectClient ()
  {
	    new StringBuffer().append("Toolbox_BTMultiplayerServer.disconnectClient() mode = ").append(mode).toString();
    
	    // Only a connected session (mode 4) closes its connection and reports status 1; any other
	    // mode is just reset to 0.
	    if (mode == 4) 
	    {
	      if (connection != null) 
	      {
	        try {connection.close();} catch (IOException e) {}
	      }
	      listener.handleStatus (1);
	    }
	    setMode (0);
  }
 
  private synchronized void setupService ()
  {
    if (mode != 0) 
    {
      listener.handleStatus (5);
      return;
    }
    
    if (notifier == null) 
    {
      setMode (1);
      
      LocalDevice btDevice;
      
      try 
      {
        btDevice = LocalDevice.getLocalDevice();
        btDevice.setDiscoverable (DiscoveryAgent.GIAC); // make bt visible
      } 
      catch (BluetoothStateException e) 
      {
        new StringBuffer().append("Toolbox_BTMultiplayerClient:setupBTService() Cannot setup device: ").append(e).toString();
	        setMode (0);
	        listener.handleStatus (3);
        return;
      }

      try 
      {
        // The URL uses the static UUID and MTU from the most recently constructed session, so mtu
        // 512 gives ReceiveMTU=512;TransmitMTU=512.
        notifier = (L2CAPConnectionNotifier) Connector.open ("btl2cap://localhost:" + serviceUuid + ";ReceiveMTU=" + mtu + ";TransmitMTU=" + mtu);
        setMode (2);
      } 
      catch (IOException e) 
      {
        setMode (0);
        notifier = null;
        new StringBuffer().append("Toolbox_BTMultiplayerClient:setupBTService() IOEx while starting service: ").append(e).toString();
	        listener.handleStatus (3);
      } 
      catch (SecurityException e) 
      {
        setMode (0);
        notifier = null;
        new StringBuffer().append("Toolbox_BTMultiplayerClient:setupBTService() SecEx while starting service: ").append(e).toString();
	        listener.handleStatus (3);
      }
    }
  }
     
  private synchronized void acceptClient ()
  {
    if (mode != 2) 
    {
      listener.handleStatus (5);
      return;
    }
    
    try 
    {
       connection= null;
       setMode (3);
       connection =  notifier.acceptAndOpen(); // this line blocks current thread
      
       if (connection != null) 
       {
         // receive allocates buffers of packetSize bytes, so buffer size follows the receive MTU
         // the connection reports rather than the requested mtu.
         packetSize = connection.getReceiveMTU();
         connection.getTransmitMTU();
         setMode (4);
         listener.handleStatus (0);
       } 
       else 
       {
         setMode (0);
         listener.handleStatus (4);
       }
    } 
    catch (IOException e) 
    {
       setMode (0);
       listener.handleStatus (4);
    }
  }
  
  public final void run() 
  {
    if (mode != 0) 
    {
       listener.handleStatus (5);
       return;
    }
    setupService();
    // A failed setup has reported status 3 and left mode 0, so there is nothing to accept.
    if (mode == 2) acceptClient();
    // The notifier is closed whether or not a client was accepted, so each run serves at most one
    // client; an accepted connection stays open.
    closeNotifier();
  }

  public final boolean isServer() 
  {
    return true;
  }
}
