package com.galtador.mde.melody.collab.log.bridge;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogLevel;
import org.osgi.service.log.LogListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge between the OSGi LogListener interface and SLF4J.
 * 
 * The service reference (if existing) is dumped in the log event message.
 * 
 * When available, origin bundle is also used as the Logger name,
 * so the logging configuration can be overridden per bundle.
 *
 */
class LogListenerBridge implements LogListener {

    // SLF4J Logger for this class
    private final static Logger logger = LoggerFactory.getLogger(Activator.PLUGIN_ID);

    /* (non-Javadoc)
     * @see org.osgi.service.log.LogListener#logged(org.osgi.service.log.LogEntry)
     */
    @Override
    public void logged(LogEntry entry) {
        
        // The bundle may be null. Such entries go to the PLUGIN_ID + ".osgi_generic" logger.
        Bundle entryBundle = entry.getBundle();
        
        String entryBundleName =
        		entryBundle == null ? null : entryBundle.getSymbolicName();
        
        String entryMessage = entry.getMessage();
        
        long entryTime = entry.getTime();
        
        ServiceReference<?>  entryService = entry.getServiceReference();
        String entryServiceName = entryService == null ? null : entryService.toString();
        
        LogLevel entryLogLevel = entry.getLogLevel();
        
        Throwable entryException = entry.getException();
        
        // This echo uses the bridge's own logger, so it is switched on separately from the
        // per-bundle loggers.
        if (logger.isDebugEnabled()) {
        	if (entryServiceName != null) {
        		logger.debug("logged from Bundle [{}] with message [{}] time [{}] - ServiceReference [{}]",
        				entryBundleName, entryMessage, entryTime, entryServiceName);
        	}
        	else {
        		logger.debug("logged from Bundle [{}] with message [{}] time [{}]",
        				entryBundleName, entryMessage, entryTime);
        	}
        }
        
        Logger entryLogger; 
        if (entryBundleName != null) {
        	// A bundle with symbolic name "org.example.core" logs under logger "org.example.core",
        	// so its level can be set per bundle.
        	entryLogger = LoggerFactory.getLogger(entryBundleName);
        }
        else {
        	entryLogger = LoggerFactory.getLogger(Activator.PLUGIN_ID+".osgi_generic");
        }
        
		String finalMessage;
		
        if (entryServiceName != null) {
        	// With service text S and message "started", this gives "Service: S - started". A null
        	// message becomes "Service: S - null".
        	finalMessage = String.format("Service: %1$s - %2$s", entryServiceName, entryMessage);
        }
        else {
        	finalMessage = entryMessage;
        }
        logLogEntry(entryLogger, entryLogLevel, finalMessage, entryException);
    }

    /**
     * Logs the OSGi style message and stacktrace on the given SLF4J logger
     */
    private static void logLogEntry(Logger logger, LogLevel level, String message, Throwable e) {
    	// Note: AUDIT is logged at info level
    	if (e == null) {
	        // The level must be non-null. The default branch maps every level not listed to info.
	        switch (level) {
	        case ERROR:
	            logger.error(message);
	            break;
	        case WARN:
	            logger.warn(message);
	            break;
	        case DEBUG:
	            logger.debug(message);
	            break;
	        case TRACE:
	            logger.trace(message);
	            break;
	        case INFO:
	        default:
	            logger.info(message);
	            break;
	        }
    	}
    	else {
	        // With a throwable, the two-argument overloads are used so the stack trace is logged
	        // too.
	        switch (level) {
	        case ERROR:
	            logger.error(message, e);
	            break;
	        case WARN:
	            logger.warn(message, e);
	            break;
	        case DEBUG:
	            logger.debug(message, e);
	            break;
	        case TRACE:
	            logger.trace(message, e);
	            break;
	        case INFO:
	        default:
	            logger.info(message, e);
	            break;
	        }
    	}
	}
}
