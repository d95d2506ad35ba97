/*
 * Demo components the container tests wire; each method appends a marker to the shared Calls.log
 * so tests can compare the order of binds, activations and events.
 */
package demo

import org.osgi.service.event.{Event, EventAdmin, EventHandler}

import scala.collection.mutable.ArrayBuffer

// Components of the test project; each records what the container does to it.
object Calls {
  val log = ArrayBuffer[String]()
}

trait Clock

class SystemClock extends Clock

trait Greeting

class Hello extends Greeting

class Hi extends Greeting

class App {
  def setClock(clock: Clock): Unit = Calls.log += "clock"
  /**
   * Logs the simple class name, so binding Hello then Hi gives those two entries.
   */
  def addGreeting(greeting: Greeting): Unit = Calls.log += greeting.getClass.getSimpleName
  def start(): Unit = Calls.log += "start"
}

class Ping {
  def setPong(pong: Pong): Unit = Calls.log += "pong"
  def start(): Unit = Calls.log += "start"
}

class Pong {
  def setPing(ping: Ping): Unit = Calls.log += "ping"
}

class Poster {
  /**
   * Null until the container binds an EventAdmin; start posts through it.
   */
  private var events: EventAdmin = _
  def setEventAdmin(eventAdmin: EventAdmin): Unit = events = eventAdmin
  def start(): Unit = events.postEvent(new Event("demo/greeted", new java.util.HashMap[String, AnyRef]))
}

class Handler extends EventHandler {
  def handleEvent(event: Event): Unit = Calls.log += s"${ getClass.getSimpleName } ${ event.getTopic }"
}

class OtherHandler extends Handler
