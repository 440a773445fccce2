/*
 * Routes logging to SLF4J while the bundle runs: start installs the SLF4J handler on the
 * java.util.logging root logger, then attaches a LogListenerBridge to the OSGi LogReaderService.
 * The static context must be set before the bridges start, because the tracker is built from it.
 * On stop, the listener is detached and the tracker closed before the context is cleared.
 */
package com.galtador.mde.melody.collab.log.bridge;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class Activator implements BundleActivator
{

  public static final String PLUGIN_ID = "com.galtador.mde.melody.collab.log.bridge"; //$NON-NLS-1$

  private static final Logger logger = LoggerFactory.getLogger(PLUGIN_ID);

  private static BundleContext context;

  static BundleContext getContext()
  {
    return context;
  }

  private ServiceTracker<LogReaderService, LogReaderService> logReaderServiceTracker;

  private LogListener logListener;


  /*
   * (non-Javadoc)
   * 
   * @see
   * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
   */
  public void start(BundleContext bundleContext) throws Exception
  {
    Activator.context = bundleContext;
    startJULBridge();
    startEclipseBridge();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
   */
  public void stop(BundleContext bundleContext) throws Exception
  {
    endEclipseBridge();
    Activator.context = null;
  }

  private void startJULBridge()
  {
    // Clearing the root logger's existing handlers first keeps each JUL record from being written
    // both by those handlers and through SLF4J.
    SLF4JBridgeHandler.removeHandlersForRootLogger();
    SLF4JBridgeHandler.install();
    logger.debug("SLF4JBridgeHandler started");
  }

  private void startEclipseBridge()
  {
    logReaderServiceTracker = new ServiceTracker<LogReaderService, LogReaderService>(context, LogReaderService.class, null);
    logReaderServiceTracker.open();
    // Only a service present at this moment is used; when there is none, logListener stays null
    // and stop skips its removal.
    LogReaderService logReaderService = logReaderServiceTracker.getService();
    if (logReaderService != null)
    {
      logListener = new LogListenerBridge();
      logReaderService.addLogListener(logListener);
    }
  }

  private void endEclipseBridge()
  {
    if (logListener != null)
    {
      // If the tracked service is gone by now, the listener reference is simply dropped.
      LogReaderService logReaderService = logReaderServiceTracker.getService();
      if (logReaderService != null)
      {
        logReaderService.removeLogListener(logListener);
      }
      logListener = null;
    }
    if (logReaderServiceTracker != null)
    {
      logReaderServiceTracker.close();
      logReaderServiceTracker = null;
    }
  }
}
