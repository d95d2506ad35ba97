/*
 * Checks the container from outside: DSL-driven auto-wiring, headless start from test resource
 * folders, delivery of events posted during activation, and failures returned as Left, each read
 * from the shared Calls.log.
 */
package com.dravivo.container.boot

import demo._
import org.junit.Assert._
import org.junit.Test

class ContainerTest {
  import Container.ComponentDsl._

  implicit val classLoader: ClassLoader = getClass.getClassLoader

  private def startProject(name: String) = {
    // Calls.log is one global buffer, so each start clears it before the container runs.
    Calls.log.clear()
    Container.startHeadless(Seq(getClass.getResource(s"/$name/")), classLoader)
  }

  @Test def autoWireBindsReferencesThenActivates(): Unit = {
    Calls.log.clear()
    val result = Container.autoWire(List(
      "demo.App".instantiate().activate("start").refs("setClock", "addGreeting".optional().multi()),
      classOf[SystemClock], classOf[Hello], classOf[Hi]))
    assertEquals(Right(()), result)
    assertEquals(Seq("clock", "Hello", "Hi", "start"), Calls.log)
  }

  @Test def wiresEachComponentOnceThroughACycle(): Unit = {
    Calls.log.clear()
    Container.autoWire(List(
      "demo.Ping".instantiate().activate("start").refs("setPong"),
      "demo.Pong".instantiate().refs("setPing")))
    // Pong's setPing logs before Ping's setPong, and each setter runs once despite the cycle.
    assertEquals(Seq("ping", "pong", "start"), Calls.log)
  }

  @Test def startHeadlessWiresDescribedComponents(): Unit = {
    assertEquals(Right(()), startProject("project"))
    assertEquals(Seq("clock", "start"), Calls.log.take(2))
  }

  @Test def eventsPostedDuringActivationReachMatchingHandlersOnce(): Unit = {
    startProject("project")
    // Handler and OtherHandler log their own simple names, so this single entry means exactly one
    // delivery, to a Handler.
    assertEquals(Seq("Handler demo/greeted"), Calls.log.drop(2))
  }

  @Test def unstartableProjectsGiveLeft(): Unit = {
    assertEquals("Component demo.App has no provider of demo.Clock",
      startProject("missing-provider").left.get.getMessage)
    assertTrue(startProject("missing-class").left.get.isInstanceOf[ClassNotFoundException])
  }
}
