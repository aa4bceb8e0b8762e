package com.ibm.daml.jndi;

import com.ibm.daml.model.Response;
import com.ibm.itimagent.BoundedBuffer;
import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import javax.naming.NamingException;

/**
 * This class represents a repository for Objects resulting from a
 * context search operation.  Objects that can be put and removed from
 * this class are Binding objects or Exception objects, resulting from
 * a context search operation.
 *
 */
class DAMLContextSearchResponseStore
{
	/**
	 * The default size (maximum number of objects) that the store
	 * can contain at any one time.
	 */
	public final static int DEFAULT_MAX_SIZE = 100;
	private static final String NO_RESPONSE_FOUND = "com.ibm.daml.jndi.DAMLContextSearchResponseStore.NO_RESPONSE_FOUND"; //$NON-NLS-1$
	private static final String NO_RESPONSE_CODE_FOUND = "com.ibm.daml.jndi.DAMLContextSearchResponseStore.NO_RESPONSE_CODE_FOUND"; //$NON-NLS-1$
	/**
	 * Marks end of data. get() compares by reference, so only this exact constant ends the stream;
	 * an equal string built elsewhere would be returned as data.
	 */
	private static final String STORE_EOF = "*EOF";
	//Any synchronization that's necessary is provided by the bounded buffer
	private BoundedBuffer store;
	private final int capacity; //the number of entries to store at any one time
	//Once cancelled, the store is no longer operational
	private boolean bCancelled = false;
	/**
	 * Volatile because get() and put() read it without a lock, and it is set by the consumer
	 * thread but checked by producers.
	 */
	private volatile boolean searchRespDone;

	/**
	 * Intended to create a storage of the default size.  The
	 * synchronization (if any) in this implementation is provided by
	 * the bounded buffer.
	 */
	DAMLContextSearchResponseStore()
	{
		this( DEFAULT_MAX_SIZE );
	}

	/**
	 * This is the constructor that is used to
	 * set the size of the storage. 
	 *
	 * @param capacity   the size of the storage     */
	DAMLContextSearchResponseStore( int capacity )
	{
		this.capacity = capacity;
		//The boundedBuffer class is used as the storage
		store = new BoundedBuffer(capacity);
		searchRespDone = false;
	}

	/**
	 * This method is intended to retrieve either a Binding object
	 * or an Exception object that has been replied to a Context
	 * search operation. If none is available, this call will
	 * block until either one is available, or until the store
	 * has been cancelled with the <code>setCancelled</code> method.
	 * 
	 * If there is EOF then null is returned, also for all later calls.
	 * If the object that is retrieved at the head of the storage is
	 * an exception, then it is re-thrown. If it is an exception but not
	 * a NamingException, then it will be wrapped in a DAMLNamingException.
	 * Once this call has returned the object at the head
	 * of the store, the store should cease to contain that object.
	 *
	 * @throws javax.naming.NamingException the exception at the head of the storage
	 * @return a Binding object from the store, or null once
	 *		   EOF has been reached
	 */
	Object get() throws NamingException
	{
		if (searchRespDone)
		{
			return null;
		}
		Object response = null;
		try{ // try to take from store
			// data in the form of a java.naming.Binding or an Exception will be placed into the store or the *EOF sring
			response = store.take();  // blocking call
				// Reference comparison: only the STORE_EOF constant itself marks the end of data.
				if(response == STORE_EOF ){
					// prevent the possibility of future take() calls to block forever.  
					// All further calls to here will return null without consuming from the buffer
					searchRespDone = true;
					// EOF is never handed back as data; the caller sees null, and so does every
					// later call without touching the buffer.
					response = null;
				}
		}catch (InterruptedException ie)
		{ // we will return the InterruptedException as the response.
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "get", "returning caught InterruptedException");
			// The interrupt is turned into a response so it goes out through the same exception
			// path below, wrapped in a DAMLNamingException.
			response = ie;
		} 

		if (response instanceof Exception) {
			// re-throw pending exception
			Exception e = (Exception)response;
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "get",
                    "re-throwing pending exception (current store size = " +
                    store.size() + "): " + e.getMessage());

			if (e instanceof NamingException) {
				throw (NamingException)e;
			}

			// Non-naming exceptions, including the InterruptedException above, are wrapped so
			// callers only ever have to handle NamingException.
			throw new DAMLNamingException(e.getMessage(), e);
		}
		return response;
	}

	/**
	 * This method is intended to add an object to the store. This method 
	 * would most likely be called in response to receipt of a 
	 * Binding object, or an Exception being detected.
	 *
	 * @param   response   represents the value of the, most likely Binding object, to this store
	 */
	void put(Object response)
	{
		// do not put the data into the storage buffer if we're cancelled or done
		if (searchRespDone || bCancelled) { 
			// Once done or cancelled, data is dropped quietly, so a producer never blocks on a
			// buffer nobody will drain.
			return;
		} 
		try {
			store.put(response);
		}catch (InterruptedException ie)
		{
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "put", "re-raising caught InterruptedException");
			// Restores the interrupt flag for the caller; the response being put is lost.
			Thread.currentThread().interrupt();
		}
		return;
	}

	/**
	 * The store will be marked in a cancelled state and the underlying
	 * buffer is closed.
	 * No further data will be put into the store after this method has been
	 * invoked. Any thread waiting in the get blocking call will be woken up.
	 */
	synchronized void setCancelled()
	{
		bCancelled = true; // data is no longer welcome in the store
		// Closing the buffer wakes any consumer blocked in take(); what that consumer then gets
		// depends on BoundedBuffer.
		store.close(); // some gets may be blocked - so wake them up and get their own exceptions
	}

	/**
	 * Has this class been cancelled.  This query has no modification
	 * of state.
	 *
	 * @return   true if this class has been cancelled, false otherwise
	 */
	boolean isCancelled()
	{
		return bCancelled;
	}

	/**
	 * Logs the metrics of the underlying buffer.
	 */
	void logMetrics() {
		store.logMetrics(); // delegate to BoundedBuffer logMetrics()
	}

	// To take the response of a finished search operation, and place the results into the
	// search store.
	void setLdapResponse(Response response) {
		DAMLNamingException dne = null; // initialize -- assume good response until we know otherwise
		if (response == null) {
            Logger.getInstance().logText(Level.DEBUG_MID, this, "setLdapResponse", "null response");
			// Both a missing response and a missing result code become exceptions in the store, so
			// the consumer sees a failure rather than waiting for data.
			dne = new DAMLNamingException(NO_RESPONSE_FOUND, new Object[0]);
		}
		else {
			String resultCode = response.getResultCode();
			Logger.getInstance().logText(Level.DEBUG_MID, this, "setLdapResponse", "resultCode = " + resultCode);
			if (resultCode == null) {
				dne = new DAMLNamingException(NO_RESPONSE_CODE_FOUND, new Object[0]);
			}
			else if (resultCode.equals("failure")) {  //some kind of failure occurred
				dne = new DAMLNamingException(response.getErrMessage(),new Object[0]);
			}
		}

		//store the exception (if any) so that get() re-throws it.
		if (dne != null) put(dne);
	}

	/**
	 * The exception is queued in order with the data, so get() throws it only after any bindings
	 * put before it.
	 */
	void storeParsingException(Exception e) {
		put(e);
	}

	/**
	 * This method is called to put a token to indicate to the client that there is no more data.  
	 * This should be the last data that will ever be put in this store.
	 */
	synchronized void setLastDataReceived() {	
		// Must be the last put; anything queued after it is never read, because get() stops taking
		// once EOF is seen.
		put(STORE_EOF);
	}

	/**
	  * This method is intended to determine if more data may still be
		*  retrieved from this store with <code>get()</code>.  Even if this
		*  method returns true, the <code>get</code> method may still block
		*  until there is data available.
		* @return   false once EOF has been retrieved from this store, true otherwise
		*/
	boolean hasMore() throws NamingException
	{
		// Stays true until a consumer has actually taken EOF, even if EOF is already queued.
		return !searchRespDone;
	}

}
