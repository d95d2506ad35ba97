package com.dravivo.container.deployment

import java.nio.file.{Files, Path}

import cats.data.Xor
import com.dravivo.container.componentregistry.ComponentRegistry
import com.dravivo.container.deployment.Model.Description

object Runners {

  /**
   * A line for each component of the model, and under it a line for each of its references.
   */
  def runComponentInfoText(implicit model: Description): String =
    ComponentRegistry.read.fold(t => s"Components could not be read: ${ t.getMessage }", _.map { c =>
      val provides = c.data.interfaces.tail.mkString(", ")
      val activate = c.data.activateMethod.getOrElse("-")
      (s"${ c.className } immediate: ${ c.data.immediate } provides: $provides activate: $activate" ::
        c.data.dependencies.map(d => s"  ${ d.name }: ${ d.`type` } ${ d.cardinality }")).mkString("\n")
    }.mkString("\n"))

  /**
   * Writes components.dot into the model's diagram folder: a node for every component and an edge
   * to each provider of each reference.
   */
  def runDotGenerator(implicit model: Description): Xor[Throwable, Path] = ComponentRegistry.run.flatMap {
    case (_, components) =>
      val nodes = components.map(c => s"""  "${ c.className }";""")
      val edges = for {
        c <- components
        d <- c.data.dependencies
        provider <- components if provider.data.interfaces.contains(d.`type`)
      } yield s"""  "${ c.className }" -> "${ provider.className }" [label="${ d.name } ${ d.cardinality }"];"""
      val dot = (nodes ++ edges).mkString("digraph components {\n", "\n", "\n}\n")
      Xor.catchNonFatal(Files.write(model.diagramFolder.resolve("components.dot"), dot.getBytes("UTF-8")))
  }
}
