import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * Client side of the Bluetooth session: looks for the service over L2CAP on cached, then
 * pre-known, then newly found devices, and opens one L2CAPConnection to the first match. Discovery
 * callbacks come in on another thread and wake the searching thread through wait/notifyAll on this
 * object.
 */
public final class BluetoothClient extends BTSession implements DiscoveryListener {
    
    private DiscoveryAgent discoveryAgent;
    private int maxServiceSearches, serviceSearchCount;
    private int[] serviceSearchIds;
    private ServiceRecord foundService;
    private Vector foundDevices;
    
    public BluetoothClient(BluetoothProtocol protocol, String serviceUuid, int mtu) {
    	super(protocol, serviceUuid, mtu);
        this.maxServiceSearches = 0;
        this.serviceSearchCount = 0;
        this.serviceSearchIds = null;
        this.foundService = null;
        this.foundDevices = null;
    }
    
    /**
     * Cancels the inquiry and any pending service searches before the link is closed. The listener
     * hears status 1 only when a connection was up, so calling this twice reports once.
     */
    public final void disconnect() {

        if(discoveryAgent != null) {
            discoveryAgent.cancelInquiry(this);
        }
        
        //
        //  Cancel any service search if neccessary
        //
        if (serviceSearchIds != null && discoveryAgent != null) {
            // A slot of -1 is free, so only real search ids get cancelled.
            for(int i=0;i<serviceSearchIds.length;i++) {
                if(serviceSearchIds[i] != -1) {
                    discoveryAgent.cancelServiceSearch(serviceSearchIds[i]);
                }
            }
        }
        
        //
        //  Close active connection
        //
        if(connected) {
            if(connection != null) {
                try {
                    connection.close();
                } catch(Exception e) {}

            }
            // Set even when close() throws, so the session never stays marked as connected.
            connected = false;
            
            //
            //  Inform listener
            //
            listener.handleStatus(1);
        }
    }
    
    /**
     * Gets the agent only once. If the local device can't be reached, the agent stays null and
     * run() reports status 2.
     */
    private void setupDiscoveryAgent() {
 
    	if(discoveryAgent == null) {

	        //
	        //  Get device
	        //
	        try {
	            discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
	        } catch(BluetoothStateException e) {
	            return;
	        } catch(Exception e) {
	            return;
	        }
	        
	            //
	            //  this would allocate space for parallel service searches if
	            //  we do more than 1 now we can increase this to allow for
	            //  more searches at one so we wont have to wait as
	            //  long to establish the connections but for now we 
	            //  will jut search 1 at a time
	            //
	            maxServiceSearches = 1;
	            // Each slot holds one running search id, or -1 when free. Its length caps how many
	            // searches may run at once.
	            serviceSearchIds = new int[maxServiceSearches];
	            for(int i=0;i<maxServiceSearches;i++) {
	                serviceSearchIds[i] = -1;
	            }
    	}
    }

    private void addServiceSearchId(int serviceSearchId) {
        
        // Leaves the id unrecorded when every slot is taken, so disconnect() could not cancel that
        // search.
        for(int i=0;i<serviceSearchIds.length;i++) {

            if(serviceSearchIds[i] == -1) {
                serviceSearchIds[i] = serviceSearchId;
                return;
            }
        }
    }
    
    private void removeServiceSearchId(int serviceSearchId) {
        
        for(int i=0;i<serviceSearchIds.length;i++) {
            if(serviceSearchIds[i] == serviceSearchId) {
                serviceSearchIds[i] = -1;
                return;
            }
        }
    }
    
    /**
     * Searches each device in turn and stops at the first found record. Returns true only once
     * foundService is set.
     */
    private boolean searchServices(RemoteDevice[] remoteDevices) {
        
        //
        //  Search for the game service over L2CAP
        //
        UUID[] uuids = new UUID[2];
        // The L2CAP protocol UUID, so only services reachable over L2CAP match.
        uuids[0] = new UUID(0x100L); // L2CAP protocol
        uuids[1] = new UUID(BTSession.serviceUuid, false);

        for(int i=0;i<remoteDevices.length;i++) {
            
            //
            //  Service already found?
            //
            if(foundService != null) {
                return true;
            }
            
            try {
                //
                //  Start a service search
                //
                
                int sid = discoveryAgent.searchServices(null, uuids, remoteDevices[i], this);

                //
                //  Add search id
                //
                addServiceSearchId(sid);
                
            } catch (BluetoothStateException e) {
                // No search started, so no completion will come: go on to the next device.
                continue;
            } catch(Exception e) {
                continue;
            }
            
            //
            //  Wait for service search to complete if we have max allocated
            //
            synchronized (this) {
            	// With maxServiceSearches at 1, each search blocks here until
            	// serviceSearchCompleted wakes the thread, so devices are queried one at a time.
            	serviceSearchCount++;

            	if(serviceSearchCount == maxServiceSearches) {
                    try {
                            this.wait();
                    } catch(Exception e) {}
            	}
            }
        }
        
        //
        //  Wait for service search to complete if there are any pending searches
        //
        while(serviceSearchCount > 0) {
            synchronized (this) {
                try {
                        this.wait();
                } catch(Exception e) {}
            }
        }        
        
        if(foundService != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the found record, or null when nothing turns up or there is no agent. Blocks the
     * calling thread through every search and the inquiry.
     */
    public final ServiceRecord searchService() {

    	if(discoveryAgent == null) {
    		return null;
    	}
        
        //
        //  Try cached devices first, then pre-known devices
        //
        RemoteDevice[] pairedDevices = null;
        // Cached and pre-known devices are tried first, which can skip a full inquiry.
        pairedDevices = discoveryAgent.retrieveDevices(DiscoveryAgent.CACHED);
        if(pairedDevices != null) {
            if(searchServices(pairedDevices)) {
            	return foundService;
            }
        }
        
        pairedDevices = discoveryAgent.retrieveDevices(DiscoveryAgent.PREKNOWN);
        if(pairedDevices != null) {
            if(searchServices(pairedDevices)) {
            	return foundService;
            }
        }
        
        try {
            
            //
            //  Perform Inquiry and wait until it completes
            //
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
            // inquiryCompleted wakes this wait. A BluetoothStateException from startInquiry falls
            // through to the search over any devices already collected.
            synchronized (this) {
                try {
                        this.wait();
                } catch(Exception e) {}
            }
            
        } catch(BluetoothStateException e) {
        } catch (Exception e) {
            return null;
        }
        
        //
        //  Find actual service with devices found during inquiry
        //
        if(foundDevices.size() > 0 ) {
            RemoteDevice[] devices = new RemoteDevice[foundDevices.size()];
            foundDevices.copyInto(devices);
            if(searchServices(devices)) {
            	return foundService;
            }
        }

        return null;
    }
    
    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        // 0x200 is the phone major device class
        if(deviceClass.getMajorDeviceClass() == 512) {
            foundDevices.addElement(remoteDevice);
        }
    }

    public final void serviceSearchCompleted(int searchId, int errorCode) {
        //
        //  Remove service search id
        //
        removeServiceSearchId(searchId);

        //
        //  Wake up any thread waiting for a search to finish
        //
        synchronized (this) {
            // Dropped under the same lock that searchServices raises it in.
            serviceSearchCount--;
            this.notifyAll();
        }
    }

    public final void servicesDiscovered(int searchId, ServiceRecord[] services) {
    	
    	// Keeps the first record. Later hits, or callbacks after the agent is gone, are ignored.
    	if(foundService != null || discoveryAgent == null) {
    		return;
    	}
        
        //
        //  Found service and store record
        //
        foundService = services[0];
        
        //
        //  Cancel service search for all search id's
        //
        for(int i=0;i<serviceSearchIds.length;i++) {
            if(serviceSearchIds[i] != -1) {
                discoveryAgent.cancelServiceSearch(serviceSearchIds[i]);
            }
        }
    }
    
    public final void inquiryCompleted(int discType) {
        synchronized (this) {
            try {
                this.notifyAll();
            } catch(Exception e) {}
        }
    }
    
    public final void connectServer() {
        ServiceRecord foundService2 = searchService();
        if(foundService2 != null) {
            // No authentication or encryption is asked for, and the master role is not required.
            String serviceUrl = foundService2.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            
            //  Append additional connection options, in this case receive and transmit MTU sizes
            StringBuffer urlBuffer = new StringBuffer();
            // Both MTUs are set to BTSession.mtu. For example, an mtu of 672 gives
            // ";ReceiveMTU=672;TransmitMTU=672".
            urlBuffer.append(serviceUrl).append(";ReceiveMTU=").append(BTSession.mtu);
            urlBuffer.append(";TransmitMTU=").append(BTSession.mtu);
            serviceUrl = urlBuffer.toString();
            
            connection = null;
            try {
                
                connection = (L2CAPConnection)Connector.open(serviceUrl);
                
                if(connection != null) {
                    // The MTU agreed on receive sets the packet size.
                    packetSize = connection.getReceiveMTU();
                    
                    connection.getTransmitMTU();
                    
                    connected = true;
                    // Status 0 means connected. On failure none is sent and connected stays false.
                    listener.handleStatus(0);
                } 
            } catch (BluetoothConnectionException e) {
            } catch (IOException e) {
            } catch( Exception e) {
                return;
            }
            
        } else {
            connected = false;
        }
        
    }
    
    public final boolean isServer() {
        return false;
    }
    
    public final void run() {

        // Clears the previous result and device list so a new run starts fresh.
        foundService = null;
        foundDevices = new Vector();
        
        setupDiscoveryAgent();
        if(discoveryAgent != null) {
        	connectServer();
        } else {
        	listener.handleStatus(2);
        }
    }
}
