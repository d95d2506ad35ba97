package com.dravivo.container.wiring

import java.lang.reflect.InvocationTargetException

import cats.data.Xor
import com.dravivo.container.componentregistry.Component

object Wiring {

  /**
   * Instantiates each component of toStart, binds its references to providers from all (wired the
   * same way) and calls its activate method. A component is wired at most once.
   */
  def instantiateAndActivate(toStart: List[Component], all: List[Component]): Xor[Throwable, Unit] =
    Xor.catchNonFatal(toStart.foreach(wire(_, all))).leftMap {
      case e: InvocationTargetException => e.getCause
      case e => e
    }

  private def wire(component: Component, all: List[Component]): AnyRef = component.instance.getOrElse {
    val clazz = component.loadedClass.clazz
    val instance = component.loadedClass.instance.getOrElse(clazz.getConstructor().newInstance().asInstanceOf[AnyRef])
    // Set before binding, so that a reference cycle ends here.
    component.instance = Some(instance)
    component.data.dependencies.foreach { dependency =>
      val providers = all.filter(_.data.interfaces.contains(dependency.`type`))
      if (providers.isEmpty && dependency.cardinality.startsWith("1"))
        throw new IllegalStateException(s"Component ${component.className} has no provider of ${dependency.`type`}")
      val bind = clazz.getMethods.find(m => m.getName == dependency.name && m.getParameterCount == 1)
        .getOrElse(throw new NoSuchMethodException(s"${component.className}.${dependency.name}"))
      val bound = if (dependency.cardinality.endsWith("n")) providers else providers.take(1)
      bound.foreach(provider => bind.invoke(instance, wire(provider, all)))
    }
    component.data.activateMethod.foreach(clazz.getMethod(_).invoke(instance))
    instance
  }
}
