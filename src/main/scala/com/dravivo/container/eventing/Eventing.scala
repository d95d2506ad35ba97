package com.dravivo.container.eventing

import cats.data.Xor
import com.dravivo.container.componentregistry.Component
import com.dravivo.container.wiring.Wiring
import org.osgi.service.event.{Event, EventAdmin, EventHandler}

import scala.collection.mutable.ArrayBuffer

/**
 * Keeps the events posted before sending has started; delivers them, and every later one, to the
 * handlers whose topics match.
 */
class EventProcessor extends EventAdmin {
  private val kept = ArrayBuffer[Event]()
  private var handlers: Option[List[(EventHandler, List[String])]] = None

  override def postEvent(event: Event): Unit = sendEvent(event)

  override def sendEvent(event: Event): Unit = synchronized {
    handlers.fold[Unit](kept += event)(deliver(event, _))
  }

  private[eventing] def start(toHandlers: List[(EventHandler, List[String])]): Unit = synchronized {
    handlers = Some(toHandlers)
    kept.foreach(deliver(_, toHandlers))
    kept.clear()
  }

  private def deliver(event: Event, toHandlers: List[(EventHandler, List[String])]): Unit = {
    def matches(topic: String) =
      if (topic.endsWith("*")) event.getTopic.startsWith(topic.init) else topic == event.getTopic
    for ((handler, topics) <- toHandlers if topics.exists(matches)) handler.handleEvent(event)
  }
}

object Eventing {

  /**
   * Activates the components that provide EventHandler and starts delivering events to them, by
   * the topics of their event.topics property.
   */
  def startSendingEvents(processor: EventProcessor, components: List[Component]): Xor[Throwable, Unit] = {
    val handlers = components.filter(_.data.interfaces.contains(classOf[EventHandler].getName))
    Wiring.instantiateAndActivate(handlers, components).map { _ =>
      processor.start(handlers.map { handler =>
        val topics = handler.data.config.collect { case ("event.topics", value) => value.split(",").map(_.trim) }
        (handler.instance.get.asInstanceOf[EventHandler], topics.flatten)
      })
    }
  }
}
