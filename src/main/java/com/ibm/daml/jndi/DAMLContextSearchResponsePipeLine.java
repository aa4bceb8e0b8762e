/*
 * Runs the search-response parse as a Runnable, so it can be handed to a separate thread while
 * entries reach the store. Exceptions from the parse are only logged. The parser's input is closed
 * in the finally block, and any Throwable raised while closing is logged, not rethrown.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

class DAMLContextSearchResponsePipeLine extends DAMLContextSearchResponseHandler
implements Runnable {
  
  DAMLContextSearchResponsePipeLine(InputStream socketInput,
				    DAMLContextSearchResponseStore storage) throws SAXException {
    super(socketInput, storage);
  }

  public void run() {
    try {
	doParse();
    } catch (IOException ie) {
	Logger.getInstance().logException(Level.DEBUG_MIN, this, "run", ie, null);
    } catch (SAXException se){
	Logger.getInstance().logException(Level.DEBUG_MIN, this, "run", se, null);
    } finally {
	// on exit, must close input stream
	try {
	    Logger.getInstance().logText(Level.DEBUG_MAX, this, "run", "closing input stream");
	    close();
	} catch (Throwable f) {
	    Logger.getInstance().logException(Level.DEBUG_MIN, this, "run", f, "closing input stream");
	}
    }

  }
  
}
