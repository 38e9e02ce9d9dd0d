package javaclient;

/**
 * <p>The PollingChannel interface defines polling functionality for channels following a polling
 * contract.
 */
public interface PollingChannel
{
    /**
     * The number of milliseconds to wait between polling sessions
     * 
     * @return the polling interval
     */
    public int getPollingIntervalMillis();
    
	/**
	 * Set the number of milliseconds to wait between polling sessions
	 * 
	 * @param value the polling interval
	 */
	public void setPollingIntervalMillis(int value);	
		
	/**
	 * <p>Signals if a channel is in polled communication mode.</p>
	 * 
	 * 
	 * @return true if polling
	 * 
	 * @see #incrementPollingUseCount()
	 * @see #decrementPollingUseCount()
	 */
	public boolean isPolling();
	
	/**
	 * <p>Call when a channel can serve as the polling basis for another channel.</p>
	 * 
	 * 
	 * @see #isPolling
	 */
	public void incrementPollingUseCount();
	
	/**
	 * <p>Call when a channel is no longer the polling basis for another channel.</p>
	 * 
	 * 
	 * @see #isPolling
	 */
	public void decrementPollingUseCount();
}
