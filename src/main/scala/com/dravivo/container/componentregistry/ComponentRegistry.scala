package com.dravivo.container.componentregistry

import java.net.{URL, URLClassLoader}
import java.util.jar.Manifest
import javax.xml.parsers.DocumentBuilderFactory

import cats.data.Xor
import com.dravivo.container.deployment.Model.Description
import com.dravivo.container.eventing.EventProcessor
import org.osgi.service.event.EventAdmin
import org.w3c.dom.{Element, NodeList}

/**
 * One reference of a component: its bind method (name), the referenced type and its cardinality
 * (1..1, 0..1, 1..n or 0..n).
 */
case class DependencyInfo(name: String,
                          `type`: String,
                          referencedBy: ClassLoader,
                          referencedByName: String,
                          cardinality: String)

/**
 * @param interfaces the names the component can be referenced by, its own class name first
 * @param config     the component's properties as name and value pairs
 */
case class ComponentData(className: String,
                         interfaces: List[String],
                         activateMethod: Option[String],
                         immediate: Boolean,
                         dependencies: List[DependencyInfo],
                         config: List[(String, String)])

/**
 * @param instance an instance made beforehand; with None, Wiring creates one
 * @param source   the URL of the component's descriptor
 */
case class LoadedClass(clazz: Class[_], instance: Option[AnyRef], source: Option[URL])

case class Component(data: ComponentData, loadedClass: LoadedClass) {
  def className: String = data.className

  // Set by Wiring once it has begun on this component.
  private[container] var instance: Option[AnyRef] = None
}

object ComponentRegistry {

  /**
   * Every component of the model, with an event processor that is itself provided as EventAdmin.
   */
  def run(implicit model: Description): Xor[Throwable, (EventProcessor, List[Component])] =
    read.map { components =>
      val processor = new EventProcessor
      val names = List(classOf[EventProcessor].getName, classOf[EventAdmin].getName)
      val eventAdmin = Component(ComponentData(names.head, names, None, immediate = false, Nil, Nil),
        LoadedClass(classOf[EventProcessor], Some(processor), None))
      (processor, eventAdmin :: components)
    }

  def getImmediates(components: List[Component]): List[Component] = components.filter(_.data.immediate)

  /**
   * The components that the Service-Component manifest header of each URL names.
   */
  def read(implicit model: Description): Xor[Throwable, List[Component]] = Xor.catchNonFatal {
    model.urls.toList.flatMap { url =>
      val loader = new URLClassLoader(Array(url), null)
      Option(loader.findResource("META-INF/MANIFEST.MF"))
        .flatMap(m => Option(new Manifest(m.openStream()).getMainAttributes.getValue("Service-Component")))
        .toList.flatMap(_.split(",").toList.map(_.trim))
        .flatMap { path =>
          val descriptor = Option(loader.findResource(path)).getOrElse(throw new IllegalArgumentException(s"Descriptor $path not found in $url"))
          val factory = DocumentBuilderFactory.newInstance()
          factory.setNamespaceAware(true)
          val document = factory.newDocumentBuilder().parse(descriptor.toString)
          elements(document.getElementsByTagNameNS("*", "component")).map(toComponent(_, descriptor))
        }
    }
  }

  private def toComponent(e: Element, source: URL)(implicit model: Description): Component = {
    def attribute(e: Element, name: String) = Option(e.getAttribute(name)).filter(_.nonEmpty)
    def children(name: String) = elements(e.getElementsByTagName(name))

    val className = children("implementation").head.getAttribute("class")
    val dependencies = children("reference").map { r =>
      DependencyInfo(r.getAttribute("bind"), r.getAttribute("interface"), model.classLoader,
        e.getAttribute("name"), attribute(r, "cardinality").getOrElse("1..1"))
    }
    Component(
      ComponentData(
        className = className,
        interfaces = className :: children("provide").map(_.getAttribute("interface")),
        activateMethod = attribute(e, "activate"),
        immediate = e.getAttribute("immediate") == "true",
        dependencies = dependencies,
        config = children("property").map(p => p.getAttribute("name") -> p.getAttribute("value"))),
      LoadedClass(model.classLoader.loadClass(className), None, Some(source)))
  }

  private def elements(nodes: NodeList) = (0 until nodes.getLength).toList.map(nodes.item(_).asInstanceOf[Element])
}
