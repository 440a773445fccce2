/*
 * Tests that an Activator, started against an embedded OSGi framework, forwards java.util.logging
 * records and OSGi log entries to SLF4J, whose output is captured from System.err. One framework
 * is started per test class, and its LogService is shared by every test. Before each test, stderr
 * is redirected into a fresh buffer and the activator is started. After each test, the activator
 * is stopped. Assertions poll the buffer rather than checking once, so output that arrives shortly
 * after the call is still seen.
 */
package com.galtador.mde.melody.collab.log.bridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogLevel;
import org.osgi.service.log.LogService;
import org.osgi.service.log.Logger;

public class ActivatorTest
{

  private static Framework framework;

  private static ServiceReference<LogService> logReference;

  private static LogService log;

  /**
   * JUnit 4 creates a new instance per test, so each test reads only the output written since its
   * own redirect.
   */
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  private final Activator activator = new Activator();

  @BeforeClass
  public static void startFramework() throws Exception
  {
    // Set before the framework starts so that TRACE and DEBUG lines reach the buffer.
    System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "trace");
    // Uses the first FrameworkFactory on the classpath. Storage under target/osgi is cleaned on
    // first init, so bundle state from earlier runs is not reused, and the log admin level is
    // raised to TRACE.
    framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
        Constants.FRAMEWORK_STORAGE, "target/osgi", Constants.FRAMEWORK_STORAGE_CLEAN,
        Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT, "org.osgi.service.log.admin.loglevel", "TRACE"));
    framework.start();
    BundleContext context = framework.getBundleContext();
    logReference = context.getServiceReference(LogService.class);
    log = context.getService(logReference);
  }

  @Before
  public void start() throws Exception
  {
    // Autoflush pushes each printed line into the buffer as soon as it is written.
    System.setErr(new PrintStream(err, true));
    activator.start(framework.getBundleContext());
  }

  @After
  public void stop() throws Exception
  {
    activator.stop(framework.getBundleContext());
  }

  private String assertLogged(String text) throws InterruptedException
  {
    // Polls up to 100 times at 50 ms each, about 5 seconds. The buffer is then returned so callers
    // can also check what was not logged.
    for (int i = 0; i < 100 && !err.toString().contains(text); i++)
    {
      Thread.sleep(50);
    }
    assertTrue(err.toString(), err.toString().contains(text));
    return err.toString();
  }

  @Test
  public void julRecordsAreRoutedToSlf4j() throws Exception
  {
    java.util.logging.Logger.getLogger("jul.test").warning("jul record");
    assertLogged("WARN jul.test - jul record");
  }

  @Test
  public void logEntriesAreForwardedUnderTheOriginBundle() throws Exception
  {
    log.log(LogService.LOG_WARNING, "osgi entry");
    assertLogged("WARN org.eclipse.osgi - osgi entry");
    // The bridge also logs a DEBUG line under its own plugin id naming the origin bundle and the
    // message.
    assertLogged("DEBUG " + Activator.PLUGIN_ID + " - logged from Bundle [org.eclipse.osgi] with message [osgi entry]");
  }

  @Test
  public void stopEndsForwardingAndStartResumesIt() throws Exception
  {
    // The activator was already started by the @Before method. The @After method stops it again
    // after the restart.
    activator.stop(framework.getBundleContext());
    log.log(LogService.LOG_WARNING, "after stop");
    activator.start(framework.getBundleContext());
    log.log(LogService.LOG_WARNING, "after restart");
    assertFalse(assertLogged("WARN org.eclipse.osgi - after restart").contains("after stop"));
  }

  @Test
  public void levelsMapToSlf4jLevelsWithTheException() throws Exception
  {
    Logger logger = log.getLogger("test");
    // Each pair is a Logger method name and the SLF4J level expected for it. For example, audit is
    // expected at INFO.
    String[][] levels = {{"trace", "TRACE"}, {"debug", "DEBUG"}, {"info", "INFO"}, {"warn", "WARN"},
        {"error", "ERROR"}, {"audit", "INFO"}};
    for (String[] level : levels)
    {
      // Reflection calls, for example, warn(String) and then warn(String, Object) with an
      // exception. The exception's stack trace is expected on the line after the message.
      Logger.class.getMethod(level[0], String.class).invoke(logger, level[0] + " entry");
      Logger.class.getMethod(level[0], String.class, Object.class).invoke(logger, level[0] + " failure",
          new Exception("cause"));
      String prefix = level[1] + " org.eclipse.osgi - " + level[0];
      // The trailing separator checks that the message ends exactly there.
      assertLogged(prefix + " entry" + System.lineSeparator());
      assertLogged(prefix + " failure" + System.lineSeparator() + "java.lang.Exception: cause");
    }
  }

  @Test
  public void serviceReferenceIsNamedInTheMessage() throws Exception
  {
    log.log(logReference, LogService.LOG_ERROR, "service entry");
    assertLogged("ERROR org.eclipse.osgi - Service: " + logReference + " - service entry");
    assertLogged("] - ServiceReference [" + logReference + "]");
  }

  @Test
  public void entryWithoutBundleGoesToTheGenericLogger() throws Exception
  {
    // The proxy answers null for getBundle and every other method except level, message and time.
    // This forces the bridge onto its generic logger name.
    new LogListenerBridge().logged((LogEntry) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {LogEntry.class}, (proxy, method, args) -> switch (method.getName())
        {
          case "getLogLevel" -> LogLevel.INFO;
          case "getMessage" -> "no bundle";
          case "getTime" -> 0L;
          default -> null;
        }));
    assertLogged("INFO " + Activator.PLUGIN_ID + ".osgi_generic - no bundle");
  }
}
