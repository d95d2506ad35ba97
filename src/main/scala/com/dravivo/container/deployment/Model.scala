package com.dravivo.container.deployment

import java.net.{URL, URLClassLoader}
import java.nio.file.{Path, Paths}

import com.dravivo.container.config.{HeadlessConfig, ProjectConfig}

object Model {

  /**
   * @param urls          the jars and class directories to read components from
   * @param classLoader   loads the components' classes
   * @param diagramFolder where the diagram is written
   */
  case class Description(urls: Seq[URL], classLoader: ClassLoader, diagramFolder: Path)

  def headless(config: HeadlessConfig): Description =
    Description(config.urls, config.classLoader, Paths.get(System.getProperty("java.io.tmpdir")))

  def project(config: ProjectConfig): Description =
    Description(config.urls, new URLClassLoader(config.urls.toArray, getClass.getClassLoader), Paths.get(""))
}
